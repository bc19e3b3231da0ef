/*
 * Text view that always draws in a font from the app assets, loaded on first construction and then
 * shared by every later instance through a static field.
 */
package com.media.playcast.viewex;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TypefacedTextView extends TextView {

    private static Typeface g_font = null;

    public TypefacedTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        if (g_font == null) {
            g_font = Typeface.createFromAsset(context.getAssets(), "fonts/calibri.ttf");
        }

        setTypeface(g_font);
    }

}
