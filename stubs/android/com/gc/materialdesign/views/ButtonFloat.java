// Stand-in for the material-design library's ButtonFloat: an ImageButton whose icon is set in code.
package com.gc.materialdesign.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class ButtonFloat extends ImageButton {
    private float rippleSpeed = 10f;

    public ButtonFloat(Context context) {
        super(context);
    }

    public ButtonFloat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the given icon on the button. */
    public void setDrawableIcon(Drawable icon) {
        setImageDrawable(icon);
    }

    /** Kept for callers; there is no ripple animation here. */
    public void setRippleSpeed(float speed) {
        rippleSpeed = speed;
    }

    public float getRippleSpeed() {
        return rippleSpeed;
    }
}
