/*
 * Mutable holder pairing a title and numeric id with an optional image view.
 */
package com.leo.model

import android.widget.ImageView

class Type {
    var title: String? = null
    var id = 0
    var iv: ImageView? = null
}
