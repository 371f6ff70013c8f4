/*
 * Checks that the username and password fields are filled in, then posts them to the login
 * endpoint. On status 0 with a readable user, it stores uid, nickname and avatar both through
 * MyApp.pe and in MyApp's fields, broadcasts "logined" and goes back. Any other status, a null
 * user or a JSONException shows the same bad-credentials toast, while transport failures show a
 * server-error toast. register opens RegisterActivity and closes this screen.
 */
package com.leo.jokes

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.leo.MyApp
import com.leo.model.User
import com.leo.utils.Http
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.youth.xframe.utils.log.XLog
import com.youth.xframe.widget.XToast
import cz.msebera.android.httpclient.Header
import kotlinx.android.synthetic.main.activity_login.*
import org.json.JSONException
import org.json.JSONObject

class LoginActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_login
    }

    override fun initView() {
        supportActionBar!!.subtitle = "登录"
        login.setOnClickListener { login() }
        register.setOnClickListener { register() }
    }

    override fun initData(savedInstanceState: Bundle?) {
        init()
    }

    fun login() {
        // A flag is used instead of returning early, so both empty fields get their error marks in
        // one tap.
        var ok = true
        if (TextUtils.isEmpty(username.text.toString())) {
            username.error = "请填写帐号"
            ok = false
        }
        if (TextUtils.isEmpty(password.text.toString())) {
            password.error = "请填写密码"
            ok = false
        }
        if (ok) {
            val params = RequestParams()
            params.put("username", username.text.toString())
            params.put("passwd", password.text.toString())
            Http.post(MyApp.url + "user/login", params,
                    object : JsonHttpResponseHandler() {
                        override fun onSuccess(statusCode: Int, headers: Array<out Header>?, responseBody: JSONObject?) {
                            try {
                                // Only status 0 counts as success; every other value is reported
                                // as a wrong account or password.
                                if (responseBody!!.getInt("status") == 0) {
                                    val user = JSON.parseObject(responseBody.getString("data"),
                                            User::class.java)
                                    if (user != null) {
                                        // The values are put and committed on MyApp.pe and also
                                        // copied into MyApp's fields, so code running now sees the
                                        // login without reading them back.
                                        MyApp.pe!!.putInt("uid", user.id)
                                        MyApp.pe!!.putString("nickname", user.nickname)
                                        MyApp.pe!!.putString("avatar", user.avatar)
                                        MyApp.pe!!.commit()
                                        MyApp.uid = user.id
                                        MyApp.nickname = user.nickname
                                        MyApp.avatar = user.avatar
                                        //发送通知
                                        val intent = Intent()
                                        // Any receiver registered for the "logined" action is
                                        // notified, so other screens can react to the new login.
                                        intent.action = "logined"
                                        sendBroadcast(intent)
                                        XToast.info("登录成功!")
                                        // Leaves the login screen and returns to whatever opened
                                        // it.
                                        onBackPressed()
                                    } else {
                                        XToast.error("帐号或密码错误!")
                                    }
                                } else {
                                    XToast.error("帐号或密码错误!")
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                                XToast.error("帐号或密码错误!")
                            }

                        }

                        override fun onFailure(statusCode: Int, headers: Array<out Header>?, responseBody: String?,
                                               e: Throwable) {
                            XToast.error("服务器错误,请稍后再试!")
                            XLog.e(e.message)
                        }
                        // The JSON-body failure overload forwards to the String overload, so both
                        // kinds of failure show the same toast and log entry; the cast on null
                        // selects that overload.
                        override fun onFailure(statusCode: Int, headers: Array<out Header>?, e: Throwable, responseBody: JSONObject?) =
                                onFailure(statusCode, headers, null as String?, e)
                    })
        }
    }

    private fun register() {
        val i = Intent(this, RegisterActivity::class.java)
        startActivity(i)
        // finish removes the login screen, so leaving RegisterActivity does not return here.
        finish()
    }
}
