/*
 * Builds a vertical menu list from the menu in the app-wide singleton's data, mapping each entry
 * to an icon menu item shown through an adapter with divider decorations. Item clicks reach the
 * caller through setClickListener, which hands the callback to that adapter.
 */
package com.jalnovex.heineken.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalnovex.heineken.AppSingleton
import com.jalnovex.heineken.R
import com.jalnovex.heineken.adapter.MenuListAdapter
import com.jalnovex.heineken.manager.EventManager
import com.jalnovex.heineken.model.Archivo
import com.jalnovex.heineken.ui.IconMenuActionItem
import com.jalnovex.heineken.utils.SimpleDividerItemDecoration

/**
 * A Fragment representing a list of Items.
 *
 */
class MasterFragment : Fragment() {

    /**
     * Stays null until onCreateView runs, so a listener set before then is dropped.
     */
    var adapter: MenuListAdapter<IconMenuActionItem>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_master, container, false)
        loadView(view)
        return view
    }

    private fun loadView(view: View) {
        val modeldRecyclerView = view.findViewById<RecyclerView>(R.id.menu_list)
        modeldRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        // appData must be set before this view is created, or the !! throws.
        val menu = AppSingleton.instance.appData!!.menu

        // Icons are looked up only when given; a null icono or icono_selected leaves that icon
        // null.
        val listMenuItem = menu.map { IconMenuActionItem(label = it.nombre, icon = it.icono?.let {
            Archivo.getIconArchivo(it)
        }, iconSelected= it.icono_selected?.let { Archivo.getIconArchivo(it) }, tipo = it.tipo) }
        adapter = MenuListAdapter(R.layout.row_menu_action_item, requireActivity(), listMenuItem.toTypedArray())
        val context = view.findViewById<RecyclerView>(R.id.menu_list).context
        val dividerItemDecoration = SimpleDividerItemDecoration(context, R.drawable.divider)
        view.findViewById<RecyclerView>(R.id.menu_list).addItemDecoration(dividerItemDecoration)
        view.findViewById<RecyclerView>(R.id.menu_list).adapter = adapter

        // A click event for the first entry is saved on each view creation; the check avoids
        // indexing an empty menu.
        if(menu.isNotEmpty())
            EventManager.saveMenuClickEvent(menu[0])
    }

    fun setClickListener(onItemClick: (Int) -> Unit) {
        adapter?.onItemClick = onItemClick
    }

}
