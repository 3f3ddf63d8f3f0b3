/*
 * Records events through the analytics client and inspects what the local analytics server
 * received. Each event is checked by its name/instance, in order, along with its params, device
 * and user blocks, session id and partition key. The tests cover a client built without a context,
 * user sessions, game launch and close, custom events, progression, purchases, ad rewards and UI
 * events. In several tests only the last builder gets record(), yet every event built before it
 * shows up too, in call order.
 */
package com.privera.libhhganalytics;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.io.File;

public class HeliosTest extends HeliosTestBase
{
	@Test
	public void startWithoutContextSendsConfiguredDeviceOnceTheLedgerIsFull()
	{
		// Built from the app id and API key alone.
		Helios helios = new Helios("app-1", "key-1");
		// With this configuration sends wait for two events: the first record sends nothing, and
		// the second sends both.
		helios.configureObjects(new int[] { -1, -1, -1, 2 });
		// configureDevice supplies the device block, and its null ad id comes out as an empty
		// adId.
		helios.configureDevice("device-1", "Pixel", "15", "vendor-1", null, true);
		helios.newEvent("Start", "first").record();
		assertTrue(server.received().isEmpty());
		helios.newEvent("Start", "second").record();

		assertEquals(asList("Start/first", "Start/second"), received());
		// Each received request carries the app id and API key the client was built with, and the
		// event repeats the app id.
		assertEquals("app-1", server.received().get(1).appId);
		assertEquals("key-1", server.received().get(1).apiKey);
		JsonObject device = params(1).getAsJsonObject("device");
		assertEquals("device-1", device.get("id").getAsString());
		assertEquals("Pixel", device.get("model").getAsString());
		assertEquals("15", device.get("version").getAsString());
		assertEquals("vendor-1", device.get("vendorId").getAsString());
		assertEquals("", device.get("adId").getAsString());
		assertEquals("app-1", event(1).get("appId").getAsString());
		// Both events share one session id.
		assertEquals(event(0).get("sessionId"), event(1).get("sessionId"));
		// The cache found the application's context through LibHhgAnalytics.
		assertTrue(new File(activity.getFilesDir(), "HeliosCacheUserData.json").exists());
	}

	@Test
	public void recordedUsersStartUpdateAndEndUserSessionsWithTheirIds()
	{
		Helios helios = new Helios("app-1", "key-1", activity);
		// Each labelled id lands in its own field of the user params, as the assertions below
		// show.
		helios.newUser("u1").addId("Kochava", "k1").addId("Google", "g1").addId("Facebook", "f1")
				.addId("e-mail", "u1@example.com").record();
		// Recording a second user ends the first. u1 gets a start, an update carrying its ids and
		// an end, and then u2 starts.
		helios.newUser("u2").record();

		assertEquals(asList("_UserSession/_start", "_UserSession/_update", "_UserSession/_end", "_UserSession/_start"),
				received());
		JsonObject user = params(1).getAsJsonObject("user");
		// The update event carries u1 as its userId.
		assertEquals("u1", event(1).get("userId").getAsString());
		assertEquals("k1", user.get("kochavaId").getAsString());
		assertEquals("g1", user.get("googleId").getAsString());
		assertEquals("f1", user.get("facebookId").getAsString());
		assertEquals("u1@example.com", user.get("email").getAsString());
		assertEquals("u1", event(2).get("userId").getAsString());
		// The end event still carries u1's ids.
		assertEquals("k1", params(2).getAsJsonObject("user").get("kochavaId").getAsString());
		assertEquals("u2", event(3).get("userId").getAsString());
		// u2 was given no ids, so its user block lacks them.
		assertNull(params(3).getAsJsonObject("user").get("kochavaId"));
		// The partition key stays with the user: u1's start and end share one, and u2's start has
		// another.
		assertEquals(server.received().get(0).record.get("partitionKey"), server.received().get(2).record.get("partitionKey"));
		assertNotEquals(server.received().get(0).record.get("partitionKey"), server.received().get(3).record.get("partitionKey"));
	}

	@Test
	public void gameCloseEndsTheUserAndTheSessionAndTheNextLaunchStartsANewOne()
	{
		Helios helios = new Helios("app-1", "key-1", activity);
		helios.gameLaunch();
		helios.newUser("u1").record();
		// gameClose ends the current user before it closes the session, so the received order is
		// user end and then game close.
		helios.gameClose();
		helios.gameLaunch();

		assertEquals(asList("_Session/_gameLaunch", "_UserSession/_start", "_UserSession/_end", "_Session/_gameClose",
				"_Session/_gameLaunch"), received());
		String session = event(0).get("sessionId").getAsString();
		assertFalse(session.isEmpty());
		// The launch, user start, user end and close all carry the first session id, while the
		// relaunch gets a new one.
		for (int i = 1; i < 4; i++)
			assertEquals(session, event(i).get("sessionId").getAsString());
		assertNotEquals(session, event(4).get("sessionId").getAsString());
		// After the close no current user remains.
		assertNull(helios.getCurrentUser());
	}

	@Test
	public void customEventCarriesNumberAndStringParameters()
	{
		Helios helios = new Helios("app-1", "key-1", activity);
		// The name _Boss goes out as _custom_Boss. The number and the string go into separate
		// param maps.
		helios.newEvent("_Boss", "fight").addParameter("hits", 3).addParameter("weapon", "axe").record();

		assertEquals(asList("_custom_Boss/fight"), received());
		assertEquals(3, params(0).getAsJsonObject("customNumberParams").get("hits").getAsInt());
		assertEquals("axe", params(0).getAsJsonObject("customStringParams").get("weapon").getAsString());
	}

