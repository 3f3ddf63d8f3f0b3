package com.privera.libhhganalytics;

import android.content.Context;
import android.support.annotation.Nullable;

import com.amazonaws.mobileconnectors.apigateway.ApiClientException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.privera.helios.HeliosClient;
import com.privera.helios.model.KinesisRecordsResponse;
import com.privera.helios.model.KinesisRecordsResponseRecordsItem;
import com.privera.helios.model.Ledger;
import com.privera.helios.model.LedgerEventsItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

// EventCache: Manage the internal event cache.
// This class is strictly internal and only used by the main library methods.
class EventCache
{
    // File names.
    private static String szEventCacheFile = "HeliosEventCache.json";
    private static String szUserDataFile   = "HeliosCacheUserData.json";

    // Inner class used for file serialization.
    private static class UserData
    {
        @SerializedName("iPendingEventsTotal")
        private int       iPendingEventsTotal;

        @SerializedName("iPendingEventsDistinct")
        private int       iPendingEventsDistinct;

        @SerializedName("iPendingEventsFailed")
        private int       iPendingEventsFailed;

        @SerializedName("iFailedEventRetries")
        private int       iFailedEventRetries;

        @SerializedName("iLastEvent")
        private BigDecimal      iLastEvent;

        @SerializedName("iDaysUsed")
        private int       iDaysUsed;

        @SerializedName("iPercentUsedPerDay")
        private int       iPercentUsedPerDay;

        @SerializedName("iUsedPerDayCounter")
        private int       iUsedPerDayCounter;

        @SerializedName("iLastDayUsed")
        private BigDecimal      iLastDayUsed;

        // Debugging counters.
        @SerializedName("iErrorUnknown")
        private int iErrorUnknown;

        @SerializedName("iErrorNullResponse")
        private int iErrorNullResponse;

        @SerializedName("iErrorInvalidResponseCount")
        private int iErrorInvalidResponseCount;

        @SerializedName("iErrorHttpFailedConnected")
        private int iErrorHttpFailedConnected;

        @SerializedName("iWarningHttpFailed")
        private int iWarningHttpFailed;

        @SerializedName("iErrorTransactionFailure")
        private int iErrorTransactionFailure;

        @SerializedName("iTransactionSuccessCount")
        private int iTransactionSuccessCount;

        @SerializedName("iErrorSingleRecordFailure")
        private int iErrorSingleRecordFailure;

        @SerializedName("iRecordSuccessCount")
        private int iRecordSuccessCount;

        @SerializedName("iRecordsDropped")
        private int iRecordsDropped;

        UserData()
        {
            iPendingEventsTotal    = 0;
            iPendingEventsDistinct = 0;
            iPendingEventsFailed   = 0;
            // A value of -1 means no retry is in progress. sendLedger() drops the failed events
            // once this counter reaches 5 and then sets it back to -1.
            iFailedEventRetries    = -1;
            iLastEvent             = null;
            iDaysUsed              = 0;
            iPercentUsedPerDay     = 0;
            iUsedPerDayCounter     = 0;
            iLastDayUsed           = null;

            // Debugging counters.
            iErrorUnknown                = 0;
            iErrorNullResponse           = 0;
            iErrorInvalidResponseCount   = 0;
            iErrorHttpFailedConnected    = 0;
            iWarningHttpFailed           = 0;
            iErrorTransactionFailure     = 0;
            iTransactionSuccessCount     = 0;
            iErrorSingleRecordFailure    = 0;
            iRecordSuccessCount          = 0;
            iRecordsDropped              = 0;
        }
    }

    // Private data.
    private static UserData       oUserData;
    /**
     * The flush threshold is counted in distinct events. It also sets the line limit for reading
     * the cache file (ten times this value).
     */
    private static int            iFlushThresholdSize = 30;
    /**
     * This is the maximum number of events sent or kept at once; anything beyond it is discarded
     * oldest first.
     */
    private static int            iCacheMaxSize = 80;
    private static boolean        bDiskAccessSupported = true;
    private static Gson           oGson = null;
    private static boolean        bInitialized = false;
    private final static Logger LOGGER = Logger.getLogger(EventCache.class.getName());
    private static Context        oApplicationContext = null;
    static private boolean        bUserContextSet = false;

    // Called from the main library.
    static void setApplicationContext(Context oContext)
    {
        LOGGER.log(Level.INFO, "Setting application context.");
        oApplicationContext = oContext;
        bUserContextSet = true;
    }

    // Called by the main library to send configuration data.
    static void configureSystem(int[] aiParameters)
    {
        if (aiParameters != null)
        {
            // A value of -1 at any index keeps the current setting, and arrays that are too short
            // leave the later settings untouched.
            if ((0 + 1 <= aiParameters.length) && (-1 != aiParameters[0]))
              iFlushThresholdSize = aiParameters[0];

            // Index 1 is unused.

            if ((2 + 1 <= aiParameters.length) && (-1 != aiParameters[2]))
              iCacheMaxSize = aiParameters[2];

            // Index 5 equal to zero turns off all file access. Events are then sent on every
            // processEvents() call.
            if ((5 + 1 <= aiParameters.length) && (-1 != aiParameters[5]))
              bDiskAccessSupported = ((aiParameters[5] == 0) ? false : true);
        }
    }

