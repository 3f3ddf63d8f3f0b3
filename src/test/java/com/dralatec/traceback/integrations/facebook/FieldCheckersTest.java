/*
 * Builds an ObjectField for each declared field of one Holder instance and asks each checker
 * whether it accepts that field. Fields of another type are rejected, and so are fields whose
 * value is null.
 */
package com.dralatec.traceback.integrations.facebook;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.ObjectFieldChecker;
import com.facebook.ads.NativeAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The checkers that pick a field of an ad by its type, and skip other and empty fields.
 */
@RunWith(RobolectricTestRunner.class)
public class FieldCheckersTest {

    /**
     * The empty fields are left null, and nativeAd is also null; other, text and uri hold values.
     */
    static class Holder {
        NativeAd nativeAd;
        Object other = new Object();
        String emptyText;
        String text = "text";
        Uri emptyUri;
        Uri uri = Uri.parse("http://localhost/ad");
    }

    private final Holder holder = new Holder();

    /**
     * Pairs the shared holder instance with its declared field of that name. getDeclaredField also
     * reaches these package-private fields.
     */
    private ObjectField field(String name) throws Exception {
        return new ObjectField(holder, Holder.class.getDeclaredField(name));
    }

    @Test
    public void nativeAdCheckerTakesNativeAdFieldsOnly() throws Exception {
        ObjectFieldChecker checker = new NativeAdFieldChecker(null);
        // nativeAd is null yet accepted, so this checker decides by the field's declared type
        // rather than its value.
        assertTrue(checker.check(field("nativeAd")));
        assertFalse(checker.check(field("other")));
    }

    @Test
    public void uriCheckerSkipsOtherAndEmptyFields() throws Exception {
        ObjectFieldChecker checker = new UriFieldChecker(null);
        assertFalse(checker.check(field("other")));
        // A Uri field left null is rejected just as a field of another type is.
        assertFalse(checker.check(field("emptyUri")));
    }

    @Test
    public void stringCheckersSkipOtherAndEmptyFields() throws Exception {
        ObjectFieldChecker filter = new StringFilterChecker(null);
        assertFalse(filter.check(field("other")));
        // A null String field is rejected as well as a non-String one.
        assertFalse(filter.check(field("emptyText")));

        ObjectFieldChecker prefix = new StringPrefixChecker(null);
        assertFalse(prefix.check(field("other")));
        // The prefix checker rejects the same two fields.
        assertFalse(prefix.check(field("emptyText")));
    }
}
