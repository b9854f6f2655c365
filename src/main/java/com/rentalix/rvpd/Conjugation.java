/*
 * Displays one verb's conjugation table from a form array loaded by TableLoader, and lets the user
 * mark the verb as a favorite, switch transliteration on and off, and tap forms to open popups.
 * onCreate reads the intent extras and the stored flags, inflates formsView, then calls
 * populateVerb, which fills each field through setFieldText. Later toggles reuse the cached
 * verbForms and rewrite the text in place. Each filled field's tag holds its untransliterated
 * form, and the popup methods read those tags. At most one QuickPopup is open at a time: a new
 * popup, a scroll, a user interaction, a pause or a configuration change closes the old one, and a
 * pause or configuration change also saves the flags.
 */
package com.rentalix.rvpd;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rentalix.rvpd.alphascroll.QuickPopup;
import com.rentalix.rvpd.alphascroll.Theme;
import com.rentalix.rvpd.data.DialogHelper;
import com.rentalix.rvpd.data.FavoritesStore;
import com.rentalix.rvpd.data.SettingsStore;
import com.rentalix.rvpd.data.TableLoader;
import com.rentalix.rvpd.data.Transliterator;
import com.rentalix.rvpd.security.IntegrityGuard;

/**
 * Shows the conjugation table of one verb. Most form fields live in formsView, and only the two
 * infinitive fields are in the activity's own layout.
 */
public class Conjugation extends Activity implements OnClickListener, OnScrollListener {
	
	private String verbKey;
	/**
	 * Cached result of TableLoader.loadFields. Once it is set, populateVerb ignores its verb
	 * argument, which is what lets toggleTransliteration pass null.
	 */
	private String[] verbForms = null;
	/**
	 * The one open popup, or null when none is open.
	 */
	private QuickPopup popup = null;
	private boolean favorite = false;
	/**
	 * Whether fields show transliterated text. saveState stores it under setting "2", and onCreate
	 * reads it back from there.
	 */
	private boolean transliterated = false;
	private MediaPlayer player;
	
	/**
	 * Inflated in onCreate. It holds every form field except the two infinitives.
	 */
	protected View formsView;
	
	/**
	 * Stops, releases and nulls the player, so a second call does nothing.
	 */
	private void stopPlayer() {
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}
	
	/**
	 * Lists each distinct infinitive from the two infinitive tags, in the current script, anchored
	 * to the audio view. A tag is null until setFieldText has run for its field, so an unfilled
	 * field adds no item.
	 */
	private void showInfinitivePopup() {
		IntegrityGuard.verifyPackageName();
		String infinitive1 = null, infinitive2 = null;
		dismissPopup();
		popup = new QuickPopup(this, Theme.DARK, false, true);		
		if (findViewById(R.id.infinitive_i).getTag() != null) {
			infinitive1 = findViewById(R.id.infinitive_i).getTag().toString();
			popup.addTextWithListener(Transliterator.format(
					transliterated ? Transliterator.transliterate(infinitive1) : infinitive1), this);
		}
		if (findViewById(R.id.infinitive_p).getTag() != null) {
			infinitive2 = findViewById(R.id.infinitive_p).getTag().toString();
			// Skips the second infinitive when it equals the first, so two matching infinitives
			// give a single item.
			if (infinitive2.compareTo(infinitive1) != 0) {
				popup.addTextWithListener(Transliterator.format(
						transliterated ? Transliterator.transliterate(infinitive2) : infinitive2), this);
			}
		}
		popup.show(findViewById(R.id.audio));
	}
	
