/*
 * Initializes the app's libraries once at process start and keeps global state in the companion
 * object, which other classes read directly. onCreate registers the icon sets, sets up XFrame with
 * a logger and an OKHttpEngine-backed HTTP layer, and then loads the saved uid, nickname and
 * avatar from the default SharedPreferences. The fields `c`, `preferences` and `pe` are only
 * assigned in onCreate, so they stay null until it runs.
 */
package com.leo

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Environment
import android.preference.PreferenceManager

import com.beardedhen.androidbootstrap.TypefaceProvider
import com.leo.utils.OKHttpEngine
import com.youth.xframe.XFrame

import java.io.File

class MyApp : Application() {

    override fun onCreate() {
        super.onCreate()
        TypefaceProvider.registerDefaultIconSets()
        XFrame.init(this)
        val logger = XFrame.initXLog().setTag("joke").setShowThreadInfo(true)
        logger.setDebug(false)
        XFrame.initXHttp(OKHttpEngine())
        c = applicationContext
        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // One shared editor is kept, so any caller writing through `pe` shares its pending edits
        // with other callers.
        pe = preferences?.edit()
        // A uid of 0 is what the code reads when no uid has been saved.
        uid = preferences?.getInt("uid", 0)!!
        nickname = preferences?.getString("nickname", "")
        avatar = preferences?.getString("avatar", "")
    }

    companion object {
        /**
         * These Font Awesome icon names are passed to `BootstrapText.Builder.addFontAwesomeIcon`,
         * for example by `CommentAdapter.getBtt`.
         */
        val comment = "fa-commenting-o"
        val like = "fa-thumbs-o-up"
        val low = "fa-thumbs-o-down"
        val share = "fa-share-square-o"

        var url = "http://jokes-api.example/api/"
        var imageUrl = "http://jokes-api.example/files/"
        private const val MI_APP_KEY = "fake_app_key"
        private const val MI_APP_TOKEN = "fake_app_token"

        /**
         * 全局Context,可用于全局方法使用
         */
        var c: Context? = null
        var preferences: SharedPreferences? = null
        var pe: SharedPreferences.Editor? = null
        var uid: Int = 0
        var logined:Boolean = false
        var nickname: String? = null
        var avatar: String? = null
        /**
         * This path is built once, when the companion object is first loaded, and `dbfile` is
         * derived from it at that same moment.
         */
        var path: String = (Environment.getExternalStorageDirectory().absolutePath
                + File.separator + ".joke" + File.separator)
        var dbfile: String = path + "joke.jpg"
        var pageSize: Int = 10
        var published: MutableMap<Int, Int> = HashMap()
        var adQqAppId = "YOUR_QQ_AD_APP_ID"
        var adQqSplashId = "YOUR_QQ_AD_SPLASH_ID"
        var adQqOriginId = "YOUR_QQ_AD_ORIGIN_ID"
        var adQqBannerId = "YOUR_QQ_AD_BANNER_ID"

    }
}
