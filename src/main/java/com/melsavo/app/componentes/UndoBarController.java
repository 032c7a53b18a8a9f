package com.melsavo.app.componentes;

import android.view.View;
import android.widget.TextView;

import com.melsavo.app.R;

/**
 * Drives an undo bar (a view holding undobar_message and undobar_button). showUndoBar shows the
 * message for the undo window; pressing the button hides the bar and hands the item to the
 * listener.
 */
public class UndoBarController {

    public interface UndoListener {
        void onUndo(UndoItem item);
    }

    /** Same as the delay before the swiped row is deleted on the server. */
    private static final long UNDO_WINDOW_MS = 3000;

    private final View barView;
    private final TextView message;
    private final UndoListener listener;
    /**
     * A single Runnable per controller, so removeCallbacks can match it and another controller can
     * cancel it through the tag.
     */
    private final Runnable hider = () -> hideUndoBar(false);
    private UndoItem item;

    public UndoBarController(View undoBarView, UndoListener undoListener) {
        barView = undoBarView;
        listener = undoListener;
        message = barView.findViewById(R.id.undobar_message);
        // The bar is hidden before the listener runs. The listener gets the item from the last
        // showUndoBar call.
        barView.findViewById(R.id.undobar_button).setOnClickListener(v -> {
            hideUndoBar(true);
            listener.onUndo(item);
        });
    }

    public void showUndoBar(boolean immediate, CharSequence text, UndoItem undoItem) {
        item = undoItem;
        message.setText(text);
        // A controller made for an earlier row may still have its hide pending on the same bar.
        Object pending = barView.getTag(R.id.undobar);
        if (pending instanceof Runnable) barView.removeCallbacks((Runnable) pending);
        // Stored on the bar, so the next controller shown on it can cancel this hide.
        barView.setTag(R.id.undobar, hider);
        barView.postDelayed(hider, UNDO_WINDOW_MS);
        // Cancelling a running fade-out means its end action never runs, so the bar just shown is
        // not set GONE.
        barView.animate().cancel();
        barView.setVisibility(View.VISIBLE);
        if (immediate) {
            barView.setAlpha(1f);
        } else {
            barView.setAlpha(0f);
            barView.animate().alpha(1f);
        }
    }

    private void hideUndoBar(boolean immediate) {
        barView.removeCallbacks(hider);
        barView.animate().cancel();
        if (immediate) {
            barView.setVisibility(View.GONE);
        } else {
            // The bar becomes GONE only after the fade ends. An animate().cancel() in between
            // prevents that.
            barView.animate().alpha(0f).withEndAction(() -> barView.setVisibility(View.GONE));
        }
    }
}
