// Stand-in for the material-dialogs library's MaterialDialog: a platform Dialog with title, list, custom view and buttons built in code.
package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Builds its layout in code from platform widgets, unlike the library, which inflates its own
 * themed layouts; this builder also has far fewer options than the library's.
 */
public class MaterialDialog extends Dialog {

    public interface ListCallback {
        void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
    }

    public static abstract class ButtonCallback {
        public void onPositive(MaterialDialog dialog) {
        }

        public void onNegative(MaterialDialog dialog) {
        }
    }

    private final Builder b;
    private ListView list;
    private int selected;

    protected MaterialDialog(Builder builder) {
        super(builder.context);
        b = builder;
        selected = builder.selectedIndex;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context c = b.context;
        int pad = dp(20);
        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(0, pad, 0, dp(8));
        if (b.title != null) {
            TextView t = new TextView(c);
            t.setText(b.title);
            t.setTextSize(20);
            t.setTypeface(Typeface.DEFAULT_BOLD);
            t.setPadding(pad, 0, pad, dp(12));
            if (b.titleColorRes != 0) t.setTextColor(color(b.titleColorRes));
            root.addView(t);
        }
        if (b.items != null) {
            list = new ListView(c);
            int row = b.singleChoice ? android.R.layout.simple_list_item_single_choice
                    : android.R.layout.simple_list_item_1;
            list.setAdapter(new ArrayAdapter<CharSequence>(c, row, b.items));
            if (b.singleChoice) {
                list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                if (selected >= 0 && selected < b.items.length) list.setItemChecked(selected, true);
            }
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    onItem(view, pos);
                }
            });
            root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1f));
        }
        if (b.customView != null) {
            View v = b.customView;
            if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
            if (b.wrapInScroll) {
                ScrollView sv = new ScrollView(c);
                sv.addView(v);
                v = sv;
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.setMargins(pad, 0, pad, 0);
            root.addView(v, lp);
        }
        if (b.positiveText != null || b.negativeText != null) {
            LinearLayout buttons = new LinearLayout(c);
            buttons.setGravity(Gravity.END);
            buttons.setPadding(dp(8), dp(8), dp(8), 0);
            if (b.negativeText != null) {
                buttons.addView(button(b.negativeText, b.negativeColorRes, false));
            }
            if (b.positiveText != null) {
                buttons.addView(button(b.positiveText, b.positiveColorRes, true));
            }
            root.addView(buttons, new LinearLayout.LayoutParams(-1, -2));
        }
        setContentView(root);
    }

    private Button button(CharSequence text, int colorRes, final boolean positive) {
        Button btn = new Button(b.context, null, android.R.attr.borderlessButtonStyle);
        btn.setText(text);
        if (colorRes != 0) btn.setTextColor(color(colorRes));
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (positive) onPositive();
                else onNegative();
            }
        });
        return btn;
    }

    private void onItem(View view, int pos) {
        if (b.singleChoice && b.positiveText != null) {
            selected = pos;
            list.setItemChecked(pos, true);
            return;
        }
        dismiss();
        if (b.listCallback != null) b.listCallback.onSelection(this, view, pos, b.items[pos]);
    }

    private void onPositive() {
        if (b.singleChoice && b.listCallback != null && selected >= 0 && selected < b.items.length) {
            View row = list.getChildAt(selected - list.getFirstVisiblePosition());
            b.listCallback.onSelection(this, row, selected, b.items[selected]);
        }
        if (b.buttonCallback != null) b.buttonCallback.onPositive(this);
        dismiss();
    }

    private void onNegative() {
        if (b.buttonCallback != null) b.buttonCallback.onNegative(this);
        dismiss();
    }

    public ListView getListView() {
        return list;
    }

    private int color(int res) {
        return b.context.getResources().getColor(res);
    }

    private int dp(int v) {
        return (int) (v * b.context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static class Builder {
        final Context context;
        CharSequence title, positiveText, negativeText;
        CharSequence[] items;
        int titleColorRes, positiveColorRes, negativeColorRes;
        int selectedIndex = -1;
        boolean singleChoice, wrapInScroll;
        ListCallback listCallback;
        ButtonCallback buttonCallback;
        View customView;

        public Builder(Context context) {
            this.context = context;
        }

        /** The list items, from a string-array resource. */
        public Builder items(int arrayRes) {
            items = context.getResources().getTextArray(arrayRes);
            return this;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder titleColorRes(int colorRes) {
            titleColorRes = colorRes;
            return this;
        }

        public Builder positiveColorRes(int colorRes) {
            positiveColorRes = colorRes;
            return this;
        }

        public Builder negativeColorRes(int colorRes) {
            negativeColorRes = colorRes;
            return this;
        }

        public Builder positiveText(CharSequence text) {
            positiveText = text;
            return this;
        }

        public Builder negativeText(CharSequence text) {
            negativeText = text;
            return this;
        }

        /** A tap on an item dismisses the dialog and reports that item. */
        public Builder itemsCallback(ListCallback callback) {
            listCallback = callback;
            singleChoice = false;
            return this;
        }

        /** Single-choice list; the positive button reports the chosen item. */
        public Builder itemsCallbackSingleChoice(int selectedIndex, ListCallback callback) {
            this.selectedIndex = selectedIndex;
            listCallback = callback;
            singleChoice = true;
            return this;
        }

        public Builder customView(View view, boolean wrapInScroll) {
            customView = view;
            this.wrapInScroll = wrapInScroll;
            return this;
        }

        public Builder callback(ButtonCallback callback) {
            buttonCallback = callback;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        public MaterialDialog show() {
            MaterialDialog d = build();
            d.show();
            return d;
        }
    }
}
