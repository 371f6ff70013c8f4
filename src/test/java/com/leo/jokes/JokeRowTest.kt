/*
 * Robolectric tests of joke rows, the joke screen, search and the drawer's own-joke lists. Each
 * test seeds the server through AppTest's direct calls, then drives the real activities. setUp
 * registers one user and posts one joke, keeping uid and id for the assertions; list waits until a
 * row with a like button is laid out, and row returns its first child. Votes are checked on the
 * button text, on the server, and in MyApp.published and its SQLite table, which must also lock
 * the row's like and low buttons. ShadowSearch lets the search view find the app's searchable
 * configuration.
 */
package com.leo.jokes

import android.app.Activity
import android.app.SearchManager
import android.app.SearchableInfo
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.beardedhen.androidbootstrap.AwesomeTextView
import com.beardedhen.androidbootstrap.api.defaults.DefaultBootstrapBrand.DANGER
import com.beardedhen.androidbootstrap.api.defaults.DefaultBootstrapBrand.REGULAR
import com.leo.MyApp
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/** Jobs 3-6: a joke row, a joke and its comments, search, my jokes. */
class JokeRowTest : AppTest() {
    /** Android's SearchManager reads the searchable meta-data; Robolectric's gives null. */
    @Implements(SearchManager::class)
    class ShadowSearch {
        @Implementation
        fun getSearchableInfo(c: ComponentName): SearchableInfo {
            val app = RuntimeEnvironment.getApplication()
            // Loads the XML resource named by the component's android.app.searchable meta-data and
            // moves the parser forward to the searchable tag, so the constructor starts reading
            // there.
            val xml = app.resources.getXml(app.packageManager.getActivityInfo(c, PackageManager.GET_META_DATA).metaData.getInt("android.app.searchable"))
            while (xml.name != "searchable") xml.next()
            // The constructor is not public, so it is reached by reflection.
            return SearchableInfo::class.java.getDeclaredConstructor(Context::class.java, AttributeSet::class.java, ComponentName::class.java)
                    .apply { isAccessible = true }.newInstance(app, xml, c)
        }
    }

    /**
     * Three bytes, not a real image; the picture tests only compare bytes.
     */
    val png = byteArrayOf(1, 2, 3)
    var uid = 0
    var id = 0

    /**
     * Posts a joke with this picture as type 1 and returns the pic path the server stored.
     */
    fun postPic(content: String) = upload("joke/save", png, "uid" to uid, "content" to content, "type" to 1).getJSONObject("data").getString("pic")

    fun setUp(text: String = "猫的笑话") {
        uid = register("小明")
        id = post(uid, text)
    }

    fun list(a: Activity): RecyclerView {
        val l = a.findViewById<RecyclerView>(R.id.recyclerView)
        // Rows arrive from a request, so this waits until one has a like button.
        waitFor { l.findViewById<View>(R.id.like) != null }
        return l
    }

    fun row(a: Activity) = list(a).getChildAt(0)
    fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    fun click(v: View, id: Int) = v.findViewById<View>(id).performClick()
    fun joke() = api("joke/get", "id" to id).getJSONObject("data")
    /**
     * A voted row has both its like and low buttons made unclickable.
     */
    fun locked(r: View) = !r.findViewById<View>(R.id.like).isClickable && !r.findViewById<View>(R.id.low).isClickable
    fun shown(l: RecyclerView) = (0 until l.childCount).mapNotNull { l.getChildAt(it).findViewById<TextView>(R.id.content)?.text?.toString() }
    fun next(a: Activity) = shadowOf(a).nextStartedActivity

    @Test
    fun likeCountsIsStoredAndLocksTheRowAlsoWhenBoundAgain() {
        setUp()
        val main = start()
        val r = row(main)
        click(r, R.id.like)
        waitFor { text(r, R.id.like).endsWith(" 1") }
        assertEquals(1, joke().getIntValue("like"))
        // published maps a joke id to a vote type: 1 after a like here, and 0 after a low in the
        // next test.
        assertEquals(mapOf(id to 1), MyApp.published)
        // The vote must also appear as exactly one row in the published table of the database at
        // MyApp.dbfile.
        SQLiteDatabase.openOrCreateDatabase(MyApp.dbfile, null).use { db ->
            db.rawQuery("select jid,type from published", null).use { assertTrue(it.moveToNext() && it.getInt(0) == id && it.getInt(1) == 1 && !it.moveToNext()) }
        }
        assertTrue(locked(r))
        // Rebinding must keep the row locked, so the lock has to come from published and not only
        // from the clicked view.
        list(main).adapter!!.notifyDataSetChanged()
        waitFor { !list(main).isLayoutRequested }
        assertTrue(locked(row(main)))
    }