    // Called by the main library.
    // Always calls other methods so only do recovery here.
    static int initialize()
    {
        // This method can be called multiple times.
        // Only the first time runs the code that matters.
        if (bInitialized)
        {
            // Later calls return right away, so configureSystem() and setApplicationContext() only
            // take effect if they are called before the first initialize().
            return 0;
        }

        // Initialize the converter.  Only totally fails on heap errors.
        oGson = new GsonBuilder().create();

        if (bDiskAccessSupported) {
            // Attempt to use the standard library application context if we don't have one.
            // Context passed in using 'setApplicationContext()' overrides anything we get here.
            if (null == oApplicationContext)
            {
                oApplicationContext = LibHhgAnalytics.getAppContext();
                if (null == oApplicationContext)
                {
                    // A missing context is logged as SEVERE only when a caller had explicitly set
                    // one. Otherwise it is logged as a WARNING.
                    if (bUserContextSet)
                        LOGGER.log(Level.SEVERE, "Error: initialize() has no context.");
                    else
                        LOGGER.log(Level.WARNING, "Warning: initialize() has no context.");
                    return -1;
                }
            }

            // Read in the user data file here.  We need it for error recovery.
            FileInputStream ioInput = null;
            InputStreamReader oInputStreamReader = null;
            BufferedReader oInputBufferReader = null;
            StringBuilder oFileContents = new StringBuilder();
            try
            {
                ioInput = oApplicationContext.openFileInput(szUserDataFile);
                oInputStreamReader = new InputStreamReader(ioInput);
                oInputBufferReader = new BufferedReader(oInputStreamReader);
                String szLine;
                while ((szLine = oInputBufferReader.readLine()) != null)
                {
                    oFileContents.append(szLine);
                }
                oUserData = oGson.fromJson(oFileContents.toString(), UserData.class);
            }
            catch (IOException ex)
            {
                // A missing file is the normal first-run case, so default user data is created and
                // saved. Any other read error aborts initialization.
                if ( !(ex instanceof FileNotFoundException))
                {
                    LOGGER.log(Level.SEVERE, "Exception in initialize() reading user data from " + szUserDataFile);
                    ex.printStackTrace();
                    return -1;
                }
                else
                {
                    // Create a new file.
                    if (recreateUserData() < 0)
                    {
                        LOGGER.log(Level.SEVERE, "Error in initialize().  Unable to create user data in " + szUserDataFile);
                        return -1;
                    }
                }
            }
            catch (JsonSyntaxException ex)
            {
                LOGGER.log(Level.SEVERE, "Exception in initialize().  Invalid JSON format: " + oFileContents.toString());
                ex.printStackTrace();

                // Remove the file.
                File file = new File(oApplicationContext.getFilesDir(), szUserDataFile);
                // The corrupt file is removed so that the next initialize() starts from defaults.
                // This call still fails, and bInitialized stays false.
                if ( !(file.delete()))
                    LOGGER.log(Level.SEVERE, "Recovery in initialize().  Failed to delete: " + szUserDataFile);
                return -1;
            }
            finally
            {
                if (oInputBufferReader != null)
                {
                    try { oInputBufferReader.close(); }
                    catch (IOException ex) { LOGGER.log(Level.WARNING, "Exception in initialize() closing buffer reader."); ex.printStackTrace(); }
                }
                if (oInputStreamReader != null)
                {
                    try { oInputStreamReader.close(); }
                    catch (IOException ex) { LOGGER.log(Level.WARNING, "Exception in initialize() closing stream reader."); ex.printStackTrace(); }
                }
                if (ioInput != null)
                {
                    try { ioInput.close(); }
                    catch (IOException ex) { LOGGER.log(Level.WARNING, "Exception in initialize() closing file."); ex.printStackTrace(); }
                }
            }
        }

        // Error Recovery.
        if ( (null == oUserData) || (null == oUserData.iLastEvent) || (null == oUserData.iLastDayUsed) )
        {
            if (recreateUserData() < 0)
            {
                LOGGER.log(Level.SEVERE, "Error in initialize().  Unable to create user data in " + szUserDataFile);
                return -1;
            }
        }

        // This is set only after the user data is usable. Every failure path above leaves it
        // false, so the next call tries again.
        bInitialized = true;
        LOGGER.log(Level.INFO, "EventCache initialized from user data: " + szUserDataFile);

        return 0;
    }

