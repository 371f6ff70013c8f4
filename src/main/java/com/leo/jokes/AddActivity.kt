/*
 * Lets the user write a joke from text and an optional picked image, then posts it as form data to
 * the joke/save endpoint. Tapping the image opens a single-photo picker. onActivityResult stores
 * the chosen file in uploadFilePath. save checks that text or a file is present and shows a
 * loading dialog the user cannot dismiss. addJoke then sends the request, and both response
 * handlers close the dialog; only a success finishes the activity. A Snackbar tip is shown until a
 * preference flag is cleared.
 */
package com.leo.jokes

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.EditText
import com.beardedhen.androidbootstrap.BootstrapButton
import com.google.android.material.snackbar.Snackbar
import com.leo.MyApp
import com.leo.utils.Http
import com.leo.utils.Image
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.youth.xframe.utils.log.XLog
import com.youth.xframe.widget.XLoadingDialog
import com.youth.xframe.widget.XToast
import cz.msebera.android.httpclient.Header
import java.io.File
import java.io.FileNotFoundException
import me.iwf.photopicker.utils.PhotoPickerIntent
import me.panpf.sketch.SketchImageView
import org.json.JSONObject

/**
 * @描述 添加段子的Activity
 */
class AddActivity : BaseActivity() {

    /**
     * Null until an image is picked. For a GIF it holds the picked path itself; for any other
     * image it holds the path returned by Image.save.
     */
    private var uploadFilePath: String? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_add
    }

    override fun initView() {
        findViewById<BootstrapButton>(R.id.btn_save).setOnClickListener { save() }
        findViewById<SketchImageView>(R.id.image).setOnClickListener { selectImg() }
        showTips()
    }

    override fun initData(savedInstanceState: Bundle?) {
        // Runs the toolbar setup from BaseActivity. The toolbar stays null until then, and
        // showTips depends on it.
        super.init()
    }

    /**
     * 保存段子
     */
    private fun save() {
        // Rejects only when both the text and the image path are empty; either one alone is enough
        // to post.
        if (TextUtils.isEmpty(findViewById<EditText>(R.id.content).text.toString()) && TextUtils.isEmpty(uploadFilePath)) {
            XToast.info("请添加内容或图片!")
            return
        }
        // The user cannot cancel this dialog, so each response handler below has to close it.
        XLoadingDialog.with(this).setMessage(getText(R.string.saving).toString()).setCanceled(false).show()
        addJoke()
    }

    private fun addJoke() {
        val params = RequestParams()
        params.put("content", findViewById<EditText>(R.id.content).text.toString())
        params.put("uid", MyApp.uid)
        // Text-only posts carry no type field; type 1 marks a post that includes a file.
        if (!TextUtils.isEmpty(uploadFilePath)) {
            val file = File(uploadFilePath!!)
            // If putting the File throws FileNotFoundException, the stack trace is printed and the
            // request still goes out.
            try {
                params.put("type", 1)
                params.put("file", file)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }
        }
        Http.post(MyApp.url + "joke/save", params, object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, responseBody: JSONObject?) {
                // The file at uploadFilePath is deleted only after the server accepts the post. On
                // failure it stays for another try. A GIF is the user's own picked file and stays.
                if (!TextUtils.isEmpty(uploadFilePath) && !uploadFilePath!!.endsWith(".gif")) {
                    val file = File(uploadFilePath!!)
                    if (file.exists()) {
                        file.delete()
                    }
                }
                XToast.success("发表成功!")
                XLog.e(responseBody.toString())
                XLoadingDialog.with(this@AddActivity).cancel()
                finish()
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, error: Throwable, responseBody: JSONObject?) {
                XToast.error("发表失败, 请稍后重试!")
                XLoadingDialog.with(this@AddActivity).cancel()
            }
            // Sends failures with a string body to the JSON overload with a null body, so both
            // cases show the same toast and close the dialog.
            override fun onFailure(statusCode: Int, headers: Array<Header>?, responseBody: String?, error: Throwable) =
                    onFailure(statusCode, headers, error, null as JSONObject?)
        })
    }

    private fun selectImg() {
        val photoPickerIntent = PhotoPickerIntent(this)
        // Only one photo can be picked, which is why onActivityResult reads just index 0.
        photoPickerIntent.setPhotoCount(1)
        photoPickerIntent.setShowCamera(true)
        photoPickerIntent.setShowGif(true)
        startActivityForResult(photoPickerIntent, REQUEST_CODE)
    }

    private fun showTips() {
        // The tip shows while not_know is unset or true. Tapping the action writes false and
        // commits it, so the tip stops appearing.
        if (MyApp.preferences!!.getBoolean("not_know", true)) {
            Snackbar.make(toolbar!!, "点击保存下的空白框即可添加图片", Snackbar.LENGTH_LONG).setAction("知道了",
                {
                    MyApp.pe!!.putBoolean("not_know", false)
                    MyApp.pe!!.commit()
                }).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE) {
            if (data != null) {
                val photos = data.getStringArrayListExtra("SELECTED_PHOTOS")
                val path = photos!![0]
                // Takes the text after the last dot, so "a.b.gif" gives "gif". A path with no dot
                // yields the whole path, because lastIndexOf returns -1 and the substring then
                // starts at 0.
                val fileType = path.substring(path.lastIndexOf(".") + 1)
                // A GIF is displayed with animation decoding on and uploaded as picked. Other
                // images go through Image.save, and the returned path is both displayed and
                // uploaded.
                if (fileType == "gif") {
                    findViewById<SketchImageView>(R.id.image).options.setDecodeGifImage(true)
                    findViewById<SketchImageView>(R.id.image).setShowGifFlagEnabled(R.drawable.ic_gif)
                    findViewById<SketchImageView>(R.id.image).displayImage(path)
                    uploadFilePath = path
                } else {
                    uploadFilePath = Image.save(path)
                    findViewById<SketchImageView>(R.id.image).displayImage(uploadFilePath!!)
                }
            }
        }
    }

    companion object {
        /**
         * Matched in onActivityResult to recognise the picker's result.
         */
        private var REQUEST_CODE = 100
    }

}
