/*
 * Shows an on-screen letter keyboard inside a host view group and uses it to edit one EditText in
 * place of the system input method. The constructor attaches the keyboard to the host, hooks the
 * field's click and long click, and starts hidden. A click on the field shows the keyboard and
 * Enter hides it again. onKey edits the text at the field's selection, while a long click opens an
 * edit menu handled by EditMenuListener, which reads target directly.
 */
package com.rentalix.rvpd.alphascroll;

import android.app.AlertDialog;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.rentalix.rvpd.R;

import java.util.ArrayList;
import java.util.Locale;

public final class EditKeyboardView extends KeyboardView implements KeyboardView.OnKeyboardActionListener, View.OnLongClickListener {
    private final Keyboard russianKeyboard;

    private final Keyboard englishKeyboard;
    private final Keyboard spanishKeyboard;
    private final Keyboard frenchKeyboard;
    /**
     * Together with latinLayout this picks the keyboard: Cyrillic wins, otherwise 0, 1 and 2 pick
     * English, Spanish and French. Other values leave the keyboard as it was, so the constructor
     * then sets none.
     */
    private boolean useCyrillic;
    private int latinLayout;

    private final View host;
    /**
     * Package-private so that EditMenuListener can edit the same field.
     */
    final EditText target;

    /**
     * The host must be a ViewGroup because the view adds itself to it, and the whole host is what
     * hide and show toggle.
     */
    public EditKeyboardView(View _host, EditText _target, boolean _useCyrillic, int _latinLayout) {
        super(_host.getContext(), null);

        useCyrillic = _useCyrillic;
        latinLayout = _latinLayout;

        host = _host;
        target = _target;
        target.setClickable(true);
        target.setOnClickListener(this);
        target.setOnLongClickListener(this);

        russianKeyboard = new Keyboard(getContext(), R.xml.keyboard_russian);

        englishKeyboard = new Keyboard(getContext(), R.xml.keyboard_latin_en);
        spanishKeyboard = new Keyboard(getContext(), R.xml.keyboard_latin_es);
        frenchKeyboard  = new Keyboard(getContext(), R.xml.keyboard_latin_fr);

        if (useCyrillic)
            super.setKeyboard(russianKeyboard);
        else if (latinLayout == 0)
            super.setKeyboard(englishKeyboard);
        else if (latinLayout == 1)
            super.setKeyboard(spanishKeyboard);
        else if (latinLayout == 2)
            super.setKeyboard(frenchKeyboard);

        setOnKeyboardActionListener(this);

        ((ViewGroup) host).addView(this);
        hide();
    }

    public void hide() {
        if (target != null) {
            // TYPE_NULL together with hiding the soft input keeps the system keyboard away from
            // the field.
            target.setInputType(InputType.TYPE_NULL);
            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(target.getWindowToken(), 0);
        }

        host.setVisibility(GONE);
    }

    public boolean isVisible() {
        return host.getVisibility() == VISIBLE;
    }

    /**
     * Changing the layout empties the target. When the view is already visible, show() runs again.
     */
    public void setLayout(boolean isCyrillic, int _latinLayout) {
        // Only a real change resets anything, so calling this with the current layout keeps the
        // text.
        if (isCyrillic != useCyrillic ||
                _latinLayout != latinLayout
                )
        {
            target.setText("");

            useCyrillic = isCyrillic;
            latinLayout = _latinLayout;

            if (useCyrillic)
                super.setKeyboard(russianKeyboard);
            else if (latinLayout == 0)
                super.setKeyboard(englishKeyboard);
            else if (latinLayout == 1)
                super.setKeyboard(spanishKeyboard);
            else if (latinLayout == 2)
                super.setKeyboard(frenchKeyboard);

            if (isVisible())
                show();
        }
    }

    public void show() {
        // Resets the key preview popup offset on every call, but makes the host visible only when
        // it is not already visible.
        setPopupOffset(0, 0);

        if (!isVisible())
            host.setVisibility(VISIBLE);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == this.target.getId())
            show();
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        if (primaryCode == KeyEvent.KEYCODE_SHIFT_LEFT) {
            // Toggles shift on the current keyboard, then copies that state onto all four
            // keyboards so that a later setLayout keeps the same shift.
            setShifted(!isShifted());
            russianKeyboard.setShifted(isShifted());
            englishKeyboard.setShifted(isShifted());
            spanishKeyboard.setShifted(isShifted());
            frenchKeyboard.setShifted(isShifted());
        }
        else if (primaryCode == KeyEvent.KEYCODE_ENTER) {
            hide();
        }
        else {
            Editable editable = target.getText();
            int start = target.getSelectionStart();
            int end = target.getSelectionEnd();
            // The selection ends come reversed when text was selected backwards, so they are
            // swapped to give start <= end.
            if (start > end) {
                end = target.getSelectionStart();
                start = target.getSelectionEnd();
            }

            if (primaryCode == KeyEvent.KEYCODE_DEL) {
                // With no selection, Delete removes the character before the cursor: "abc" with
                // the cursor at 2 becomes "ac" with the cursor at 1. At position 0 nothing
                // changes, and a selection is removed whole.
                if (start == end && start > 0)
                    --start;
                editable.delete(start, end);
                if (editable.length() > 0)
                    target.setSelection(start);
            }
            else {
                // The key code becomes one UTF-16 character, upper-cased in the default locale
                // while shifted, and it replaces the selection.
                boolean upperCase = getKeyboard().isShifted();
                String letter = Character.toString((char) primaryCode);
                editable.replace(start, end, upperCase ? letter.toUpperCase(Locale.getDefault()) : letter);
                // Puts the cursor after the new character: "ab" with the cursor at 1 and key x
                // gives "axb" with the cursor at 2.
                if (editable.length() > 1)
                    target.setSelection(start + 1);
                else
                    target.setSelection(1);
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (view.getId() == this.target.getId()) {
            ArrayList<CharSequence> items = new ArrayList<>();
            Context context = getContext();
            // The order matters to EditMenuListener: clear, cut and copy appear only for non-empty
            // text, and paste only when the clipboard holds text.
            if (this.target.getText().length() > 0) {
                items.add(context.getString(R.string.clear));
                items.add(context.getString(R.string.cut_all));
                items.add(context.getString(R.string.copy_all));
            }

            if (ClipboardHelper.getClipboardText(context).length() > 0)
                items.add(context.getString(R.string.paste));

            if (items.size() > 0) {
                CharSequence[] list = new CharSequence[items.size()];
                items.toArray(list);

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(context.getString(R.string.edit_text));
                builder.setItems(list, new EditMenuListener(this, list, context));

                items.clear();

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
        // Returns true even when no menu is shown, so the long click is always consumed.
        return true;
    }

    /**
     * This and the callbacks after it are empty, because all key input goes through onKey.
     */
    @Override
    public void onPress(int i) {}

    @Override
    public void onRelease(int i) {}

    @Override
    public void onText(CharSequence charSequence) {}

    @Override
    public void swipeDown() {}

    @Override
    public void swipeLeft() {}

    @Override
    public void swipeRight() {}

    @Override
    public void swipeUp() {}
}
