// Stand-in for XFrame's XFrame: keeps the app context, the log settings and the HTTP engine.
package com.youth.xframe;

import android.content.Context;
import com.youth.xframe.utils.http.IHttpEngine;
import com.youth.xframe.utils.http.XHttp;
import com.youth.xframe.utils.log.XLog;

public class XFrame {
    private static Context context;

    public static void init(Context c) {
        context = c.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static XLog.Config initXLog() {
        return XLog.config;
    }

    public static void initXHttp(IHttpEngine engine) {
        XHttp.engine = engine;
    }
}
