/*
 * Shows a paged, pull-to-refresh list of old jokes from the jokeold/list endpoint, filtered by the
 * type extra from the launching intent (0 when absent). The swipe gesture and the adapter's
 * load-more callback both go through loadData. It requests ten items at the current offset and
 * either replaces or extends the shared data list. The loading flag keeps load-more from starting
 * another request while one is pending. A floating button opens JokeOldTypeActivity.
 */
package com.leo.jokes

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alibaba.fastjson.JSON
import com.getbase.floatingactionbutton.FloatingActionButton
import com.leo.MyApp
import com.leo.adapter.JokeOldAdapter
import com.leo.model.JokeOld
import com.leo.utils.Http
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.iconics.IconicsDrawable
import com.youth.xframe.adapter.XRecyclerViewAdapter
import com.youth.xframe.utils.log.XLog
import com.youth.xframe.widget.XToast
import cz.msebera.android.httpclient.Header
import org.json.JSONException
import org.json.JSONObject

class JokeOldActivity : BaseActivity() {
    private var linearLayoutManager: LinearLayoutManager? = null
    private var loading = false
    private val limit = 10
    private var offset = 0
    private var adapter: JokeOldAdapter? = null
    private var params: RequestParams? = null
    /**
     * Same list instance the adapter displays; it holds only JokeOld items, so its size doubles as
     * the next offset.
     */
    private val data: MutableList<JokeOld> = ArrayList()
    private var adJoke: JokeOld = JokeOld()
    private var type = 0
    private var url: String? = null

    override fun initView() {
        type = getIntent().getIntExtra("type", 0)
        supportActionBar?.subtitle = "老笑话"
        // Posted so the first refresh runs after initView has created the adapter that refresh
        // dereferences.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).post{refresh()}
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener { refresh() }
        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(false)
        linearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager
        adapter = JokeOldAdapter(this, findViewById<RecyclerView>(R.id.recyclerView), data)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        adapter!!.setOnLoadMoreListener(object : XRecyclerViewAdapter.OnLoadMoreListener {
            override fun onLoadMore() {
                if (!loading) loadData()
            }

            override fun onRetry() {}
        })
        findViewById<FloatingActionButton>(R.id.btn_type).setIconDrawable(IconicsDrawable(this).icon(FontAwesome.Icon.faw_fire).color(Color.WHITE))
        findViewById<FloatingActionButton>(R.id.btn_type).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val intent =  Intent(this@JokeOldActivity,JokeOldTypeActivity::class.java)
                startActivity(intent);
            }

        })
    }

    override fun initData(savedInstanceState: Bundle?) {
        init()

    }

    private fun refresh() {
        // Turns load-more back on after an earlier short page, and resets offset so the response
        // replaces the list.
        adapter!!.isLoadMore(true)
        offset = 0
        loadData()
    }

    private fun loadData() {
        loading = true
        params = RequestParams()
        params!!.put("offset", offset)
        params!!.put("limit", limit)
        params!!.put("type", type)
        Http.get(MyApp.url + "jokeold/list", params, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                try {
                    val jsonObject = JSONObject(String(responseBody))
                    val jokes = JSON.parseArray(jsonObject.getString("data"), JokeOld::class.java)
                    // Offset 0 means a refresh, so old items are dropped before the new page is
                    // added.
                    if (offset == 0) data.clear()
                    data.addAll(jokes);
                    adapter!!.notifyDataSetChanged()
                    // Fewer than limit items means no more pages, so the load-more footer is
                    // turned off.
                    if (jokes.size < limit) adapter?.isLoadMore(false)
                    loading = false
                } catch (e: JSONException) {
                    // loading is left true here, so load-more no longer fetches; pull-to-refresh
                    // still does because refresh skips the check.
                    XToast.info("所有数据加载完成！")
                } finally {
                    findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                }
                // Runs after finally even when parsing failed; for example, two full pages give
                // offset 20 for the next request.
                offset = data.size
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable?) {
                XLog.e("error code " + error?.message)
                findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                // Cleared on failure so the next load-more can try again.
                loading = false
            }
        })
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_joke_old
    }
}
