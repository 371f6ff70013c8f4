/*
 * Shows a paged list of joke categories fetched from the server: the first page loads when the
 * view is ready or on swipe, and further pages are appended when the adapter asks for more.
 * initView wires up the swipe refresh, the list and the adapter. refresh resets offset and calls
 * loadData, which sends a GET with offset, limit and type. On success the handler replaces or
 * appends to the shared data list that the adapter displays. The loading flag keeps load-more from
 * starting a second request while one is pending, and tapping a row opens JokeOldActivity for that
 * category's id.
 */
package com.leo.jokes

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.alibaba.fastjson.JSON
import com.leo.MyApp
import com.leo.adapter.JokeOldTypeAdapter
import com.leo.model.JokeOld
import com.leo.model.Type
import com.leo.utils.Http
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.youth.xframe.adapter.XRecyclerViewAdapter
import com.youth.xframe.adapter.decoration.DividerDecoration
import com.youth.xframe.utils.log.XLog
import com.youth.xframe.widget.XToast
import cz.msebera.android.httpclient.Header
import kotlinx.android.synthetic.main.list.*
import org.json.JSONException
import org.json.JSONObject

class JokeOldTypeActivity : BaseActivity() {
    private var adapter: JokeOldTypeAdapter? = null
    /**
     * Read from the launching intent (0 if absent) and sent with every page request.
     */
    private var type: Int = 0
    /**
     * Set at the start of each request and cleared in the callbacks; onLoadMore does nothing while
     * it is true.
     */
    private var loading = false
    private var linearLayoutManager: LinearLayoutManager? = null
    /**
     * Start index of the next page; after each successful response it is reset to the number of
     * items held.
     */
    private var offset: Int = 0
    private val limit = 10
    private var adJoke = JokeOld()
    private val data = ArrayList<Type>()
    private var params: RequestParams? = null
    private var url: String? = null

    override fun getLayoutId(): Int {
        return R.layout.list
    }

    override fun initView() {
        type = intent.getIntExtra("type", 0)
        supportActionBar?.subtitle = "老笑话"
        // post queues the first refresh on the view's message queue instead of running it during
        // initView.
        swipeRefreshLayout.post { refresh() }
        swipeRefreshLayout.setOnRefreshListener { refresh() }
        recyclerView.setHasFixedSize(false)
        recyclerView.addItemDecoration(DividerDecoration(Color.parseColor("#C4C4C4"), 1))
        linearLayoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = linearLayoutManager
        // 创建Adapter，并指定数据集
        adapter = JokeOldTypeAdapter(this, recyclerView, data)
        recyclerView.adapter = adapter
        adapter?.setOnItemClickListener { _, position ->
            val i = Intent(this@JokeOldTypeActivity, JokeOldActivity::class.java)
            // position indexes data directly, which works only because data is the same list the
            // adapter was given.
            i.putExtra("type", data[position].id)
            startActivity(i)
            overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft)
        }
        adapter!!.setOnLoadMoreListener(object : XRecyclerViewAdapter.OnLoadMoreListener {
            override fun onLoadMore() {
                if (!loading) {
                    loadData()
                }
            }

            override fun onRetry() {

            }
        })
    }

    override fun initData(savedInstanceState: Bundle?) {
        init()
    }

    private fun refresh() {
        // Turns load-more back on, because a short page switches it off.
        adapter!!.isLoadMore(true)
        offset = 0
        loadData()
    }

    private fun loadData() {
        loading = true
        // 添加参数
        params = RequestParams()
        params!!.put("offset", offset)
        params!!.put("limit", limit)
        params!!.put("type", type)
        Http.get(MyApp.url + "jokeold/getType", params,
                object : AsyncHttpResponseHandler() {
                    override fun onSuccess(statusCode: Int, headers: Array<out Header>,
                                           responseBody: ByteArray) {
                        try {
                            val response = String(responseBody)
                            // 将 JSON 字符串转换成对象
                            //返回包含所有对象的列表
                            val json = JSONObject(response)
                            val list = JSON.parseArray(json.getString("data"),
                                    Type::class.java)
                            // Offset 0 means a refresh, so the old rows are dropped instead of
                            // having the first page appended to them.
                            if (offset == 0) {
                                data.clear()
                            }
                            data.addAll(list!!)
                            adapter!!.notifyDataSetChanged()
                            // With limit 10, a page of 7 items turns load-more off, while a full
                            // page of 10 leaves it on.
                            if (list.size < limit) {
                                adapter!!.isLoadMore(false)
                            }

                            // Cleared on success and in onFailure; a body without "data" leaves
                            // it set.
                            loading = false

                        } catch (e: JSONException) {
                            // A body that cannot be read as JSON, or has no "data" key, ends up
                            // here and shows an info toast instead of adding rows.
                            XToast.info("所有数据加载完成！")
                        } finally {
                            // Stops the spinner whether parsing succeeded or threw.
                            swipeRefreshLayout.isRefreshing = false
                        }
                        // Runs after the try block, even after a JSONException; for example, two
                        // full pages give offset 20.
                        offset = data.size
                    }

                    override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseBody: ByteArray?,
                                           error: Throwable?) {
                        XLog.e("error code " + error?.message)
                        swipeRefreshLayout.isRefreshing = false
                        // Clearing the flag here lets the next scroll to the end try again after a
                        // network failure.
                        loading = false
                    }
                })
    }
}
