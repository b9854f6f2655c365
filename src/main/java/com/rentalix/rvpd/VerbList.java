/*
 * Shows the searchable verb list. onPostCreate starts InitTask, which loads the verbs through
 * loadVerbs and then calls populateList, and the mode buttons later reload through reloadVerbs and
 * VerbLoadTask. Typed text goes from onTextChanged to filterVerbs, which asks the adapter for a
 * prefix position, scrolls there, and marks the field invalid when nothing matches. A tap or long
 * press on a row loads that verb's tables and opens Conjugation with the id, favorite key and
 * formatted meaning as extras. The mode state lives in favoritesOnly and the static
 * LanguageSettings, and saveState writes it to SettingsStore together with the scroll position.
 */
package com.rentalix.rvpd;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rentalix.rvpd.alphascroll.AlphaScroller;
import com.rentalix.rvpd.alphascroll.EditKeyboardView;
import com.rentalix.rvpd.alphascroll.SearchFieldController;
import com.rentalix.rvpd.data.DialogHelper;
import com.rentalix.rvpd.data.FavoritesStore;
import com.rentalix.rvpd.data.LanguageSettings;
import com.rentalix.rvpd.data.ProcessKiller;
import com.rentalix.rvpd.data.SettingsStore;
import com.rentalix.rvpd.data.TableLoader;
import com.rentalix.rvpd.data.VerbsAdapter;
import com.rentalix.rvpd.data.WaitDialog;
import com.rentalix.rvpd.security.IntegrityGuard;

import java.io.IOException;
import java.util.Locale;

