/*
 * Shows one section detail's image at the container's width and turns taps on it into video
 * launches. onCreateView waits for the first layout pass in which the parent container has a
 * width, preloads the detail's archive on the IO dispatcher, then has Glide decode it into an
 * ImageWithVideosTarget, which writes the bitmap-to-container width ratio into the shared scale
 * reference. The touch listener multiplies each tap by that ratio, and openVideo hit-tests the
 * result against the detail's link rectangles. onResume syncs the side menu's selection with this
 * page's index, and the share button is shown only when the fragment was created as downloadable.
 */
package com.jalnovex.heineken.fragments

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.jalnovex.heineken.R
import com.jalnovex.heineken.activities.MainActivity
import com.jalnovex.heineken.activities.VideoActivity
import com.jalnovex.heineken.enums.GenericResponse
import com.jalnovex.heineken.extensions.sanitizeUrl
import com.jalnovex.heineken.manager.EventManager
import com.jalnovex.heineken.model.SeccionDetalle
import com.jalnovex.heineken.ui.CustomAlertDialog
import com.jalnovex.heineken.utils.CustomGlide
import com.jalnovex.heineken.utils.CustomShare
import com.jalnovex.heineken.utils.FileUtils
import com.jalnovex.heineken.utils.GlideApp
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ImageWithVideosFragment : Fragment() {
    private var detalle: SeccionDetalle? = null
    private var index = 0
    /**
     * Decides whether the share button is shown and is forwarded to VideoActivity with each opened
     * video.
     */
    private var downloadable: Boolean = false

    private val rotateAnimation: Animation by lazy {
        AnimationUtils.loadAnimation(activity, R.anim.rotate_loader)
    }

    /**
     * Built on first use from the archive's file name; only the share button reads it.
     */
    private val url: String by lazy {
        ("https://test.media-host.example/images/appmercado/" + detalle?.archivo?.nombre).sanitizeUrl()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The cast is non-null, so this needs a bundle that holds a section detail, as
            // newInstance always puts one.
            detalle = (it.getSerializable(ARG_SECTION_DETAIL) as SeccionDetalle)
            index = it.getInt(ARG_INDEX)
            downloadable = it.getBoolean(ARG_DOWNLOADABLE)
        }
    }

    companion object {
        private const val ARG_SECTION_DETAIL = "arg_section_detail"
        private const val ARG_INDEX = "arg_index"
        private const val ARG_DOWNLOADABLE = "arg_downloadable"

        /**
         * Packs all three values into the arguments bundle, which onCreate and onResume read back.
         */
        fun newInstance(
            sectionDetail: SeccionDetalle,
            index: Int,
            downloadable: Boolean
        ) = ImageWithVideosFragment().apply {
            arguments = Bundle().apply {
                putSerializable(ARG_SECTION_DETAIL, sectionDetail)
                putInt(ARG_INDEX, index)
                putBoolean(ARG_DOWNLOADABLE, downloadable)
            }
        }
    }

    private fun openVideo(x: Int, y: Int) {
        detalle?.enlaces?.forEach {
            // Each link is stored as origin plus size, so a link at (100, 200) sized 50 by 40
            // covers x 100 to 149 and y 200 to 239, because Rect.contains excludes the right and
            // bottom edges.
            val linkRect = Rect(it.x, it.y, it.x + it.ancho, it.y + it.alto)
            // There is no break, so every link that contains the point logs an event and starts
            // its own VideoActivity.
            if (linkRect.contains(x, y)) {
                // Logged with 0, where the share button logs with 1.
                detalle?.let { detalle ->
                    EventManager.saveArchiveClickEvent(
                        null,
                        null,
                        detalle,
                        0,
                        it.archivo
                    )
                }
                Intent(context, VideoActivity::class.java).also { intent ->
                    Bundle().apply {
                        putSerializable("section_detail", detalle)
                        putSerializable("archivo", it.archivo)
                        putBoolean("downloadable", downloadable)
                    }.let { intent.putExtras(it) }.also {
                        startActivity(intent)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The menu pane holds either a grid or a submenu list, and the two cases below handle
        // each.
        var objectFragment: Fragment? = activity?.supportFragmentManager?.findFragmentById(
            R.id.menu_content
        )
        // The cast means the host activity must be a MainActivity whenever the menu pane holds a
        // GridFragment.
        if (objectFragment is GridFragment)
            (activity as MainActivity).mPanes.openPane()

        arguments?.let {
            // Highlights this page's entry in the submenu by setting both the fragment's and the
            // adapter's position, then redraws the list.
            val fragmentHome = objectFragment as? SubmenuContentFragment
            fragmentHome?.index = it.getInt(ARG_INDEX)
            fragmentHome?.adapter?.selectedPos = it.getInt(ARG_INDEX)
            fragmentHome?.adapter?.notifyDataSetChanged()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_image_with_videos, container, false)
        val imageView = view.findViewById<ImageView>(R.id.image_with_videos)
        val loader = view.findViewById<ImageView>(R.id.imageLoader)
        loader.startAnimation(rotateAnimation)
        loader.visibility = View.VISIBLE
        // Ratio of bitmap width to container width, used to map touch points onto the image's link areas
        val scale = AtomicReference<Double?>(0.0)
        val vto = view.viewTreeObserver
        vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val containerWidth = container?.width ?: 0
                // Until the container is measured its width is 0; the listener stays attached and
                // retries on the next layout pass, which also keeps the target from dividing by
                // zero.
                if (containerWidth > 0 ) {
                    detalle?.archivo?.let { archive ->
                        lifecycleScope.launch (Dispatchers.IO){
                            // The preload runs on the IO dispatcher, while Glide and every view
                            // and dialog are touched only from Main.
                            val resp = FileUtils.preloadArchive(archive)
                            if(resp == GenericResponse.SUCCESS) {
                                lifecycleScope.launch(Dispatchers.Main) {
                                    val path = archive.absolutePath
                                    // The signature is derived from the archive, so an archive
                                    // with a new key makes Glide skip its cached bitmap instead of
                                    // showing a stale one.
                                    GlideApp.with(requireContext())
                                        .asBitmap()
                                        .load(
                                            File(path)
                                        )
                                        .apply(
                                            RequestOptions()
                                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                                .signature(CustomGlide.getFechaCreacionSignatureKey(archive))
                                        )
                                        .into(
                                            ImageWithVideosTarget(
                                                loader,
                                                path,
                                                this@ImageWithVideosFragment,
                                                scale,
                                                containerWidth,
                                                imageView)
                                        )
                                }
                            }
                            else {
                                withContext(Dispatchers.Main) {
                                    // Any result other than SUCCESS shows a network message or a
                                    // generic unavailable message, and confirming it pops this
                                    // fragment off the back stack.
                                    CustomAlertDialog.showOkCancelAlert(
                                        requireContext(),
                                        getString(R.string.atencion),
                                        if (resp == GenericResponse.NETWORK_NOT_AVAILABLE) getString(
                                            R.string.error_resource_internet_conection
                                        )
                                        else {
                                            getString(R.string.informacion_de_detalle_no_disponible)
                                        },
                                        false,
                                        false,
                                        { parentFragmentManager.popBackStack() }
                                    )
                                }
                            }
                        }
                    }

                    // The container has a size now, so stop listening for layout passes
                    view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            }
        })
        Log.d("scale : ", "" + scale.get())
        // Scale starts at 0.0, so a tap before the image is ready maps to (0, 0) and opens only
        // links that cover the origin.
        view.findViewById<ImageView>(R.id.image_with_videos).setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_UP -> {
                    // Both axes use the width ratio; with scale 2.0 a tap at (150, 300) is tested
                    // as (300, 600) in bitmap pixels.
                    openVideo((event.x * scale.get()!!).toInt(), (event.y * scale.get()!!).toInt())
                    v.performClick()
                }
            }
            // Returning true consumes every event, so the ImageView gets no other touch handling
            // and only ACTION_UP acts.
            true
        }

        if(downloadable) {
            view.findViewById<Button>(R.id.shareButton).visibility = View.VISIBLE
            view.findViewById<Button>(R.id.shareButton)
                .setOnClickListener {
                    // The share event is logged before the share sheet opens, and the link shared
                    // is the lazily built url.
                    detalle?.let { detalle ->
                        EventManager.saveArchiveClickEvent(
                            null,
                            null,
                            detalle,
                            1
                        )
                    }
                    CustomShare.shareLink(requireActivity(), url)
                }
        }else{
            view.findViewById<Button>(R.id.shareButton).visibility = View.GONE
        }
        return view
    }
}
