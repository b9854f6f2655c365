/*
 * Keeps the user's favorite verb keys in a properties file chosen by the current language mode.
 * Each key is stored with an empty value, so only its presence counts. Lookups and saves go
 * through SettingsStore and reread or rewrite the file on each call, and keys starting with
 * VerbsAdapter.UNKNOWN_ID are never written. The favorites-only flag is kept separately, as
 * setting "8" of the general settings.
 */
package com.rentalix.rvpd.data;

import java.util.ArrayList;
import java.util.Properties;

public class FavoritesStore {

    public static boolean isFavoritesOnly() {
        // The cast holds because getSetting parses a stored value as Boolean when the default is a
        // Boolean.
        return (Boolean) SettingsStore.getSetting("8", false);
    }

    public static boolean isFavorite(String favoriteKey) {

        Properties keys = SettingsStore.loadProperties(currentFileKey());

        return keys.containsKey(favoriteKey);
    }

    public static void setFavorite(String favoriteKey, boolean favorite) {

        if (favorite) {
            // Keys starting with UNKNOWN_ID are never stored.
            if (!favoriteKey.startsWith(VerbsAdapter.UNKNOWN_ID)) {
                SettingsStore.saveSetting(currentFileKey(), favoriteKey, "");
            }
        } else {
            SettingsStore.removeSetting(currentFileKey(), favoriteKey);
        }
    }

    /**
     * Russian mode uses one file whatever the language. Otherwise each language has its own file,
     * and unknown indexes share the file of language 0. For example, language 1 outside Russian
     * mode gives "fs".
     */
    private static String currentFileKey() {
        String suffix;

        if (LanguageSettings.russian) {
            suffix = "fr";
        } else {

            switch (LanguageSettings.language) {
                case 0:
                    suffix = "fe";
                    break;
                case 1:
                    suffix = "fs";
                    break;
                case 2:
                    suffix = "ff";
                    break;
                default:
                    suffix = "fe";
            }
        }

        return suffix;
    }

    public static ArrayList<String> loadFavorites() {

        ArrayList<String> favoriteKeys = new ArrayList<>();

        Properties favorites = SettingsStore.loadProperties(currentFileKey());

        for (Object key : favorites.keySet())
            favoriteKeys.add((String) key);

        favorites.clear();

        return favoriteKeys;
    }

    /**
     * The whole file is replaced, so any stored key missing from the list is dropped.
     */
    public static void saveFavorites(ArrayList<String> keysToSave) {

        Properties favorites = new Properties();

        for (String key : keysToSave)
            if (!key.startsWith(VerbsAdapter.UNKNOWN_ID)) {
                favorites.setProperty(key, "");
            }

        SettingsStore.saveProperties(favorites, currentFileKey());
    }

    public static void setFavoritesOnly(Boolean value) {
        SettingsStore.setSetting("8", value);
    }
}
