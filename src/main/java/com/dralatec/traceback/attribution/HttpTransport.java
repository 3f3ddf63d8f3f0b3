/*
 * Sends HTTP requests and wraps each response's body, status code and status message in an
 * EventPayload. fetch issues a request with no body. sendJson stamps the JSON with a timestamp,
 * appends an HMAC signature to the serialized text and gzips large bodies before writing them.
 * Both methods read the reply through readResponse, and both log any exception and return null,
 * which getBody turns into a null body. Header names, request methods and log messages come from
 * decodeString.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.LogUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public final class HttpTransport {

    // Opens a connection to the given URL and reads the response.
    // Returns null if an Exception happened.
    public static EventPayload fetch(String url) {
        String responseBody;
        int responseCode;
        String responseString;

        try {
            URL serverUrl = new URL(url);

            HttpURLConnection conn;
            conn = (HttpURLConnection) serverUrl.openConnection();
            conn.setRequestMethod(decodeString(3, '\u5348', 142).intern());
            // The body is read before the status code. For an error status getInputStream throws,
            // so readResponse logs the failure and yields a null body, while the code and message
            // are still returned.
            responseBody = readResponse(conn);
            responseCode = conn.getResponseCode();
            responseString = conn.getResponseMessage();

            // The connection is disconnected only for status 400 and above.
            if (responseCode >= 400) {
                conn.disconnect();
            }

            return new EventPayload(responseBody, responseCode, responseString);
        } catch (Exception e) {
            LogUtils.LogError(decodeString(15, '\0', 0).intern(), decodeString(27, '\uaa8a', 43).intern()
                    + e.getLocalizedMessage(), e);
            return null;
        }
    }

    public static EventPayload sendJson(JSONObject json, String url) {

        byte[] requestBody;
        int responseCode;
        String responseBody;
        String responseString;

        try {
            URL serverUrl = new URL(url);

            HttpURLConnection conn;
            conn = (HttpURLConnection) serverUrl.openConnection();
            conn.setRequestMethod(decodeString(4, '\0', 95).intern());
            conn.setRequestProperty(decodeString(12, '\0', 99).intern(), decodeString(31, '\uee52', 111).intern());
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setConnectTimeout(60000); // 60 sec timeout
            conn.setReadTimeout(60000); // 60 sec timeout

            long timestamp = UrlUtils.currentTimeMillis();
            // The timestamp goes into the caller's JSONObject itself, so it is part of the signed
            // text and stays on the object after the call.
            json.put(decodeString(2, '\0', 167).intern(), timestamp);

            String requestString = json.toString();
            // The HMAC covers the exact serialized string, so the body that is sent keeps those
            // characters unchanged.
            String signature = UrlUtils.computeHmac(requestString);

            // Drops the final closing brace and anything after it so that more text lands inside
            // the object; the signature is then placed between two decoded strings.
            String prunedJson = requestString.substring(0, requestString.lastIndexOf('}'));
            String payload = prunedJson
                    + decodeString(7, '\0', 169).intern() + signature
                    + decodeString(2, '\0', 176).intern();

            requestBody = payload.getBytes(decodeString(5, '\0', 70).intern());

            // The threshold counts chars of the payload, not encoded bytes: a 300-char payload is
            // compressed, and a matching request header is set first.
            if (payload.length() > 256) {
                conn.setRequestProperty(decodeString(16, '\u3d37', 75).intern(), decodeString(4, '\ue306', 91).intern());
                requestBody = gzipCompress(requestBody);
            }

            DataOutputStream wr = null;
            try {
                conn.connect();
                wr = new DataOutputStream(conn.getOutputStream());
                wr.write(requestBody);
                wr.flush();
            } finally {
                if (wr != null) {
                    try {
                        wr.close();
                    } catch (Exception ignore) { }
                }
            }

            responseBody = readResponse(conn);
            responseCode = conn.getResponseCode();
            responseString = conn.getResponseMessage();

            if (responseCode >= 400) {
                conn.disconnect();
            }

            return new EventPayload(responseBody, responseCode, responseString);
        } catch (Exception e) {
            LogUtils.LogError(decodeString(15, '\0', 0).intern(), decodeString(28, '\0', 15).intern()
                    + e.getLocalizedMessage(), e);
            return null;
        }
    }

    public static String getBody(EventPayload response) {
        return (response != null ? response.getJson() : null);
    }

    //region Private methods
    private static String readResponse(HttpURLConnection conn) {
        // Lines are joined with a carriage return and their own terminators are dropped, so a body
        // with lines one and two becomes one\rtwo. Any read failure discards the partial text and
        // returns null.
        StringBuffer buffer = null;

        InputStream iStream = null;
        BufferedReader bufferedReader = null;

       try {
            iStream = conn.getInputStream();
            bufferedReader  = new BufferedReader(new InputStreamReader(iStream));

            String line;
            buffer = new StringBuffer();
            for (;;) {
                if ((line = bufferedReader.readLine()) != null) {

                    if (buffer.length() > 0) {
                        buffer.append('\r');
                    }
                    buffer.append(line);
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            buffer = null;
            LogUtils.LogError(decodeString(15, '\0', 0).intern(), decodeString(22, '\u8461', 145).intern(), e);
        } finally {
            if (iStream != null) {
                try {
                    iStream.close();
                } catch (Exception ignore) { }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception ignore) { }
            }
        }

        return (buffer != null ? buffer.toString() : null);
    }

    private static byte[] gzipCompress(byte[] input) {
        byte[] compressedBytes;
        GZIPOutputStream gzipStream = null;
        ByteArrayOutputStream byteStream;

        try {
            byteStream = new ByteArrayOutputStream();
            gzipStream = new GZIPOutputStream(byteStream);
            gzipStream.write(input);
            gzipStream.flush();
            // Closing the gzip stream writes its trailer, so toByteArray must come after it; the
            // close in finally only matters when a write fails.
            gzipStream.close();

            compressedBytes = byteStream.toByteArray();
        } catch (Exception e) {
            // Failures are rethrown unchecked; inside sendJson they reach its catch, which logs
            // them and returns null.
            throw new RuntimeException(e);
        } finally {
            if (gzipStream != null) {
                try {
                    gzipStream.close(); // extra insurance
                } catch (Exception ignore) { }
            }
        }

        return compressedBytes;
    }

    private static long seed = 4071992606873645226L;

    private static char[] table = {};

    // Decodes a string stored in the table at the given offset
    private static String decodeString(int length, char mask, int offset) {
        char[] chars = new char[length];
        int pos = 0;
        for ( ; pos < length ; ){
            // Each char is the table entry at offset plus pos, xored with the low 16 bits of pos
            // times seed and with mask. At pos 0 the seed term is zero, so the first char is
            // table[offset] ^ mask.
            chars[pos] = (char) (table[offset + pos] ^ pos * seed ^ mask);
            pos++;
        }
        return new String(chars);
    }
    //endregion
}
