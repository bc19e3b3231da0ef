/*
 * Background task that posts one XML Client request to the gateway and turns its Gns reply into an
 * Integer status. execute takes the action, customer and user id in that order. The result is 0
 * when Status is 0, the ErrCode value otherwise, and 0xFF when any step throws. Subclasses read
 * the status in onPostExecute.
 */
package com.media.playcast.service;

import android.os.AsyncTask;

import com.media.playcast.AWLChannel;
import com.media.playcast.Configuration;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;

public class GWSubscriber extends AsyncTask<String, Void, Integer> {
	
	// const
	private static final int CONNECTION_TIMEOUT = 5000;
	/**
	 * Both timeouts are in milliseconds: 5 s to connect and 25 s for each read of the response.
	 */
	private static final int RESPONSE_TIMEOUT = 25000;
	
	@Override
	protected Integer doInBackground(String... params) {
		// 0xFF (255) stays as the result whenever an exception skips the assignments below,
		// including a missing Gns element or attribute.
		Integer status = 0xFF;
		HttpURLConnection con = null;
		
		try {
			URL url = new URL("https://gateway.example:443");
			con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(CONNECTION_TIMEOUT);
			con.setReadTimeout(RESPONSE_TIMEOUT);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("User-Agent", Configuration.CONFIG_APPTYPE);
			con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
			con.connect();
			
			// params must hold at least three strings; with fewer, this throws after connecting
			// but before any body is written, and the task returns 0xFF.
			String request = "<Client Action='" + params[0] + "' Customer='" + params[1] + "' UserId='" + params[2] + "' ProductId='30000089' />";
			AWLChannel.log("server[gateway.example] request:\n" + request);
			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
			wr.writeBytes(request);
			wr.flush();
			wr.close();
			
			// Lines are joined without separators, which the XML parser accepts.
			BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();
			AWLChannel.log("server[gateway.example] response:\n" + response.toString());
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// With this feature on, a reply that contains a DOCTYPE fails to parse, so the
				// task returns 0xFF.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (ParserConfigurationException e) {
				// parser does not know the feature; entity expansion is still turned off below
			}
			factory.setExpandEntityReferences(false);
			Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(response.toString().getBytes()));
			// Only the first Gns element is read. For example, Status='1' with ErrCode='12' gives
			// 12, while Status='0' gives 0 whatever ErrCode holds.
			NamedNodeMap nodemap = doc.getElementsByTagName("Gns").item(0).getAttributes();
			if (nodemap.getNamedItem("Status").getNodeValue().equals("0")) {
				status = 0;
			}
			else {
				// A non-numeric ErrCode throws NumberFormatException, and the task returns 0xFF.
				status = Integer.valueOf(nodemap.getNamedItem("ErrCode").getNodeValue());
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// Runs on both success and failure once a connection object exists.
			if (con != null) {
				con.disconnect();
			}
		}
		
		return status;
	}
}
