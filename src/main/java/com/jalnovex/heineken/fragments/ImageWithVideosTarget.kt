/*
 * Receives the bitmap Glide decodes for ImageWithVideosFragment and ends that fragment's loading
 * state: both the ready path and the failed path stop and hide the spinning loader, and the ready
 * path fills the shared scale reference that the fragment's touch listener reads. It keeps no
 * state beyond its constructor arguments.
 */
package com.jalnovex.heineken.fragments

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.jalnovex.heineken.R
import com.jalnovex.heineken.ui.CustomAlertDialog
import com.jalnovex.heineken.utils.CustomGlide
import java.util.concurrent.atomic.AtomicReference

internal class ImageWithVideosTarget(
    private val loader: ImageView,
    private val imgToLoadString: String,
    private val fragment: ImageWithVideosFragment,
    private val scale: AtomicReference<Double?>,
    private val containerWidth: Int,
    private val imageView: ImageView,
    ) : CustomTarget<Bitmap>() {

    override fun onResourceReady(
        bitmap: Bitmap,
        transition: Transition<in Bitmap>?
    ) {
        loader.clearAnimation()
        loader.visibility = View.INVISIBLE
        Log.i("GLIDE", imgToLoadString)
        var scaledBitmap = CustomGlide.scaleBitmapIfTooLarge(bitmap)
        if(scaledBitmap != null) {
            // The ratio uses the width of the bitmap actually shown; a 2160 px wide bitmap in a
            // 1080 px container gives 2.0. containerWidth is positive here because the fragment
            // builds this target only after it has seen a positive width.
            scale.set(scaledBitmap.width.toDouble() / containerWidth.toDouble())
            imageView.setImageBitmap(scaledBitmap)
        }else{
            // If no bitmap comes back, scale keeps its earlier value and the ImageView is left
            // unchanged.
            CustomAlertDialog.showAlert(
                fragment.requireActivity(),
                fragment.getString(R.string.atencion),
                fragment.getString(R.string.no_se_ha_podido_cargar_la_informacion)
            )
        }
    }

    override fun onLoadCleared(placeholder: Drawable?) {
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        loader.clearAnimation()
        loader.visibility = View.INVISIBLE
        Log.i("GLIDE", "$imgToLoadString LOAD FAILED")
        CustomAlertDialog.showAlert(
            fragment.requireActivity(),
            fragment.getString(R.string.atencion),
            fragment.getString(R.string.no_se_ha_podido_cargar_la_informacion)
        )
        super.onLoadFailed(errorDrawable)
    }
}
