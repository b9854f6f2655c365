/*
 * Runs the first setup of a VerbList. doInBackground wires the list and search listeners, reads
 * the stored language settings and the favorites mode, and loads the verbs. It then publishes
 * progress so that onProgressUpdate can attach the adapter, build the keyboard, search and scroll
 * helpers, and call populateList. onPostExecute stops the start animation and then either swaps
 * the start view for the verb list and sets list.ready, or shows a general error message. Both
 * phases set the shared errors flag, so a throw in either one ends on the error screen.
 */
package com.rentalix.rvpd;

import android.os.AsyncTask;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.rentalix.rvpd.alphascroll.AlphaScroller;
import com.rentalix.rvpd.alphascroll.EditKeyboardView;
import com.rentalix.rvpd.alphascroll.SearchFieldController;
import com.rentalix.rvpd.data.FavoritesStore;
import com.rentalix.rvpd.data.LanguageSettings;
import com.rentalix.rvpd.data.SettingsStore;
import com.rentalix.rvpd.data.WaitDialog;

class InitTask extends AsyncTask<Void, Void, Boolean> {

    final VerbList list;
    /**
     * Set by either catch block. onPostExecute checks it besides the returned result, because a
     * throw in onProgressUpdate can't change the value that doInBackground already returned.
     */
    private boolean errors = false;
	
	public InitTask(VerbList list) {
	    this.list = list;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
	    // Stays false unless every step through publishProgress finishes without throwing.
	    boolean everythingOK = false;
        try {
            list.getListView().setItemsCanFocus(true);
            list.getListView().setScrollingCacheEnabled(false);
            list.getListView().setTextFilterEnabled(false);
            list.getListView().setOnTouchListener(list);
            list.getListView().setOnItemLongClickListener(list);

            list.searchBox = (EditText) list.findViewById(R.id.editor);
            list.searchBox.addTextChangedListener(list);
            
            // Reads stored setting "0", passing the language that VerbList.onCreate picked from
            // the device locale as the second argument.
            LanguageSettings.language =
                    (Integer)SettingsStore.getSetting(
                            "0",
                            LanguageSettings.language);
            // Key "1" is the same key that VerbList.saveState writes LanguageSettings.russian to,
            // so the flag is restored across runs.
            LanguageSettings.russian =
                    (Boolean)SettingsStore.getSetting(
                            "1",
                            Boolean.FALSE);
            list.favoritesOnly = FavoritesStore.isFavoritesOnly();
    
            list.findViewById(R.id.mode_language_search).setOnTouchListener(list);
            list.findViewById(R.id.mode_favorites).setOnTouchListener(list);
            list.findViewById(R.id.settings).setOnTouchListener(list);
    
            list.loadVerbs();
            // publishProgress hands control to onProgressUpdate, so the adapter and helper setup
            // only runs after loadVerbs has returned without throwing.
            publishProgress();
            everythingOK = true;
        } catch (Exception ex) {
            Log.e("VerbList", "Error initialising application.", ex);
            errors = true;
        }
	    return Boolean.valueOf(everythingOK);
	}

    @Override
    protected void onPostExecute(Boolean result) {
        WaitDialog.animateProgress(list.findViewById(R.id.start), false);
        // result is false when doInBackground threw, and errors also covers a throw in
        // onProgressUpdate.
        if (!result || errors) {
            list.findViewById(R.id.progress_control).setVisibility(View.GONE);
            String msg = list.getResources().getString(R.string.error_general);
            TextView tv = (TextView) list.findViewById(R.id.progress_message);
            tv.setText(msg);
            tv.setTextSize(20);
            // Turns any email address in the error string into a tappable link.
            Linkify.addLinks(tv, Linkify.EMAIL_ADDRESSES);
        } else {
            list.findViewById(R.id.start).setVisibility(View.GONE);
            list.findViewById(R.id.verb_list).setVisibility(View.VISIBLE);
            // VerbList's pause, restart, back-key and save paths use keyboardHelper and
            // verbAdapter only once this is true.
            list.ready = true;
            Log.d("VerbList", "Application Initialized.");
        }
        super.onPostExecute(result);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        try {
            super.onProgressUpdate(values);
            // Only the first load attaches the adapter; later reloads keep the same one.
            if (list.getListAdapter() == null) {
                list.setListAdapter(list.verbAdapter);
            }
            
            // The helpers are built here on the main thread, before populateList. populateList
            // uses keyboardHelper, alphaScroller and, through filterVerbs, searchController.
            list.getWindow()
                    .setSoftInputMode(
                            WindowManager
                                    .LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            list.keyboardHelper = new EditKeyboardView(list
                    .findViewById(R.id.keyboard), list.searchBox,
                    LanguageSettings.russian, LanguageSettings.language);
            list.searchController = new SearchFieldController(list.searchBox,
                    list.keyboardHelper);
            list.alphaScroller = new AlphaScroller(list.getWindow(), 
                    list.getListView());
            list.populateList();
        } catch (Exception e) {
            Log.e("VerbList", "Error initialising application.", e);
            errors = true;
        }
    }
}
