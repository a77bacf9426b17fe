/*
 * Wraps one SharedPreferences instance. Typed getters pass straight through with a default that
 * the caller chooses. newEditor starts a chained batch of puts and removals, and that batch
 * reaches storage only when commit is called. Nothing written through an Editor is visible to the
 * getters before its commit.
 */
package com.ralnora.supercodes.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SharedPreferences that PreferencesProvider reads and writes in its own process.
 */
public class PreferencesWrapper {

    private final SharedPreferences preferences;

    public PreferencesWrapper(Context context, SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public float getFloat(String key, float defaultValue) {
        return preferences.getFloat(key, defaultValue);
    }

    /**
     * Every call starts a fresh batch; an Editor dropped without commit leaves storage unchanged.
     */
    public Editor newEditor() {
        return new Editor(preferences.edit());
    }

    /**
     * Each put and removal returns this so a batch chains, e.g. newEditor().put("a",
     * 1).removeKey("b").commit().
     */
    public static class Editor {

        private final SharedPreferences.Editor editor;

        /**
         * Private, so an Editor can only come from newEditor and always wraps this wrapper's
         * preferences.
         */
        private Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public Editor put(String key, String value) {
            editor.putString(key, value);
            return this;
        }

        public Editor put(String key, boolean value) {
            editor.putBoolean(key, value);
            return this;
        }

        public Editor put(String key, long value) {
            editor.putLong(key, value);
            return this;
        }

        public Editor put(String key, int value) {
            editor.putInt(key, value);
            return this;
        }

        public Editor put(String key, float value) {
            editor.putFloat(key, value);
            return this;
        }

        public Editor removeKey(String key) {
            editor.remove(key);
            return this;
        }

        /**
         * SharedPreferences applies clear before the batch's puts at commit, whatever the call
         * order, so clearAll().put(k, v) still keeps k.
         */
        public Editor clearAll() {
            editor.clear();
            return this;
        }

        /**
         * commit writes synchronously before returning, so a getter called right afterwards sees
         * the new values.
         */
        public void commit() {
            editor.commit();
        }
    }
}
