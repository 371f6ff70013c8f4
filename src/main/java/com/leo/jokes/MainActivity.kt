/*
 * Runs the app's main screen: a tabbed pager of joke lists, floating buttons for adding and
 * browsing jokes, and a navigation drawer whose header shows the signed-in user's name and avatar.
 * Login state comes from the shared MyApp fields, and a uid above zero means signed in. Logout
 * clears those fields and the stored preferences, and a "logined" broadcast caught by MyReceiver
 * refreshes the header. Tapping the avatar starts a result chain: the photo picker returns a path,
 * a crop activity writes avatar.jpg, and modifyAvatar uploads that file and stores the returned
 * name.
 */
package com.leo.jokes

import android.app.SearchManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.SearchView
import androidx.core.content.FileProvider
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.flyco.tablayout.SlidingTabLayout
import com.getbase.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.leo.MyApp
import com.leo.utils.Http
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.mikepenz.fontawesome_typeface_library.FontAwesome
import com.mikepenz.iconics.IconicsDrawable
import com.youth.xframe.utils.log.XLog
import com.youth.xframe.widget.XToast

import cz.msebera.android.httpclient.Header

import java.io.File
import java.io.FileNotFoundException

import me.iwf.photopicker.utils.PhotoPickerIntent

import org.json.JSONObject

class MainActivity : BaseActivity() {

    /**
     * Request codes that tell the two results apart in onActivityResult. They must differ, or a
     * crop result would be handled as a picker result.
     */
    private val REQUEST_CODE = 100
    private val REQUEST_CROP_CODE = 200
    var adapter: MyPagerAdapter? = null
    /**
     * The number of titles sets the pager's page count, and each index is passed to
     * JokeFragment.newFragment, so reordering titles changes which fragment each tab shows.
     */
    val mTitles = arrayOf("随机", "热门", "图片", "最新")
    /**
     * Null while no receiver is registered; onResume and onDestroy check it so the same instance
     * is registered and unregistered once.
     */
    private var receiver: MyReceiver? = null
    /**
     * Drawer header views, assigned in initView; logout, the avatar upload and the login broadcast
     * all update the header through these fields.
     */
    private var nickname: TextView? = null
    private var avatar: ImageView? = null
    /**
     * Time of the last back press that showed the exit hint; waitTime is the window in
     * milliseconds in which a second press finishes the activity.
     */
    private var touchTime: Long = 0
    private val waitTime = 2000L

    /**
     * Turns off the base class's back gesture for this screen before the shared init() runs.
     */
    override fun initData(savedInstanceState: Bundle?) {
        setNeedBackGesture(false)
        init()
    }

    /**
     * Binds the search field to JokeListActivity's searchable configuration, so submitted queries
     * are launched there rather than handled here.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        val searchMenuItem = menu.findItem(R.id.search)
        val searchView = searchMenuItem.actionView as SearchView
        if (searchView == null) {
            Log.e("SearchView", "Fail to get Search View.")
            return true
        }
        searchView.setIconifiedByDefault(true)
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val info = searchManager.getSearchableInfo(ComponentName(this@MainActivity, JokeListActivity::class.java))
        // A missing configuration is only logged; the null value is still passed to the view
        // below.
        if (info == null) {
            Log.e("SearchableInfo", "Fail to get search info.")
        }
        searchView.setSearchableInfo(info)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // 点击 home 按钮打开抽屉
        if (item.itemId == android.R.id.home) {
            findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(Gravity.START)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Closes the drawer before running the item's action; returning true marks the item as
     * handled.
     */
    private fun setupDrawerContent(navigationView: NavigationView) {
        //这是 NavigationView 的监听器
        navigationView.setNavigationItemSelectedListener {
            //关闭抽屉
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()
            //具体的menu事件逻辑
            disposeMenuAction(it)
            true
        }
    }

