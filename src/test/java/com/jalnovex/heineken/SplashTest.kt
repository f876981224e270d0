package com.jalnovex.heineken

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.jalnovex.heineken.activities.MainActivity
import com.jalnovex.heineken.enums.GenericResponse
import com.jalnovex.heineken.model.Archivo
import com.jalnovex.heineken.model.Tipo
import com.jalnovex.heineken.room.AppDatabase
import com.jalnovex.heineken.utils.FileUtils
import com.jalnovex.heineken.utils.MercadoSharedPreference.LOGIN
import com.jalnovex.heineken.utils.MercadoSharedPreference.PASSWORD
import com.jalnovex.heineken.utils.MercadoSharedPreference.PASSWORD_IV
import com.jalnovex.heineken.utils.MercadoSharedPreference.REMEMBER_USERNAME
import com.jalnovex.heineken.utils.MercadoSharedPreference.SUPPORT_PHONE
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SplashTest : AppTest() {
    private fun visible(activity: android.app.Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun logInAsNewUserSavesTheLoginAndShowsTheConditions() {
        val splash = splash().apply { logIn() }
        waitUntil { visible(splash, R.id.linearCondiciones) }
        val login = requested("/ws/api/mercado/login")[0]
        assertEquals("/ws/api/mercado/login" to "login=comercial%40example.com&password=cerveza", login.path to login.body.readUtf8())
        assertEquals("Condiciones", splash.findViewById<TextView>(R.id.textViewCondiciones).text.toString())
        assertEquals("comercial@example.com", prefs.getString(LOGIN.value, null))
        assertEquals("910 000 111", prefs.getString(SUPPORT_PHONE.value, null))
        assertEquals("910 000 111", splash.findViewById<TextView>(R.id.textViewSupportPhone).text.toString())
        assertFalse(prefs.getBoolean(REMEMBER_USERNAME.value, true))
    }

    @Test
    fun logInErrorsShowTheirAlerts() {
        val splash = splash()
        splash.logIn(email = "")
        assertEquals("El campo usuario o email no puede estar vacío", dialog().texts()[0])
        splash.logIn(password = "")
        assertEquals("El campo contraseña no puede estar vacío", dialog().texts()[0])
        assertTrue(requested("/ws/api/mercado/login").isEmpty())

        answer = { json("""{"code":0,"msg":"Usuario o contraseña incorrectos"}""", 401) }
        splash.logIn()
        waitUntil { dialog().texts()[0] == "Usuario o contraseña incorrectos" }

        answer = { json("""{"code":0,"msg":"Nueva versión","update_link":"https://store.example/app"}""", 505) }
        splash.logIn()
        waitUntil { dialog().texts() == listOf("Nueva versión", "Actualizar", "Salir") }
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://store.example/app", shadowOf(splash).nextStartedActivity.dataString)

        answer = { json("""{"code":2,"msg":"Actualiza la app","update_link":"https://store.example/app"}""") }
        splash.logIn()
        waitUntil { dialog().texts() == listOf("Actualiza la app", "Actualizar", "Salir") }

        answer = { MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) }
        splash.logIn()
        waitUntil { dialog().texts()[0] == "No se ha podido conectar con el servidor" }
        assertFalse(visible(splash, R.id.linearCondiciones))
    }

    @Test
    fun rememberMeKeepsThePasswordEncryptedAndFillsItIn() {
        val splash = splash()
        splash.findViewById<SwitchCompat>(R.id.switchRememberUsername).isChecked = true
        splash.logIn()
        waitUntil { prefs.contains(PASSWORD.value) }
        assertNotEquals("cerveza", prefs.getString(PASSWORD.value, null))
        assertTrue(prefs.contains(PASSWORD_IV.value))

        AppSingleton.instance.resetInstance()
        val next = splash()
        assertEquals("comercial@example.com", next.findViewById<TextView>(R.id.editTextEmail).text.toString())
        assertEquals("cerveza", next.findViewById<TextView>(R.id.editTextPassword).text.toString())
        next.findViewById<SwitchCompat>(R.id.switchRememberUsername).isChecked = false
        next.findViewById<View>(R.id.buttonLogin).performClick()
        waitUntil { !prefs.contains(PASSWORD.value) && !prefs.contains(PASSWORD_IV.value) }
    }

    @Test
    fun forgotPasswordOpensThePortal() {
        val splash = splash()
        splash.findViewById<View>(R.id.textViewForgotYourPassword).performClick()
        val intent = shadowOf(splash).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://test.portal.example/login?forgot=1", intent.dataString)
    }

    @Test
    fun conditionsMustBeCheckedToLoadTheCatalogue() {
        val splash = splash().apply { logIn() }
        waitUntil { visible(splash, R.id.linearCondiciones) }
        splash.findViewById<View>(R.id.buttonAceptarCondiciones).performClick()
        assertEquals("Debes aceptar las condiciones para continuar", dialog().texts()[0])
        assertTrue(requested("/ws/api/mercado/infoapp").isEmpty())
        splash.findViewById<CheckBox>(R.id.checkboxCondiciones).isChecked = true
        splash.findViewById<View>(R.id.buttonAceptarCondiciones).performClick()
        started(splash, MainActivity::class.java)
        assertEquals("Bearer tok", requested("/ws/api/mercado/infoapp")[0].getHeader("Authorization"))
    }

    @Test
    fun sameLoginLoadsTheCatalogueAndItsImmediateFilesBeforeTheMainScreen() {
        prefs.edit().putString(LOGIN.value, "comercial@example.com").commit()
        val splash = splash().apply { logIn() }
        started(splash, MainActivity::class.java)
        val data = AppSingleton.instance.appData!!
        assertEquals(listOf("Portfolio", "TuBar", "Salir"), data.menu.map { it.nombre })
        assertEquals(listOf("Tarifas", "Cervezas", "Anuncio", "Web", "Próximamente"), data.menu[0].secciones.map { it.nombre })
        assertEquals("Cargando image 8 de 8", splash.findViewById<TextView>(R.id.textViewProgressBar).text.toString())
        for (name in listOf("icon/portfolio.png", "icon/portfolio_head.png", "icon/salir.png", "img/cervezas.png", "img/radler.png"))
            assertTrue(name, File(App.APP_FILES_DIR, name).exists())
        waitUntil { File(App.APP_FILES_DIR, "pdf/tarifas.pdf").exists() && File(App.APP_FILES_DIR, "img/catalogo.png").exists() }
        assertTrue(requested("/images/appmercado/anuncio.mp4").isEmpty())
    }

    @Test
    fun failedCatalogueLoadShowsTheRefreshButtonWhichLoadsAgain() {
        prefs.edit().putString(LOGIN.value, "comercial@example.com").commit()
        answer = { if (it.path!!.endsWith("infoapp") && requested("/ws/api/mercado/infoapp").size == 1) json("", 500) else null }
        val splash = splash().apply { logIn() }
        waitUntil { visible(splash, R.id.imageViewRefreshData) }
        assertEquals("No se ha podido conectar con el servidor", dialog().texts()[0])
        splash.findViewById<View>(R.id.imageViewRefreshData).performClick()
        started(splash, MainActivity::class.java)
    }

    @Test
    fun fileCacheDownloadsOnlyNewFiles() {
        val archivo = Archivo(1, "tarifas.pdf", "01/12/2026 10:0:0", 2, Tipo(4, "pdf"))
        assertEquals(GenericResponse.SUCCESS, FileUtils.preloadArchive(archivo))
        assertArrayEquals(File("stubs/data/files/tarifas.pdf").readBytes(), File(App.APP_FILES_DIR, "pdf/tarifas.pdf").readBytes())
        val dao = AppDatabase.getInstance().archiveDao()
        assertEquals(archivo.createdAtDate, dao.findByPath("pdf/tarifas.pdf")!!.created_at)
        assertEquals(GenericResponse.SUCCESS, FileUtils.preloadArchive(archivo))
        assertEquals(1, requested("/images/").size)

        val newer = archivo.copy(fecha_creacion = "02/12/2026 9:0:0")
        assertEquals(GenericResponse.SUCCESS, FileUtils.preloadArchive(newer))
        assertEquals(2, requested("/images/").size)
        assertEquals(newer.createdAtDate, dao.findByPath("pdf/tarifas.pdf")!!.created_at)

        assertEquals(GenericResponse.ERROR, FileUtils.preloadArchive(archivo.copy(nombre = "nada.pdf")))
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        assertEquals(GenericResponse.NETWORK_NOT_AVAILABLE, FileUtils.preloadArchive(archivo))
        assertEquals(3, requested("/images/").size)
    }
}
