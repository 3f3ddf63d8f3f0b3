/*
 * Declares the services a connector reaches through its agent: the connector thread's handler and
 * the ad tracker, JSON copying, fetched JavaScript and JavaScript contexts, frame callbacks,
 * swapping a view's or media player's listeners, and reflective lookup of fields. The reflective
 * methods work together, with createFieldDefBuilder yielding the FieldDefinition that getFields
 * and getObject take.
 */
package com.dralatec.traceback;

import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;

import com.dralatec.traceback.attribution.AdTracker;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;

/**
 * The SDK's services that every connector is handed.
 */
public interface IAgent {

    /**
     * @return the handler of the thread the connectors run on.
     */
    Handler getConnectorHandler();

    AdTracker getAdEventSender();

    void shutdown();

    boolean isProde();

    JSONObject copyJSONObject(JSONObject json);

    JSONObject copyJSONObject(JSONObject json, boolean deep);

    /**
     * Copies the entries of source into target.
     */
    void copyJSONEntries(JSONObject target, JSONObject source);

    void sendErrorForIntegration(String tag, String message, String integration, Throwable error);

    String getQueryParameter(String url, String parameter);

    /**
     * Fetches a JavaScript file for web views; the listener gets a newer version when one arrives.
     */
    String getWebViewJs(String fileName, String version, OnValueReceivedListener listener);

    /**
     * Takes the same arguments as getWebViewJs, for the utils script rather than the web view
     * script.
     */
    String getUtilsJs(String fileName, String version, OnValueReceivedListener listener);

    /**
     * Wraps a script in a JsContext, whose callFunction reports back through a JsCallback's
     * onResult or onError.
     */
    JsContext createJsContext(String script);

    /**
     * Takes the FrameListener whose onFrameChanged is called when a frame is drawn;
     * removeFrameListener takes the same instance back.
     */
    void setupFrameListener(FrameListener frameListener);

    void removeFrameListener(FrameListener frameListener);

    void replaceOnClickListener(View view, View.OnClickListener listener);

    void replaceOnTouchListener(View view, View.OnTouchListener listener);

    void replaceOnMediaCompletionListener(View view, MediaPlayer.OnCompletionListener listener);

    void replaceOnMediaCompletionListener(MediaPlayer mediaPlayer, MediaPlayer.OnCompletionListener listener);

    void replaceOnMediaPreparedListener(View view, MediaPlayer.OnPreparedListener listener);

    FieldDefinitionBuilder createFieldDefBuilder();

    Field[] getFields(Object object, boolean searchInSuperclass);

    Field[] getFields(Class cls, FieldDefinition fieldDefinition);

    Field getFirstFieldOfType(Class cls, Class type);

    Field getFirstFieldOfType(Object object, Class type);

    Field getFirstFieldOfType(Class cls, Class type, boolean searchInSuperclass);

    Field getFirstFieldOfType(Class cls, Class type, int modifiersToInclude, int modifiersToExclude);

    String getFirstString(Object object, String pattern);

    /**
     * Takes a checker that decides through check(ObjectField) which field matches, a getter that
     * lists an object's fields, a list of field names and a search depth.
     */
    ObjectField getObjectField(Object object, ObjectFieldChecker checker, FieldGetter getter,
                               List<String> fieldNames, int depth);

    <T> T getObject(Class cls, Object from, FieldDefinition fieldDefinition, T defaultReturnValue);
}
