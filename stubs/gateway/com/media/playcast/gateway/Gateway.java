/*
 * Stand-in for the subscription gateway that GWSubscriber posts to (https://gateway.example:443).
 * Run as its own process: HTTPS on 127.0.0.1:443 with the keystore the build makes for
 * gateway.example; the JVMs that call it reach it through -Djdk.net.hosts.file and
 * -Djavax.net.ssl.trustStore alone. It answers <Client Action=... UserId=... /> with
 * <Gns Status='0'/> for subscribe and unsubscribe, keeping who is subscribed, and with
 * <Gns Status='1' ErrCode='N'/> for what it refuses: 1 an unknown action, 2 a subscribe of a
 * gamer already subscribed, 3 a request it cannot read.
 * Usage: java Gateway <keystore> [gamer already subscribed ...]
 */
package com.media.playcast.gateway;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class Gateway {

	private static final String PASSWORD = "gateway";
	private static final String READY = "gateway: listening";

	public static void main(String[] args) throws Exception {
		KeyStore keystore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(args[0])) {
			keystore.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keystore, PASSWORD.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);

		Set<String> subscribed = new HashSet<String>(Arrays.asList(args).subList(1, args.length));
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", exchange -> {
			String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String answer;
			synchronized (subscribed) {
				answer = answer(request, subscribed);
			}
			System.out.println("gateway: " + request.trim() + " -> " + answer);
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println(READY + " on 127.0.0.1:443");
	}

	static String answer(String request, Set<String> subscribed) {
		int error;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element client = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
			String action = client.getAttribute("Action");
			String gamer = client.getAttribute("UserId");
			if (action.equals("subscribe")) {
				error = subscribed.add(gamer) ? 0 : 2;
			}
			else if (action.equals("unsubscribe")) {
				subscribed.remove(gamer);
				error = 0;
			}
			else {
				error = 1;
			}
		}
		catch (Exception e) {
			error = 3;
		}
		return error == 0 ? "<Gns Status='0'/>" : "<Gns Status='1' ErrCode='" + error + "'/>";
	}

	/**
	 * Starts the gateway in a process of its own, from the classes and with the keystore named by
	 * the system properties gateway.classes and gateway.keystore, and returns once it listens; its output goes on to System.out.
	 */
	public static Process launch(String... subscribedGamers) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		List<String> command = new ArrayList<String>(Arrays.asList(java, "-cp", System.getProperty("gateway.classes"), Gateway.class.getName(), System.getProperty("gateway.keystore")));
		command.addAll(Arrays.asList(subscribedGamers));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();

		BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		String line;
		while ((line = output.readLine()) != null && !line.startsWith(READY)) {
			System.out.println(line);
		}
		if (line == null) {
			throw new IllegalStateException("the gateway did not start");
		}
		System.out.println(line);
		Thread forward = new Thread(() -> {
			try {
				for (String more; (more = output.readLine()) != null;) {
					System.out.println(more);
				}
			}
			catch (Exception e) {
				// the gateway was stopped
			}
		});
		forward.setDaemon(true);
		forward.start();
		return process;
	}
}
