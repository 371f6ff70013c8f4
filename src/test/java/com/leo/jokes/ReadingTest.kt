/*
 * Tests of the reading screens: the picture viewer and its download, old jokes with their paging,
 * share, copy and types, and today in history with its detail view. The helpers wait for a row to
 * be bound and read trimmed texts. They also read the clipboard and the text a share sends, and
 * click a view to open the activity it started. Loads run in the background, so every check of a
 * list waits with waitFor first.
 */
package com.leo.jokes

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.leo.MyApp
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.MonthDay

/** The reading screens: picture viewer, old jokes and their types, today in history and its detail. */
class ReadingTest : AppTest() {
    /**
     * Returns data.pic, the stored path the viewer adds to MyApp.imageUrl and uses as the
     * download's file name under joke/.
     */
    private fun postPic(uid: Int, png: ByteArray) = upload("joke/save", png, "uid" to uid, "content" to "图", "type" to 1).getJSONObject("data").getString("pic")

    private fun list(a: Activity) = a.findViewById<RecyclerView>(R.id.recyclerView)
    private fun row(l: RecyclerView, p: Int): View {
        // A position has no holder until it is laid out, and -1 stands for that case, so this
        // waits until row p exists before returning it.
        waitFor { (l.findViewHolderForAdapterPosition(p)?.itemViewType ?: -1) != -1 }
        return l.findViewHolderForAdapterPosition(p)!!.itemView
    }
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString().trim()
    private fun clip() = (MyApp.c!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
    /**
     * A share starts a chooser whose EXTRA_INTENT holds the real send intent, and the text is read
     * from that inner intent.
     */
    private fun shared(a: Activity) = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)
    private fun click(a: Activity, id: Int): Activity {
        a.findViewById<View>(id).performClick()
        // Opens whatever activity the click started, so a click that starts nothing fails here.
        return open(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun viewerShowsThePictureAndDownloadReplacesTheOldFile() {
        val pic = postPic(register("小明"), byteArrayOf(1, 2, 3))
        // Pre-writes "old" at the download path, so the download must overwrite an existing file.
        val file = File(Environment.getExternalStorageDirectory(), "joke/$pic").apply { parentFile!!.mkdirs(); writeText("old") }
        val main = start()
        row(list(main), 0).findViewById<View>(R.id.image).performClick()
        val v = open(shadowOf(main).nextStartedActivity) as ViewerActivity
        assertEquals(MyApp.imageUrl + pic, v.image!!.displayCache!!.uri)
        v.findViewById<View>(R.id.btn_download).performClick()
        val d = ShadowDialog.getLatestDialog()
        // The download shows a dialog, and its closing marks the end of the save.
        waitFor { !d.isShowing }
        assertArrayEquals(byteArrayOf(1, 2, 3), file.readBytes())
        // After saving, the viewer broadcasts a media scan for the file's Uri.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE to Uri.fromFile(file), shadowOf(v.application).broadcastIntents.last().let { it.action to it.data })
    }

    @Test
    fun refusedOrUnsavableDownloadClosesTheDialog() {
        val pic = postPic(register("小明"), byteArrayOf(1))
        // A file stands where the folder goes.
        File(Environment.getExternalStorageDirectory(), "joke").apply { parentFile!!.mkdirs() }.writeText("")
        // "none.png" does not exist on the server, while the real pic cannot be saved because
        // joke/ is a file. Both must show the dialog, close it, and send no media scan.
        for (p in listOf("none.png", pic)) {
            val v = Robolectric.buildActivity(ViewerActivity::class.java, Intent().putExtra("pic", p)).setup().get()
            v.findViewById<View>(R.id.btn_download).performClick()
            val d = ShadowDialog.getLatestDialog()
            assertTrue(d.isShowing)
            waitFor { !d.isShowing }
            assertTrue(shadowOf(v.application).broadcastIntents.none { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE })
        }
    }

    @Test
    fun failedLoadsStopTheSpinnerAndLeaveLoadMoreOn() {
        // Waiting for more than ten rows means the first page of old jokes and of types have
        // loaded before the url is broken.
        val old = click(start(), R.id.jokeold)
        waitFor { rows(list(old)) > 10 }
        val types = click(old, R.id.btn_type)
        waitFor { rows(list(types)) > 10 }
        MyApp.url = server.url() + "down/"
        // JokeListActivity is opened with no uid extra.
        val mine = open(Intent(old, JokeListActivity::class.java))
        // Pulls on all three lists while the server path fails.
        listOf(old, types, mine).forEach { pull(list(it)) }
        MyApp.url = server.url() + "api/"
        list(old).scrollToPosition(10)
        // After the url is restored, scrolling to row 10 must still load the next page to 13 rows,
        // so the failed pull left load-more on.
        waitFor { rows(list(old)) == 13 }
    }

    @Test
    fun oldJokesShareCopyPageOnAndOpenTheTypes() {
        val a = click(start(), R.id.jokeold)
        val l = list(a)
        waitFor { rows(l) > 10 }
        l.scrollToPosition(10)
        waitFor { rows(l) == 13 }
        l.scrollToPosition(12)
        val r = row(l, 12)
        assertEquals("遥控器", text(r, R.id.title))
        r.findViewById<View>(R.id.share).performClick()
        // The share text is the title, a newline, then the content, and copy puts the same string
        // on the clipboard.
        val sent = "遥控器\n家里最难找的东西，不是钥匙，是电视遥控器。"
        assertEquals(sent, shared(a))
        r.findViewById<View>(R.id.copy).performClick()
        assertEquals(sent, clip())
        assertEquals(JokeOldTypeActivity::class.java.name, click(a, R.id.btn_type).javaClass.name)
    }

    @Test
    fun aTypeOpensItsJokes() {
        val t = click(click(start(), R.id.jokeold), R.id.btn_type)
        // Type titles are numbered from 1, so position 10 reads "11. ...".
        assertEquals("1. 校园", text(row(list(t), 0), R.id.title))
        row(list(t), 1).performClick()
        val o = open(shadowOf(t).nextStartedActivity)
        waitFor { list(o).findViewById<TextView>(R.id.title) != null }
        assertEquals("加班", text(row(list(o), 0), R.id.title))
        // The opened type shows a single joke.
        assertEquals(1, rows(list(o)))
        list(t).scrollToPosition(10)
        assertEquals("11. 交通", text(row(list(t), 10), R.id.title))
    }

    @Test
    fun historyButtonListsTodayAndOpensTheEntry() {
        // Fixes the server's month and day, so the history list is the same on every run.
        server.today = MonthDay.of(7, 20)
        val h = click(start(), R.id.history)
        waitFor { list(h).childCount == 2 }
        assertEquals("1969-07-20 人类首次登上月球", text(row(list(h), 0), R.id.date) + " " + text(row(list(h), 0), R.id.title))
        row(list(h), 1).findViewById<View>(R.id.item).performClick()
        val d = open(shadowOf(h).nextStartedActivity)
        // Clicking row 1's item opens its detail, whose title must be loaded.
        waitFor { text(d.window.decorView, R.id.art_title) == "探测器在火星着陆" }
    }

    @Test
    fun detailShowsQuoteNeighboursAndShares() {
        // Entry id 5 with type 2; type 1 further down selects a different set of entries.
        val d = Robolectric.buildActivity(HistoryDetailActivity::class.java, Intent().putExtra("id", 5).putExtra("type", 2)).setup().get()
        val v = d.window.decorView
        waitFor { text(v, R.id.art_title).isNotEmpty() }
        assertEquals("人类首次登上月球", text(v, R.id.art_title))
        assertEquals("宇航员走出登月舱，在月面留下了脚印。", text(v, R.id.content))
        v.findViewById<View>(R.id.adage).performClick()
        // Clicking the quote copies it followed by " -- " and its author.
        assertEquals("这是个人的一小步，却是人类的一大步。 -- 阿姆斯特朗", clip())
        shadowOf(d).clickMenuItem(R.id.share)
        assertEquals("人类首次登上月球\n宇航员走出登月舱，在月面留下了脚印。", shared(d)!!.trim())
        assertEquals("民间飞船两次飞抵太空", text(v, R.id.tv_pre))
        v.findViewById<View>(R.id.tv_next).performClick()
        assertEquals(6, shadowOf(d).nextStartedActivity.getIntExtra("id", 0))
        // tv_next starts the detail of id 6 and finishes the current screen rather than stacking
        // it.
        assertTrue(d.isFinishing)
        val k = Robolectric.buildActivity(HistoryDetailActivity::class.java, Intent().putExtra("id", 101).putExtra("type", 1)).setup().get()
        waitFor { text(k.window.decorView, R.id.tv_next).isNotEmpty() }
        val n = click(k, R.id.tv_next)
        waitFor { text(n.window.decorView, R.id.art_title) == "月亮为什么有圆缺" }
    }

    @Test
    fun missingEntryLeavesTheLayout() {
        val d = Robolectric.buildActivity(HistoryDetailActivity::class.java, Intent().putExtra("id", 99)).setup().get()
        var n = 0
        // n counts the calls, so waitFor returns only after more than 100 checks, giving the load
        // of the missing id time to finish.
        waitFor { ++n > 100 }
        // With no entry, the title and the next link stay at the layout's empty text.
        assertEquals("", text(d.window.decorView, R.id.art_title) + text(d.window.decorView, R.id.tv_next))
    }
}
