package com.ralnora.supercodes.utils;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.ralnora.supercodes.R;

import java.util.Map;
import java.util.UUID;

public class PreferencesProvider extends ContentProvider {

    /**
     * The single code the matcher returns for any two-segment path; every other URI makes delete,
     * insert and query throw.
     */
    private static final int ONLY_ROW = 1 << 16;
    public static Uri baseUri;
    public static String authority;
    private static UriMatcher uriMatcher;

    /**
     * Returns a new, lightweight wrapper on each call; it holds only the given context.
     */
    public static MultiProcessSharedPreferences getPreferences(Context context) {
        return new MultiProcessSharedPreferences(context);
    }

    private static Uri buildUri(Context context, String key, String type) {
        if (baseUri == null) {
            initialize(context);
        }
        return baseUri.buildUpon().appendPath(key).appendPath(type).build();
    }

    private static void initialize(Context context) {
        authority = context.getString(R.string.multiprocess_preferences_authority);
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(authority, "*/*", ONLY_ROW);
        baseUri = Uri.parse("content://" + authority);
    }

    public static class MultiProcessSharedPreferences {

        final String logTag = "LockMeOut.PreferencesProvider.MultiProcessSharedPreferences";
        private Context context;

        private MultiProcessSharedPreferences(Context context) {
            this.context = context;
        }


        public Editor edit() {
            return new Editor(context);
        }

        public String getString(String key, String defaultValue) {
            // The cursor may be null if the provider cannot be reached; readString then returns
            // the default.
            Cursor cursor = context.getContentResolver().query(buildUri(context, key, "string"), null, null, null, null);
            return readString(cursor, defaultValue);
        }

        public boolean getBoolean(String key, boolean defaultValue) {
            Cursor cursor = context.getContentResolver().query(buildUri(context, key, "boolean"), null, null, null, null);
            return readBoolean(cursor, defaultValue);
        }
    }

    public static class Editor {

        final String logTag = "LockMeOut.PreferencesProvider.Editor";
        Context context;
        private ContentValues values;

        private Editor(Context context) {
            values = new ContentValues();
            AppHelper.log(logTag, UUID.randomUUID().toString() + " unique context?");
            this.context = context;
        }

        public Editor putString(String key, String value) {
            // A later put with the same key replaces the earlier value until commit sends them.
            values.put(key, value);
            return this;
        }

        public Editor putBoolean(String key, boolean value) {
            values.put(key, value);
            return this;
        }

        public void commit() {
            // The path only has to match the two-segment pattern, because insert takes keys and
            // values from the ContentValues and ignores the URI path. An empty editor still sends
            // one insert.
            context.getContentResolver().insert(buildUri(context, "key", "type"), values);
            values.clear();
        }
    }

    /**
     * Both a null cursor and an empty cursor, which query returns when the key is absent, give the
     * default. The cursor is closed whenever it is non-null.
     */
    private static String readString(Cursor cursor, String defaultValue) {
        if (cursor == null) {
            return defaultValue;
        }
        String result = defaultValue;
        if (cursor.moveToFirst()) {
            result = cursor.getString(0);
        }
        cursor.close();
        return result;
    }

    private static boolean readBoolean(Cursor cursor, boolean defaultValue) {
        if (cursor == null) {
            return defaultValue;
        }
        boolean result = defaultValue;
        if (cursor.moveToFirst()) {
            // query encodes booleans as 1 or 0, so any positive int maps back to true.
            result = cursor.getInt(0) > 0;
        }
        cursor.close();
        return result;
    }

    @Override
    public int delete(Uri aUri, String aSelection, String[] aSelectionArgs) {
        // The key in the URI is not used; every stored preference is cleared, and the method
        // returns 0 no matter how many entries were removed.
        if (uriMatcher.match(aUri) != ONLY_ROW) {
            throw new IllegalArgumentException("Unsupported uri " + aUri);
        }

        PreferencesWrapper sp = new PreferencesWrapper(getContext().getApplicationContext(),
                PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()));
        sp.newEditor().clearAll().commit();

