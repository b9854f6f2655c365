/*
 * Draws the current section's letter large in the middle of the list while the index is visible.
 * The text size is 25% of the list width, capped at the list height minus 10. The view hides
 * itself once the scroller's alpha reaches 0 and on any touch.
 */
package com.rentalix.rvpd.alphascroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.rentalix.rvpd.R;
import com.rentalix.rvpd.data.AppLog;

import java.util.Locale;

final class SectionPreviewView extends View {

  private final AlphaScroller scroller;
  private final Paint paint;

  SectionPreviewView(AlphaScroller scroller, Context context) {
    super(context);
    this.scroller = scroller;
    paint = new Paint();
    paint.setFakeBoldText(true);
    paint.setAntiAlias(true);
    paint.setShadowLayer(1, 0, 1, getResources().getColor(R.color.search_section_shadow));
    paint.setColor(0xff4a84ad);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (scroller.sections != null && scroller.scrolling) {
      int previewTextSize = scroller.listView.getMeasuredWidth() * 25 / 100;
      paint.setTextSize(previewTextSize < scroller.listView.getMeasuredHeight() ? previewTextSize : scroller.listView.getMeasuredHeight() - 10);
      paint.setTextAlign(Paint.Align.CENTER);
      if (scroller.alpha <= 0) {
        setVisibility(GONE);
      } else {
        // The offset uses the uncapped previewTextSize. With a width of 400, top 0 and height 800,
        // the result is 100*0.25 + 400 + descent.
        float textY = previewTextSize * 0.25f +
                // center vertically within the list area
                (scroller.listView.getTop() + scroller.listView.getMeasuredHeight()) * 0.5f +
                paint.descent(); // fix the baseline
        String section = scroller.sections[scroller.currentSection].toString().toUpperCase(Locale.getDefault());
        canvas.drawText(section, scroller.listView.getMeasuredWidth() * 0.5f, textY, paint);
        AppLog.debug("AlphaScroller", "Drawing section: " + section);
      }
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // Any touch on the preview hides it before the default handling runs.
    setVisibility(GONE);
    return super.onTouchEvent(ev);
  }
}
