package com.jalnovex.heineken

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.barteksc.pdfviewer.PDFView
import com.jalnovex.heineken.activities.ARG_TUBAR_LOGIN
import com.jalnovex.heineken.activities.INTENT_OPEN_TUBAR_APP_ACTION
import com.jalnovex.heineken.activities.MainActivity
import com.jalnovex.heineken.activities.SplashScreen
import com.jalnovex.heineken.activities.TUBAR_PACKAGE_NAME
import com.jalnovex.heineken.activities.VideoActivity
import com.jalnovex.heineken.fragments.GridFragment
import com.jalnovex.heineken.fragments.ImageWithVideosFragment
import com.jalnovex.heineken.fragments.PdfFragment
import com.jalnovex.heineken.fragments.SubmenuContentFragment
import com.jalnovex.heineken.model.Archivo
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class BrowseTest : AppTest() {
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }

    private fun positive() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun mainScreenShowsTheMenuAndTheFirstMenusGrid() {
        val main = mainScreen()
        val menu = main.findViewById<RecyclerView>(R.id.fragment_master_menu)
        waitUntil { menu.childCount == 3 }
        assertEquals(listOf("Portfolio", "TuBar", "Salir"), rows(menu).map { it.findViewById<TextView>(R.id.menu_item_text_view).text.toString() })
        assertEquals(listOf(true, false, false), rows(menu).map { it.findViewById<ImageView>(R.id.menu_item_image_view).isSelected })
        waitUntil { rows(menu).all { it.findViewById<ImageView>(R.id.menu_item_image_view).drawable != null } }
        assertEquals(1, menu.itemDecorationCount)
        val grid = main.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { grid.childCount == 2 }
        assertEquals(listOf(2, 3), rows(grid).map { it.findViewById<LinearLayout>(R.id.rowDynamicItemsLinearLayout).childCount })
        grid.adapter!!.notifyDataSetChanged()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf(2, 3), rows(grid).map { it.findViewById<LinearLayout>(R.id.rowDynamicItemsLinearLayout).childCount })
        val share = { name: String -> (shown(main, name).parent as View).findViewById<Button>(R.id.shareButton).visibility }
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(share("Tarifas"), share("Cervezas")))
        assertTrue(events().contains(""""menu_id":1,"date""""))
    }

    @Test
    fun menuButtonsAskThenOpenTuBarOrCloseTheSession() {
        val main = mainScreen()
        tap(main, "TuBar")
        assertEquals(listOf("¿Quieres abrir la app TuBar?", "Aceptar", "Cancelar"), dialog().texts())
        positive()
        assertEquals("No se ha podido abrir la app TuBar", dialog().texts()[0])

        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = TUBAR_PACKAGE_NAME })
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(TUBAR_PACKAGE_NAME),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = TUBAR_PACKAGE_NAME; name = "$TUBAR_PACKAGE_NAME.Main" } })
        tap(main, "TuBar")
        positive()
        val tubar = shadowOf(main).nextStartedActivity
        assertEquals(INTENT_OPEN_TUBAR_APP_ACTION, tubar.action)
        assertEquals("tl", tubar.getStringExtra(ARG_TUBAR_LOGIN))

        tap(main, "Tarifas")
        tap(main, "Portfolio")
        assertTrue(content(main) is GridFragment)

        tap(main, "Salir")
        assertEquals("¿Quieres cerrar la sesión actual?", dialog().texts()[0])
        positive()
        started(main, SplashScreen::class.java)
        assertTrue(main.isFinishing)
        assertNull(AppSingleton.instance.appData)
    }

    @Test
    fun gridItemsOpenTheirFirstDetailAndShareTheirLink() {
        // Próximamente made downloadable, with an empty detail list
        val catalogue = File("stubs/data/catalogue.json").readText().replace(""""detalle": null""", """"detalle": []""")
            .replace(Regex("""(Proximamente",\s+"orden": 5,\s+"allow_download": )false"""), "$1true")
        answer = { if (it.path!!.endsWith("infoapp")) json(catalogue) else null }
        val main = mainScreen()
        (shown(main, "Próximamente").parent as View).findViewById<Button>(R.id.shareButton).performClick()
        shadowOf(main).nextStartedActivity
        tap(main, "Web")
        assertEquals("https://www.example.com/heineken", shadowOf(main).nextStartedActivity.dataString)
        tap(main, "Anuncio")
        val video = started(main, VideoActivity::class.java)
        assertEquals("anuncio.mp4", (video.getSerializableExtra("archivo") as Archivo).nombre)
        assertTrue(video.getBooleanExtra("downloadable", false))

        (shown(main, "Tarifas").parent as View).findViewById<Button>(R.id.shareButton).performClick()
        val chooser = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://media.example/images/appmercado/tarifas.pdf", chooser.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(events().contains(""""menu_id":1,"archive_id":8,"date":"""))
        assertTrue(events().contains(""""path_of_tree":"Portfolio","share":1"""))

        tap(main, "Tarifas")
        waitUntil { content(main) is SubmenuContentFragment }
    }

    @Test
    fun submenuListsTheSectionsAndOpensChildrenGridsAndLeaves() {
        val main = mainScreen()
        tap(main, "Cervezas")
        waitUntil { content(main, R.id.content) is GridFragment }
        val list = main.findViewById<RecyclerView>(R.id.lvMenuContent)
        assertEquals(5, list.adapter!!.itemCount)
        assertEquals(1, (content(main) as SubmenuContentFragment).adapter!!.selectedPos)
        waitUntil { main.findViewById<ImageView>(R.id.imagen).drawable != null }
        shown(main, "Heineken")
        tap(main, "Amstel")
        tap(main, "Amstel Radler")
        waitUntil { content(main, R.id.content) is PdfFragment }
        tap(main, "Próximamente")
        assertEquals("Información de detalle no disponible", dialog().texts()[0])
    }

    @Test
    fun pdfIsDownloadedAndSharedAndAFailureGoesBack() {
        val main = mainScreen()
        tap(main, "Tarifas")
        waitUntil { content(main, R.id.content) is PdfFragment && File(App.APP_FILES_DIR, "pdf/tarifas.pdf").exists() }
        waitUntil { main.findViewById<PDFView>(R.id.pdfViewer).pageCount == 1 }
        assertEquals(View.GONE, main.findViewById<View>(R.id.imageLoader).visibility)
        assertNull(ShadowDialog.getLatestDialog())
        main.findViewById<Button>(R.id.shareButton).performClick()
        val chooser = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://test.example/images/appmercado/tarifas.pdf", chooser.getStringExtra(Intent.EXTRA_TEXT))

        File(App.APP_FILES_DIR, "pdf/tarifas.pdf").delete()
        answer = { if (it.path!!.endsWith(".pdf")) json("", 404) else null }
        tap(main, "Cervezas")
        tap(main, "Amstel")
        tap(main, "Amstel Radler")
        waitUntil { dialog().texts() == listOf("Información de detalle no disponible", "Aceptar", null) }
        positive()
        waitUntil { content(main, R.id.content) is GridFragment }

        answer = { if (it.path!!.endsWith(".pdf")) json("", 404).setHeadersDelay(1, TimeUnit.SECONDS) else null }
        tap(main, "Amstel Radler")
        tap(main, "Cervezas")
        runCatching { waitUntil(3) { dialog().isShowing } }
        assertFalse(dialog().isShowing)
        assertTrue(content(main, R.id.content) is GridFragment)
    }

    @Test
    fun aTapOnAnImageLinkOpensItsVideo() {
        val main = mainScreen()
        tap(main, "Cervezas")
        tap(main, "Heineken")
        val image = main.findViewById<ImageView>(R.id.image_with_videos)
        waitUntil { image.drawable != null }
        val scale = 800.0 / main.findViewById<View>(R.id.content).width
        val touch = { x: Int, y: Int ->
            image.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, (x / scale).toFloat(), (y / scale).toFloat(), 0))
        }
        touch(600, 400)
        assertNull(shadowOf(main).nextStartedActivity)
        touch(150, 200)
        assertEquals("anuncio.mp4", (started(main, VideoActivity::class.java).getSerializableExtra("archivo") as Archivo).nombre)
        assertTrue(events().contains(""""section_id":111,"archive_id":1,"""))
        assertFalse(events().contains(""""share":1"""))
    }
}