    @Test
    fun lowCountsAndLocksTheRowAfterARestart() {
        setUp()
        val r = row(start())
        click(r, R.id.low)
        waitFor { text(r, R.id.low).endsWith(" 1") }
        assertEquals(1, joke().getIntValue("low"))
        // Clearing the in-memory map and starting again shows that the lock is read back from the
        // database.
        MyApp.published.clear()
        assertTrue(locked(row(start())))
        assertEquals(mapOf(id to 0), MyApp.published)
    }

    @Test
    fun rowsBoundAgainShowTheirOwnVotesNotTheOnesBefore() {
        setUp()
        // Ten comments make exactly one full page at JokeActivity's limit and fill the list, so
        // the scroll below moves the first one off screen.
        repeat(10) { api("joke/comment", "id" to id, "uid" to uid, "content" to "c$it") }
        val brands = { l: RecyclerView, b: Int -> (0 until l.childCount).mapNotNull { l.getChildAt(it).findViewById<AwesomeTextView>(b)?.bootstrapBrand } }
        val main = start()
        // The title layout opens the author's JokeListActivity.
        click(row(main), R.id.item_title_layout)
        val mine = open(next(main))
        click(row(mine), R.id.low)
        waitFor { text(row(mine), R.id.low).endsWith(" 1") }
        post(uid, "新笑话")
        pull(list(mine))
        waitFor { shown(list(mine)).size == 2 }
        // After the pull the new joke comes first and the voted one second; reused row views must
        // show REGULAR for the new joke and DANGER only for the voted one.
        assertEquals(listOf(REGULAR, DANGER), brands(list(mine), R.id.low))
        // Opens the voted joke's comment screen.
        list(mine).getChildAt(1).performClick()
        val l = list(open(next(mine)))
        click(l.getChildAt(0), R.id.like)
        waitFor { text(l.getChildAt(0), R.id.like).endsWith(" 1") }
        // Scrolling reuses the liked comment's view for other comments, which must not take on its
        // liked brand.
        l.scrollBy(0, 10000)
        settle()
        assertFalse("c0" in shown(l))
        assertEquals(setOf(REGULAR), brands(l, R.id.like).toSet())
    }

