/*
 * Test-side launcher and readers. launch() prepares the package signature and the AsyncTask
 * executor before building the manifest's launcher activity, and settle() must follow every step
 * that can queue work. rowView() and row() turn a list position into the plain text that the other
 * tests compare. The start test prints those rows, or the progress message when the list never
 * became ready.
 */
package com.rentalix.rvpd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start. Robolectric is the host here: like Android, this gives the installed app a signing
 * certificate (a made-up one, not the one IntegrityGuard holds), starts the activity that the
 * manifest names as launcher, lets its tasks finish and prints the rows that the list shows.
 * Run it with: mvn -q test -Dtest=Start
 * The tests launch the app through the same helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** AsyncTask's background thread, run until no task is left. */
    private static final PausedExecutorService BACKGROUND = new PausedExecutorService();

    @SuppressWarnings("unchecked")
    public static ActivityController<VerbList> launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        // The signature is set before the activity is built, so anything read during its first
        // lifecycle calls already sees it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[] {new Signature("0123456789abcdef")};
        // AsyncTask work now waits in BACKGROUND until settle() runs it, which keeps the order of
        // every test the same.
        ShadowPausedAsyncTask.overrideExecutor(BACKGROUND);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the launch intent rather than being named, and the unchecked cast
        // assumes it is VerbList.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(
                intent.getComponent().getClassName());
        ActivityController<VerbList> controller =
                (ActivityController<VerbList>) Robolectric.buildActivity(launcher, intent).setup();
        settle();
        return controller;
    }

    /** Runs the main looper and the background tasks until both are idle. */
    public static void settle() {
        // Idling the main looper can queue background tasks, and background tasks post their
        // results back, so both are drained until a background pass runs nothing. A task queued in
        // onCreate runs in the first pass, the second idle delivers its result, and the second
        // pass finds nothing.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (BACKGROUND.runAll() > 0);
    }

    /** A finger's touch on a view: down, then up, as the screen delivers it. */
    public static void touch(View view) {
        // Sending the touch through dispatchTouchEvent rather than performClick lets the view's
        // own touch handling decide what the tap does.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        settle();
    }

    /** The shown row of a list position, scrolled to first. */
    public static View rowView(ListView list, int position) {
        list.setSelection(position);
        settle();
        // Children are indexed from the first visible row, so position 20 with row 17 at the top
        // is child 3; the subtraction also finds the row when the selection can't be scrolled to
        // the top near the list's end.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** One list row as the screen shows it: its section letter, its texts in order and the star. */
    public static String row(View row) {
        StringBuilder text = new StringBuilder();
        collect(row, text);
        ImageView star = row.findViewById(R.id.favorite);
        boolean on = shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.favorite_on;
        return text.append(on ? "  [starred]" : "  [ ]").toString();
    }

    private static void collect(View view, StringBuilder text) {
        // A hidden view and everything inside it are left out, and only non-empty texts count. A
        // section letter ends with a line break and every other text begins with two spaces,
        // giving "A\n  answer  отвечать ...".
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            text.append(view.getId() == R.id.section ? "" : "  ").append(((TextView) view).getText())
                    .append(view.getId() == R.id.section ? "\n" : "");
        }
    }

    @Test
    public void start() throws Exception {
        VerbList list = launch().get();
        ListAdapter adapter = list.getListAdapter();
        if (!list.ready || adapter == null) {
            System.out.println(((TextView) list.findViewById(R.id.progress_message)).getText());
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            System.out.println(row(adapter.getView(i, null, list.getListView())));
        }
    }
}
