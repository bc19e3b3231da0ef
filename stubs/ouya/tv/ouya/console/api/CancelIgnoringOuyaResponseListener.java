/*
 * Stand-in for the OUYA SDK (not served by any registry): a listener that ignores cancellation.
 */
package tv.ouya.console.api;

public abstract class CancelIgnoringOuyaResponseListener<T> implements OuyaResponseListener<T> {
	@Override
	public void onCancel() {
	}
}
