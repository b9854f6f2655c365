/*
 * Applies a language picked in the list shown by LanguageSettings.showLanguageDialog. The context
 * must be a VerbList, whose state is saved before the switch. The chosen index is then kept in
 * memory and as setting "0", and the list is reloaded after the dialog closes.
 */
package com.rentalix.rvpd.data;

import android.content.Context;
import android.content.DialogInterface;

import com.rentalix.rvpd.VerbList;

final class LanguageChoiceListener implements DialogInterface.OnClickListener {

    final Context context;

    LanguageChoiceListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        ((VerbList) context).saveState();
        LanguageSettings.language = which;
        SettingsStore.setSetting("0", which);

        dialog.dismiss();
        ((VerbList) context).reloadVerbs();
    }
}
