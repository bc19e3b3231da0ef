/*
 * Checks how the client reacts at start-up to the network it finds: signing in, starting a
 * session, or showing a wired-only or apology screen. Console.setUp prepares the device and its
 * network before each Client is built, and shadowOf(connectivity()) changes what the app sees.
 * Client records everything printed, so each test waits for a screen text and then asserts on the
 * printed lines and the screen. The field holds the test's client, and @After closes it.
 */
package com.media.playcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.KeyEvent;

import com.media.playcast.start.Console;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidClientTest {

	private Client client;

	@After
	public void close() {
		// Closing pauses, stops and destroys the activity and puts System.out back, so the next
		// test does not write into this client's record.
		client.close();
	}

	@Test
	public void wiredConsoleSignsInAndStartsTheSession() throws Exception {
		// With true as the second argument the device has a wired connection; the wireless test
		// passes false and gets the "Wireless?" screen instead.
		Console.setUp(true, true);
		client = new Client().awaitScreen("We're allocating the best streaming site for you");

		// The gamer uuid comes from the printed log, because sign-in makes it up once and keeps it
		// in preferences, so the test cannot know it in advance.
		String gamer = client.find("retrieved gamer uuid - value\\[(.+)\\]");
		String printed = client.printed();
		assertTrue(printed.contains("connection=0"));
		assertTrue(printed.contains("attribute GameId=89"));
		assertTrue(printed.contains("attribute PrivateMacAddr="));
		assertTrue(printed.contains("attribute Customer=OUYA"));
		assertTrue(printed.contains("attribute UserId=" + gamer));
		assertTrue(printed.contains("attribute ClientType=iptv_stb"));
	}

	@Test
	public void wirelessNetworkAsksForAWiredOne() throws Exception {
		Console.setUp(true, false);
		// On a wireless connection the app stops at the prompt: the absence of "startSession"
		// shows no engine session was asked for.
		client = new Client().awaitScreen("Wireless?");

		assertTrue(client.screen().contains("to try again"));
		assertFalse(client.printed().contains("startSession"));
	}

	@Test
	public void wiredConsoleWithWiFiUpToo() throws Exception {
		Console.setUp(true, true);
		// A connected Wi-Fi network is added next to the wired one; the same connection value as
		// with the wired network alone must still be printed.
		shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_WIFI, Console.network(ConnectivityManager.TYPE_WIFI, true));
		client = new Client().awaitScreen("discovery_overlay");

		assertTrue(client.printed().contains("connection=0"));
		assertFalse(client.screen().contains("wireless connection"));
	}

	@Test
	public void lostNetworkAsksToCheckItAndTriesAgain() throws Exception {
		Console.setUp(true, true);
		// The pad's device id 5 is the one press uses below, so the key events come from an
		// attached gamepad.
		Console.addGamepad(5, Console.OUYA_CONTROLLER, "ouya-1");
		client = new Client().awaitScreen("discovery_overlay");
		// Ethernet is marked disconnected only once discovery is showing; the pause and resume
		// that follow bring the apology screen up.
		shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, Console.network(ConnectivityManager.TYPE_ETHERNET, false));
		client.controller.pause().resume();

		assertTrue(client.screen().contains("Our apologies | We've encountered a problem we couldn't handle. Please check your network connection and try again. | hit | [ouya_o] | to try again"));
		// Only the first launch has started a session so far; restoring the wired network and
		// pressing A retries, which makes the count 2.
		assertEquals(1, client.sessions());
		Console.setUp(true, true);
		client.press(5, KeyEvent.KEYCODE_BUTTON_A);
		assertEquals(2, client.sessions());
	}

	@Test
	public void failedSignInApologizes() throws Exception {
		Console.setUp(true, true);
		// No active network makes sign-in fail, so the app apologises before any session starts.
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		Console.addGamepad(5, Console.OUYA_CONTROLLER, "ouya-1");
		client = new Client().awaitScreen("Our apologies");

		assertTrue(client.screen().contains("[ouya_a] | to exit"));
		assertFalse(client.printed().contains("startSession"));
		// On this screen A does nothing; only B finishes the activity.
		client.press(5, KeyEvent.KEYCODE_BUTTON_A);
		assertFalse(client.activity().isFinishing());
		client.press(5, KeyEvent.KEYCODE_BUTTON_B);
		assertTrue(client.activity().isFinishing());
	}

	/**
	 * Taken from the Robolectric application, so the shadow changes made through it are the ones
	 * the app reads.
	 */
	private static ConnectivityManager connectivity() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}
}
