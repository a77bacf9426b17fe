/*
 * Static helpers called from the screens: thin wrappers over android.util.Log and a long Snackbar,
 * an ACTION_SENDTO intent built from the contact_email string resource, a SHA-256 hex digest, and
 * two integrity scores. Each score is 2 or 0 and reads only the running app's own ApplicationInfo
 * or PackageManager, so the two are independent and a caller can add them: a copy that is both
 * non-debuggable and store-installed scores 4.
 */
package com.ralnora.supercodes.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.ralnora.supercodes.R;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Static helpers shared by the screens: logging, snackbars, the contact email, hashing and the
 * two checks of the installed copy.
 */
public class AppHelper {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void showSnackbar(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Opens the user's email app with the developer's address filled in.
     */
    public static void openContact(Context context) {
        // The mailto: scheme limits ACTION_SENDTO to apps that handle email; when no app handles
        // it, startActivity throws ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.contact_email)));
        context.startActivity(intent);
    }

    /**
     * Lowercase hex SHA-256 of the UTF-8 bytes of text.
     */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x pads each byte to two digits and prints the signed byte as unsigned hex, so
                // a byte of -1 becomes "ff" and 10 becomes "0a"; the 32-byte digest always yields
                // 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this checked exception is wrapped in an
            // unchecked one instead of being declared to callers.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 2 when the installed copy is not a debuggable build, else 0.
     */
    public static int getFirstVerificationScore(Context context) {
        // Masks only the FLAG_DEBUGGABLE bit, so other flags in the same word never change the
        // score.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0 ? 2 : 0;
    }

    /**
     * 2 when the Play Store installed this copy, else 0.
     */
    public static int getSecondVerificationScore(Context context) {
        // The installer name is null when none is recorded; calling equals on the constant keeps
        // that null from throwing and scores it 0.
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return "com.android.vending".equals(installer) ? 2 : 0;
    }
}
