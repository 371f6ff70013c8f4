/*
 * Shows a paged list of jokes fetched from a server for one position, with native express ad views
 * mixed into the same list. onViewCreated starts the ad request and wires up the RecyclerView,
 * then refresh and loadData fetch pages by offset. Each response adds its jokes to the shared data
 * list and places up to two ads in it at fixed indices. Ads that arrive later are placed by
 * onADLoaded into data that is already shown. The loading flag stops load-more from starting a
 * second request while one is running, and offset tracks how many jokes have been fetched.
 */
package com.leo.jokes

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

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

import kotlinx.android.synthetic.main.joke_fragment.*

import org.json.JSONException
import org.json.JSONObject

class JokeFragment : Fragment(), NativeExpressAD.NativeExpressADListener {
    /**
     * Holds both Joke and NativeExpressADView objects, which is why it is typed Any and why click
     * handling checks each item's type. The adapter gets this same list, so changes made here show
     * up after notifyDataSetChanged.
     */
    private val data = ArrayList<Any>()
    private var adapter: JokeAdapter? = null
    private var offset = 0
    private var linearLayoutManager: LinearLayoutManager? = null
    private var loading = false
    private var position: Int = 0
    private var params: RequestParams? = null
    private var mADManager: NativeExpressAD? = null
    private var mAdViewList: List<NativeExpressADView>? = null
    private val AD_COUNT = 10
    /**
     * Index of the next unused ad in mAdViewList. It only grows, so each ad view is placed at most
     * once. refresh does not reset it, so ads cleared with the list are not placed again.
     */
    private var adNo = 0

    companion object {
        fun newFragment(position: Int): JokeFragment {
            val fragment = JokeFragment()
            fragment.setPosition(position)
            return fragment
        }
    }

