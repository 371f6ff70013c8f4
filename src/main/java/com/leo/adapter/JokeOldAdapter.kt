/*
 * Binds rows of older jokes, showing the title, type and HTML-stripped content, with share and
 * copy actions. Every fifth row, starting at position 1, also gets a banner ad. Rows arrive as
 * `Any` but are cast to JokeOld, and getItemLayoutResId gives every row the same layout.
 */
package com.leo.adapter

import android.app.Activity
import android.content.Intent
import android.text.Html
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.leo.MyApp
import com.leo.jokes.R
import com.leo.model.JokeOld
import com.leo.utils.Misc
import com.qq.e.ads.banner.ADSize
import com.qq.e.ads.banner.AbstractBannerADListener
import com.qq.e.ads.banner.BannerView
import com.qq.e.comm.util.AdError
import com.youth.xframe.adapter.XRecyclerViewAdapter
import com.youth.xframe.adapter.XViewHolder
import com.youth.xframe.utils.log.XLog

class JokeOldAdapter(private val context: Activity, recyclerView: RecyclerView, private val data: List<Any>)
    : XRecyclerViewAdapter<Any>(recyclerView, data) {
    override fun bindData(holder: XViewHolder, row: Any, position: Int) {
        // Any item that is not a JokeOld throws a ClassCastException here.
        val joke = row as JokeOld
        // The HTML is stripped for display only, while share and copy send the raw content.
        holder.setText(R.id.content, Html.fromHtml(joke.content).toString())
        holder.setText(R.id.title, joke.title)
        holder.setText(R.id.type, joke.type)

        //分享
        holder.setOnClickListener(R.id.share, object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"
                // The shared text is the title, a newline, then the raw content.
                intent.putExtra(Intent.EXTRA_TEXT, joke.title + "\n" + joke.content)
                context.startActivity(Intent.createChooser(intent, "分享"))
            }
        })
        //复制
        holder.setOnClickListener(R.id.copy, object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The copied text is built the same way as the shared text.
                Misc.copy(joke.title + "\n" + joke.content)
            }
        })
        val adLayout = holder.getView(R.id.adView) as LinearLayout
        // Rows are recycled, so a banner from an earlier binding is destroyed and removed before
        // deciding whether this position gets one.
        if (adLayout.childCount > 0) {
            (adLayout.getChildAt(0) as? BannerView)?.destroy()
            adLayout.removeAllViews()
        }
        // Banners go on positions 1, 6, 11 and so on; for example, position 7 gives 7 % 5 = 2 and
        // gets none.
        if (position % 5 == 1) {
            XLog.i("加载广告")
            val bv = BannerView(context, ADSize.BANNER, MyApp.adQqAppId, MyApp.adQqBannerId)
            adLayout.addView(bv)
            bv.setRefresh(30)
            // Both callbacks are empty, so a received ad or a missing ad changes nothing in the
            // row.
            bv.setADListener(object : AbstractBannerADListener() {
                override fun onADReceiv() {

                }

                override fun onNoAD(p0: AdError?) {

                }
            })
            // The ad is requested only after the view is in the layout and its listener is set.
            bv.loadAD()
        }
    }

    override fun getItemLayoutResId(data: Any, position: Int): Int {
        return R.layout.list_item_joke_old
    }

}
