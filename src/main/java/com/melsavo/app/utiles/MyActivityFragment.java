package com.melsavo.app.utiles;

import androidx.fragment.app.FragmentActivity;

import com.melsavo.app.basemodelos.Persona;

/**
 * Base of the app's screens that host support fragments (tabs, pagers). The screens use only
 * what FragmentActivity gives, and the listener type they register with AppMelsavo.
 */
public class MyActivityFragment extends FragmentActivity {

    /** Told when the state (online, blocked...) of the person a screen shows changes. */
    public interface PersonStateListener {
        /**
         * Receives the Persona whose state changed, so a listener can compare its id with the
         * person it shows.
         */
        void onStateChanged(Persona persona);
    }
}
