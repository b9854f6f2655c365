/*
 * Floats a menu of text rows next to an anchor view, where tapping a default row copies its text
 * to the clipboard and closes the menu. Callers add rows and then call show, which creates a fresh
 * PopupWindow, inflates the rows, measures the content and places it above or below the anchor. In
 * compact mode an arrow points at the anchor. Touches on rows, on buttons and on the window itself
 * all reach onTouch, which highlights buttons and closes the menu on presses outside the balloon.
 */
package com.rentalix.rvpd.alphascroll;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Toast;

import com.rentalix.rvpd.R;
import com.rentalix.rvpd.data.DialogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Popup menu of text rows with an optional volume button and a cancel button. Rows are collected
 * first, built in show() and discarded by clear, so clear must run before rows are added again.
 */
public final class QuickPopup implements View.OnTouchListener, View.OnClickListener {
    private final List<ActionItem> items;
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Replaced on each show and set to null by clear.
     */
    private PopupWindow popupWindow;
    private final View contentView;
    private final ViewGroup rowContainer;
    private final ScrollView scroller;
    private final ImageView arrowDown;
    private final ImageView arrowUp;
    /**
     * Only compact popups show an arrow, and they overlap the anchor by 6 px instead of 15 px.
     */
    private final boolean compact;

    private int textColor;
    private int shadowColor;

    /**
     * Reused for every ACTION_DOWN hit test.
     */
    final Rect scrollBounds = new Rect();

    public QuickPopup(Context _context, Theme _theme, boolean _compactLayout, boolean _addVolumeButton) {
        context = _context;
        items = new ArrayList<>();

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        contentView = inflater.inflate(R.layout.quickpopup, null);
        rowContainer = (ViewGroup)contentView.findViewById(R.id.quickpopup_rows);
        scroller = (ScrollView)contentView.findViewById(R.id.quickpopup_scroller);
        arrowDown = (ImageView)contentView.findViewById(R.id.quickpopup_arrow_down);
        arrowUp = (ImageView)contentView.findViewById(R.id.quickpopup_arrow_up);

        // The cancel button gets a touch listener for the press highlight and a click listener
        // that closes the popup.
        contentView.findViewById(R.id.cancel).setOnTouchListener(this);
        contentView.findViewById(R.id.cancel).setOnClickListener(this);

        if (_addVolumeButton) {
            contentView.findViewById(R.id.volume).setOnTouchListener(this);
            contentView.findViewById(R.id.volume).setOnClickListener(this);
        }
        else
            contentView.findViewById(R.id.volume).setVisibility(View.GONE);

        compact = _compactLayout;

        // Runs last because it needs scroller and both arrows, and the text color it sets is the
        // default for rows added later.
        applyTheme(_theme);
    }

    private View createRow(final CharSequence text, final int color, final View.OnClickListener listener, final boolean hideDivider) {
        LinearLayout linearLayout = (LinearLayout)inflater.inflate(R.layout.quickpopup_item, null);
        Button button = (Button)linearLayout.findViewById(R.id.quickpopup_item_row_text);
        button.setText(text);
        // The tag keeps the label so that onClick can copy it from the button alone.
        button.setTag(text);
        button.setTextColor(color);
        button.setShadowLayer(0.25f, 0, 0, shadowColor);

        if (hideDivider)
            linearLayout.findViewById(R.id.divider).setVisibility(View.INVISIBLE);
        if (listener != null)
            button.setOnClickListener(listener);
        // Every row also reports its touches here, for the highlight on press and its removal on
        // release.
        button.setOnTouchListener(this);

        return linearLayout;
    }

    /**
     * Appends to rowContainer without removing anything first. Calling show() twice without clear
     * would show every row twice.
     */
    private void addRows() {
        int count = items.size();
        for (int i = 0; i < count; i++){
            int color = items.get(i).color;
            // Only the first row hides its divider.
            View view = createRow(items.get(i).label, color, items.get(i).clickListener, i == 0);

            view.setFocusable(true);
            view.setClickable(true);
            view.setFocusableInTouchMode(true);

            rowContainer.addView(view);
        }
    }

    private void createPopup() {
        if (popupWindow != null)
            popupWindow.dismiss();

        popupWindow = new PopupWindow(context);

        popupWindow.setContentView(contentView);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(true);
        // A transparent window background leaves the look to the balloon drawable on scroller.
        popupWindow.getBackground().setAlpha(0);

        // Outside-touchable plus this interceptor sends the window's touches, and ACTION_OUTSIDE
        // for touches elsewhere, to onTouch.
        popupWindow.setTouchInterceptor(this);
    }

    private void positionArrow(final int id, final int position) {
        if (!compact) {
            arrowUp.setVisibility(View.GONE);
            arrowDown.setVisibility(View.GONE);
        }
        else {
            View arrow = id == R.id.quickpopup_arrow_up ? arrowUp : arrowDown;
            (id == R.id.quickpopup_arrow_up ? arrowDown : arrowUp).setVisibility(View.INVISIBLE);
            arrow.setVisibility(View.VISIBLE);
            ((ViewGroup.MarginLayoutParams)arrow.getLayoutParams()).leftMargin = position - (arrowUp.getMeasuredWidth() / 2);
        }
    }

