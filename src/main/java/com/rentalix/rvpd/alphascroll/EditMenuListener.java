/*
 * Carries out the entry chosen in the edit menu that EditKeyboardView builds on a long click,
 * acting on that view's target field and on the clipboard. The menu is either clear, cut all and
 * copy all, with paste fourth when the clipboard has text, or paste alone, so the tapped index is
 * mapped back to an action.
 */
package com.rentalix.rvpd.alphascroll;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.rentalix.rvpd.R;

class EditMenuListener implements DialogInterface.OnClickListener {
    final EditKeyboardView owner;
    final CharSequence[] items;
    final Context context;

    EditMenuListener(EditKeyboardView _owner, CharSequence[] _items, Context _context) {
        owner = _owner;
        items = _items;
        context = _context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        boolean doPaste = false;
        // A one-entry menu can only be paste, since the other three entries always come together.
        if (items.length == 1) {
            doPaste = true;
        }
        else if (which == 0)
            owner.target.setText("");
        else if (which == 1 || which == 2) {
            ClipboardHelper.setClipboardText(context, owner.target.getText().toString());
            if (which == 1)
                owner.target.setText("");
            Toast toast = Toast.makeText(context.getApplicationContext(), R.string.text_copied, Toast.LENGTH_SHORT);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setText(context.getString(R.string.text_copied));
            toast.show();
        }
        else if (which == 3)
            doPaste = true;

        // Pasting replaces the current selection, or inserts at the cursor when nothing is
        // selected.
        if (doPaste) {
            int start = owner.target.getSelectionStart();
            int end = owner.target.getSelectionEnd();
            if (start > end) {
                end = owner.target.getSelectionStart();
                start = owner.target.getSelectionEnd();
            }
            owner.target.getText().replace(start, end, ClipboardHelper.getClipboardText(context));
        }

        dialog.dismiss();
    }
}
