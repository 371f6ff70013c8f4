/*
 * Shows one joke above its comment list and posts new comments. loadJoke fills the header views
 * once, and loadData pages comments from joke/comments by offset and limit. Both use the jokeId
 * that initData reads from the intent. refresh resets offset to zero and turns load-more back on;
 * it runs first through the SwipeRefreshLayout's post, again on every pull, and after a comment is
 * posted. The loading flag and offset are shared by the adapter's load-more callback and the
 * response handlers.
 */
package com.leo.jokes

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alibaba.fastjson.JSON
import com.beardedhen.androidbootstrap.BootstrapButton
import com.bumptech.glide.Glide
import com.leo.MyApp
import com.leo.adapter.CommentAdapter
import com.leo.model.Comment
import com.leo.model.Joke
import com.leo.utils.Http
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.youth.xframe.adapter.XRecyclerViewAdapter
import com.youth.xframe.utils.log.XLog
import com.youth.xframe.widget.XToast
import cz.msebera.android.httpclient.Header
import me.panpf.sketch.SketchImageView
import org.json.JSONException
import org.json.JSONObject

/**
 * Shows the joke of extra "id" above its comments, paged limit at a time, and posts new comments.
 */
class JokeActivity : BaseActivity() {
    /**
     * Set by loadData and cleared in both of its callbacks; the load-more listener does nothing
     * while it is true.
     */
    private var loading = false
    /**
     * Page size. A page shorter than this is taken as the last one and turns load-more off.
     */
    private val limit = 10
    /**
     * Number of comments already held, sent as the start of the next page. It is reset to 0 by
     * refresh and set to data.size after each successful response, e.g. 20 after two full pages of
     * 10.
     */
    private var offset = 0
    private var jokeId = 0
    private var adapter: CommentAdapter? = null
    private val data: MutableList<Comment> = ArrayList()

    override fun initView() {
        supportActionBar?.subtitle = "评论"
        // post delays the first refresh until after initView has assigned adapter below, which
        // refresh dereferences with !!.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).post { refresh() }
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener { refresh() }
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        adapter = CommentAdapter(this, findViewById<RecyclerView>(R.id.recyclerView), data)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        adapter!!.setOnLoadMoreListener(object : XRecyclerViewAdapter.OnLoadMoreListener {
            override fun onLoadMore() {
                if (!loading) loadData()
            }

            // Nothing is retried here; a failed page only clears the spinner and the loading flag.
            override fun onRetry() {}
        })
        findViewById<BootstrapButton>(R.id.btn_send).setOnClickListener { send() }
        // Opened from a row's comment button: the cursor goes straight to the comment field.
        if (intent.getBooleanExtra("comment", false)) findViewById<EditText>(R.id.comment_content).requestFocus()
        loadJoke()
    }

    override fun initData(savedInstanceState: Bundle?) {
        init()
        // Falls back to 0 when the extra is absent, and the requests are then sent with id 0.
        jokeId = intent.getIntExtra("id", 0)
    }

    private fun loadJoke() {
        Http.get(MyApp.url + "joke/get?id=" + jokeId, null, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                try {
                    val joke = JSON.parseObject(JSONObject(String(responseBody)).getString("data"), Joke::class.java)
                    findViewById<TextView>(R.id.nickname).text = joke.nickname
                    if (joke.avatar != null)
                        // Avatar paths are relative to MyApp.imageUrl; a null avatar uses the
                        // bundled user mipmap instead.
                        Glide.with(this@JokeActivity).load(MyApp.imageUrl + joke.avatar).crossFade().into(findViewById<ImageView>(R.id.avatar))
                    else
                        Glide.with(this@JokeActivity).load(R.mipmap.user).crossFade().into(findViewById<ImageView>(R.id.avatar))
                    findViewById<TextView>(R.id.content).text = joke.content
                    // The picture is optional. The image view is only made visible when pic is
                    // non-empty, and a tap passes the relative pic path, not the full URL, to
                    // ViewerActivity.
                    if (!TextUtils.isEmpty(joke.pic)) {
                        val picView = findViewById<SketchImageView>(R.id.image)
                        picView.visibility = View.VISIBLE
                        picView.displayImage(MyApp.imageUrl + joke.pic)
                        picView.setOnClickListener {
                            val intent = Intent(this@JokeActivity, ViewerActivity::class.java)
                            intent.putExtra("pic", joke.pic)
                            startActivity(intent)
                        }
                    }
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

    private fun refresh() {
        // Turns load-more back on, because a short last page may have switched it off.
        adapter!!.isLoadMore(true)
        offset = 0
        loadData()
    }

    private fun loadData() {
        loading = true
        val params = RequestParams()
        params.put("id", jokeId)
        params.put("offset", offset)
        params.put("limit", limit)
        Http.get(MyApp.url + "joke/comments", params, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                try {
                    val comments = JSON.parseArray(JSONObject(String(responseBody)).getString("data"), Comment::class.java)
                    // An offset of 0 marks a refresh, so the old comments are replaced rather than
                    // extended.
                    if (offset == 0) data.clear()
                    data.addAll(comments)
                    adapter!!.notifyDataSetChanged()
                    // For example, with limit 10 a page of 3 comments means there are no more, so
                    // the adapter stops asking for pages.
                    if (comments.size < limit) adapter?.isLoadMore(false)
                } catch (e: JSONException) {
                    e.printStackTrace()
                } finally {
                    // Runs both on success and after a JSON error, so the spinner and the loading
                    // flag are released either way.
                    findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                    loading = false
                }
                // Runs after a parse error too, in which case data is unchanged and offset takes
                // its current size.
                offset = data.size
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable?) {
                XLog.e("error code " + error?.message)
                findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                loading = false
            }
        })
    }

    private fun send() {
        // A uid of 0 or less counts as logged out: the login screen opens instead and nothing is
        // sent.
        if (MyApp.uid <= 0) {
            startActivity(Intent(this, LoginActivity::class.java))
            return
        }
        val input = findViewById<EditText>(R.id.comment_content)
        // Only an empty string is refused; text made only of spaces is sent as it is.
        if (TextUtils.isEmpty(input.text.toString())) {
            XToast.info("请输入评论内容!")
            return
        }
        val params = RequestParams()
        params.put("id", jokeId)
        params.put("uid", MyApp.uid)
        params.put("content", input.text.toString())
        Http.post(MyApp.url + "joke/comment", params, object : AsyncHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                // On success the field is cleared and the comments are reloaded from offset 0, so
                // the new comment appears as the server lists it.
                input.setText("")
                XToast.success("评论成功!")
                refresh()
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable?) {
                XToast.error("评论失败, 请稍后重试!")
            }
        })
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_joke
    }
}
