/*
 * Acts as the launch screen: it asks for storage, phone-state and coarse-location permissions
 * first and does nothing else until they are granted. Once granted, it makes sure the app
 * directory and SQLite file exist, copies every row of the published table into MyApp.published
 * and closes the database. It then requests a splash ad, with this activity as the ad listener.
 * Dismissal, a no-ad report or an exception while building the ad all go through jump to
 * MainActivity, while a denial only logs and shows the permission tips dialog.
 */
package com.leo.jokes

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import com.leo.MyApp
import com.qq.e.ads.splash.SplashAD
import com.qq.e.ads.splash.SplashADListener
import com.qq.e.comm.util.AdError
import com.youth.xframe.base.XActivity
import com.youth.xframe.utils.log.XLog
import com.youth.xframe.utils.permission.XPermission
import java.io.File

class SplashActivity : XActivity(), SplashADListener {

    override fun getLayoutId(): Int {
        return R.layout.activity_splash
    }

    private val SKIP_TEXT = "点击跳过 %d"
    override fun initView() {

    }

    override fun onADExposure() {
        XLog.e("")
    }

    /**
     * Opened by initFile and closed in onPermissionGranted, so initFile must run before the query
     * or the db!! dereference throws.
     */
    private var db: SQLiteDatabase? = null
    override fun onADDismissed() {
        jump()
    }

    override fun onNoAD(error: AdError?) {
        XLog.e("没有广告:${error?.errorMsg}")
        jump()
    }

    override fun onADClicked() {}

    override fun onADPresent() {}

    override fun onADTick(millisUntilFinished: Long) {
        // Rounds the remaining time to whole seconds: 4600 ms becomes 4.6f, which rounds to 5 and
        // shows "点击跳过 5".
        findViewById<Button>(R.id.jump).setText(String.format(SKIP_TEXT, Math.round(millisUntilFinished / 1000f)))
    }

    private fun fetchSplashAD(activity: Activity, adContainer: ViewGroup, skipContainer: View,
                              appId: String, posId: String, adListener: SplashADListener, fetchDelay: Int) {
        try {
            // The instance is not kept; the fetch result comes back only through this activity's
            // listener callbacks.
            SplashAD(activity, adContainer, skipContainer, appId, posId, adListener, fetchDelay)
        } catch (e: Exception) {
            XLog.e(e.message)
            jump()
        }
    }

    /**
     * Finishing here keeps the splash screen off the back stack once MainActivity opens.
     */
    fun jump() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun initData(savedInstanceState: Bundle?) {

        // Request code 100 identifies this permission request; the listener below receives the
        // outcome.
        val needPermissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION)

        XPermission.requestPermissions(this, 100, needPermissions, object : XPermission.OnPermissionListener {

            override fun onPermissionGranted() {
                initFile()
                val cursor = db!!.rawQuery("select jid,type from published", null)
                while (cursor.moveToNext()) {
                    MyApp.published.put(cursor.getInt(0), cursor.getInt(1))
                }
                cursor.close()
                // The database is closed as soon as the published rows are loaded; later database
                // work has to reopen it.
                db!!.close()
                try {
                    val adContainer = findViewById<RelativeLayout>(R.id.ads)
                    val skipView = findViewById<Button>(R.id.jump)

                    // A fetch delay of 0 is passed through unchanged to the SplashAD constructor.
                    fetchSplashAD(this@SplashActivity, adContainer, skipView, MyApp.adQqAppId, MyApp.adQqSplashId, this@SplashActivity, 0)
                } catch (e: Exception) {
                    XLog.e(e.message)
                    e.printStackTrace()
                }
            }

            override fun onPermissionDenied() {
                XLog.e("拒绝了...")
                XPermission.showTipsDialog(this@SplashActivity)
            }
        })



    }

    private fun initFile() {
        var dir = File(MyApp.path)
        var cacheDir = File(MyApp.path + "cache")
        // The cache directory is created only together with a new main directory.
        if (!dir.exists()) {
            dir.mkdirs()
            cacheDir.mkdir()
        }

        // The table is created only for a new file; an existing file is opened as is and expected
        // to already hold the published table.
        if (!File(MyApp.dbfile).exists()) {
            db = SQLiteDatabase.openOrCreateDatabase(MyApp.dbfile, null)
            db?.execSQL("PRAGMA auto_vacuum = 1;")
            // The created column defaults to the device's local time, not UTC.
            db?.execSQL("CREATE TABLE published (jid INTEGER,type INTEGER,created TIMESTAMP default (datetime('now', 'localtime')));")
        } else {
            db = SQLiteDatabase.openOrCreateDatabase(MyApp.dbfile, null)
        }
    }
}
