package com.melsavo.app.componentes.dialog;

/** Look of a Crouton message: its background colour. */
public class Style {

    /**
     * Colours are ARGB ints with an opaque alpha byte.
     */
    public static final Style ALERT = new Style(0xFFCC0000);
    public static final Style CONFIRM = new Style(0xFF669900);

    final int backgroundColor;

    private Style(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }
}
