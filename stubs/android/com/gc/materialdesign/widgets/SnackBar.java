// Stand-in for the material-design library's SnackBar: a bottom Dialog that hides itself after ~3 s.
package com.gc.materialdesign.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class SnackBar extends Dialog {
    public static final long DURATION_MS = 3000;

    public interface OnHideListener {
        void onHide();
    }

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hider = new Runnable() {
        public void run() {
            dismiss();
        }
    };
    private OnHideListener onHide;
    private boolean shown, hidden;

    public SnackBar(Activity activity, String text) {
        super(activity);
        this.activity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0xFF333333);
        view.setPadding(pad, pad, pad, pad);
        setContentView(view);
        Window w = getWindow();
        if (w != null) {
            w.setGravity(Gravity.BOTTOM);
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Let the screen behind stay usable while the bar is up.
            w.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        }
    }

    /** Called once after the bar hides; may be set before or after show(). */
    public void setOnhideListener(OnHideListener listener) {
        onHide = listener;
    }

    @Override
    public void show() {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        try {
            super.show();
        } catch (RuntimeException e) {
            return; // window token gone
        }
        shown = true;
        hidden = false;
        handler.removeCallbacks(hider);
        handler.postDelayed(hider, DURATION_MS);
    }

    @Override
    public void dismiss() {
        handler.removeCallbacks(hider);
        try {
            super.dismiss();
        } catch (RuntimeException e) {
            // activity window already gone
        }
        if (shown && !hidden) {
            hidden = true;
            // No follow-up work for a screen that is already gone.
            if (onHide != null && !activity.isDestroyed()) onHide.onHide();
        }
    }
}