    static int processEvents(HeliosClient oSendClient, String szAppId, Ledger oLedger)
    {
        // Local variables.
        int i;
        int iStatus;
        int iDifference;
        BigDecimal iEventTime;
        BigDecimal iTimeOfDay;
        BigDecimal iHour;
        BigDecimal iDay;
        BigDecimal ibDifference;
        BigDecimal iDelta;
        BigDecimal iDayAfterLastUsed;
        boolean bFlushEvents;

        // Keep a local reference to the events in the new ledger.
        List<LedgerEventsItem> loLedgerEvents = getLedgerEvents(oLedger);

        // Set up local defaults.
        bFlushEvents = false;

        // Initialize.  This is suppose to be idempotent.
        iStatus = initialize();
        // When initialization fails, the user data is reset and this batch is sent right away
        // instead of being cached.
        if (iStatus != 0)
        {
            // If we couldn't access the user data from initialize() we're in a bad state.
            // Flush and recover.
            LOGGER.log(Level.SEVERE, "Error: Failed to read user data from " + szUserDataFile);

            // Recover from the error by flushing this batch and resetting the user data file.
            recreateUserData();

            // Flush this 1st data set. No need to consider counters. It's just this one batch.
            bFlushEvents = true;
        }

        // Process the events in the ledger.
        LOGGER.log(Level.INFO, "Processing ledger: " + loLedgerEvents.size() + " events.");
        for (LedgerEventsItem oLedgerEvent : loLedgerEvents)
        {
            // Get the event time and the day it falls on.
            iEventTime = oLedgerEvent.getEvent().getTime();
            try
            {
                // Event times are in milliseconds, so dividing by 86,400,000 with DOWN rounding
                // gives the whole day number. For example, 172,800,000 ms gives day 2.
                iDay = iEventTime.divide(new BigDecimal(24 * 60 * 60 * 1000), RoundingMode.DOWN);
            }
            catch (ArithmeticException ex)
            {
                // Otherwise, treat the event as on the last day used.
                iDay = oUserData.iLastDayUsed;
                ex.printStackTrace();
            }

            // Check if this event is at an odd time (just after midnight or so.)
            try
            {
                iDayAfterLastUsed = oUserData.iLastDayUsed.add(new BigDecimal(1));
            }
            catch (ArithmeticException ex)
            {
                // Otherwise, force fail this event.
                iDayAfterLastUsed = iDay;
                ex.printStackTrace();
            }
            // Only the day directly after the last used day gets the early-morning check. Events
            // two or more days later always count as a new day.
            if (iDay.equals(iDayAfterLastUsed))
            {
                try
                {
                    // The millisecond offset into the day is at most 86,399,999. That is 8 digits,
                    // so a precision of 8 keeps the remainder exact.
                    iTimeOfDay = iEventTime.remainder(new BigDecimal(24 * 60 * 60 * 1000), new MathContext(8, RoundingMode.DOWN));
                }
                catch (ArithmeticException ex)
                {
                    // This really should never fail.  Just continue as if it was midnight.
                    iTimeOfDay = new BigDecimal(0);
                    ex.printStackTrace();
                }

                try
                {
                    // Converts the offset to a whole hour from 0 to 23. For example, 10,800,000 ms
                    // (3:00) gives hour 3.
                    iHour = iTimeOfDay.divide(new BigDecimal(60 * 60 * 1000), RoundingMode.DOWN);
                }
                catch (ArithmeticException ex)
                {
                    // This really should never fail.  Just continue as if it was not early morning.
                    iHour = new BigDecimal(24);
                    ex.printStackTrace();
                }

                // If its before the 4 o'clock hour, assume its really still the previous day.
                if (new BigDecimal(4).compareTo(iHour) > 0)
                {
                    LOGGER.log(Level.INFO, "Early morning event.");
                    iDay = oUserData.iLastDayUsed;
                }
            }

            // Update rolling averages.
            // Track days used.
            if ( !(oUserData.iLastDayUsed.equals(iDay)))
            {
                 // App used on a new day.

                // Store the last day used and increment days used.
                // Note: This value will round down to allow a full 24 hours or more to pass before indicating day used.
                LOGGER.log(Level.INFO, "App used on a new day.");
                 try
                 {
                     ibDifference = iDay.subtract(oUserData.iLastDayUsed, new MathContext(8, RoundingMode.DOWN));
                 }
                 catch (ArithmeticException ex)
                 {
                     // This really should never fail.  Just default to a day difference of 1.
                     ibDifference = new BigDecimal(1);
                     ex.printStackTrace();
                 }

                 // Unwrap the big decimal - it should be less than an int.
                 try
                 {
                     // Day numbers are whole numbers after the DOWN division, so intValueExact()
                     // only throws when the gap does not fit in an int.
                     iDifference = ibDifference.intValueExact();
                 }
                 catch (ArithmeticException ex)
                 {
                     // This really should never fail.
                     iDifference = 1;
                     ex.printStackTrace();
                 }

                 // Keep rolling average.
                 if (0 == oUserData.iUsedPerDayCounter)
                 {
                     oUserData.iPercentUsedPerDay = 100;
                 }
                 else
                 {
                     oUserData.iPercentUsedPerDay += ((1 / iDifference) / oUserData.iUsedPerDayCounter);
                 }
                 // The day counters only move when the day changes, not once per event.
                 ++oUserData.iUsedPerDayCounter;
                 ++oUserData.iDaysUsed;
                 oUserData.iLastDayUsed = iDay;
            }

            // Update the running tally of total events to be sent.
            oUserData.iPendingEventsTotal += 1;

            try
            {
                // Calculate the time difference between the events.
                iDelta = iEventTime.subtract(oUserData.iLastEvent, new MathContext(8, RoundingMode.DOWN));
            }
            catch (ArithmeticException ex)
            {
                // Report a quick transit.
                iDelta = new BigDecimal(0);
                ex.printStackTrace();
            }

            // Update the pending events distinct if this is a new event (distinct from the last event.)
            // We don't need a lot of transactions for an active player - anything over 1000ms will suffice.
            if ((oUserData.iPendingEventsTotal - oUserData.iPendingEventsDistinct > 10) || (new BigDecimal(0).compareTo(iDelta) > 0) || (new BigDecimal(1000).compareTo(iDelta) <= 0))
            {
                oUserData.iPendingEventsDistinct += 1;
                oUserData.iLastEvent = iEventTime;
            }

        }

        // Check whether disk is supported.  If disk is not supported we can't write to the cache so just send.
        if (bDiskAccessSupported == false)
        {
            bFlushEvents = true;
        }

        // Check if the user data needs saving.
        int iFlushThreshold = 0;
        if (bFlushEvents == false)
        {
            iFlushThreshold = iFlushThresholdSize;

            // If the player is new (10 days used or fewer), flush every event.
            if ((iFlushThreshold > 3) && (oUserData.iDaysUsed <= 10))
                iFlushThreshold = 1;

            // If there are pending failures lower the thresholds to try sending again soon.
            if (oUserData.iPendingEventsFailed > 0)
            {
                // Worked example with pending failures: 30 becomes 15, and 2 pending failures make
                // it 17. Adding the failed count means a retry only happens once new distinct
                // events outnumber the failed backlog.
                if (iFlushThreshold > 5)
                    iFlushThreshold = iFlushThreshold / 2;
                iFlushThreshold += oUserData.iPendingEventsFailed;
            }

            // The comparison uses distinct events, not total events. Bursts of closely spaced
            // events therefore delay the flush.
            if (oUserData.iPendingEventsDistinct >= iFlushThreshold)
            {
                // Flush every N events.
                bFlushEvents = true;
            }
        }

        // Report to the console.
        LOGGER.log(Level.INFO, "Flushing Events?: " + bFlushEvents + " - " + oUserData.iPendingEventsDistinct + "/" + iFlushThreshold );

        // Reset local defaults.
        iStatus = 0;

        if (bFlushEvents)
        {
            LOGGER.log(Level.INFO, "Flushing cache file " + szEventCacheFile);
            // Flush the cache.

            // Create a new object for reading the cached file to avoid overwriting the events from the ledger passed into this method.
            Ledger oCombinedLedger = new Ledger();
            List<LedgerEventsItem> loCombinedEvents = getLedgerEvents(oCombinedLedger);

            // Load any existing events from the cache.
            if ((bDiskAccessSupported == true) && (oUserData.iPendingEventsTotal > 0))
            {
                oCombinedLedger = readLedgerFromCache();
                if (oCombinedLedger == null)
                    oCombinedLedger = new Ledger();
                loCombinedEvents = getLedgerEvents(oCombinedLedger);
            }

            // Copy the new ledger over to the combined ledger.
            // Do this here in case the current ledger was already cached earlier.
            loCombinedEvents.addAll(loLedgerEvents);

            // Clear the new events buffer.
            loLedgerEvents.clear();

            // Remove any cached events that don't fit into the max cache size.  We'll add back any failures later after sending.
            int iDropRecords = loCombinedEvents.size() - iCacheMaxSize;
            if (iDropRecords > 0)
            {
                LOGGER.log(Level.SEVERE, "Error: Cache max size reached.  Discarding " + iDropRecords + " events.");
                oUserData.iRecordsDropped += iDropRecords;
                while (iDropRecords > 0)
                {
                    loCombinedEvents.remove(0);
                    --iDropRecords;
                }
            }

            Ledger oUnsentLedger = sendLedger(oSendClient, szAppId, oCombinedLedger);
            List<LedgerEventsItem> loUnsentEvents = getLedgerEvents(oUnsentLedger);

            // If sendLedger() returns valid and un-empty 'oUnsentLedger' we have some events that failed and need to be cached.
            if ((bDiskAccessSupported == true) && (loUnsentEvents.size() > 0))
            {
                // Delete and recreate cache file with just the unsent ledger.
                deleteFile(szEventCacheFile);
                if ((i = appendToCache(oUnsentLedger)) < 0)
                {
                    LOGGER.log(Level.SEVERE, "Error: Failed to append ledger to cache file " + szEventCacheFile);
                    return -1;
                }
                // appendToCache() returns the number of events written, which becomes the new
                // pending total.
                oUserData.iPendingEventsTotal = i;
                //ToDo: Figure out how to track distinct.  Does it need to be tracked differently now????
                oUserData.iPendingEventsDistinct = oUserData.iPendingEventsTotal;

                // Clear the buffer in case 'oUnsentLedger' was some arbitrary ledger that we don't want to write below.
                loUnsentEvents.clear();
            }   // If there were events unsent success could still be just that response is null or something weird because it's not online.
            else
            {
                // Successfully flushed so reset last event time.
                LOGGER.log(Level.INFO, "Buffer Flushed.  Resetting Last Event Time.");
                oUserData.iPendingEventsTotal = 0;
                oUserData.iPendingEventsDistinct = 0;
                // Resetting to 0 makes the next event's delta large, so that event counts as
                // distinct.
                oUserData.iLastEvent = new BigDecimal(0);
                // Note: Don't reset iLastDayUsed.  We still want to track that.
                if (bDiskAccessSupported == true)
                    deleteFile(szEventCacheFile);
            }
        }   // if (bFlushEvents)
        else    // if (!bFlushEvents)
        {
            LOGGER.log(Level.INFO, "Saving ledger to cache file " + szEventCacheFile);

            // appendToCache() reads the existing file and writes back the whole combined ledger.
            // The returned count is the authoritative pending total, and a mismatch with the
            // in-memory tally is only logged.
            if ((i = appendToCache(oLedger)) < 0)
            {
                LOGGER.log(Level.SEVERE, "Error: Failed to append ledger to cache file " + szEventCacheFile);
                return -1;
            }
            // Check if our record count matches.
            if (oUserData.iPendingEventsTotal != i)
            {
                LOGGER.log(Level.WARNING, "Warning: Cache written but data out of sync: " + oUserData.iPendingEventsTotal + " != " + i);
            }
            oUserData.iPendingEventsTotal = i;
            // The distinct count can never exceed the total count.
            if (oUserData.iPendingEventsDistinct > oUserData.iPendingEventsTotal)
            {
                oUserData.iPendingEventsDistinct = oUserData.iPendingEventsTotal;
            }

            // Clear the buffer in case 'oLedger' was some arbitrary ledger that we don't want to write below.
            loLedgerEvents.clear();
        }

        // Save the user data.
        if (bDiskAccessSupported == true)
        {
            // The user data is saved after the cache file is written, so the stored counters
            // reflect the file that now exists.
            if (saveUserData() != 0)
            {
                LOGGER.log(Level.SEVERE, "Error: Failed to save user data to " + szUserDataFile);
                iStatus = 1;
            }
        }

        return iStatus;
    }

