/*
 * Every touch first passes through dispatchTouchEvent, which can keep a gesture from the ListView.
 * attach ties one row and a freshly built SwipeMenu to the shared fields row, rowPosition and
 * menu. setOpen animates that row's translationX, and dispatchDraw paints the menu items into the
 * strip the shifted row uncovers. layoutChildren undoes the shift on rows the list has recycled.
 * The flags open, dragging and gestureOnOpenMenu carry state from ACTION_DOWN to ACTION_UP, so one
 * gesture is handled as a whole.
 */
package com.melsavo.app.componentes.swipe_lista;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;
import android.widget.ListView;

/**
 * ListView whose rows reveal a menu (built by the SwipeMenuCreator) at their right edge: a swipe
 * to the left or a long press slides the row aside. While a menu is open, a tap on one of its
 * items goes to the OnMenuItemClickListener and any other touch closes it.
 */
public class SwipeMenuListView extends ListView {

    /**
     * position is the adapter position of the row, and index is the item's place in menu.items,
     * counted from the left.
     */
    public interface OnMenuItemClickListener {
        /** Returns true to keep the menu open. */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    /**
     * Pixels the finger must travel to the left before a drag takes the row.
     */
    private final int touchSlop;
    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private Interpolator closeInterpolator;
    /**
     * The only row that can show a menu, or null; rowPosition is its adapter position and menu was
     * built for it.
     */
    private View row;
    private int rowPosition;
    private SwipeMenu menu;
    /**
     * open holds the target of the last setOpen as soon as it is called, not when the animation
     * ends; gestureOnOpenMenu marks a gesture that began on an open menu, so all of its events are
     * consumed.
     */
    private boolean open, dragging, gestureOnOpenMenu;
    private float downX, downY;
    /**
     * Item under ACTION_DOWN, or -1; a tap counts only if ACTION_UP lands on the same item.
     */
    private int downIndex;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Returning false when attach fails (no creator, row off screen, or a zero-width menu)
        // leaves the long press unhandled.
        setOnItemLongClickListener((parent, view, position, id) -> {
            if (!attach(position)) return false;
            setOpen(true);
            return true;
        });
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    public void setCloseInterpolator(Interpolator interpolator) {
        closeInterpolator = interpolator;
    }

    /** Builds the menu of the row at position; any other row's menu is dropped. */
    private boolean attach(int position) {
        // getChildAt counts visible children, so position 12 with first visible position 10 gives
        // child 2; an out-of-range index gives null.
        View child = getChildAt(position - getFirstVisiblePosition());
        if (menuCreator == null || child == null) return false;
        if (row != null) {
            // Stopping the old animation lets a drag take over a row that is still closing;
            // another row is snapped back, since only one row is drawn with a menu.
            row.animate().cancel();
            if (row != child) row.setTranslationX(0);
        }
        row = child;
        rowPosition = position;
        open = false;
        menu = new SwipeMenu();
        menuCreator.create(menu);
        // The creator runs again on every attach; items whose widths add up to 0 mean there is
        // nothing to reveal.
        return menu.getWidth() > 0;
    }

    private void setOpen(boolean opened) {
        open = opened;
        // The end action compares against this captured view, so it forgets the row only if it is
        // still closed and no other row was attached meanwhile.
        final View v = row;
        // Opening shifts the row by exactly the menu width, e.g. items of 80 and 80 give -160; the
        // update listener redraws each frame so the revealed strip follows the row.
        v.animate().translationX(opened ? -menu.getWidth() : 0)
                .setInterpolator(opened ? null : closeInterpolator)
                .setUpdateListener(a -> invalidate())
                .withEndAction(() -> {
                    if (!open && row == v) row = null;
                    invalidate();
                });
    }

