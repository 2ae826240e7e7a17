package com.misatix.android.get2cloudsx;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import java.util.Set;

/**
 * Static helpers of the file transfer screens: the app's one preferences file and the cloud
 * providers that the app offers.
 */
public class FileTransferActivity {

    // The provider codes offered for a new cloud. 2 is OneDrive, and 4 can never be the transfer
    // target.
    public static int[] CloudTypeChoices = {0, 1, 2, 3, 4};

    private static final int[] PROVIDER_NAMES = {R.string.dropbox, R.string.googleDrive,
            R.string.oneDrive, R.string.sftp, R.string.webdav};
    private static final int[] PROVIDER_IMAGES = {R.drawable.cloud_dropbox, R.drawable.cloud_googledrive,
            R.drawable.cloud_onedrive, R.drawable.cloud_sftp, R.drawable.cloud_webdav};

    public static String getCloudProviderName(Context context, int cloudProvider) {
        return context.getString(PROVIDER_NAMES[cloudProvider]);
    }

    // -1 is the app's own storage on this device.
    public static int getCloudProviderImage(int cloudProvider) {
        return cloudProvider < 0 ? R.drawable.cloud_g2c : PROVIDER_IMAGES[cloudProvider];
    }

    private static SharedPreferences getPrefs() {
        return App.getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    // A missing int reads as -1.
    public static int getSharedPreferencesInt(String key) {
        return getPrefs().getInt(key, -1);
    }

    public static void putSharedPreferencesInt(String key, int value) {
        getPrefs().edit().putInt(key, value).apply();
    }

    public static String getSharedPreferencesString(String key) {
        return getPrefs().getString(key, "");
    }

    public static void putSharedPreferencesString(String key, String value) {
        getPrefs().edit().putString(key, value).apply();
    }

    public static long getSharedPreferencesLong(String key) {
        return getPrefs().getLong(key, 0L);
    }

    public static void putSharedPreferencesLong(String key, long value) {
        getPrefs().edit().putLong(key, value).apply();
    }

    public static void removeSharedPreferences(String key) {
        getPrefs().edit().remove(key).apply();
    }

    // The value whatever type it was stored with, or null.
    public static Object getSharedPreferences(String key) {
        return getPrefs().getAll().get(key);
    }

    // Stores a value from getSharedPreferences under its own type. null removes the key.
    @SuppressWarnings("unchecked")
    public static void putSharedPreferences(String key, Object value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Set) {
            editor.putStringSet(key, (Set<String>) value);
        } else if (value != null) {
            editor.putString(key, (String) value);
        } else {
            editor.remove(key);
        }
        editor.apply();
    }

    // Marks each empty field with an error. True when none is empty.
    public static boolean isFilled(EditText... fields) {
        boolean filled = true;
        for (EditText field : fields) {
            if (field.getText().length() == 0) {
                field.setError(field.getContext().getString(R.string.required));
                filled = false;
            }
        }
        return filled;
    }
}