    private void applyTheme(Theme _theme) {
        switch (_theme) {
            default:
                scroller.setBackgroundResource(R.drawable.balloon_light);
                arrowDown.setImageResource(R.drawable.arrow_down_light);
                arrowUp.setImageResource(R.drawable.arrow_up_light);
                textColor = context.getResources().getColor(R.color.quickpopup_text_light);
                shadowColor = context.getResources().getColor(R.color.quickpopup_text_light);
                break;
            case DARK:
                scroller.setBackgroundResource(R.drawable.balloon_dark);
                arrowDown.setImageResource(R.drawable.arrow_down_dark);
                arrowUp.setImageResource(R.drawable.arrow_up_dark);
                textColor = context.getResources().getColor(R.color.quickpopup_text_dark);
                shadowColor = context.getResources().getColor(R.color.quickpopup_text_dark);
                break;
        }
    }

    public void addText(final CharSequence text) { addColoredTextWithListener(text, textColor, this); }

    public void addColoredText(final CharSequence text, final int color) {
        addColoredTextWithListener(text, color, this);
    }

    public void addColoredTextWithListener(final CharSequence text, final int color, View.OnClickListener listener) {
        // A null listener falls back to this popup's copy-and-close handling. Any other listener
        // replaces it, so such rows do not close the popup on their own.
        items.add(new ActionItem(text, color, listener == null ? this : listener));
    }

    public void addTextWithListener(final CharSequence text, View.OnClickListener listener) {
        items.add(new ActionItem(text, textColor, listener == null ? this : listener));
    }

    public void clear() {
        if (items != null && items.size() > 0)
            items.clear();

        if (rowContainer != null && rowContainer.getChildCount() > 0)
            rowContainer.removeAllViews();

        // Setting the window to null makes the next show() build a new one.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    public void show(View anchor) {
        createPopup();
        addRows();

        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The content is measured first because its width and height decide where it goes.
        contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);

        Rect anchorRect =
                new Rect(location[0],
                        location[1],
                        location[0] + anchor.getWidth(),
                        location[1] + anchor.getHeight()
                );

        int rootHeight = contentView.getMeasuredHeight();
        int rootWidth = contentView.getMeasuredWidth();

        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;

        // Keep the popup inside the screen horizontally
        int xPos;
        // A popup wider than the screen starts at 0. One that would run past the right edge is
        // shifted left to end there: screen 1080, width 400 and anchor left 900 give 680. A wider
        // anchor centers the popup, and otherwise the popup lines up with the anchor's left edge.
        if (rootWidth >= screenWidth)
            xPos = 0;
        else if (anchorRect.left + rootWidth > screenWidth)
            xPos = anchorRect.left - (rootWidth - (screenWidth - anchorRect.left));
        else if (anchor.getWidth() > rootWidth)
            xPos = anchorRect.centerX() - (rootWidth / 2);
        else
            xPos = anchorRect.left;

        // Show above the anchor when there is room, otherwise below it
        int yPos;
        // Above is chosen only when the anchor's top exceeds the popup height: top 500 and height
        // 300 give yPos 215 when not compact, overlapping the anchor by 15 px.
        if (anchorRect.top > rootHeight) {
            positionArrow(R.id.quickpopup_arrow_down, anchorRect.centerX() - xPos);
            yPos = anchorRect.top - rootHeight + (compact ? 6 : 15);
        }
        else {
            positionArrow(R.id.quickpopup_arrow_up, anchorRect.centerX() - xPos);
            // Below the anchor, the popup starts 6 or 15 px above the anchor's bottom edge.
            yPos = anchorRect.bottom - (compact ? 6 : 15);
        }

        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            // The volume dialog opens without closing the popup.
            case R.id.volume:
                DialogHelper.showVolumeDialog(context);
                break;
            case R.id.quickpopup_item_row_text:
                String copiedText = view.getTag().toString();
                // Copies the label kept in the tag and confirms with a toast. With no break,
                // execution continues into the cancel case, so the popup closes too.
                ClipboardHelper.setClipboardText(view.getContext(), copiedText);
                Toast.makeText(view.getContext().getApplicationContext(), view.getContext().getString(R.string.text_copied).concat(": ").concat(copiedText), Toast.LENGTH_SHORT).show();
            case R.id.cancel:
                clear();
                break;
        }
    }

    @Override
    public boolean onTouch(final View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press on any of the popup's buttons is highlighted; any other view here is the
                // window itself, reached through the interceptor.
                if (view.getId() == R.id.cancel || view.getId() == R.id.quickpopup_item_row_text || view.getId() == R.id.volume)
                    view.setBackgroundResource(R.drawable.item_highlight);
                else {
                    // Tests the point against the scroller's visible rectangle grown by 10 px on
                    // each side, and closes the popup and consumes the press when it falls
                    // outside.
                    scroller.getGlobalVisibleRect(scrollBounds);
                    scrollBounds.inset(-10, -10);
                    if (!scrollBounds.contains((int)motionEvent.getX(), (int)motionEvent.getY())) {
                        clear();
                        return true;
                    }
                }
                return false;
            case MotionEvent.ACTION_UP:
                // Release clears any highlight by making the background transparent.
                view.setBackgroundColor(Color.TRANSPARENT);
                return false;
            case MotionEvent.ACTION_MOVE:
                return true;
            case MotionEvent.ACTION_OUTSIDE:
                // A touch anywhere outside the window closes the popup.
                clear();
                return false;
        }
        return false;
    }
}
