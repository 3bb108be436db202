/*
 * Immutable row for the popup list: an int id, which the adapter reports as the item id, and
 * display text.
 */
package com.quarero.app.common.medialist.popup;

public class PoiItem {

    private int    id;
    private String text;

    public PoiItem(int id, String text) {
        this.id = id;
        this.text = text;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }
}
