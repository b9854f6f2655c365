package com.rentalix.rvpd.alphascroll;

import android.os.Handler;
import android.os.Message;

/**
 * Fades out the index overlay step by step once it is scheduled to hide.
 */
class ScrollHideHandler extends Handler {

  private final AlphaScroller alphaScroller;

  ScrollHideHandler(AlphaScroller alphaScroller) {
    this.alphaScroller = alphaScroller;
  }

  /**
   * Removes any pending message 0 first, so only one fade step or delayed hide is ever queued.
   */
  void scheduleHide(long delayMillis) {
    removeMessages(0);
    sendMessageDelayed(obtainMessage(0), delayMillis);
  }

  @Override
  public void handleMessage(Message msg) {
    // Each step lowers alpha by 15 and queues the next step 1 ms later until alpha hits 0. From
    // 175 this takes 12 steps, and the last one goes to -5, which setOverlayAlpha clamps to 0.
    if (alphaScroller.alpha > 0) {
      alphaScroller.setOverlayAlpha(alphaScroller.alpha - 15);
      scheduleHide(1);
    }
  }
}
