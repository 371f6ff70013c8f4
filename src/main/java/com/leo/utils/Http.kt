/*
 * Wraps a single AsyncHttpClient behind get, post and download, so every request in the app shares
 * one thread pool and one set of settings. Callers pass a loopj response handler, which receives
 * the result. download is a plain GET without parameters.
 */
package com.leo.utils

import android.content.Context
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.RequestParams
import com.loopj.android.http.ResponseHandlerInterface
import cz.msebera.android.httpclient.client.methods.HttpUriRequest
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient
import cz.msebera.android.httpclient.protocol.BasicHttpContext
import cz.msebera.android.httpclient.protocol.HttpContext

/**
 * One shared loopj client for all requests.
 */
object Http {
    // loopj keeps a request's connection in the context, so two requests at once (the main screen
    // loads two tabs) would read each other's and fail with "Connection has been shut down". Each
    // request gets its own context over the shared one.
    private val client = object : AsyncHttpClient() {
        // Same arguments as the default, except that the shared context is wrapped in a new
        // BasicHttpContext. That context reads through to its parent for any attribute it has not
        // set itself, so each request's connection attributes stay in its own layer.
        override fun newAsyncHttpRequest(client: DefaultHttpClient, httpContext: HttpContext, uriRequest: HttpUriRequest,
                                         contentType: String?, responseHandler: ResponseHandlerInterface, context: Context?) =
            super.newAsyncHttpRequest(client, BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context)
    }

    fun get(url: String?, params: RequestParams?, handler: ResponseHandlerInterface) {
        client.get(url, params, handler)
    }

    fun post(url: String?, params: RequestParams?, handler: ResponseHandlerInterface) {
        client.post(url, params, handler)
    }

    /**
     * No parameters are sent; the handler decides what is done with the bytes.
     */
    fun download(url: String?, handler: ResponseHandlerInterface) {
        client.get(url, handler)
    }
}
