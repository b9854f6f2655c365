/*
 * Drives a search EditText by registering itself as its touch, text and key listener. Non-empty
 * text shows the search icon, or the invalid icon after setInvalid(true), at the left and a clear
 * icon at the right; empty text shows only the off icon. A tap in the right zone clears the text
 * and shows the keyboard, and a tap in the left zone re-sets the text. Enter hides the keyboard.
 * The keyboard may be null.
 */
package com.rentalix.rvpd.alphascroll;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.rentalix.rvpd.R;

public final class SearchFieldController implements View.OnTouchListener, TextWatcher, View.OnKeyListener {

  private final Context context;
  private final EditText editText;
  private final EditKeyboardView keyboard;
  private final Drawable iconOn;
  private final Drawable iconOff;
  private final Drawable iconInvalid;
  private final Drawable iconClear;
  private boolean invalid = false;

  public SearchFieldController(EditText searchField, EditKeyboardView keyboard) {
    this.editText = searchField;
    this.context = searchField.getContext();
    this.keyboard = keyboard;
    editText.setOnTouchListener(this);
    editText.addTextChangedListener(this);
    editText.setOnKeyListener(this);
    this.iconOn = context.getResources().getDrawable(R.drawable.search_on);
    // setCompoundDrawables draws with each drawable's own bounds, so every icon gets its intrinsic
    // size here.
    iconOn.setBounds(0, 0, iconOn.getIntrinsicWidth(), iconOn.getIntrinsicHeight());
    this.iconOff = context.getResources().getDrawable(R.drawable.search_off);
    iconOff.setBounds(0, 0, iconOff.getIntrinsicWidth(), iconOff.getIntrinsicHeight());
    this.iconInvalid = context.getResources().getDrawable(R.drawable.search_invalid);
    iconInvalid.setBounds(0, 0, iconInvalid.getIntrinsicWidth(), iconInvalid.getIntrinsicHeight());
    this.iconClear = context.getResources().getDrawable(R.drawable.clear);
    iconClear.setBounds(0, 0, iconClear.getIntrinsicWidth(), iconClear.getIntrinsicHeight());
    updateIcons();
  }

  private void refreshText() {
    // The start of the selection is saved first so the cursor returns to the same place after the
    // text is set again.
    final int selection = editText.getSelectionStart();
    editText.setText(editText.getText());
    editText.setSelection(selection);
  }

  private void updateIcons() {
    if (editText.getText().length() > 0) {
      editText.setCompoundDrawables(invalid ? iconInvalid : iconOn, null, iconClear, null);
    } else {
      editText.setCompoundDrawables(iconOff, null, null, null);
    }
  }

  @Override
  public void afterTextChanged(Editable s) {
    // do nothing
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    // do nothing
  }

  public void setInvalid(final boolean invalid) {
    this.invalid = invalid;
    editText.setTextColor(context.getResources().getColor(invalid ? R.color.editor_invalid_text
        : R.color.editor_default_text));
    updateIcons();
  }

  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    // Only presses are handled here; releases and other actions are left to the field.
    if (event.getAction() != KeyEvent.ACTION_DOWN) {
      return false;
    }
    if (keyCode == KeyEvent.KEYCODE_ENTER && keyboard != null) {
      keyboard.hide();
    }
    // Every key press, Enter included, is forwarded to the field, and its result is returned.
    return editText.onKeyDown(keyCode, event);
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    // Because the icons follow every change, the clear icon appears with the first character and
    // disappears when the field empties.
    updateIcons();
  }

  @Override
  public boolean onTouch(View v, MotionEvent e) {
    if (0 < editText.getText().length()
        && (e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_UP)) {
      // The clear zone starts at the width minus the right padding minus the icon width. With a
      // width of 500, padding of 16 and an icon of 48, taps past x=436 clear the field.
      final float clear = editText.getMeasuredWidth() - editText.getPaddingRight()
          - iconClear.getIntrinsicWidth();
      if (e.getX() > clear) {
        // Both down and up are consumed inside the zone so the field does not handle the tap.
        // Clearing and showing the keyboard happen only on up.
        if (e.getAction() == MotionEvent.ACTION_UP) {
          editText.setText("");
          if (keyboard != null) {
            keyboard.show();
          }
        }
        return true;
      } else
      if (!invalid && e.getX() >= 0
          && e.getX() < iconClear.getIntrinsicWidth() + editText.getPaddingLeft() * 2) {
        if (e.getAction() == MotionEvent.ACTION_UP) {
          refreshText();
        }
        return true;
      }
    }
    // Taps on an empty field and other actions go to the field's normal handling.
    return false;
  }
}
