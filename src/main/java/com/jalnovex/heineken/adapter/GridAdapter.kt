/*
 * Shows rows of Seccion items, where each row is split into equal-width GridItemLinearLayout
 * cells. Each row's height is computed once, when its holder is created, from the activity's
 * content area height. The caller sets items as a list of rows and sets onItemClick, which is
 * handed to every cell built during binding.
 */
package com.jalnovex.heineken.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.jalnovex.heineken.R
import com.jalnovex.heineken.fragments.GRID_SPACE_BOTTOM
import com.jalnovex.heineken.model.Menu
import com.jalnovex.heineken.model.Seccion
import com.jalnovex.heineken.views.GridItemLinearLayout

class GridAdapter(
    private val activity: Activity,
    private val menu: Menu? = null,
    private val parentSection:Seccion? = null,
    private val heightDivider:Int = 2,
    private val spaceBottom:Int = GRID_SPACE_BOTTOM,
) : RecyclerView.Adapter<GridAdapter.ViewHolder>() {

    var items: List<List<Seccion>> = emptyList()
    /**
     * Defaults to a no-op. Each cell receives the lambda current at bind time, so assign it before
     * rows are bound.
     */
    var onItemClick : ((position: Int) -> Unit) = { }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.grid_row_dynamic_items, parent, false)
        return ViewHolder(view).apply {
            // Row height is a fraction of the content area minus the bottom space
            val contentView = parent.rootView.findViewById<View>(android.R.id.content)
            // Example: with a content height of 1800 px, spaceBottom 200 and heightDivider 2, each
            // row is 800 px tall. The height is read only here, so recycled rows keep it.
            itemView.layoutParams.height = (contentView.height - spaceBottom) / heightDivider
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    private fun getItem(position: Int) = items[position]

    override fun getItemCount() = items.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(values: List<Seccion>) {
            // Holders are recycled, so cells from a previous row are cleared first; otherwise they
            // would pile up.
            itemView.findViewById<LinearLayout>(R.id.rowDynamicItemsLinearLayout).removeAllViews()
            // Each cell gets width 0 and weight 1, so the cells share the row equally; three
            // sections take a third each.
            values.forEach { seccion ->
                itemView.findViewById<LinearLayout>(R.id.rowDynamicItemsLinearLayout).addView(GridItemLinearLayout(activity, seccion, menu, parentSection).apply {
                    onItemClick = this@GridAdapter.onItemClick
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0F))
            }
        }
    }
}
