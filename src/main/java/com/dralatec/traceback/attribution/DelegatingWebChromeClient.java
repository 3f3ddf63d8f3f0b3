/*
 * Wraps a WebChromeClient so that every WebView chrome callback is reported to a second, observing
 * client before the wrapped client or the base class handles it. Each override calls the observer
 * inside its own try block. An Exception from the observer is passed to TraceLogger.logError and
 * does not stop the event. The wrapped client, or WebChromeClient's default when it is null, then
 * gets the same arguments, and its result alone is returned. Log text is built at call time by
 * decodeString from a character table that the static initializer fills once, before any instance
 * can be used.
 */
package com.dralatec.traceback.attribution;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.dralatec.traceback.WebChromeClientWrapper;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Forwards each callback first to an observing client, logging its failures,
 * and then to the wrapped client, or to the default implementation if there is none.
 */
public final class DelegatingWebChromeClient extends WebChromeClient implements WebChromeClientWrapper {
    /**
     * Per-position multiplier in decodeString. Because it is a long, index * stringKey is computed
     * in 64-bit arithmetic, and only the low 16 bits survive the cast back to char.
     */
    private static long stringKey = -557326362967823158L;
    /**
     * Shared table of 1013 chars, set once in the static initializer and only read afterwards.
     * Each decodeString call reads a contiguous slice of it, and the offsets used by the callbacks
     * tile it end to end.
     */
    private static char[] encodedChars;
    /**
     * Client whose results are returned to WebView and which getWrappedWebChromeClient exposes.
     * When it is null, every callback falls through to WebChromeClient's own implementation.
     */
    private WebChromeClient fallbackClient;
    /**
     * Observer notified first on every callback. Its return values are discarded. It is never
     * null-checked, so a null here raises a NullPointerException on each callback, which the
     * surrounding catch logs like any other failure.
     */
    private WebChromeClient client;

    static {
        try {
            // The bytes are decoded as ISO-8859-1, which maps each char to one byte, and then
            // viewed as a big-endian char buffer, the ByteBuffer default. Each pair of bytes
            // therefore becomes one table char, and exactly 1013 chars are copied out.
            char[] chars = new char[1013];
            ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 1013);
            encodedChars = chars;
        } catch (UnsupportedEncodingException e) {
            // ISO-8859-1 is a charset every Java platform must support, so this only wraps a
            // checked exception that the getBytes signature forces on the initializer.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Neither argument is checked. A null fallbackClient is a supported configuration, and a null
     * client only produces logged failures.
     */
    public DelegatingWebChromeClient(WebChromeClient fallbackClient, WebChromeClient client) {
        this.fallbackClient = fallbackClient;
        this.client = client;
    }

    /**
     * Returns the inner client that decides outcomes rather than the observer, so code holding the
     * wrapper can reach the client it replaced.
     */
    @Override
    public final WebChromeClient getWrappedWebChromeClient() {
        return fallbackClient;
    }

    @Override
    public final void onProgressChanged(WebView view, int newProgress) {
        // The observer runs first so it sees the event before the wrapped client can change page
        // state. Catching per call means an observer failure never prevents delivery below.
        try {
            client.onProgressChanged(view, newProgress);
        } catch (Exception e) {
            // Every log call passes the same first string, table slice 0 to 30. The second string
            // is the slice for this callback: offset 31, length 38, ending at 68, so the next
            // callback's slice starts at 69.
            TraceLogger.logError(decodeString(31, '\u758a', 0).intern(), decodeString(38, '\u779c', 31).intern(), e, false);
        }

        // Unlike the observer call, calls to the wrapped client or the base class are not caught,
        // so their exceptions reach WebView unchanged.
        if (fallbackClient != null) {
            fallbackClient.onProgressChanged(view, newProgress);
        } else {
            super.onProgressChanged(view, newProgress);
        }
    }

    @Override
    public final void onReceivedTitle(WebView view, String title) {
        try {
            client.onReceivedTitle(view, title);
        } catch (Exception e) {
            // Slice offset 69 plus length 36 gives 105, the offset used by onReceivedIcon below.
            TraceLogger.logError(decodeString(31, '\u758a', 0).intern(), decodeString(36, '\ue8e5', 69).intern(), e, false);
        }

        if (fallbackClient != null) {
            fallbackClient.onReceivedTitle(view, title);
        } else {
            super.onReceivedTitle(view, title);
        }
    }

    @Override
    public final void onReceivedIcon(WebView view, Bitmap icon) {
        try {
            client.onReceivedIcon(view, icon);
        } catch (Exception e) {
            // A key of zero leaves only the index * stringKey term in the XOR, but the slice
            // layout is unchanged: 105 + 35 = 140 feeds the next callback.
            TraceLogger.logError(decodeString(31, '\u758a', 0).intern(), decodeString(35, '\0', 105).intern(), e, false);
        }

        if (fallbackClient != null) {
            fallbackClient.onReceivedIcon(view, icon);
        } else {
            super.onReceivedIcon(view, icon);
        }
    }

    @Override
    public final void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
        try {
            client.onReceivedTouchIconUrl(view, url, precomposed);
        } catch (Exception e) {
            TraceLogger.logError(decodeString(31, '\u758a', 0).intern(), decodeString(43, '\0', 140).intern(), e, false);
        }

        if (fallbackClient != null) {
            fallbackClient.onReceivedTouchIconUrl(view, url, precomposed);
        } else {
            super.onReceivedTouchIconUrl(view, url, precomposed);
        }
    }

