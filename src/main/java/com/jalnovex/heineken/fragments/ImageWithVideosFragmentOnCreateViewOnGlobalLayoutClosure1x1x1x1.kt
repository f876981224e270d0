package com.jalnovex.heineken.fragments

import android.widget.ImageView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.jalnovex.heineken.model.Archivo
import com.jalnovex.heineken.utils.CustomGlide
import com.jalnovex.heineken.utils.GlideApp
import kotlinx.coroutines.CoroutineScope
import java.io.File
import java.util.concurrent.atomic.AtomicReference

internal class ImageWithVideosFragmentOnCreateViewOnGlobalLayoutClosure1x1x1x1(
    private val archivo: Archivo,
    private val fragment: ImageWithVideosFragment,
    private val loader: ImageView,
    private val scale: AtomicReference<Double?>,
    private val containerWidth: Int,
    private val imageView: ImageView
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val path = archivo.absolutePath
        GlideApp.with(fragment.requireContext())
            .asBitmap()
            .load(
                File(archivo.absolutePath)
            )
            .apply(
                RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .signature(CustomGlide.getFechaCreacionSignatureKey(archivo))
            )
            .into(
                ImageWithVideosTarget(
                    loader,
                    path,
                    fragment,
                    scale,
                    containerWidth,
                    imageView)
            )
    }
}
