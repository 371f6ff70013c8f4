/*
 * Robolectric tests of login, registration, the avatar and posting, driven through the real
 * activities against the JokesApiServer that AppTest starts. The helpers wrap recurring steps:
 * loginScreen starts the app and taps the drawer header's nickname to reach LoginActivity, fill
 * types into the fields in order and clicks a button, pick answers a pending photo pick with a
 * file, and tip looks for the snackbar action on the add screen. Assertions check toasts, field
 * errors, the saved preferences together with MyApp's in-memory copy, and the files stored on the
 * server.
 */
package com.leo.jokes

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.alibaba.fastjson.JSONObject
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.google.android.material.navigation.NavigationView
import com.leo.MyApp
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

/** Login, register, the avatar and posting a joke, each from the main screen. */
class AccountTest : AppTest() {
    /**
     * Set by loginScreen or by a test's own start(); the head helpers read its drawer header.
     */
    lateinit var main: MainActivity
    /**
     * A getter, so each read sees the latest toast; it is null until one is shown in the test.
     */
    val toast get() = ShadowToast.getTextOfLatestToast()
    val prefs get() = MyApp.preferences!!
    fun head(id: Int) = main.findViewById<NavigationView>(R.id.navigationView).getHeaderView(0).findViewById<View>(id)
    fun nick() = (head(R.id.nickname) as TextView).text.toString()
    /**
     * The three saved preference values followed by MyApp's three fields. Tests compare it with a
     * three-item list doubled, so both copies must agree.
     */
    fun session() = listOf(prefs.getInt("uid", 0), prefs.getString("nickname", null), prefs.getString("avatar", null), MyApp.uid, MyApp.nickname, MyApp.avatar)
    fun Activity.err(id: Int) = findViewById<EditText>(id).error?.toString()
    fun Activity.fill(vararg s: String, click: Int) {
        // zip stops at the shorter list, so two strings fill only username and password and leave
        // password1 as it was.
        listOf(R.id.username, R.id.password, R.id.password1).zip(s).forEach { findViewById<EditText>(it.first).setText(it.second) }
        findViewById<View>(click).performClick()
    }
    /**
     * nextStartedActivity also consumes the intent, so a second call sees the next one, or null.
     */
    fun next() = open(shadowOf(main).nextStartedActivity)
    fun loginScreen(): Activity { main = start(); head(R.id.nickname).performClick(); return next() }
    /**
     * Waits for LoginActivity to finish itself, which marks a successful login.
     */
    fun login(name: String) = loginScreen().apply { fill(name, "pw", click = R.id.login); waitFor { isFinishing } }
    /**
     * The login screen must finish as it opens registration; this is checked before the register
     * screen is started.
     */
    fun registerScreen() = loginScreen().run { findViewById<View>(R.id.register).performClick(); assertTrue(isFinishing); open(shadowOf(this).nextStartedActivity) }
    /**
     * Always writes a real 4x4 PNG, whatever extension the name carries.
     */
    fun pic(name: String) = File(MyApp.path, name).apply {
        outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    /**
     * Answers the activity's pending result request with a SELECTED_PHOTOS list holding one path.
     */
    fun pick(a: Activity, f: File) = shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra("SELECTED_PHOTOS", arrayListOf(f.path)))
    fun add(): Activity { main.findViewById<View>(R.id.add).performClick(); return next() }
    /**
     * settle runs first so the snackbar has time to appear; the result is null when no tip is
     * shown.
     */
    fun tip(a: Activity): View? { settle(); return a.findViewById(com.google.android.material.R.id.snackbar_action) }
    fun save(a: Activity, text: String) { a.findViewById<EditText>(R.id.content).setText(text); a.findViewById<View>(R.id.btn_save).performClick() }
    fun attach(a: Activity, f: File) { a.findViewById<View>(R.id.image).performClick(); pick(a, f) }

    @Test
    fun loginSavesSessionAndShowsNickname() {
        val uid = register("小红")
        val l = loginScreen()
        upload("user/avatar", pic("a.png").readBytes(), "id" to uid)
        l.fill("小红", "pw", click = R.id.login)
        waitFor { l.isFinishing }
        // An avatar uploaded before the login must come back in the login answer, and the first
        // stored file is expected to be named f1.png.
        assertEquals(listOf(uid, "小红", "f1.png").let { it + it }, session())
        waitFor { nick() == "小红" }
        head(R.id.nickname).performClick()
        // Once logged in, tapping the nickname opens nothing.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun loginRefusesEmptyFieldsAndWrongPassword() {
        register("小红")
        val l = loginScreen()
        l.fill("", "", click = R.id.login)
        // Both empty fields are flagged at once and no request goes out, which the missing toast
        // after settle confirms.
        assertEquals(listOf("请填写帐号", "请填写密码"), listOf(l.err(R.id.username), l.err(R.id.password)))
        settle()
        assertNull(toast)
        l.fill("小红", "nein", click = R.id.login)
        waitFor { toast == "帐号或密码错误!" }
        assertFalse(l.isFinishing)
        // A wrong password leaves the screen open and MyApp.uid at 0.
        assertEquals(0, MyApp.uid)
    }

    @Test
    fun loginRegisterAndAvatarShowErrorsWhenServerIsDown() {
        val l = loginScreen()
        // The server is stopped after the screen is open, so every request below fails.
        server.stop()
        l.fill("小红", "pw", click = R.id.login)
        waitFor { toast == "服务器错误,请稍后再试!" }
        ShadowToast.reset()
        l.findViewById<View>(R.id.register).performClick()
        open(shadowOf(l).nextStartedActivity).fill("小明", "pw", "pw", click = R.id.register)
        waitFor { toast == "服务器错误,请稍后再试!" }
        // Setting a uid by hand lets the avatar tap reach the picker without a real login.
        MyApp.uid = 1
        head(R.id.avatar).performClick()
        pick(main, pic("a.png"))
        // This answers the crop request that followed the pick, so the upload then runs against
        // the stopped server.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        waitFor { toast == "头像修改失败, 请稍后再试!" }
    }