public class VerbList extends ListActivity implements TextWatcher, View.OnTouchListener,
		AdapterView.OnItemLongClickListener {

	// mode settings
	protected boolean favoritesOnly;

	// list controls
	protected VerbsAdapter verbAdapter;

	// search controls
	protected EditText searchBox;
	/**
	 * searchController, keyboardHelper and alphaScroller stay null until InitTask.onProgressUpdate
	 * builds them, and onDestroy nulls them again.
	 */
	protected SearchFieldController searchController;
	/**
	 * Created on the first -2 result while scrolling and reused after that; every other search
	 * outcome and every touch cancels it.
	 */
	private Toast hintToast;
	protected EditKeyboardView keyboardHelper;
	protected AlphaScroller alphaScroller;

	// position trackers
	private int savedPosition;
	/**
	 * savedPosition and savedOffset hold the first visible row and its top pixel offset for the
	 * non-russian list, stored under a key pair chosen by LanguageSettings.language; the
	 * savedRussian pair holds the same for the russian list under one fixed key pair.
	 */
	private int savedOffset;
	private int savedRussianPosition;
	private int savedRussianOffset;

	/**
	 * Set only by InitTask.onPostExecute after a clean start. While it is false, onCreate and
	 * onPostCreate do the layout and start-up work, and the pause, restart, back-key and save
	 * paths leave the helpers alone.
	 */
	protected boolean ready = false;

	// /////////////////////////////////////////////////////////////////////////////////////
	// LIFECYCLE ACTIVITY STATE HANDLING AND LIST CREATION METHODS
	// /////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onDestroy() {
		// finalize is called explicitly on the adapter before the reference is dropped.
		if (verbAdapter != null) {
			verbAdapter.finalize();
			verbAdapter = null;
		}
		keyboardHelper = null;
		alphaScroller = null;
		searchBox = null;
		searchController = null;
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// may terminate process if killing flag is set
		if (ProcessKiller.killing) {
			ProcessKiller.killProcess();
		}

		// The locale choice below only gives LanguageSettings.language a starting value, which
		// InitTask may replace with stored setting "0".
		if (!ready) {
			getWindow().setFormat(PixelFormat.RGBA_8888);

			// dictionary language: 0 = English, 1 = Spanish, 2 = French
			Locale locale = Locale.getDefault();
			// Example: for a device locale of es-ES, getLanguage gives "es" and language becomes
			// 1; any other language, such as de, gives 0.
			String lang = locale.getLanguage().toLowerCase(Locale.getDefault());
			if (lang.compareTo("es") == 0) {
				LanguageSettings.language = 1;
			} else if (lang.compareTo("fr") == 0) {
				LanguageSettings.language = 2;
			} else {
				LanguageSettings.language = 0;
			}
			
			// Set here, before onPostCreate starts InitTask, which reads settings through
			// SettingsStore.
			SettingsStore.context = getApplicationContext();
			setContentView(R.layout.main);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// may terminate process if killing flag is set
		if (ProcessKiller.killing) {
			ProcessKiller.killProcess();
		}

		IntegrityGuard.captureIdentity(getApplicationContext());

		if (!ready) {
			// The start animation keeps running until InitTask.onPostExecute stops it.
			WaitDialog.animateProgress(findViewById(R.id.start), true);
			new InitTask(this).execute();
		}
		// onListItemClick checks that this button exists and is visible before it opens a verb.
		findViewById(R.id.buy).setOnClickListener(new BuyClickListener());
	}

	@Override
	protected void onResume() {
		super.onResume();

		// may terminate process if killing flag is set
		if (ProcessKiller.killing) {
			ProcessKiller.killProcess();
		}

		try {
			// Clears a row that onListItemClick left selected, so the row isn't still highlighted
			// on return.
			if (this.getListView().getSelectedView() != null) {
				this.getListView().getSelectedView().setSelected(false);
			}
		} catch (Exception e) {
			Log.e("VerbList", "Error resuming application.", e);
		}

		IntegrityGuard.verifySignature(this.getApplicationContext());
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (ready) {
			keyboardHelper.hide();
			// Favorites are reloaded on every restart. In favorites-only mode the rows are built
			// from them, so the whole list is rebuilt through reloadVerbs.
			verbAdapter.reloadFavorites();
			if (favoritesOnly) {
				reloadVerbs();
			}
			WaitDialog.dismissWait();
			if (getListView().getSelectedView() != null) {
				getListView().getSelectedView().setSelected(false);
			}
		}
		IntegrityGuard.verifySignature(this.getApplicationContext());
	}

	@Override
	protected void onPause() {
		try {
			if (ready) {
				keyboardHelper.hide();
				saveState();
				WaitDialog.dismissWait();
				if (this.getListView().getSelectedView() != null) {
					this.getListView().getSelectedView().setSelected(false);
				}
			}
			System.gc();
		} catch (Exception e) {
			Log.e("VerbList", "Error pausing application.", e);
		}
		super.onPause();
	}

	/**
	 * Runs on the main thread after each load, from InitTask or VerbLoadTask. resumeUpdates undoes
	 * the suspendUpdates call in reloadVerbs, and the sections and keyboard layout follow the
	 * current language flags. The current search text is then reapplied without scrolling, so
	 * restoreScrollPosition sets the final position.
	 */
	protected void populateList() {
		updateModeIcons();

		verbAdapter.resumeUpdates();
		
		
		alphaScroller.rebuildSections();
		keyboardHelper.setLayout(LanguageSettings.russian, LanguageSettings.language);
		searchBox.requestFocus();
		filterVerbs(searchBox.getText().toString(), false);

		// The empty-view text is only set in favorites-only mode; onTouch blanks it when that mode
		// is toggled.
		if (favoritesOnly) {
			((TextView) findViewById(android.R.id.empty)).setText(verbAdapter
					.getCount() > 0 ? "" : this
					.getString(R.string.no_starred_verbs));
		}

		restoreScrollPosition();
	}

	/**
	 * Runs inside doInBackground of InitTask or VerbLoadTask. The adapter is created once and then
	 * reused. An IOException from reload is logged and shown as a message; any other exception
	 * goes to the caller.
	 */
	protected void loadVerbs() {
		try {
			IntegrityGuard.verifyAll();

			if (verbAdapter == null) {
				verbAdapter = new VerbsAdapter(this.getApplicationContext());
			}
			verbAdapter.reload(favoritesOnly);
		} catch (IOException e) {
			Log.e("VerbList", "Error loading verbs list.", e);
			DialogHelper.showMessage(this, R.string.error_filling_verb_list);
		}
		System.gc();
	}

	public void reloadVerbs() {
		// Updates stay suspended while VerbLoadTask loads in the background, until populateList
		// resumes them.
		verbAdapter.suspendUpdates();
		new VerbLoadTask(this).execute();
	}

	public void saveState() {
		// Does nothing before ready, so a pause or back press during start-up stores no settings.
		if (ready) {
			verbAdapter.saveFavorites();
			SettingsStore.setSetting(
					"1",
					LanguageSettings.russian);
			FavoritesStore.setFavoritesOnly(favoritesOnly);
			saveScrollPosition();
		}
	}

	// /////////////////////////////////////////////////////////////////////////////////////
	// LIST SELECTION AND EVENT HANDLING METHODS
	// /////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		IntegrityGuard.verifyAppName();

		View buy = findViewById(R.id.buy);
		// A missing or hidden buy button leads to ProcessKiller.killProcess instead of opening the
		// verb.
		if (buy == null || buy.getVisibility() != View.VISIBLE) {
			ProcessKiller.killProcess();
		} else {
			IntegrityGuard.verifySignature(this.getApplicationContext());

			if (v.getId() == R.id.verb_list_row) {
				v.setSelected(true);

				try {
					// The verb's tables are loaded by its id first. If that fails, the buy dialog
					// is shown, the row is deselected and no activity starts.
					TableLoader.loadFields(this.getApplicationContext(),
							String.valueOf(id));
				} catch (Exception ex) {
					Log.e("VerbList", "Error populating verb.", ex);
					DialogHelper.showBuyDialog(this);
					v.setSelected(false);
					return;
				}

				Intent intent = new Intent(v.getContext(), Conjugation.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
				CharSequence meaning = ((TextView) v
						.findViewById(R.id.meaning)).getText();
				// Example: for meaning "go" with empty other meanings, the text becomes "[ go ]".
				// With others "[ walk ]", the two inserts at index 2 give "[ go, walk ]", and the
				// bold span covers "go". The others text must have at least two characters.
				if (!LanguageSettings.russian) {
					CharSequence others = ((TextView) v
							.findViewById(R.id.other_meanings)).getText();
					if (others.length() == 0) {
						meaning = String.format("%s%s%s", "[ ", meaning, " ]");
					} else {
						SpannableStringBuilder meanings = new SpannableStringBuilder(
								others);
						meanings.insert(2, ", ").insert(2, meaning);
						meanings.setSpan(new StyleSpan(Typeface.BOLD), 2, 2
								+ meaning.length(), 0);
						meaning = meanings;
					}
				}

				// The extra keys are the package name plus ".1" for the id, ".3" for the favorite
				// key and ".2" for the meaning text.
				intent.putExtra(this.getPackageName().concat(".1"),
						String.valueOf(id));
				intent.putExtra(this.getPackageName().concat(".3"),
						verbAdapter.getFavoriteKey(position));
				intent.putExtra(this.getPackageName().concat(".2"), meaning);
				this.startActivity(intent);
			}
		}
	}

	// /////////////////////////////////////////////////////////////////////////////////////
	// URL AND KEY HANDLING METHODS
	// /////////////////////////////////////////////////////////////////////////////////////

	private static boolean openUrl(Context context, String url) {
		// Any exception, such as no activity for the URI, gives false so the caller can try
		// another address.
		try {
			Intent openUrl = new Intent(android.content.Intent.ACTION_VIEW);
			openUrl.setData(Uri.parse(url));
			openUrl.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(openUrl);
			return true; 
		} catch (Exception ex) {
			Log.e("VerbList", "Unexpected problem opening url.", ex);
			return false; 
		}
	}

	/**
	 * Tries the URI built from the byte array first, and the web store address only if openUrl
	 * reports failure.
	 */
	public static void openStorePage(Context context) {
		byte[] barray;
		barray = new byte[] { 109, 97, 114, 107, 101, 116, 58, 47, 47, 100,
				101, 116, 97, 105, 108, 115, 63, 105, 100, 61, 99, 111, 109,
				46, 115, 97, 110, 99, 104, 105, 115, 107, 105, 46, 114, 118,
				112 };
		String msg = new String(barray);
		if (!openUrl(context, msg)) {
			// fall back to the web store page
			msg = "http://play.google.com/store/apps/details?id=com.example.rvp";
			openUrl(context, msg);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		IntegrityGuard.verifyPackageName();

		// Back first closes the custom keyboard when it is showing and is consumed. Otherwise it
		// saves state and calls ProcessKiller.killProcess before the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && ready
				&& keyboardHelper.isVisible()) {
			keyboardHelper.hide();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			saveState();
			ProcessKiller.killProcess();
		}

		return super.onKeyDown(keyCode, event);
	}

	// /////////////////////////////////////////////////////////////////////////////////////
	// TEXT EDIT HANDLING METHODS
	// /////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		filterVerbs(s.toString(), true);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	private void filterVerbs(String s, boolean scroll) {
		// cancel any touch gesture in progress on the list
		getListView().onTouchEvent(
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));

		String prefix = s;

		if (s.length() > 0) {
			prefix = prefix.toLowerCase(Locale.getDefault());
			// In English mode (language 0, not russian), a leading "to " is dropped, so "To Go"
			// searches for "go".
			if (!LanguageSettings.russian
					&& (LanguageSettings.language == 0)
					&& prefix.startsWith("to "))
				prefix = prefix.substring(3);
		}
		if (prefix.length() == 0) {
			verbAdapter.setSearchPrefix("");
			searchController.setInvalid(false);
			if (hintToast != null) {
				hintToast.cancel();
			}
		} else {
			// findPosition gives a row index on a match. -2 while scrolling shows the hint toast;
			// -2 from populateList and any other negative value only mark the field invalid.
			int position = ((VerbsAdapter) this.getListAdapter())
					.findPosition(prefix);
			if (position > -1) {
				if (hintToast != null) {
					hintToast.cancel();
				}
				if (scroll) {
					// Only typed input moves the selection; populateList passes false so that the
					// restored scroll position wins.
					getListView().setSelection(position);
				}
				searchController.setInvalid(false);
			} else if (position == -2 && scroll) {
				if (hintToast == null) {
					hintToast = Toast.makeText(getApplicationContext(),
							getString(R.string.item_found), Toast.LENGTH_LONG);
					hintToast.setGravity(Gravity.CENTER, 0, 0);
				}
				hintToast.show();
				searchController.setInvalid(true);
			} else {
				if (hintToast != null) {
					hintToast.cancel();
				}
				searchController.setInvalid(true);
			}
		}

	}

	// /////////////////////////////////////////////////////////////////////////////////////
	// CONTROL HANDLING METHODS
	// /////////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean onItemLongClick(AdapterView parent, View v, int position,
			long id) {
		// A long press takes the same path as a tap, and is consumed so that no tap follows it.
		IntegrityGuard.verifyPackageName();
		onListItemClick(getListView(), v, position, id);
		return true;
	}

	public void onUserInteraction() {
		// Runs for every touch or key and keeps the system soft keyboard hidden, since
		// keyboardHelper drives its own keyboard view.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int id = v.getId();

		if (hintToast != null) {
			hintToast.cancel();
		}

		// Touches on the list only hide the custom keyboard and return false, so the list still
		// scrolls and handles taps.
		if (id == getListView().getId()) {
			keyboardHelper.hide();
			return false;
		}

		// On a mode button, the press shows the wait dialog and is consumed so the release arrives
		// here too. State is saved before the flag flips, so the scroll position is stored under
		// the old mode, and then the list reloads.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			WaitDialog.showWait(this);
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			saveState();

			if (id == R.id.settings) {
				LanguageSettings.showLanguageDialog(this);
			} else if (id == R.id.mode_language_search) {
				LanguageSettings.russian = !LanguageSettings.russian;
				// Clearing the text fires onTextChanged, which filters the current list with an
				// empty prefix.
				searchBox.setText("");
			} else if (id == R.id.mode_favorites) {
				favoritesOnly = !favoritesOnly;
				((TextView) findViewById(android.R.id.empty)).setText("");
				IntegrityGuard.verifyAppName();
			}
			reloadVerbs();
			IntegrityGuard.verifyAll();
			return true;
		}

		return false;
	}

	private void restoreScrollPosition() {
		try {
			savedRussianPosition = (Integer) SettingsStore.getSetting(
					"20.1", 0);
			savedRussianOffset = (Integer) SettingsStore.getSetting(
					"20.2", 0);
			// Key pairs: "20.1"/"20.2" for russian, "20.3"/"20.4" for language 0 or any other
			// value, "20.5"/"20.6" for 1 and "20.7"/"20.8" for 2, each read with 0 as the second
			// argument. saveScrollPosition writes the same pairs.
			if (LanguageSettings.language == 1) {
				savedPosition = (Integer) SettingsStore.getSetting("20.5",
						0);
				savedOffset = (Integer) SettingsStore.getSetting(
						"20.6", 0);
			} else if (LanguageSettings.language == 2) {
				savedPosition = (Integer) SettingsStore.getSetting("20.7", 0);
				savedOffset = (Integer) SettingsStore.getSetting(
						"20.8", 0);
			} else {
				savedPosition = (Integer) SettingsStore.getSetting("20.3", 0);
				savedOffset = (Integer) SettingsStore.getSetting(
						"20.4", 0);
			}
			// Favorites-only lists are never repositioned, which matches saveScrollPosition
			// skipping that mode.
			if (!favoritesOnly) {
				if (LanguageSettings.russian) {
					getListView().setSelectionFromTop(savedRussianPosition,
							savedRussianOffset);
				} else {
					getListView().setSelectionFromTop(savedPosition,
							savedOffset);
				}
			}
		} catch (Exception e) {
			Log.e("VerbList", "Error restoring scroll position.", e);
		}
	}

	private void saveScrollPosition() {
		if (favoritesOnly) {
			return;
		}

		// With no child row yet, for example an empty list, nothing is saved and the stored values
		// stay as they were.
		View v = getListView().getChildAt(0);
		if (v == null) {
			return;
		}

		if (LanguageSettings.russian) {
			savedRussianPosition = getListView().getFirstVisiblePosition();
			savedRussianOffset = v.getTop();
		} else {
			savedPosition = getListView().getFirstVisiblePosition();
			savedOffset = v.getTop();
		}

		// The russian pair is written on every save, so a non-russian save rewrites it with the
		// values that were last read or saved.
		SettingsStore.setSetting("20.1", savedRussianPosition);
		SettingsStore.setSetting("20.2", savedRussianOffset);
		if (LanguageSettings.language == 1) {
			SettingsStore.setSetting("20.5", savedPosition);
			SettingsStore.setSetting("20.6", savedOffset);
		} else if (LanguageSettings.language == 2) {
			SettingsStore.setSetting("20.7", savedPosition);
			SettingsStore.setSetting("20.8", savedOffset);
		} else {
			SettingsStore.setSetting("20.3", savedPosition);
			SettingsStore.setSetting("20.4", savedOffset);
		}
	}

	private void updateModeIcons() {
		ImageView languageModeIcon = (ImageView) findViewById(R.id.mode_language_search);
		ImageView favoritesModeIcon = (ImageView) findViewById(R.id.mode_favorites);

		// Picks one of twelve language drawables: favorites on or off, language 1, 2 or any other
		// value, and the off variant when russian is true.
		if (favoritesOnly) {
			favoritesModeIcon.setImageResource(R.drawable.mode_favorites_on);
			if (LanguageSettings.language == 1) {
				languageModeIcon
						.setImageResource(
								LanguageSettings.russian
								? R.drawable.language_spanish_off_favorite
								: R.drawable.language_spanish_on_favorite);
			} else if (LanguageSettings.language == 2) {
				languageModeIcon
						.setImageResource(
								LanguageSettings.russian
								? R.drawable.language_french_off_favorite
								: R.drawable.language_french_on_favorite);
			} else {
				languageModeIcon
						.setImageResource(
								LanguageSettings.russian
								? R.drawable.language_english_off_favorite
								: R.drawable.language_english_on_favorite);
			}
		} else {
			favoritesModeIcon.setImageResource(R.drawable.mode_favorites_off);
			if (LanguageSettings.language == 1) {
				languageModeIcon
						.setImageResource(
								LanguageSettings.russian ? R.drawable.language_spanish_off
										: R.drawable.language_spanish_on);
			} else if (LanguageSettings.language == 2) {
				languageModeIcon
						.setImageResource(
								LanguageSettings.russian ? R.drawable.language_french_off
										: R.drawable.language_french_on);
			} else {
				languageModeIcon
						.setImageResource(
								LanguageSettings.russian ? R.drawable.language_english_off
										: R.drawable.language_english_on);
			}
		}

		IntegrityGuard.verifySignature(this.getApplicationContext());
	}

}
