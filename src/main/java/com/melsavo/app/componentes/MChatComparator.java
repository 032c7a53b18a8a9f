package com.melsavo.app.componentes;

import com.melsavo.app.modelos.MensajeChat;

import java.util.Comparator;

/** Orders the chat list by the time of the last message, newest first. */
public class MChatComparator implements Comparator<MensajeChat> {

    @Override
    public int compare(MensajeChat a, MensajeChat b) {
        // Long.compare avoids the overflow that subtracting the longs could give. Passing b before
        // a puts larger times first.
        return Long.compare(b.getTiempo(), a.getTiempo());
    }
}
