/*
 * Carries typed preference changes to one SharedPreferences file through a content provider call.
 * Changes tags each key with a type prefix inside a Bundle, and save passes that Bundle to
 * ContentResolver.call with the put method. The provider's call strips the prefixes and writes
 * every entry in one editor commit. The call method is the provider's only working entry point; it
 * exposes no rows.
 */
package org.zalbenix.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public final class SettingsProvider extends ContentProvider {
    static final String AUTHORITY = "org.zalbenix.android.settings";
    static final String PREFERENCES = "launcher-settings";

    private static final String PUT = "put";
    private static final String INT = "int:";
    private static final String BOOLEAN = "boolean:";
    private static final String STRING = "string:";
    private static final String REMOVE = "remove:";

    /**
     * Edits pile up here and nothing is written until save; each method returns this so edits can
     * chain, e.g. putInt("size", 4) stores the entry int:size = 4.
     */
    static final class Changes {
        final Bundle bundle = new Bundle();

        Changes putInt(String key, int value) {
            bundle.putInt(INT + key, value);
            return this;
        }

        Changes putBoolean(String key, boolean value) {
            bundle.putBoolean(BOOLEAN + key, value);
            return this;
        }

        Changes putString(String key, String value) {
            // A null string turns into a removal, so the stored key is deleted instead of being
            // set to null.
            if (value == null) return remove(key);
            bundle.putString(STRING + key, value);
            return this;
        }

        Changes remove(String key) {
            bundle.putBoolean(REMOVE + key, true);
            return this;
        }

        void save(Context context) {
            try {
                context.getContentResolver().call(AUTHORITY, PUT, null, bundle);
            } catch (RuntimeException e) {
                Log.w("ZalbeNix", "Cannot save the settings", e);
            }
        }
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Any other method, missing extras or an absent context returns null and leaves the
        // preferences untouched.
        if (!PUT.equals(method) || extras == null || getContext() == null) return null;
        SharedPreferences.Editor editor = getContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        // The prefix picks the typed put and is stripped first, so int:size becomes the int
        // preference size; keys with no known prefix are skipped.
        for (String key : extras.keySet()) {
            if (key.startsWith(INT)) {
                editor.putInt(key.substring(INT.length()), extras.getInt(key));
            } else if (key.startsWith(BOOLEAN)) {
                editor.putBoolean(key.substring(BOOLEAN.length()), extras.getBoolean(key));
            } else if (key.startsWith(STRING)) {
                editor.putString(key.substring(STRING.length()), extras.getString(key));
            } else if (key.startsWith(REMOVE)) {
                editor.remove(key.substring(REMOVE.length()));
            }
        }
        // commit writes synchronously, so the file holds the changes before call returns; the
        // non-null EMPTY bundle marks success.
        editor.commit();
        return Bundle.EMPTY;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // Queries and type lookups return null and the three write operations throw, leaving call
        // as the only route in.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] args) {
        throw new UnsupportedOperationException();
    }
}
