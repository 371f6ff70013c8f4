/*
 * Plain bean of three nullable strings, all null until they are set.
 */
package com.leo.model

class JokeOld {
    var title: String? = null
    var content: String? = null
    var type: String? = null
}
