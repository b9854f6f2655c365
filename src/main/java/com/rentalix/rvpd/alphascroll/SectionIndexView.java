/*
 * Draws the vertical letter strip at the right edge and turns touches on it into list jumps. The
 * view is sized to one letter's width (24dp) and down to the list's bottom, and it draws only
 * while the scroller has sections and is scrolling. Down and move events choose a section from the
 * y position, select that section's first item, show the preview and hold alpha at 175. Up hides
 * the preview and schedules the fade.
 */
package com.rentalix.rvpd.alphascroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.PaintDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.rentalix.rvpd.R;

import java.util.Locale;

final class SectionIndexView extends View {

  final PaintDrawable background;
  private final AlphaScroller scroller;
  private final Paint paint;

  private final Rect drawingRect;
  private final float letterSize;
  private float sectionHeight;
  private final int highlightColor;
  private final int selectedColor;
  private final int normalColor;

  SectionIndexView(final AlphaScroller scroller, final Context context) {
    super(context);
    this.scroller = scroller;
    // Being clickable makes View.onTouchEvent consume the gesture, so move and up events keep
    // arriving here.
    setClickable(true);
    setBackgroundColor(Color.WHITE);
    // The view's own white background is hidden, and the visible strip is the `background`
    // drawable, whose alpha the scroller sets.
    getBackground().setAlpha(0);
    letterSize = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
    paint = new Paint();
    paint.setAntiAlias(true);
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setFakeBoldText(true);
    highlightColor = Color.WHITE;
    normalColor = 0x30444444; // transparent grayish
    selectedColor = 0xff2575aa;
    background = new PaintDrawable(0xff939fad);
    // The radii come in pairs for the top-left, top-right, bottom-right and bottom-left corners: 8
    // on the left side and 3 on the right.
    background.setCornerRadii(new float[] {8f, 8f, 3f, 3f, 3f, 3f, 8f, 8f});
    background.setAlpha(scroller.alpha);
    drawingRect = new Rect();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    final int top = scroller.listView.getTop();
    final int bottom = top + scroller.listView.getMeasuredHeight();
    // On a size mismatch the layout params are updated, with at least 1 px, and this frame is
    // skipped until layout runs again.
    if (getLayoutParams().height != bottom || getLayoutParams().width != (int) letterSize) {
      getLayoutParams().height = (bottom < 1) ? 1 : bottom;
      getLayoutParams().width = ((int) letterSize >= 1) ? (int) letterSize : 1;
      requestLayout();
      return;
    }
    if (scroller.sections != null && scroller.scrolling) {
      getDrawingRect(drawingRect);
      drawingRect.top = top;
      drawingRect.right -= 2;
      background.setBounds(drawingRect);
      background.draw(canvas);
      // Draw the index
      sectionHeight = (scroller.listView.getMeasuredHeight() - 3.0f)
          / scroller.sections.length;
      paint.setTextSize(sectionHeight >= letterSize ? letterSize - 2 : sectionHeight - 2.25f);
      final int length = scroller.sections.length;
      float nextLabelY;
      float labelX = letterSize * 0.5f - 2;
      for (int i = 0; i < length; i++) {
        // The current section uses selectedColor and the others use highlightColor while visible;
        // at alpha 0, all letters use normalColor.
        paint.setColor(i == scroller.currentSection ?
                       scroller.alpha > 0 ? selectedColor : normalColor :
                       scroller.alpha > 0 ? highlightColor : normalColor);
        paint.setShadowLayer(scroller.alpha > 0 ? 1 : 0, 0, 2,
            getResources().getColor(R.color.search_section_shadow));
        // Each letter's baseline sits at the bottom of its slot, raised by half the descent.
        nextLabelY = top + (i + 1) * sectionHeight - paint.descent() / 2;
        canvas.drawText(scroller.sections[i].toString().toUpperCase(Locale.getDefault()), labelX, nextLabelY, paint);
      }
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    if ((ev.getAction() == MotionEvent.ACTION_MOVE || ev.getAction() == MotionEvent.ACTION_DOWN) // moving on the side grid
        && scroller.sections != null && scroller.scrolling) {
      scroller.previewView.setVisibility(VISIBLE);
      scroller.hideHandler.removeMessages(0);
      scroller.setOverlayAlpha(175);
      // Pass a cancel event to the ListView to stop its own touch tracking while seeking
      MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
      scroller.listView.onTouchEvent(cancel);
      cancel.recycle();
      // Calculate current letter and jump to the item starting with that letter
      int section = (int) ((ev.getY() - scroller.listView.getTop() + 0.2f) / sectionHeight);
      if (section < 0 || section > scroller.sections.length) {
        return false;
      } else {
        scroller.currentSection = section;
      }
      // A y at the very bottom can give exactly sections.length, which is clamped here to the last
      // section.
      if (scroller.currentSection >= scroller.sections.length) {
        scroller.currentSection = scroller.sections.length - 1;
      }
      scroller.listView.setSelection(scroller.sectionIndex.get(scroller.sections[scroller.currentSection]));
      scroller.previewView.invalidate();
    } else if (ev.getAction() == MotionEvent.ACTION_UP && scroller.scrolling) {
      scroller.previewView.setVisibility(GONE);
      scroller.hideHandler.scheduleHide(1000);
    }
    return super.onTouchEvent(ev);
  }
}
