package com.dralatec.traceback.attribution;

import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.View;
import android.widget.AbsListView;
import android.widget.VideoView;

import com.dralatec.traceback.FieldDefinition;
import com.dralatec.traceback.FieldDefinitionBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * This class allows you to search the fields of various views to find the listeners that were
 * registered on that view's fields by the APP.
 */
public final class ListenerReflector {

    /**
     * caching the hit rect between calls to isGloballyVisible()
     */
    private Rect hitRect = new Rect();

    /**
     * Used for looking up listeners.
     */
    private Field onClickField;
    private Field onTouchField;
    private Field listenerInfoField;
    private Field scrollListenerField;

    /**
     * Used to keep the instance of lists that are re-used in the calls.
     */
    private List<Field> cachedFields;
    private FieldSearchDefinition cachedDefinition;
    private FieldFilter definitionFilter;

    /**
     * Allows you to define the field to search for by type and to add additional filters.
     */
    class FieldFilter {
        private FieldDefinition definition;
        private int skipCount;

        public final void setDefinition(FieldDefinition definition) {
            this.definition = definition;
            // Resets the skip counter from the new definition. A filter reused without this call
            // would carry over the count left by the previous search.
            skipCount = this.definition.getSkipFields();
        }

        public final FieldDefinition getDefinition() {
            return definition;
        }

        public boolean matchesField(Field f) {
            // Every bit in the include mask must be present on the field, while any single bit
            // from the exclude mask rejects it. A null definition matches nothing.
            if (definition == null ||
                    ((f.getModifiers() & definition.getModifiersToInclude())
                            != definition.getModifiersToInclude()) ||
                    ((f.getModifiers() & definition.getModifiersToExclude()) != 0) ||
                    (definition.getTypesToIgnore().contains(f.getType())) ||
                    (definition.shouldSearchForExactType() ?
                            !f.getType().equals(definition.getTypeToFind()) :
                            !definition.getTypeToFind().isAssignableFrom(f.getType()))) {
                return false;
            }
            // Skipping is counted down across calls on this instance, so setDefinition must run
            // before each search to reset it. With a skip count of 2, the first two fields that
            // pass the checks are rejected and the third is accepted.
            if (skipCount == 0) {
                return true;
            } else {
                skipCount--;
                return false;
            }
        }
    }

    /**
     * Use the returned definition builder to prepare the filter:
     */
    public static FieldDefinitionBuilder newDefinitionBuilder() {
        return new FieldSearchDefinition.Builder();
    }

    /**
     * Use this method to check if the view is visible at this time.
     *
     * @param view View to check.
     * @return true if the view is visible
     */
    public final boolean isGloballyVisible(View view) {
        // getHitRect only seeds the rect. getGlobalVisibleRect overwrites it and returns true if
        // any part of the view is currently visible on screen.
        view.getHitRect(hitRect);
        return view.getGlobalVisibleRect(hitRect);
    }


    /**
     * Gets the On Click listener for this view if there is one.
     *
     * @param view View to check
     * @return OnClickListener for the view.
     */
    public final View.OnClickListener getOnClickListener(View view) {
        View.OnClickListener result = null;
        try {

            // note: on some views, the onClick method is on the view, on some its
            // in a ListenerInfo instance, so we have to look in both
            Class clazz = View.class;
            Object obj = view;
            // When a ListenerInfo object exists, the listener is read from it instead of from the
            // view itself.
            Object listenerInfo = getListenerInfo(view);
            if (listenerInfo != null) {
                clazz = listenerInfo.getClass();
                obj = listenerInfo;
            }
            // This lock on UrlUtils.class is shared by every lazy Field lookup and search in this
            // class, so they never run at the same time.
            synchronized (UrlUtils.class) {
                // The Field is resolved once, against whichever class was seen on the first call,
                // and the same Field is reused for every later view.
                if (onClickField == null) {
                    /**
                     *  Cache fields on the first usage:
                     */
                    onClickField = clazz.getDeclaredField(
                            decodeString(new int[]{1531638484, -1783150445, 1342911875, 1544836529, -60283631, 108761934, -1629205206, -301251918}, 16).intern());
                    onClickField.setAccessible(true);
                }
            }
            /**
             * On Click Listener can be set on this object...
             */
            result = (View.OnClickListener) onClickField.get(obj);
        } catch (Exception ignored) {
            /**
             * These exceptions are okay, this leads to a sensible default.
             */
        }
        return result;
    }