    fun setPosition(position: Int) {
        this.position = position
        // Kept in the arguments, which a fragment recreated by the system gets back.
        arguments = Bundle().apply { putInt("position", position) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.joke_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reads back the value setPosition stored, for the case where the system rebuilt the
        // fragment and this field started at 0.
        arguments?.let { position = it.getInt("position") }

        // Started before the list exists. onADLoaded checks the data size, so ads that come back
        // before any page skip the immediate insert.
        initNativeExpressAD()

        recyclerView.setHasFixedSize(false)
        linearLayoutManager = LinearLayoutManager(activity)

        recyclerView.layoutManager = linearLayoutManager

        adapter = JokeAdapter(activity!!, recyclerView, data)
        recyclerView.adapter = adapter
        adapter!!.setOnLoadMoreListener(object : XRecyclerViewAdapter.OnLoadMoreListener {
            override fun onRetry() {
                refresh()
            }

            override fun onLoadMore() {
                if (!loading) {
                    loadData()
                }
            }
        })

        adapter?.setOnItemClickListener(object : XRecyclerViewAdapter.OnItemClickListener {
            override fun onItemClick(v: View, position: Int) {
                val intent = Intent(context, JokeActivity::class.java)
                // A tapped row may be an ad view. Only Joke rows open the detail screen, passing
                // the joke's id.
                if (data[position] is Joke) {
                    val joke: Joke = data[position] as Joke
                    intent.putExtra("id", joke.id)
                    startActivity(intent)
                    (activity)?.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
                }
            }
        })

        // Posting defers the first load until the layout is attached, so the refresh spinner can
        // show.
        swipeRefreshLayout.post {
            refresh()
        }
        swipeRefreshLayout.setOnRefreshListener {
            refresh()
        }
    }

    private fun refresh() {
        // Turns load-more back on after a short page turned it off in onSuccess.
        adapter!!.isLoadMore(true)
        offset = 0
        loadData()
    }

    /**
     * The request sends the joke offset, pageSize as the limit and this fragment's position. For
     * example, with pageSize 20 and 20 jokes loaded, the next call asks for offset 20, limit 20.
     */
    private fun loadData() {
        loading = true
        params = RequestParams()
        params!!.put("offset", offset)
        params!!.put("limit", MyApp.pageSize)
        params!!.put("pos", position)

        Http.get("${MyApp.url}joke/list", params, object : AsyncHttpResponseHandler() {
            override fun onSuccess(
                statusCode: Int,
                headers: Array<Header>,
                responseBody: ByteArray
            ) {
                try {
                    val result = JSONObject(String(responseBody))
                    val list =
                        JSON.parseArray(result.getString("data"), Joke::class.java)
                    // An offset of 0 means a refresh, so old jokes and ads are dropped before the
                    // new page goes in. This runs only after parsing succeeds, so bad JSON leaves
                    // the list as it was.
                    if (offset == 0) {
                        data.clear()
                    }
                    var pos = data.size
                    data.addAll(list)

                    // set ad
                    if (mAdViewList != null && mAdViewList?.size == AD_COUNT && adNo < AD_COUNT) {
                        // The first ad goes after three of this page's jokes. For example, with
                        // pos 20 and 20 new jokes, the ads land at indices 23 and 29.
                        if (list.size > 2) {
                            data.add(pos + 3, mAdViewList?.get(adNo++)!!)
                        }

                        if (list.size > 7 && adNo < AD_COUNT) {
                            // After the first ad, index pos + 9 falls after eight of this page's
                            // jokes. It needs at least eight new items, or the index would pass
                            // the end, and an ad left over.
                            pos += 9
                            data.add(pos, mAdViewList?.get(adNo++)!!)
                        }
                    }
                    adapter!!.notifyDataSetChanged()

                    // A page shorter than pageSize is taken as the end of the list, so load-more
                    // is turned off.
                    if (list.size < MyApp.pageSize) {
                        adapter!!.isLoadMore(false)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                } finally {
                    // Runs even when parsing fails, so the spinner stops and later loads aren't
                    // blocked. The view is gone when the screen was recreated meanwhile.
                    swipeRefreshLayout?.isRefreshing = false
                    loading = false
                }
                // The next offset counts the jokes only, not the ad views put among them.
                offset = data.count { it is Joke }
            }

            override fun onFailure(
                statusCode: Int,
                headers: Array<Header>?,
                responseBody: ByteArray?,
                error: Throwable?
            ) {
                // offset is left unchanged here, so a retry or the next load-more asks for the
                // same page again.
                XLog.e("error code $statusCode, msg : ${error?.message}")
                XToast.error("加载出现问题,请重试")
                swipeRefreshLayout?.isRefreshing = false
                loading = false
            }

        })
    }

    /**
     * Does nothing, so without ads the list holds jokes only.
     */
    override fun onNoAD(error: AdError?) {

    }

    override fun onADLoaded(adList: MutableList<NativeExpressADView>?) {
        mAdViewList = adList
        // This covers ads arriving after the first page is already shown. They go at indices 3 and
        // 9, the same spots a page gets on load. The size checks keep index 9 valid after the
        // first insert, and take two ads only when two are left.
        if (data.size > 9 && mAdViewList!!.size > adNo + 1) {
            data.add(3, mAdViewList?.get(adNo++)!!)
            data.add(9, mAdViewList?.get(adNo++)!!)
            adapter?.notifyDataSetChanged()
        }
    }

    override fun onRenderSuccess(adView: NativeExpressADView?) {

    }

    override fun onADExposure(adView: NativeExpressADView?) {

    }

    override fun onADClicked(adView: NativeExpressADView?) {

    }

    override fun onRenderFail(adView: NativeExpressADView?) {

    }

    override fun onADCloseOverlay(adView: NativeExpressADView?) {

    }

    override fun onADClosed(adView: NativeExpressADView?) {

    }

    override fun onADLeftApplication(adView: NativeExpressADView?) {

    }

    override fun onADOpenOverlay(adView: NativeExpressADView?) {

    }

    /**
     * Ads fill the full width and size their own height. It asks for AD_COUNT ads, and the insert
     * code in onSuccess uses the list only when exactly that many came back.
     */
    private fun initNativeExpressAD() {
        val adSize = ADSize(
            ADSize.FULL_WIDTH,
            ADSize.AUTO_HEIGHT
        )
        mADManager = NativeExpressAD(
            activity, adSize,
            MyApp.adQqAppId,
            MyApp.adQqOriginId, this
        )
        mADManager?.loadAD(AD_COUNT)
    }
}
