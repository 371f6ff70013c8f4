/*
 * Tests XHttp, both against the app's test server and against a local HttpServer that records the
 * raw request, and tests the Misc helpers. Keep stores the result or the error text in got and
 * notes whether success ran on the main looper, and each test waits on got or on the recorded
 * request. record starts the server on a free port, passes its URL to the call, and returns the
 * headers together with "URI\nbody".
 */
package com.leo.utils

import android.content.ClipboardManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo.DetailedState
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.beardedhen.androidbootstrap.AwesomeTextView
import com.leo.MyApp
import com.leo.jokes.AppTest
import com.leo.jokes.R
import com.leo.model.JokeOld
import com.leo.model.User
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import com.youth.xframe.utils.http.HttpCallBack
import com.youth.xframe.utils.http.XHttp
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.net.InetSocketAddress

/** OKHttpEngine as XHttp's engine, and the Misc helpers. */
class HelpersTest : AppTest() {
    /**
     * Mirrors the server's data envelope, and T names the type of the data field.
     */
    class Reply<T> { var data: T? = null }

    private var got: Any? = null
    private var onMain = false
    /**
     * Inner, so results land in the test's got and onMain fields. Empty anonymous subclasses such
     * as object : Keep<Reply<User>>() {} keep their type argument in the class signature. Calls
     * that don't read the result use Keep<Any>() directly.
     */
    private open inner class Keep<T> : HttpCallBack<T>() {
        override fun onSuccess(result: T) { got = result; onMain = Looper.getMainLooper().isCurrentThread }
        override fun onFailed(error: String) { got = error }
    }

    private fun record(call: (String) -> Unit): Pair<Headers, String> {
        var req: Pair<Headers, String>? = null
        // Port 0 lets the system pick a free port, which is then read back from s.address.port.
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { e ->
            req = e.requestHeaders to e.requestURI.toString() + "\n" + String(e.requestBody.readBytes())
            // 2 is the byte length of "{}", the reply body.
            e.sendResponseHeaders(200, 2)
            e.responseBody.use { it.write("{}".toByteArray()) }
        }
        s.start()
        call("http://127.0.0.1:${s.address.port}/x")
        // The request is sent asynchronously, so this waits for the handler to store it before
        // stopping the server.
        waitFor { req != null }
        s.stop(0)
        return req!!
    }

    @Test
    fun getHandsTheTypedAnswerToTheMainThread() {
        XHttp.obtain().get(MyApp.url + "jokeold/list", mapOf<String, Any>("type" to 2), object : Keep<Reply<List<JokeOld>>>() {})
        waitFor { got != null }
        // Checks both the first typed item's title and that onSuccess ran on the main thread.
        assertEquals("加班" to true, (got as Reply<List<JokeOld>>).data!![0].title to onMain)
    }

    @Test
    fun postRegistersAndRefusalReachesOnFailed() {
        XHttp.obtain().post(MyApp.url + "user/register", mapOf<String, Any>("username" to "小红", "passwd" to "pw"), object : Keep<Reply<User>>() {})
        waitFor { got != null }
        assertEquals("小红", (got as Reply<User>).data!!.nickname)
        // Status 0 from login shows the register call really created the user.
        assertEquals(0, api("user/login", "username" to "小红", "passwd" to "pw").getIntValue("status"))
        got = null
        XHttp.obtain().get(MyApp.url + "none", null, Keep<Any>())
        waitFor { got != null }
        // An unknown path reaches onFailed with the server's "Not Found" text, trimmed.
        assertEquals("Not Found", got.toString().trim())
    }

