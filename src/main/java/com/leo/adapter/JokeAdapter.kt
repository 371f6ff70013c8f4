/*
 * Binds a RecyclerView list that mixes Joke rows with native express ad views, choosing the layout
 * by the row's type. For a joke, bindData fills the avatar, text, picture and counters, then wires
 * the like, low, share, author, copy and comment taps. A like or low vote goes to the server
 * first; only on success is it stored through updatePublished, in the published table and the
 * MyApp.published map that later bindings read to show the vote and block a second one. A share
 * also calls the server first, then sends either the text or a downloaded copy of the picture. An
 * ad row has its view moved into the row's container and rendered.
 */
package com.leo.adapter

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Environment
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView

import com.beardedhen.androidbootstrap.AwesomeTextView
import com.beardedhen.androidbootstrap.api.defaults.DefaultBootstrapBrand
import com.bumptech.glide.Glide
import com.leo.MyApp
import com.leo.jokes.JokeActivity
import com.leo.jokes.JokeListActivity
import com.leo.jokes.R
import com.leo.jokes.ViewerActivity
import com.leo.model.Joke
import com.leo.utils.Http
import com.leo.utils.Misc
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.BinaryHttpResponseHandler
import com.qq.e.ads.nativ.NativeExpressADView
import com.wx.goodview.GoodView
import com.youth.xframe.adapter.XRecyclerViewAdapter
import com.youth.xframe.adapter.XViewHolder
import com.youth.xframe.widget.XLoadingDialog
import com.youth.xframe.widget.XToast

import cz.msebera.android.httpclient.Header

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import me.panpf.sketch.SketchImageView

/**
 * data holds Joke objects and NativeExpressADView objects; any other type would reach the ad
 * branch of bindData and fail its cast.
 */
class JokeAdapter(internal val context: Activity, recyclerView: RecyclerView, private val data: List<Any>) : XRecyclerViewAdapter<Any>(recyclerView, data) {
    /**
     * One GoodView popup is shared by every row and shows the floating "+1" over whichever button
     * was tapped.
     */
    internal val goodView = GoodView(context)

    /**
     * Anything that is not a Joke gets the ad layout, which is why bindData treats every non-Joke
     * row as an ad.
     */
    override fun getItemLayoutResId(data: Any, position: Int): Int {
        return if (data is Joke) R.layout.list_item_joke else R.layout.list_ad
    }

