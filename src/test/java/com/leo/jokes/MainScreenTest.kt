/*
 * Robolectric tests that seed users and jokes on the test server, start the app, and check
 * MainActivity's tab lists, paging, ad rows, back press, logout, about and the right fling. The
 * helpers turn a tab index, a list and an activity into what the assertions read: tab selects a
 * page and returns its list, shown reads the laid-out joke texts, and fling sends a swipe. MyApp's
 * static fields such as pageSize, url, uid and nickname are shared by every test, so a test that
 * changes one affects the tests after it.
 */
package com.leo.jokes

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.os.SystemClock
import android.preference.PreferenceManager
import android.view.MotionEvent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.navigation.NavigationView
import com.leo.MyApp
import com.qq.e.ads.nativ.NativeExpressAD
import com.qq.e.ads.nativ.NativeExpressADView
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Start, the main screen's tabs and paging, logout and about, the back gesture. */
@Config(qualifiers = "h3000dp")
class MainScreenTest : AppTest() {
    /**
     * The Robolectric application, used for permission shadows and for building intents.
     */
    val app = RuntimeEnvironment.getApplication()

    /**
     * pageSize is static on MyApp, so the lower value set in
     * pagesLoadToAShortPageAndPullRefreshesFromTheStart would otherwise reach later tests; 10 is
     * the value put back.
     */
    @After
    fun resetPageSize() { MyApp.pageSize = 10 }

    /**
     * Uploads a one-byte picture with type 1 and returns the new joke's id from data.id. In
     * eachTabListsJokesByItsPos this is the only type-1 joke, which is why tab 2 shows just j3.
     */
    fun postPic(uid: Int, content: String) = upload("joke/save", byteArrayOf(1), "uid" to uid, "content" to content, "type" to 1).getJSONObject("data").getIntValue("id")

    /**
     * Makes page i current, then asks the pager adapter for that page's JokeFragment through
     * instantiateItem and returns its list. The fragment's view must already exist, or view!!
     * throws.
     */
    fun tab(main: MainActivity, i: Int): RecyclerView {
        val vp = main.findViewById<ViewPager>(R.id.viewPager)
        vp.currentItem = i
        return (main.adapter!!.instantiateItem(vp, i) as JokeFragment).view!!.findViewById(R.id.recyclerView)
    }

    /**
     * Reads only children that are laid out, in child order. Rows without a content TextView, such
     * as ad rows, are dropped by mapNotNull, so the size can be lower than the adapter's
     * itemCount.
     */
    fun shown(l: RecyclerView) = (0 until l.childCount).mapNotNull { l.getChildAt(it).findViewById<TextView>(R.id.content)?.text?.toString() }