    // Called by the main library.
    static int flushCache(HeliosClient oSendClient, String szAppId)
    {
        // Local variables.
        int iStatus;
        int i;
        int iReturn;
        int iNumberOfEvents;

        // Default to failed processing.
        iReturn = -1;

        // A return of 1 means there is no disk cache to flush. This is different from -1, which
        // reports a failure.
        if (bDiskAccessSupported == false)
            return 1;

        // Initialize.  This is suppose to be idempotent.
        iStatus = initialize();
        // Processing goes on even if initialization fails; the readers and writers below check the
        // context themselves.
        if (iStatus != 0)
        {
            // If we couldn't access the user data from initialize() we're in a bad state.
            LOGGER.log(Level.SEVERE, "Error: Failed to initialize event cache: " + iStatus);
        }

        // Read in the cached events from disk.
        Ledger oCachedLedger = readLedgerFromCache();
        List<LedgerEventsItem> loCachedLedgerEvents = getLedgerEvents(oCachedLedger);
        iNumberOfEvents = loCachedLedgerEvents.size();

        // Flush the cache.
        if ((oCachedLedger != null) && (iNumberOfEvents != 0))
        {
            LOGGER.log(Level.INFO, "Flushing event cache.");

            // Handle the error case where we're trying to flush more events than we're expecting.
            int iDropRecords = iNumberOfEvents - iCacheMaxSize;
            if (iDropRecords > 0)
            {
                LOGGER.log(Level.SEVERE, "Error: Cache max size reached.  Discarding " + iDropRecords + " events.");
                oUserData.iRecordsDropped += iDropRecords;
                while (iDropRecords > 0)
                {
                    loCachedLedgerEvents.remove(0);
                    --iDropRecords;
                }
            }

            // Send the cached events.
            Ledger oUnsentLedger = sendLedger(oSendClient, szAppId, oCachedLedger);
            List<LedgerEventsItem> loUnsentEvents = getLedgerEvents(oUnsentLedger);

            // If sendLedger() returns a valid and un-empty 'oUnsentLedger' we have some events that failed and need to be cached.
            if ((oUnsentLedger != null) && (loUnsentEvents.size() > 0))
            {
                // At least some of the events failed to send.
                // Re-cache what we didn't send.

                // Delete and recreate cache file with just the unsent ledger.
                deleteFile(szEventCacheFile);
                if ((i = appendToCache(oUnsentLedger)) < 0)
                {
                    LOGGER.log(Level.SEVERE, "Error: Failed to append ledger to cache file " + szEventCacheFile);
                    return iReturn;
                }
                oUserData.iPendingEventsTotal = i;
                //ToDo: Figure out how to track distinct.  Does it need to be tracked differently now????
                oUserData.iPendingEventsDistinct = oUserData.iPendingEventsTotal;
                loUnsentEvents.clear();
            }   // If there were events unsent success could still be just that response is null or something weird because we're not online.
            else
            {
                // Successfully flushed so reset last event time.
                oUserData.iPendingEventsTotal    = 0;
                oUserData.iPendingEventsDistinct = 0;
                oUserData.iLastEvent             = new BigDecimal(0);
                // Note: Don't reset iLastDayUsed.  We still want to track that.

                deleteFile(szEventCacheFile);
            }

            iReturn = 0; // Success.
        }
        else
        {
            // A missing or empty cache while events are pending returns -1 and leaves the counters
            // as they are, so a later call can retry.
            if (oUserData.iPendingEventsTotal != 0)
            {
                LOGGER.log(Level.SEVERE, "Error: Read null ledger in flushCache() with pending events.");
                // Report a failure and do not reset counters.  We can try this again.
            }
            else
            {
                // Cache is currently empty so nothing needs to change.
                LOGGER.log(Level.INFO, "Ignoring empty cache.  Nothing to do.");

                //Success
                iReturn = 0;
            }
        }

        return iReturn;
    }

