// Stand-in for XFrame's XLoadingDialog: one spinner-and-message dialog per context, built in code.
package com.youth.xframe.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.HashMap;
import java.util.Map;

public class XLoadingDialog extends Dialog {
    private static final Map<Context, XLoadingDialog> dialogs = new HashMap<>();
    private final Context context;
    private final LinearLayout layout;
    private final TextView message;
    private final GradientDrawable background = new GradientDrawable();

    private XLoadingDialog(Context context) {
        super(context);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(pad, pad, pad, pad);
        background.setCornerRadius(pad / 2f);
        background.setColor(Color.WHITE);
        layout.setBackground(background);
        layout.addView(new ProgressBar(context));
        message = new TextView(context);
        message.setPadding(pad / 2, pad / 2, pad / 2, pad / 2);
        message.setText("加载中...");
        layout.addView(message);
        setContentView(layout);
    }

    public static XLoadingDialog with(Context context) {
        XLoadingDialog d = dialogs.get(context);
        if (d == null) dialogs.put(context, d = new XLoadingDialog(context));
        return d;
    }

    public XLoadingDialog setMessage(String text) { message.setText(text); return this; }

    public XLoadingDialog setCanceled(boolean cancel) {
        setCancelable(cancel);
        setCanceledOnTouchOutside(cancel);
        return this;
    }

    public XLoadingDialog setOrientation(int orientation) { layout.setOrientation(orientation); return this; }

    public XLoadingDialog setBackgroundColor(int color) { background.setColor(color); return this; }

    public XLoadingDialog setMessageColor(int color) { message.setTextColor(color); return this; }

    /** Also reached through cancel(): the context's dialog is forgotten. */
    @Override
    public void dismiss() {
        dialogs.remove(context);
        super.dismiss();
    }
}
