package com.melsavo.app.componentes.swipe_lista;

/** Fills the menu a SwipeMenuListView row reveals. */
public interface SwipeMenuCreator {
    /**
     * Called on every attach, so each menu is built anew.
     */
    void create(SwipeMenu menu);
}
