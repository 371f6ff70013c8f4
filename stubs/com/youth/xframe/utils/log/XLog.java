// Stand-in for XFrame's XLog: writes to android.util.Log under the configured tag while debug is on.
package com.youth.xframe.utils.log;

import android.util.Log;

public class XLog {
    public static final Config config = new Config();

    public static class Config {
        String tag = "XFrame";
        boolean threadInfo, debug = true;

        public Config setTag(String tag) { this.tag = tag; return this; }

        public Config setShowThreadInfo(boolean show) { threadInfo = show; return this; }

        public Config setDebug(boolean debug) { this.debug = debug; return this; }
    }

    private static String text(String msg) {
        return (config.threadInfo ? "[" + Thread.currentThread().getName() + "] " : "") + msg;
    }

    public static void e(String msg) {
        if (config.debug) Log.e(config.tag, text(msg));
    }

    public static void i(String msg) {
        i(config.tag, msg);
    }

    public static void i(String tag, String msg) {
        if (config.debug) Log.i(tag, text(msg));
    }
}
