package com.cynoro.cynoro2.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * A button of the bottom bar: it shows only on screens that give it a click listener.
 */
public class BarButton extends AppCompatButton {

    public BarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        super.setOnClickListener(listener);
        setVisibility(VISIBLE);
    }
}
