package com.velderel;

import android.graphics.drawable.Drawable;

/**
 * A dialog row: its text and an icon. The list adapter shows toString() as the row's text.
 */
public class DialogItem {

    /**
     * Both fields are final, so a row never changes after it is built.
     */
    public final String text;
    public final Drawable icon;

    public DialogItem(String text, Drawable icon) {
        this.text = text;
        this.icon = icon;
    }

    @Override
    public String toString() {
        return text;
    }
}