    private int menuIndexAt(float x, float y) {
        if (row == null || !open || y < row.getTop() || y > row.getBottom()) return -1;
        // Items start at the row's right edge minus the total width: with right 1080 and widths
        // 100 and 120, item 0 covers [860, 960) and item 1 covers [960, 1080).
        int left = row.getRight() - menu.getWidth();
        for (int i = 0; i < menu.items.size(); i++) {
            int w = menu.items.get(i).width;
            if (x >= left && x < left + w) return i;
            left += w;
        }
        return -1;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float x = ev.getX(), y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                dragging = false;
                // The whole gesture on an open menu is kept from super, so the list neither
                // scrolls nor clicks a row.
                gestureOnOpenMenu = open;
                if (open) {
                    downIndex = menuIndexAt(x, y);
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (gestureOnOpenMenu) return true;
                // A drag starts once the finger moves left past the slop and more sideways than
                // vertically; pointToPosition gives -1 off any row, which makes getChildAt return
                // null, so attach fails.
                if (!dragging && downX - x > touchSlop && downX - x > Math.abs(y - downY)
                        && attach(pointToPosition((int) downX, (int) downY))) {
                    dragging = true;
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                    // A cancel copy ends the ListView's own tracking (pressed state, long press,
                    // scrolling), since it gets no more events from this gesture.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (dragging) {
                    // Clamped to [-width, 0]: with width 160, a finger 200 px left of the down
                    // point gives -160, and one right of it gives 0.
                    row.setTranslationX(Math.max(-menu.getWidth(), Math.min(0, x - downX)));
                    invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // Snaps open past half the menu: with width 160, -90 opens and -70 closes; a
                    // cancelled drag is settled the same way.
                    if (row != null) setOpen(row.getTranslationX() < -menu.getWidth() / 2f);
                    return true;
                }
                if (gestureOnOpenMenu) {
                    gestureOnOpenMenu = false;
                    int index = menuIndexAt(x, y);
                    // A click needs ACTION_UP (not a cancel) on the item pressed at ACTION_DOWN;
                    // the listener runs only then, and the menu closes unless it returns true.
                    boolean keepOpen = ev.getActionMasked() == MotionEvent.ACTION_UP && index >= 0 && index == downIndex
                            && menuItemClickListener != null
                            && menuItemClickListener.onMenuItemClick(rowPosition, menu, index);
                    if (!keepOpen && row != null) setOpen(false);
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /** A row that now shows another position, or was recycled, loses its menu. */
    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // The view now at rowPosition; if it is not row, the row was recycled or scrolled away.
        View current = row == null ? null : getChildAt(rowPosition - getFirstVisiblePosition());
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // A recycled view can still carry an old shift and would show a new position pushed
            // aside.
            if (child != current && child.getTranslationX() != 0) {
                child.animate().cancel();
                child.setTranslationX(0);
            }
        }
        if (row != null && current != row) {
            row.animate().cancel();
            row.setTranslationX(0);
            row = null;
            open = dragging = false;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // There is nothing to paint while the row is detached or not shifted left.
        if (row == null || row.getParent() != this || row.getTranslationX() >= 0) return;
        int right = row.getRight(), top = row.getTop(), bottom = row.getBottom();
        canvas.save();
        // Items are placed at their fully open spots and clipped to the uncovered strip, so they
        // appear bit by bit as the row slides.
        canvas.clipRect(right + row.getTranslationX(), top, right, bottom);
        int left = right - menu.getWidth();
        for (SwipeMenuItem item : menu.items) {
            if (item.background != null) {
                item.background.setBounds(left, top, left + item.width, bottom);
                item.background.draw(canvas);
            }
            if (item.icon != null) {
                // The icon keeps its intrinsic size, centred in its slot: left 860, width 100, top
                // 0, bottom 120 and a 48x48 icon give bounds (886, 36)–(934, 84).
                int cx = left + item.width / 2, cy = (top + bottom) / 2;
                int hw = item.icon.getIntrinsicWidth() / 2, hh = item.icon.getIntrinsicHeight() / 2;
                item.icon.setBounds(cx - hw, cy - hh, cx + hw, cy + hh);
                item.icon.draw(canvas);
            }
            left += item.width;
        }
        canvas.restore();
    }
}
