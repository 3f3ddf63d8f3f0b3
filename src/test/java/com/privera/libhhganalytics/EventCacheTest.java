/*
 * Drives the analytics client against the local analytics server and reads the on-disk event
 * cache. The tests show when cached records are flushed, how many of them survive a process
 * restart, and when a record refused by the server is resent or dropped.
 */
package com.privera.libhhganalytics;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EventCacheTest extends HeliosTestBase
{
	@Test
	public void recordedEventsWaitInTheCacheForTheFlushThresholdOfDistinctEvents() throws Exception
	{
		Helios helios = new Helios("app-1", "key-1", activity);
		Helios.configureSystem(new int[] { 2 });
		// One record alone stays in the cache, and nothing reaches the server yet.
		helios.newEvent("Wait", "first").record();
		long recorded = System.currentTimeMillis();
		assertTrue(server.received().isEmpty());
		assertEquals(asList("Wait/first"), cached());

		// An event counts as distinct a full second after the last one: the second distinct event reaches the threshold.
		Thread.sleep(Math.max(0, recorded + 1001 - System.currentTimeMillis()));
		helios.newEvent("Wait", "later").record();
		assertEquals(asList("Wait/first", "Wait/later"), received());
		// Once both records have gone out, the cache file lists none.
		assertTrue(cached().isEmpty());

		// Without disk access every record is sent at once and nothing is cached.
		Helios.configureSystem(new int[] { -1, -1, -1, -1, -1, 0 });
		helios.newEvent("Disk", "off").record();
		assertEquals(asList("Wait/first", "Wait/later", "Disk/off"), received());
		assertTrue(cached().isEmpty());
	}

	@Test
	public void eventsRecordedWhileTheServerIsDownGoOutAfterARestartUpToTheCacheSize() throws Exception
	{
		Helios helios = new Helios("app-1", "key-1", activity);
		Helios.configureSystem(new int[] { -1, -1, 2 });
		server.stop();
		helios.newEvent("Offline", "1").record();
		helios.newEvent("Offline", "2").record();
		helios.newEvent("Offline", "3").record();
		// With the server down, all three records wait in the cache file.
		assertEquals(asList("Offline/1", "Offline/2", "Offline/3"), cached());

		// The library's static state is cleared but its files stay, and startServer points the
		// endpoint at a fresh server.
		restartProcess();
		startServer();
		helios = new Helios("app-1", "key-1", activity);
		Helios.configureSystem(new int[] { -1, -1, 2 });
		helios.gameLaunch();

		// Of the three cached records only the newest two go out, ahead of the launch event, and
		// Offline/1 is gone.
		assertEquals(asList("Offline/2", "Offline/3", "_Session/_gameLaunch"), received());
		assertTrue(cached().isEmpty());
	}

	@Test
	public void refusedRecordsAreResentOnFlushUntilTheRetryLimit() throws Exception
	{
		Helios helios = new Helios("app-1", "key-1", activity);
		server.refuseNext(1);
		// This event gets no record() call. Yet the assertions show it is sent first and takes the
		// one refusal, leaving Taken/2 to go through.
		helios.newEvent("Refused", "1");
		helios.newEvent("Taken", "2").record();
		assertEquals(asList("Taken/2"), received());
		assertEquals(asList("Refused/1"), cached());
		// The flush resends the refused record, which the server now takes.
		helios.flushCache();
		assertEquals(asList("Taken/2", "Refused/1"), received());
		assertTrue(cached().isEmpty());

		// A record refused on the first send and five retries is dropped.
		server.refuseNext(6);
		helios.newEvent("Dropped", "3").record();
		// The first send plus these four flushes make five refusals, and the record still waits in
		// the cache.
		for (int i = 0; i < 4; i++)
			helios.flushCache();
		assertEquals(asList("Dropped/3"), cached());
		// The fifth flush is the sixth refusal and the record is dropped. The sixth flush finds
		// nothing to send, so the server's list stays unchanged.
		helios.flushCache();
		helios.flushCache();
		assertEquals(asList("Taken/2", "Refused/1"), received());
		assertTrue(cached().isEmpty());
	}
}
