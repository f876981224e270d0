/*
 * Displays one PDF archive inside a fragment. newInstance packs the section index, section detail,
 * archive and downloadable flag into the arguments, and onCreate unpacks them. onCreateView starts
 * a coroutine tied to the view's lifecycle: it shows a spinning loader, preloads the archive on
 * the IO dispatcher, then returns to the main thread to either hand the file to the PDFView or
 * show an alert. onResume syncs the menu pane with this section's index, and the share button,
 * shown only when downloadable, logs an event and shares the archive URL.
 */
package com.jalnovex.heineken.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.jalnovex.heineken.R
import com.jalnovex.heineken.activities.MainActivity
import com.jalnovex.heineken.enums.GenericResponse
import com.jalnovex.heineken.extensions.sanitizeUrl
import com.jalnovex.heineken.manager.EventManager
import com.jalnovex.heineken.model.Archivo
import com.jalnovex.heineken.model.SeccionDetalle
import com.jalnovex.heineken.ui.CustomAlertDialog
import com.jalnovex.heineken.utils.CustomShare
import com.jalnovex.heineken.utils.FileUtils
import com.github.barteksc.pdfviewer.PDFView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

class PdfFragment : Fragment() {
    /**
     * These four fields are assigned only in onCreate; onCreateView, the share click and the url
     * delegate read them afterwards.
     */
    private var sectionIndex: Int? = null
    private var sectionDetail: SeccionDetalle? = null
    private var archivo: Archivo? = null
    private var downloadable: Boolean = false

    /**
     * Loaded on first use, which happens inside the coroutine's main-thread block, after the
     * fragment is attached to its activity.
     */
    private val rotateAnimation: Animation by lazy {
        AnimationUtils.loadAnimation(activity, R.anim.rotate_loader)
    }

    /**
     * Built on the first share click from archivo's nombre, then passed through sanitizeUrl; the
     * result is cached for later clicks.
     */
    private val url: String by lazy {
        ("https://test.example/images/appmercado/${archivo?.nombre}").sanitizeUrl()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments bundle, every field keeps its default: a null archivo makes the load
        // coroutine return early, and a false downloadable hides the share button.
        arguments?.let {
            sectionIndex = it.getInt(ARG_SECTION_INDEX)
            sectionDetail = it.getSerializable(ARG_SECTION_DETAIL) as SeccionDetalle?
            archivo = it.getSerializable(ARG_ARCHIVO) as Archivo
            downloadable = it.getBoolean(ARG_DOWNLOADABLE)
        }
    }

