package com.dralatec.traceback.attribution;

import android.media.MediaPlayer;

public final class ChainedCompletionListener implements MediaPlayer.OnCompletionListener {
    private static int sIndexA = 0;
    private static int sIndexB = 1;
    private static long sKeyLong = -3260247594662045271L;
    private static char[] sDecodeChars = new char[0];
    private MediaPlayer.OnCompletionListener first;
    private MediaPlayer.OnCompletionListener second;

    public ChainedCompletionListener(MediaPlayer.OnCompletionListener first, MediaPlayer.OnCompletionListener second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        int i = sIndexA + 25;
        sIndexB = i % 128;
        if (i % 2 == 0) {
        }
        try {
            this.second.onCompletion(mp);
        } catch (Exception e) {
            TraceLogger.logError(decodeChars(36, '\u2019', 0).intern(), decodeChars(33, '\u0000', 36).intern(), e, false);
        }
        if (this.first != null) {
            this.first.onCompletion(mp);
            int i2 = sIndexA + 115;
            sIndexB = i2 % 128;
        }
    }

    // Decodes an obfuscated string constant with an XOR key.
    private static String decodeChars(int length, char key, int offset) {
        char[] result = new char[length];
        int i = sIndexA + 53;
        sIndexB = i % 128;
        if (i % 2 == 0) {
        }
        for (int index = 0; index < length; index++) {
            result[index] = (char) (sDecodeChars[offset + index] ^ index * sKeyLong ^ key);
        }
        String s = new String(result);
        int i2 = sIndexA + 23;
        sIndexB = i2 % 128;
        if (i2 % 2 == 0) {
        }
        return s;
    }
}
