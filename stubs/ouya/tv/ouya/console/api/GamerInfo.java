/*
 * Stand-in for the OUYA SDK (not served by any registry): the signed-in gamer.
 */
package tv.ouya.console.api;

public class GamerInfo {
	private final String uuid;

	public GamerInfo(String uuid) {
		this.uuid = uuid;
	}

	public String getUuid() {
		return uuid;
	}
}