	/**
	 * The audio view opens the infinitive popup instead. Any other tapped field shows its stored
	 * form plus its transliteration in the transliteration colour, whatever the current display
	 * mode. Fields tagged with the "—" placeholder open nothing.
	 */
	private void showFormPopup(View v) {
		String value;
		if (v.getId() != R.id.audio) {
			value = v.getTag().toString();
			if (value.compareTo("—") != 0) {
				dismissPopup();
				popup = new QuickPopup(v.getContext(), Theme.LIGHT, true, false);
				popup.addText(Transliterator.format(value));
				popup.addColoredText(
						Transliterator.format(Transliterator.transliterate(value)), 
						getResources().getColor(R.color.conjugation_transliterated)
				);
				popup.show(v);
			}
		} else {
			showInfinitivePopup();
		}
	}
	
	private void showDetails(String verb) {
		DialogHelper.showBuyDialog(this);
	}

	/**
	 * Array layout as read here: 0–10 and 12–18 fill the first (_i) column, 11 selects the future
	 * style, and 19–34 fill the second (_p) column. Any exception, such as an array that is too
	 * short, is logged and reported in a message dialog, and fields filled before the failure stay
	 * as they are.
	 */
	private void populateVerb(String verb) {
		try {
			if (verbForms == null)
				verbForms = TableLoader.loadFields(getApplicationContext(), verb);
			setFieldText(R.id.infinitive_i, verbForms[0]);
			setFieldText(R.id.present_1, verbForms[1]);
			setFieldText(R.id.present_2, verbForms[2]);
			setFieldText(R.id.present_3, verbForms[3]);
			setFieldText(R.id.present_4, verbForms[4]);
			setFieldText(R.id.present_5, verbForms[5]);
			setFieldText(R.id.present_6, verbForms[6]);
			setFieldText(R.id.past_masculine_i, verbForms[7]);
			setFieldText(R.id.past_feminine_i, verbForms[8]);
			setFieldText(R.id.past_neuter_i, verbForms[9]);
			setFieldText(R.id.past_plural_i, verbForms[10]);
			// Flag "1" builds each future form as an auxiliary followed by the infinitive in
			// verbForms[0]. Flag "2" writes the auxiliaries alone. Any other value leaves the six
			// future fields untouched.
			if (verbForms[11].compareTo("1") == 0) {
				setFieldText(R.id.future_1_i, "бу#ду " + verbForms[0]);
				setFieldText(R.id.future_2_i, "бу#дешь " + verbForms[0]);
				setFieldText(R.id.future_3_i, "бу#дет " + verbForms[0]);
				setFieldText(R.id.future_4_i, "бу#дем " + verbForms[0]);
				setFieldText(R.id.future_5_i, "бу#дете " + verbForms[0]);
				setFieldText(R.id.future_6_i, "бу#дут " + verbForms[0]);
			} else if (verbForms[11].compareTo("2") == 0) {
				setFieldText(R.id.future_1_i, "бу#ду");
				setFieldText(R.id.future_2_i, "бу#дешь");
				setFieldText(R.id.future_3_i, "бу#дет");
				setFieldText(R.id.future_4_i, "бу#дем");
				setFieldText(R.id.future_5_i, "бу#дете");
				setFieldText(R.id.future_6_i, "бу#дут");
			}
			// Conditional forms are the four past forms followed by бы. They are skipped when the
			// masculine past is the "—" placeholder.
			if (verbForms[7].compareTo("—") != 0) {
				setFieldText(R.id.conditional_masculine_i, verbForms[7] + " бы");
				setFieldText(R.id.conditional_feminine_i, verbForms[8] + " бы");
				setFieldText(R.id.conditional_neuter_i, verbForms[9] + " бы");
				setFieldText(R.id.conditional_plural_i, verbForms[10] + " бы");
			}
			setFieldText(R.id.imperative_singular_i, verbForms[12]);
			setFieldText(R.id.imperative_plural_i, verbForms[13]);
			setFieldText(R.id.present_active_participle, verbForms[14]);
			setFieldText(R.id.present_passive_participle, verbForms[15]);
			setFieldText(R.id.past_active_participle_i, verbForms[16]);
			setFieldText(R.id.past_passive_participle_i, verbForms[17]);
			setFieldText(R.id.verbal_adverb_i, verbForms[18]);
			// A "—" second infinitive means there is no second column, so indices 19–34 are
			// neither read nor shown.
			if (verbForms[19].compareTo("—") != 0) {
				setFieldText(R.id.infinitive_p, verbForms[19]);
				setFieldText(R.id.past_masculine_p, verbForms[20]);
				setFieldText(R.id.past_feminine_p, verbForms[21]);
				setFieldText(R.id.past_neuter_p, verbForms[22]);
				setFieldText(R.id.past_plural_p, verbForms[23]);
				setFieldText(R.id.future_1_p, verbForms[24]);
				setFieldText(R.id.future_2_p, verbForms[25]);
				setFieldText(R.id.future_3_p, verbForms[26]);
				setFieldText(R.id.future_4_p, verbForms[27]);
				setFieldText(R.id.future_5_p, verbForms[28]);
				setFieldText(R.id.future_6_p, verbForms[29]);
				if (verbForms[20].compareTo("—") != 0) {
					setFieldText(R.id.conditional_masculine_p, verbForms[20] + " бы");
					setFieldText(R.id.conditional_feminine_p, verbForms[21] + " бы");
					setFieldText(R.id.conditional_neuter_p, verbForms[22] + " бы");
					setFieldText(R.id.conditional_plural_p, verbForms[23] + " бы");
				}
				setFieldText(R.id.imperative_singular_p, verbForms[30]);
				setFieldText(R.id.imperative_plural_p, verbForms[31]);
				setFieldText(R.id.past_active_participle_p, verbForms[32]);
				setFieldText(R.id.past_passive_participle_p, verbForms[33]);
				setFieldText(R.id.verbal_adverb_p, verbForms[34]);
			}
			IntegrityGuard.verifyAll();
		} catch (Exception e) {
			Log.e("Conjugation", "Error populating verb.", e);
			DialogHelper.showMessage(this, R.string.error_populating_conjugation);
		}
		System.gc();
	}

