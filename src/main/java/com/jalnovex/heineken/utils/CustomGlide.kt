/*
 * Configures Glide's disk cache and offers helpers that load images into an ImageView and shrink
 * oversized bitmaps. URL loads are sanitized first, while Archivo loads first run
 * FileUtils.preloadArchive on an IO coroutine and continue only when it reports SUCCESS. Both
 * paths end in loadGlideImage, which builds shared request options, switches the source to the
 * local file with a signature when an Archivo is given, and starts the Glide request on the Main
 * dispatcher with a logging listener. scaleBitmapIfTooLarge stands apart and clamps a bitmap's
 * longer side to the texture limit held in AppSingleton.
 */
package com.jalnovex.heineken.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Log
import android.widget.ImageView
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.signature.ObjectKey
import com.jalnovex.heineken.App
import com.jalnovex.heineken.AppSingleton
import com.jalnovex.heineken.R
import com.jalnovex.heineken.enums.GenericResponse
import com.jalnovex.heineken.extensions.sanitizeUrl
import com.jalnovex.heineken.model.Archivo
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@GlideModule
class CustomGlide : AppGlideModule() {

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        // The disk cache limit is 16 times App.BYTES_IN_1_GIGA, given to an internal-storage cache
        // factory.
        val cacheSize = App.BYTES_IN_1_GIGA * 16 // 16 GB
        builder.setDiskCache(InternalCacheDiskCacheFactory(context, cacheSize))
    }

    companion object {

        /**
         * Using createdAtTime as the signature means a file at the same path gets a new cache
         * entry whenever that value changes, instead of reusing a stale cached image.
         */
        fun getFechaCreacionSignatureKey(archivo: Archivo): ObjectKey {
            return ObjectKey(archivo.createdAtTime)
        }

        fun loadGlideImageFromUrl(imageView: ImageView, url: String) {
            loadGlideImage(imageView, url.sanitizeUrl())
        }

        /**
         * Any preload result other than SUCCESS leaves the view untouched, with its current
         * content and no placeholder.
         */
        fun loadGlideImageFromArchivo(imageView: ImageView, archivo: Archivo) {
            // Se recupera el archivo
            GlobalScope.launch(Dispatchers.IO) {
                val fileResult = FileUtils.preloadArchive(archivo)
                if (fileResult == GenericResponse.SUCCESS) {
                    loadGlideImage(imageView, archivo = archivo) // Se carga la imagen
                }
            }

        }

        private fun loadGlideImage(imageView: ImageView, url: String? = null, archivo: Archivo? = null) {
            // Starts as the URL and is replaced by a File when an Archivo is passed; if both
            // arguments are null the request loads null.
            var source: Any? = url
            try {
                var requestOptions = RequestOptions()
                    .placeholder(R.drawable.animation_progress)
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                archivo?.run {
                    source = File(archivo.absolutePath)
                    requestOptions = requestOptions.signature(getFechaCreacionSignatureKey(this))
                }

                // Label used only in the listener logs: the URL as is, or the File's toString (its
                // path), or "null".
                val url = source as? String ?: source.toString()
                // The request is started on the Main dispatcher because callers, such as the IO
                // coroutine in loadGlideImageFromArchivo, may be on a background thread.
                GlobalScope.launch(Dispatchers.Main) {
                    GlideApp.with(imageView.context)
                        .load(source)
                        .apply(requestOptions)
                        .listener(object : RequestListener<Drawable> {
                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: com.bumptech.glide.request.target.Target<Drawable>?,
                                isFirstResource: Boolean
                            ): Boolean {
                                Log.i("GLIDE", "$url LOAD FAILED")
                                // Returning false lets Glide carry on with its default failure
                                // handling of the target.
                                return false
                            }

                            override fun onResourceReady(
                                resource: Drawable?, model: Any?,
                                target: Target<Drawable>?, dataSource: DataSource?,
                                isFirstResource: Boolean
                            ): Boolean {
                                Log.i("GLIDE", "$url ${dataSource?.name ?: "SIN DATASOURCE"}")
                                // Returning false lets Glide set the drawable into the ImageView
                                // itself.
                                return false
                            }
                        })
                        .into(imageView)
                }
            } catch (e: Exception) {
                // Only covers building options and launching; exceptions thrown inside the
                // launched coroutine are not caught here.
                e.printStackTrace()
            }
        }


        /**
         * Intenta reajustar un bitmap al tamaño máximo de textura renderizable
         * @param original bitmap original
         * @return bitmap escalado al tamaño de textura si fuera necesario
         */
        fun scaleBitmapIfTooLarge(original: Bitmap): Bitmap? {
            var resultado: Bitmap? = original
            val aspectRatio =
                original.width.toFloat() / original.height.toFloat() //Se calcula el aspecto
            // Scaling starts when the longer side equals or exceeds the limit, so a side exactly
            // at maxTextureSize is still rescaled.
            if (AppSingleton.instance.maxTextureSize <= maxOf(
                    original.width,
                    original.height
                )
            ) { //Si el tamaño actual es mayor al tamaño de textura
                try {
                    // For a limit of 4096, a 3000x6000 bitmap (ratio 0.5) becomes 2048x4096, and
                    // an 8000x2000 one (ratio 4) becomes 4096x1024.
                    resultado = if (original.width <= original.height) {
                        //Se realiza el redimensionado
                        Bitmap.createScaledBitmap(
                            original,
                            (AppSingleton.instance.maxTextureSize * aspectRatio).toInt(),
                            AppSingleton.instance.maxTextureSize,
                            false
                        )
                    } else {
                        //Se realiza el redimensionado
                        Bitmap.createScaledBitmap(
                            original,
                            AppSingleton.instance.maxTextureSize,
                            (AppSingleton.instance.maxTextureSize / aspectRatio).toInt(),
                            false
                        )
                    }
                } catch (e: Exception) {
                    // Callers get null when scaling fails, while smaller bitmaps are returned as
                    // the same instance.
                    resultado = null
                }
            }
            return resultado
        }
    }
}
