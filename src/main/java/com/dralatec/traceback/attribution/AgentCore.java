/*
 * Starts a dedicated handler thread on construction and binds both the connector handler and the
 * ad event sender to it, so connector work runs off the caller's thread until shutdown ends that
 * thread. The other methods mostly delegate: JSON copying to JsonHelper, script fetching to
 * RemoteValueFetcher, frame listeners to FrameMonitor, and listener wrapping and field lookups to
 * one shared ListenerReflector. getObjectField is the one method with its own logic, a
 * depth-limited search through an object graph. shutdown should come last, since nothing posted to
 * the connector handler runs after the loop ends.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;

import com.dralatec.traceback.FieldDefinition;
import com.dralatec.traceback.FieldDefinitionBuilder;
import com.dralatec.traceback.FieldGetter;
import com.dralatec.traceback.FrameListener;
import com.dralatec.traceback.IAgent;
import com.dralatec.traceback.JsContext;
import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.ObjectFieldChecker;
import com.dralatec.traceback.OnValueReceivedListener;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;

/**
 * The agent that {@link ConnectorManager} hands every connector: the connectors' thread, the ad event
 * sender, the remote JavaScript files, and the JSON, reflection and listener helpers of this package.
 */
final class AgentCore implements IAgent {
    private final Context context;
    private final RemoteValueFetcher valueFetcher;
    /**
     * Started in the constructor and stopped only by shutdown; the handler and the ad event sender
     * both post to its looper.
     */
    private final HandlerThread connectorThread;
    private final Handler connectorHandler;
    private final AdTracker adEventSender;
    private final ListenerReflector reflector = new ListenerReflector();

    AgentCore(Context context, RemoteValueFetcher valueFetcher, EventTracker eventTracker, ConfigManager config) {
        this.context = context;
        this.valueFetcher = valueFetcher;
        // start must come before getLooper: a HandlerThread that is not running yields a null
        // looper, and the Handler could not be built.
        connectorThread = new HandlerThread(AgentCore.class.getSimpleName());
        connectorThread.start();
        connectorHandler = new Handler(connectorThread.getLooper());
        // Built after the handler exists so it can be given the connector handler.
        adEventSender = new AdTracker(context, connectorHandler, eventTracker, config);
    }

    @Override
    public Handler getConnectorHandler() {
        return connectorHandler;
    }

    @Override
    public AdTracker getAdEventSender() {
        return adEventSender;
    }

    @Override
    public void shutdown() {
        // quitSafely lets messages already due run, then ends the loop; later posts to the handler
        // are not delivered.
        connectorThread.quitSafely();
    }

    @Override
    public boolean isProde() {
        return Prode.isPlainMode();
    }

    @Override
    public JSONObject copyJSONObject(JSONObject json) {
        return JsonHelper.copyJson(json, false);
    }

    @Override
    public JSONObject copyJSONObject(JSONObject json, boolean deep) {
        // With deep set, the copy goes through copyJson; otherwise the entries are merged into a
        // fresh empty object.
        return deep ? JsonHelper.copyJson(json, false) : JsonHelper.mergeJson(new JSONObject(), json);
    }

    @Override
    public void copyJSONEntries(JSONObject target, JSONObject source) {
        JsonHelper.mergeJson(target, source);
    }

    @Override
    public void sendErrorForIntegration(String tag, String message, String integration, Throwable error) {
        TraceLogger.logWithData(tag, message, integration, error, null);
    }

    @Override
    public String getQueryParameter(String url, String parameter) {
        return UrlUtils.getQueryParameter(url, parameter);
    }

    @Override
    public String getWebViewJs(String fileName, String version, OnValueReceivedListener listener) {
        // Web view scripts use the fetcher's plain lookup and utility scripts its secure one; both
        // return what the fetcher gives and pass the listener on.
        return valueFetcher.fetchValue(fileName, version, listener);
    }

    @Override
    public String getUtilsJs(String fileName, String version, OnValueReceivedListener listener) {
        return valueFetcher.fetchValueSecure(fileName, version, listener);
    }

    /** A JavaScript context in a hidden web view of its own, running the script first. */
    @Override
    public JsContext createJsContext(String script) {
        return new JsContextImpl(new JsBridge(context), script);
    }

    @Override
    public void setupFrameListener(FrameListener frameListener) {
        FrameMonitor.getInstance().addListener(frameListener);
    }

    @Override
    public void removeFrameListener(FrameListener frameListener) {
        FrameMonitor.getInstance().removeListener(frameListener);
    }

    @Override
    public void replaceOnClickListener(View view, View.OnClickListener listener) {
        // The view's current click listener is read by reflection and wrapped together with the
        // new one, so the earlier handler is kept in the chain rather than dropped.
        view.setOnClickListener(new ChainedOnClickListener(reflector.getOnClickListener(view), listener));
    }

