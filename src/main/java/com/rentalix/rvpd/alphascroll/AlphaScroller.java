/*
 * Adds an overlay to a window that shows a letter index beside an AbsListView and a large preview
 * of the current letter, and makes the list jump when the index is touched. rebuildSections maps
 * each header's first letter to its lowest item position, sorts the letters and adds the overlay
 * once. onScroll then picks the current section from the first visible item, and
 * onScrollStateChanged shows the index at alpha 175 or lets ScrollHideHandler fade it out.
 * SectionIndexView, SectionPreviewView and the handler read the package-visible fields scrolling,
 * sections, sectionIndex, currentSection and alpha directly.
 */
package com.rentalix.rvpd.alphascroll;

import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

import com.rentalix.rvpd.data.AppLog;
import com.rentalix.rvpd.data.VerbsAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>Enables fast scrolling by first letter on an AbsListView.</p>
 *
 * <ul>
 *   <li>Draws a letter index along the right edge and a large preview of the current letter</li>
 *   <li>Fades the index out after scrolling stops</li>
 * </ul>
 *
 * <p>Call {@link #rebuildSections()} whenever the adapter's content changes.</p>
 */
public class AlphaScroller implements AbsListView.OnScrollListener {

  private final Window window;
  protected final AbsListView listView;

  boolean scrolling;
  Character[] sections;
  Map<Character, Integer> sectionIndex;
  int currentSection;
  int alpha;

  final SectionPreviewView previewView;
  final ScrollHideHandler hideHandler;
  private final SectionIndexView indexView;

  private boolean overlayAdded;

  public AlphaScroller(Window window, AbsListView listView) {
    this.window = window;
    overlayAdded = false;
    sectionIndex = new HashMap<>();
    // alpha must be set before the views are built, because the SectionIndexView constructor reads
    // scroller.alpha.
    alpha = 0;
    scrolling = false;
    indexView = new SectionIndexView(this, window.getContext());
    previewView = new SectionPreviewView(this, window.getContext());
    hideHandler = new ScrollHideHandler(this);
    this.listView = listView;
    // The list reports its scrolls here, and its built-in fast scroll and scrollbar are turned off
    // so that only this index is shown.
    this.listView.setOnScrollListener(this);
    this.listView.setFastScrollEnabled(false);
    this.listView.setVerticalScrollBarEnabled(false);
    this.listView.setHorizontalFadingEdgeEnabled(false);
  }

  /**
   * Creates all of the overlay components.
   */
  private void addOverlay() {
    // The guard keeps repeated rebuilds from stacking more containers onto the window.
    if (!overlayAdded) {
      RelativeLayout.LayoutParams previewParams = new RelativeLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT);
      previewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
      RelativeLayout.LayoutParams indexParams = new RelativeLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT);
      indexParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      RelativeLayout container = new RelativeLayout(window.getContext());
      container.addView(previewView, previewParams);
      container.addView(indexView, indexParams);
      ViewGroup.LayoutParams containerParams = new ViewGroup.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT
      );
      window.addContentView(container, containerParams);
      indexView.invalidate();
      overlayAdded = true;
    }
  }

  /**
   * Returns the last section whose first position is at or before the given position, or 0 when
   * there are no sections. With A@0, B@7 and C@15, position 10 gives 1.
   */
  private int sectionForPosition(int position) {
    int index = 0;
    if (sections != null && sections.length > 0) {
      int sectionCount = sections.length;
      for (int i = 0; i < sectionCount; i++) {
        if (sectionIndex.get(sections[i]) != null
            && sectionIndex.get(sections[i]) > position) {
          break;
        }
        index = i;
      }
    }
    return index;
  }

  /**
   * Sets the fast scroll index alpha.
   */
  final void setOverlayAlpha(int newAlpha) {
    // Negative values clamp to 0, so the handler's steps of 15 end exactly at 0: 175, 160, down to
    // 10, then -5 becomes 0.
    if (alpha != newAlpha && indexView.background != null) {
      alpha = newAlpha < 0 ? 0 : newAlpha;
      indexView.background.setAlpha(alpha);
      indexView.invalidate();
    }
  }

  /**
   * Rebuilds the section index from the first letters of the adapter's headers.
   */
  public void rebuildSections() {
    setOverlayAlpha(0);
    if (sectionIndex != null) {
      sectionIndex.clear();
    }
    // When there is no adapter, both fields stay null, and every view checks sections for null
    // before it draws.
    sectionIndex = null;
    sections = null;
    if (listView != null && listView.getAdapter() != null) {
      sectionIndex = new HashMap<>();
      String header;
      VerbsAdapter adapter = (VerbsAdapter) listView.getAdapter();
      // The loop walks from the last item to the first, so each put overwrites and leaves the
      // lowest position for each letter. Each header must be non-empty.
      for (int i = adapter.getCount() - 1; i > -1; i--) {
        header = adapter.getHeaderText(i);
        sectionIndex.put(header.charAt(0), i);
      }
      Iterator<Character> iter = sectionIndex.keySet().iterator();
      List<Character> sectionList = new ArrayList<>();
      while (iter.hasNext()) {
        sectionList.add(iter.next());
      }
      Collections.sort(sectionList);
      sections = new Character[sectionList.size()];
      sectionList.toArray(sections);
      // A later rebuild only refreshes the data, because the overlay is added once.
      addOverlay();
    }
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    // The index shows only for lists with more than 20 items and more than 5 sections; otherwise
    // scrolling is false and the views draw nothing.
    if (visibleItemCount > 0 && totalItemCount > 20 && sections != null && sections.length > 5) {
      scrolling = true;
      // When the last item is visible, the last position is used so the final section can become
      // current. With total 30, first 25 and visible 5, the position becomes 29.
      firstVisibleItem = (firstVisibleItem + visibleItemCount == totalItemCount)
          ? totalItemCount - 1 : firstVisibleItem;
      currentSection = sectionForPosition(firstVisibleItem);
      AppLog.debug("AlphaScroller", "Scrolling section index: " + Integer.toString(currentSection));
    } else {
      scrolling = false;
    }
    indexView.postInvalidate();
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
    if (hideHandler != null && scrolling) {
      if (scrollState == SCROLL_STATE_IDLE) {
        // On idle the fade starts after 1000 ms; any other state cancels a pending fade and shows
        // the index.
        hideHandler.scheduleHide(1000);
      } else {
        hideHandler.removeMessages(0);
        setOverlayAlpha(175);
      }
      indexView.invalidate();
    } else {
      setOverlayAlpha(0);
    }
  }

}
