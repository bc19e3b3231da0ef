/*
 * Supplies the Playcast service's traits, its session start attributes and its update check. The
 * update check runs only when an update URL is configured, and otherwise defers to the base class.
 * A background task fetches and parses version.xml from that URL. It reports the first Version
 * entry for this app type whose number is newer than the current one to the listener once the task
 * completes.
 */
package com.media.playcast.service;

import android.os.AsyncTask;

import com.media.playcast.AWLChannel;
import com.media.playcast.Configuration;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PlaycastSpeciator extends ServiceSpeciator {

	/**
	 * Milliseconds allowed to open the update connection; no limit is set here for reading the
	 * response.
	 */
	private static final int UPDATE_CONNECTION_TIMEOUT = 5000;

	@Override
	public boolean hasTrait(SERVICE_TRAIT trait) {

		boolean has = false;

		switch (trait) {
			case DELAYED_INIT:
				has = false;
				break;
			case SUBSCRIPITION_SUPPORT:
				has = false;
				break;
			case UPDATE_SUPPORT:
				// checkUpdate relies on this to choose between its own check and the base
				// behaviour.
				has = Configuration.CONFIG_PLAYCAST_UPDATEURL != null;
				break;
			default:
				break;
		}

		return has;
	}

	@Override
	public List<String> getStartRequestAttributes() {

		List<String> attributes = new ArrayList<String>();

		// Attributes alternate key then value in one flat list, so each key must be added directly
		// before its value.
		if (Configuration.CONFIG_CUSTOMER_OVERRIDE != null) {
			attributes.add("Customer");
			attributes.add(Configuration.CONFIG_CUSTOMER_OVERRIDE);
		}

		/*
		 * the device serial number serves as user id, password and MAC address
		 */
		attributes.add("UserId");
		attributes.add(android.os.Build.SERIAL);

		attributes.add("Password");
		attributes.add(android.os.Build.SERIAL);

		attributes.add("PrivateMacAddr");
		attributes.add(android.os.Build.SERIAL);

		return(attributes);
	}

	@Override
	public void checkUpdate(final String currentversion, final UpdateListener listener)	{

		// The base class throws here instead of notifying the listener.
		if (!hasTrait(ServiceSpeciator.SERVICE_TRAIT.UPDATE_SUPPORT)) {
			super.checkUpdate(currentversion, listener);
		} else {
			AWLChannel.log("checking for updates - app[" + Configuration.CONFIG_APPTYPE + "] version[" + currentversion + "]");

			AsyncTask<Void, Void, UpdateDescriptor> checkupdatetask = new AsyncTask<Void, Void, UpdateDescriptor>() {
				@Override
				protected UpdateDescriptor doInBackground(Void... arg0) {
					// An empty descriptor, whose url is null, means the check worked but found
					// nothing newer.
					UpdateDescriptor result = new UpdateDescriptor();

					try	{
						URL versions = new URL(Configuration.CONFIG_PLAYCAST_UPDATEURL + "/version.xml");
						URLConnection connection = versions.openConnection();
						connection.setConnectTimeout(UPDATE_CONNECTION_TIMEOUT);

						DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
						factory.setExpandEntityReferences(false);
						try {
							factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
							factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						} catch (ParserConfigurationException ignored) {
							// parser does not support these features
						}

						Document doc;
						try (InputStream stream = connection.getInputStream()) {
							doc = factory.newDocumentBuilder().parse(stream);
						}
						NodeList nodes = doc.getElementsByTagName("Version");

						for (int nodeIndex = 0 ; nodeIndex < nodes.getLength() ; nodeIndex++)	{
							Node node = nodes.item(nodeIndex);

							// A Version element without a needed attribute makes the lookup throw,
							// which ends the whole check as a failure.
							if (node.getAttributes().getNamedItem("type").getNodeValue().equals(Configuration.CONFIG_APPTYPE))	{
								String updateversion = node.getAttributes().getNamedItem("number").getNodeValue();

								// versions compare part by part, each part as a number
								String[] update = updateversion.split("\\."), current = currentversion.split("\\.");
								int order = 0;
								for (int part = 0 ; order == 0 && part < Math.min(update.length, current.length) ; part++)	{
									// A longer digit string is the larger number, and equal
									// lengths fall back to string order; for example 1.10 against
									// 1.9 gives lengths 2 and 1, so order is 1.
									order = update[part].length() != current[part].length() ? update[part].length() - current[part].length() : update[part].compareTo(current[part]);
								}
								if (order == 0)	{
									// When all shared parts match, more parts wins, so 1.2.1 is
									// newer than 1.2.
									order = update.length - current.length;
								}

								// Only a strictly newer version counts, and the first such entry
								// in document order ends the search.
								if (order > 0)	{
									String filename = node.getAttributes().getNamedItem("filename").getNodeValue();
									AWLChannel.log("found a new version - version[" + updateversion + "] file[" + filename + "]");
									result.url = new URL(Configuration.CONFIG_PLAYCAST_UPDATEURL + "/" + filename);
									result.version = updateversion;
									result.mandatory = node.getAttributes().getNamedItem("mandatory").getNodeValue().equals("1");
									return(result);
								}
							}
						}

					}  catch (Exception e) 	{
						result = null;
						e.printStackTrace();
					}

					return(result);
				} 

				@Override
				protected void onPostExecute(UpdateDescriptor result)	{
					if (result == null) {
						listener.onUpdateCheckFailure();
					} else if (result.url != null) {
						listener.onUpdateAvailable(result.url, result.version, result.mandatory);
					}
				}
			};

			checkupdatetask.execute();
		}
	} 

	private static class UpdateDescriptor {
		URL url;
		String version;
		boolean mandatory;
	}
}
