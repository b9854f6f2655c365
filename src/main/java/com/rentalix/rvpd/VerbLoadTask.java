/*
 * Reloads the verb list after a mode change. onPreExecute shows the wait dialog and doInBackground
 * runs loadVerbs. The progress step then attaches the adapter if needed and calls populateList on
 * the main thread, and onPostExecute dismisses the dialog.
 */
package com.rentalix.rvpd;

import android.os.AsyncTask;

import com.rentalix.rvpd.data.WaitDialog;
import com.rentalix.rvpd.security.IntegrityGuard;

final class VerbLoadTask extends AsyncTask<Void, Void, Void> {

    final VerbList list;
    
	VerbLoadTask(VerbList list) {
	    IntegrityGuard.verifyAll();
		this.list = list;
	}

	@Override
    protected Void doInBackground(Void... params) {
        list.loadVerbs();
        publishProgress();
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        WaitDialog.showWait(list);
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
        if (list.getListAdapter() == null) {
	        list.setListAdapter(list.verbAdapter);
        }
        list.populateList();
    }

    @Override
    protected void onPostExecute(Void result) {
        WaitDialog.dismissWait();
        super.onPostExecute(result);
    }
}
