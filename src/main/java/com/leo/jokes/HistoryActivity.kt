/*
 * Fetches the history/list endpoint once, when the view is built, and shows its entries in a
 * vertical RecyclerView through HistoryAdapter. The adapter is handed the same list that the
 * success callback later fills, so notifyDataSetChanged is all that is needed to show the rows. A
 * JSON error leaves the list empty, and a failed request logs the status and shows an error toast.
 */
package com.leo.jokes

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSON
import com.leo.MyApp
import com.leo.adapter.HistoryAdapter
import com.leo.model.History
import com.leo.utils.Http
import com.loopj.android.http.AsyncHttpResponseHandler
import com.youth.xframe.utils.log.XLog
import com.youth.xframe.widget.XToast
import cz.msebera.android.httpclient.Header
import org.json.JSONException
import org.json.JSONObject

/**
 * Today's entries in history as a timeline; a tap opens HistoryDetailActivity.
 */
class HistoryActivity : BaseActivity() {
    /**
     * Shared with HistoryAdapter by reference and only appended to, by the single request made in
     * initView.
     */
    private val data = ArrayList<History>()

    override fun initView() {
        supportActionBar?.subtitle = "历史上的今天"
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = HistoryAdapter(this, data)
        Http.get(MyApp.url + "history/list", null, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                try {
                    // The body is read as a JSON object, and its "data" member, taken as a string,
                    // is parsed by fastjson into a list of History.
                    data.addAll(JSON.parseArray(JSONObject(String(responseBody)).getString("data"), History::class.java))
                    recyclerView.adapter!!.notifyDataSetChanged()
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable?) {
                XLog.e("error code $statusCode, msg : ${error?.message}")
                XToast.error("加载出现问题,请重试")
            }
        })
    }

    override fun initData(savedInstanceState: Bundle?) {
        init()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_history
    }
}
