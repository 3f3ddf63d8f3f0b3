package com.dralatec.traceback.attribution;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class ServerConfig {
    // Character table read by decodeString.
    private static char[] encodedChars = {};
    private String host;
    private String token;
    private int timeoutMillis = (int) TimeUnit.SECONDS.toMillis(120L);
    private int batchSize = 40;
    private int port = 9985;
    private List<String> urls = new ArrayList<>();
    private List<String> hosts = new ArrayList<>();
    private List<String> paths = new ArrayList<>();
    private boolean enabled = false;

    public ServerConfig() throws UnsupportedEncodingException {
        host = decodeString(true, new int[] {}, null).intern();
        token = decodeString(false, new int[] {}, "").intern();
    }

    /** @return the server host */
    public final String getHost() {
        return host;
    }

    /** @param host server host to set */
    public final ServerConfig setHost(String host) {
        this.host = host;
        return this;
    }

    /** @return the API token */
    public final String getToken() {
        return token;
    }

    /** @param token API token to set */
    public final ServerConfig setToken(String token) {
        this.token = token;
        return this;
    }

    /** @return the connection timeout in milliseconds */
    public final int getTimeoutMillis() {
        return timeoutMillis;
    }

    /** @param n timeout in milliseconds */
    public final ServerConfig setTimeoutMillis(int n) {
        timeoutMillis = n;
        return this;
    }

    /** @return the batch size */
    public final int getBatchSize() {
        return batchSize;
    }

    /** @param v batch size */
    public final ServerConfig setBatchSize(int v) {
        batchSize = v;
        return this;
    }

    /** @return the port number */
    public final int getPort() {
        return port;
    }

    /** @param p port number */
    public final ServerConfig setPort(int p) {
        port = p;
        return this;
    }

    /** @return the list of URLs */
    public final List<String> getUrls() {
        return urls;
    }

    /** @param list list of URLs to set */
    public final ServerConfig setUrls(List<String> list) {
        urls = new ArrayList<>(list);
        return this;
    }

    /** @return the list of hosts */
    public final List<String> getHosts() {
        return hosts;
    }

    /** @param list list of hosts to set */
    public final ServerConfig setHosts(List<String> list) {
        hosts = new ArrayList<>(list);
        return this;
    }

    /** @return the list of paths */
    public final List<String> getPaths() {
        return paths;
    }

    /** @param list list of paths to set */
    public final ServerConfig setPaths(List<String> list) {
        paths = new ArrayList<>(list);
        return this;
    }

    /** @return whether reporting is enabled */
    public final boolean isEnabled() {
        return enabled;
    }

    /** @param b whether reporting is enabled */
    public final ServerConfig setEnabled(boolean b) {
        enabled = b;
        return this;
    }

    // Decodes a string from the character table using the given bit pattern, rotation, reversal and offset.
    private static String decodeString(boolean flag, int[] p, String s) throws UnsupportedEncodingException {
        byte[] b = s != null ? s.getBytes("ISO-8859-1") : null;
        int start = p[0];
        int len = p[1];
        int delta = p[2];
        int rotation = p[3];
        char[] text = encodedChars;
        char[] buf = new char[len];
        System.arraycopy(text, start, buf, 0, len);
        if (b != null) {
            text = new char[len];
            char prev = 0;
            for (int i3 = 0; i3 < len; i3++) {
                if (b[i3] == 1) {
                    text[i3] = (char) (1 + (buf[i3] << 1) - prev);
                } else {
                    text[i3] = (char) (((buf[i3] << 1) - prev));
                }
                prev = text[i3];
            }
            buf = text;
        }
        if (rotation > 0) {
            text = new char[len];
            System.arraycopy(buf, 0, text, 0, len);
            System.arraycopy(text, 0, buf, len - rotation, rotation);
            System.arraycopy(text, rotation, buf, 0, len - rotation);
        }
        if (flag) {
            text = new char[len];
            for (int i3 = 0; i3 < len; i3++) {
                text[i3] = buf[len - i3 - 1];
            }
            buf = text;
        }
        if (delta > 0) {
            for (int i5 = 0; i5 < len; i5++) {
                buf[i5] -= p[2];
            }
        }
        return new String(buf);
    }
}