    /**
     * Sends down, move and up 20 ms apart at y 300 with x at 20, 220 and 420. That is a 400-pixel
     * swipe to the right in 40 ms.
     */
    fun fling(a: Activity) {
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).forEachIndexed { i, e ->
            a.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, e, 20f + i * 200, 300f, 0))
        }
    }

    @Test
    fun startMakesTheDatabaseAndReloadsStoredVotes() {
        start()
        assertTrue(File(MyApp.path).isDirectory)
        assertTrue(MyApp.published.isEmpty())
        // Writes a vote row (jid 7, type 1) straight into the published table, then empties the
        // in-memory map. Only reading the database on the second start can then give {7=1}.
        SQLiteDatabase.openDatabase(MyApp.dbfile, null, 0).use { it.execSQL("insert into published(jid,type) values(?,?)", arrayOf(7, 1)) }
        MyApp.published.clear()
        start()
        assertEquals(mapOf(7 to 1), MyApp.published)
    }

    @Test
    fun deniedPermissionShowsTipsAndStays() {
        // Denying READ_PHONE_STATE makes the splash request it, and lastRequestedPermission holds
        // that request.
        shadowOf(app).denyPermissions("android.permission.READ_PHONE_STATE")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val asked = shadowOf(splash).lastRequestedPermission
        // Drops activities started during setup, so the null check below sees only what follows
        // the denied answer.
        shadowOf(splash).clearNextStartedActivities()
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertNull(shadowOf(splash).nextStartedActivity)
        assertFalse(splash.isFinishing)
    }

    @Test
    fun eachTabListsJokesByItsPos() {
        val uid = register("小明")
        val j1 = post(uid, "j1")
        val j2 = post(uid, "j2")
        postPic(uid, "j3")
        post(uid, "j4")
        api("joke/like", "id" to j1)
        repeat(2) { api("joke/like", "id" to j2) }
        val main = start()
        // Tab 0 is compared as a set because its order is not checked. Tab 1 puts j2 (two likes)
        // before j1 (one like), then j4 before j3 with no likes. Tab 2 holds only the picture
        // joke. Tab 3 lists newest first.
        listOf(setOf("j1", "j2", "j3", "j4"), listOf("j2", "j1", "j4", "j3"), listOf("j3"), listOf("j4", "j3", "j2", "j1")).forEachIndexed { i, want ->
            val l = tab(main, i)
            waitFor { shown(l).isNotEmpty() }
            assertEquals(want, if (want is Set) shown(l).toSet() else shown(l))
        }
        // A second MainActivity is left on page 2 and then recreated. Page 2's list must load
        // again after recreation and still show only j3.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup()
        again.get().findViewById<ViewPager>(R.id.viewPager).currentItem = 2
        val l = tab(again.recreate().get(), 2)
        waitFor { shown(l).isNotEmpty() }
        assertEquals(listOf("j3"), shown(l))
    }

    @Test
    fun adsGoAmongTheJokesWithoutSkippingAnyOrRunningOut() {
        val uid = register("小明")
        (1..5).forEach { post(uid, "j$it") }
        val main = start()
        val tab = tab(main, 3)
        val mine = open(Intent(app, JokeListActivity::class.java).putExtra("uid", uid)) as JokeListActivity
        // Pairs each ad listener, the tab's fragment and the user's JokeListActivity, with its own
        // list, so the same ad sequence runs on both screens.
        val lists = listOf<Pair<NativeExpressAD.NativeExpressADListener, RecyclerView>>(
                main.adapter!!.instantiateItem(main.findViewById(R.id.viewPager), 3) as JokeFragment to tab, mine to mine.findViewById(R.id.recyclerView))
        for ((ads, l) in lists) {
            waitFor { shown(l).size == 5 }
            // Hands ten ad views to the listener once the first page of five jokes is shown.
            ads.onADLoaded(MutableList(10) { NativeExpressADView(main) })
            // A page of five takes one ad: nine pages leave one ad.
            repeat(9) { pull(l) }
        }
        (6..15).forEach { post(uid, "j$it") }
        for ((ads, l) in lists) {
            pull(l)
            waitFor { shown(l).size == 15 }
            // All 15 jokes appear newest first, so placing ads skipped none.
            assertEquals((15 downTo 1).map { "j$it" }, shown(l))
            ads.onADLoaded(mutableListOf(NativeExpressADView(main)))
            // shown() sees 15 texts while the adapter holds 16 items, so one extra row sits among
            // the jokes after the single new ad arrives.
            assertEquals(16, l.adapter!!.itemCount)
        }
    }

    @Test
    fun pagesLoadToAShortPageAndPullRefreshesFromTheStart() {
        // With two per page, five jokes load as pages of 2, 2 and 1. The short last page ends the
        // loading.
        MyApp.pageSize = 2
        val uid = register("小明")
        (1..5).forEach { post(uid, "j$it") }
        val l = tab(start(), 3)
        waitFor { shown(l).size == 5 }
        assertEquals(listOf("j5", "j4", "j3", "j2", "j1"), shown(l))
        // An itemCount of 5 means the adapter holds only the five jokes and no extra rows.
        assertEquals(5, l.adapter!!.itemCount)
        post(uid, "j6")
        // The pull starts again from the first page, so the new j6 comes first and nothing is
        // duplicated.
        pull(l)
        waitFor { shown(l).size == 6 }
        assertEquals(listOf("j6", "j5", "j4", "j3", "j2", "j1"), shown(l))
    }

    @Test
    fun failedLoadShowsTheErrorToast() {
        // Points the app at a path of the test server that fails, so the first load reports the
        // error toast.
        MyApp.url = server.url() + "down/"
        start()
        waitFor { ShadowToast.getTextOfLatestToast() == "加载出现问题,请重试" }
    }

    @Test
    fun backTwiceWithinTwoSecondsFinishes() {
        val main = start()
        // The two presses come with no wait between them, so the second falls well within the two
        // seconds.
        main.onBackPressed()
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun logoutClearsTheSessionAndAboutShowsItsToast() {
        val uid = register("小明")
        // commit, not apply, writes the session before start() runs. The same values are set on
        // MyApp directly.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("uid", uid).putString("nickname", "小明").commit()
        MyApp.uid = uid
        MyApp.nickname = "小明"
        val main = start()
        val nav = main.findViewById<NavigationView>(R.id.navigationView)
        val name = nav.getHeaderView(0).findViewById<TextView>(R.id.nickname)
        assertEquals("小明", name.text.toString())
        nav.menu.performIdentifierAction(R.id.nav_logout, 0)
        // Logout must remove uid from preferences, reset MyApp.uid to 0 and nickname to null, and
        // put the login label back in the drawer header.
        assertFalse(MyApp.preferences!!.contains("uid"))
        assertEquals(0, MyApp.uid)
        assertNull(MyApp.nickname)
        assertEquals("登录", name.text.toString())
        // Once logged out, tapping the header name starts LoginActivity.
        name.performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        nav.menu.performIdentifierAction(R.id.nav_about, 0)
        assertEquals("幽默笑话,支持的话偶尔帮忙点下广告!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun flingRightClosesAScreenButNotMainOrViewer() {
        // LoginActivity closes on the right fling, while MainActivity and ViewerActivity (given a
        // pic extra) stay open.
        val login = open(Intent(app, LoginActivity::class.java))
        fling(login)
        assertTrue(login.isFinishing)
        val main = start()
        fling(main)
        assertFalse(main.isFinishing)
        val viewer = open(Intent(app, ViewerActivity::class.java).putExtra("pic", "p.jpg"))
        fling(viewer)
        assertFalse(viewer.isFinishing)
    }
}