    override fun onResume() {
        super.onResume()
        // The menu pane can be a GridFragment, which asks MainActivity's panes to open, or a
        // SubmenuContentFragment, which gets this section highlighted.
        val menuPane = activity?.supportFragmentManager?.findFragmentById(R.id.menu_content)
        if (menuPane is GridFragment) {
            (activity as MainActivity).mPanes.openPane()
        }
        // The safe cast yields null for any other pane type, and the null-safe calls below then do
        // nothing.
        val submenuContent = menuPane as? SubmenuContentFragment
        arguments?.also {
            // getInt returns 0 when the key is absent, so the first submenu entry would be
            // selected in that case.
            submenuContent?.index = it.getInt(ARG_SECTION_INDEX)
            submenuContent?.adapter?.selectedPos = it.getInt(ARG_SECTION_INDEX)
            submenuContent?.adapter?.notifyDataSetChanged()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_pdf, container, false)
        // Loader shown while the archive is being prepared
        val loader = root.findViewById<ImageView>(R.id.imageLoader)
        //Get archive, while this view lives
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            //-- Load archive from server
            //we check that we have the archive
            //otherwise return
            val file = this@PdfFragment.archivo ?: return@launch
            //show loader
            withContext(Dispatchers.Main) {
                // View changes must happen on the main thread, so the loader is started here
                // before the IO-bound preload begins.
                loader.startAnimation(this@PdfFragment.rotateAnimation)
                loader.visibility = View.VISIBLE
            }
            // Only a SUCCESS result renders the PDF; every other GenericResponse value goes to the
            // not-cancelable alert below.
            val result = FileUtils.preloadArchive(file)
            when (result){
                GenericResponse.SUCCESS -> {
                    //Download success, we can show the archive
                    withContext(Dispatchers.Main) {
                        try {
                            // The view is looked up again at this point rather than captured as
                            // root. The builder opens on page 0 with vertical swiping, double-tap
                            // zoom and annotation rendering. Its draw and page-change callbacks
                            // are empty, and onTap returns true.
                            view?.findViewById<PDFView>(R.id.pdfViewer)!!.fromFile(File(file.absolutePath))
                                .password(null)
                                .defaultPage(0)
                                .enableSwipe(true)
                                .swipeHorizontal(false)
                                .enableDoubletap(true)
                                .onDraw { _, _, _, _ -> }
                                .onDrawAll { _, _, _, _ -> }
                                .onPageError { _, _ ->
                                    Toast.makeText(
                                        requireContext(),
                                        getString(R.string.informacion_de_detalle_no_disponible),
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                                .onPageChange { _, _ -> }
                                .onTap { true }
                                .onLoad {
                                    // The spinner is removed only once the document finishes
                                    // loading. A page error shows a toast but leaves the loader
                                    // alone.
                                    hideLoader()
                                }
                                .onError{
                                    // The loader is hidden first so that it does not keep spinning
                                    // behind the dialog.
                                    hideLoader()
                                    CustomAlertDialog.showAlert(
                                        requireContext(),
                                        getString(R.string.atencion),
                                        getString(R.string.informacion_de_detalle_no_disponible)
                                    )

                                }
                                .enableAnnotationRendering(true)
                                .load()
                        }catch (e: Exception){
                            // Any exception thrown while building or starting the load takes the
                            // same path as onError.
                            e.printStackTrace()
                            hideLoader()
                            CustomAlertDialog.showAlert(
                                requireContext(),
                                getString(R.string.atencion),
                                getString(R.string.informacion_de_detalle_no_disponible)
                            )
                        }
                    }
                } else -> {
                    //We could not download
                    withContext(Dispatchers.Main) {
                        hideLoader()
                        // The dialog cannot be dismissed, so the user must accept, which pops this
                        // fragment off the back stack. NETWORK_NOT_AVAILABLE gets a connection
                        // message, and every other failure gets the generic one.
                        CustomAlertDialog.showOkCancelAlert(
                            context = requireContext(),
                            title = getString(R.string.atencion),
                            message = if (result == GenericResponse.NETWORK_NOT_AVAILABLE) getString(
                                R.string.error_resource_internet_conection
                            ) else getString(R.string.informacion_de_detalle_no_disponible),
                            cancelable = false,
                            onAcceptCallBack = {
                                parentFragmentManager.popBackStack()
                            })
                    }
                }
            }

        }
        //end download

        if(downloadable){
            root.findViewById<Button>(R.id.shareButton).visibility = View.VISIBLE
            root.findViewById<Button>(R.id.shareButton).setOnClickListener {
                if(sectionDetail != null){
                    // The click event, with share = 1, is logged only when a section detail was
                    // supplied; the share happens either way.
                    EventManager.saveArchiveClickEvent(sectionDetail = sectionDetail!!, share = 1)
                }
                CustomShare.shareLink(requireActivity(), url)
            }
        }else{
            root.findViewById<Button>(R.id.shareButton).visibility = View.GONE
        }

        return root
    }

    /**
     * Looking the loader up through view means a destroyed view makes this a no-op.
     */
    private fun hideLoader(){
        //---This function should always be called on the MainThread
        //---Cancel and Hide loader
        view?.findViewById<ImageView>(R.id.imageLoader)?.let {
            // clearAnimation stops the rotation started before the preload, so the hidden view
            // does not keep animating.
            it.clearAnimation()
            it.visibility = View.GONE
        }

    }

    companion object {
        /**
         * These keys are shared by newInstance and onCreate, so both sides must use the same
         * constant.
         */
        private const val ARG_SECTION_INDEX = "arg_section_index"
        private const val ARG_SECTION_DETAIL = "arg_section_detail"
        private const val ARG_ARCHIVO = "arg_archivo"
        private const val ARG_DOWNLOADABLE = "arg_downloadable"

        /**
         * Generate a new instance of the detail page
         */
        @JvmStatic
        fun newInstance(sectionIndex: Int, sectionDetail:SeccionDetalle, archivo: Archivo, downloadable: Boolean): PdfFragment {
            val fragment = PdfFragment()
            val args = Bundle()
            args.putInt(ARG_SECTION_INDEX, sectionIndex)
            // Both models are stored as Serializable, which matches the getSerializable casts in
            // onCreate.
            args.putSerializable(ARG_SECTION_DETAIL, sectionDetail)
            args.putSerializable(ARG_ARCHIVO, archivo)
            args.putBoolean(ARG_DOWNLOADABLE, downloadable)
            fragment.arguments = args
            return fragment
        }
    }
}
