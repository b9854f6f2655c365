/*
 * Exercises the list activity end to end. setUp launches it through Start with English as the
 * search direction, and restart() destroys it and runs setUp again so tests can check what was
 * saved. Tests type into the search field, tap mode buttons and rows, and read back rows as text,
 * icons by resource id, and the static flags the app shares with the tests.
 */
package com.rentalix.rvpd;

import static com.rentalix.rvpd.Start.rowView;
import static com.rentalix.rvpd.Start.settle;
import static com.rentalix.rvpd.Start.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.inputmethodservice.Keyboard;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentalix.rvpd.data.LanguageSettings;
import com.rentalix.rvpd.data.ProcessKiller;
import com.rentalix.rvpd.data.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The list screen's jobs, each run from the launcher as the user runs it. */
@RunWith(RobolectricTestRunner.class)
public class VerbListTest {

    private ActivityController<VerbList> controller;
    private VerbList list;

    @Before
    public void setUp() throws Exception {
        // The flag is static and outlives a test, so it is cleared before each launch; because
        // restart() also clears it, a true value after a restart must come from what the app
        // saved.
        LanguageSettings.russian = false;
        controller = Start.launch();
        list = controller.get();
    }

    /** Ends this run and starts the app anew, as a new process would. */
    private void restart() throws Exception {
        controller.pause().stop().destroy();
        setUp();
    }

    /**
     * The row is scrolled into view first, so positions below the screen can be read.
     */
    private String shown(int position) {
        return Start.row(rowView(list.getListView(), position));
    }

    private int icon(View view) {
        // Icons are told apart by the drawable resource each was created from.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private boolean keyboardHas(char letter) {
        for (Keyboard.Key key : list.keyboardHelper.getKeyboard().getKeys()) {
            if (key.codes[0] == letter) return true;
        }
        return false;
    }

