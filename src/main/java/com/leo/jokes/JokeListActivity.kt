/*
 * Shows a paged, pull-to-refresh list of jokes from one of three endpoints, chosen by the
 * launching intent: a search by query, joke/user, or joke/getCommentedJoke. initView picks the URL
 * and wires the RecyclerView. Both the swipe gesture and the adapter's load-more callback go
 * through loadData, which asks for ten items at the current offset. The shared data list holds
 * Joke objects mixed with native express ad views. The ads are requested once in initData and
 * spliced into pages as they load, or into the start of the list if they arrive late. The loading
 * flag keeps load-more from starting a second request while one is pending.
 */
package com.leo.jokes

import android.app.SearchManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alibaba.fastjson.JSON
import com.leo.MyApp
import com.leo.adapter.JokeAdapter
import com.leo.model.Joke
import com.leo.utils.Http
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.qq.e.ads.nativ.ADSize
import com.qq.e.ads.nativ.NativeExpressAD
import com.qq.e.ads.nativ.NativeExpressADView
import com.qq.e.comm.util.AdError
import com.youth.xframe.adapter.XRecyclerViewAdapter
import com.youth.xframe.utils.log.XLog
import com.youth.xframe.widget.XToast
import cz.msebera.android.httpclient.Header
import org.json.JSONException
import org.json.JSONObject

class JokeListActivity : BaseActivity(), NativeExpressAD.NativeExpressADListener {
    private var linearLayoutManager: LinearLayoutManager? = null
    /**
     * True while a request is in flight; load-more checks it, but refresh does not.
     */
    private var loading = false
    private val limit = 10
    /**
     * Count of jokes already loaded, sent as the server offset; zero makes the next response
     * replace the list instead of extending it.
     */
    private var offset = 0
    private var adapter: JokeAdapter? = null
    private var params: RequestParams? = null
    /**
     * Holds Joke items and NativeExpressADView items side by side; the adapter receives this same
     * list, so changes show after notifyDataSetChanged.
     */
    private val data: MutableList<Any> = ArrayList()
    private var type = 0
    private var uid = 0
    private var url: String? = null

