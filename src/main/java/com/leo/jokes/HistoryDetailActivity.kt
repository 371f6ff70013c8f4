/*
 * Shows one entry fetched from a server by id, with a banner ad, a copyable quote, links to the
 * previous and next entries, and a share action in the menu. initData reads the "id" and "type"
 * extras, then loadData builds the request URL from MyApp.url plus the path chosen by view_type
 * and fills the views in the success callback. view_type is shared by the URL builder and the
 * previous/next handlers. Those handlers relaunch this activity and finish the current one instead
 * of reloading in place.
 */
package com.leo.jokes

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.beardedhen.androidbootstrap.AwesomeTextView
import com.beardedhen.androidbootstrap.BootstrapText
import com.leo.MyApp
import com.leo.model.History
import com.leo.utils.Http
import com.loopj.android.http.AsyncHttpResponseHandler
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.iconics.IconicsDrawable
import com.qq.e.ads.banner.ADSize
import com.qq.e.ads.banner.AbstractBannerADListener
import com.qq.e.ads.banner.BannerView
import com.qq.e.comm.util.AdError
import com.youth.xframe.utils.log.XLog
import com.youth.xframe.widget.XToast
import cz.msebera.android.httpclient.Header
import org.json.JSONException
import org.json.JSONObject

class HistoryDetailActivity : BaseActivity() {
    private val TAG = "DetailActivity"


    private var view_type = 1
    /**
     * Maps view_type to a URL path segment; a type other than 1 or 2 gives null, which the string
     * template writes into the path as "null".
     */
    private val urlType = mapOf<Int, String>(1 to "knowledge", 2 to "history")

    override fun initView() {
        init()
        supportActionBar?.setSubtitle("历史上的今天")
        // The banner is added to the ad_view container before loading, so a received ad has a
        // place to show; a failed load is only logged.
        val bv = BannerView(this, ADSize.BANNER, MyApp.adQqAppId, MyApp.adQqBannerId)
        findViewById<LinearLayout>(R.id.ad_view).addView(bv)
        bv.setRefresh(30)
        bv.setADListener(object : AbstractBannerADListener() {
            override fun onNoAD(error: AdError) {

                XLog.i("AD_DEMO", "BannerNoAD，eCode=" + error.getErrorCode())
            }

            override fun onADReceiv() {

            }
        })
        bv.loadAD()
    }
    override fun initData(savedInstanceState: Bundle?) {
        // A missing "id" extra gives 0, which is still sent as id=0.
        val his_id = intent.getIntExtra("id",0)
        // Replaces the field's default of 1; with no "type" extra the history path is used.
        view_type = intent.getIntExtra("type",2)
        loadData(his_id)
    }

    private fun loadData(his_id: Int){
        // For view_type 2 and id 5 the URL is MyApp.url followed by "history/get?id=5", so
        // MyApp.url must already end with a path separator.
        Http.get("${MyApp.url}${urlType[view_type]}/get?id=${his_id}", null, object : AsyncHttpResponseHandler(){
            override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                try {
                    // The body must be a JSON object whose "data" string holds the History fields;
                    // an org.json error here lands in the catch below, leaving the views unfilled
                    // with no message to the user.
                    val res = JSONObject(String(responseBody))
                    val history = JSON.parseObject(res.getString("data"),History::class.java)
                    findViewById<TextView>(R.id.art_title).text = history.title
                    findViewById<TextView>(R.id.content).text = Html.fromHtml(history.content)
                    findViewById<AwesomeTextView>(R.id.adage).bootstrapText = BootstrapText.Builder(this@HistoryDetailActivity)
                            .addFontAwesomeIcon("fa-commenting")
                            .addText(" ${history.famous?.content} -- ${history.famous?.name}")
                            .build()
                    findViewById<AwesomeTextView>(R.id.adage).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {

                            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            // Copies the same text the quote view shows, without the icon.
                            var clip = ClipData.newPlainText("text", "${history.famous?.content} -- ${history.famous?.name}")
                            clipboard.setPrimaryClip(clip)
                            XToast.info("格言内容已经复制成功!")
                        }
                    })
                    findViewById<TextView>(R.id.tv_pre).text = history.pre_title

                    findViewById<TextView>(R.id.tv_next).text = history.next_title

                    findViewById<TextView>(R.id.tv_pre).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {

                            // The type goes along, so the new screen loads from the same endpoint.
                            var intent = Intent(this@HistoryDetailActivity,HistoryDetailActivity::class.java)
                            intent.putExtra("id",history.pre_id)
                            intent.putExtra("type",view_type)
                            startActivity(intent)
                            // Finishing after starting the new instance keeps repeated
                            // previous/next taps from stacking screens on the back stack.
                            finish()
                        }
                    })
                    findViewById<TextView>(R.id.tv_next).setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {

                            var intent = Intent(this@HistoryDetailActivity,HistoryDetailActivity::class.java)
                            intent.putExtra("id",history.next_id)
                            intent.putExtra("type",view_type)
                            startActivity(intent)
                            finish()
                        }
                    })
                }catch (e: JSONException){
                    e.printStackTrace()
                }
            }

            // On failure the views keep their layout text and the user is asked to retry.
            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable?) {

                XLog.e("error code ${statusCode}, msg : ${error?.message}")
                XToast.error("加载出现问题,请重试")
            }
        })
    }

     override fun getLayoutId(): Int {
        return R.layout.activity_history_detail
     }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val shareIcon = IconicsDrawable(this).icon(FontAwesome.Icon.faw_share_alt).color(Color.WHITE).actionBar().sizeDp(20)
        // The icon is set only after inflating, because findItem needs the inflated share item to
        // exist.
        menuInflater.inflate(R.menu.history, menu)
        val share = menu.findItem(R.id.share)
        share.icon = shareIcon
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
         when(item.itemId){
             R.id.share -> {
                 val shareIntent = Intent(Intent.ACTION_SEND)
                 shareIntent.setType("text/plain")
                 // Reads back whatever the title and content views hold, so sharing before the
                 // load finishes sends the layout's initial text.
                 shareIntent.putExtra(Intent.EXTRA_TEXT, "${findViewById<TextView>(R.id.art_title).text}\n${findViewById<TextView>(R.id.content).text}")
                 val chooser = Intent.createChooser(shareIntent, "分享")
                 startActivity(chooser)
             }
         }
         // The share case does not return early, so the result always comes from the base class.
         return super.onOptionsItemSelected(item)
     }

     override fun onDestroy() {
         // Any exception thrown by the base class teardown is caught and discarded here.
         try {
             super.onDestroy()
         }catch (e:Exception){}
     }

}
