/*
 * Stand-in for the OUYA SDK (not served by any registry): the console's facade.
 * - the hardware check follows the device's manufacturer;
 * - sign-in answers on the main looper with a gamer uuid kept in the app's preferences, so it
 *   stays the same across starts, and fails while the device has no connected network;
 * - game data persists per key in the same preferences;
 * - the store answers every purchase unpaid; only a test's own call to setPurchaseAnswer makes
 *   it answer paid or cancelled, until the next init.
 */
package tv.ouya.console.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class OuyaFacade {
	public static final int PURCHASE_UNPAID = 0;
	public static final int PURCHASE_PAID = 1;
	public static final int PURCHASE_CANCELLED = 2;

	/** Error codes of a sign-in without a network and of a purchase that was not paid. */
	public static final int ERROR_NO_NETWORK = 1;
	public static final int ERROR_NOT_PAID = 16;

	private static final String GAMER_UUID = "gamer_uuid";
	private static final String GAME_DATA = "game_data:";

	private static OuyaFacade instance;

	private Context context;
	private Handler handler;
	private int purchaseAnswer;

	public static synchronized OuyaFacade getInstance() {
		if (instance == null) {
			instance = new OuyaFacade();
		}
		return instance;
	}

	public void init(Context context, String developerId) {
		this.context = context.getApplicationContext();
		handler = new Handler(Looper.getMainLooper());
		purchaseAnswer = PURCHASE_UNPAID;
	}

	public boolean isRunningOnOUYAHardware() {
		return "OUYA".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public void requestGamerInfo(final OuyaResponseListener<GamerInfo> listener) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		if (network == null || !network.isConnected()) {
			handler.post(() -> listener.onFailure(ERROR_NO_NETWORK, "no network connection", null));
			return;
		}

		String uuid = preferences().getString(GAMER_UUID, null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			preferences().edit().putString(GAMER_UUID, uuid).commit();
		}
		final GamerInfo gamer = new GamerInfo(uuid);
		handler.post(() -> listener.onSuccess(gamer));
	}

	public String getGameData(String key) {
		return preferences().getString(GAME_DATA + key, null);
	}

	public void putGameData(String key, String value) {
		preferences().edit().putString(GAME_DATA + key, value).commit();
	}

	public void requestPurchase(Purchasable purchasable, final OuyaResponseListener<String> listener) {
		final int answer = purchaseAnswer;
		System.out.println("store: purchase of " + purchasable.productId + " key[" + purchasable.encryptedKey + "] iv[" + purchasable.iv
			+ "] payload[" + purchasable.payload + "] answered " + (answer == PURCHASE_PAID ? "paid" : answer == PURCHASE_CANCELLED ? "cancelled" : "unpaid"));
		handler.post(() -> {
			if (answer == PURCHASE_PAID) {
				listener.onSuccess("{\"identifier\":\"" + purchasable.productId + "\"}");
			}
			else if (answer == PURCHASE_CANCELLED) {
				listener.onCancel();
			}
			else {
				listener.onFailure(ERROR_NOT_PAID, "purchase not paid", null);
			}
		});
	}

	/** For tests only: how the store answers the purchases that follow. */
	public void setPurchaseAnswer(int answer) {
		purchaseAnswer = answer;
	}

	private SharedPreferences preferences() {
		return context.getSharedPreferences("ouya_console", Context.MODE_PRIVATE);
	}
}
