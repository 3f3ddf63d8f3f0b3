package com.dralatec.traceback.attribution;

import org.json.JSONObject;

/**
 * Base class of the config readers: holds the JSON config and its context.
 */

public class JsonHolder {

  private JSONObject config;
  private RemoteConfig context;

  public synchronized void setConfig(JSONObject config) {
    this.config = config;
  }

  public final synchronized JSONObject getConfig() {
    return config;
  }

  public final RemoteConfig getContext() {
    return context;
  }

  public final void setContext(RemoteConfig context) {
    this.context = context;
  }
}
