/*
 * Checks the purchase step of a session: the app subscribes the gamer at the gateway, then asks
 * the store, then reports the result to the engine as resolvePurchase. Gateway.launch runs the
 * gateway as its own process and returns once it listens; @After closes the client and then
 * destroys that process and waits for it. The store answers unpaid unless a test sets another
 * answer once its client is built.
 */
package com.media.playcast;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.media.playcast.gateway.Gateway;
import com.media.playcast.start.Console;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import tv.ouya.console.api.OuyaFacade;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

	/**
	 * Script line asking for a purchase; the 7 comes back as the operation in resolvePurchase.
	 */
	private static final String PURCHASE = "200 purchase 7";

	private Client client;
	private Process gateway;

	@Before
	public void console() {
		Console.setUp(true, true);
	}

	@After
	public void close() throws InterruptedException {
		client.close();
		// Tests that need no gateway leave the field null.
		if (gateway != null) {
			gateway.destroy();
			gateway.waitFor();
		}
	}

	@Test
	public void purchaseSubscribesAtTheGatewayThenAsksTheStore() throws Exception {
		gateway = Gateway.launch();
		// The store's default unpaid answer ends with [8010] and result 0xffff.
		client = new Client(PURCHASE).awaitScreen("Subscription problem | [8010]");

		String gamer = client.find("attribute UserId=(\\S+)");
		String printed = client.printed();
		// The gateway's log line shows the subscribe sent for the signed-in gamer with product
		// 30000089, and the gateway accepting it.
		assertTrue(printed.contains("gateway: <Client Action='subscribe' Customer='OUYA' UserId='" + gamer + "' ProductId='30000089' /> -> <Gns Status='0'/>"));
		// Only the shape of the purchase is checked: a key of at least 300 Base64 characters, an
		// iv of exactly 24, and a non-empty payload.
		assertTrue(printed.matches("(?s).*store: purchase of 30000089 key\\[[A-Za-z0-9+/=]{300,}\\] iv\\[[A-Za-z0-9+/=]{24}\\] payload\\[[A-Za-z0-9+/=]+\\] answered unpaid.*"));
		assertTrue(printed.contains("resolvePurchase operation=7 result=0xffff"));
	}

	@Test
	public void paidPurchaseLetsTheSessionGoOn() throws Exception {
		gateway = Gateway.launch();
		client = new Client(PURCHASE, "1000 video", "1100 frame");
		// Set after the client is built, because the facade's init resets the answer to unpaid.
		OuyaFacade.getInstance().setPurchaseAnswer(OuyaFacade.PURCHASE_PAID);
		client.awaitPrinted("resolvePurchase operation=7 result=0x0").awaitScreen("qos_overlay");
	}

	@Test
	public void cancelledPurchaseIsResolvedAsCancelled() throws Exception {
		gateway = Gateway.launch();
		client = new Client(PURCHASE);
		OuyaFacade.getInstance().setPurchaseAnswer(OuyaFacade.PURCHASE_CANCELLED);
		// A cancelled purchase is resolved as 0xfffd, and the app stays on the discovery overlay.
		client.awaitPrinted("resolvePurchase operation=7 result=0xfffd");
		assertTrue(client.screen().startsWith("discovery_overlay"));
	}

	@Test
	public void gatewayRefusalFailsTheRequest() throws Exception {
		client = new Client(PURCHASE);
		// The gateway starts with this gamer already subscribed, so it refuses the subscribe; the
		// screen shows [8002] and the store is never asked.
		gateway = Gateway.launch(client.find("attribute UserId=(\\S+)"));
		client.awaitScreen("Subscription problem | [8002]");

		assertTrue(client.printed().contains("resolvePurchase operation=7 result=0xffff"));
		assertFalse(client.printed().contains("store: purchase"));
	}

	@Test
	public void unreachableGatewayFailsTheRequest() throws Exception {
		// With no gateway running the request cannot reach it, which shows as [80FF].
		client = new Client(PURCHASE).awaitScreen("Subscription problem | [80FF]");

		assertTrue(client.printed().contains("resolvePurchase operation=7 result=0xffff"));
		assertFalse(client.printed().contains("store: purchase"));
	}

	@Test
	public void halfDoneSubscriptionIsUndoneAtTheNextStart() throws Exception {
		gateway = Gateway.launch();
		// The subscribe has gone through but the store has not been paid; the gateway process
		// stays up and keeps that subscription for the next client.
		client = new Client(PURCHASE).awaitScreen("[8010]");
		client.close();

		// The paused executor holds the app's AsyncTask work, so the "Just a sec..." screen can be
		// checked before the unsubscribe is sent; runAll then lets the work run.
		PausedExecutorService network = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(network);
		client = new Client();
		assertTrue(client.screen().startsWith("info_overlay | Just a sec..."));
		network.runAll();
		client.awaitPrinted("gateway: <Client Action='unsubscribe'").awaitScreen("discovery_overlay");
	}
}
