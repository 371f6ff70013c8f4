/*
 * Base for the app's screens. It sets up a toolbar with an up button and passes every touch
 * through a GestureDetector built on BackGestureListener while back gestures are enabled. It also
 * reports resume and pause to MobclickAgent and adds slide animations when activities start or
 * finish. A subclass calls init once its layout contains R.id.toolbar.
 */
package com.leo.jokes

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.GestureDetector
import android.view.MenuItem
import android.view.MotionEvent
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.leo.utils.BackGestureListener
import com.umeng.analytics.MobclickAgent
import com.youth.xframe.base.XActivity

/**
 * @描述 BaseActivity
 */
abstract class BaseActivity : XActivity() {
    /**
     * When false, dispatchTouchEvent bypasses the detector; setNeedBackGesture changes it.
     */
    private var mNeedBackGesture = true
    protected var notificationManager: NotificationManager? = null
    var mGestureDetector: GestureDetector? = null
    protected var titleView: TextView? = null

    internal var toolbar: Toolbar? = null

    protected fun init() {
        toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The navigation icon ends the screen through supportFinishAfterTransition, so a
        // shared-element exit transition can play.
        toolbar?.setNavigationOnClickListener { supportFinishAfterTransition() }
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    private fun initGestureDetector() {
        // The detector is created in onCreate, and dispatchTouchEvent's !! depends on that having
        // run first.
        if (mGestureDetector == null) {
            mGestureDetector = GestureDetector(applicationContext, BackGestureListener(this))
        }
    }

    protected fun notifyNewMessage() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        initGestureDetector()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return if (mNeedBackGesture) {
            // When the detector reports the event as handled, the normal dispatch is skipped and
            // the views never receive that event.
            mGestureDetector!!.onTouchEvent(ev) || super.dispatchTouchEvent(ev)
        } else super.dispatchTouchEvent(ev)

    }

    fun setNeedBackGesture(mNeedBackGesture: Boolean) {
        this.mNeedBackGesture = mNeedBackGesture
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Both ids trigger onBackPressed, and the item is still passed on to the superclass.
        if (id == android.R.id.home || id == android.R.id.navigationBarBackground) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun finish() {
        super.finish()
        // Finishing uses the platform's slide-left and slide-right animations, while startActivity
        // below uses the app's own in_rightleft and out_rightleft pair.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
    }

    override fun startActivity(i: Intent) {
        super.startActivity(i)
        overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft)
    }

    companion object {
        private val TAG = BaseActivity::class.java.simpleName
    }
}