    /**
     * Gets the events list from a given ledger object.  Creates an empty one if null.
     * @param oLedger The ledger object containing the vector list.
     * @return For convenience, returns the vector list.
     */
    private static List<LedgerEventsItem> getLedgerEvents(Ledger oLedger)
    {
        List<LedgerEventsItem> loLedgerEvents = null;

        // Check if the ledger parameter is valid.
        if (oLedger != null)
            loLedgerEvents = oLedger.getEvents();

        // Check if the events object is valid.
        if (loLedgerEvents == null)
        {
            // The new list is attached to the ledger, so anything added to the returned list also
            // changes that ledger's events.
            loLedgerEvents = new Vector<>();
            if (oLedger != null)
                oLedger.setEvents(loLedgerEvents);
        }

        return loLedgerEvents;
    }

    // Append or write out new cache file.
    /**
     * Adds the ledger to any ledger already cached to disk.  Writes out the ledger to a new file if no cache file exists.
     * @param oLedger The new ledger to add.
     * @return Returns the total number of events in the cache or -1 on problems.
     */
    private static int appendToCache(Ledger oLedger)
    {
        // Local variables.
        int iNumberOfEvents;
        FileOutputStream ioOutput = null;
        Ledger oCachedLedger;
        List<LedgerEventsItem> loCachedLedgerEvents;

        if (oApplicationContext == null)
        {
            LOGGER.log(Level.SEVERE, "Error: appendToCache() has no context.");
            return -1;
        }

        // Read in the cached ledger.
        oCachedLedger = readLedgerFromCache();
        loCachedLedgerEvents = getLedgerEvents(oCachedLedger);
        iNumberOfEvents = loCachedLedgerEvents.size();


        // When there is no usable cache, the passed ledger is written on its own. That ledger may
        // be null, in which case the count is 0.
        if ((oCachedLedger != null) && (iNumberOfEvents != 0))
        {
            // If a new ledger was passed in with some events, append it to the cached ledger.
            if (oLedger != null)
            {
                List<LedgerEventsItem> loLedgerEvents = getLedgerEvents(oLedger);
                loCachedLedgerEvents.addAll(loLedgerEvents);
                iNumberOfEvents = loCachedLedgerEvents.size();
            }
        }
        else
        {
            // Cached ledger was empty.
            LOGGER.log(Level.WARNING, "Warning: Failed to read an empty ledger in appendToCache() from " + szEventCacheFile);

            // Try to recover by writing out the new ledger.
            oCachedLedger = oLedger;
            loCachedLedgerEvents = getLedgerEvents(oCachedLedger);
            iNumberOfEvents = loCachedLedgerEvents.size();
        }

        // Write it out.
        LOGGER.log(Level.INFO, "Appending to Event Cache.  Writing " + iNumberOfEvents + " (total).");
        try
        {
            // MODE_PRIVATE truncates the file, which is why the whole combined ledger is built in
            // memory and written in one go.
            ioOutput = oApplicationContext.openFileOutput(szEventCacheFile, Context.MODE_PRIVATE);
            String szJsonLedger = oGson.toJson(oCachedLedger);
            ioOutput.write(szJsonLedger.getBytes());
        }
        catch (IOException ex)
        {
            LOGGER.log(Level.SEVERE, "Exception in appendToCache() writing to " + szEventCacheFile);
            ex.printStackTrace();
            return -1;
        }
        finally
        {
            if (ioOutput != null)
            {
                try { ioOutput.close(); }
                catch (IOException ex) { LOGGER.log(Level.WARNING, "Exception in appendToCache() closing file."); ex.printStackTrace(); }
            }
        }

        // Everything's fine.
        return iNumberOfEvents;
    }

