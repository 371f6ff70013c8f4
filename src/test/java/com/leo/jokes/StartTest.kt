/*
 * Seeds two jokes, runs the app from SplashActivity to the main screen, and prints the tab titles
 * and the first tab's joke texts. Only the set of texts is asserted, not their order.
 */
package com.leo.jokes

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.flyco.tablayout.SlidingTabLayout
import org.junit.Assert.assertEquals
import org.junit.Test

/** The README's start: the app from SplashActivity to the main screen, printing what it shows. */
class StartTest : AppTest() {
    @Test
    fun startShowsTheServersJokesOnTheFirstTab() {
        val uid = register("小明")
        post(uid, "第一个笑话")
        post(uid, "第二个笑话")
        val main = start()
        val tabs = main.findViewById<SlidingTabLayout>(R.id.tablayout)
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        // findViewById returns the first match in the list, so this waits until at least one joke
        // row is bound.
        waitFor { list.findViewById<TextView>(R.id.content) != null }
        val shown = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.content)?.text?.toString() }
        println("Tabs: " + (0 until tabs.tabCount).joinToString(" ") { tabs.getTitleView(it).text })
        println("First tab: $shown")
        assertEquals(setOf("第一个笑话", "第二个笑话"), shown.toSet())
    }
}