	/**
	 * Called from onPause and onConfigurationChanged. It writes the favorite flag for verbKey and
	 * the transliteration flag.
	 */
	private void saveState() {
		FavoritesStore.setFavorite(verbKey, favorite);
		SettingsStore.setSetting("2", transliterated);
	}

	/**
	 * The first call for a field, while its tag is still null, sets its alignment, click listener
	 * and background, then stores the raw value in the tag. A "—" value gets only the tag, so that
	 * field stays unclickable and unstyled. Later calls, such as those after
	 * toggleTransliteration, only replace the text.
	 */
	private void setFieldText(int id, String value) {
		// The infinitive fields are looked up in the activity layout, and every other field in
		// formsView.
		boolean infinitive = (id == R.id.infinitive_i || id == R.id.infinitive_p);
		TextView field = (TextView) (infinitive ? findViewById(id) : formsView.findViewById(id));
		if (field.getTag() == null) {
			int bg, align;
			if (infinitive) {
				align = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
				// Uses the favorite flag as it stands at fill time. onClick updates these
				// backgrounds whenever the flag changes.
				if (favorite)
					bg = R.drawable.conjugation_infinitive_favorite_selector;
				else
					bg = R.drawable.conjugation_infinitive_selector;
			} else {
				align = Gravity.LEFT | Gravity.CENTER_VERTICAL;
				bg = R.drawable.conjugation_verb_value_selector;
			}
			if (value.compareTo("—") != 0) {
				field.setGravity(align);
				String text = value;
				if (transliterated)
					text = Transliterator.transliterate(text);
				field.setText(Transliterator.format(text));
				field.setOnClickListener(this);
				field.setBackgroundResource(bg);
			}
			// the tag keeps the untransliterated form
			field.setTag(value);
		} else {
			if (transliterated)
				value = Transliterator.transliterate(value);
			field.setText(Transliterator.format(value));
		}
	}
	