    @Override
    public final void onShowCustomView(View view, CustomViewCallback callback) {
        try {
            client.onShowCustomView(view, callback);
        } catch (Exception e) {
            // Both onShowCustomView overloads log the same slice, 183 with length 37, so their log
            // text cannot be told apart.
            TraceLogger.logError(decodeString(31, '\u758a', 0).intern(), decodeString(37, '\u2e9b', 183).intern(), e, false);
        }

        if (fallbackClient != null) {
            fallbackClient.onShowCustomView(view, callback);
        } else {
            super.onShowCustomView(view, callback);
        }
    }

    @Override
    @Deprecated
    public final void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        try {
            // The observer gets the deprecated orientation overload directly. It is not rerouted
            // to the two-argument form.
            client.onShowCustomView(view, requestedOrientation, callback);
        } catch (Exception e) {
            TraceLogger.logError(decodeString(31, '\u758a', 0).intern(), decodeString(37, '\u2e9b', 183).intern(), e, false);
        }

        if (fallbackClient != null) {
            fallbackClient.onShowCustomView(view, requestedOrientation, callback);
        } else {
            super.onShowCustomView(view, requestedOrientation, callback);
        }
    }

    @Override
    public final void onHideCustomView() {
        try {
            client.onHideCustomView();
        } catch (Exception e) {
            TraceLogger.logError(decodeString(31, '\u758a', 0).intern(), decodeString(37, '\ud7eb', 220).intern(), e, false);
        }

        if (fallbackClient != null) {
            fallbackClient.onHideCustomView();
        } else {
            super.onHideCustomView();
        }
    }

    @Override
    public final boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        try {
            // The observer's boolean is dropped. Whether WebView treats the window request as
            // handled depends only on the wrapped client or the base-class default.
            client.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
        } catch (Exception e) {
            TraceLogger.logError(decodeString(31, '\u758a', 0).intern(), decodeString(35, '\0', 257).intern(), e, false);
        }

        // Both clients receive the same Message instance, so anything the observer does with it is
        // visible to the wrapped client that follows.
        return fallbackClient != null ? fallbackClient.onCreateWindow(view, isDialog, isUserGesture, resultMsg) : super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
    }

    @Override
    public final void onRequestFocus(WebView view) {
        try {
            client.onRequestFocus(view);
        } catch (Exception e) {
            TraceLogger.logError(decodeString(31, '\u758a', 0).intern(), decodeString(35, '\u5d1b', 292).intern(), e, false);
        }

        if (fallbackClient != null) {
            fallbackClient.onRequestFocus(view);
        } else {
            super.onRequestFocus(view);
        }
    }

    @Override
    public final void onCloseWindow(WebView window) {
        try {
            client.onCloseWindow(window);
        } catch (Exception e) {
            TraceLogger.logError(decodeString(31, '\u758a', 0).intern(), decodeString(34, '\0', 327).intern(), e, false);
        }

        if (fallbackClient != null) {
            fallbackClient.onCloseWindow(window);
        } else {
            super.onCloseWindow(window);
        }
    }

    @Override
    public final boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        try {
            client.onJsAlert(view, url, message, result);
        } catch (Exception e) {
            // Both clients get the same JsResult object, and only the second client's return value
            // tells WebView whether the dialog was handled.
            TraceLogger.logError(decodeString(31, '\u758a', 0).intern(), decodeString(30, '\ub3f8', 361).intern(), e, false);
        }

        return fallbackClient != null ? fallbackClient.onJsAlert(view, url, message, result) : super.onJsAlert(view, url, message, result);
    }

    @Override
    public final boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        try {
            client.onJsConfirm(view, url, message, result);
        } catch (Exception e) {
            TraceLogger.logError(decodeString(31, '\u758a', 0).intern(), decodeString(32, '\0', 391).intern(), e, false);
        }

        return fallbackClient != null ? fallbackClient.onJsConfirm(view, url, message, result) : super.onJsConfirm(view, url, message, result);
    }

    @Override
    public final boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        try {
            // The prompt's JsPromptResult is shared the same way. The observer's return value
            // cannot suppress the default prompt handling.
            client.onJsPrompt(view, url, message, defaultValue, result);
        } catch (Exception e) {
            TraceLogger.logError(decodeString(31, '\u758a', 0).intern(), decodeString(31, '\u8797', 423).intern(), e, false);
        }

        return fallbackClient != null ? fallbackClient.onJsPrompt(view, url, message, defaultValue, result) : super.onJsPrompt(view, url, message, defaultValue, result);
    }

    @Override
    public final boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        try {
            client.onJsBeforeUnload(view, url, message, result);
        } catch (Exception e) {
            TraceLogger.logError(decodeString(31, '\u758a', 0).intern(), decodeString(37, '\u9d71', 454).intern(), e, false);
        }

        return fallbackClient != null ? fallbackClient.onJsBeforeUnload(view, url, message, result) : super.onJsBeforeUnload(view, url, message, result);
    }

    @Override
    @Deprecated
    public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
        try {
            // Deprecated storage callbacks are still forwarded so that a wrapped client overriding
            // them keeps receiving them. Offset 491 plus 44 gives 535 for the next slice.
            client.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
        } catch (Exception e) {
            TraceLogger.logError(decodeString(31, '\u758a', 0).intern(), decodeString(44, '\0', 491).intern(), e, false);
        }

        if (fallbackClient != null) {
            fallbackClient.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
        } else {
            super.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
        }
    }

    @Override
    @Deprecated
    public final void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
        try {
            client.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
        } catch (Exception e) {
            TraceLogger.logError(decodeString(31, '\u758a', 0).intern(), decodeString(45, '\0', 535).intern(), e, false);
        }

        if (fallbackClient != null) {
            fallbackClient.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
        } else {
            super.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
        }
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        try {
            client.onGeolocationPermissionsShowPrompt(origin, callback);
        } catch (Exception e) {
            // Both geolocation callbacks use 55-char slices: 580 to 634 here and 635 to 689 for
            // the hide prompt.
            TraceLogger.logError(decodeString(31, '\u758a', 0).intern(), decodeString(55, '\u5013', 580).intern(), e, false);
        }

        if (fallbackClient != null) {
            fallbackClient.onGeolocationPermissionsShowPrompt(origin, callback);
        } else {
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }
    }

    @Override
    public final void onGeolocationPermissionsHidePrompt() {
        try {
            client.onGeolocationPermissionsHidePrompt();
        } catch (Exception e) {
            TraceLogger.logError(decodeString(31, '\u758a', 0).intern(), decodeString(55, '\uba52', 635).intern(), e, false);
        }

        if (fallbackClient != null) {
            fallbackClient.onGeolocationPermissionsHidePrompt();
        } else {
            super.onGeolocationPermissionsHidePrompt();
        }
    }

    @Override
    public final void onPermissionRequest(PermissionRequest request) {
        try {
            // Both clients receive the same PermissionRequest object.
            client.onPermissionRequest(request);
        } catch (Exception e) {
            TraceLogger.logError(decodeString(31, '\u758a', 0).intern(), decodeString(40, '\0', 690).intern(), e, false);
        }

        if (fallbackClient != null) {
            fallbackClient.onPermissionRequest(request);
        } else {
            super.onPermissionRequest(request);
        }
    }

    @Override
    public final void onPermissionRequestCanceled(PermissionRequest request) {
        try {
            client.onPermissionRequestCanceled(request);
        } catch (Exception e) {
            TraceLogger.logError(decodeString(31, '\u758a', 0).intern(), decodeString(48, '\0', 730).intern(), e, false);
        }

        if (fallbackClient != null) {
            fallbackClient.onPermissionRequestCanceled(request);
        } else {
            super.onPermissionRequestCanceled(request);
        }
    }

    @Override
    @Deprecated
    public final boolean onJsTimeout() {
        try {
            // The observer's boolean is ignored here as in every other boolean callback.
            client.onJsTimeout();
        } catch (Exception e) {
            TraceLogger.logError(decodeString(31, '\u758a', 0).intern(), decodeString(32, '\udb0c', 778).intern(), e, false);
        }

        return fallbackClient != null ? fallbackClient.onJsTimeout() : super.onJsTimeout();
    }

    @Override
    @Deprecated
    public final void onConsoleMessage(String message, int lineNumber, String sourceID) {
        try {
            client.onConsoleMessage(message, lineNumber, sourceID);
        } catch (Exception e) {
            // The two onConsoleMessage overloads share slice 810 with length 37, as the
            // custom-view pair shares 183.
            TraceLogger.logError(decodeString(31, '\u758a', 0).intern(), decodeString(37, '\0', 810).intern(), e, false);
        }

        if (fallbackClient != null) {
            fallbackClient.onConsoleMessage(message, lineNumber, sourceID);
        } else {
            super.onConsoleMessage(message, lineNumber, sourceID);
        }
    }

    @Override
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        try {
            // Only the wrapped client's or the base class's answer reports whether the console
            // message was consumed.
            client.onConsoleMessage(consoleMessage);
        } catch (Exception e) {
            TraceLogger.logError(decodeString(31, '\u758a', 0).intern(), decodeString(37, '\0', 810).intern(), e, false);
        }

        return fallbackClient != null ? fallbackClient.onConsoleMessage(consoleMessage) : super.onConsoleMessage(consoleMessage);
    }

    @Override
    public final Bitmap getDefaultVideoPoster() {
        try {
            // The observer's Bitmap is discarded even when it is non-null. The poster always comes
            // from the wrapped client or the base class.
            client.getDefaultVideoPoster();
        } catch (Exception e) {
            TraceLogger.logError(decodeString(31, '\u758a', 0).intern(), decodeString(42, '\u56c8', 847).intern(), e, false);
        }

        return fallbackClient != null ? fallbackClient.getDefaultVideoPoster() : super.getDefaultVideoPoster();
    }

    @Override
    public final View getVideoLoadingProgressView() {
        try {
            // The same discard applies to the observer's progress View.
            client.getVideoLoadingProgressView();
        } catch (Exception e) {
            TraceLogger.logError(decodeString(31, '\u758a', 0).intern(), decodeString(48, '\ue3b1', 889).intern(), e, false);
        }

        return fallbackClient != null ? fallbackClient.getVideoLoadingProgressView() : super.getVideoLoadingProgressView();
    }

    @Override
    public final void getVisitedHistory(ValueCallback<String[]> callback) {
        try {
            // Both clients receive the same ValueCallback, so the observer sees the callback the
            // wrapped client later completes.
            client.getVisitedHistory(callback);
        } catch (Exception e) {
            TraceLogger.logError(decodeString(31, '\u758a', 0).intern(), decodeString(38, '\u311b', 937).intern(), e, false);
        }

        if (fallbackClient != null) {
            fallbackClient.getVisitedHistory(callback);
        } else {
            super.getVisitedHistory(callback);
        }
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        try {
            client.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        } catch (Exception e) {
            // This is the last slice: 975 + 38 = 1013, which ends exactly at the table length
            // copied in the static initializer.
            TraceLogger.logError(decodeString(31, '\u758a', 0).intern(), decodeString(38, '\u65b2', 975).intern(), e, false);
        }

        // The wrapped client alone decides whether the file chooser is handled, which governs
        // whether filePathCallback is expected to be invoked.
        return fallbackClient != null ? fallbackClient.onShowFileChooser(webView, filePathCallback, fileChooserParams) : super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
    }

    // Decodes a string of the given length from the shared character table, starting at offset.
    private static String decodeString(int length, char key, int offset) {
        // Builds each output char independently from its table position, the slice start, and the
        // key. At index 0 the product index * stringKey is 0, so the first char is simply
        // encodedChars[offset] XOR key.
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            // XOR is applied in long arithmetic (char to long, then index * stringKey), and the
            // cast keeps the low 16 bits. offset + length must stay within the 1013-char table, or
            // an ArrayIndexOutOfBoundsException results.
            chars[index] = (char) (encodedChars[offset + index] ^ index * stringKey ^ key);
        }
        return new String(chars);
    }
}