    @Override
    public void replaceOnTouchListener(View view, View.OnTouchListener listener) {
        view.setOnTouchListener(new ChainedOnTouchListener(reflector.getOnTouchListener(view), listener));
    }

    @Override
    public void replaceOnMediaCompletionListener(View view, MediaPlayer.OnCompletionListener listener) {
        // For a view the lookup starts from the view's runtime class; the MediaPlayer overload
        // below fixes it to MediaPlayer.class.
        reflector.wrapOnCompletionListener(view.getClass(), view, listener);
    }

    @Override
    public void replaceOnMediaCompletionListener(MediaPlayer mediaPlayer, MediaPlayer.OnCompletionListener listener) {
        reflector.wrapOnCompletionListener(MediaPlayer.class, mediaPlayer, listener);
    }

    @Override
    public void replaceOnMediaPreparedListener(View view, MediaPlayer.OnPreparedListener listener) {
        reflector.wrapOnPreparedListener(view, listener);
    }

    @Override
    public FieldDefinitionBuilder createFieldDefBuilder() {
        return ListenerReflector.newDefinitionBuilder();
    }

    @Override
    public Field[] getFields(Object object, boolean searchInSuperclass) {
        return ListenerReflector.getFieldsUpToSuperclass(object.getClass(), searchInSuperclass, Integer.MAX_VALUE);
    }

    @Override
    public Field[] getFields(Class cls, FieldDefinition fieldDefinition) {
        return reflector.findFields(cls, fieldDefinition).toArray(new Field[0]);
    }

    @Override
    public Field getFirstFieldOfType(Class cls, Class type) {
        return reflector.findFieldWithDefinition(cls, type, 0, false, 0, 0, false, 0);
    }

    @Override
    public Field getFirstFieldOfType(Object object, Class type) {
        return getFirstFieldOfType(object.getClass(), type);
    }

    @Override
    public Field getFirstFieldOfType(Class cls, Class type, boolean searchInSuperclass) {
        // Unlike the two-argument form, which passes false and 0, this passes the caller's flag
        // with Integer.MAX_VALUE in the paired numeric slot.
        return reflector.findFieldWithDefinition(cls, type, 0, searchInSuperclass, Integer.MAX_VALUE, 0, false, 0);
    }

    @Override
    public Field getFirstFieldOfType(Class cls, Class type, int modifiersToInclude, int modifiersToExclude) {
        // The two masks fill the include and exclude slots; superclass search stays off here.
        return reflector.findFieldWithDefinition(cls, type, modifiersToInclude, false, 0, modifiersToExclude, false, 0);
    }

    @Override
    public String getFirstString(Object object, String pattern) {
        return ListenerReflector.findInstanceStringFieldValue(object, pattern);
    }

    /**
     * The first field, among the named ones when names are given, that the checker accepts: first in the
     * object's own fields, then in the objects they hold, down to the given depth.
     */
    @Override
    public ObjectField getObjectField(Object object, ObjectFieldChecker checker, FieldGetter getter,
                                      List<String> fieldNames, int depth) {
        // A null value ends a branch, as does a negative depth; depth 0 still checks the object's
        // own fields, but its children are searched with -1 and return at once.
        if (object == null || depth < 0) {
            return null;
        }
        // The getter decides which fields count, so the caller controls, for example, whether
        // inherited fields are included.
        Field[] fields = getter.get(object);
        for (Field field : fields) {
            // A null or empty name list accepts every field.
            if (fieldNames == null || fieldNames.isEmpty() || fieldNames.contains(field.getName())) {
                ObjectField candidate = new ObjectField(object, field);
                try {
                    if (checker.check(candidate)) {
                        return candidate;
                    }
                } catch (Exception e) {
                    // a checker that fails rejects the field
                }
            }
        }
        // Only when no direct field matches does the search descend, fully into each field's value
        // in field order before trying the next field.
        for (Field field : fields) {
            // Primitive fields cannot hold objects and are skipped; null field values are caught
            // by the null check on entry.
            if (!field.getType().isPrimitive()) {
                // Example: called with depth 1, the object's fields are checked, then each held
                // object's fields at depth 0, and the search stops there.
                ObjectField found = getObjectField(new ObjectField(object, field).getValue(), checker, getter, fieldNames, depth - 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getObject(Class cls, Object from, FieldDefinition fieldDefinition, T defaultReturnValue) {
        // The field is resolved on cls; if from is not an instance of that class, get throws and
        // the default is returned.
        Field field = reflector.findFirstField(cls, fieldDefinition);
        if (field == null) {
            return defaultReturnValue;
        }
        try {
            // setAccessible allows reading private fields; the cast to T is unchecked, so a value
            // of the wrong type is not caught here but fails where the caller uses it.
            field.setAccessible(true);
            return (T) field.get(from);
        } catch (Exception e) {
            return defaultReturnValue;
        }
    }
}
