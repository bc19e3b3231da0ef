/*
 * The start's stand-in for the device that hosts the app under Robolectric: an OUYA console (or
 * another device) on a wired network (or Wi-Fi), its gamepads, the main looper run in step with
 * real time while the engine stand-in plays on its own thread, and the screen read back as text.
 */
package com.media.playcast.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.media.playcast.OUYA.BAA.R;

import java.time.Duration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class Console {

	public static final String OUYA_CONTROLLER = "OUYA Game Controller";

	private static final int DEVICE_ADDED = 1;
	private static final int DEVICE_REMOVED = 2;
	private static final int GAMEPAD = InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_DPAD;

	private Console() {
	}

	/** Makes the device an OUYA console or not, on a wired network or on Wi-Fi. */
	public static void setUp(boolean ouya, boolean wired) {
		ShadowBuild.setManufacturer(ouya ? "OUYA" : "unknown");
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		ShadowConnectivityManager network = shadowOf(connectivity);
		NetworkInfo ethernet = network(ConnectivityManager.TYPE_ETHERNET, wired);
		NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, !wired);
		network.setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, ethernet);
		network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, false));
		network.setActiveNetworkInfo(wired ? ethernet : wifi);
	}

	/** A network of the given type, connected or not. */
	public static NetworkInfo network(int type, boolean connected) {
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
			connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	/** Plugs in a gamepad with two sticks, two triggers and a d-pad, as the input manager reports it. */
	public static InputDevice addGamepad(int id, String name, String descriptor) {
		InputDevice.Builder builder = new InputDevice.Builder().setId(id).setName(name).setDescriptor(descriptor).setSources(GAMEPAD).setExternal(true);
		for (int axis : new int[] { MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ }) {
			builder.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0f, 0f, 0f);
		}
		for (int axis : new int[] { MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER }) {
			builder.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, 0f, 1f, 0f, 0f, 0f);
		}
		InputDevice device = builder.build();
		shadowOf(inputManager()).addInputDevice(device);
		tellListeners(DEVICE_ADDED, id);
		return device;
	}

	public static void removeGamepad(int id) {
		shadowOf(inputManager()).removeInputDevice(id);
		tellListeners(DEVICE_REMOVED, id);
	}

	/** Robolectric's input manager keeps its devices but tells no listener of a change, as the system does. */
	private static void tellListeners(int change, int id) {
		ReflectionHelpers.callInstanceMethod(InputManagerGlobal.getInstance(), "sendMessageToInputDeviceListenersLocked", ClassParameter.from(int.class, change),
			ClassParameter.from(int.class, id));
	}

	/** Stamps an event with the device it comes from, as the input system does for the app. */
	public static <T extends InputEvent> T fromDevice(T event) {
		// An event whose id matches no plugged-in gamepad gets a null device.
		shadowOf(event).setDevice(InputDevice.getDevice(event.getDeviceId()));
		return event;
	}

	private static InputManager inputManager() {
		return (InputManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_SERVICE);
	}

	/** Lets the given real time pass, running the main looper in step with it. */
	public static void pump(long millis) throws InterruptedException {
		// Unlike a device's looper, which runs all the time, this advances in 10 ms steps and
		// rounds up: pump(15) sleeps and idles for 20 ms.
		for (long passed = 0; passed < millis; passed += 10) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	/** The overlay on screen by its id, then its visible texts and images. */
	public static String screen(Activity activity) {
		ViewGroup app = activity.findViewById(R.id.app_layout);
		if (app.getChildCount() < 2) {
			return "(no overlay)";
		}
		View overlay = app.getChildAt(1);
		StringBuilder text = new StringBuilder(activity.getResources().getResourceEntryName(overlay.getId()));
		describe(overlay, text);
		return text.toString();
	}

	private static void describe(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence content = ((TextView) view).getText();
			if (content.length() > 0) {
				text.append(" | ").append(content.toString().replace('\n', ' '));
			}
		}
		else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			int image = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
			text.append(" | [").append(image == -1 ? "image" : view.getResources().getResourceEntryName(image)).append(']');
		}
		else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}
}
