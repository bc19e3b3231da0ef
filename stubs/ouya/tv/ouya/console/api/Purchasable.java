/*
 * Stand-in for the OUYA SDK (not served by any registry): a product to buy, with the app's
 * purchase request encrypted for the store (an RSA-encrypted AES key, its IV and the payload).
 */
package tv.ouya.console.api;

public class Purchasable {
	final String productId;
	final String encryptedKey;
	final String iv;
	final String payload;

	public Purchasable(String productId, String encryptedKey, String iv, String payload) {
		this.productId = productId;
		this.encryptedKey = encryptedKey;
		this.iv = iv;
		this.payload = payload;
	}
}
