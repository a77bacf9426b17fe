/*
 * Exercises PreferencesProvider both through its preferences wrapper and through the raw
 * ContentResolver under Robolectric. Values written by the wrapper's editor must be read back,
 * inserts and deletes sent straight to the provider must show in the wrapper's reads, and
 * malformed URIs, unknown types and unstorable values must be refused with
 * IllegalArgumentException.
 */
package com.ralnora.supercodes.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    /**
     * The path has the key-and-type shape, but insert and delete here act on the ContentValues'
     * keys or on all entries, so "key" and "type" name no stored preference.
     */
    private final Uri anyKey = Uri.parse("content://com.ralnora.supercodes.preferences/key/type");

    @Test
    public void editorWritesAreReadBackByKeyAndType() {
        PreferencesProvider.getPreferences(context).edit().putString("email", "dev@example.com").putBoolean("agreed", true).commit();
        PreferencesProvider.MultiProcessSharedPreferences preferences = PreferencesProvider.getPreferences(context);
        assertEquals("dev@example.com", preferences.getString("email", "none"));
        assertTrue(preferences.getBoolean("agreed", false));
        // Keys never written give back the default passed in, for strings and booleans alike.
        assertEquals("none", preferences.getString("absent", "none"));
        assertTrue(preferences.getBoolean("absent", true));
    }

    @Test
    public void nullValueRemovesAKeyAndDeleteClearsAll() {
        PreferencesProvider.MultiProcessSharedPreferences preferences = PreferencesProvider.getPreferences(context);
        preferences.edit().putString("email", "dev@example.com").putBoolean("agreed", true).commit();
        ContentValues remove = new ContentValues();
        remove.putNull("email");
        // A null value removes only that key, and the boolean written in the same edit stays.
        resolver.insert(anyKey, remove);
        assertEquals("none", preferences.getString("email", "none"));
        assertTrue(preferences.getBoolean("agreed", false));

        // A delete with no selection empties the store, so "agreed" falls back to its default.
        resolver.delete(anyKey, null, null);
        assertFalse(preferences.getBoolean("agreed", false));
    }

    @Test
    public void unknownUriOrTypeIsRefused() {
        PreferencesProvider.MultiProcessSharedPreferences preferences = PreferencesProvider.getPreferences(context);
        preferences.edit().putString("email", "dev@example.com").commit();
        assertThrows(IllegalArgumentException.class,
                () -> resolver.query(Uri.parse("content://com.ralnora.supercodes.preferences/email"), null, null, null, null));
        assertThrows(IllegalArgumentException.class,
                () -> resolver.query(Uri.parse("content://com.ralnora.supercodes.preferences/email/double"), null, null, null, null));
        // A value of a type it can't store fails the whole batch.
        ContentValues values = new ContentValues();
        values.put("email", "other@example.com");
        values.put("bytes", new byte[]{1});
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(anyKey, values));
        // The string in the refused batch was not written either, so the old email is still there.
        assertEquals("dev@example.com", preferences.getString("email", "none"));
    }
}
