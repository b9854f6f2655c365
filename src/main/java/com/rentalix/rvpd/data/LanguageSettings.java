/*
 * Holds the language state shared by the data classes and shows the dialog that changes it.
 */
package com.rentalix.rvpd.data;

import android.app.AlertDialog;
import android.content.Context;

import com.rentalix.rvpd.R;

public class LanguageSettings {

    /**
     * When true, VerbsAdapter shows the Russian table and FavoritesStore uses its single Russian
     * file.
     */
    public static boolean russian = false;
    /**
     * Index of the chosen language. The dialog items are in order 0, 1, 2, matching the cases in
     * FavoritesStore and VerbsAdapter.
     */
    public static int language = 0;

    public static void showLanguageDialog(Context context) {
        AlertDialog.Builder languageDialogBuilder = new AlertDialog.Builder(context);

        languageDialogBuilder.setTitle(context.getString(R.string.language_search));

        CharSequence items[] = new CharSequence[]{
                context.getString(R.string.language_english_russian),
                context.getString(R.string.language_spanish_russian),
                context.getString(R.string.language_french_russian)
        };

        languageDialogBuilder.setSingleChoiceItems(items,
                LanguageSettings.language, new LanguageChoiceListener(context));

        languageDialogBuilder.create().show();
    }
}
