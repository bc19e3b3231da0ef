/*
 * Subscription service built on the OUYA console API and the gateway task. The constructor
 * initialises the facade, loads an RSA public key from a raw resource and requests the gamer UUID;
 * the listener hears onServiceReady only when that UUID arrives, and later calls depend on it.
 * Per-gamer game data under uuid plus ":subscription" holds SYNCHRONIZED or LEECHING. subscribe
 * marks LEECHING and registers with the gateway before buying, a successful purchase sets
 * SYNCHRONIZED, and synchronizeSubscription sends an unsubscribe for a gamer left in LEECHING.
 */
package com.media.playcast.service;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import com.media.playcast.AWLChannel;
import com.media.playcast.Configuration;
import com.media.playcast.OUYA.BAA.R;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import tv.ouya.console.api.CancelIgnoringOuyaResponseListener;
import tv.ouya.console.api.GamerInfo;
import tv.ouya.console.api.OuyaFacade;
import tv.ouya.console.api.OuyaResponseListener;
import tv.ouya.console.api.Purchasable;

public class OUYASpeciator extends ServiceSpeciator {
	
	// const
	private static final String DEFAULT_CUSTOMER_IDENTIFIER = "OUYA";
	private static final String DEFAULT_DEVELOPER_IDENTIFIER = "YOUR_DEFAULT_OUYA_DEVELOPER_ID";
	private static final String DEVELOPER_IDENTIFIER = "YOUR_OUYA_DEVELOPER_ID";
	/**
	 * Same value as the ProductId that GWSubscriber sends, and used as the Purchasable identifier.
	 */
	private static final String PRODUCT_IDENTIFIER = "30000089";
	
	/**
	 * Stored in game data by name. LEECHING is written before the gateway subscribe; SYNCHRONIZED
	 * replaces it after a purchase or a successful unsubscribe, and is also the first-run default.
	 */
	private static enum SUBSCRIPTION_STATUS {
		SYNCHRONIZED, LEECHING
	};
	
	// fields
	private OuyaFacade ouyaFacade;
	private PublicKey publicKey;
	/**
	 * Set later by the gamer-info callback and null until then. subscribe and
	 * synchronizeSubscription throw while it is null, and getStartRequestAttributes would add
	 * null.
	 */
	private String gamerUUID;
	private String customer;

