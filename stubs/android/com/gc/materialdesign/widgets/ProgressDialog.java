// Stand-in for the material-design library's ProgressDialog: a platform Dialog with a spinner and a text.
package com.gc.materialdesign.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressDialog extends Dialog {
    private final Context owner;

    public ProgressDialog(Context context, String title) {
        super(context);
        owner = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.HORIZONTAL);
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setPadding(pad, pad, pad, pad);
        ProgressBar bar = new ProgressBar(context);
        bar.setIndeterminate(true);
        box.addView(bar);
        TextView text = new TextView(context);
        text.setText(title);
        text.setPadding(pad, 0, 0, 0);
        box.addView(text);
        setContentView(box);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void show() {
        // A late network callback may arrive after the activity has gone: showing then would throw.
        if (owner instanceof Activity && ((Activity) owner).isFinishing()) return;
        try {
            super.show();
        } catch (RuntimeException e) {
            // window token gone
        }
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (RuntimeException e) {
            // window already detached
        }
    }
}
