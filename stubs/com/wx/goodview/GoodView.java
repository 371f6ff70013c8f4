// Stand-in for GoodView: floats a short text up from a view and fades it out.
package com.wx.goodview;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class GoodView {
    private final Context context;
    private String text = "";

    public GoodView(Context context) {
        this.context = context;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void show(View v) {
        if (!(v.getRootView() instanceof ViewGroup)) return;
        final ViewGroup root = (ViewGroup) v.getRootView();
        final TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextColor(Color.RED);
        tv.setTextSize(18);
        tv.measure(0, 0);
        int[] at = new int[2], rootAt = new int[2];
        v.getLocationInWindow(at);
        root.getLocationInWindow(rootAt);
        root.addView(tv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setX(at[0] - rootAt[0] + (v.getWidth() - tv.getMeasuredWidth()) / 2f);
        tv.setY(at[1] - rootAt[1] - tv.getMeasuredHeight());
        tv.animate().translationYBy(-tv.getMeasuredHeight() * 2f).alpha(0f).setDuration(800)
                .withEndAction(() -> root.removeView(tv));
    }
}
