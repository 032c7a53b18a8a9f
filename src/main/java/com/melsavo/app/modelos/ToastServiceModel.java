package com.melsavo.app.modelos;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * What Utiles.showInformativeMessage needs to build a custom toast: a context, an inflater, the
 * screen's toast root (may be null) and whether it is styled as an error.
 */
public class ToastServiceModel {

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * May be null: it only supplies layout params when inflating, and the toast view is never
     * attached to it.
     */
    private final ViewGroup viewGroup;
    /**
     * Not final and false by default, so one model can be switched between info and error toasts.
     */
    private boolean isErrorMessage;

    public ToastServiceModel(Context context, LayoutInflater inflater, ViewGroup viewGroup) {
        this.context = context;
        this.inflater = inflater;
        this.viewGroup = viewGroup;
    }

    public Context getContext() {
        return context;
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public ViewGroup getViewGroup() {
        return viewGroup;
    }

    public boolean isErrorMessage() {
        return isErrorMessage;
    }

    public void setIsErrorMessage(boolean isErrorMessage) {
        this.isErrorMessage = isErrorMessage;
    }
}
