package com.melsavo.app.componentes.swipe_lista;

import java.util.ArrayList;
import java.util.List;

/** The items a row reveals, laid out left to right at the row's right edge. */
public class SwipeMenu {

    final List<SwipeMenuItem> items = new ArrayList<>();

    SwipeMenu() {
    }

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    /**
     * Sum of the item widths, so an empty menu is 0 wide and attach() treats it as no menu.
     */
    int getWidth() {
        int width = 0;
        for (SwipeMenuItem item : items) width += item.width;
        return width;
    }
}
