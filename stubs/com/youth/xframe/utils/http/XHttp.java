// Stand-in for XFrame's XHttp: passes get/post to the engine set by XFrame.initXHttp.
package com.youth.xframe.utils.http;

import android.os.Handler;
import android.os.Looper;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

public class XHttp {
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static IHttpEngine engine;
    private static final XHttp instance = new XHttp();

    public static XHttp obtain() {
        return instance;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> void get(String url, Map<String, Object> params, HttpCallBack<T> callBack) {
        engine.get(url, params, (HttpCallBack) callBack);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> void post(String url, Map<String, Object> params, HttpCallBack<T> callBack) {
        engine.post(url, params, (HttpCallBack) callBack);
    }

    /** The type argument the callback's class gives HttpCallBack, e.g. User for object : HttpCallBack<User>(). */
    public static Type analysisClassInfo(Object callBack) {
        Type t = callBack.getClass().getGenericSuperclass();
        return t instanceof ParameterizedType ? ((ParameterizedType) t).getActualTypeArguments()[0] : Object.class;
    }
}
