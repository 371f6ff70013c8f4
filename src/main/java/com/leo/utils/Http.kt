package com.leo.utils

import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.RequestParams
import com.loopj.android.http.ResponseHandlerInterface

/**
 * One shared loopj client for all requests.
 */
object Http {
    private val client = AsyncHttpClient()

    fun get(url: String?, params: RequestParams?, handler: ResponseHandlerInterface) {
        client.get(url, params, handler)
    }

    fun post(url: String?, params: RequestParams?, handler: ResponseHandlerInterface) {
        client.post(url, params, handler)
    }

    fun download(url: String?, handler: ResponseHandlerInterface) {
        client.get(url, handler)
    }
}
