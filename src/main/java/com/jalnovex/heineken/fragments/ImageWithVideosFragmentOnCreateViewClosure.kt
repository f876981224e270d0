package com.jalnovex.heineken.fragments

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import com.jalnovex.heineken.enums.GenericResponse
import com.jalnovex.heineken.utils.FileUtils
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ImageWithVideosFragmentOnCreateViewClosure internal constructor(
    private val container: ViewGroup?,
    private val fragment: ImageWithVideosFragment,
    private val view: View,
    private val loader: ImageView,
    private val scale: AtomicReference<Double?>,
    private val imageView: ImageView
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val containerWidth = container?.width ?: 0
        if (containerWidth > 0 ) {
            fragment.detalle?.archivo?.let { archive ->
                fragment.lifecycleScope.launch (Dispatchers.IO){
                    val resp = FileUtils.preloadArchive(archive)
                    if(resp == GenericResponse.SUCCESS) {
                        fragment.lifecycleScope.launch(
                            Dispatchers.Main,
                            block = ImageWithVideosFragmentOnCreateViewOnGlobalLayoutClosure1x1x1x1(archive, fragment,
                                loader, scale, containerWidth, imageView)
                        )
                    }
                    else {
                        withContext(
                            Dispatchers.Main,
                            ImageWithVideosFragmentOnCreateViewOnGlobalLayoutClosure1x1x1x2(fragment, resp)
                        )
                    }
                }
            }

            // The container has a size now, so stop listening for layout passes
            view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
    }
}
