/*
 * Checks what the app picks up from the device and the platform libraries it uses. Start-up
 * detection is read from the printed log of a Client that is built and closed within each test,
 * since this class has no @After. The player test drives MediaCodecAVPlayer directly against a
 * Robolectric decoder, and the service test checks PlaycastSpeciator with a serial set through
 * reflection.
 */
package com.media.playcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import com.media.playcast.mediacodec.MediaCodecAVPlayer;
import com.media.playcast.service.PlaycastSpeciator;
import com.media.playcast.service.ServiceSpeciator;
import com.media.playcast.start.Console;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import tv.ouya.console.api.OuyaController;

@RunWith(RobolectricTestRunner.class)
public class HardwareTest {

	@Test
	public void tegraLibraryOnThePathSelectsTheTegraDecoderAndPlayer() throws Exception {
		// An empty file with this library name in a directory added to java.library.path is enough
		// for detection to choose this hardware.
		Path system = Files.createTempDirectory("system");
		Files.createFile(system.resolve("libnvomxadaptor.so"));
		String path = System.getProperty("java.library.path");
		System.setProperty("java.library.path", path + ":" + system);
		Console.setUp(true, true);
		Client client = new Client();
		// The path is put back right after the Client is built; detection has already happened
		// during activity setup, as the printed lines checked below show.
		System.setProperty("java.library.path", path);
		client.awaitScreen("discovery_overlay").close();

		String printed = client.printed();
		assertTrue(printed.contains("detected TEGRA hardware"));
		// Each line shows a raw resource being copied under the name the loader expects: the
		// hardware decoder and the matching player.
		assertTrue(printed.contains("source[com.media.playcast.OUYA.BAA:raw/libtegrah264hwdecode_a44] target[TegraH264HWDecode.so]"));
		assertTrue(printed.contains("source[com.media.playcast.OUYA.BAA:raw/libandroidclient_player_tg] target[androidclient_player.so]"));
		// With this hardware no ClientType attribute is printed, unlike the wired test, where it
		// is iptv_stb.
		assertFalse(printed.contains("attribute ClientType"));
	}

	@Test
	public void platformFollowsTheDevice() throws Exception {
		Console.setUp(true, true);
		Client client = new Client();
		// Closing at once is enough, since detection is printed during setup; on the console
		// platform the controller cursor ends up hidden.
		client.close();
		assertTrue(client.printed().contains("detected OUYA platform"));
		assertFalse(OuyaController.isCursorShown());

		// With false as the first argument the platform and the hardware are both generic, and the
		// software player library is chosen.
		Console.setUp(false, true);
		client = new Client();
		client.close();
		assertTrue(client.printed().contains("detected GENERIC platform"));
		assertTrue(client.printed().contains("detected GENERIC hardware"));
		assertTrue(client.printed().contains("raw/libandroidclient_player_sw"));
	}

	@Test
	public void mediaCodecPlayerDecodesToTheSurface() throws Exception {
		System.loadLibrary("androidclient_base");
		// The AVC decoder has 1024-byte buffers and copies each input to its output unchanged.
		ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
		MediaCodecAVPlayer player = new MediaCodecAVPlayer();
		player.startPlayback(new Surface(new SurfaceTexture(0)));

		byte[] frame = { 0, 0, 0, 1, 0x65, 0x11 };
		// The presentation time of 9000 given with the frame is what render returns once the frame
		// is decoded.
		player.playBuffer(frame, frame.length, 9000);
		assertEquals(9000, rendered(player));
		// A null buffer of length 0 ends the stream, and render then returns -1.
		player.playBuffer(null, 0, 0);
		assertEquals(-1, rendered(player));
		player.stopPlayback();

		// a stopped player plays again, as after a pause
		player.startPlayback(new Surface(new SurfaceTexture(0)));
		player.playBuffer(frame, frame.length, 18000);
		assertEquals(18000, rendered(player));
		player.stopPlayback();
	}

	/** Renders as the native player does, until a frame comes out (or the stream ends). */
	private static int rendered(MediaCodecAVPlayer player) {
		// A result of 0 means nothing was rendered yet, so render is tried up to three times;
		// after three zeros the result stays 0.
		int pts = 0;
		for (int tries = 0; tries < 3 && pts == 0; tries++) {
			pts = player.render();
		}
		return pts;
	}

	@Test
	public void playcastServiceUsesTheSerialAndHasNoUpdates() {
		String serial = Build.SERIAL;
		// Build.SERIAL is replaced through reflection, and the finally block restores it so later
		// tests see the real value.
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", "PC-0042");
		try {
			PlaycastSpeciator service = new PlaycastSpeciator();
			// The start request attributes are name/value pairs, and the serial is the value of
			// all three.
			assertEquals(Arrays.asList("UserId", "PC-0042", "Password", "PC-0042", "PrivateMacAddr", "PC-0042"), service.getStartRequestAttributes());
			for (ServiceSpeciator.SERVICE_TRAIT trait : ServiceSpeciator.SERVICE_TRAIT.values()) {
				assertFalse(service.hasTrait(trait));
			}
			// checkUpdate must throw; fail raises an AssertionError, which the RuntimeException
			// catch does not swallow, so a check that runs still fails the test.
			service.checkUpdate("1.0.0", null);
			fail("update check ran");
		}
		catch (RuntimeException e) {
			assertEquals("update unsupported", e.getMessage());
		}
		finally {
			ReflectionHelpers.setStaticField(Build.class, "SERIAL", serial);
		}
	}
}
