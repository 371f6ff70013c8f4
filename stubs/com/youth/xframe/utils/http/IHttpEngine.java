// Stand-in for XFrame's IHttpEngine: the engine XHttp hands requests to.
package com.youth.xframe.utils.http;

import java.util.Map;

public interface IHttpEngine {
    void get(String url, Map<String, Object> params, HttpCallBack<Object> callBack);

    void post(String url, Map<String, Object> params, HttpCallBack<Object> callBack);
}