    // Delete the cache file.
    /**
     * Deletes a file from the local device by name.  Pathing is not considered, it is relative to oApplicationContext.getFilesDir().
     * @param szFileName The file to delete.
     * @return Returns zero on success or -1 if the delete fails.
     */
    private static int deleteFile(String szFileName)
    {
        // Local variables.
        int iResult = 0;

        // Remove the file.
        File file = new File(oApplicationContext.getFilesDir(), szFileName);
        // This returns -1 when the file does not exist, which is the normal case after a
        // successful flush. Callers here ignore the result.
        if ( !(file.delete()))
        {
            iResult = -1;
        }

        return iResult;
    }

    // Load ledger from cache file.
    /**
     * Reads a ledger object from the disk cache.  The ledger is also deserialized into
     * a new ledger object.
     * @return Returns a ledger object read from the cache, or null if there is no cache or it could not be read.
     */
    @Nullable
    private static Ledger readLedgerFromCache()
    {
        // Local variables.
        FileInputStream ioInput = null;
        InputStreamReader oInputStreamReader = null;
        BufferedReader oInputBufferReader = null;
        StringBuilder oFileContents = new StringBuilder();
        Ledger oCachedLedger = null;

        if (oApplicationContext == null)
        {
            LOGGER.log(Level.SEVERE, "Error: readLedgerFromCache() has no context.");
            return null;
        }

        // Read in the cache file.
        try
        {
            ioInput = oApplicationContext.openFileInput(szEventCacheFile);
            oInputStreamReader = new InputStreamReader(ioInput);
            oInputBufferReader = new BufferedReader(oInputStreamReader);
            String szLine;
            // Gson writes the ledger on one line, so this cap only stops unusual multi-line files.
            // For example, a threshold of 30 allows 300 lines.
            int iMaxLines = iFlushThresholdSize * 10;
            while ((szLine = oInputBufferReader.readLine()) != null)
            {
                oFileContents.append(szLine);
                if (--iMaxLines <= 0)
                {
                    LOGGER.log(Level.SEVERE, "Error: Event cache file too large: " + szEventCacheFile + ", " + oFileContents.toString());
                    return null;
                }
            }
            oCachedLedger = oGson.fromJson(oFileContents.toString(), Ledger.class);
        }
        catch (IOException ex)
        {
            if ( !(ex instanceof FileNotFoundException))
            {
                LOGGER.log(Level.SEVERE, "Exception in readLedgerFromCache() reading ledger from " + szEventCacheFile);
                ex.printStackTrace();
                return null;
            }
            // Else, if the file was not found, ignore it.
            // Write out the cache file after this read, if required.
        }
        catch (JsonSyntaxException ex)
        {
            LOGGER.log(Level.SEVERE, "Exception in readLedgerFromCache().  Invalid JSON format: " + oFileContents.toString());
            ex.printStackTrace();

            // Remove the file to recover.
            if (deleteFile(szEventCacheFile) != 0)
            {
                LOGGER.log(Level.SEVERE, "Recovery in readLedgerFromCache().  Failed to delete: " + szEventCacheFile);
            }
        }
        finally
        {
            if (oInputBufferReader != null)
            {
                try { oInputBufferReader.close(); }
                catch (IOException ex) { LOGGER.log(Level.WARNING, "Exception in readLedgerFromCache() closing buffer reader."); ex.printStackTrace(); }
            }
            if (oInputStreamReader != null)
            {
                try { oInputStreamReader.close(); }
                catch (IOException ex) { LOGGER.log(Level.WARNING, "Exception in readLedgerFromCache() closing stream reader."); ex.printStackTrace(); }
            }
            if (ioInput != null)
            {
                try { ioInput.close(); }
                catch (IOException ex) { LOGGER.log(Level.WARNING, "Exception in readLedgerFromCache() closing file."); ex.printStackTrace(); }
            }
        }

        return oCachedLedger;
    }

