/*
 * Stand-in for the OUYA SDK (not served by any registry): the members the app calls.
 */
package tv.ouya.console.api;

import android.os.Bundle;

public interface OuyaResponseListener<T> {
	void onSuccess(T result);

	void onFailure(int errorCode, String errorMessage, Bundle errorBundle);

	void onCancel();
}