    override fun bindData(holder: XViewHolder, row: Any, position: Int) {
        if (row is Joke) {
            val joke = row
            // The avatar is a path appended to MyApp.imageUrl; a null avatar falls back to the
            // bundled user image.
            if (joke.avatar != null)
                Glide.with(context).load(MyApp.imageUrl + joke.avatar).crossFade().into(holder.getView<ImageView>(R.id.avatar))
            else
                Glide.with(context).load(R.mipmap.user).crossFade().into(holder.getView<ImageView>(R.id.avatar))
            // Three cases: no picture shows only the text; a picture with empty content shows only
            // the image; a picture with content shows both.
            if (TextUtils.isEmpty(joke.pic)) {
                holder.setText(R.id.content, joke.content)
                holder.setVisible(R.id.content, true)
                holder.setVisible(R.id.image, false)
            } else {
                if (TextUtils.isEmpty(joke.content))
                    holder.setVisible(R.id.content, false)
                else {
                    holder.setText(R.id.content, joke.content)
                    holder.setVisible(R.id.content, true)
                }
                holder.setVisible(R.id.image, true)
                val picView = holder.getView<SketchImageView>(R.id.image)
                // The image view shows download progress and, for a GIF, a play icon that starts
                // playback on tap.
                picView.setShowDownloadProgressEnabled(true)
                picView.setClickPlayGifEnabled(R.drawable.ic_video_play)
                picView.displayImage(MyApp.imageUrl + joke.pic)
                // The viewer gets the relative pic path under "pic", not the full URL built with
                // MyApp.imageUrl.
                picView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val intent = Intent(context, ViewerActivity::class.java)
                        intent.putExtra("pic", joke.pic)
                        context.startActivity(intent)
                    }
                })
            }
            holder.setText(R.id.nickname, joke.nickname)
            holder.setText(R.id.created, joke.created)

            val likeView = holder.getView<AwesomeTextView>(R.id.like)
            val lowView = holder.getView<AwesomeTextView>(R.id.low)
            val shareView = holder.getView<AwesomeTextView>(R.id.share)
            val commentView = holder.getView<AwesomeTextView>(R.id.comment)
            // Each counter's text comes from Misc.getBtt, given an icon constant from MyApp and
            // the joke's current count.
            likeView.setBootstrapText(Misc.getBtt(MyApp.like, joke.like))
            lowView.setBootstrapText(Misc.getBtt(MyApp.low, joke.low))
            shareView.setBootstrapText(Misc.getBtt(MyApp.share, joke.share))
            commentView.bootstrapText = Misc.getBtt(MyApp.comment, joke.comment)
            likeView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The vote counts only after the server answers with success; the count is
                    // pre-incremented so the label already includes this vote, and both vote
                    // buttons are turned off because a joke takes one vote. A failed request
                    // changes nothing and leaves the buttons clickable.
                    Http.get(MyApp.url + "joke/like?id=" + joke.id, null, object : AsyncHttpResponseHandler() {
                        override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                            goodView.setText("+1")
                            goodView.show(v)
                            likeView.setBootstrapText(Misc.getBtt(MyApp.like, ++joke.like))
                            likeView.bootstrapBrand = DefaultBootstrapBrand.DANGER
                            joke.liked = true
                            likeView.isClickable = false
                            lowView.isClickable = false
                            updatePublished(joke.id, 1)
                            // The row may show another joke by now; binding again shows each its own.
                            notifyDataSetChanged()
                        }

                        override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable?) {

                        }
                    })
                }
            })
            lowView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Same flow as like, but it raises joke.low and stores the vote with type 0.
                    Http.get(MyApp.url + "joke/low?id=" + joke.id, null, object : AsyncHttpResponseHandler() {
                        override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?) {
                            goodView.setText("+1")
                            goodView.show(v)
                            lowView.setBootstrapText(Misc.getBtt(MyApp.low, ++joke.low))
                            lowView.bootstrapBrand = DefaultBootstrapBrand.DANGER
                            joke.lowed = true
                            likeView.isClickable = false
                            lowView.isClickable = false
                            updatePublished(joke.id, 0)
                            notifyDataSetChanged()
                        }

                        override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable?) {

                        }
                    })
                }
            })
            shareView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The share endpoint is called before anything is shared; if it fails, nothing
                    // happens. The intent built in this callback is also the one the nested
                    // download callback fills in and sends.
                    Http.get(MyApp.url + "joke/share?id=" + joke.id, null, object : AsyncHttpResponseHandler() {
                        override fun onSuccess(statusCode: Int, headers: Array<Header>, responseBody: ByteArray) {
                            val intent = Intent()
                            intent.action = Intent.ACTION_SEND
                            // A text joke is shared as plain text at once, and the share count
                            // rises after the chooser is started.
                            if (TextUtils.isEmpty(joke.pic)) {
                                intent.putExtra(Intent.EXTRA_TEXT, joke.content)
                                intent.type = "text/plain"
                                context.startActivity(Intent.createChooser(intent, "http://jokes.example"))
                                goodView.setText("+1")
                                goodView.show(v)
                                shareView.setBootstrapText(Misc.getBtt(MyApp.share, ++joke.share))
                                shareView.bootstrapBrand = DefaultBootstrapBrand.DANGER
                            } else {
                                // A picture must be downloaded first, so a loading dialog covers
                                // the wait and every path below dismisses it.
                                XLoadingDialog.with(context).setMessage("正在准备分享...").show()
                                // The handler accepts only these three content types for the
                                // download.
                                Http.download(MyApp.imageUrl + joke.pic, object : BinaryHttpResponseHandler(arrayOf("image/png", "image/jpeg", "application/octet-stream")) {
                                    override fun onSuccess(statusCode: Int, headers: Array<Header>, binaryData: ByteArray) {
                                        // Every share reuses one fixed temp.jpg; an existing copy
                                        // is deleted first so createNewFile makes a fresh file for
                                        // the new bytes.
                                        val file = File(Environment.getExternalStorageDirectory().path + "/temp.jpg")
                                        try {
                                            if (file.exists())
                                                file.delete()
                                            file.createNewFile()
                                            val stream = FileOutputStream(file)
                                            stream.write(binaryData)
                                            stream.flush()
                                            stream.close()

                                            // FileProvider only builds a URI when the authority,
                                            // package name plus ".fileprovider", matches a
                                            // provider declared for the app and the file lies
                                            // under one of its configured paths.
                                            val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
                                            intent.putExtra(Intent.EXTRA_STREAM, uri)
                                            intent.type = "image/jpeg"

                                            context.startActivity(Intent.createChooser(intent, "http://jokes.example"))
                                            XLoadingDialog.with(context).dismiss()
                                            goodView.setText("+1")
                                            goodView.show(v)
                                            shareView.setBootstrapText(Misc.getBtt(MyApp.share, ++joke.share))
                                            shareView.bootstrapBrand = DefaultBootstrapBrand.DANGER
                                        } catch (e: IOException) {
                                            e.printStackTrace()
                                            XLoadingDialog.with(context).dismiss()
                                        }

                                    }

                                    // A failed download only closes the dialog; the server-side
                                    // share call has already been made.
                                    override fun onFailure(statusCode: Int, headers: Array<Header>?, binaryData: ByteArray?, error: Throwable?) {
                                        XLoadingDialog.with(context).dismiss()
                                    }
                                })
                            }
                        }

                        override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: ByteArray?, error: Throwable?) {
                        }

                    })
                }

            })
            // Tapping the title area opens the author's joke list, passing the author's uid and
            // nickname.
            holder.setOnClickListener(R.id.item_title_layout, object : View.OnClickListener {
                override fun onClick(v: View) {
                    val intent = Intent(context, JokeListActivity::class.java)
                    intent.putExtra("uid", joke.uid)
                    intent.putExtra("nickname", joke.nickname)
                    context.startActivity(intent)
                }
            })
            holder.setOnClickListener(R.id.itemMore, object : View.OnClickListener {
                override fun onClick(v: View) {
                    // TextUtils.isEmpty is true for null, so content is non-null in the else
                    // branch.
                    if (TextUtils.isEmpty(joke.content))
                        XToast.warning("没有可复制的内容")
                    else {
                        Misc.copy(joke.content!!)
                        XToast.success("复制成功!")
                    }
                }
            })
            commentView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The comment button opens the joke screen with comment set to true and a
                    // right-to-left slide transition.
                    val intent = Intent(context, JokeActivity::class.java)
                    intent.putExtra("id", joke.id)
                    intent.putExtra("comment", true)
                    context.startActivity(intent)
                    context.overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft)
                }
            })
            // A recycled row may still show the brands of the joke it showed before.
            likeView.bootstrapBrand = DefaultBootstrapBrand.REGULAR
            // All three are reset before the vote check below, so only this joke's stored vote is
            // painted red.
            lowView.bootstrapBrand = DefaultBootstrapBrand.REGULAR
            shareView.bootstrapBrand = DefaultBootstrapBrand.REGULAR
            // A joke already voted on: 1 means liked, anything else lowed
            if (MyApp.published.containsKey(joke.id)) {
                // Example: if published maps this joke's id to 0, the low button turns red and
                // joke.lowed becomes true.
                val type = MyApp.published.get(joke.id)
                if (type == null || type != 1) {
                    joke.lowed = true
                    lowView.bootstrapBrand = DefaultBootstrapBrand.DANGER
                } else {
                    joke.liked = true
                    likeView.bootstrapBrand = DefaultBootstrapBrand.DANGER
                }
                // Setting a click listener above makes each view clickable again, so every bind
                // starts with voting enabled and only jokes already voted on are disabled here;
                // moving this block above the listeners would undo it.
                likeView.isClickable = false
                lowView.isClickable = false
            }
        } else {
            // Any row that is not a Joke is taken to be an ad view, matching the layout choice in
            // getItemLayoutResId.
            val adView = row as NativeExpressADView
            val adContainer = holder.getView<FrameLayout>(R.id.container)
            // If this container already holds this exact ad view, rebinding would only detach and
            // re-render it, so binding stops here.
            if (adContainer.childCount > 0 && adContainer.getChildAt(0) === adView) {
                return
            }
            // A recycled container may still hold a different ad from an earlier row.
            if (adContainer.childCount > 0) {
                adContainer.removeAllViews()
            }
            // A view can have only one parent, and addView throws if the ad still sits in another
            // row's container, so it is detached first.
            if (adView.parent != null) {
                (adView.parent as ViewGroup).removeView(adView)
            }
            adContainer.addView(adView)
            // The ad is rendered only once it is attached to its container.
            adView.render()
        }
    }

    /**
     * Stores a vote: type 1 for like, 0 for low. The database file is opened for the single insert
     * of jid and type and closed right after. The map is updated last, so the next bindData call
     * for this id shows the vote and disables both buttons.
     */
    internal fun updatePublished(id: Int, type: Int) {
        val db = SQLiteDatabase.openOrCreateDatabase(MyApp.dbfile, null)
        db.execSQL("insert into published(jid,type) values(?,?);", arrayOf(id, type))
        db.close()
        MyApp.published.put(id, type)
    }
}