    // Save user data.
    /**
     * Save the user data to disk.
     * @return Returns 0 on success or -1 if the save fails.
     */
    private static int saveUserData()
    {
        // Local variables.
        int iResult = -1;
        FileOutputStream ioOutput = null;

        if (oApplicationContext == null)
        {
            LOGGER.log(Level.SEVERE, "Error: saveUserData() has no context.");
            return iResult;
        }

        // Write out the user data.
        try
        {
            ioOutput = oApplicationContext.openFileOutput(szUserDataFile, Context.MODE_PRIVATE);
            String szJsonUserData = oGson.toJson(oUserData);
            ioOutput.write(szJsonUserData.getBytes());
            iResult = 0;
        }
        catch (IOException ex)
        {
            LOGGER.log(Level.SEVERE, "Exception in saveUserData() writing to " + szUserDataFile);
            ex.printStackTrace();
        }
        finally
        {
            if (ioOutput != null)
            {
                try { ioOutput.close(); }
                catch (IOException ex) { LOGGER.log(Level.WARNING, "Exception in saveUserData() closing file."); ex.printStackTrace(); }
            }
        }

        return iResult;
    }

    // Create empty user data.
    /**
     * Sets the oUserData object to default values and saves to file when disk access is supported.
     * @return Returns 0 on success or -1 if the save fails.
     */
    private static int recreateUserData()
    {
        // Local variables.
        int iResult = -1;

        oUserData = new UserData();
        // Both time fields are set to 0 rather than left null, so the recovery check in
        // initialize() passes and the arithmetic in processEvents() has values to work on.
        oUserData.iLastEvent = new BigDecimal(0);
        oUserData.iLastDayUsed = new BigDecimal(0);

        // Save the user data.
        if (bDiskAccessSupported == true)
        {
            // When disk access is off, resetting the user data always succeeds, because it only
            // exists in memory.
            iResult = saveUserData();
        }
        else
        {
            iResult = 0;
        }

        return iResult;
    }

