/*
 * Registers a new account from a form with username, password and confirmation fields, posting the
 * first two to the server's user/register endpoint through Http.post. A successful reply carries
 * the user as JSON in "data"; its id, nickname and avatar are written through MyApp.pe and
 * mirrored into MyApp's fields. A "logined" broadcast then goes out and the screen closes. Any
 * other server status shows the server's message and leaves the form open.
 */
package com.leo.jokes

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.EditText
import com.alibaba.fastjson.JSON
import com.beardedhen.androidbootstrap.BootstrapButton
import com.leo.MyApp
import com.leo.model.User
import com.leo.utils.Http
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.youth.xframe.utils.log.XLog
import com.youth.xframe.widget.XToast
import cz.msebera.android.httpclient.Header
import org.json.JSONException
import org.json.JSONObject

class RegisterActivity : BaseActivity() {

    override fun initView() {
        supportActionBar!!.subtitle = "注册"
        val registerButton = findViewById<BootstrapButton>(R.id.register)
        registerButton.setOnClickListener {
            register()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_register
    }

    override fun initData(savedInstanceState: Bundle?) {
        init()
    }

    private fun register() {
        // The flag gathers every check instead of returning at the first, so each invalid field
        // shows its own error at once.
        var cancel = false
        // Username is required.
        if (TextUtils.isEmpty(findViewById<EditText>(R.id.username).text.toString())) {
            findViewById<EditText>(R.id.username).error = "请填写帐号"
            cancel = true
        }
        // Password is required.
        if (TextUtils.isEmpty(findViewById<EditText>(R.id.password).text.toString())) {
            findViewById<EditText>(R.id.password).error = "请填写密码"
            cancel = true
        }
        // Runs even when the password is empty: if both password fields are empty they match, so
        // only the "required" error appears.
        if (findViewById<EditText>(R.id.password).text.toString() != findViewById<EditText>(R.id.password1).text.toString()) {
            findViewById<EditText>(R.id.password1).error = "两次输入密码不一样"
            cancel = true
        }
        if (!cancel) {
            val params = RequestParams()
            params.put("username", findViewById<EditText>(R.id.username).text.toString())
            params.put("passwd", findViewById<EditText>(R.id.password).text.toString())

            // Only the username and password are sent; the confirmation field is checked locally
            // and never leaves the device.
            Http.post(MyApp.url + "user/register", params, object : JsonHttpResponseHandler() {
                override fun onSuccess(statusCode: Int, headers: Array<Header?>?, response: JSONObject?) {
                    try {
                        // Status 0 is the only success; for any other status the server's "msg"
                        // text is shown as a toast.
                        if (response!!.getInt("status") == 0) {
                            val user = JSON.parseObject(response.getString("data"), User::class.java)
                            MyApp.pe!!.putInt("uid", user.id)
                            MyApp.pe!!.putString("nickname", user.nickname)
                            MyApp.pe!!.putString("avatar", user.avatar)
                            MyApp.pe!!.commit()
                            MyApp.uid = user.id
                            MyApp.nickname = user.nickname
                            MyApp.avatar = user.avatar

                            // Announces the login to any receiver registered for the "logined"
                            // action, after the new values are stored.
                            val i = Intent()
                            i.action = "logined"
                            sendBroadcast(i)

                            XToast.info("注册成功!")
                            finish()
                        } else {
                            XToast.info(response.getString("msg"))
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                override fun onFailure(statusCode: Int, headers: Array<Header?>?, res: String?, e: Throwable) {
                    XToast.error("服务器错误,请稍后再试!")
                    XLog.e(e.message)
                    XLog.e(res)
                }
                // Casting null to String? selects the string overload, so a JSON error body gets
                // the same toast and logging as a plain-text one.
                override fun onFailure(statusCode: Int, headers: Array<Header?>?, e: Throwable, res: JSONObject?) =
                        onFailure(statusCode, headers, null as String?, e)
            })
        }
    }

}
