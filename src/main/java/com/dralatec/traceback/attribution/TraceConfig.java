/*
 * Assembles a ServerConfig from values in the JSON config, each with a built-in default, merged
 * with host lists from the RemoteConfig context. Every key name and both default strings are
 * decoded from consecutive slices of the one static cipherChars table, so the offsets passed to
 * decode must stay aligned with it. setConfig must run before build.
 */
package com.dralatec.traceback.attribution;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds a {@link ServerConfig} from the JSON config and the hosts of its {@link RemoteConfig}.
 */
public final class TraceConfig extends JsonHolder {

  private static long xorKey = -3993294623813052837L;
  private static char[] cipherChars = {};

  private final String hostName;
  private final int portNumber;
  private final String scheme;
  /**
   * Defaults used when the config lacks a key: 120 seconds becomes 120000 ms, and the batch size
   * defaults to 40.
   */
  private final int timeoutMillis = (int) TimeUnit.SECONDS.toMillis(120);
  private final int batchSize = 40;

  public TraceConfig(RemoteConfig context) {
    hostName = decode(7, 0, '\u3209').intern();
    portNumber = 9850;
    scheme = decode(9, 7, '\u4ad5').intern();
    setContext(context);
  }

  public final ServerConfig build(boolean enabled) throws UnsupportedEncodingException {
    ServerConfig serverConfig = new ServerConfig()
        .setTimeoutMillis(getConfig().optInt(decode(3, 16, '\udeed').intern(), timeoutMillis))
        .setBatchSize(getConfig().optInt(decode(3, 19, '\u12da').intern(), batchSize))
        .setPort(getConfig().optInt(decode(3, 22, '\u2470').intern(), portNumber));
    List<String> urls = getContext().getCustomHosts();
    // Entries from the config array are appended after the context's custom hosts, on the list
    // object that getCustomHosts returns.
    urls.addAll(JsonHelper.getStringList(getConfig(), decode(3, 25, '\0').intern(), new ArrayList<String>()));
    ServerConfig withUrls = serverConfig.setUrls(urls);

    List<String> hosts = getContext().getExtraHosts();
    hosts.addAll(JsonHelper.getStringList(getConfig(), decode(3, 28, '\0').intern(), new ArrayList<String>()));
    ServerConfig withPaths = withUrls.setHosts(hosts)
        .setPaths(loadStringList());

    JSONObject endpoints = getConfig().optJSONObject(decode(3, 34, '\0').intern());
    // Host and token both read from the same nested object. When that object is absent, both fall
    // back to the constructor defaults.
    String host = endpoints != null
        ? endpoints.optString(decode(1, 37, '\0').intern(), hostName)
        : hostName;
    ServerConfig withHost = withPaths.setHost(host);

    JSONObject tokenEndpoints = getConfig().optJSONObject(decode(3, 34, '\0').intern());
    String token = tokenEndpoints != null
        ? tokenEndpoints.optString(decode(1, 38, '\u0746').intern(), scheme)
        : scheme;

    return withHost.setToken(token)
        .setEnabled(enabled);
  }

  private List<String> loadStringList() {
    List<String> results = new ArrayList<>();
    JSONArray paths = getConfig().optJSONArray(decode(3, 31, '\0').intern());
    if (paths != null) {
      for (int i = 0; i < paths.length(); i++) {
        results.add(paths.optString(i));
      }
    }
    return results;
  }

  /**
   * Character i is cipherChars[offset + i] XORed with the low 16 bits of i * xorKey and with key,
   * so position 0 depends only on the table value and key.
   */
  private static String decode(int length, int offset, char key) {
    char[] chars = new char[length];
    for (int i = 0; i < length; i++) {
      chars[i] = (char) (cipherChars[offset + i] ^ i * xorKey ^ key);
    }
    return new String(chars);
  }

}