    @Test
    fun postSendsFilesAndTextAsAMultipartForm() {
        val f = File.createTempFile("pic", ".png").apply { writeText("PNG") }
        // One File, an array of two Files and a string go in as one part, two parts and one text
        // part, each with the file's name or a Content-Length.
        val (h, body) = record { XHttp.obtain().post(it, mapOf("file" to f, "pics" to arrayOf(f, f), "name" to "x"), Keep<Any>()) }
        assertEquals("every", h.getFirst("User-Agent"))
        assertTrue(h.getFirst("Content-Type").startsWith("multipart/form-data"))
        assertEquals(1, Regex("name=\"file\"; filename=\"${f.name}\"").findAll(body).count())
        assertEquals(2, Regex("name=\"pics\"; filename=\"${f.name}\"").findAll(body).count())
        assertTrue(body.contains("name=\"name\"\r\nContent-Length: 1\r\n\r\nx\r\n"))
    }

    @Test
    fun getPutsParamsInTheQueryAndAnEmptyPostSendsNoBody() {
        // "&", "=" and "#" in a value are percent-encoded in the query, and GET sends no body.
        val (h, req) = record { XHttp.obtain().get(it, mapOf<String, Any>("a" to 1, "b" to "c&d=#"), Keep<Any>()) }
        assertEquals("every" to "/x?a=1&b=c%26d%3D%23\n", h.getFirst("User-Agent") to req)
        // A POST with null params sends Content-Length 0 and no query.
        val (h2, req2) = record { XHttp.obtain().post(it, null, Keep<Any>()) }
        assertEquals("every" to "0", h2.getFirst("User-Agent") to h2.getFirst("Content-Length"))
        assertEquals("/x\n", req2)
    }

    @Test
    fun rowsShowIconAndCountFromGetBtt() {
        val id = post(register("小明"), "笑话")
        api("joke/like", "id" to id)
        val list = start().findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { list.findViewById<AwesomeTextView>(R.id.like) != null }
        // The like view shows an icon character, a space, then the count of 1.
        assertEquals("\uf087 1", list.findViewById<AwesomeTextView>(R.id.like).text.toString())
    }

    @Test
    fun hmacSha1GivesTheRawMacOfRfc2202Case2() {
        // The expected MAC comes from the hex string, two characters per byte. A match shows the
        // method returns raw bytes, not text.
        val mac = "effcdf6ae5eb2fa2d27416d5f184df9c259a7c79".chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        assertArrayEquals(mac, Misc.HmacSHA1Encrypt("what do ya want for nothing?", "Jefe"))
    }

    @Test
    fun thumbnailNamesAsWrittenOrNull() {
        // getImgName puts "small_" before the name after the last slash, and getName puts it after
        // the last dot. A path with no slash, or no dot, gives null.
        assertEquals("a/small_b.jpg", Misc.getImgName("a/b.jpg"))
        assertEquals("a/b.small_jpg", Misc.getName("a/b.jpg"))
        assertNull(Misc.getImgName("b.jpg"))
        assertNull(Misc.getName("a/b"))
    }

    @Test
    fun checkNetworkReadsWifiBeforeMobile() {
        val cm = shadowOf(MyApp.c!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // Sets the Wi-Fi and mobile states together and returns what checkNetwork reports.
        fun net(wifi: Boolean, mobile: Boolean): Int {
            for ((t, on) in listOf(ConnectivityManager.TYPE_WIFI to wifi, ConnectivityManager.TYPE_MOBILE to mobile))
                cm.setNetworkInfo(t, ShadowNetworkInfo.newInstance(if (on) DetailedState.CONNECTED else DetailedState.DISCONNECTED, t, 0, true, on))
            return Misc.checkNetwork()
        }
        // Wi-Fi gives 1 even when mobile is also up, mobile alone gives 2, and neither gives 0.
        assertEquals(listOf(1, 2, 0), listOf(net(true, true), net(false, true), net(false, false)))
        // No mobile info at all also gives 0.
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null)
        assertEquals(0, Misc.checkNetwork())
    }

    @Test
    fun copyTrimsOntoTheClipboard() {
        // Spaces, tabs and newlines around the text are stripped before copying.
        Misc.copy(" \t笑话\n ")
        assertEquals("笑话", (MyApp.c!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
    }
}
