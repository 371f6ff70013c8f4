// Stand-in for XFrame's XToast: plain short Toasts on the XFrame context.
package com.youth.xframe.widget;

import android.widget.Toast;
import com.youth.xframe.XFrame;

public class XToast {
    private static void show(String msg) {
        Toast.makeText(XFrame.getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * All four kinds look alike here, unlike XFrame's styled toasts.
     */
    public static void info(String msg) { show(msg); }

    public static void error(String msg) { show(msg); }

    public static void success(String msg) { show(msg); }

    public static void warning(String msg) { show(msg); }
}
