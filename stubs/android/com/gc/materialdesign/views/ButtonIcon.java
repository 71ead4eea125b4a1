// Stand-in for the material-design library's ButtonIcon: same API as the ButtonFloat stand-in.
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;

public class ButtonIcon extends ButtonFloat {
    public ButtonIcon(Context context) {
        super(context);
    }

    public ButtonIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
