package com.dralatec.traceback.attribution;

import com.dralatec.traceback.ConnectorEventExpander;
import com.dralatec.traceback.LogUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * EventDispatcher passes connector events to the {@link com.dralatec.traceback.attribution.EventTracker}.<br>
 *
 * <p>Event data is expanded by the registered {@link ConnectorEventExpander}s, events with an
 * already sent label are filtered, and events are sampled by the configured sample rate.
 */
public class EventDispatcher {

    private static final long CIPHER_KEY = -8765472764982649004L;
    static final String KEY_DETAILS = "KEY_DETAILS";

	private EventTracker downstream = null;
    private ConfigManager sampling = null;
    private Set<String> sentKeys = new HashSet<String>();
    private Set<ConnectorEventExpander> expanders =
			new HashSet<ConnectorEventExpander>();

    public EventDispatcher(EventTracker downstream, ConfigManager sampling) {
        this.downstream = downstream;
        this.sampling = sampling;
    }

	final void dispatchEvent(String message, JSONObject data) {
		expandData(message, data);

		JSONObject extraData = new JSONObject();
		try {
			extraData.put(JsonKeys.EXTRA_META, data.remove(JsonKeys.EXTRA_META));
			extraData.put(JsonKeys.EXTRA_CONTEXT, data.remove(JsonKeys.EXTRA_CONTEXT));
		} catch (JSONException e) {}
		downstream.dispatchEvent(message, data, extraData);
	}

	private void expandData(String message, JSONObject data) {
        Iterator<ConnectorEventExpander> it = new HashSet<ConnectorEventExpander>(this.expanders).iterator();
		while (it.hasNext()) {
			ConnectorEventExpander e = it.next();
			JSONObject temp;
			if ((temp = e.getDataToExpand(message, data)) != null) {
				JsonHelper.mergeJson(data, temp);
			}
		}
	}

	/**
	 * Track custom event.
	 *
	 * @param category category name of the event
	 * @param action action name of the event
	 * @param label custom details about the event
	 */
	public final void sendEvent(String category, String action, String label) {
		sendEventWithData(category, action, label, null, false);
	}

	/**
	 * Track custom event with custom data.
     *
	 * @param category category name of the event
	 * @param action action name of the event
	 * @param label custom details about the event
	 * @param data custom data
     * @param ignoreFilter If set to {@code true} ignores that event was previously sent and needs to be filtered
	 */
	public final void sendEventWithData(String category, String action,
			String label, JSONObject data, boolean ignoreFilter) {

        synchronized (this.sentKeys) {
            boolean isNewKey = !this.sentKeys.contains(label);
            if (!isNewKey && !ignoreFilter && !this.sampling.isTracebackEnabled()) {
                return;
            }
            this.sentKeys.add(label);
        }

        double rand = Math.random();

        double sampleThresh = (this.sampling == null || this.sampling.isEnabled())
                    ? 100.0
                    : this.sampling.getSampleRate();

        if (rand * 100.0 >= sampleThresh) {
            LogUtils.LogDebug(decode("").intern(),
                    decode("").intern());
            return;
        }

		JSONObject jsonEvent = EventTracker.buildEventJson(category, action, label, data);
		this.expandData(decode("").intern(), jsonEvent);
		this.downstream.sendEvent(decode("").intern(), jsonEvent);
	}

	/**
	 * Track custom event with details, e.g. a stack trace, and custom data.
	 */
	public final void sendEventWithData(String category, String action,
			String label, String details, JSONObject data, boolean ignoreFilter) {
		JSONObject withDetails = data != null ? data : new JSONObject();
		try {
			withDetails.put(KEY_DETAILS, details);
		} catch (JSONException e) {}
		sendEventWithData(category, action, label, withDetails, ignoreFilter);
	}

	public final void sendEvent(String category, String action, String label, String details) {
		sendEventWithData(category, action, label, details, null, false);
	}

	public final void addExpander(ConnectorEventExpander expander) {
		this.expanders.add(expander);
	}

    private static String decode(String text) {
        char[] chars = text != null ? text.toCharArray() : null;
        char[] decoded = CharPermuter.permute(CIPHER_KEY, chars);
        // The first four chars are the per-string key and are not part of the result.
        for (int i = 4; i < decoded.length; i++) {
            decoded[i] = (char) (decoded[i] ^ decoded[i % 4] ^ (i - 4) * CIPHER_KEY);
        }
        return new String(decoded, 4, decoded.length - 4);
    }
}
