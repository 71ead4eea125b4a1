// Stand-in for the material-design library's ButtonFloatSmall: same API as the ButtonFloat stand-in.
package com.gc.materialdesign.views;

import android.content.Context;
import android.util.AttributeSet;

public class ButtonFloatSmall extends ButtonFloat {
    public ButtonFloatSmall(Context context) {
        super(context);
    }

    public ButtonFloatSmall(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