    @Test
    public void startShowsTheEnglishDictionary() {
        // The start panel is gone once loading has finished, leaving the 33-row English list with
        // a section letter on its first row.
        assertEquals(View.GONE, list.findViewById(R.id.start).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.verb_list).getVisibility());
        assertEquals(33, list.getListAdapter().getCount());
        assertEquals("A\n  answer  отвечать  ответить  [ reply ]  [ ]", shown(0));
        assertEquals("  ask  спрашивать  спросить  [ ]", shown(1));
        assertEquals(R.drawable.language_english_on, icon(list.findViewById(R.id.mode_language_search)));
    }

    @Test
    @Config(qualifiers = "fr")
    public void startTakesTheLocalesDictionary() {
        // A French locale picks the French dictionary and a keyboard with its accented letters.
        assertEquals("A\n  acheter  покупать  купить  [ ]", shown(0));
        assertTrue(keyboardHas('ç'));
    }

    @Test
    public void searchScrollsToThePrefixAndMarksNoMatch() {
        EditText editor = list.findViewById(R.id.editor);
        // The search scrolls to 17, the same position that plain "re" reaches in SearchFieldTest.
        editor.setText("To Re");
        settle();
        assertEquals(17, list.getListView().getFirstVisiblePosition());
        assertTrue(shown(17).contains("read"));
        int highlighted = shadowOf(rowView(list.getListView(), 18).findViewById(R.id.meaning)
                .getBackground()).getCreatedFromResId();
        assertEquals(R.drawable.header_highlighted, highlighted);
        assertEquals(list.getResources().getColor(R.color.editor_default_text), editor.getCurrentTextColor());

        // With no match, the text colour and the search icon both switch to their invalid look.
        editor.setText("xyz");
        settle();
        assertEquals(list.getResources().getColor(R.color.editor_invalid_text), editor.getCurrentTextColor());
        assertEquals(R.drawable.search_invalid,
                shadowOf(editor.getCompoundDrawables()[0]).getCreatedFromResId());
    }

    @Test
    public void directionSwitchesToRussianAndBack() {
        EditText editor = list.findViewById(R.id.editor);
        editor.setText("re");
        // Switching direction empties the editor, loads the 47 Russian rows and swaps the keyboard
        // to Cyrillic; a second touch brings back the 33 English rows and the Latin keyboard.
        touch(list.findViewById(R.id.mode_language_search));
        assertTrue(LanguageSettings.russian);
        assertEquals(47, list.getListAdapter().getCount());
        assertEquals("Б\n  impf  брать  pf  взять  take  [ ]", shown(0));
        assertEquals(R.drawable.language_english_off, icon(list.findViewById(R.id.mode_language_search)));
        assertEquals("", editor.getText().toString());
        assertTrue(keyboardHas('й'));

        touch(list.findViewById(R.id.mode_language_search));
        assertEquals(33, list.getListAdapter().getCount());
        assertTrue(keyboardHas('q'));
    }

    @Test
    public void favouritesOnlyShowsStarredRows() {
        // With nothing starred, the favourites view has no rows and shows the empty text.
        touch(list.findViewById(R.id.mode_favorites));
        assertEquals(0, list.getListAdapter().getCount());
        TextView empty = list.findViewById(android.R.id.empty);
        assertEquals(list.getString(R.string.no_starred_verbs), empty.getText().toString());
        assertEquals(R.drawable.mode_favorites_on, icon(list.findViewById(R.id.mode_favorites)));

        touch(list.findViewById(R.id.mode_favorites));
        assertEquals(33, list.getListAdapter().getCount());
    }

    @Test
    public void starStaysAfterRestart() throws Exception {
        // Row 2 is "be". Its star is saved, so after a restart it is still on and is the only row
        // in favourites mode.
        rowView(list.getListView(), 2).findViewById(R.id.favorite).performClick();
        settle();
        assertTrue(shown(2).endsWith("[starred]"));
        restart();
        assertEquals("B\n  be  быть  —  [starred]", shown(2));
        touch(list.findViewById(R.id.mode_favorites));
        assertEquals(1, list.getListAdapter().getCount());
        ((EditText) list.findViewById(R.id.editor)).setText("do");
        assertEquals(list.getString(R.string.item_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void languageDialogReloadsTheDictionary() throws Exception {
        touch(list.findViewById(R.id.settings));
        // Dialog item 1 selects Spanish. The list, icon and keyboard change at once, and index 1
        // is stored for the next start.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        settle();
        assertEquals("A\n  abrir  открывать  открыть  [ ]", shown(0));
        assertEquals(R.drawable.language_spanish_on, icon(list.findViewById(R.id.mode_language_search)));
        assertTrue(keyboardHas('ñ'));
        restart();
        assertEquals(1, LanguageSettings.language);
        assertEquals("A\n  abrir  открывать  открыть  [ ]", shown(0));
    }

    @Test
    public void buyOpensTheStorePage() {
        list.findViewById(R.id.buy).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertNotNull(intent.getData());

        // Where nothing opens the first link, the web page is opened.
        String web = "http://play.google.com/store/apps/details?id=com.example.rvp";
        // Only the web link resolves, to this browser entry; with checkActivities(true), starting
        // an intent that resolves to nothing fails.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(list.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(list.getApplication()).checkActivities(true);
        list.findViewById(R.id.buy).performClick();
        assertEquals(web, shadowOf(list).getNextStartedActivity().getDataString());
    }

    @Test
    public void placeDirectionAndModeComeBackOnTheNextStart() throws Exception {
        // Scrolling to 20 is enough for that position to be restored after a restart.
        rowView(list.getListView(), 20);
        restart();
        assertEquals(20, list.getListView().getFirstVisiblePosition());

        // Russian direction and favourites mode both come back, and the language icon shows the
        // combined state.
        touch(list.findViewById(R.id.mode_language_search));
        touch(list.findViewById(R.id.mode_favorites));
        restart();
        assertTrue(LanguageSettings.russian);
        assertTrue(list.favoritesOnly);
        assertEquals(R.drawable.language_english_off_favorite,
                icon(list.findViewById(R.id.mode_language_search)));
    }

    @Test
    public void backClosesTheKeyboardThenEndsTheApp() {
        // The first back press only hides the on-screen keyboard.
        list.findViewById(R.id.editor).performClick();
        assertTrue(list.keyboardHelper.isVisible());
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(list.keyboardHelper.isVisible());
        assertFalse(list.isFinishing());

        // The flag is static, so it is cleared before the press that should set it.
        ProcessKiller.killing = false;
        // The down and up pair finishes the activity, sets ProcessKiller.killing and stores false
        // under setting "8".
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(ProcessKiller.killing);
        assertTrue(list.isFinishing());
        assertEquals(Boolean.FALSE, SettingsStore.getSetting("8", true));
    }
}
