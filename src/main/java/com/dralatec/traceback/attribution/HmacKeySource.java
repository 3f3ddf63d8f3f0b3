package com.dralatec.traceback.attribution;

/**
 * The source of a part of {@link UrlUtils}'s signing key. The key is hidden data that this tree does not hold:
 * it fails.
 */
final class HmacKeySource {
    private HmacKeySource() {
    }

    static String getKeyPart() {
        throw new IllegalStateException("the signing key is hidden data that this tree does not hold");
    }
}
