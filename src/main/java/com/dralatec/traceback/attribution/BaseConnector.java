/*
 * Common base for connectors. It holds the application context and agent, a list of ad listeners,
 * a WebView script and a JsContext. Scripts come from the agent in two ways: as a value returned
 * at once, and later through an OnValueReceivedListener. Empty values are dropped, so they never
 * replace a stored script. Config and shutdown are passed on to every registered listener.
 */
package com.dralatec.traceback.attribution;

import android.content.Context;
import android.text.TextUtils;

import com.dralatec.traceback.ConnectorAdListener;
import com.dralatec.traceback.IAgent;
import com.dralatec.traceback.IDralatecConnector;
import com.dralatec.traceback.JsCallback;
import com.dralatec.traceback.JsContext;
import com.dralatec.traceback.OnValueReceivedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of basic connector functionality.
 */
public abstract class BaseConnector implements IDralatecConnector {

	private Context context = null;
	private IAgent agent = null;


    private String webViewScript;
    private JsContext jsContext;

    private List<ConnectorAdListener> adListeners;

	protected BaseConnector(Context ctx, IAgent agent) {
		// Keeps the application context rather than ctx itself, so the connector does not hold on
		// to a shorter-lived context such as an Activity.
		this.context = ctx.getApplicationContext();
		this.agent = agent;

        this.adListeners = new ArrayList<ConnectorAdListener>();
	}

	@Override
	public void setConfig(final ConnectorConfig config) {
        // Config is not stored here; it only reaches listeners added before this call.
        for (ConnectorAdListener adListener : this.adListeners) {
            adListener.setConfig(config);
        }
	}

	@Override
	public Context getContext() {
		return this.context;
	}

	@Override
	public IAgent getAgent() {
		return this.agent;
	}

    @Override
    public void addAdListener(ConnectorAdListener listener) {
        this.adListeners.add(listener);
    }

    @Override
    public void loadWebViewJs(final String connectorName, final String fileName,
                                 final String version) {

        // The script returned at once is stored straight away. Listeners are set up only when the
        // agent later delivers a value through the callback.
        setWebViewScript(getAgent().getWebViewJs(fileName, version,
                new OnValueReceivedListener() {
                    @Override
                    public final void onValueReceived(String action, String value) {
                        setWebViewScript(value);

                        for (ConnectorAdListener adListener : adListeners) {
                            adListener.setupListeners();
                        }
                    }
                }
        ));
    }

    /**
     * Shares the instance lock with getWebViewScript, so reads never see a half-finished update.
     * Null or empty scripts leave the current value as it is.
     */
    private synchronized void setWebViewScript(String script) {
        if (TextUtils.isEmpty(script)) return;
        this.webViewScript = script;
    }

    protected final synchronized String getWebViewScript() {
        return this.webViewScript;
    }

    @Override
    public void loadUtilsJs(String baseUrl, String fileName, String version) {
        initJsContext(getAgent().getUtilsJs(fileName, version, new OnValueReceivedListener() {
            @Override
            public final void onValueReceived(String action, String value) {
                initJsContext(value);
            }
        }));
    }

    /**
     * Needs loadUtilsJs to have produced a non-empty script first; until then jsContext is still
     * null.
     */
    protected final void callJsFunction(JsCallback callback, String function, Object... params) {
        getJsContext().callFunction(callback, function, params);
    }

    private synchronized JsContext getJsContext() {
        return this.jsContext;
    }

    @Override
    public void shutdown() {
        // Each listener is unregistered from its events before it is destroyed.
        for (ConnectorAdListener adListener : this.adListeners) {
            adListener.unregisterFromAllEvents();
            adListener.destroy();
        }
    }

    @Override
	public String getFullSdkVersion() {
		// Subclasses that want a longer version string can override this; by default it is the
		// same as getSdkVersion.
		return getSdkVersion();
	}

    /**
     * Every non-empty script builds a new JsContext that replaces the old one. An empty result
     * keeps the context already in use.
     */
    private synchronized void initJsContext(String script) {
        if (TextUtils.isEmpty(script)) return;

        this.jsContext = getAgent().createJsContext(script);
    }
}