        return 0;
    }

    @Override
    public String getType(Uri aUri) {
        // Every URI gets the same single-item MIME type built from the authority.
        return "vnd.android.cursor.item/vnd." + authority + ".item";
    }

    @SuppressLint("NewApi")
    @Override
    public Uri insert(Uri aUri, ContentValues aValues) {
        if (uriMatcher.match(aUri) != ONLY_ROW) {
            throw new IllegalArgumentException("Unsupported uri " + aUri);
        }

        PreferencesWrapper sp = new PreferencesWrapper(getContext().getApplicationContext(),
                PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()));
        PreferencesWrapper.Editor spe = sp.newEditor();
        // Each entry is written by its runtime type, and a null value removes the key. An
        // unsupported type throws before spe.commit is reached.
        for (Map.Entry<String, Object> entry : aValues.valueSet()) {
            Object value = entry.getValue();
            String key = entry.getKey();

            AppHelper.log("LockMeOut.PreferencesProvider", "PreferencesProvider inserting key (" + key + ") into sharedPrefs " + "with value (" + value + ")");

            if (value == null) {
                spe.removeKey(key);
            } else if (value instanceof String) {
                spe.put(key, (String) value);
            } else if (value instanceof Boolean) {
                spe.put(key, ((Boolean) value).booleanValue());
            } else if (value instanceof Long) {
                spe.put(key, ((Long) value).longValue());
            } else if (value instanceof Integer) {
                spe.put(key, ((Integer) value).intValue());
            } else if (value instanceof Float) {
                spe.put(key, ((Float) value).floatValue());
            } else {
                throw new IllegalArgumentException("Unsupported type " + aUri);
            }
        }
        spe.commit();
        return null;
    }

    @Override
    public boolean onCreate() {
        // onCreate and buildUri can each be the first to run in a process; this check keeps
        // onCreate from initializing a second time once the matcher exists.
        if (uriMatcher == null) {
            initialize(getContext());
        }
        return true;
    }

    @Override
    public Cursor query(Uri aUri, String[] aProjection, String aSelection, String[] aSelectionArgs, String aSortOrder) {
        if (uriMatcher.match(aUri) != ONLY_ROW) {
            throw new IllegalArgumentException("Unsupported uri " + aUri);
        }

        String key = aUri.getPathSegments().get(0);
        String type = aUri.getPathSegments().get(1);

        // The only column is named after the key. For an absent key the cursor has no rows, which
        // the reading helpers treat as the default.
        MatrixCursor cursor = new MatrixCursor(new String[] {key});
        PreferencesWrapper preferences = new PreferencesWrapper(getContext().getApplicationContext(),
                PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()));

        if (!preferences.contains(key)) {
            return cursor;
        }

        MatrixCursor.RowBuilder builder = cursor.newRow();
        Object value = null;

        if ("string".equals(type)) {
            value = preferences.getString(key, null);
        } else if ("boolean".equals(type)) {
            // Booleans are stored in the cursor as 1 or 0, matching what readBoolean expects.
            value = preferences.getBoolean(key, false) ? 1 : 0;
        } else if ("long".equals(type)) {
            value = preferences.getLong(key, 0L);
        } else if ("integer".equals(type)) {
            value = preferences.getInt(key, 0);
        } else if ("float".equals(type)) {
            value = preferences.getFloat(key, 0.0F);
        } else if ("contains".equals(type)) {
            // "contains" yields 1 whenever the key exists, because absent keys already returned an
            // empty cursor above.
            value = 1;
        } else {
            throw new IllegalArgumentException("Unsupported type " + aUri);
        }

        builder.add(value);
        return cursor;
    }

    @Override
    public int update(Uri aUri, ContentValues aValues, String aSelection, String[] aSelectionArgs) {
        // All writes go through insert, so update is not supported.
        throw new UnsupportedOperationException();
    }
}
