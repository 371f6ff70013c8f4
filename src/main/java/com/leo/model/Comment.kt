/*
 * Bean fastjson fills for each comment from joke/comments; numbers default to 0, strings to null.
 */
package com.leo.model

class Comment {
    var id = 0
    var nickname: String? = null
    var avatar: String? = null
    var content: String? = null
    var like = 0
    var liked = false
}
