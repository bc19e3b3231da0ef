/*
 * Checks how gamepads reach the engine: attaching and detaching, keys and axes turned into
 * registerGamepadEvent lines, touchpad taps, and the buttons of the end-of-session choice screen.
 * play starts a session whose script shows video and a frame, so the qos overlay is up before
 * input is sent. motion builds a one-pointer MotionEvent, passes it through Console.fromDevice as
 * Client.key does, and dispatches it the way its source would arrive. Each test's client is closed
 * in @After.
 */
package com.media.playcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.media.playcast.start.Console;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GamepadTest {

	/**
	 * Device id given both to Console.addGamepad and to every event, so the events belong to the
	 * attached pad.
	 */
	private static final int PAD = 5;
	/**
	 * Descriptor of the pad in the last test; with it, the choice screen shows the other label set
	 * and confirms with B.
	 */
	private static final String WIRED_PAD = "6e8b6bbe148ce6089b9693568300ec6b3bd67de5";
	/**
	 * Session script lines that bring up the qos overlay which play waits for.
	 */
	private static final String[] PLAYING = { "0 video", "50 frame" };

	private Client client;

	@After
	public void close() {
		client.close();
	}

	private void play(String name, String descriptor) throws Exception {
		Console.setUp(true, true);
		Console.addGamepad(PAD, name, descriptor);
		client = new Client(PLAYING).awaitScreen("qos_overlay");
	}

	/** A motion of the pad, through the window as the input system sends it. */
	private void motion(int action, int source, int axis, float value) {
		// Default pointer properties and coordinates carrying only the given axis; every other
		// axis stays zero.
		MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		coords.setAxisValue(axis, value);
		long now = SystemClock.uptimeMillis();
		// One pointer, no meta or button state, precision 1 on both axes, and PAD as device id, so
		// the event is tied to the attached pad.
		MotionEvent event = Console.fromDevice(MotionEvent.obtain(now, now, action, 1, new MotionEvent.PointerProperties[] { properties },
			new MotionEvent.PointerCoords[] { coords }, 0, 0, 1f, 1f, PAD, 0, source, 0));
		// Touchpad events take the touch path and joystick events the generic-motion path,
		// matching how the window receives them from the input system.
		if (source == InputDevice.SOURCE_TOUCHPAD) {
			client.activity().dispatchTouchEvent(event);
		}
		else {
			client.activity().dispatchGenericMotionEvent(event);
		}
	}

	private void move(int axis, float value) {
		// Axis moves come from the joystick source.
		motion(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_JOYSTICK, axis, value);
	}

	private void tap() {
		// A tap is a single touchpad ACTION_UP at x 0; no ACTION_DOWN is needed for it to count.
		motion(MotionEvent.ACTION_UP, InputDevice.SOURCE_TOUCHPAD, MotionEvent.AXIS_X, 0f);
	}

	@Test
	public void gamepadIsAttachedWithItsRangesAndDetachedWhenRemoved() throws Exception {
		Console.setUp(true, true);
		Console.addGamepad(PAD, "Pad", "pad-1");
		client = new Client().awaitScreen("discovery_overlay");
		// Descriptor and name echo what addGamepad was given, and the first pad gets source 0.
		assertTrue(client.printed().contains("attachGamepad descriptor=pad-1 name=Pad ranges=0,1000,0,1000,0,1000,0,0,0,0,0,1000,0,1000,0,1000,0,1000,0,1000,0,0,0,0 source=0"));

		// Removal prints a detach for the same source; for the console's own controller the
		// printed descriptor is its name, not the "ouya-1" passed in.
		Console.removeGamepad(PAD);
		client.awaitPrinted("detachGamepad source=0");
		Console.addGamepad(PAD + 1, Console.OUYA_CONTROLLER, "ouya-1");
		client.awaitPrinted("attachGamepad descriptor=OUYA Game Controller name=OUYA Game Controller");
	}

	@Test
	public void playInputReachesTheEngine() throws Exception {
		play("Pad", "pad-1");

		// Keys become engine key codes with value 1 down and 0 up: A is 96. The d-pad becomes axes
		// from 0 to 1000 with 500 at rest: right down gives key 15 at 1000, release gives 500, up
		// gives key 16 at 0.
		client.press(PAD, KeyEvent.KEYCODE_BUTTON_A);
		client.key(PAD, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
		client.key(PAD, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT);
		client.key(PAD, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
		// BACK arrives as key 109 and, during play, does not finish the activity.
		client.press(PAD, KeyEvent.KEYCODE_BACK);
		// Axis values are scaled by 1000: X at 1.0 gives key 0 value 1000, the left trigger at
		// 0.25 gives key 17 value 250.
		move(MotionEvent.AXIS_X, 1f);
		move(MotionEvent.AXIS_LTRIGGER, 0.25f);

		String printed = client.printed();
		assertTrue(printed.contains("registerGamepadEvent source=0 key=96 value=1\nengine: registerGamepadEvent source=0 key=96 value=0"));
		assertTrue(printed.contains("key=15 value=1000\nengine: registerGamepadEvent source=0 key=15 value=500"));
		assertTrue(printed.contains("key=16 value=0"));
		assertTrue(printed.contains("key=109 value=1\nengine: registerGamepadEvent source=0 key=109 value=0"));
		assertTrue(printed.contains("key=0 value=1000"));
		assertTrue(printed.contains("key=17 value=250"));
		assertFalse(client.activity().isFinishing());
	}

	@Test
	public void touchpadTapIsStartAndDoubleTapIsSelect() throws Exception {
		play(Console.OUYA_CONTROLLER, "ouya-1");

		tap();
		// One tap is a press and release of key 108; waiting for the press first keeps the release
		// check in order.
		client.awaitPrinted("key=108 value=1").awaitPrinted("key=108 value=0");
		tap();
		tap();
		// Two quick taps give key 109 instead; the final check makes sure they were not also
		// reported as two starts.
		client.awaitPrinted("key=109 value=1").awaitPrinted("key=109 value=0");
		assertFalse(client.printed().contains("key=108 value=1\nengine: registerGamepadEvent source=0 key=108 value=1"));
	}

	@Test
	public void choiceScreenTakesConfirmAndCancel() throws Exception {
		Console.setUp(true, true);
		Console.addGamepad(PAD, Console.OUYA_CONTROLLER, "ouya-1");
		// A script that exits with cause 0 leads straight to the choice screen.
		client = new Client("0 exit 0").awaitScreen("Thank you for playing");
		assertTrue(client.screen().contains("[ouya_o] | to play again or | [ouya_a] | to exit"));

		// The new session starts on the release of A, not on the press: the count is still 1 after
		// ACTION_DOWN and 2 after ACTION_UP.
		client.key(PAD, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
		assertEquals(1, client.sessions());
		client.key(PAD, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A);
		assertEquals(2, client.sessions());
		client.awaitScreen("Thank you for playing");

		client.press(PAD, KeyEvent.KEYCODE_BUTTON_B);
		assertTrue(client.activity().isFinishing());
	}

	@Test
	public void wiredPadConfirmsWithBAndCancelsWithC() throws Exception {
		// Off the console platform and with this pad, A is ignored, B plays again and C exits.
		Console.setUp(false, true);
		Console.addGamepad(PAD, "Wired pad", WIRED_PAD);
		client = new Client("0 exit 0").awaitScreen("Thank you for playing");
		assertTrue(client.screen().contains("[xbox_a] | to play again or | [xbox_b] | to exit"));

		client.press(PAD, KeyEvent.KEYCODE_BUTTON_A);
		assertEquals(1, client.sessions());
		client.press(PAD, KeyEvent.KEYCODE_BUTTON_B);
		assertEquals(2, client.sessions());
		client.awaitScreen("Thank you for playing");

		client.press(PAD, KeyEvent.KEYCODE_BUTTON_C);
		assertTrue(client.activity().isFinishing());
	}
}
