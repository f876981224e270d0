/*
 * Shows menu action items with a single selection tracked by selectedPos. Binding first marks the
 * item's ImageView selected or not, and bind then reads that flag to choose the background, icon
 * or text colour. A click refreshes the old and new selected rows, moves selectedPos and reports
 * the position through onItemClick.
 */
package com.jalnovex.heineken.adapter

import android.app.Activity
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalnovex.heineken.R
import com.jalnovex.heineken.enums.MenuItemType
import com.jalnovex.heineken.ui.IconMenuActionItem
import com.jalnovex.heineken.ui.MenuActionItem
import com.jalnovex.heineken.utils.CustomGlide

class MenuListAdapter<T: MenuActionItem> (
    internal var resource: Int,
    internal var activity: Activity,
    var items: Array<T>,
    var selectedPos: Int = 0
): RecyclerView.Adapter<MenuListAdapter<T>.ViewHolder>() {

    /**
     * Defaults to a no-op and is read at click time, so it can be replaced later.
     */
    var onItemClick : ((position: Int) -> Unit) = { }


    override fun getItemCount() = items.size

    private fun getItem(position: Int) = items[position]

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_menu_action_item, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        // Icon items whose tipo is in notSelectables never appear selected, even when they are at
        // selectedPos.
        if (item is IconMenuActionItem){
            if (MenuItemType.notSelectables.contains(item.tipo)){
                holder.itemView.setSelectedItemStyle(false)
            } else holder.itemView.setSelectedItemStyle(selectedPos == position)
        } else holder.itemView.setSelectedItemStyle(selectedPos == position)
        // This must follow setSelectedItemStyle, because bind decides styling from the ImageView's
        // isSelected flag.
        holder.bind(item)
    }

    /**
     * Selection is stored on the image view rather than the row, because that flag is the one bind
     * checks.
     */
    private fun View.setSelectedItemStyle(selected: Boolean = false) {
        findViewById<ImageView>(R.id.menu_item_image_view).isSelected = selected
    }


    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        fun bind(value: T) {
            if (value is IconMenuActionItem) {
                // A selected icon item gets a black background and iconSelected, and other icon
                // items get a transparent background and icon. A null image skips the load.
                if (itemView.findViewById<ImageView>(R.id.menu_item_image_view).isSelected) {
                    itemView.setBackgroundColor(Color.BLACK)
                    value.iconSelected?.let {
                        CustomGlide.loadGlideImageFromArchivo(itemView.findViewById<ImageView>(R.id.menu_item_image_view), it)
                    }
                } else {
                    itemView.setBackgroundColor(Color.TRANSPARENT)
                    value.icon?.let {
                        CustomGlide.loadGlideImageFromArchivo(itemView.findViewById<ImageView>(R.id.menu_item_image_view), it)
                    }
                }
            } else {
                //No vamos a cargar imagen
                itemView.findViewById<ImageView>(R.id.menu_item_image_view).layoutParams.width = 0
                // Text-only items collapse the image to zero width and clear its drawable. Their
                // text is black when selected and white otherwise.
                itemView.findViewById<ImageView>(R.id.menu_item_image_view).setImageDrawable(null)
                if (itemView.findViewById<ImageView>(R.id.menu_item_image_view).isSelected) {
                    itemView.findViewById<TextView>(R.id.menu_item_text_view).setTextColor(Color.BLACK)
                } else {
                    itemView.findViewById<TextView>(R.id.menu_item_text_view).setTextColor(Color.WHITE)
                }
            }

            // Turns a literal backslash-n in labels into a real line break, so "Mis\\nPedidos"
            // shows on two lines.
            itemView.findViewById<TextView>(R.id.menu_item_text_view).text = value.label.replace("\\n","\n")
            itemView.setOnClickListener {
                // Rebinds the previously selected row so it shows as unselected, then the new one.
                // For example, if row 0 is selected and row 3 is tapped, rows 0 and 3 are rebound.
                notifyItemChanged(selectedPos)
                selectedPos = adapterPosition
                notifyItemChanged(selectedPos)
                // Marks the tapped row selected at once, before the queued rebind happens.
                itemView.isSelected = true
                itemView.findViewById<ImageView>(R.id.menu_item_image_view).isSelected = true
                onItemClick.invoke(adapterPosition)
            }
        }
    }

    interface MenuClickListener {
        fun onMenuClick(position: Int)
    }
}