	// public
	public OUYASpeciator(Context context, final ServiceListener serviceListener) {
		ouyaFacade = OuyaFacade.getInstance();
		ouyaFacade.init(context, (DEVELOPER_IDENTIFIER == null) ? DEFAULT_DEVELOPER_IDENTIFIER : DEVELOPER_IDENTIFIER);
		publicKey = null;
		gamerUUID = null;
		customer = (Configuration.CONFIG_CUSTOMER_OVERRIDE == null) ? DEFAULT_CUSTOMER_IDENTIFIER : Configuration.CONFIG_CUSTOMER_OVERRIDE;
		
		try {
			InputStream inputstream = context.getResources().openRawResource(R.raw.ouya_key);
			// The array is sized by available() and filled by one read. The bytes must parse as an
			// X.509-encoded RSA public key, or construction throws.
			byte[] applicationkey = new byte[inputstream.available()];
			inputstream.read(applicationkey);
			inputstream.close();
			X509EncodedKeySpec keyspec = new X509EncodedKeySpec(applicationkey);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			publicKey = keyFactory.generatePublic(keyspec);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		// The callback runs later, so the constructor returns before the service is ready.
		ouyaFacade.requestGamerInfo(new CancelIgnoringOuyaResponseListener<GamerInfo>() {
			
			@Override
			public void onSuccess(GamerInfo gamerInfo) {
				gamerUUID = gamerInfo.getUuid();
				AWLChannel.log("retrieved gamer uuid - value[" + gamerUUID + "]");
				String substat = ouyaFacade.getGameData(getSubscriptionFlag());
				// On the first run for this gamer no flag exists yet, so it starts as
				// SYNCHRONIZED; later valueOf calls depend on this value being present.
				if (substat == null) {
					substat = SUBSCRIPTION_STATUS.SYNCHRONIZED.toString();
					ouyaFacade.putGameData(getSubscriptionFlag(), substat);
				}
				AWLChannel.log("subscription status is " + substat);
				serviceListener.onServiceReady();
			}
			
			@Override
			public void onFailure(int errorCode, String errorMessage, Bundle errorBundle) {
				AWLChannel.log("failed getting gamer uuid");
				serviceListener.onServiceError();
			}
		});
	}
	
	/**
	 * DELAYED_INIT is true and UPDATE_SUPPORT is false. Subscription support holds whenever
	 * PRODUCT_IDENTIFIER is non-null, and any trait not matched gives false.
	 */
	@Override
	public boolean hasTrait(SERVICE_TRAIT trait) {
		boolean has = false;
		
		switch (trait) {
			case DELAYED_INIT:
				has = true;
				break;
			
			case UPDATE_SUPPORT:
				has = false;
				break;
				
			case SUBSCRIPITION_SUPPORT:
				has = PRODUCT_IDENTIFIER != null;
				break;
		}
		return has;
	}
	
	@Override
	public List<String> getStartRequestAttributes() {
		// Name/value pairs flattened into one list, for example [PrivateMacAddr, serial, Customer,
		// OUYA, UserId, uuid], with Build.SERIAL sent as the PrivateMacAddr value.
		List<String> attributes = new ArrayList<String>();
		attributes.add("PrivateMacAddr");
		attributes.add(Build.SERIAL);
		attributes.add("Customer");
		attributes.add(customer);
		attributes.add("UserId");
		attributes.add(gamerUUID);
		return attributes;
	}
	
	/**
	 * Returns true at once when subscriptions are off or the flag is SYNCHRONIZED. When the flag
	 * is LEECHING it starts an unsubscribe and returns false; the listener later hears success, or
	 * failure with operation id 0.
	 */
	@Override
	public boolean synchronizeSubscription(final SubscriptionListener listener) {
		if (gamerUUID == null) {
			throw new RuntimeException("service not ready");
		}
		
		boolean sync = true;
		if (hasTrait(SERVICE_TRAIT.SUBSCRIPITION_SUPPORT)) {
			// valueOf throws if the flag is missing or holds any other string.
			sync = SUBSCRIPTION_STATUS.valueOf(ouyaFacade.getGameData(getSubscriptionFlag())) == SUBSCRIPTION_STATUS.SYNCHRONIZED;
			if (!sync) {
				GWSubscriber unsubscribetask = new GWSubscriber() {
					
					@Override
					protected void onPostExecute(Integer result) {
						if (result == 0) {
							AWLChannel.log("subscription successful");
							// Only a gateway result of 0 clears LEECHING; on failure the flag
							// stays, so the next call sends unsubscribe again.
							ouyaFacade.putGameData(getSubscriptionFlag(), SUBSCRIPTION_STATUS.SYNCHRONIZED.toString());
							listener.onSubscriptionSynchronized();
						}
						else {
							AWLChannel.log("subscription failure");
							listener.onSubscriptionFailure(0, result);
						}
					}
				};
				// onPostExecute runs on the main thread, so the flag write and the listener call
				// happen there.
				unsubscribetask.execute("unsubscribe", customer, gamerUUID);
			}
		}
		
		return sync;
	}
	
	/**
	 * Requires a ready service with subscription support. If the flag is not LEECHING, it writes
	 * LEECHING, registers with the gateway and buys only on result 0. If the flag is already
	 * LEECHING, it skips the gateway and starts the purchase directly, so a retry after a failed
	 * or cancelled purchase does not subscribe again.
	 */
	@Override
	public void subscribe(final int operationId, final SubscriptionListener listener) {
		if (gamerUUID == null) {
			throw new RuntimeException("service not ready");
		}
		
		if (!hasTrait(SERVICE_TRAIT.SUBSCRIPITION_SUPPORT)) {
			throw new RuntimeException("subscription unsupported");
		}
		
		if (SUBSCRIPTION_STATUS.valueOf(ouyaFacade.getGameData(getSubscriptionFlag())) != SUBSCRIPTION_STATUS.LEECHING) {
			// Writing LEECHING before the gateway call means a gateway failure also leaves
			// LEECHING, so synchronizeSubscription later sends unsubscribe.
			ouyaFacade.putGameData(getSubscriptionFlag(), SUBSCRIPTION_STATUS.LEECHING.toString());
			GWSubscriber subscribetask = new GWSubscriber() {
				
				@Override
				protected void onPostExecute(Integer result) {
					if (result == 0) {
						purchase(operationId, listener);
					}
					else {
						listener.onSubscriptionFailure(operationId, result);
					}
				}
			};
			subscribetask.execute("subscribe", customer, gamerUUID);
		}
		else {
			purchase(operationId, listener);
		}
	}
	
	// internal
	private void purchase(final int operationId, final SubscriptionListener listener) {
		// Builds the purchase request. A JSON body holding a random hex uuid and the product
		// identifier is encrypted with a fresh AES-128 key and IV in CBC mode. The AES key is then
		// RSA-encrypted with the loaded public key, and key, IV and payload go into the
		// Purchasable as Base64 without line breaks.
		try {
			SecureRandom sr = new SecureRandom();
			// Renders as unsigned hex: nextLong 255 gives "ff", and -1 gives "ffffffffffffffff".
			String uniqueId = Long.toHexString(sr.nextLong());
			AWLChannel.log("performing purchase - id[" + uniqueId + "]");
			
			JSONObject request = new JSONObject();
			request.put("uuid", uniqueId);
			request.put("identifier", PRODUCT_IDENTIFIER);
			String jsonrequest = request.toString();
			
			byte[] keybytes = new byte[16];
			sr.nextBytes(keybytes);
			SecretKey key = new SecretKeySpec(keybytes, "AES");
			byte[] ivbytes = new byte[16];
			sr.nextBytes(ivbytes);
			IvParameterSpec iv = new IvParameterSpec(ivbytes);
			// The BC provider is requested by name; if it is absent, getInstance throws and the
			// listener gets code 255.
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
			cipher.init(Cipher.ENCRYPT_MODE, key, iv);
			byte[] payload = cipher.doFinal(jsonrequest.getBytes("UTF-8"));
			
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			byte[] encryptedKey = cipher.doFinal(keybytes);
			
			Purchasable purchasable = new Purchasable(PRODUCT_IDENTIFIER, Base64.encodeToString(encryptedKey, Base64.NO_WRAP), Base64.encodeToString(ivbytes, Base64.NO_WRAP), Base64.encodeToString(payload, Base64.NO_WRAP));
			ouyaFacade.requestPurchase(purchasable, new OuyaResponseListener<String>() {
				
				@Override
				public void onSuccess(String result) {
					// A confirmed purchase is the step that turns LEECHING into SYNCHRONIZED.
					ouyaFacade.putGameData(getSubscriptionFlag(), SUBSCRIPTION_STATUS.SYNCHRONIZED.toString());
					listener.onSubscriptionSuccess(operationId);
				}

				@Override
				public void onFailure(int errorCode, String errorMessage, Bundle errorBundle) {
					listener.onSubscriptionFailure(operationId, errorCode);
				}

				@Override
				public void onCancel() {
					listener.onSubscriptionCancel(operationId);
				}
			});
		}
		catch (Exception e) {
			e.printStackTrace();
			// Any exception before or during requestPurchase reports code 255 with the caller's
			// operation id.
			listener.onSubscriptionFailure(operationId, 255);
		}
	}
	
	/**
	 * The key is per gamer: uuid abc gives abc:subscription.
	 */
	private String getSubscriptionFlag() {
		return gamerUUID + ":subscription";
	}
}