    override fun initView() {

        // A search intent puts the query into the URL path and leaves uid at 0; otherwise uid and
        // type are read, type defaults to 1 and selects joke/user, and any other value selects
        // joke/getCommentedJoke.
        if (Intent.ACTION_SEARCH == intent.action) {
            val query = intent.getStringExtra(SearchManager.QUERY)!!
            supportActionBar!!.subtitle = "搜索-$query"
            url = MyApp.url + "joke/search/" + query
        } else {
            uid = getIntent().getIntExtra("uid", 0)
            type = getIntent().getIntExtra("type", 1)
            if (type == 1) {
                supportActionBar!!.subtitle = getIntent().getStringExtra("nickname")
                url = MyApp.url + "joke/user"
            } else {
                supportActionBar!!.subtitle = getIntent().getStringExtra("nickname") + "评论过的"
                url = MyApp.url + "joke/getCommentedJoke"
            }
        }


        adJoke.id = -1
        // Posting defers the first refresh until after initView finishes, so the adapter that
        // refresh dereferences has been assigned by then.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).post { refresh() }
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener { refresh() }
        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(false)
        linearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager
        adapter = JokeAdapter(this, findViewById<RecyclerView>(R.id.recyclerView), data)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        adapter!!.setOnLoadMoreListener(object : XRecyclerViewAdapter.OnLoadMoreListener {
            override fun onLoadMore() {
                if (!loading) loadData()
            }

            override fun onRetry() {}

        })
        adapter?.setOnItemClickListener(object : XRecyclerViewAdapter.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int) {
                val intent = Intent(this@JokeListActivity, JokeActivity::class.java)
                // Ad views share the list, so only Joke entries open JokeActivity, passing the
                // joke id.
                if (data[position] is Joke) {
                    val joke = data[position] as Joke

                    intent.putExtra("id", joke.id)
                    startActivity(intent)
                }
            }
        })
    }

    override fun initData(savedInstanceState: Bundle?) {
        init()
        initNativeExpressAD()

    }

    private fun refresh() {
        // Re-enables load-more, which a short page turns off; resetting offset makes the response
        // clear the list.
        adapter!!.isLoadMore(true)
        offset = 0
        loadData()
    }

    private fun loadData() {
        loading = true
        params = RequestParams()
        params!!.put("offset", offset)
        params!!.put("limit", limit)
        params!!.put("uid", uid)
      Http.get(url, params, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                try {
                    val jsonObject = JSONObject(String(responseBody))
                    val jokes = JSON.parseArray(jsonObject.getString("data"), Joke::class.java)
                    if (offset == 0) data.clear()
                    // rawPosition is where the new page starts, so the ad indices below are
                    // relative to it.
                    var rawPosition=data.size;
                    data.addAll(jokes)
                    // place ads after the 3rd and 9th item of the newly loaded page
                    if (mAdViewList != null && mAdViewList!!.size == AD_COUNT && adNo < AD_COUNT) {
                        // The guards keep insert indices in range. After addAll the list ends at
                        // rawPosition + n, so index rawPosition + 3 needs n of at least 3. After
                        // that insert, index rawPosition + 9 needs n + 1 of at least 9, so n must
                        // be at least 8. With rawPosition 0 and ten jokes, the ads land at indices
                        // 3 and 9.
                        if (jokes.size > 2) {
                            data.add(rawPosition + 3, mAdViewList!![adNo++])
                        }
                        if (jokes.size > 7 && adNo < AD_COUNT) {
                            data.add(rawPosition + 9, mAdViewList!![adNo++])
                        }
                    }
                    adapter!!.notifyDataSetChanged()
                    // A page shorter than limit is taken as the end, turning off the load-more
                    // footer.
                    if (jokes.size < limit) {
                        adapter?.isLoadMore(false)
                    }
                    loading = false
                } catch (e: JSONException) {
                    XToast.info("所有数据加载完成！")
                } finally {
                    findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                }
                // Only jokes count towards the offset, not the ad views put among them.
                offset = data.count { it is Joke }
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable?) {
                XLog.e("error code " + error?.message)
                findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                loading = false
            }
        })
    }

    override fun getLayoutId(): Int {
        return R.layout.list
    }


    /**
     * Ads can arrive after the first page has loaded. If more than 9 items are present and two ads
     * are left, they are inserted at list indices 3 and 9.
     */
    override fun onADLoaded(adList: List<NativeExpressADView>?) {
        mAdViewList = adList
        // Both inserts use fixed indices in the whole list, not within a page; with more than nine
        // items, index 9 is still in range after the first insert, and two unused ads must remain.
        if (data.size > 9 && mAdViewList!!.size > adNo + 1) {
            data.add(3,mAdViewList!![adNo++])
            data.add(9,mAdViewList!![adNo++])
            adapter?.notifyDataSetChanged()
        }

    }

    private val AD_COUNT = 10
    private var mADManager: NativeExpressAD? = null
    private var mAdViewList: List<NativeExpressADView>? = null
    private var adJoke=Joke() ;

    /**
     * Index of the next ad view to place, shared by loadData and onADLoaded; it is never reset,
     * not even on refresh.
     */
    private var adNo = 0
    private fun initNativeExpressAD() {
        val adSize = ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT) // 消息流中用AUTO_HEIGHT
        // This activity is the listener, so the loaded views arrive in onADLoaded; AD_COUNT views
        // are requested in one call.
        mADManager = NativeExpressAD(this, adSize, MyApp.adQqAppId, MyApp.adQqOriginId, this)
        mADManager?.loadAD(AD_COUNT)
    }

    override fun onNoAD(error: AdError?) {}
    override fun onADClicked(adView: NativeExpressADView?) {}
    override fun onADExposure(adView: NativeExpressADView?) {}
    override fun onADClosed(adView: NativeExpressADView?) {}
    override fun onADLeftApplication(adView: NativeExpressADView?) {}
    override fun onRenderFail(adView: NativeExpressADView?) {}
    override fun onADOpenOverlay(adView: NativeExpressADView?) {}
    override fun onADCloseOverlay(adView: NativeExpressADView?) {}
    override fun onRenderSuccess(adView: NativeExpressADView?) {}
}
