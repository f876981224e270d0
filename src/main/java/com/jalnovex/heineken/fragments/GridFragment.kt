/*
 * Fragment that shows a section's child sections, or a whole menu's sections, as rows in a
 * vertical list. onCreate reads the newInstance arguments and picks the menu from app-wide data by
 * section index. onCreateView inflates the layout, applies the end margin and calls loadView,
 * which groups items into rows and hands them to GridAdapter. onResume syncs the pane and the
 * submenu selection with whatever fragment fills menu_content.
 */
package com.jalnovex.heineken.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalnovex.heineken.AppSingleton
import com.jalnovex.heineken.R
import com.jalnovex.heineken.activities.MainActivity
import com.jalnovex.heineken.adapter.GridAdapter
import com.jalnovex.heineken.model.Menu
import com.jalnovex.heineken.model.Seccion
import kotlinx.android.synthetic.main.grid_layout.view.*

private const val ARG_MARGIN_END = "param1"
private const val ARG_SECCION_INDEX = "param2"
private const val ARG_LEVELS = "param3"
private const val ARG_SECCION = "param4"
/**
 * Bottom spacing given to GridAdapter when there are 9 or more items.
 */
const val GRID_SPACE_BOTTOM = 20

class GridFragment : Fragment() {

    /**
     * Items before position upperRows take upperRows + 1 spans and the rest take upperRows. With
     * upperRows 2, positions 0 and 1 take 3 spans and later ones take 2.
     */
    class CustomSpanSizeLookup(private val upperRows: Int) :
        GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            return if (position < upperRows) {
                upperRows + 1
            } else {
                upperRows
            }
        }
    }

    private var marginEnd = 0
    private var seccionIndex = 0
    private var levels: IntArray? = null
    private var seccion: Seccion? = null
    private var menu: Menu? = null

    companion object {

        /**
         * Every value goes into the arguments bundle so it survives fragment re-creation; levels
         * and seccion may be null.
         */
        fun newInstance(
            marginEnd: Int = 0, seccionIndex: Int = 0, levels: IntArray? = null, seccion: Seccion? = null,
        ) = GridFragment().apply {
            arguments = Bundle().apply {
                putInt(ARG_MARGIN_END, marginEnd)
                putInt(ARG_SECCION_INDEX, seccionIndex)
                putIntArray(ARG_LEVELS, levels)
                putSerializable(ARG_SECCION, seccion)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            marginEnd = it.getInt(ARG_MARGIN_END)
            seccionIndex = it.getInt(ARG_SECCION_INDEX)
            levels = it.getIntArray(ARG_LEVELS)
            // A null section means the grid shows the menu's own sections.
            seccion = it.getSerializable(ARG_SECCION) as Seccion?
        }
        // Requires appData to be loaded and seccionIndex to be within the menu list, or this
        // throws.
        menu = AppSingleton.instance.appData!!.menu[seccionIndex]
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view: View? = inflater.inflate(R.layout.grid_layout, container, false)

        if (view != null) {
            // Applies only when inflation produced layout params, which needs a non-null
            // container; the params are cast to MarginLayoutParams.
            view.layoutParams?.let { layoutParams ->
                (layoutParams as ViewGroup.MarginLayoutParams).apply { marginEnd = this@GridFragment.marginEnd }
                view.layoutParams = layoutParams
            }

            loadView(view)
        }

        return view
    }

    /**
     * Copied into the adapter in loadView, so a value set after the view is built does not reach
     * the adapter.
     */
    var onItemClick: (Int) -> Unit = {}

    private fun loadView(view: View) {

        // Child sections take priority over the menu's sections. Positions are rewritten so each
        // item's position equals its index in this list.
        val list: List<Seccion> = (seccion?.children ?: menu!!.secciones).toList()
        list.forEachIndexed { index, seccion -> seccion.position = index }

        val itemsCount = list.size

        // Up to 8 items give at most two rows, with the longer row last. 9 to 11 items give three
        // rows. 12 or more are chunked into rows of four, with any remainder in a short last row.
        // For example, 10 gives rows of 3, 3 and 4, and 13 gives 4, 4, 4 and 1.
        val split: List<List<Seccion>> = when (itemsCount) {
            1 -> listOf(list)
            2 -> listOf(listOf(list[0]),
                listOf(list[1]))
            3 -> listOf(listOf(list[0]),
                listOf(list[1], list[2]))
            4 -> listOf(listOf(list[0], list[1]),
                listOf(list[2], list[3]))
            5 -> listOf(listOf(list[0], list[1]),
                listOf(list[2], list[3], list[4]))
            6 -> listOf(listOf(list[0], list[1], list[2]),
                listOf(list[3], list[4], list[5]))
            7 -> listOf(listOf(list[0], list[1], list[2]),
                listOf(list[3],
                    list[4],
                    list[5],
                    list[6])
            )
            8 -> listOf(listOf(list[0], list[1], list[2], list[3]),
                listOf(list[4], list[5], list[6], list[7]))
            9 -> listOf(listOf(list[0], list[1], list[2]),
                listOf(list[3], list[4], list[5]),
                listOf(list[6], list[7], list[8])
            )
            10 -> listOf(listOf(list[0], list[1], list[2]),
                listOf(list[3], list[4], list[5]),
                listOf(list[6],
                    list[7],
                    list[8],
                    list[9])
            )
            11 -> listOf(listOf(list[0], list[1], list[2]),
                listOf(list[3],
                    list[4],
                    list[5],
                    list[6]),
                listOf(list[7],
                    list[8],
                    list[9],
                    list[10])
            )

            else -> {
                // Only zero items reach here, since counts 1 to 11 are matched above. An empty
                // result leaves the RecyclerView with no adapter.
                if (itemsCount >= 12) {
                    list.chunked(4)
                } else {
                    emptyList()
                }
            }
        }

        // The menu is passed only for top-level sections. A single item gets height divider 1,
        // otherwise 2.
        GridAdapter(activity = requireActivity(),
            menu = if (seccion == null) menu else null,
            parentSection = seccion,
            heightDivider = if (itemsCount == 1) 1 else 2,
            spaceBottom = if (itemsCount < 9) 0 else GRID_SPACE_BOTTOM
        )
            .apply { items = split }
            .also { adapter ->
                if (adapter.items.size > 0) {
                    adapter.onItemClick = onItemClick
                    view.recyclerView.apply {
                        // Each adapter item is a whole row, so a vertical linear layout is used
                        // rather than a grid manager.
                        layoutManager = LinearLayoutManager(this@GridFragment.context)
                    }
                    view.recyclerView.adapter = adapter
                }
            }
    }

    override fun onResume() {
        super.onResume()
        // Reads whichever fragment currently fills menu_content, which need not be this one.
        val fragment = activity?.supportFragmentManager?.findFragmentById(R.id.menu_content)
        if (fragment is GridFragment) {
            (activity as MainActivity).mPanes.openPane()
        }
        val submenu = fragment as? SubmenuContentFragment
        arguments?.let { args ->
            val selected = args.getIntArray(ARG_LEVELS)?.get(0) ?: 0
            submenu?.index = selected
            submenu?.adapter?.selectedPos = selected
            submenu?.adapter?.notifyDataSetChanged()
        }
    }
}
