/*
 * A TextView that draws its text with the icon font read from the app assets at icon/iconfont.ttf,
 * loaded by every constructor. setText turns text holding HTML hex character references into the
 * matching characters, so an icon code written as markup shows as its glyph.
 */
package com.elmelin.module.libresource;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 自定义字体图标控件
 *
 */
public class FontIconView extends TextView {

    public FontIconView(Context context) {
        super(context);
        initTypeface(context, null);
    }

    public FontIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypeface(context, attrs);
    }

    public FontIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTypeface(context, attrs);
    }

    private void initTypeface(Context context, AttributeSet attrs) {
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "icon/iconfont.ttf");
        setTypeface(typeface);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Only text containing "&#x" is parsed as HTML, for example "&#xe601;" becomes the single
        // character U+E601. In that branch the requested buffer type is not passed on.
        if (text != null && text.toString().contains("&#x")) {
            super.setText(Html.fromHtml(text.toString()));
        } else {
            super.setText(text, type);
        }
    }
}
