/*
 * Shows one top-level menu as a list of its sections next to a content area, and fills that area
 * with whatever the selected section leads to. The menu is picked by the position argument, and
 * the chosen section by the index argument or by the saved state. Clicking a list row or a grid
 * cell runs loadSubfragment. It either shows a grid of child sections, recursing on each further
 * click, or passes the section's first detail to loadDetalle. loadDetalle chooses a video screen,
 * an outside URL view, a PDF fragment or an image fragment by the file type id.
 */
package com.jalnovex.heineken.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalnovex.heineken.AppSingleton
import com.jalnovex.heineken.R
import com.jalnovex.heineken.activities.VideoActivity
import com.jalnovex.heineken.adapter.MenuListAdapter
import com.jalnovex.heineken.enums.FileType
import com.jalnovex.heineken.extensions.replaceFragment
import com.jalnovex.heineken.extensions.sanitizeUrl
import com.jalnovex.heineken.manager.EventManager
import com.jalnovex.heineken.model.Archivo
import com.jalnovex.heineken.model.Menu
import com.jalnovex.heineken.model.Seccion
import com.jalnovex.heineken.model.SeccionDetalle
import com.jalnovex.heineken.ui.CustomAlertDialog
import com.jalnovex.heineken.ui.MenuActionItem
import com.jalnovex.heineken.utils.CustomGlide

class SubmenuContentFragment : Fragment() {

    /**
     * Position of the selected section in menu.secciones. It is set by onMenuClick and written to
     * the saved state, so the selection survives recreation.
     */
    var index: Int = 0
    /**
     * Index into appData.menu of the menu this fragment shows. It is read only from the arguments.
     */
    private var position: Int = 0

    private var menu: Menu? = null
    /**
     * One list row per section, built from each section's nombre in the same order, so a row index
     * is also a section index.
     */
    private var items: Array<MenuActionItem> = emptyArray()

    var adapter: MenuListAdapter<MenuActionItem>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let { args ->
            position = args.getInt(ARG_POSITION)
            // A saved index takes priority over the argument, so the section the user last picked
            // is kept after recreation.
            index = savedInstanceState?.getInt(ARG_INDEX) ?: args.getInt(ARG_INDEX)
        }

        // appData must already be loaded before this fragment is created. For example,
        // newInstance(2, 1) shows appData.menu[2] and first loads secciones[1].
        val appData= AppSingleton.instance.appData!!
        menu = appData.menu[position]
        items = menu!!.secciones.map{ MenuActionItem(it.nombre) }.toTypedArray()
        // When recreated, the section's content is restored with the fragments, not loaded again
        if (savedInstanceState == null) loadSubfragment(menu!!.secciones[index],false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(ARG_INDEX, index)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_submenu_content, container, false)

        val lvMenuContent: RecyclerView = view.findViewById(R.id.lvMenuContent)

        // The header image is only loaded when the menu has a head.
        menu?.head?.let {
            val img: ImageView = view.findViewById(R.id.imagen)
            CustomGlide.loadGlideImageFromArchivo(img, Archivo.getIconArchivo(it))
        }

        // The adapter receives the current index along with the rows. The items and index must
        // already be set by onCreate.
        adapter = MenuListAdapter(R.layout.row_menu_action_item, requireActivity(), items,index)
        lvMenuContent.adapter = adapter
        lvMenuContent.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        // The lambda parameter shadows the index field; onMenuClick is the step that stores it.
        adapter!!.onItemClick = { index -> onMenuClick(index) }

