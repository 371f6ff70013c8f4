/*
 * Base class for the Robolectric tests. Before each test it starts a JokesApiServer on a free
 * port, points MyApp's API URL, image URL, storage path and database file at it and at fresh
 * storage, and grants the permissions the app needs. After each test it waits for the app's HTTP
 * pool to go idle and then stops the server. waitFor and settle pump the main looper while loopj's
 * real threads run. api, register, post and upload reach the server directly, while start and open
 * drive activities as Android would.
 */
package com.leo.jokes

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.leo.MyApp
import com.leo.utils.Http
import com.loopj.android.http.AsyncHttpClient
import jokesapi.JokesApiServer
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import java.util.concurrent.ThreadPoolExecutor

/** Runs the API replacement on a free port and points the app at it, as the README's start does. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: JokesApiServer

    @Before
    fun startServer() {
        // Port 0 lets the server bind any free port.
        server = JokesApiServer(0)
        server.start()
        MyApp.url = server.url() + "api/"
        MyApp.imageUrl = server.url() + "files/"
        MyApp.path = Environment.getExternalStorageDirectory().absolutePath + "/.joke/"
        MyApp.dbfile = MyApp.path + "joke.jpg"
        // published lives on MyApp across tests, and would otherwise carry votes from one test
        // into the next.
        MyApp.published.clear()
        // Each test has its own external storage; FileProvider would keep the first test's root.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_PHONE_STATE", "android.permission.ACCESS_COARSE_LOCATION")
    }

    /**
     * Lets the app's requests end within their own test: one left running would answer, or retry
     * with SystemClock.sleep, which moves Robolectric's clock from loopj's thread, inside the next.
     */
    @After
    fun stopServer() {
        // The private client field of the Http object is read by reflection to reach loopj's
        // thread pool.
        val client = Http::class.java.getDeclaredField("client").apply { isAccessible = true }.get(null) as AsyncHttpClient
        val pool = client.threadPool as ThreadPoolExecutor
        // activeCount counts threads running a task, so 0 means no request is still in progress.
        waitFor { pool.activeCount == 0 }
        server.stop()
    }

    /** Lets the main looper and the app's HTTP threads run until [done] holds. */
    fun waitFor(done: () -> Boolean) {
        // Ten seconds, in nanoseconds.
        val end = System.nanoTime() + 10_000_000_000L
        while (!done()) {
            assertTrue("timed out", System.nanoTime() < end)
            // Each pass runs the looper tasks due within 50 ms of Robolectric time, then sleeps 10
            // ms of real time so the HTTP threads can make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** Lets the looper and any request run a while, to see that nothing came of a click. */
    fun settle() = repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20) }

    /** Calls the API replacement directly, as another client would. */
    fun api(path: String, vararg form: Pair<String, Any>): JSONObject {
        // Each call posts URL-encoded form fields to MyApp.url plus path and parses the answer
        // with fastjson.
        val c = URL(MyApp.url + path).openConnection() as HttpURLConnection
        c.doOutput = true
        // Only the values go through URLEncoder as UTF-8; the keys are sent as they are.
        c.outputStream.write(form.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second.toString(), "UTF-8") }.toByteArray())
        return JSON.parseObject(c.inputStream.readBytes().toString(Charsets.UTF_8))
    }

    /**
     * Every user is registered with the password pw, which the login helpers type.
     */
    fun register(name: String): Int = api("user/register", "username" to name, "passwd" to "pw").getJSONObject("data").getIntValue("id")

    fun post(uid: Int, content: String): Int = api("joke/save", "uid" to uid, "content" to content).getJSONObject("data").getIntValue("id")

    /** Posts a multipart form with a picture to the API replacement, as the app does, and gives its answer. */
    fun upload(path: String, file: ByteArray, vararg form: Pair<String, Any>): JSONObject {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        form.forEach { body.addFormDataPart(it.first, it.second.toString()) }
        // The file part is always named p.png with type image/png, whatever the bytes are.
        body.addFormDataPart("file", "p.png", RequestBody.create(MediaType.parse("image/png"), file))
        val r = OkHttpClient().newCall(Request.Builder().url(MyApp.url + path).post(body.build()).build()).execute()
        return JSON.parseObject(r.body()!!.string())
    }

    /** The app's start: SplashActivity with its permissions granted, on to the screen it opens. */
    fun start(): MainActivity {
        // setup runs create, start and resume; the splash is then expected to have started
        // MainActivity.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        return open(shadowOf(splash).nextStartedActivity) as MainActivity
    }

    /** Starts the activity of an intent the app sent, as Android would. */
    fun open(intent: Intent): Activity {
        // Works only for explicit intents that name a component.
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** A pull to refresh, which Robolectric doesn't draw: the spinner and the listener, then the spinner's stop. */
    fun pull(list: RecyclerView) {
        // The list must sit directly inside a SwipeRefreshLayout.
        val srl = list.parent as SwipeRefreshLayout
        // The spinner is set first so that waitFor below can see the listener's request clear it.
        // mListener is read by reflection and called just as a drawn pull would call it.
        srl.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(srl) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor { !srl.isRefreshing }
    }

    fun rows(list: RecyclerView): Int {
        // Waits in case the screen sets its adapter later than its first layout.
        waitFor { list.adapter != null }
        return list.adapter!!.itemCount
    }

}
