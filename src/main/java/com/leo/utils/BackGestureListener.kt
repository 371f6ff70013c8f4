/*
 * Listener meant to be handed to a GestureDetector; it handles only flings and finishes the
 * activity it was built with.
 */
package com.leo.utils

import android.app.Activity
import android.view.GestureDetector
import android.view.MotionEvent

/**
 * A mostly horizontal fling of more than 100 px to the right finishes the activity.
 */
class BackGestureListener(private val activity: Activity) : GestureDetector.SimpleOnGestureListener() {
    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        // e1 can be null when the fling's down event was not delivered, and no decision is
        // possible then.
        if (e1 == null) return false
        val dx = e2.x - e1.x
        // dx must point right and be larger than the vertical travel: dx 150 with dy 40 finishes
        // the activity, while dx 150 with dy 200 does not.
        if (dx > 100 && Math.abs(dx) > Math.abs(e2.y - e1.y)) {
            activity.finish()
            return true
        }
        return false
    }
}
