/*
 * setViewPager builds one bold, upper-case TextView per adapter page inside the horizontal strip
 * and hooks internalListener onto the pager. From then on each onPageScrolled stores the current
 * page and fraction in position and offset, scrolls the strip and redraws. onLayout and
 * dispatchDraw read that same shared pair to centre the tab and paint the orange indicator, so the
 * tabs only appear once setViewPager has run with a pager that has an adapter.
 */
package com.melsavo.app.scrolltab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melsavo.app.R;
import com.melsavo.app.utiles.Utiles;

/**
 * Scrollable strip of tabs for a ViewPager: one tab per page title, a tap on a tab opens its page,
 * and an indicator under the tabs follows the pager as it scrolls.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * The single child of this scroll view; its child at index i is the tab for page i, and both
     * scrolling and the indicator depend on that order.
     */
    private final LinearLayout strip;
    private final Paint indicator = new Paint();
    private final int indicatorHeight;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Page at the left of the current scroll and the fraction 0..1 towards the next page; written
     * by internalListener and setViewPager, read by layout and drawing.
     */
    private int position;
    private float offset;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Lets a short strip stretch to fill the view instead of leaving empty space when the tabs
        // are narrower than the screen.
        setFillViewport(true);
        strip = new LinearLayout(context);
        addView(strip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        indicator.setColor(getResources().getColor(R.color.naranja_mf, null));
        // The indicator band is 3dp tall and is drawn along the very bottom edge of this view.
        indicatorHeight = Utiles.dpToPixel(3, context);
    }

    /** Listener that also hears the pager's page changes (the strip keeps its own). */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    /** Call after the pager has its adapter. */
    public void setViewPager(ViewPager pager) {
        strip.removeAllViews();
        // Detaches from the previous pager so it can no longer move this strip, and so the same
        // listener is not added twice when the same pager is set again.
        if (viewPager != null) viewPager.removeOnPageChangeListener(internalListener);
        viewPager = pager;
        // A null pager leaves the strip empty and unhooked.
        if (pager == null) return;
        pager.addOnPageChangeListener(internalListener);
        PagerAdapter adapter = pager.getAdapter();
        int pad = Utiles.dpToPixel(16, getContext());
        // With no adapter the loop adds no tabs, and dispatchDraw then finds no child and draws
        // nothing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setAllCaps(true);
            tab.setPadding(pad, pad, pad, pad);
            final int page = i;
            // Reads the viewPager field when tapped; that field is the pager being set here,
            // unless a later setViewPager call has replaced it.
            tab.setOnClickListener(v -> viewPager.setCurrentItem(page));
            strip.addView(tab);
        }
        // Starts from the pager's current page with no partial scroll, so the indicator is correct
        // before the first scroll callback arrives.
        position = pager.getCurrentItem();
        offset = 0;
    }

    private void scrollToTab(int tab, float tabOffset) {
        View child = strip.getChildAt(tab);
        if (child != null) {
            // Centres the tab, shifted by the fraction of its width. Example: left 200, width 100,
            // view width 400, offset 0 gives scrollTo(200 - 150) = 50; offset 0.5 gives 100.
            scrollTo(child.getLeft() + (int) (tabOffset * child.getWidth()) - (getWidth() - child.getWidth()) / 2, 0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Tab widths are known only after layout, so the scroll is applied again here; an earlier
        // call from the listener may have seen zero widths.
        scrollToTab(position, offset);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View tab = strip.getChildAt(position);
        if (tab == null) return;
        // Tab edges are in strip coordinates; adding the strip's left puts them in this view's
        // content coordinates, which are the ones the canvas uses.
        float left = strip.getLeft() + tab.getLeft(), right = strip.getLeft() + tab.getRight();
        View next = strip.getChildAt(position + 1);
        if (next != null && offset > 0) {
            // Moves each edge linearly towards the next tab. Example: tab 0..100, next 100..250,
            // offset 0.5 gives left 50 and right 175, so the bar widens as it moves.
            left += offset * (strip.getLeft() + next.getLeft() - left);
            right += offset * (strip.getLeft() + next.getRight() - right);
        }
        canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicator);
    }

    private final ViewPager.OnPageChangeListener internalListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int pagePosition, float positionOffset, int positionOffsetPixels) {
            // The pager reports the page at the left of the visible area and the fraction scrolled
            // past it; these drive both the scroll and the indicator.
            position = pagePosition;
            offset = positionOffset;
            scrollToTab(pagePosition, positionOffset);
            invalidate();
            if (pageChangeListener != null) pageChangeListener.onPageScrolled(pagePosition, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int pagePosition) {
            // Selection itself does not move the indicator, since onPageScrolled already tracks
            // the movement; it is only passed on to the outside listener.
            if (pageChangeListener != null) pageChangeListener.onPageSelected(pagePosition);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (pageChangeListener != null) pageChangeListener.onPageScrollStateChanged(state);
        }
    };
}
