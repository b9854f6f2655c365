/*
 * Drives the verb table the way a user reaches it. Each test launches the list through Start, taps
 * a row and, when that row starts Conjugation, builds the activity from the very intent the list
 * sent. Assertions read form fields, click through the form and infinitive popups, and check the
 * clipboard, toasts, dialogs, audio volume and started intents. The list's controller is kept so a
 * test can bring the list back after the table closes and see what the table changed.
 */
package com.rentalix.rvpd;

import static com.rentalix.rvpd.Start.rowView;
import static com.rentalix.rvpd.Start.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The conjugation screen's jobs, opened from a row of the list as the user opens it. */
@RunWith(RobolectricTestRunner.class)
public class ConjugationTest {

    /**
     * The list stays alive for the whole test so it can be restarted once the table is destroyed;
     * controller and conjugation are set only after open() succeeds.
     */
    private ActivityController<VerbList> listController;
    private VerbList list;
    private ActivityController<Conjugation> controller;
    private Conjugation conjugation;

    @Before
    public void setUp() throws Exception {
        listController = Start.launch();
        list = listController.get();
    }

    /** Taps a row; returns whether Conjugation was started, and if so opens it. */
    private boolean open(int position) {
        ListView view = list.getListView();
        view.performItemClick(rowView(view, position), position, view.getItemIdAtPosition(position));
        settle();
        // Null means the row click started nothing, as happens for row 0, which shows the buy
        // dialog instead.
        Intent intent = shadowOf(list).getNextStartedActivity();
        if (intent == null) return false;
        // The list is paused and stopped as Android does when another activity covers it, so a
        // later restart() on its controller is a valid lifecycle step.
        listController.pause().stop();
        // Building from the captured intent passes on whatever extras the list put in it, so the
        // table shows the tapped verb.
        controller = Robolectric.buildActivity(Conjugation.class, intent).setup();
        conjugation = controller.get();
        settle();
        return true;
    }

