/*
 * Base for the analytics tests. Before each test it resets the library's static state, starts a
 * Unity player activity and a local analytics server, and points the API client's endpoint
 * property at that server. Helpers turn what the server received, and what sits in the cache file,
 * into "name/instance" lists. They also give access to each received event and its params.
 */
package com.privera.libhhganalytics;

import com.amazonaws.mobileconnectors.apigateway.ApiClientFactory;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privera.helios.server.AnalyticsServer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Starts Unity and the analytics server stand-in, with the library's static state as a new process has it. */
@RunWith(RobolectricTestRunner.class)
public abstract class HeliosTestBase
{
	/**
	 * Gives the library its context; its files directory holds the cache files the tests read.
	 */
	protected UnityPlayerActivity activity;
	protected AnalyticsServer server;

	@Before
	public void startUnityAndServer() throws Exception
	{
		// The reset comes first, so static state from an earlier test in the same JVM cannot reach
		// the new activity or client.
		restartProcess();
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		startServer();
	}

	@After
	public void stopServer()
	{
		// Frees the server after each test, including tests that fail.
		server.stop();
	}

	protected void startServer() throws Exception
	{
		server = new AnalyticsServer(0);
		// Each new server's endpoint overwrites the property, so clients built afterwards talk to
		// it.
		System.setProperty(ApiClientFactory.ENDPOINT_PROPERTY, server.endpoint());
	}

	/** The static state of the connection and the cache goes back to what a new process starts with; files stay. */
	protected static void restartProcess() throws Exception
	{
		set(ApiGatewayConnection.class, "heliosApiConnection", null);
		set(ApiGatewayConnection.class, "client", null);
		set(ApiGatewayConnection.class, "apiKey", "");
		set(ApiGatewayConnection.class, "iLedgerMaxSize", 1);
		set(EventCache.class, "oUserData", null);
		set(EventCache.class, "iFlushThresholdSize", 30);
		set(EventCache.class, "iCacheMaxSize", 80);
		set(EventCache.class, "bDiskAccessSupported", true);
		set(EventCache.class, "oGson", null);
		set(EventCache.class, "bInitialized", false);
		set(EventCache.class, "oApplicationContext", null);
		set(EventCache.class, "bUserContextSet", false);
	}

	/**
	 * Writes a static field by name. setAccessible opens private fields, and null works as the
	 * target only because each field set is static. A misspelled name throws NoSuchFieldException,
	 * which fails the test.
	 */
	private static void set(Class<?> owner, String name, Object value) throws Exception
	{
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** "name/instance" of each event the server took, in order. */
	protected List<String> received()
	{
		List<String> names = new ArrayList<>();
		// The list follows the order of the server's received list.
		for (AnalyticsServer.Received received : server.received())
			names.add(nameOf(received.record));
		return names;
	}

	protected JsonObject event(int index)
	{
		// get throws IndexOutOfBoundsException when fewer than index + 1 events arrived, which
		// fails the test.
		return server.received().get(index).event();
	}

	protected JsonObject params(int index)
	{
		// Gson returns null here when the event has no params member.
		return event(index).getAsJsonObject("params");
	}

	/** "name/instance" of each event in HeliosEventCache.json; empty when there is no such file. */
	protected List<String> cached() throws Exception
	{
		List<String> names = new ArrayList<>();
		// The cache file lives in the test activity's files directory.
		File file = new File(activity.getFilesDir(), "HeliosEventCache.json");
		// The file is a JSON object whose events array holds the cached records in order. A
		// missing file yields an empty list.
		if (file.exists())
			for (JsonElement record : JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject().getAsJsonArray("events"))
				names.add(nameOf(record.getAsJsonObject()));
		return names;
	}

	private static String nameOf(JsonObject record)
	{
		JsonObject event = record.getAsJsonObject("event");
		// For newEvent("Wait", "first") this gives "Wait/first".
		return event.get("name").getAsString() + "/" + event.get("instance").getAsString();
	}
}
