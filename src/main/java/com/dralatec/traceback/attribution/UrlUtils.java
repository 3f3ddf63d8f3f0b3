/*
 * Static helpers for an attribution layer: reading query parameters, following nested redirect
 * URLs, pulling a host, domain or id out of repeatedly URL-decoded links, comparing version
 * strings, filtering JSON objects down to a fixed set of tracked keys, signing a package name with
 * an HMAC, decrypting password-based AES payloads, and showing a one-button dialog on the main
 * thread. Most string constants and literals are produced at class load by decodeString from the
 * shared char table, so the static block that fills table must run before the constant fields
 * below it; Java's top-to-bottom static initialization order provides that. extractNestedUrl feeds
 * getHost, and repeatedlyUrlDecode feeds extractDomainFromUrl and extractMatchedId. No method
 * keeps state beyond these constants.
 */
package com.dralatec.traceback.attribution;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dralatec.keeva.Base64;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlUtils {

    /**
     * Holds the 539 chars that decodeString indexes into. It is filled once in the static block
     * and only read afterwards.
     */
    private static char[] table;
    /**
     * Mixed into every decoded char together with its position, so equal table chars at different
     * positions decode differently.
     */
    private static long magic = 7138212981550249561L;

    static {
        // The bytes are read as UTF-16 chars through asCharBuffer, two bytes per char in
        // ByteBuffer's default big-endian order.
        try {
            table = new char[539];
            byte[] byteArray = "".getBytes("ISO-8859-1");
            ByteBuffer.wrap(byteArray).asCharBuffer().get(table, 0, 539);
        } catch (Throwable e) {
            // Any failure is rethrown unchecked, so class initialization fails as a whole rather
            // than leaving table partly filled.
            throw sneakyThrow(e);
        }
    }

    /**
     * Constants decoded here must stay below the static block; a field placed above it would be
     * initialized while table is still null.
     */
    private static final String QUERY_INDICATOR =
            decodeString(5, '\uc9c9', 0).intern();
    private static final String QUERY_CASE_FIX =
            decodeString(1, '\u8faf', 5).intern();

    private static final String ENCODED_QUESTION =
            decodeString(1, '\u5bb6', 61).intern();
    /**
     * Decoded with the same arguments as QUERY_CASE_FIX, so the two constants hold equal strings.
     */
    private static final String ENCODED_AMPERSAND =
            decodeString(1, '\u8faf', 5).intern();

    private static final String ENCODED_PATTERN =
            decodeString(1, '\0', 62).intern();

    private static final String NESTED_URL_PREFIX =
            decodeString(7, '\u8843', 68).intern();
    private static final String ALTERNATE_NESTED_URL_PREFIX =
            decodeString(8, '\u74c2', 75).intern();

    /**
     * extractDomainFromUrl tries these patterns in this order and stops at the first full match,
     * so reordering them can change which group is returned.
     */
    private static final String[] URL_PATTERNS = {
            decodeString(67, '\0', 246).intern(),
            decodeString(34, '\0', 313).intern(),
            decodeString(32, '\u6f3f', 347).intern(),
            decodeString(36, '\0', 379).intern(),
            decodeString(43, '\ub25c', 415).intern()
    };

    private static final String PARAMETER_ALIASES =
            decodeString(38, '\0', 458).intern();

    private static final String VERSION_STRIP_PATTERN =
            decodeString(7, '\0', 112).intern();

    private static final String VERSION_SEPARATOR =
            decodeString(2, '\u91e3', 119).intern();

    private static final String PREFERENCES_NAME =
            decodeString(16, '\0', 121).intern();

    private static final String CAPTURE_BEFORE_SLASH =
            decodeString(1, '\0', 158).intern();
    private static final String CAPTURE_AFTER_SLASH =
            decodeString(1, '\0', 159).intern();

    /**
     * Built from a zero-length char array and used as the left operand of a concatenation in
     * computeHmac.
     */
    private final static String emptyString = new String(new char[]{});

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public static void executeTask(AsyncTask<Object, Object, Object> task, Object... params) {

        // From HONEYCOMB on, plain execute() runs tasks one at a time on a single background
        // thread; the thread pool executor lets this task run alongside others. Older versions
        // only offer execute().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            return;
        }

        task.execute(params);
    }

    /**
     * Returns the parameter's value, or null when the parameter is absent or when anything throws,
     * including a null url.
     */
    public static String getQueryParameter(String url, String parameter) {
        try {
            // Every occurrence of one constant is replaced by another before parsing, so the
            // sanitizer sees the rewritten URL.
            String urlFixed = url.replace(QUERY_INDICATOR, QUERY_CASE_FIX);
            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(urlFixed);
            // The hasParameter check separates a missing parameter, which gives null, from a
            // present one.
            if (sanitizer.hasParameter(parameter))
                return sanitizer.getValue(parameter);
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The delimiter is used as a regex by split but is re-added literally to each result. The text
     * before the first delimiter is dropped because the loop starts at 1. For row "foo id=1 id=2"
     * and delimiter "id=", the pieces are "1 " and "2". Each piece is cut at the first match of a
     * second pattern, then gets the prefix "id=".
     */
    public static List<String> splitWithDelimiter(String row, String delimiter) {
        List<String> rowValues = new ArrayList<>();
        try {
            String[] array = row.split(delimiter);
            for (int i = 1; i < array.length; i++) {
                String subValue = array[i].split(decodeString(5, '\u6cf8', 6).intern())[0];
                String toAdd = delimiter + subValue;
                rowValues.add(toAdd);
            }
        } catch (Exception e) {
            // On any exception the error is logged and the items collected so far are returned. A
            // null row ends up here and yields an empty list.
            TraceLogger.logError(decodeString(21, '\u9c0f', 11).intern(),
                    decodeString(14, '\0', 32).intern() + delimiter +
                            decodeString(15, '\0', 46).intern(), e, false);
        }

        return rowValues;
    }

    /**
     * Follows redirect-style links. It takes the part after the first question marker, splits it
     * into pairs, URL-decodes each pair's value, and recurses into the first value that starts
     * with either prefix. It stops when there is no marker or no such value, and returns the
     * innermost URL found.
     */
    private static String extractNestedUrl(String candidateUrl) {
        final boolean hasEncodedQuestion = candidateUrl.contains(ENCODED_QUESTION);
        if (hasEncodedQuestion) {
            try {
                // ENCODED_QUESTION is decoded with length 1, so adding 1 skips exactly the marker
                // character.
                String remainder = candidateUrl.substring(candidateUrl.indexOf(ENCODED_QUESTION) + 1);
                String[] array = remainder.split(ENCODED_AMPERSAND);
                for (String s : array) {
                    final String[] keyValuePairs = s
                            .split(ENCODED_PATTERN);
                    // Pairs without a value part are skipped. Only element [1] is decoded, so
                    // anything after a second separator inside one pair is dropped.
                    if (keyValuePairs.length > 1) {
                        final String value = URLDecoder.decode(keyValuePairs[1],
                                decodeString(5, '\u67eb', 63).intern());
                        if (value.startsWith(NESTED_URL_PREFIX))
                            return extractNestedUrl(value);
                        else if (value.startsWith(ALTERNATE_NESTED_URL_PREFIX))
                            return extractNestedUrl(value);
                    }
                }
            } catch (Exception e) {
                // On a decode or parsing failure the current candidate is returned unchanged by
                // the return below.
                TraceLogger.logError(decodeString(21, '\u9c0f', 11).intern(),
                        decodeString(29, '\0', 83).intern() + candidateUrl, e, false);
            }

        }
        return candidateUrl;
    }



    /**
     * Returns -1, 0 or 1. Each version first has every match of the strip pattern removed, then is
     * split into parts. For parts [1,2,10] against [1,2,9], i stops at 2 and 10 > 9 gives 1. For
     * [1,2] against [1,2,0], all shared parts are equal, so the shorter list is smaller and the
     * result is -1.
     */
    public static int compareVersions(String versionA, String versionB) {
        String[] versionSplitA = versionA.replaceAll(VERSION_STRIP_PATTERN, "").split(VERSION_SEPARATOR);
        String[] versionSplitB = versionB.replaceAll(VERSION_STRIP_PATTERN, "").split(VERSION_SEPARATOR);

        // Set index to first non-equal ordinal or length of shortest version string
        int i = 0;
        while (i < versionSplitA.length && i < versionSplitB.length && versionSplitA[i].equals(versionSplitB[i])) {
            i++;
        }
        // Compare first non-equal ordinal number
        if (i < versionSplitA.length && i < versionSplitB.length) {
            // Parts that differ only as strings can still be numerically equal: "01" against "1"
            // returns 0 here without looking at later parts. A differing part that is not numeric
            // throws NumberFormatException to the caller.
            int diff = Integer.valueOf(versionSplitA[i]).compareTo(Integer.valueOf(versionSplitB[i]));
            return Integer.signum(diff);
        } else {
            return Integer.signum(versionSplitA.length - versionSplitB.length);
        }
    }

    /**
     * Wall-clock time, which can jump when the device clock is changed.
     */
    public static long currentTimeMillis() {
        return Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Monotonic time since boot, including deep sleep, so intervals measured with it are not
     * affected by clock changes.
     */
    public static long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Removes the seven tracked keys and the two extra keys. getTrackedKeys builds a new list on
     * each call, so adding to it here does not affect other callers.
     */
    public static void removeIgnoredKeys(JSONObject jsonObject){
        List<String> trackedKeys = getTrackedKeys();
        trackedKeys.add(TrackingKeys.ENCODED_QUERY_PARAM);
        trackedKeys.add(TrackingKeys.JSON_PARENT_PARAM);

        for (String key : trackedKeys) {
            jsonObject.remove(key);
        }
    }

    /**
     * Builds a new object holding only the nine listed keys. opt returns null for a missing key,
     * and org.json's put with a null value removes the name, so keys absent from the source stay
     * absent in the result.
     */
    public static JSONObject copyListedKeys(JSONObject jsonObject) {
        List<String> trackedKeys = getTrackedKeys();
        trackedKeys.add(TrackingKeys.ENCODED_QUERY_PARAM);
        trackedKeys.add(TrackingKeys.JSON_PARENT_PARAM);

        JSONObject result = new JSONObject();

        for (String key : trackedKeys) {
            try {
                // The values come from an existing JSONObject, so put's number validation normally
                // passes. Any key that still fails is left out.
                result.put(key, jsonObject.opt(key));
            } catch (JSONException ex) {
                // keys that cannot be copied are skipped
            }
        }

        return result;
    }

    /**
     * Checks only the seven tracked keys, not the two extras added by the methods above. optString
     * returns an empty string for a missing key, which counts as empty.
     */
    public static boolean hasNonEmptyKeys(JSONObject source) {
        for (String key : getTrackedKeys())
            if (!TextUtils.isEmpty(source.optString(key)))
                return true;


        return false;
    }

    /**
     * Returns a new mutable list in a fixed order on every call.
     */
    private static List<String> getTrackedKeys() {
        List<String> result = new ArrayList<>();
        result.add(TrackingKeys.TRACKED_PARAM_1);
        result.add(TrackingKeys.TRACKED_PARAM_2);
        result.add(TrackingKeys.TRACKED_PARAM_3);
        result.add(TrackingKeys.TRACKED_PARAM_4);
        result.add(TrackingKeys.TRACKED_PARAM_5);
        result.add(TrackingKeys.TRACKED_PARAM_6);
        result.add(TrackingKeys.TRACKED_PARAM_7);

        return result;
    }

    /**
     * MODE_PRIVATE keeps the file readable only by this app's user ID.
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Builds a key string from substrings of two sources joined by a one-character separator. It
     * initializes a Mac with that key and signs the package name after two patterns are removed
     * from it. Returns the signature in Base64, or null if any step throws.
     */
    public static String computeHmac(String packageName) {
        // The HMAC key is assembled from fragments of two source strings
        int[] keyIndexes = {};
        char[] keyChars = {};
        String keyCharsString = new String(keyChars);
        String keyPart = HmacKeySource.getKeyPart();
        String firstSource = new String(new char[]{}) + keyCharsString;
        String secondSource = emptyString + keyPart;
        // Several positions are read indirectly, such as keyIndexes[keyIndexes[3]], so one entry
        // can act as both a position and an index. Changing a single entry can shift several of
        // the substrings.
        String apiStr = firstSource.substring(keyIndexes[keyIndexes[3]], keyIndexes[keyIndexes[3]] + keyIndexes[2])
                + firstSource.substring(keyIndexes[keyIndexes[14]], keyIndexes[keyIndexes[14]] + keyIndexes[keyIndexes[16]])
                + firstSource.substring(keyIndexes[5] + keyIndexes[keyIndexes[17]],
                        keyIndexes[5] + keyIndexes[keyIndexes[17]] + 4)
                + firstSource.substring(keyIndexes[keyIndexes[13]], keyIndexes[keyIndexes[13]] + keyIndexes[2])
                + firstSource.substring(keyIndexes[keyIndexes[4]], keyIndexes[keyIndexes[4]] + keyIndexes[10])
                + decodeString(1, '\0', 157).intern()
                + secondSource.substring(keyIndexes[7] - (keyIndexes[5] + keyIndexes[keyIndexes[17]]),
                        keyIndexes[7] - (keyIndexes[5] + keyIndexes[keyIndexes[17]]) + keyIndexes[2] - keyIndexes[1])
                + secondSource.substring(keyIndexes[keyIndexes[7] - 2],
                        keyIndexes[keyIndexes[7] - 2] + keyIndexes[6] - keyIndexes[5])
                + secondSource.substring(keyIndexes[keyIndexes[7] - 2] << 1,
                        (keyIndexes[keyIndexes[7] - 2] << 1) + keyIndexes[16] - keyIndexes[13])
                + secondSource.substring(keyIndexes[12] - (keyIndexes[7] - 2),
                        keyIndexes[12] - (keyIndexes[7] - 2) + 1)
                + secondSource.substring(keyIndexes[12] - (keyIndexes[7] - keyIndexes[6] / 2) - 2,
                        keyIndexes[12] - (keyIndexes[7] - keyIndexes[6] / 2) - 2 + keyIndexes[2]);
        try {
            Mac mac = Mac.getInstance(new String(new char[]{}));
            // The key spec reuses mac.getAlgorithm(), so the key type always matches the algorithm
            // the Mac was created with.
            mac.init(new SecretKeySpec(apiStr.getBytes(decodeString(5, '\u67eb', 63).intern()), mac.getAlgorithm()));
            // The two replaceAll calls remove every match of each pattern, in this order, before
            // the bytes are signed.
            String unsignedStr = packageName.replaceAll(CAPTURE_BEFORE_SLASH, "")
                    .replaceAll(CAPTURE_AFTER_SLASH, "");
            byte[] hmac = mac.doFinal(unsignedStr.getBytes(decodeString(5, '\u67eb', 63).intern()));
            return Base64.encode(hmac);
        } catch (Exception e) {
            LogUtils.LogError(decodeString(21, '\u9c0f', 11).intern(),
                    decodeString(7, '\u4d0b', 160).intern() + e.getLocalizedMessage());
            // Callers receive null instead of an exception; only the localized message is logged.
            return null;
        }
    }

    /**
     * Base64-decodes the payload and drops its first 16 bytes. It derives a 256-bit key from the
     * password and hex salt with one iteration, and decrypts with the hex IV. Returns the
     * plaintext as one string.
     */
    public static String decryptAes(String contextData, String password, String ivString, String saltString) {
        byte[] encryptedData = android.util.Base64.decode(contextData.getBytes(), android.util.Base64.DEFAULT);
        // This runs outside the try, so a payload shorter than 16 decoded bytes makes copyOfRange
        // throw IllegalArgumentException to the caller.
        encryptedData = Arrays.copyOfRange(encryptedData, 16, encryptedData.length);

        CipherInputStream cipherInputStream = null;
        StringBuilder stringBuilder = new StringBuilder();
        try {
            byte[] iv = hexToBytes(ivString);
            byte[] salt = hexToBytes(saltString);

            Cipher aesCipherForEncryption;
            aesCipherForEncryption = Cipher.getInstance(decodeString(20, '\0', 167).intern());

            /* Decrypt the message, given derived key and initialization vector. */
            PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, 1, 256);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(decodeString(34, '\ua406', 187).intern(), decodeString(2, '\ua2bf', 221).intern());
            // Only the first block-size bytes of iv are used. An iv shorter than the block size
            // throws, and that is caught below.
            aesCipherForEncryption.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(keySpec), new IvParameterSpec(iv, 0, aesCipherForEncryption.getBlockSize()));

            cipherInputStream = new CipherInputStream(new ByteArrayInputStream(encryptedData), aesCipherForEncryption);
            // The stream is read in 8192-byte chunks until read returns -1. Each chunk is decoded
            // to text and appended.
            byte[] buffer = new byte[8192];
            int len = cipherInputStream.read(buffer);
            while (len >= 0) {
                stringBuilder.append(new String(buffer, 0, len, decodeString(5, '\u67eb', 63).intern()));
                len = cipherInputStream.read(buffer);
            }
        } catch (Exception e) {
            // On failure the method still returns whatever text was appended before the error,
            // possibly an empty string, never null.
            TraceLogger.logError(decodeString(21, '\u9c0f', 11).intern(),
                    decodeString(23, '\0', 223).intern(), e, false);
        } finally {
            // Closing happens in finally so the stream is released on both success and failure. A
            // failure to close is ignored.
            if (cipherInputStream != null) {
                try {
                    cipherInputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Expects an even-length string of hex digits; each pair becomes one byte. For example, "0aFF"
     * gives {0x0a, (byte) 0xFF}. Character.digit returns -1 for a non-hex character, which
     * corrupts that byte.
     */
    private static byte[] hexToBytes(String s) {
        int len = s.length();
        int i = 0;
        byte[] data = new byte[len / 2];
        for (int off = 0; off < len; off += 2, i++)
            data[i] = (byte) ((Character.digit(s.charAt(off), 16) << 4)
                    + Character.digit(s.charAt(off + 1), 16));

        return data;
    }

    public static String extractDomainFromUrl(String url) {
        if (url == null)
            return null;

        // Decoding first lets the patterns match links that were percent-encoded one or more
        // times.
        url = repeatedlyUrlDecode(url);

        String result = null;
        for (String pattern : URL_PATTERNS) {
            // The pattern is recompiled on every call. matches() requires the whole string to
            // match, not just a substring.
            Matcher matcher = Pattern.compile(pattern).matcher(url);
            if (matcher.matches()) {
                result = matcher.group(1);
                break;
            }
        }
        return result;
    }

    /**
     * Returns group 1 of the single alias pattern when it matches the whole fully decoded URL,
     * otherwise null.
     */
    public static String extractMatchedId(String url) {
        if (url == null)
            return null;

        url = repeatedlyUrlDecode(url);

        String result = null;

        Matcher matcher = Pattern.compile(PARAMETER_ALIASES).matcher(url);
        if (matcher.matches()) {
            result = matcher.group(1);
        }

        return result;
    }

    /**
     * Unwraps nested redirect links first, then asks java.net.URI for the host.
     */
    public static String getHost(String url) {
        url = extractNestedUrl(url);

        String result = null;
        try {
            result = new URI(url).getHost();
        } catch (URISyntaxException e) {
            // If the full string does not parse, it retries with the text before the first
            // ampersand marker, or failing that the first question marker. With neither marker
            // present, the result stays null and nothing is logged.
            try {
                if (url.contains(ENCODED_AMPERSAND))
                    result = new URI(url.substring(0, url.indexOf(ENCODED_AMPERSAND))).getHost();
                else if (url.contains(ENCODED_QUESTION))
                    result = new URI(url.substring(0, url.indexOf(ENCODED_QUESTION))).getHost();
            } catch (URISyntaxException e1) {
                LogUtils.LogError(decodeString(21, '\u9c0f', 11).intern(), decodeString(29, '\0', 496).intern() + url, e1);
            }
        }

        return result;
    }

    /**
     * Decodes until a pass changes nothing. For example, "%2541" becomes "%41", then "A", then
     * stays "A", and "A" is returned.
     */
    private static String repeatedlyUrlDecode(String ref) {
        String result = ref;
        while (true) {
            try {
                String urlDecoded = URLDecoder.decode(result, decodeString(5, '\u67eb', 63).intern());
                if (urlDecoded.equals(result))
                    return urlDecoded;

                // On a malformed escape, URLDecoder throws and control moves to the catch below;
                // the progress already made in result is kept.
                result = urlDecoded;
            } catch (Exception e) {
                // Each replacement is repeated until the string no longer changes
                String afterFirstFixed = result.replace(decodeString(3, '\0', 525).intern(), decodeString(1, '\0', 528).intern());
                // A replacement can join neighbouring characters into a new occurrence, so each
                // replacement is applied until the string is stable before the next one starts.
                while (!afterFirstFixed.equals(result)) {
                    result = afterFirstFixed;
                    afterFirstFixed = result.replace(decodeString(3, '\0', 525).intern(), decodeString(1, '\0', 528).intern());
                }

                String afterSecondFixed =
                        afterFirstFixed.replace(decodeString(3, '\uf966', 529).intern(),
                                decodeString(1, '\u5bb6', 61).intern());
                while (!afterSecondFixed.equals(afterFirstFixed)) {
                    afterFirstFixed = afterSecondFixed;
                    afterSecondFixed = afterFirstFixed.replace(decodeString(3, '\uf966', 529).intern(),
                            decodeString(1, '\u5bb6', 61).intern());
                }

                String afterThirdFixed =
                        afterSecondFixed.replace(decodeString(3, '\0', 532).intern(), decodeString(1, '\0', 62).intern());
                while (!afterThirdFixed.equals(afterSecondFixed)) {
                    afterSecondFixed = afterThirdFixed;
                    afterThirdFixed = afterSecondFixed.replace(decodeString(3, '\0', 532).intern(), decodeString(1, '\0', 62).intern());
                }

                String afterFourthFixed =
                        afterThirdFixed.replace(decodeString(3, '\0', 535).intern(), decodeString(1, '\u1f6d', 538).intern());
                while (!afterFourthFixed.equals(afterThirdFixed)) {
                    afterThirdFixed = afterFourthFixed;
                    afterFourthFixed = afterThirdFixed.replace(decodeString(3, '\0', 535).intern(), decodeString(1, '\u1f6d', 538).intern());
                }

                // The repaired string is returned as is; it is not passed through URLDecoder
                // again.
                return afterFourthFixed;
            }
        }
    }

    public static void showMessageDialog(final Context context, final String message) {
        // The dialog is built and shown through MainThread.post, so callers on any thread can use
        // this method.
        MainThread.post(new SafeRunnable() {
            private final char[] dialogChars = {};

            @Override
            public final void safeRun() throws UnsupportedEncodingException {
                AlertDialog dialog = new AlertDialog.Builder(context).create();
                dialog.setTitle(decodeDialogString("", true, new int[]{}).intern());
                dialog.setMessage(message);
                dialog.setButton(AlertDialog.BUTTON_NEUTRAL, decodeDialogString("", false, new int[]{}).intern(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // The only button just dismisses the dialog.
                                dialogInterface.dismiss();
                            }
                        });
                dialog.show();
            }

            // Undoes a layered encoding of a slice of dialogChars, starting at params[0] with
            // length params[1]. It unfolds using flags, rotates left by params[3], optionally
            // reverses, then subtracts params[2] from each char. The steps must run in this order.
            private String decodeDialogString(String flags, boolean reverse, int[] params)
                    throws UnsupportedEncodingException {
                byte[] flagBytes = flags != null ? flags.getBytes("ISO-8859-1") : null;
                int offset = params[0];
                int length = params[1];
                int shift = params[2];
                int rotation = params[3];
                char[] chars = new char[length];
                System.arraycopy(dialogChars, offset, chars, 0, length);
                if (flagBytes != null) {
                    char[] unfolded = new char[length];
                    char previous = '\0';
                    for (int i = 0; i < length; i++) {
                        if (flagBytes[i] == 1) {
                            // Each output char is twice the input plus its flag, minus the
                            // previous output. For chars [3,5] with flags [1,0], the first is
                            // 6+1-0 = 7 and the second is 10-7 = 3.
                            unfolded[i] = (char) ((chars[i] << 1) + 1 - previous);
                        } else {
                            unfolded[i] = (char) ((chars[i] << 1) - previous);
                        }
                        previous = unfolded[i];
                    }
                    chars = unfolded;
                }
                if (rotation > 0) {
                    char[] copy = new char[length];
                    System.arraycopy(chars, 0, copy, 0, length);
                    // This is a left rotation: length 5 with rotation 2 turns "abcde" into
                    // "cdeab".
                    System.arraycopy(copy, 0, chars, length - rotation, rotation);
                    System.arraycopy(copy, rotation, chars, 0, length - rotation);
                }
                if (reverse) {
                    char[] reversed = new char[length];
                    for (int i = 0; i < length; i++) {
                        reversed[i] = chars[length - i - 1];
                    }
                    chars = reversed;
                }
                if (shift > 0) {
                    for (int i = 0; i < length; i++) {
                        // The subtraction is char arithmetic, so it wraps around within 16 bits.
                        chars[i] -= shift;
                    }
                }
                return new String(chars);
            }
        });
    }

    // Decodes a string from the encoded character table
    private static String decodeString(int stringLength, char charKey, int index) {
        char[] encryptedCharArray = new char[stringLength];
        for (int itr = 0; itr < stringLength; itr++) {
            // The long product itr*magic is XORed with the table char and key, and the cast keeps
            // only the low 16 bits. When itr is 0 the magic term is zero, so the first char is
            // just table[index] ^ charKey. Callers must keep index + stringLength at or below 539.
            encryptedCharArray[itr] = (char)((int)(table[index + itr] ^ itr * magic ^ charKey));
        }
        String decodedString = new String(encryptedCharArray);
        return decodedString;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
        // Generic erasure makes this cast do nothing at runtime, so the original throwable is
        // thrown unwrapped. The declared return type lets callers write "throw sneakyThrow(e)" to
        // satisfy the compiler.
        throw (T)e;
    }
}
