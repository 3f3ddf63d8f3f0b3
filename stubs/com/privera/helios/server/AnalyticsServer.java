// Stand-in for the game's analytics server (the Helios API): an HTTP server on 127.0.0.1 that takes
// PUT /streams/{appId}/events, keeps the records it takes and answers one record per event, with a shard id unless
// it was told to refuse that record.
package com.privera.helios.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class AnalyticsServer
{
	/** One record the server took: the app id from the path, the x-api-key header and the record as sent. */
	public static class Received
	{
		public final String appId;
		public final String apiKey;
		public final JsonObject record;

		Received(String appId, String apiKey, JsonObject record)
		{
			this.appId = appId;
			this.apiKey = apiKey;
			this.record = record;
		}

		public JsonObject event()
		{
			return record.getAsJsonObject("event");
		}
	}

	private final HttpServer server;
	private final List<Received> received = new CopyOnWriteArrayList<>();
	private final AtomicInteger toRefuse = new AtomicInteger();

	/** Listens on 127.0.0.1:port (0 picks a free port). */
	public AnalyticsServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/streams/", this::handle);
		server.start();
	}

	public int port()
	{
		return server.getAddress().getPort();
	}

	public String endpoint()
	{
		return "http://127.0.0.1:" + port();
	}

	public List<Received> received()
	{
		return received;
	}

	/** The next count records are refused (answered without a shard id) and not kept. */
	public void refuseNext(int count)
	{
		toRefuse.set(count);
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String[] path = exchange.getRequestURI().getPath().split("/");
		int status = 404;
		JsonObject answer = new JsonObject();
		if ("PUT".equals(exchange.getRequestMethod()) && path.length == 4 && "events".equals(path[3]))
		{
			try
			{
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				JsonArray events = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("events");
				JsonArray records = new JsonArray();
				int failed = 0;
				for (JsonElement event : events == null ? new JsonArray() : events)
				{
					JsonObject record = new JsonObject();
					if (toRefuse.getAndUpdate(n -> Math.max(0, n - 1)) > 0)
						++failed;
					else
					{
						received.add(new Received(path[2], exchange.getRequestHeaders().getFirst("x-api-key"), event.getAsJsonObject()));
						record.addProperty("shardId", "shardId-000000000000");
					}
					records.add(record);
				}
				answer.addProperty("failedRecordCount", failed);
				answer.add("records", records);
				status = 200;
			}
			catch (RuntimeException e)
			{
				status = 400;
				answer.addProperty("message", e.toString());
			}
		}
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
