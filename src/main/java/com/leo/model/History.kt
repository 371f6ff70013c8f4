/*
 * Bean fastjson fills from history/list: an entry, a nested Famous quote, and pre_ and next_ id
 * and title pairs whose names match the JSON keys.
 */
package com.leo.model

class History {
    var id = 0
    var date: String? = null
    var title: String? = null
    var content: String? = null
    var famous: Famous? = null
    var pre_id = 0
    var pre_title: String? = null
    var next_id = 0
    var next_title: String? = null

    class Famous {
        var content: String? = null
        var name: String? = null
    }
}
