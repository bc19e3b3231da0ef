package com.media.playcast.service;

import android.content.Context;

import com.media.playcast.AWLChannel;
import com.media.playcast.Configuration;

/**
 * This class represents the factory entity for service speciators. Current
 * services include - 
 * 	1. playcast
 * 	2. ouya
 */
public final class ServiceSpeciatorFactory {

	/**
	 * Enumerates supported services
	 *
	 */
	public static enum SERVICE {SERVICE_OUYA, SERVICE_PLAYCAST};

	/**
	 * Creates the appropriate service speciator based on the service specification
	 * in the configuration
	 * @param context context related to the creator
	 * @param listener callback object to notify the completion of this async operation 
	 * @return created speciator object
	 */
	public static ServiceSpeciator createServiceSpeciator(Context context, ServiceSpeciator.ServiceListener listener)	{
		ServiceSpeciator speciator = null;

		SERVICE service = Configuration.CONFIG_SERVICE;

		if (service == null) {
			// A missing service setting selects Playcast.
			service = SERVICE.SERVICE_PLAYCAST;
		}

		switch (service) {
			case SERVICE_OUYA:
				AWLChannel.log("selected OUYA service");
				speciator = new OUYASpeciator(context, listener);
				break;

			case SERVICE_PLAYCAST:
			// Unknown values also fall back to Playcast.
			default:
				AWLChannel.log("selected Playcast service");
				// Playcast is built without the listener, so the listener passed here never
				// receives its callbacks.
				speciator = new PlaycastSpeciator();
				break;
		}

		return speciator;
	}

}
