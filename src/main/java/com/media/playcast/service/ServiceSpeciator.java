package com.media.playcast.service;

import java.net.URL;
import java.util.List;

/**
 * This class supports the specifics of each service supported within the same
 * app (OneHD). Some services may require more data and session life cycle,
 * others map directly to behaviors required by the viewer. Current services
 * include - 
 * 	1. playcast
 * 	2. ouya
 */
public abstract class ServiceSpeciator {

	/**
	 * Specifies asynchronous callback interface for update related service
	 * operations
	 *
	 */
	public interface UpdateListener {
		/**
		 * For Playcast these run on the main thread from onPostExecute. Network, parse and
		 * attribute errors all end in onUpdateCheckFailure.
		 */
		public abstract void onUpdateCheckFailure();
		public abstract void onUpdateAvailable(URL url, String version, boolean mandatory);
	}

	/**
	 * Specifies asynchronous callback interface for service operations
	 *
	 */
	public interface ServiceListener {
		public abstract void onServiceReady();
		public abstract void onServiceError();
	}

	/**
	 * Specifies asynchronous callback interface for subscription related service
	 * operations
	 *
	 */
	public interface SubscriptionListener {
		public abstract void onSubscriptionSuccess(int operationId);
		public abstract void onSubscriptionFailure(int operationId, int errorCode);
		public abstract void onSubscriptionCancel(int operationId);
		public abstract void onSubscriptionSynchronized();
	}

	/**
	 * Defines a series of traits supported by a certain service. This enables
	 * clients to take decisions based on those traits rather than
	 * on service specific details.
	 */
	public static enum SERVICE_TRAIT {DELAYED_INIT, SUBSCRIPITION_SUPPORT, UPDATE_SUPPORT};

	/**
	 * Checks for any available updates which may be installed thereafter
	 * @param currentversion	version to upgrade from
	 * @param listener callback object to notify the completion of this async operation
	 */
	public void checkUpdate(final String currentversion, final UpdateListener listener)	{
		// Callers must check UPDATE_SUPPORT first, because the base behaviour is to throw.
		throw new RuntimeException("update unsupported");
	}

	/**
	 * not implemented yet
	 */
	public boolean synchronizeSubscription(SubscriptionListener listener) {
		// Reports success without doing any work.
		boolean result = true;

		return result;
	}

	/**
	 * not implemented yet
	 */
	public void subscribe(int operationId, SubscriptionListener listener) {
		// Throws unless a subclass overrides it.
		throw new RuntimeException("subscription unsupported");
	}

	/**
	 * Gets a list of key,value pairs to be attached to the session start request
	 * @return list of key, value pairs
	 */
	public abstract List<String> getStartRequestAttributes();

	/**
	 * Checks if the specified trait is properly supported
	 * @param trait trait to check
	 * @return true if trait is supported, false otherwise
	 */
	public abstract boolean hasTrait(SERVICE_TRAIT trait);

}
