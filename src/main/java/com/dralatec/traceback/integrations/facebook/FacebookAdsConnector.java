/*
 * Wires an ad SDK into the agent. initialize passes three strings from decodeString to
 * loadWebViewJs and registers three ad listener integrations. It adds NativeAdListenerHook only
 * when ClassResolver.create(...).checkLoad() returns true. The connector name, display name and
 * version bounds are also produced by decodeString. The SDK version is read by reflection instead.
 */
package com.dralatec.traceback.integrations.facebook;

import android.content.Context;

import com.facebook.ads.internal.settings.AdSdkVersion;
import com.dralatec.traceback.IAgent;
import com.dralatec.traceback.DralatecConnector;

import java.lang.reflect.Field;

class FacebookAdsConnector extends DralatecConnector {

    FacebookAdsConnector(Context context, IAgent agent) {
        super(context, agent);
    }

    @Override
    public void initialize() {
        // Load JS files
        String firstJs = decodeString(null, null, 127, "").intern();
        String secondJs = decodeString(null, null, 127, "").intern();
        String thirdJs = decodeString(null, null, 127, "").intern();
        loadWebViewJs(firstJs, secondJs, thirdJs);

        // Ad listeners
        addAdListener(new AudienceNetworkIntegration(this));
        addAdListener(new FacebookIntegration(this));
        addAdListener(new NativeAdIntegration(this));

        // The resolver is built from the agent's isProde flag, and checkLoad decides whether the
        // extra hook is registered.
        if (ClassResolver.create(getAgent().isProde()).checkLoad()) {
            addAdListener(new NativeAdListenerHook(this));
        }
    }

    @Override
    public String getConnectorName() {
        return decodeString(null, null, 127, "").intern();
    }

    @Override
    public String getConnectorDisplayName() {
        return decodeString(null, null, 127, "").intern();
    }

    @Override
    public String getConnectorVersion() {
        return decodeString(null, null, 127, "").intern();
    }

    @Override
    public String getSdkVersion() {
        try {
            // Version class in the settings package
            Field versionField = getAgent().getFirstFieldOfType(AdSdkVersion.class, String.class);
            return (String)versionField.get(null);
        }
        catch (Throwable t) {
            // Fall back to the version class in the internal package
            try {
                Field versionField = getAgent().getFirstFieldOfType(com.facebook.ads.internal.AdSdkVersion.class, String.class);
                return (String)versionField.get(null);
            }
            catch (Throwable t1) {
                // null is returned when neither version class yields a value.
                return null;
            }
        }
    }

    @Override
    public String getMinAgentVersion() {
        return decodeString(null, null, 127, "").intern();
    }

    @Override
    public String getMinSdkVersion() {
        return decodeString(null, null, 127, "").intern();
    }

    @Override
    public String getMaxSdkVersion() {
        return decodeString(null, null, 127, "").intern();
    }

    
    
	/**
	 * These four fields control decodeString. useSaltBytes is checked first, then useKeyChars, and
	 * otherwise the cipher array is used. charOffset is subtracted from every table entry looked
	 * up.
	 */
	private static char[] charTable = {};
	private static boolean useSaltBytes = true;
	private static boolean useKeyChars = true;
	private static int charOffset = 36;
	/**
	 * The chosen input is walked from its last element to its first, so the output comes out
	 * reversed. Each element is shifted by cipherKey to index charTable: the salt branch adds the
	 * key and the other branches subtract it. A table entry e becomes the character e minus 36.
	 */
	private static String decodeString(String str, int[] cipher, int cipherKey, String salt) {
		try {
			byte[] saltBytes = salt != null ? salt.getBytes("") : null;
			char[] keyChars = (char[]) (str != null ? str.toCharArray() : str);
			if (useSaltBytes) {
				char[] saltBuffer = new char[saltBytes.length];
				for (int i = 0; i < saltBytes.length; i++) {
					saltBuffer[i] = (char) (charTable[saltBytes[saltBytes.length - 1 - i] + cipherKey]
							- charOffset);
				}
				return new String(saltBuffer);
			} else if (useKeyChars) {
				char[] saltBuffer = new char[keyChars.length];
				for (int i = 0; i < keyChars.length; i++) {
					saltBuffer[i] = (char) (charTable[keyChars[keyChars.length - 1 - i] - cipherKey]
							- charOffset);
				}
				return new String(saltBuffer);
			} else {
				char[] targetBuffer = new char[cipher.length];
				for (int i = 0; i < cipher.length; i++) {
					targetBuffer[i] = (char) (charTable[cipher[cipher.length - 1 - i] - cipherKey]
							- charOffset);
				}
				return new String(targetBuffer);
			}
		} catch (Throwable e) {
			// Errors are not wrapped, so callers receive the original exception.
			throw rethrow(e);
		}
	}

	/**
	 * The unchecked cast to T lets a checked exception escape without being declared. The
	 * RuntimeException return type lets callers write throw rethrow(e).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t)
			throws T {
		throw (T) t;
	}
}
