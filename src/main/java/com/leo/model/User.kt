/*
 * Plain bean of a user's id, nickname and avatar path, defaulting to 0 and null.
 */
package com.leo.model

class User {
    var id = 0
    var nickname: String? = null
    var avatar: String? = null
}