    /**
     * Both list entries open JokeListActivity for the current user, and only the comment entry
     * adds type 2, so the list screen tells them apart by that extra. Signed-out users get a toast
     * and nothing else.
     */
    private fun disposeMenuAction(item: MenuItem) {
        when (item.itemId) {

            R.id.nav_comment -> {
                if (MyApp.uid > 0) {
                    val intent = Intent(applicationContext, JokeListActivity::class.java)
                    intent.putExtra("uid", MyApp.uid)
                    intent.putExtra("type", 2)
                    intent.putExtra("nickname", MyApp.nickname)
                    startActivity(intent)
                } else {
                    XToast.info("先请登录!")
                }
            }
            R.id.nav_public -> {
                if (MyApp.uid > 0) {
                    val intent = Intent(applicationContext, JokeListActivity::class.java)
                    intent.putExtra("uid", MyApp.uid)
                    intent.putExtra("nickname", MyApp.nickname)
                    startActivity(intent)
                } else {
                    XToast.info("先请登录!")
                }

            }
            R.id.nav_about -> {
                XToast.info("幽默笑话,支持的话偶尔帮忙点下广告!")
            }
            R.id.nav_logout -> {
                // commit() writes the cleared preferences synchronously before the in-memory
                // fields are reset, so uid 0 reads as signed out everywhere. The header's name
                // then becomes a login link and the avatar falls back to the default image.
                MyApp.pe!!.clear().commit()
                MyApp.uid = 0
                MyApp.nickname = null
                MyApp.avatar = null
                this@MainActivity.nickname?.text = "登录"
                this@MainActivity.nickname?.setOnClickListener({
                    startActivity(Intent(this@MainActivity, LoginActivity::class.java))
                })
                Glide.with(this@MainActivity).load(R.mipmap.user).crossFade().into(avatar)
                XToast.info("退出成功!")
            }

        }
    }

