/*
 * Mutable bean fastjson fills from the joke endpoints; numeric fields stay 0 and strings stay null
 * when a key is missing.
 */
package com.leo.model

/**
 * A joke as the server sends it; liked and lowed are kept by the app only.
 */
class Joke {
    var id = 0
    var uid = 0
    var nickname: String? = null
    var avatar: String? = null
    var content: String? = null
    var pic: String? = null
    var created: String? = null
    var like = 0
    var low = 0
    var share = 0
    var comment = 0
    var liked = false
    var lowed = false
}
