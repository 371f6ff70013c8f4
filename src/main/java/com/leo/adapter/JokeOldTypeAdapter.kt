/*
 * Binds each row of a RecyclerView list to the list_item_type layout, showing the row's title
 * after its one-based position.
 */
package com.leo.adapter

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.leo.jokes.R
import com.leo.model.Type
import com.youth.xframe.adapter.XRecyclerViewAdapter
import com.youth.xframe.adapter.XViewHolder

class JokeOldTypeAdapter(private val context: Activity, recyclerView: RecyclerView,
                         private val data: List<Any>) : XRecyclerViewAdapter<Any>(recyclerView, data) {

    override fun bindData(holder: XViewHolder, row: Any, position: Int) {
        // Each row must be a Type, or the cast throws. Position 0 shows as "1. " followed by the
        // title.
        holder.setText(R.id.title, (position + 1) . toString() + ". " + (row as Type).title)
    }

    override fun getItemLayoutResId(data: Any, position: Int): Int {
        return R.layout.list_item_type
    }

}
