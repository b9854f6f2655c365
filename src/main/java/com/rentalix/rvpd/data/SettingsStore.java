/*
 * Saves and loads settings as XML property files in the app's private storage, one file per file
 * key: "s" holds the general settings and FavoritesStore uses the others. The static context must
 * be set before any call, since every read and write opens files through it. Values are stored as
 * strings, and getSetting turns them back into the type of the default it is given. Every call
 * reads the whole file again.
 */
package com.rentalix.rvpd.data;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class SettingsStore {

    public static Context context = null;

    public static Object getSetting(String key, Object defaultValue) {

        Object result;

        try {

            Properties settings = loadProperties("s");

            if (!settings.isEmpty()) {
                String setting = settings.getProperty(key);

                settings.clear();

                // The default's type picks the parse. With a default of false, a stored "true"
                // gives Boolean.TRUE. A stored non-number for an Integer default throws, so the
                // catch returns the default.
                if (defaultValue instanceof Integer)
                    result = setting == null ? defaultValue : Integer.parseInt(setting);
                else if (defaultValue instanceof Boolean)
                    result = setting == null ? defaultValue : Boolean.parseBoolean(setting);
                else
                    result = setting == null ? defaultValue : setting;

                return result;
            }
        } catch (Exception ex) {
            Log.d("SettingsHelper", "Failed to get setting with Key: " + key);
        }

        return defaultValue;
    }

    protected static synchronized Properties loadProperties(String fileKey) {

        Properties tableOfSettings = new Properties();

        try (FileInputStream fis = context.openFileInput(fileKey)) {
            tableOfSettings.loadFromXML(fis);
        } catch (Exception ex) {
            Log.d("SettingsHelper", "Failed to get storage file: " + fileKey);

            // A missing or unreadable file is replaced by an empty one, so the next load finds a
            // file.
            saveProperties(tableOfSettings, fileKey);
        }

        return tableOfSettings;
    }

    protected static void removeSetting(String fileKey, String key) {
        Properties properties = loadProperties(fileKey);

        if (properties.containsKey(key)) {
            properties.remove(key);

            saveProperties(properties, fileKey);
        }
    }

    protected static synchronized void saveProperties(Properties settings, String fileKey) {

        try (FileOutputStream fos = context.openFileOutput(fileKey, Context.MODE_PRIVATE)) {
            settings.storeToXML(fos, null, "UTF8");

            fos.flush();

            // The caller's table is emptied after writing, so the caller must not read it again.
            settings.clear();
        } catch (Exception ex) {
            Log.d("SettingsHelper", "Failed to save storage file: " + fileKey + " - " + ex.getMessage());
        }
    }

    public static void setSetting(String key, Object value) {
        saveSetting("s", key, value);
    }

    protected static void saveSetting(String fileKey, String key, Object value) {

        try {

            Properties settings = loadProperties(fileKey);
            String stringValue = value.toString();

            // The sentinel stands in for a missing key, so a new key gets written. An unchanged
            // value causes no rewrite; for example, saving true over a stored "true" writes
            // nothing.
            if (settings.getProperty(key, "#999999999#").compareTo(stringValue) != 0) {
                settings.setProperty(key, stringValue);

                saveProperties(settings, fileKey);
            }

        } catch (Exception ex) {
            Log.d("SettingsHelper", "Failed to save setting with Key: " + key + " - " + ex.getMessage());
        }
    }
}
