/*
 * Builds the message strip once, in the constructor. show then attaches it to the activity's
 * content frame and schedules hide after the configured duration. Calling show again while the
 * strip is attached does not add it twice; it only restarts the timer. cancel stops the timer but
 * leaves the strip on screen until hide is called.
 */
package com.melsavo.app.componentes.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melsavo.app.utiles.Utiles;

/**
 * Transient message shown as a coloured strip at the top of the activity's content. The strip is a
 * FrameLayout holding the text; it is the view click listeners receive. It goes away by itself
 * after the configured duration.
 */
public class Crouton {

    private final Activity activity;
    private final FrameLayout view;
    private final Runnable hider = this::hide;
    /**
     * Three-second default. setConfiguration has to come before show, because show reads the
     * duration when it schedules the hide.
     */
    private Configuration configuration = new Configuration.Builder().build();

    private Crouton(Activity activity, CharSequence text, Style style) {
        this.activity = activity;
        view = new FrameLayout(activity);
        view.setBackgroundColor(style.backgroundColor);
        TextView texto = new TextView(activity);
        int pad = Utiles.dpToPixel(12, activity);
        texto.setPadding(pad, pad, pad, pad);
        texto.setGravity(Gravity.CENTER);
        texto.setTextColor(Color.WHITE);
        texto.setText(text);
        view.addView(texto, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public static Crouton makeText(Activity activity, CharSequence text, Style style) {
        return new Crouton(activity, text, style);
    }

    public Crouton setOnClickListener(View.OnClickListener listener) {
        view.setOnClickListener(listener);
        return this;
    }

    public Crouton setConfiguration(Configuration configuration) {
        this.configuration = configuration;
        return this;
    }

    public void show() {
        if (view.getParent() == null) {
            ViewGroup content = activity.findViewById(android.R.id.content);
            content.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
        // Removing the earlier callback first keeps a repeated show from being cut short by the
        // first timer.
        view.removeCallbacks(hider);
        view.postDelayed(hider, configuration.duration);
    }

    /** Stops the pending automatic hide. */
    public void cancel() {
        view.removeCallbacks(hider);
    }

    public void hide() {
        // Does nothing once the strip is detached, so a timer that fires after a manual hide has
        // no effect.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
