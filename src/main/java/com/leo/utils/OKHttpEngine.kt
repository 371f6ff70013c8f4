/*
 * Implements XFrame's IHttpEngine on one OkHttpClient built at construction, with 10-second
 * timeouts, connection retry, a 10 MB response cache and an interceptor that adds a fixed
 * User-Agent. get sends the parameter map as a query string and post sends it as a multipart form,
 * both asynchronously through enqueue. A successful status is parsed with fastjson into the type
 * XHttp derives from the callback and delivered through XHttp.handler; an error status delivers
 * the status message the same way.
 */
package com.leo.utils

import com.alibaba.fastjson.JSON
import com.youth.xframe.XFrame
import com.youth.xframe.utils.http.HttpCallBack
import com.youth.xframe.utils.http.IHttpEngine
import com.youth.xframe.utils.http.XHttp

import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import okhttp3.Cache
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.internal.Util

class OKHttpEngine : IHttpEngine {
    private val client: OkHttpClient
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes, the maximum size of the on-disk cache.
     */
    private val cacheSize: Long = 10 * 1024 * 1024

    /**
     * XFrame.getContext() must already be set when an engine is created, because the cache
     * directory comes from it.
     */
    init {
        val builder = OkHttpClient().newBuilder()
                .retryOnConnectionFailure(true)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
        client = builder.cache(Cache(XFrame.getContext().cacheDir, cacheSize)).addInterceptor(object : Interceptor { //自定义拦截器 配置一些通用的请求头

            // Runs for every call of this client, so both GET and POST get the header; addHeader
            // appends rather than replacing an existing User-Agent.
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request().newBuilder()
                        .addHeader("User-Agent", "every")
                        .build()
                return chain.proceed(request)
            }
        }).build()
    }

    override fun get(url: String, params: Map<String, Any?>?, callBack: HttpCallBack<Any>) {
        // The query string is concatenated onto url as is, so params {a=1, b=x y} request url
        // followed by "?a=1&b=x+y".
        val request = Request.Builder().url(url + getUrlParamsByMap(params)).build()
        client.newCall(request).enqueue(object : Callback {

            // Connection errors and timeouts reach onFailed here directly on OkHttp's callback
            // thread, not through XHttp.handler.
            override fun onFailure(call: Call, e: IOException) {
                callBack.onFailed(e.toString())

            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    // The body is read on OkHttp's thread; JSON parsing and onSuccess both run
                    // later inside the posted block.
                    val result = response.body()?.string()
                    XHttp.handler.post { callBack.onSuccess(JSON.parseObject(result, XHttp.analysisClassInfo(callBack))) }
                } else {
                    // Closing releases the connection because the body is not read on this path;
                    // message() comes from the status line, so it is still available afterwards.
                    response.close()
                    XHttp.handler.post { callBack.onFailed(response.message()) }
                }

            }
        })
    }

    override fun post(url: String, params: Map<String, Any?>?, callBack: HttpCallBack<Any>) {
        // Without params the POST carries OkHttp's empty request body.
        var body: RequestBody = Util.EMPTY_REQUEST
        // 表单添加
        if (params != null && !params.isEmpty()) {
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            for (key in params.keys) {
                val value = params[key]
                // Each File becomes a part named by key, carrying the file's name and a fixed
                // image/png media type whatever the file holds.
                if (value is File) {
                    builder.addFormDataPart(key, value.name, RequestBody.create(MediaType.parse("image/png"), value))
                } else if (value is Array<*>) {
                    for (item in value) {
                        if (item is File) {
                            builder.addFormDataPart(key, item.name, RequestBody.create(MediaType.parse("image/png"), item))
                        }
                    }
                } else {
                    // Any other value, such as a number, is sent as its toString text.
                    builder.addFormDataPart(key, value.toString())
                }

            }
            body = builder.build()
        }
        val request = Request.Builder()
                .url(url)
                .post(body)
                .build()
        //创建Call对象 将请求对象封装成Call对象
        //        请求塞入队列，执行异步程序
        client.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) { //请求失败
                callBack.onFailed(e.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val result = response.body()?.string()
                    XHttp.handler.post { callBack.onSuccess(JSON.parseObject(result, XHttp.analysisClassInfo(callBack))) }
                } else {
                    response.close()
                    XHttp.handler.post { callBack.onFailed(response.message()) }
                }
            }
        })
    }

    /**
     * Builds "?k1=v1&k2=v2" in map iteration order, or "" when map is null or empty; only values
     * are encoded, keys are appended unchanged.
     */
    private fun getUrlParamsByMap(map: Map<String, Any?>?): String {
        var urlParamsStr = ""
        if (map != null && !map.isEmpty()) {
            val buffer = StringBuffer("?")
            for ((key, value) in map) {
                // Values are URL-encoded from their toString text; a null value becomes "null".
                buffer.append(key).append("=").append(URLEncoder.encode(value.toString(), "UTF-8")).append("&")
            }
            urlParamsStr = buffer.toString()
            // Drops the trailing & left by the loop, so "?a=1&" becomes "?a=1".
            urlParamsStr = urlParamsStr.substring(0, urlParamsStr.length - 1)//去除最后一个&
        }
        return urlParamsStr
    }

}
