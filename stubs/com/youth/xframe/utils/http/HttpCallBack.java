// Stand-in for XFrame's HttpCallBack: T is the type the JSON answer is parsed into.
package com.youth.xframe.utils.http;

public abstract class HttpCallBack<T> {
    public abstract void onSuccess(T result);

    public abstract void onFailed(String error);
}