    /**
     * Gets the On Touch listener for this view if there is one.
     *
     * @param view View to check
     * @return OnTouchListener for the view.
     */
    public final View.OnTouchListener getOnTouchListener(View view) {
        View.OnTouchListener result = null;
        try {
            // note: on some views, the onTouch method is on the view, on some its
            // in a ListenerInfo instance, so we have to look in both
            Class clazz = View.class;
            Object obj = view;
            Object listenerInfo = getListenerInfo(view);
            if (listenerInfo != null) {
                clazz = listenerInfo.getClass();
                obj = listenerInfo;
            }
            synchronized (UrlUtils.class) {
                if (onTouchField == null) {
                    onTouchField = clazz.getDeclaredField(
                            decodeString(new int[]{702424440, -105511647, -1402825724, -950723350, -60283631, 108761934, -1629205206, -301251918}, 16).intern());
                    onTouchField.setAccessible(true);
                }
            }
            result = (View.OnTouchListener) onTouchField.get(obj);

        } catch (Exception ignored) {
            /**
             * Ignore any problems, we'll return null instead.
             */
        }
        return result;
    }

    /**
     * The method getListenerInfo is used to get the View.ListenerInfo for a view,
     * which holds the registered listeners after API level 14. This can be used
     * to detect the presence (or lack) of a registered listener.
     *
     * @param view The View to inspect.
     * @return The listener Info or null if there isn't one yet.
     */
    private Object getListenerInfo(View view) {
        try {
            // Only above API level 14 is a ListenerInfo looked up. Otherwise null is returned and
            // the callers read the listener from the View directly.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                synchronized (UrlUtils.class) {
                    if (listenerInfoField == null) {
                        listenerInfoField = View.class.getDeclaredField(
                                decodeString(new int[]{919104864, 1338185853, 1167525380, -1617333585, 1140329935, 1617696357, 239767940, -1637305734}, 13).intern());
                        listenerInfoField.setAccessible(true);
                    }
                }
                // This can be null until the view has had a listener registered, and callers then
                // fall back to the view itself.
                return listenerInfoField.get(view);
            }
        } catch (Exception ignored) {
            /**
             * Ignore any problems, we'll return null instead.
             */
        }
        return null;
    }

    /**
     * Finds the field that holds the {@link android.media.MediaPlayer.OnCompletionListener} and,
     * if one is found, saves it inside a {@link ChainedCompletionListener} together with the given listener.
     */
    public final void wrapOnCompletionListener(Class ownerClass, Object originalObject, MediaPlayer.OnCompletionListener listener) {
        try {
            // No modifiers are required and final fields are excluded. The superclass search is
            // turned on, but with a level limit of 0 no superclass is ever visited, so only the
            // class's own declared and public fields are checked. The first field assignable to
            // the listener type is taken.
            Field found = findFieldWithDefinition(ownerClass, MediaPlayer.OnCompletionListener.class, 0, true, 0, Modifier.FINAL, false, 0);
            if (found != null) {
                MediaPlayer.OnCompletionListener ownerListener = (MediaPlayer.OnCompletionListener) found.get(originalObject);
                // With no listener registered, nothing is wrapped and the field stays null.
                if (ownerListener != null) {
                    // An already wrapped listener is left as it is, so repeated calls don't nest
                    // one chain inside another.
                    if (!(ownerListener instanceof ChainedCompletionListener)) {
                        found.set(originalObject, new ChainedCompletionListener(ownerListener, listener));
                    }
                }
            }
        } catch (Exception e) {
            // Failures are only logged and never rethrown to the caller.
            TraceLogger.logError(decodeString(new int[]{479855459, 609258193, 55261454, -624730770, -784130713, -1924835521, -1504276949, -1749051945, -1247060124, -1773061944}, 18).intern(),
                    decodeString(new int[]{-687478939, -1084223487, 1756730998, -1215532388, -383269781, -2053139490, 212842877, -885614074, 315332496, 1537632666, -1105057638, 26288203, -816718403, -256569442, -65028803, 2330666, 1267267064, 803639035, 1167525380, -1617333585, -971828818, -819342395}, 41).intern(), e, false);
        }
    }

    /**
     * Finds the field that holds the {@link android.media.MediaPlayer.OnPreparedListener} and,
     * if one is found, saves it inside a {@link ChainedOnPreparedListener} together with the given listener.
     */
    public final void wrapOnPreparedListener(View mediaPlayerView, MediaPlayer.OnPreparedListener listener) {
        try {
            // The search always runs on VideoView, whatever the runtime class of the given view
            // is.
            Field found = findFirstField(VideoView.class, new FieldSearchDefinition.Builder().setTypeToFind(MediaPlayer.OnPreparedListener.class).build());

            if (found != null) {
                MediaPlayer.OnPreparedListener ownerListener = (MediaPlayer.OnPreparedListener) found.get(mediaPlayerView);
                if (ownerListener != null) {
                    // An already chained listener is left alone, so repeated calls stay
                    // idempotent.
                    if (!(ownerListener instanceof ChainedOnPreparedListener)) {
                        found.set(mediaPlayerView, new ChainedOnPreparedListener(ownerListener, listener));
                    }
                }
            }
        } catch (Exception e) {
            TraceLogger.logError(decodeString(new int[]{479855459, 609258193, 55261454, -624730770, -784130713, -1924835521, -1504276949, -1749051945, -1247060124, -1773061944}, 18).intern(),
                    decodeString(new int[]{-687478939, -1084223487, 1756730998, -1215532388, -383269781, -2053139490, 212842877, -885614074, 315332496, 1537632666, 1539182032, -1290460760, 937778308, -1338367009, -1896886594, -1794327728, 616978977, 1241309959, -573443535, -508346461}, 39).intern(), e, false);
        }
    }

    /**
     * Gets the On Scroll listener for this list view if there is one.
     *
     */
    public final AbsListView.OnScrollListener getOnScrollListener(AbsListView listView) {
        AbsListView.OnScrollListener result = null;
        try {
            // A null Field means the lookup failed, and the result then stays null.
            Field f = getScrollListenerField();
            if (f != null) {
                result = (AbsListView.OnScrollListener) f.get(listView);
            }
        } catch (Exception ignored) {
            /**
             * These exceptions are okay, this leads to a sensible default.
             */
        }
        return result;
    }


    /**
     * Return the {@link java.lang.reflect.Field} instance that is holding the scroll listener on this listview.
     */
    public final Field getScrollListenerField() {
        Field result = null;
        try {
            synchronized (UrlUtils.class) {
                if (scrollListenerField == null) {
                    scrollListenerField = AbsListView.class.getDeclaredField(
                            decodeString(new int[]{1880128159, 773910508, 732834470, 25633887, 1726617467, -1164875982, 1167525380, -1617333585, -971828818, -819342395}, 17).intern());
                    scrollListenerField.setAccessible(true);
                }
            }
            result = scrollListenerField;
        } catch (Exception ignored) {
            // the field could not be found, null is returned
        }
        return result;
    }

    /**
     * Gets the first field in the class passed that has the type specified.
     *
     */
    public final <T> Field findFieldWithDefinition(Class context, Class<T> type, int includeModifiers,
                                                   boolean searchInSuperclass, int superLevelLimit, int modifiersToExclude,
                                                   boolean searchForExactType, int skipCount) {
        synchronized (UrlUtils.class) {
            // One definition object is reused and reconfigured on every call. Holding the lock
            // stops a concurrent caller from overwriting it in the middle of a search.
            if (cachedDefinition == null) {
                cachedDefinition = new FieldSearchDefinition();
            }
            cachedDefinition.configure(type, skipCount, searchForExactType, includeModifiers,
                    modifiersToExclude, searchInSuperclass, superLevelLimit);
            return findFirstField(context, cachedDefinition);
        }
    }

    /**
     * Using the field definition instance, searches the fields of the passed in class for the
     * first one that matches it.
     *
     */
    public final Field findFirstField(Class context, FieldDefinition definition) {
        synchronized (UrlUtils.class) {
            Field result = null;

            if (cachedFields == null) {
                cachedFields = new ArrayList<Field>();
            }
            // The shared list is cleared on every call, and only its first element is returned, so
            // callers never hold on to it.
            cachedFields.clear();
            collectFields(context, definition, cachedFields);
            if (!cachedFields.isEmpty()) {
                result = cachedFields.get(0);
            }
            return result;
        }
    }

    private void collectFields(Class context, FieldDefinition definition, List<Field> result) {
        synchronized (UrlUtils.class) {
            // using lock around to avoid re-using the definitionFilter instance unsafely
            if (definitionFilter == null) {
                definitionFilter = new FieldFilter();
            }
            // The shared filter is given its definition, and with it a fresh skip counter, right
            // before each search.
            definitionFilter.setDefinition(definition);
            collectMatchingFields(context, definitionFilter, result);
        }
    }

    /**
     * Finds the first declared field of the class whose type name starts with the given name,
     * ignoring case.
     */
    public final Field findFieldByTypeName(final Class context, final String typeNameToFind) {
        // This filter ignores any definition and skip count. Its getDefinition() is null, so only
        // the fields declared by the context class are searched. The comparison is a
        // case-insensitive prefix match on the full type name, so "java.lang" would match both
        // String and Integer fields.
        FieldFilter filter = new FieldFilter() {
            @Override
            public boolean matchesField(Field f) {
                return f.getType().getName().toLowerCase().startsWith(
                        typeNameToFind.toLowerCase());
            }
        };
        synchronized (UrlUtils.class) {
            Field result = null;
            if (cachedFields == null) {
                cachedFields = new ArrayList<Field>();
            }
            cachedFields.clear();
            collectMatchingFields(context, filter, cachedFields);
            if (!cachedFields.isEmpty()) {
                result = cachedFields.get(0);
            }
            return result;
        }
    }

    /**
     * Get a list of fields of the specified class that match the definition object
     * passed in.
     *
     * @param context    Class to search
     * @param definition Filter definition.
     * @return List of fields that match the filter. This will never be null. If no result
     * is found, it'll be an empty list.
     */
    public final List<Field> findFields(Class context, FieldDefinition definition) {
        // A new list is created for each call, so the caller owns it and can keep it.
        List<Field> result = new ArrayList<Field>();
        collectFields(context, definition, result);
        return result;
    }


    /**
     * Selects the fields of the context class that match the filter passed in and stores
     * the matches in result.
     */
    private static void collectMatchingFields(Class context, FieldFilter filter, List<Field> result) {
        // Every matching field is made accessible before it is added, so callers can read it
        // without further setup.
        for (Field f : getFieldsForDefinition(context, filter.getDefinition())) {
            if (filter.matchesField(f)) {
                /**
                 * Allow access to this field.
                 */
                f.setAccessible(true);
                result.add(f);
            }
        }
    }

    private static Field[] getFieldsForDefinition(Class context, FieldDefinition definition) {
        Field[] result;
        // A null definition means only the fields declared by the class itself are searched.
        if (definition == null) {
            result = context.getDeclaredFields();
        } else if (definition.shouldSearchInSuperclass()) {
            // use up-to-superclass fields if allowed by the definition
            result = getFieldsUpToSuperclass(context, definition.shouldSearchInSuperclass(),
                    definition.getSuperLevelLimit());
        } else {
            result = context.getDeclaredFields();
        }
        return result;
    }

    /**
     * Using reflection, collects the declared and public fields of the class and, if allowed,
     * of its superclasses up to superLevelLimit levels, and returns them in one array.
     */
    public static Field[] getFieldsUpToSuperclass(Class clazz, boolean searchInSuperclass,
                                                  int superLevelLimit) {
        // A public field declared by the class appears in both arrays, so the result can contain
        // duplicates.
        Field[] result = concatFields(clazz.getDeclaredFields(), clazz.getFields());
        if (!searchInSuperclass) {
            return result;
        }
        Class superClass = clazz.getSuperclass();
        int curLevel = 0;
        // With a limit of 0 no superclass is visited, and with a limit of 2 two superclasses are
        // added. A negative limit never equals the level counter, so the walk goes all the way up
        // to Object.
        while (superClass != null && curLevel != superLevelLimit) {
            result = concatFields(concatFields(result, superClass.getDeclaredFields()),
                    superClass.getFields());
            superClass = superClass.getSuperclass();
            curLevel++;
        }
        return result;
    }

    /**
     * Concatenates two Field arrays.
     */
    public static Field[] concatFields(Field[] first, Field[] second) {
        // Arrays of length 3 and 2 give a 5-slot array, with the second array's entries placed at
        // index 3 onward.
        Field[] r = new Field[first.length + second.length];
        System.arraycopy(first, 0, r, 0, first.length);
        System.arraycopy(second, 0, r, first.length, second.length);
        return r;
    }

    // Key used by decodeString().
    private static int[] sDecodeKey = new int[18];

    /**
     * Returns the value of the first static String field declared in the class that matches the
     * pattern, or null if there is none.
     */
    public static String findStringFieldValue(Class context, String onlyIfMatchesPattern) {
        return searchStringField(null, context, onlyIfMatchesPattern);
    }

    /**
     * Returns the value of the first String field declared in the instance's class that matches
     * the pattern, or null if there is none.
     */
    public static String findInstanceStringFieldValue(Object instance, String onlyIfMatchesPattern) {
        // The instance must not be null, because its class is read here.
        return searchStringField(instance, instance.getClass(), onlyIfMatchesPattern);
    }

    /**
     * A null instance reads only static fields. Reading a non-static field without an instance
     * throws, and that field is skipped.
     */
    private static String searchStringField(Object instance, Class clazz, String onlyIfMatchesPattern) {
        for (Field f : clazz.getDeclaredFields()) {
            if (f.getType().equals(String.class)) {
                f.setAccessible(true);
                try {
                    String curVal = (String) f.get(instance);
                    // The whole value must match the pattern, not just a part of it. The pattern
                    // is compiled again for each String field that is not null.
                    if (curVal != null && Pattern.compile(onlyIfMatchesPattern).matcher(curVal).matches()) {
                        return curVal;
                    }
                } catch (Exception ex) {
                    // fields that can't be read are skipped
                }
            }
        }
        return null;
    }

    private static String decodeString(int[] encodedBytes, int len) {
        char[] block = new char[4];
        // Each int holds two chars, high half first. The ints are consumed in pairs, so the input
        // length must be even. With 8 ints, 16 chars are decoded and len trims the result.
        char[] temp = new char[(encodedBytes.length << 1)];
        // The key is cloned so the cipher call cannot change the shared static key.
        int[] decodeKeys = sDecodeKey.clone();
        int i = 0;
        while (i < encodedBytes.length) {
            block[0] = (char) (encodedBytes[i] >> 16);
            block[1] = (char) encodedBytes[i];
            block[2] = (char) (encodedBytes[i + 1] >> 16);
            block[3] = (char) encodedBytes[i + 1];
            CharBlockCipher.encryptBlock(block, decodeKeys, false);
            temp[i << 1] = block[0];
            temp[(i << 1) + 1] = block[1];
            temp[(i << 1) + 2] = block[2];
            temp[(i << 1) + 3] = block[3];
            i += 2;
        }
        // len must not exceed twice the number of ints, or the String constructor throws.
        return new String(temp, 0, len);
    }
}