        return view
    }

    // Sections with children open a grid; leaf sections open their first detail.
    private fun loadSubfragment(seccion: Seccion, addtoStack: Boolean = true) {


        if (seccion.children.isNotEmpty()) {
            val gridFragment = GridFragment.newInstance(0,position,intArrayOf(index),seccion)
            // Each cell click logs the child section. A child that has its own children opens a
            // nested grid that is always added to the back stack. A leaf child opens its first
            // detail.
            gridFragment.onItemClick = { index: Int->
                EventManager.saveAnalyticsSectionEvents(seccion.children[index])
                if (seccion.children[index].children.isNotEmpty()) {
                    loadSubfragment(seccion.children[index], true)
                } else {
                    when {
                        // A null or empty detail list shows the same "not available" alert. Only
                        // detail[0] is ever opened.
                        seccion.children[index].detalle == null -> CustomAlertDialog.showAlert(requireActivity(), getString(R.string.atencion), getString(R.string.informacion_de_detalle_no_disponible))
                        (seccion.children[index].detalle?.size ?: 0) > 0 -> loadDetalle(seccion.children[index].detalle?.get(0), seccion.children[index].allow_download)
                        else -> CustomAlertDialog.showAlert(requireActivity(), getString(R.string.atencion), getString(R.string.informacion_de_detalle_no_disponible))
                    }
                }
            }
            // The grid takes the place of whatever is in R.id.content, and a back stack entry is
            // added only when addtoStack is true.
            replaceFragment(gridFragment, R.id.content, addtoStack)
        }else {
            when {
                seccion.detalle == null -> CustomAlertDialog.showAlert(requireActivity(), getString(R.string.atencion), getString(R.string.informacion_de_detalle_no_disponible))
                (seccion.detalle?.size ?: 0) > 0 -> loadDetalle(seccion.detalle?.get(0), seccion.allow_download, addtoStack)
                else -> CustomAlertDialog.showAlert(requireActivity(), getString(R.string.atencion), getString(R.string.informacion_de_detalle_no_disponible))
            }
        }
    }

    private fun loadDetalle(detalle: SeccionDetalle?, downloadable: Boolean = false, addtoStack: Boolean = true) {
        if (detalle == null) {
            CustomAlertDialog.showAlert(requireActivity(), getString(R.string.atencion), getString(R.string.informacion_de_detalle_no_disponible))
        }
        else
        {
            // The branch is chosen by comparing the file type's id to the FileType ids. Video and
            // URL details start a new activity, so addtoStack has no effect on them.
            if (detalle.archivo.tipo.id == FileType.VIDEO.id) {
                Log.i("DETAIL", "${FileType.VIDEO} ${detalle.archivo.nombre}")
                val intent = Intent(context, VideoActivity::class.java)
                val bundle = Bundle()
                // VideoActivity receives the detail, its file and the download flag as extras
                // under these keys.
                bundle.putSerializable("section_detail", detalle)
                bundle.putSerializable("archivo", detalle.archivo)
                bundle.putBoolean("downloadable", downloadable)
                startActivity(intent.putExtras(bundle))
            } else if (detalle.archivo.tipo.id == FileType.PDF.id) {
                Log.i("DETAIL", "${FileType.PDF} ${detalle.archivo.nombre}")
                replaceFragment(PdfFragment.newInstance(index,detalle, detalle.archivo, downloadable), R.id.content, addtoStack)
            } else if (detalle.archivo.tipo.id == FileType.URL.id) {
                // For URL details, archivo.nombre holds the address itself, which is opened with
                // ACTION_VIEW.
                Log.i("DETAIL", "${FileType.URL} ${Uri.parse(detalle.archivo.nombre)}")
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(detalle.archivo.nombre)
                startActivity(intent)
            } else {
                // Any other type is handled as an image. The URL built here is used only for the
                // log, and the fragment receives the detail itself.
                Log.i("DETAIL", "https://media.example/images/appmercado/${detalle.archivo.nombre}".sanitizeUrl())
                replaceFragment(ImageWithVideosFragment.newInstance(detalle,index,downloadable), R.id.content, addtoStack)
            }
        }
    }

    private fun onMenuClick(index: Int) {
        // The field is updated before loading, so onSaveInstanceState stores the newly chosen
        // section.
        this.index = index
        val seccion = menu!!.secciones[index]
        EventManager.saveAnalyticsSectionEvents(seccion)
        // Uses the default addtoStack of true, so back returns to the previous section's content.
        loadSubfragment(seccion)
    }

    companion object {
        private const val ARG_POSITION = "arg_position"
        private const val ARG_INDEX = "arg_index"


        /**
         * Both values go into the arguments, so they survive when the system recreates the
         * fragment.
         */
        fun newInstance(position: Int = 0, index: Int = 0): SubmenuContentFragment {
            val fragment = SubmenuContentFragment()
            val args = Bundle().apply {
                putInt(ARG_POSITION, position)
                putInt(ARG_INDEX, index)
            }
            fragment.arguments = args
            return fragment
        }
    }
}