    @Test
    fun registerFromLoginLinkLogsInAtOnce() {
        val r = registerScreen()
        r.fill("小明", "pw", "pw", click = R.id.register)
        waitFor { r.isFinishing }
        // The first registered user gets id 1 and no avatar.
        assertEquals(listOf(1, "小明", null).let { it + it }, session())
        waitFor { nick() == "小明" }
    }

    @Test
    fun registerRefusesEmptyUnequalAndTakenName() {
        register("小红")
        val r = registerScreen()
        r.fill("", "", "", click = R.id.register)
        assertEquals(listOf("请填写帐号", "请填写密码"), listOf(r.err(R.id.username), r.err(R.id.password)))
        r.fill("小明", "a", "b", click = R.id.register)
        // Unequal passwords are reported on the second password field.
        assertEquals("两次输入密码不一样", r.err(R.id.password1))
        settle()
        assertNull(toast)
        r.fill("小红", "pw", "pw", click = R.id.register)
        waitFor { toast == "用户名已存在" }
        assertFalse(r.isFinishing)
    }

    @Test
    fun avatarIsPickedCroppedAndUploaded() {
        register("小红")
        login("小红")
        head(R.id.avatar).performClick()
        pick(main, pic("a.gif"))
        // The toast is read without waiting, so the gif refusal must happen inside the result
        // handler itself.
        assertEquals("以后会支持gif,谢谢!", toast)
        head(R.id.avatar).performClick()
        val png = pic("a.png")
        pick(main, png)
        val crop = shadowOf(main).nextStartedActivityForResult.intent
        val uri = { f: File -> FileProvider.getUriForFile(main, "com.leo.jokes.fileprovider", f) }
        // The crop must read the picked file and write avatar.jpg under MyApp.path, both given as
        // FileProvider uris.
        assertEquals(listOf("com.android.camera.action.CROP", uri(png), uri(File(MyApp.path + "avatar.jpg"))),
                listOf(crop.action, crop.data, crop.getParcelableExtra("output")))
        // pic writes avatar.jpg as if the crop had produced it; its bytes are later compared with
        // what the server stores.
        val bytes = pic("avatar.jpg").readBytes()
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, Intent())
        waitFor { toast == "头像修改成功!" }
        assertEquals(MyApp.avatar, prefs.getString("avatar", null))
        assertArrayEquals(bytes, URL(MyApp.imageUrl + MyApp.avatar).readBytes())
        // A Glide drawable in the header shows the avatar was loaded from the new path.
        waitFor { (head(R.id.avatar) as ImageView).drawable is GlideDrawable }
    }

    @Test
    fun loggedOutAvatarAndAddOpenLogin() {
        main = start()
        head(R.id.avatar).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        main.findViewById<View>(R.id.add).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun postTextAndTipUntilTapped() {
        val uid = register("小红")
        login("小红")
        val a = add()
        assertNotNull(tip(a))
        save(a, "")
        assertEquals("请添加内容或图片!", toast)
        // A base URL under down/ is expected to make the save fail, and the progress dialog must
        // be closed again afterwards.
        MyApp.url = server.url() + "down/"
        save(a, "新笑话")
        waitFor { toast == "发表失败, 请稍后重试!" }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        MyApp.url = server.url() + "api/"
        save(a, "新笑话")
        waitFor { a.isFinishing }
        // The joke list must hold just the text post, by this user and with a null pic.
        val j = api("joke/list", "pos" to 3).getJSONArray("data").single() as JSONObject
        assertEquals(listOf("新笑话", uid, null), listOf(j["content"], j["uid"], j["pic"]))
        // Tapping the tip's action keeps it from showing on later add screens.
        tip(add())!!.performClick()
        assertNull(tip(add()))
    }

    @Test
    fun postPicturesShowInNewestTab() {
        register("小红")
        login("小红")
        val a = add()
        attach(a, pic("p.png"))
        // Attaching a PNG writes exactly one downscaled JPEG into the cache folder, and that file
        // is deleted once the post is saved.
        val saved = File(MyApp.path + "cache").listFiles()!!.single()
        val jpg = saved.readBytes()
        save(a, "图一")
        waitFor { a.isFinishing }
        assertFalse(saved.exists())
        val b = add()
        val gif = pic("p.gif").readBytes()
        attach(b, File(MyApp.path, "p.gif"))
        save(b, "动图")
        waitFor { b.isFinishing }
        // A gif is uploaded from where it lies and is not deleted afterwards.
        assertTrue(File(MyApp.path, "p.gif").exists())
        // Ids 1 and 2 are the two posts in order, and each stored picture must equal the bytes
        // that were sent.
        val pics = (1..2).map { URL(MyApp.imageUrl + api("joke/get", "id" to it).getJSONObject("data")["pic"]).readBytes() }
        assertArrayEquals(jpg, pics[0])
        assertArrayEquals(gif, pics[1])
        val pager = main.findViewById<ViewPager>(R.id.viewPager)
        // Tab 3 is expected to list the newest joke first, so its first row must be the gif post.
        pager.currentItem = 3
        val list = { (main.adapter!!.instantiateItem(pager, 3) as Fragment).view?.findViewById<RecyclerView>(R.id.recyclerView) }
        waitFor { list()?.getChildAt(0)?.findViewById<TextView>(R.id.content)?.text?.toString() == "动图" }
    }
}
