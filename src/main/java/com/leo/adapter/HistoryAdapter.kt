/*
 * Shows History entries as a vertical timeline. getItemViewType asks TimelineView for a
 * position-dependent type, using the position and the total count. That type reaches
 * onCreateViewHolder, where each holder sets up its line once. Binding then fills in the marker,
 * date and title, and sets a click that opens HistoryDetailActivity with the entry's id and a type
 * of 2.
 */
package com.leo.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.github.vipulasri.timelineview.TimelineView
import com.leo.jokes.HistoryDetailActivity
import com.leo.jokes.R
import com.leo.model.History

class HistoryAdapter(val ctx: Context, val datas: ArrayList<History>) : RecyclerView.Adapter<HistoryAdapter.TimeLineViewHolder>() {

    private var data: ArrayList<History> = ArrayList()

    init {
        // `data` points to the same list object the caller passed in, not a copy, so changes the
        // caller makes appear once the adapter is notified.
        data = datas
    }

    override fun getItemViewType(position: Int): Int {
        // The type depends on `itemCount`, so the same position can get a different type after the
        // list grows or shrinks.
        return TimelineView.getTimeLineViewType(position, itemCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeLineViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_timeline, parent, false)
        return TimeLineViewHolder(v, viewType)
    }

    override fun onBindViewHolder(holder: TimeLineViewHolder, position: Int) {
        holder.bindData(data.get(position), ctx)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    class TimeLineViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView) {

        init {
            val mTimelineView = itemView.findViewById<TimelineView>(R.id.time_marker)
            // The line style is fixed in init because a holder is only reused for rows of the same
            // view type.
            mTimelineView.initLine(viewType)
        }

        fun bindData(history: History, ctx: Context) {
            itemView.findViewById<TimelineView>(R.id.time_marker).setMarker(ContextCompat.getDrawable(ctx, R.drawable.ic_marker), ContextCompat.getColor(ctx, R.color.colorPrimary))
            itemView.findViewById<AppCompatTextView>(R.id.date).text = history.date
            itemView.findViewById<AppCompatTextView>(R.id.title).text = history.title
            // The whole item area handles the click, and each binding replaces the previous
            // listener with one for the new entry.
            itemView.findViewById<LinearLayout>(R.id.item).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val intent = Intent(ctx, HistoryDetailActivity::class.java)
                    intent.putExtra("id", history.id)
                    intent.putExtra("type", 2)
                    ctx.startActivity(intent)
                    (ctx as Activity).overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft)
                }

            })
        }
    }
}
