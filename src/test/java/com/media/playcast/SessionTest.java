/*
 * Checks how scripted session events move the app from screen to screen and how pausing affects a
 * session. Each Client is given the script lines it plays, and the @Before sets up a wired console
 * device for every test. Loops close each client they build and then leave a fresh one open for
 * @After to close.
 */
package com.media.playcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.media.playcast.start.Console;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	/**
	 * An area message at time 0; the site and ping shown on later screens come from its
	 * attributes.
	 */
	private static final String AREA = "0 message <UserMessage Type='AreaInfo' Area='Frankfurt' Roundtrip='23'/>";
	/**
	 * Has no time prefix, so it is prefixed where it is used.
	 */
	private static final String VIDEO = "message <UserMessage Type='VideoInfo' Bitrate='4000000' Height='720'/>";

	private Client client;

	@Before
	public void console() {
		Console.setUp(true, true);
	}

	@After
	public void close() {
		client.close();
	}

	@Test
	public void sessionProgressesFromDiscoveryToQoS() throws Exception {
		// Bitrate 4000000 is shown as 4.00Mbps and Height 720 as 720P; after the "qos 10" line the
		// quality icon changes from [qos_6] to [qos_5].
		client = new Client(AREA, "100 message <UserMessage Type='CalibrationInfo' Duration='300'/>", "600 " + VIDEO, "800 video", "900 frame", "1200 qos 10");

		client.awaitScreen("discovery_overlay").awaitScreen("calibration_overlay | Welcome to Playcast | Site: Frankfurt | Ping: 23");
		client.awaitScreen("profile_overlay | Welcome to Playcast | Site: Frankfurt | Ping: 23 | Profile selected! | Bitrate: 4.00Mbps");
		client.awaitPrinted("startPlayback surface=yes");
		client.awaitScreen("qos_overlay | [qos_6] | [qos_wired] | 720P");
		client.awaitScreen("qos_overlay | [qos_5] | [qos_wired] | 720P");
	}

	@Test
	public void calibrationWaitsAThirdOfItsDurationAtMostOneAndAHalfSeconds() throws Exception {
		// The delay is duration / 3 capped at 1500 ms: 600 gives 200 ms, and 9000 gives 3000,
		// capped to 1500.
		for (int duration : new int[] { 600, 9000 }) {
			client = new Client("0 message <UserMessage Type='CalibrationInfo' Duration='" + duration + "'/>");
			// Waits in real time until the message has been printed, then runs what is already
			// queued, so the looper clock is moved only from that point on.
			while (!client.printed().contains("Type='CalibrationInfo'")) {
				Thread.sleep(10);
			}
			shadowOf(Looper.getMainLooper()).idle();
			// One millisecond short of the delay the discovery overlay is still shown; the next
			// millisecond brings up calibration.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(duration / 3, 1500) - 1));
			assertTrue(client.screen().startsWith("discovery_overlay"));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
			assertTrue(client.screen().startsWith("calibration_overlay"));
			client.close();
		}
		// Left open for @After, which closes the test's client.
		client = new Client();
	}

	@Test
	public void exitCausesShowTheirEndScreens() throws Exception {
		// Each pair holds an exit cause and the title its end screen must show.
		String[][] causes = { { "0", "Thank you for playing" }, { "1", "Come back soon" }, { "2", "Insufficient bandwidth" }, { "9", "Sorry about this..." } };
		for (String[] cause : causes) {
			client = new Client("0 exit " + cause[0]).awaitScreen("selection_overlay | " + cause[1]);
			assertTrue(client.screen().contains("to play again or"));
			client.awaitPrinted("engine: stopSession");
			client.close();
		}
		client = new Client();
	}

	@Test
	public void engineErrorShowsItsCodeAndDetailsAndTriesAgain() throws Exception {
		// Error 0x3005 is shown as [3005], read as error 5 in area 3, with a retry prompt, and the
		// engine session is stopped.
		client = new Client(AREA, "100 error 0x3005").awaitScreen("selection_overlay | Connection problem | [3005] | The game stopped with error 5 in area 3. | hit | [ouya_o] | to try again");
		client.awaitPrinted("engine: stopSession");
	}

	@Test
	public void pauseDuringPlayKeepsTheSession() throws Exception {
		client = new Client("0 video", "100 frame").awaitScreen("qos_overlay");

		// Pausing during play only pauses the session and stops playback; resuming resumes it and
		// restarts playback on a surface without stopping the session.
		client.controller.pause();
		assertTrue(client.printed().contains("engine: pauseSession\nengine: stopPlayback"));
		client.controller.resume();
		assertTrue(client.printed().contains("engine: resumeSession\nengine: startPlayback surface=yes"));
		assertFalse(client.printed().contains("stopSession"));
		assertTrue(client.screen().startsWith("qos_overlay"));
	}

	@Test
	public void pauseOutsidePlayStopsTheSession() throws Exception {
		client = new Client().awaitScreen("discovery_overlay");

		// Outside play, pausing stops the session, and resuming starts a second one.
		client.controller.pause();
		assertTrue(client.printed().contains("engine: stopSession"));
		assertFalse(client.printed().contains("pauseSession"));
		client.controller.resume();
		assertEquals(2, client.sessions());
	}
}