	@Test
	public void progressionEventsGoOutWithTheirLevelsAndCounts()
	{
		Helios helios = new Helios("app-1", "key-1", activity);
		// Per the assertions, target goes into the string params, 3 and 10 become curr and max,
		// and delta comes out as -1.
		helios.progression("world", "boss", 3, 10);
		// With one argument, only new_level is sent.
		helios.userLevelUp(5);
		// The two-argument form also sends 5 as previous_level.
		helios.userLevelUp(6, 5);
		// The campaign name goes into the string params and its level into new_level.
		helios.campaignProgression("north", 2);
		helios.missionStart("m1");
		helios.missionEnd("m1");
		// The step name _intro goes out as _custom_intro, and tutorialComplete goes out with an
		// empty instance.
		helios.ftueStep("_intro");
		helios.tutorialComplete().record();

		assertEquals(asList("_Progression/world", "_Progression/_user", "_Progression/_user", "_Progression/_campaign",
				"_MissionStart/m1", "_MissionEnd/m1", "_FtueStep/_custom_intro", "_TutorialComplete/"), received());
		JsonObject counts = params(0).getAsJsonObject("customNumberParams");
		assertEquals("boss", params(0).getAsJsonObject("customStringParams").get("target").getAsString());
		assertEquals(3, counts.get("curr").getAsInt());
		assertEquals(10, counts.get("max").getAsInt());
		assertEquals(-1, counts.get("delta").getAsInt());
		assertEquals(5, params(1).getAsJsonObject("customNumberParams").get("new_level").getAsInt());
		assertNull(params(1).getAsJsonObject("customNumberParams").get("previous_level"));
		assertEquals(5, params(2).getAsJsonObject("customNumberParams").get("previous_level").getAsInt());
		assertEquals("north", params(3).getAsJsonObject("customStringParams").get("progression_name").getAsString());
		assertEquals(2, params(3).getAsJsonObject("customNumberParams").get("new_level").getAsInt());
	}

	@Test
	public void purchasesCarryRevenuePurchasesAndTransactions()
	{
		Helios helios = new Helios("app-1", "key-1", activity);
		// The amount given to purchaseIap becomes revenue_amount. addPurchase adds an entry to the
		// purchases array with bundle, revenue and currency.
		helios.purchaseIap("gems_100", 199).addPurchase("com.example.gems_100", 1.99, "USD");
		// Premium currency changes go into the number params as a change and a balance.
		// addTransaction adds a transactions entry with type, name, delta and balance.
		helios.purchase("sword").addPremiumCurrencyChange(-50, 150).addTransaction("item", "sword", 1, 1);
		// Regular currency and score changes each add their own change and balance numbers.
		helios.collectEarnings("daily").addRegularCurrencyChange(300, 1300).addScoreChange(10, 110).record();

		assertEquals(asList("_PurchaseIap/gems_100", "_Purchase/sword", "_CollectEarnings/daily"), received());
		assertEquals(199, params(0).getAsJsonObject("customNumberParams").get("revenue_amount").getAsInt());
		JsonObject purchase = params(0).getAsJsonArray("purchases").get(0).getAsJsonObject();
		assertEquals("com.example.gems_100", purchase.get("bundle").getAsString());
		// Revenue is a double, so it is compared within 1e-9.
		assertEquals(1.99, purchase.get("revenue").getAsDouble(), 1e-9);
		assertEquals("USD", purchase.get("currency").getAsString());
		assertEquals(-50, params(1).getAsJsonObject("customNumberParams").get("premium_change").getAsInt());
		assertEquals(150, params(1).getAsJsonObject("customNumberParams").get("premium_balance").getAsInt());
		JsonObject transaction = params(1).getAsJsonArray("transactions").get(0).getAsJsonObject();
		assertEquals("item", transaction.get("type").getAsString());
		assertEquals("sword", transaction.get("name").getAsString());
		assertEquals(1, transaction.get("delta").getAsInt());
		assertEquals(1, transaction.get("balance").getAsInt());
		JsonObject earnings = params(2).getAsJsonObject("customNumberParams");
		assertEquals(300, earnings.get("regular_change").getAsInt());
		assertEquals(1300, earnings.get("regular_balance").getAsInt());
		assertEquals(10, earnings.get("score_change").getAsInt());
		assertEquals(110, earnings.get("score_balance").getAsInt());
	}

	@Test
	public void adRewardsAndUiEventsCarryTheirNamesAndRevenue()
	{
		Helios helios = new Helios("app-1", "key-1", activity);
		// Each ad call's first argument becomes the instance. The ad name goes into the string
		// params, and the two reward calls put their amount into revenue_amount.
		helios.advertisementReward("level_end", "video_1");
		helios.tapjoyReward("offerwall", 5);
		helios.supersonicReward("rewarded", 2);
		helios.uiView("shop");
		// uiClick keeps the screen name as the instance and sends the second argument as
		// button_name.
		helios.uiClick("shop", "buy").record();

		assertEquals(asList("_Advertisement/level_end", "_TapjoyReward/offerwall", "_SupersonicReward/rewarded",
				"_UiView/shop", "_UiClick/shop"), received());
		assertEquals("video_1", params(0).getAsJsonObject("customStringParams").get("ad_name").getAsString());
		assertEquals(5, params(1).getAsJsonObject("customNumberParams").get("revenue_amount").getAsInt());
		assertEquals(2, params(2).getAsJsonObject("customNumberParams").get("revenue_amount").getAsInt());
		assertEquals("buy", params(4).getAsJsonObject("customStringParams").get("button_name").getAsString());
	}
}