    // Send all pending events for the given ledger.
    /**
     * Sends all events in a ledger object to the destination.  Failed events are added to a new
     * ledger object, which is returned to the caller.  Successfully sent events are tracked with
     * the user data object only.
     * @param oSendClient The service client object for communicating with Helios.
     * @param szAppId The application Id set by the calling client application.
     * @param oLedger The new ledger to add.
     * @return Returns a new ledger object containing the failed events from this ledger, the passed in ledger if it has no events, or null if it is null.
     */
    @Nullable
    private static Ledger sendLedger(HeliosClient oSendClient, String szAppId, Ledger oLedger)
    {
        // Local variables.
        int iReportedFailures;
        int iFailed;
        int iSucceeded;
        List<KinesisRecordsResponseRecordsItem> loResponseRecords = null;
        KinesisRecordsResponse oResponse = null;

        // Make sure we have ledger.
        if (oLedger == null)
        {
            // Nothing passed in.  Something is horribly wrong.
            // Return an error and a null ledger.
            LOGGER.log(Level.SEVERE, "Error in sendLedger().  Trying to send a null ledger.");
            return null;
        }

        // Keep a local reference to the events in the ledger.
        List<LedgerEventsItem> loLedgerEvents = getLedgerEvents(oLedger);

        int iNumberOfEvents = loLedgerEvents.size();
        if (iNumberOfEvents == 0)
        {
            // We have no events after a send request.  Just show a warning for this odd case and return.
            LOGGER.log(Level.WARNING, "Ledger has no events in sendLedger().");
            return oLedger;
        }

        LOGGER.log(Level.INFO, "Sending " + iNumberOfEvents + " events in sendLedger().");

        // Setup a ledger for any unsent events that can later be cached.
        Ledger oUnsentLedger = new Ledger();
        List<LedgerEventsItem> loUnsentEvents = new Vector<>();
        oUnsentLedger.setEvents(loUnsentEvents);

        // Send all the events in the ledger.
        boolean bOnline = true;
        try
        {
            // Any ApiClientException is treated as being offline, and all events are kept for a
            // retry.
            oResponse = oSendClient.streamsAppIdEventsPut(szAppId, oLedger);
        }
        catch (ApiClientException ex)
        {
            bOnline = false;
            ++oUserData.iWarningHttpFailed;
            LOGGER.log(Level.WARNING, "Warning: Can't send ledger.  Network not online (" + ex.getErrorMessage() + ").");
        }

        // Count the number of failed event records in the response.
        iReportedFailures = 0;
        if (oResponse != null)
            iReportedFailures = oResponse.getFailedRecordCount().intValue();

        // Check the response validity.
        iFailed = 0;
        iSucceeded = 0;
        if (null == oResponse)
        {
            // A null response while connected, null records, or a record count mismatch all clear
            // the ledger without adding anything to the unsent list.
            if (bOnline)
            {
                LOGGER.log(Level.SEVERE, "Error in sendLedger().  Null response.");
                ++oUserData.iErrorNullResponse;
                loLedgerEvents.clear();
            }
            else
            {
                // We could not connect to the server.
                loUnsentEvents.addAll(loLedgerEvents);
                loLedgerEvents.clear();
            }
        }
        else
        {
            loResponseRecords = oResponse.getRecords();
            if (null == loResponseRecords)
            {
                LOGGER.log(Level.SEVERE, "Error in sendLedger().  Null response records.");
                ++oUserData.iErrorNullResponse;
                loLedgerEvents.clear();
            }
            else
            {
                int iReportedRecordCount = loResponseRecords.size();
                // The response records are matched to the events by position, so their counts must
                // be equal before the loop below runs.
                if (iNumberOfEvents != iReportedRecordCount)
                {
                    LOGGER.log(Level.SEVERE, "Error in sendLedger().  Improper response records.");
                    ++oUserData.iErrorInvalidResponseCount;
                    loResponseRecords = null;
                    loLedgerEvents.clear();
                }
            }
        }

        // Check each record for failure.
        if (loResponseRecords != null)
        {
            int iIndex = 0;
            for (KinesisRecordsResponseRecordsItem oResponseRecord : loResponseRecords)
            {
                String szShardId = oResponseRecord.getShardId();
                // A record with a null or empty shard id is counted as failed, and the event at
                // the same index is queued for resending.
                if ( (szShardId == null) || (szShardId.equals("")) )
                {
                    ++iFailed;
                    // Add the corresponding event record to the unsent ledger if it's a failure.
                    try
                    {
                        loUnsentEvents.add(loLedgerEvents.get(iIndex));
                    }
                    catch (Exception ex)
                    {
                        LOGGER.log(Level.SEVERE, "Error: Exception in sendLedger() reading event " + iIndex+ " from the ledger.");
                        ex.printStackTrace();
                        // Count the unknown error.
                        ++oUserData.iErrorUnknown;
                    }
                }
                else
                {
                    ++iSucceeded;
                }
                ++iIndex;
            }
        }

        // Update the pending event count and return the failed events in a new ledger.
        oUserData.iPendingEventsFailed = loUnsentEvents.size();
        // Null records here cover every path that had no usable per-record result, including an
        // offline send.
        if (null == loResponseRecords)
        {
            LOGGER.log(Level.WARNING, "Transaction Failed.");
            ++oUserData.iErrorTransactionFailure;
        }
        else
        {
            LOGGER.log(Level.INFO, "Transaction Succeeded.");
            LOGGER.log(Level.INFO, "Reported: " + iReportedFailures + "/" + iNumberOfEvents + " failed.");
            LOGGER.log(Level.INFO, "Actual: " + iFailed + " failed.  " + iSucceeded + " succeeded.");
            ++oUserData.iTransactionSuccessCount;
            oUserData.iErrorSingleRecordFailure += iFailed;
            oUserData.iRecordSuccessCount += iSucceeded;
        }

        // Limit the number of retries for failed events.
        if (iFailed > 0)
        {
            // Increment the retry only for records the server refused (an offline send has none).
            if (bOnline == true)
                ++oUserData.iFailedEventRetries;

            // Once the counter reaches 5, the failed events are discarded instead of being cached
            // again, and they are counted as dropped.
            if ( (5 <= oUserData.iFailedEventRetries) )
            {
                LOGGER.log(Level.SEVERE, "Error: Discarding " + iFailed + " events after " + oUserData.iFailedEventRetries + " retries.");
                oUserData.iRecordsDropped += iFailed;
                oUserData.iFailedEventRetries = -1;
                loUnsentEvents.clear();
            }
        }
        else
        {
            // Clear the retry counter now that we've succeeded.
            oUserData.iFailedEventRetries = -1;
        }

        // Report the debugging counters.
        LOGGER.log(Level.INFO, "Counting Stats: \n" +
                       "   Unknown Errors: " + oUserData.iErrorUnknown + "\n" +
                       "   Null Responses: " + oUserData.iErrorNullResponse + "\n" +
                       "   Invalid Response Counts: " + oUserData.iErrorInvalidResponseCount + "\n" +
                       "   Failed HTTP When Connected: " + oUserData.iErrorHttpFailedConnected + "\n" +
                       "   Failed HTTP (Expected): " + oUserData.iWarningHttpFailed + "\n" +
                       "   Total Transaction Failures: " + oUserData.iErrorTransactionFailure + "\n" +
                       "   Total Transaction Successes: " + oUserData.iTransactionSuccessCount + "\n" +
                       "   Single Record Failures: " + oUserData.iErrorSingleRecordFailure + "\n" +
                       "   Single Record Successes: " + oUserData.iRecordSuccessCount + "\n" +
                       "   Dropped Record Count: " + oUserData.iRecordsDropped + "\n" +
                       "   Pending Failed Events: " + oUserData.iPendingEventsFailed + "\n" +
                       "   Retries: " + oUserData.iFailedEventRetries);

        // Return the new unsent ledger.
        return oUnsentLedger;
    }

}