	/**
	 * Clears and drops the popup, and does nothing when none is open.
	 */
	protected void dismissPopup() {
		if (popup != null) {
			popup.clear();
			popup = null;
		}
	}
	
	public void toggleTransliteration() {
		transliterated = !transliterated;
		// Passing null relies on verbForms having been cached in onCreate. Because every filled
		// field already has a tag, each one just has its text redrawn in the new script.
		populateVerb(null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
		case R.id.meaning:
			finish();
			break;
		// Flips the flag, the star icon and both infinitive backgrounds. The new value is stored
		// only when saveState next runs.
		case R.id.favorite:
			IntegrityGuard.verifyAppName();
			favorite = !favorite;
			((ImageView) v).setImageResource(favorite ? R.drawable.favorite_on : R.drawable.favorite_off);
			findViewById(R.id.infinitive_i).setBackgroundResource(
				favorite ? 
				R.drawable.conjugation_infinitive_favorite_selector :
				R.drawable.conjugation_infinitive_selector
			);
			findViewById(R.id.infinitive_p).setBackgroundResource(
				!favorite ? 
				R.drawable.conjugation_infinitive_selector :
				R.drawable.conjugation_infinitive_favorite_selector	
			);
			break;
		case R.id.settings:
			toggleTransliteration();
			break;
		case R.id.buy:
			VerbList.openStorePage(v.getContext());
			break;
		case R.id.quickpopup_item_row_text:
			IntegrityGuard.verifyAppName();
			showDetails(v.getTag().toString());
			break;
		// Any other view registered with this listener is a form field or the audio view.
		default:
			showFormPopup(v);
			break;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Closes any open popup and saves both flags.
		dismissPopup();
		saveState();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.verb_conjugation);	
		findViewById(R.id.favorite).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.buy).setOnClickListener(this);
		findViewById(R.id.settings).setOnClickListener(this);
		Bundle extras = getIntent().getExtras();
		TextView meaning = (TextView) findViewById(R.id.meaning);
		meaning.setOnClickListener(this);
		// Extras are keyed by the package name plus a suffix: ".1" is the verb passed to
		// TableLoader, ".2" is the meaning text and ".3" is the key used for favorites.
		meaning.setText(extras.getCharSequence(getPackageName() + ".2"));
		verbKey = extras.getString(getPackageName() + ".3");
		// Both flags are read before populateVerb runs, so the first fill already uses the stored
		// favorite background and script.
		favorite = FavoritesStore.isFavorite(verbKey);
		transliterated = (Boolean) SettingsStore.getSetting("2", false);
		((ImageView) findViewById(R.id.favorite)).setImageResource(
			favorite ?
			R.drawable.favorite_on :
			R.drawable.favorite_off
		);
		// formsView must be inflated before populateVerb runs, since setFieldText looks up most
		// fields in it.
		formsView = ((LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.verb_imperfective_perfective, null, false);
		findViewById(R.id.audio).setOnClickListener(this);
		ListView list = (ListView) findViewById(R.id.conjugation_list);
		list.setAdapter(new SingleViewAdapter(this));
		list.setOnScrollListener(this);
		populateVerb(extras.getString(getPackageName() + ".1"));
	}

	@Override
	protected void onDestroy() {
		// Detaches the adapter and drops the forms view and the cached array before the usual
		// teardown.
		ListView list = (ListView) findViewById(R.id.conjugation_list);
        list.setAdapter(null);
		formsView = null;
		verbForms = null;
		stopPlayer();
		dismissPopup();
		System.gc();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		dismissPopup();
		stopPlayer();
		saveState();
		super.onPause();
	}

	/**
	 * Every scroll callback closes the popup.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		dismissPopup();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}
	
	@Override
	public void onUserInteraction() {
		// Activity calls this before a touch is dispatched. An old popup therefore closes first,
		// and one opened by the click that follows stays open.
		dismissPopup();
		super.onUserInteraction();
	}

}