    override fun initView() {
        val fm = supportFragmentManager
        adapter = MyPagerAdapter(fm)
        // The adapter is set before the tab layout is bound, because the tab layout reads its
        // pages from the pager.
        findViewById<ViewPager>(R.id.viewPager).setAdapter(adapter)

        findViewById<SlidingTabLayout>(R.id.tablayout).setViewPager(findViewById<ViewPager>(R.id.viewPager), mTitles)
        // Keeps one page on each side of the visible one alive.
        findViewById<ViewPager>(R.id.viewPager).setOffscreenPageLimit(1)

        findViewById<FloatingActionButton>(R.id.add).setIconDrawable(IconicsDrawable(this).icon(FontAwesome.Icon.faw_commenting_o).color(Color.WHITE))
        findViewById<FloatingActionButton>(R.id.add).setOnClickListener {
            // Adding a joke needs a signed-in user; otherwise the login screen opens instead.
            if (MyApp.uid > 0) {
                startActivity(Intent(this, AddActivity::class.java))
            } else {
                startActivity(Intent(this, LoginActivity::class.java))
            }
        }
        findViewById<FloatingActionButton>(R.id.history).setIconDrawable(IconicsDrawable(this).icon(FontAwesome.Icon.faw_calendar).color(Color.WHITE))
        findViewById<FloatingActionButton>(R.id.history).setOnClickListener {
            startActivity(Intent(this, HistoryActivity::class.java))
        }
        findViewById<FloatingActionButton>(R.id.jokeold).setIconDrawable(IconicsDrawable(this).icon(FontAwesome.Icon.faw_fire).color(Color.WHITE))
        findViewById<FloatingActionButton>(R.id.jokeold).setOnClickListener {
            startActivity(Intent(this, JokeOldActivity::class.java))
        }

        //抽屉菜单事件
        val navigationView = findViewById<NavigationView>(R.id.navigationView)
        setupDrawerContent(navigationView)
        // Links the drawer to the toolbar's home button. The overrides only call the superclass,
        // and syncState makes the indicator match the drawer's current state.
        val drawerToggle = object : ActionBarDrawerToggle(this, findViewById<DrawerLayout>(R.id.drawerLayout), toolbar, R.string.search_menu_title, R.string.abc_action_bar_home_description) {
            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)
            }

            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
            }

            override fun onDrawerStateChanged(newState: Int) {
                super.onDrawerStateChanged(newState)
            }
        }
        drawerToggle.syncState()
        findViewById<DrawerLayout>(R.id.drawerLayout).setDrawerListener(drawerToggle)

        // Both views are looked up in header view 0, so the drawer layout must keep its name and
        // avatar views there.
        nickname = findViewById<NavigationView>(R.id.navigationView).getHeaderView(0).findViewById<TextView>(R.id.nickname)
        avatar = findViewById<NavigationView>(R.id.navigationView).getHeaderView(0).findViewById<ImageView>(R.id.avatar)
        // Fills the header from the current login. The click-to-login handler on the name is only
        // installed when signed out.
        if (MyApp.uid > 0) {
            nickname?.text = MyApp.nickname
            Glide.with(this).load(MyApp.imageUrl + MyApp.avatar).crossFade().into(avatar)
        } else {
            nickname?.text = getText(R.string.login)
            nickname?.setOnClickListener({
                startActivity(Intent(this, LoginActivity::class.java))
            })
        }
        // When signed in, opens the picker for a single photo with the camera offered; its result
        // comes back under REQUEST_CODE.
        avatar?.setOnClickListener({
            if (MyApp.uid > 0) {
                var photoPickerIntent: PhotoPickerIntent = PhotoPickerIntent(this)
                photoPickerIntent.setPhotoCount(1)
                photoPickerIntent.setShowCamera(true)
                startActivityForResult(photoPickerIntent, REQUEST_CODE)
            } else {
                XToast.info("请先登录!")
                startActivity(Intent(this, LoginActivity::class.java))
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK continues, so a cancelled picker or crop does nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE) {
                if (data != null) {
                    val photos = data.getStringArrayListExtra("SELECTED_PHOTOS")
                    val path = photos!!.get(0)
                    // Takes the text after the last dot, e.g. "/sdcard/a.b/cat.gif" gives "gif".
                    // The match is case-sensitive, so "GIF" goes on to cropping; with no dot at
                    // all, lastIndexOf gives -1 and the whole path is used.
                    val ext = path.substring(path.lastIndexOf(".") + 1)
                    if (ext == "gif") {
                        XToast.info("以后会支持gif,谢谢!")
                    } else {
                        val intent = Intent()
                        // Asks for a square 1:1 crop scaled to 200 by 200 pixels. The result is
                        // written to the output URI instead of being returned as intent data.
                        intent.action = "com.android.camera.action.CROP"
                        // Both URIs are built from the FileProvider authority packageName +
                        // ".fileprovider", which has to match the provider declared for the app.
                        val uri = FileProvider.getUriForFile(this, applicationContext.packageName + ".fileprovider", File(path))
                        intent.setDataAndType(uri, "image/*")
                        intent.putExtra("crop", true)
                        intent.putExtra("scale", true)
                        intent.putExtra("aspectX", 1)
                        intent.putExtra("aspectY", 1)
                        intent.putExtra("outputX", 200)
                        intent.putExtra("outputY", 200)
                        intent.putExtra("noFaceDetection", true)
                        intent.putExtra("return-data", false)
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        val uri2 = FileProvider.getUriForFile(this, applicationContext.packageName + ".fileprovider", File(MyApp.path + "avatar.jpg"))
                        // The crop app is chosen at run time, so write access to the output URI is
                        // granted to every activity that can handle this intent. The read flags
                        // added to the intent cover its data URI, the picked photo.
                        val resInfoList = this.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                        for (resolveInfo in resInfoList) {
                            val packageName = resolveInfo.activityInfo.packageName
                            this.grantUriPermission(packageName, uri2, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        }
                        this.grantUriPermission(applicationContext.packageName, uri2, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        this.grantUriPermission(applicationContext.packageName, uri2, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        intent.putExtra("output", uri2)
                        startActivityForResult(intent, REQUEST_CROP_CODE)
                    }
                }
            } else if (requestCode == REQUEST_CROP_CODE) {
                // The upload reads the fixed path the crop was told to write to; the returned
                // intent is not read.
                modifyAvatar(MyApp.path + "avatar.jpg")
            }
        }
    }

    private fun modifyAvatar(picPath: String) {
        // Sends a multipart request with the user id and the file. If the file is missing, the
        // exception is printed and the request still goes out without the file part.
        var params = RequestParams()
        params.put("id", MyApp.uid)
        val file = File(picPath)
        try {
            params.put("file", file)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
        Http.post(MyApp.url + "user/avatar", params, object : JsonHttpResponseHandler() {
            override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) {
                // The response's "data" string is the new avatar name. It is saved to preferences
                // and MyApp, then loaded by prefixing imageUrl.
                XLog.i(response!!.toString())
                MyApp.pe?.putString("avatar", response.getString("data"))
                MyApp.pe?.commit()
                MyApp.avatar = response.getString("data")
                Glide.with(this@MainActivity).load(MyApp.imageUrl + MyApp.avatar).crossFade().into(avatar)
                XToast.info("头像修改成功!")
            }

            override fun onFailure(statusCode: Int, headers: Array<Header>?, response: String?, e: Throwable) {
                XLog.e(e.message)
                XLog.e(response)
                XToast.error("头像修改失败, 请稍后再试!")
            }
            // Routes a failure with a JSON body to the string overload with a null body, so both
            // kinds of failure are logged and show the same toast.
            override fun onFailure(statusCode: Int, headers: Array<Header>?, e: Throwable, response: JSONObject?) =
                    onFailure(statusCode, headers, null as String?, e)

        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters only what was registered, then clears the field so a later onResume
        // registers a fresh receiver.
        if (receiver != null) {
            unregisterReceiver(receiver)
        }
        receiver = null
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter("logined")
        // One receiver instance is registered once, so onDestroy unregisters the same object that
        // was registered.
        if (receiver == null) {
            receiver = MyReceiver()
            registerReceiver(receiver, filter)
        }
    }

    /**
     * Builds one JokeFragment per tab title, created from its position whenever the adapter needs
     * that page.
     */
    inner class MyPagerAdapter : FragmentStatePagerAdapter {
        constructor(fm: FragmentManager) : super(fm)
        override fun getCount(): Int {
            return mTitles.size
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        }

        override fun getItem(position: Int): Fragment {
            return JokeFragment.newFragment(position)
        }

        override fun getPageTitle(position: Int): CharSequence {
            return mTitles[position]
        }
    }

    override fun onBackPressed() {
        // For example, presses at 0 ms and 1500 ms: the first shows the hint and stores 0, and the
        // second is 1500 < 2000, so the activity finishes. A press at 2500 ms would show the hint
        // again. Because touchTime starts at 0, the first press always shows the hint.
        val now = System.currentTimeMillis()
        if (now - touchTime >= waitTime) {
            XToast.info("再按一次退出")
            touchTime = now
        } else {
            finish()
        }
    }

    inner class MyReceiver : BroadcastReceiver() {
        /**
         * Reads the new name and avatar from MyApp, so those fields must already be set when the
         * "logined" broadcast arrives.
         */
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "logined") {
                nickname?.text = MyApp.nickname
                // The name no longer leads to the login screen.
                nickname?.setOnClickListener(null)
                Glide.with(this@MainActivity).load(MyApp.imageUrl + MyApp.avatar).crossFade().into(avatar)
            }
        }
    }

    /**
     * The base activity inflates this layout, and every findViewById call here depends on the IDs
     * it contains.
     */
    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }
}
