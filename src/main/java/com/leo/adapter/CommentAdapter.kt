/*
 * Binds comment rows: the avatar through Glide, the content, the nickname, and a like count shown
 * next to an icon. Tapping like sends a GET to `commentDing` with the comment id. On success, the
 * count goes up locally, the comment is marked liked, a "+1" animation plays, and the list is
 * rebound. The `liked` flag on each Comment is the state that bindData reads to choose the colour
 * and clickability, so it must stay accurate across recycled rows.
 */
package com.leo.adapter

import android.app.Activity
import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.beardedhen.androidbootstrap.AwesomeTextView
import com.beardedhen.androidbootstrap.BootstrapText
import com.beardedhen.androidbootstrap.api.defaults.DefaultBootstrapBrand
import com.bumptech.glide.Glide
import com.leo.MyApp
import com.leo.jokes.R
import com.leo.model.Comment
import com.leo.utils.Http
import com.loopj.android.http.AsyncHttpResponseHandler
import com.wx.goodview.GoodView
import com.youth.xframe.adapter.XRecyclerViewAdapter
import com.youth.xframe.adapter.XViewHolder

import cz.msebera.android.httpclient.Header

class CommentAdapter(context: Activity, recyclerView: RecyclerView, data: List<Comment>)
    : XRecyclerViewAdapter<Comment>(recyclerView, data, R.layout.list_item_comment) {

    private val context: Activity = context
    private val data = data
    /**
     * A single GoodView instance is reused for the "+1" animation on every row.
     */
    internal val goodView: GoodView = GoodView(context)
    private var db: SQLiteDatabase? = null
    override fun bindData(holder: XViewHolder, comment: Comment, position: Int) {
        // A non-null avatar is treated as a relative file name and appended to `MyApp.imageUrl`,
        // while a null avatar shows the bundled user icon.
        if (comment.avatar != null) {
            Glide.with(context).load(MyApp.imageUrl + comment.avatar!!).crossFade().into(holder.getView(R.id.avatar) as ImageView)
        } else {
            //头像
            Glide.with(context).load(R.mipmap.user).crossFade().into(holder.getView(R.id.avatar) as ImageView)
        }

        //内容
        holder.setText(R.id.content, comment.content).setVisible(R.id.content, true)
        //热度
        val likeView = holder.getView(R.id.like) as AwesomeTextView
        // For example, a comment with 3 likes shows the thumbs-up icon followed by " 3".
        likeView.bootstrapText = getBtt(MyApp.like, comment.like)
        // A recycled row may still show another comment's like.
        likeView.bootstrapBrand = if (comment.liked) DefaultBootstrapBrand.DANGER else DefaultBootstrapBrand.REGULAR

        holder.setText(R.id.nickname, comment.nickname)
        // The listener captures this binding's comment and likeView, and each rebinding replaces
        // it with one for the new comment.
        likeView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Http.get(MyApp.url + "joke/commentDing?id=" + comment.id, null, object : AsyncHttpResponseHandler() {
                    override fun onSuccess(statusCode: Int, headers: Array<out Header>, responseBody: ByteArray) {
                        goodView.setText("+1")
                        goodView.show(v)
                        // The pre-increment changes the model first, so the row shows the new
                        // value: 3 becomes 4.
                        likeView.bootstrapText = getBtt(MyApp.like, ++comment.like)
                        likeView.bootstrapBrand = DefaultBootstrapBrand.DANGER
                        likeView.isClickable = false
                        // The row may show another comment by now; binding again shows each its own.
                        comment.liked = true
                        notifyDataSetChanged()
                    }

                    // On failure, the count, colour and clickability stay as they were, so the
                    // user can tap again.
                    override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseBody: ByteArray?, error: Throwable?) {

                    }

                })
            }

        })
        // This runs after setOnClickListener because setting a listener makes an Android view
        // clickable, which would otherwise undo the disabled state for already-liked comments.
        likeView.isClickable = !comment.liked
    }

    /**
     * Builds the label as the icon followed by a space and the number.
     */
    internal fun getBtt(icon: String, num: Int): BootstrapText {
        return BootstrapText.Builder(context).addFontAwesomeIcon(icon).addText(" " + num.toString()).build()
    }
}
