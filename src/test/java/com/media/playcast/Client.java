package com.media.playcast;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.media.playcast.start.Console;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** AndroidClient launched on the console stand-in, with what the stand-ins print recorded. */
final class Client {

	/**
	 * This is the app time, in milliseconds, that each await may pump in 20 ms steps, so at most
	 * 750 pumps.
	 */
	private static final long PATIENCE = 15000;

	final ActivityController<AndroidClient> controller;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	/**
	 * The real output is kept so every byte still reaches it and close() can put it back.
	 */
	private final PrintStream console = System.out;

	/** Launches the app with the session script made of the given lines (none: no script). */
	Client(String... script) throws Exception {
		if (script.length == 0) {
			// Cleared so that a script left by an earlier Client in the same JVM does not carry
			// over.
			System.clearProperty("session");
		}
		else {
			Path file = Files.createTempFile("session", ".txt");
			Files.write(file, String.join("\n", script).getBytes("UTF-8"));
			System.setProperty("session", file.toString());
		}
		// Output is redirected before the activity is built, so what setup prints is recorded too.
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				// The app may print from other threads while printed() reads the buffer.
				synchronized (printed) {
					printed.write(b);
				}
				console.write(b);
			}
		}, true, "UTF-8"));
		controller = Robolectric.buildActivity(AndroidClient.class).setup();
	}

	AndroidClient activity() {
		return controller.get();
	}

	String screen() {
		return Console.screen(activity());
	}

	String printed() {
		synchronized (printed) {
			return printed.toString();
		}
	}

	/** How many sessions the engine was asked to start. */
	int sessions() {
		// The limit -1 keeps a trailing empty part. For example, "x engine: startSession" splits
		// into 2 parts, giving 1 session; without -1 it would give 0.
		return printed().split("engine: startSession", -1).length - 1;
	}

	/** Runs the app until the screen shows the text. */
	Client awaitScreen(String text) throws InterruptedException {
		for (long waited = 0; waited < PATIENCE && !screen().contains(text); waited += 20) {
			Console.pump(20);
		}
		// The failure message carries the screen that was shown instead.
		assertTrue("screen shows " + text + ": " + screen(), screen().contains(text));
		return this;
	}

	/** Runs the app until the stand-ins have printed the text. */
	Client awaitPrinted(String text) throws InterruptedException {
		for (long waited = 0; waited < PATIENCE && !printed().contains(text); waited += 20) {
			Console.pump(20);
		}
		assertTrue("printed " + text, printed().contains(text));
		return this;
	}

	/** The first group of the pattern in what was printed. */
	String find(String pattern) {
		Matcher matcher = Pattern.compile(pattern).matcher(printed());
		assertTrue("printed " + pattern, matcher.find());
		// The pattern needs at least one group, or group(1) throws.
		return matcher.group(1);
	}

	/** A gamepad's key going down or up, as the device reports it. */
	void key(int device, int action, int keyCode) {
		long now = SystemClock.uptimeMillis();
		// The device id and SOURCE_GAMEPAD let the app match the event to the gamepad that was
		// added with that id.
		activity().dispatchKeyEvent(Console.fromDevice(new KeyEvent(now, now, action, keyCode, 0, 0, device, 0, 0, InputDevice.SOURCE_GAMEPAD)));
	}

	void press(int device, int keyCode) {
		key(device, KeyEvent.ACTION_DOWN, keyCode);
		key(device, KeyEvent.ACTION_UP, keyCode);
	}

	void close() {
		// Output is restored only after destroy, so what teardown prints is still recorded.
		controller.pause().stop().destroy();
		System.setOut(console);
	}
}
