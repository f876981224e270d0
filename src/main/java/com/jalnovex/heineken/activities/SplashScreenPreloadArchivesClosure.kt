package com.jalnovex.heineken.activities

import android.widget.TextView
import com.jalnovex.heineken.R
import com.jalnovex.heineken.enums.FileType
import com.jalnovex.heineken.model.Archivo
import com.jalnovex.heineken.utils.FileUtils
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SplashScreenPreloadArchivesClosure(
    private val archives: List<Archivo>,
    private val i: AtomicReference<Int?>,
    private val background: Boolean,
    private val total: Int,
    private val cont: Continuation<Unit>,
    private val screen: SplashScreen
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        for (archive in archives) {
            FileUtils.preloadArchive(archive, i.get())

            if (!background) {
                withContext(Dispatchers.Main) {
                    val tv = screen.findViewById<TextView>(R.id.textViewProgressBar)
                    tv.setText(
                        screen.getString(R.string.loading_t_x_of_y)
                            .format(
                                FileType.getById(archive.tipo.id).toString()
                                    .lowercase(),
                                i.get(),
                                total
                            )
                    )
                }
            }
            // In the foreground, the waiting caller resumes once the counter reaches the total
            if (i.get() == total && !background) {
                cont.resume(Unit)
            }
            i.set(i.get()!! + 1)
            if (background) Thread.sleep(100)
        }
    }
}