    private String text(int id) {
        View view = conjugation.findViewById(id);
        if (view == null) view = conjugation.formsView.findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private PopupWindow popup() {
        // This is the most recent popup window shown anywhere in the application, so a test always
        // sees the popup its last click opened.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private Button popupRow(int index) {
        // Index 0 is the first child of quickpopup_rows; in the infinitive popup, 0 is the
        // imperfective form and 1 the perfective.
        ViewGroup rows = popup().getContentView().findViewById(R.id.quickpopup_rows);
        return rows.getChildAt(index).findViewById(R.id.quickpopup_item_row_text);
    }

    @Test
    public void longPressOpensTheTableOnce() {
        ListView view = list.getListView();
        View row = rowView(view, 8);
        long down = SystemClock.uptimeMillis();
        // The press lands near the row's left edge, halfway down it.
        float y = row.getTop() + row.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, y, 0));
        // Idling for twice the long-press timeout lets the framework's long-press callback fire
        // before the finger is lifted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * ViewConfiguration.getLongPressTimeout()));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, y, 0));
        settle();
        assertEquals(Conjugation.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // A second null read proves that the long press and the lift together started only one
        // activity.
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void rowOpensTheWholeTableOrTheBuyDialog() {
        // Row 0 starts nothing and shows the demo message; row 8 opens the full table with both
        // aspects.
        assertFalse(open(0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.demo_message_verb), shadowOf(dialog).getMessage());

        assertTrue(open(8));
        assertEquals("[ do, make ]", text(R.id.meaning));
        // Each form comes out with its stress marker turned into a combining acute accent after
        // the stressed vowel.
        assertEquals("де\u0301лать", text(R.id.infinitive_i));
        assertEquals("сде\u0301лать", text(R.id.infinitive_p));
        assertEquals("де\u0301лаю", text(R.id.present_1));
        assertEquals("де\u0301лают", text(R.id.present_6));
        assertEquals("де\u0301лала", text(R.id.past_feminine_i));
        assertEquals("бу\u0301дет де\u0301лать", text(R.id.future_3_i));
        assertEquals("де\u0301лали бы", text(R.id.conditional_plural_i));
        assertEquals("де\u0301лайте", text(R.id.imperative_plural_i));
        assertEquals("де\u0301лающий", text(R.id.present_active_participle));
        assertEquals("де\u0301лая", text(R.id.verbal_adverb_i));
        assertEquals("сде\u0301лаем", text(R.id.future_4_p));
        assertEquals("сде\u0301лал бы", text(R.id.conditional_masculine_p));
        assertEquals("сде\u0301ланный", text(R.id.past_passive_participle_p));
        assertEquals("сде\u0301лав", text(R.id.verbal_adverb_p));
    }

    @Test
    public void beHasTheAuxiliaryFutureAndNoPerfective() {
        assertTrue(open(2));
        assertEquals("бу\u0301ду", text(R.id.future_1_i));
        assertEquals("была\u0301 бы", text(R.id.conditional_feminine_i));
        // This verb has no perfective, so that field is empty and carries no tag.
        assertEquals("", text(R.id.infinitive_p));
        assertNull(conjugation.findViewById(R.id.infinitive_p).getTag());
    }

    @Test
    public void formPopupCopiesALine() {
        open(8);
        conjugation.formsView.findViewById(R.id.present_1).performClick();
        assertTrue(popup().isShowing());
        // Row 1 of a form popup holds the form spelled in Latin letters, accent kept. Tapping it
        // copies that text, shows it in a toast after the text_copied string and closes the popup.
        assertEquals("de\u0301layu", popupRow(1).getText().toString());
        popupRow(1).performClick();
        ClipboardManager clipboard = (ClipboardManager) conjugation.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("de\u0301layu", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(conjugation.getString(R.string.text_copied) + ": de\u0301layu",
                ShadowToast.getTextOfLatestToast());
        assertFalse(popup().isShowing());

        conjugation.formsView.findViewById(R.id.present_2).performClick();
        popup().getContentView().findViewById(R.id.cancel).performClick();
        assertFalse(popup().isShowing());

        // A configuration change closes the popup and is handed on to the framework.
        conjugation.formsView.findViewById(R.id.present_2).performClick();
        // Activity sets mCalled when its own onConfigurationChanged runs, so clearing the field
        // first and finding it true afterwards shows that the override called through to the
        // framework.
        ReflectionHelpers.setField(conjugation, "mCalled", false);
        controller.configurationChange();
        assertFalse(popup().isShowing());
        assertTrue(ReflectionHelpers.<Boolean>getField(conjugation, "mCalled"));
    }

    @Test
    public void transliterationSwitchesAndIsKept() throws Exception {
        open(8);
        // The settings button switches the table to Latin spelling at once, without reopening it.
        conjugation.findViewById(R.id.settings).performClick();
        assertEquals("sde\u0301lat'", text(R.id.infinitive_p));
        assertEquals("de\u0301laesh'", text(R.id.present_2));
        // A fresh Conjugation still shows Latin, so the choice outlives the activity instance; a
        // second click switches back.
        controller.pause().stop().destroy();
        listController.restart().start().resume();
        settle();
        assertTrue(open(8));
        assertEquals("de\u0301laesh'", text(R.id.present_2));
        conjugation.findViewById(R.id.settings).performClick();
        assertEquals("де\u0301лаешь", text(R.id.present_2));
    }

    @Test
    public void starFromTheTableShowsInTheList() {
        open(8);
        ImageView star = conjugation.findViewById(R.id.favorite);
        star.performClick();
        // Starring changes both the star icon and the perfective infinitive's background.
        assertEquals(R.drawable.favorite_on, shadowOf(star.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.conjugation_infinitive_favorite_selector,
                shadowOf(conjugation.findViewById(R.id.infinitive_p).getBackground()).getCreatedFromResId());
        // Back finishes the table. After the list is restarted, its row 8 shows the star, so both
        // screens read the same saved favourite.
        conjugation.findViewById(R.id.back).performClick();
        assertTrue(conjugation.isFinishing());
        controller.pause().stop().destroy();
        listController.restart().start().resume();
        settle();
        assertTrue(Start.row(rowView(list.getListView(), 8)).endsWith("[starred]"));
    }

    @Test
    public void infinitivePopupSetsTheVolumeAndAsksToBuy() {
        open(8);
        conjugation.findViewById(R.id.audio).performClick();
        assertEquals("де\u0301лать", popupRow(0).getText().toString());
        assertEquals("сде\u0301лать", popupRow(1).getText().toString());

        popup().getContentView().findViewById(R.id.volume).performClick();
        // The volume dialog's content view holds the SeekBar as its first child.
        SeekBar volume = (SeekBar) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog())
                .getView()).getChildAt(0);
        // Progress maps one to one onto the music stream volume: 3 gives 3.
        volume.setProgress(3);
        AudioManager audio = (AudioManager) conjugation.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Tapping the perfective infinitive shows the demo message, as row 0 does in the list.
        popupRow(1).performClick();
        assertEquals(conjugation.getString(R.string.demo_message_verb),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void buyOpensTheStorePage() {
        open(8);
        conjugation.findViewById(R.id.buy).performClick();
        // The buy button starts a view intent at the store page.
        assertEquals(Intent.ACTION_VIEW, shadowOf(conjugation).getNextStartedActivity().getAction());
    }
}
