/*
 * Stateless helpers in a companion object: HMAC-SHA1 signing of text, thumbnail path naming,
 * network-type detection, clipboard copy and icon-plus-count text building. The network, clipboard
 * and text helpers reach system services or resources through MyApp.c, so it must be non-null when
 * they are called.
 */
package com.leo.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo

import com.beardedhen.androidbootstrap.BootstrapText
import com.leo.MyApp

import java.nio.charset.Charset

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class Misc {
    companion object {
        // 以下两项为加密所需常量
        private var MAC_NAME = "HmacSHA1"
        private var ENCODING = "UTF-8"

        // 对文字进行加密
        fun HmacSHA1Encrypt(encryptText: String, encryptKey: String): ByteArray {
            val data = encryptKey.toByteArray(Charset.forName(ENCODING))
            // 根据给定的字节数组构造一个密钥
            val secretKey = SecretKeySpec(data, MAC_NAME)

            // 生成一个指定 Mac 算法 的 Mac 对象
            val mac = Mac.getInstance(MAC_NAME)

            // 用给定密钥初始化 Mac 对象
            mac.init(secretKey)

            val text = encryptText.toByteArray(Charset.forName(ENCODING))
            // 完成 Mac 操作
            return mac.doFinal(text)
        }

        //获取缩略图名称
        fun getImgName(path: String): String? {
            // Splits at the last slash, so "a/b/c.jpg" gives "a/b/small_c.jpg"; a path with no
            // slash gives null.
            val index = path.lastIndexOf("/")
            return if (index != -1) {
                path.substring(0, index + 1) + "small_" + path.substring(index + 1)
            } else {
                null
            }
        }

        //获取缩略图名称
        fun getName(path: String): String? {
            // Splits at the last dot instead, so "dir/pic.jpg" gives "dir/pic.small_jpg"; a path
            // with no dot gives null.
            val index = path.lastIndexOf(".")
            return if (index != -1) {
                path.substring(0, index + 1) + "small_" + path.substring(index + 1)
            } else {
                null
            }
        }

        // 0：无网络，1：WiFi，2：移动网络
        fun checkNetwork(): Int {
            val cm = MyApp.c!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)?.state
            val wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.state
            // WiFi is checked first, so when both are connected the result is 1; a missing network
            // type yields a null state and counts as not connected.
            return if (wifi == NetworkInfo.State.CONNECTED) {
                1
            } else if (mobile == NetworkInfo.State.CONNECTED) {
                2
            } else {
                0
            }
        }

        //复制
        fun copy(content: String) {
            val clipboard = MyApp.c!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The trim drops leading and trailing characters at or below a space, including
            // control characters, before the text is placed on the clipboard.
            clipboard.primaryClip = ClipData.newPlainText("text", content.trim { it <= ' ' })
        }

        //获取带图标的文本
        fun getBtt(icon: String, num: Int): BootstrapText {
            // The icon comes first and the number follows after one space, so num 5 shows the icon
            // then " 5".
            return BootstrapText.Builder(MyApp.c)
                    .addFontAwesomeIcon(icon)
                    .addText(" " + num.toString()).build()
        }
    }
}
