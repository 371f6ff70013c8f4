/*
 * Shows one picture, named by the "pic" extra and loaded from MyApp.imageUrl, in a zoomable
 * SketchImageView that can decode GIFs. The download button fetches the same URL as raw bytes
 * through Http.download and writes them to a "joke" folder under external storage. A modal loading
 * dialog stays up until success, failure or a write error closes it. After a successful write, a
 * media-scanner broadcast asks the system to index the new file.
 */
package com.leo.jokes

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.widget.ImageView
import android.widget.LinearLayout
import com.beardedhen.androidbootstrap.BootstrapButton
import com.leo.MyApp
import com.leo.utils.Http
import com.loopj.android.http.BinaryHttpResponseHandler
import com.youth.xframe.utils.log.XLog
import com.youth.xframe.widget.XLoadingDialog
import com.youth.xframe.widget.XToast
import cz.msebera.android.httpclient.Header
import java.io.File
import java.io.FileOutputStream
import me.panpf.sketch.SketchImageView

class ViewerActivity : BaseActivity() {

    override fun initView() {
        setNeedBackGesture(false)
        // Stored so that download can rebuild the same URL and take the file name from it.
        pic = intent.getStringExtra("pic")
        image = findViewById<SketchImageView>(R.id.image)
        image!!.isShowDownloadProgressEnabled = true
        image!!.options.setDecodeGifImage(true)
        image!!.setShowGifFlagEnabled(R.drawable.ic_gif)
        image!!.displayImage(MyApp.imageUrl + pic)
        image!!.isZoomEnabled = true
        // Read mode with FIT_XY scaling is set, and the picture is turned 90 degrees as soon as it
        // is shown.
        image!!.zoomer!!.isReadMode = true
        image!!.zoomer!!.setScaleType(ImageView.ScaleType.FIT_XY)
        image!!.zoomer!!.rotateTo(90)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_viewer;
    }

    override fun initData(savedInstanceState: Bundle?) {
        init()
        val download = findViewById<BootstrapButton>(R.id.btn_download)

        download.setOnClickListener {
            download()
        }
    }

    /**
     * Set in initView; it stays null until then.
     */
    internal var image: SketchImageView? = null

    private var pic: String? = null
    fun download() {
        // The dialog cannot be cancelled by the user, so each handler path below must dismiss it
        // itself.
        XLoadingDialog.with(this)
                .setCanceled(false)
                .setOrientation(LinearLayout.HORIZONTAL)
                .setBackgroundColor(Color.parseColor("#aa000000"))
                .setMessageColor(Color.WHITE)
                .setMessage("正在下载...")
                .show()
        // Replies whose content type is not in this list are rejected by the handler and go to
        // onFailure.
        Http.download(MyApp.imageUrl + pic, object : BinaryHttpResponseHandler(arrayOf("image/png", "image/jpeg", "image/gif", "application/octet-stream")) {
            override fun onSuccess(statusCode: Int, headers: Array<Header?>, binaryData: ByteArray) {
                val SDCardRoot = Environment.getExternalStorageDirectory()
                var fos: FileOutputStream? = null
                val directory = File(SDCardRoot, "joke")
                if (!directory.exists()) {
                    directory.mkdir()
                }
                // Last non-empty path segment of the picture path
                val parts = pic!!.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val filename = parts[parts.size - 1]
                val file = File(directory, filename)
                try {
                    // A file with the same name is deleted first, so a repeated download replaces
                    // the old copy.
                    if (file.exists()) {
                        file.delete()
                    }
                    file.createNewFile()
                    fos = FileOutputStream(file)
                    fos.write(binaryData)
                    fos.flush()
                    fos.close()
                    XLoadingDialog.with(this@ViewerActivity).dismiss()
                    XToast.info("文件已经下载到图库！\n路径:"+file.absoluteFile)
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Nothing was saved: the dialog closes and no scan is asked for.
                    XLoadingDialog.with(this@ViewerActivity).dismiss()
                    return
                } finally {
                    // On success the stream is already closed; closing a FileOutputStream a second
                    // time does nothing.
                    fos?.close()
                }

                // Reached only after a successful write, so the gallery is asked to index a file
                // that exists.
                val scanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                scanIntent.data = Uri.fromFile(file)
                sendBroadcast(scanIntent)
            }

            // A failed download only logs the error and closes the dialog; the user gets no toast.
            override fun onFailure(statusCode: Int, headers: Array<Header?>?, binaryData: ByteArray?, error: Throwable?) {
                XLog.e(error?.message)
                XLoadingDialog.with(this@ViewerActivity).dismiss()
            }
        })
    }

}
