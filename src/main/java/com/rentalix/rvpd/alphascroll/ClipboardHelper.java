/*
 * Reads and writes plain text on the system clipboard, logging any exception and ignoring it.
 * getClipboardText returns the primary clip's first item as text, or an empty string when there is
 * no clipboard, clip, item or text, or when a call throws.
 */
package com.rentalix.rvpd.alphascroll;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;

final class ClipboardHelper {

  static String getClipboardText(Context context) {
    String text = "";
    try {
      ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
      if (clipboard != null && clipboard.getPrimaryClip() != null) {
        ClipData clipData = clipboard.getPrimaryClip();
        ClipData.Item item = clipData.getItemAt(0);
        if (item != null) {
          CharSequence itemText = item.getText();
          text = itemText != null ? itemText.toString() : "";
        }
      }
    } catch (Exception e) {
      Log.e("ClipboardHelper", "Error getting text from clipboard.", e);
      text = "";
    }
    return text == null ? "" : text;
  }

  static void setClipboardText(Context context, String text) {
    try {
      ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
      if (clipboard != null) {
        // The same string is used as the clip's label and as its text.
        ClipData clip = ClipData.newPlainText(text, text);
        clipboard.setPrimaryClip(clip);
      }
    } catch (Exception e) {
      Log.e("ClipboardHelper", "Error setting clipboard text.", e);
    }
  }

}
