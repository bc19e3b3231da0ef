/*
 * The start: Robolectric hosts the app on a wired OUYA console with one gamepad, the gateway
 * stand-in runs beside it, and the engine stand-in replays the session script named by the
 * system property "session". Each screen is printed as it appears, until the session's end
 * screen. Run: mvn -q test -Dtest=ConsoleStart -Dsession=stubs/start/sample.session
 */
package com.media.playcast.start;

import com.media.playcast.AndroidClient;
import com.media.playcast.gateway.Gateway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConsoleStart {

	private static final long LONGEST_SESSION = 120000;

	@Test
	public void start() throws Exception {
		Console.setUp(true, true);
		Console.addGamepad(7, Console.OUYA_CONTROLLER, "ouya-controller-1");
		Process gateway = Gateway.launch();
		try {
			ActivityController<AndroidClient> client = Robolectric.buildActivity(AndroidClient.class).setup();
			String shown = "";
			for (long waited = 0; waited < LONGEST_SESSION && !shown.startsWith("selection_overlay"); waited += 20) {
				Console.pump(20);
				String screen = Console.screen(client.get());
				if (!screen.equals(shown)) {
					System.out.println("screen: " + screen);
					shown = screen;
				}
			}
			client.pause().stop().destroy();
		}
		finally {
			gateway.destroy();
			gateway.waitFor();
		}
	}
}