    @Test
    fun textRowSharesCopiesAndOpensAuthorAndJoke() {
        setUp()
        val main = start()
        val r = row(main)
        click(r, R.id.share)
        waitFor { text(r, R.id.share).endsWith(" 1") }
        assertEquals(1, joke().getIntValue("share"))
        // The share intent is a chooser whose EXTRA_INTENT carries the joke text.
        val send = next(main).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("猫的笑话", send.getStringExtra(Intent.EXTRA_TEXT))
        click(r, R.id.itemMore)
        assertEquals("猫的笑话", (main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        click(r, R.id.item_title_layout)
        var i = next(main)
        assertEquals(JokeListActivity::class.java.name to uid, i.component!!.className to i.getIntExtra("uid", 0))
        // Both the comment button and the row open JokeActivity for this joke; only the comment
        // button sets the comment extra.
        for (v in listOf(r.findViewById(R.id.comment), r)) {
            v.performClick()
            i = next(main)
            assertEquals(JokeActivity::class.java.name to id, i.component!!.className to i.getIntExtra("id", 0))
            assertEquals(v != r, i.getBooleanExtra("comment", false))
        }
    }

    @Test
    fun pictureRowSharesThePictureOpensTheViewerAndHasNoText() {
        uid = register("小明")
        // A joke with a picture and empty text.
        val pic = postPic("")
        val main = start()
        val r = row(main)
        click(r, R.id.share)
        waitFor { text(r, R.id.share).endsWith(" 1") }
        val send = next(main).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The picture is shared as a stream through the app's FileProvider, and its content must
        // be the uploaded bytes.
        assertEquals("com.leo.jokes.fileprovider", uri.authority)
        assertArrayEquals(png, main.contentResolver.openInputStream(uri)!!.readBytes())
        click(r, R.id.itemMore)
        // With no text to copy, a toast is shown instead.
        assertEquals("没有可复制的内容", ShadowToast.getTextOfLatestToast())
        click(r, R.id.image)
        // The viewer receives the relative pic path as stored.
        assertEquals(pic, next(main).getStringExtra("pic"))
    }

    @Test
    fun likesAndShareLeaveCountsWhenTheServerIsDown() {
        setUp()
        api("joke/comment", "id" to id, "uid" to uid, "content" to "好笑")
        val main = start()
        val r = row(main)
        r.performClick()
        val c = list(open(next(main))).getChildAt(0)
        // The server is stopped after both screens are open, so only the clicks' requests fail.
        server.stop()
        val buttons = listOf(r.findViewById<TextView>(R.id.like), r.findViewById(R.id.share), c.findViewById(R.id.like))
        buttons.forEach { it.performClick() }
        settle()
        // Counts stay at 0 and the buttons stay clickable, so nothing is counted locally before
        // the server answers.
        assertTrue(buttons.all { it.text.endsWith(" 0") && it.isClickable })
        // No share chooser opens when the share request fails.
        assertNull(next(main))
    }

    @Test
    fun jokeScreenShowsTheJokeItsCommentsAndPostsOne() {
        setUp()
        api("joke/comment", "id" to id, "uid" to uid, "content" to "好笑")
        // Logged in, so sending a comment is allowed.
        MyApp.uid = uid
        val main = start()
        row(main).performClick()
        val ja = open(next(main))
        waitFor { text(ja.window.decorView, R.id.content) == "猫的笑话" }
        val l = list(ja)
        click(l.getChildAt(0), R.id.like)
        waitFor { text(l.getChildAt(0), R.id.like).endsWith(" 1") }
        assertFalse(l.getChildAt(0).findViewById<View>(R.id.like).isClickable)
        ja.findViewById<EditText>(R.id.comment_content).setText("真好笑")
        click(ja.window.decorView, R.id.btn_send)
        // After posting, refresh reloads from offset 0, so both comments show in the server's
        // order.
        waitFor { shown(l) == listOf("好笑", "真好笑") }
        // The comment's like must have reached the server.
        assertEquals(1, api("joke/comments", "id" to id).getJSONArray("data").getJSONObject(0).getIntValue("like"))
    }

    @Test
    fun sendingLoggedOutOpensLoginAndEmptyShowsAToast() {
        setUp()
        // Opened directly with only the id extra; MyApp.uid is still 0, so sending opens login.
        val ja = open(Intent(RuntimeEnvironment.getApplication(), JokeActivity::class.java).putExtra("id", id))
        click(ja.window.decorView, R.id.btn_send)
        assertEquals(LoginActivity::class.java.name, next(ja).component!!.className)
        MyApp.uid = uid
        click(ja.window.decorView, R.id.btn_send)
        // Logged in but with an empty field, sending only shows a toast.
        assertEquals("请输入评论内容!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun commentButtonPutsTheCursorInTheCommentField() {
        setUp()
        val main = start()
        val r = row(main)
        for (v in listOf(r.findViewById(R.id.comment), r)) {
            v.performClick()
            // Only the comment-button path leaves the comment field focused.
            assertEquals(v != r, open(next(main)).findViewById<EditText>(R.id.comment_content).isFocused)
        }
    }

    @Test
    @Config(shadows = [ShadowSearch::class])
    fun searchListsTheJokesHoldingTheQuery() {
        setUp()
        post(uid, "狗的笑话")
        val main = start()
        (main.toolbar!!.menu.findItem(R.id.search).actionView as SearchView).setQuery("猫", true)
        // Submitting the query starts an ACTION_SEARCH intent, which opens JokeListActivity.
        val i = next(main)
        assertEquals(Intent.ACTION_SEARCH, i.action)
        val a = open(i) as JokeListActivity
        val l = list(a)
        assertEquals(listOf("猫的笑话"), shown(l))
        assertEquals("搜索-猫", a.supportActionBar!!.subtitle)
    }

    @Test
    fun drawerListsMyJokesAndTheJokesICommentedOn() {
        setUp("我的笑话")
        val other = register("小红")
        val theirs = post(other, "别人的笑话")
        post(other, "没评论的笑话")
        // The user comments on one of the other user's jokes; the third joke stays uncommented.
        api("joke/comment", "id" to theirs, "uid" to uid, "content" to "好笑")
        MyApp.uid = uid
        val main = start()
        // The published item must list only the user's own joke, and the commented item only the
        // joke the user commented on.
        for ((item, want) in listOf(R.id.nav_public to "我的笑话", R.id.nav_comment to "别人的笑话")) {
            main.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(item, 0)
            val l = list(open(next(main)))
            assertEquals(listOf(want), shown(l))
        }
    }

    @Test
    fun drawerAsksALoggedOutUserToLogIn() {
        val main = start()
        for (item in listOf(R.id.nav_public, R.id.nav_comment)) {
            ShadowToast.reset()
            main.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(item, 0)
            // Logged out, each item shows the login toast and starts nothing.
            assertEquals("先请登录!", ShadowToast.getTextOfLatestToast())
            assertNull(next(main))
        }
    }
}
