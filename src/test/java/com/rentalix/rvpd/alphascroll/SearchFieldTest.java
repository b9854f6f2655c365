/*
 * Works the search field's own keyboard, its long-press menu and clear icon, and the letter index
 * beside the list, all on a list launched through Start. Keys are pressed by handing their codes
 * to the keyboard view's onKey. The menu is read and clicked through the latest alert dialog, and
 * the index is driven with touch events at computed heights.
 */
package com.rentalix.rvpd.alphascroll;

import static com.rentalix.rvpd.Start.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.Keyboard;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.rentalix.rvpd.R;
import com.rentalix.rvpd.Start;
import com.rentalix.rvpd.VerbList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The search field's keyboard, menu and icons, and the letter index, on the launched list. */
@RunWith(RobolectricTestRunner.class)
public class SearchFieldTest {

    private VerbList list;
    private EditText editor;
    private EditKeyboardView keyboard;

    @Before
    public void setUp() throws Exception {
        list = Start.launch().get();
        editor = list.findViewById(R.id.editor);
        // The keyboard view is the first child of the keyboard container.
        keyboard = (EditKeyboardView) ((ViewGroup) list.findViewById(R.id.keyboard)).getChildAt(0);
    }

    /** Presses the key whose code is that of the label's first character, or the given code. */
    private void press(int code) {
        // Passing the code and the key's codes to onKey is what a tap on that key delivers; a code
        // missing from the current layout fails the test.
        for (Keyboard.Key key : keyboard.getKeyboard().getKeys()) {
            if (key.codes[0] == code) {
                keyboard.onKey(code, key.codes);
                settle();
                return;
            }
        }
        throw new AssertionError("no key " + code);
    }

    private CharSequence[] longPress() {
        editor.performLongClick();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
    }

    private String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) list.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private <T extends View> T find(View view, Class<T> type) {
        // The search is depth first with the root included; the first match wins and null means
        // none was found.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void keyboardTypesDeletesAndHides() {
        editor.performClick();
        assertTrue(keyboard.isVisible());
        press('r');
        press('e');
        assertEquals("re", editor.getText().toString());
        assertEquals(17, list.getListView().getFirstVisiblePosition());
        // After shift, the 'a' key types 'A'.
        press(KeyEvent.KEYCODE_SHIFT_LEFT);
        press('a');
        assertEquals("reA", editor.getText().toString());
        press(KeyEvent.KEYCODE_DEL);
        assertEquals("re", editor.getText().toString());
        // A hardware key's press and release type one letter.
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_D));
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_D));
        assertEquals("red", editor.getText().toString());
        press(KeyEvent.KEYCODE_ENTER);
        assertFalse(keyboard.isVisible());
    }

    @Test
    public void deleteTakesTheSelectionOrNothingAtTheStart() {
        editor.setText("read");
        // The selection runs backwards from 3 to 1; delete still removes the two letters "ea"
        // between them, and at position 0 it removes nothing.
        editor.setSelection(3, 1);
        press(KeyEvent.KEYCODE_DEL);
        assertEquals("rd", editor.getText().toString());
        editor.setSelection(0);
        press(KeyEvent.KEYCODE_DEL);
        assertEquals("rd", editor.getText().toString());
    }

    @Test
    public void menuCopiesClearsAndPastes() {
        editor.setText("re");
        // Before anything is copied, the menu offers clear, cut all and copy all. Once text is
        // copied, paste is added as the fourth item, and an empty field offers paste alone.
        assertArrayEquals(new CharSequence[] {list.getString(R.string.clear),
                list.getString(R.string.cut_all), list.getString(R.string.copy_all)}, longPress());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("re", clipboard());
        assertEquals(list.getString(R.string.text_copied), ShadowToast.getTextOfLatestToast());

        assertEquals(list.getString(R.string.paste), longPress()[3]);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("", editor.getText().toString());

        assertEquals(1, longPress().length);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("re", editor.getText().toString());
    }

    @Test
    public void cutAllEmptiesTheFieldAndPasteReplacesTheSelection() {
        editor.setText("read");
        longPress();
        // Cut all copies the whole text and empties the field.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("read", clipboard());
        assertEquals("", editor.getText().toString());

        editor.setText("to see");
        // Paste replaces the selected "see", from 3 to 6, with the clipboard's "read".
        editor.setSelection(3, 6);
        longPress();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals("to read", editor.getText().toString());
    }

    @Test
    public void clearIconEmptiesTheField() {
        editor.setText("re");
        settle();
        // A touch one pixel inside the right edge hits the clear icon, which empties the field and
        // leaves the keyboard shown.
        float x = editor.getMeasuredWidth() - 1;
        editor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        editor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
        assertEquals("", editor.getText().toString());
        assertTrue(keyboard.isVisible());
    }

    @Test
    public void letterIndexJumpsToALetterAndFades() {
        ListView view = list.getListView();
        view.setSelection(5);
        settle();
        SectionIndexView index = find(list.getWindow().getDecorView(), SectionIndexView.class);
        SectionPreviewView preview = find(list.getWindow().getDecorView(), SectionPreviewView.class);
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        index.draw(canvas);
        settle();
        index.draw(canvas);

        // The 15 letters share the list's height less 3 pixels, and 10.5 slots down is the middle
        // of the eleventh. With a height of 603, each slot is 40 and the touch lands 420 below the
        // list's top.
        float slot = (view.getMeasuredHeight() - 3.0f) / 15;
        float y = view.getTop() + slot * 10.5f; // "r", the eleventh of 15 letters
        index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        settle();
        // Touching a letter scrolls to its first row, shows the preview and raises the index
        // background to alpha 175; lifting hides the preview, and within two seconds the
        // background fades to 0.
        assertEquals(17, view.getFirstVisiblePosition());
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals(175, index.background.getAlpha());

        index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));
        assertEquals(View.GONE, preview.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, index.background.getAlpha());
    }
}
