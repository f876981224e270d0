package com.jalnovex.heineken

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.jalnovex.heineken.activities.MainActivity
import com.jalnovex.heineken.activities.SplashScreen
import com.jalnovex.heineken.room.AppDatabase
import com.jalnovex.heineken.stubs.Host
import com.jalnovex.heineken.utils.MercadoSharedPreference
import java.io.File
import java.net.InetAddress
import java.net.URI
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The host's part and the API server (MockWebServer with the stand-in's data, at the api.url setting) for each test. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs get() = app.getSharedPreferences("PREFS_MERCADO", Context.MODE_PRIVATE)
    val server = MockWebServer()
    val requests = mutableListOf<RecordedRequest>()
    val loginOk = """{"code":1,"msg":"OK","legal":"Condiciones","id":7,"token":"tok","tubar_login":"tl","tubar_email":"te","tubar_token":"tt","contact_telephone":"910 000 111"}"""
    var answer: (RecordedRequest) -> MockResponse? = { null }

    @Before
    fun startHost() {
        Host.start(app)
        AppSingleton.instance.resetInstance()
        AppDatabase.getInstance().clearAllTables()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                synchronized(requests) { requests += request }
                return answer(request) ?: stubData(request.path!!)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), URI(System.getProperty("api.url")).port)
    }

    @After
    fun stopServer() = server.shutdown()

    private fun stubData(path: String): MockResponse = when {
        path.startsWith("/ws/api/mercado/login") -> json(loginOk)
        path.startsWith("/ws/api/mercado/infoapp") -> json(File("stubs/data/catalogue.json").readText())
        path.startsWith("/ws/api/mercado/analytics") -> json("""{"result":true,"state":true,"msg":"OK","message":"OK","items":[]}""")
        else -> File("stubs/data/files/" + path.removePrefix("/images/appmercado/")).takeIf { it.isFile }
            ?.let { MockResponse().setBody(Buffer().write(it.readBytes())) } ?: MockResponse().setResponseCode(404)
    }

    fun json(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)

    fun requested(path: String) = synchronized(requests) { requests.filter { it.path!!.startsWith(path) } }

    /** Runs the main looper while the app's threads work, until the condition holds. */
    fun waitUntil(seconds: Int = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("condition not met in $seconds s", condition())
    }

    fun splash(): SplashScreen = Robolectric.buildActivity(SplashScreen::class.java).setup().get()

    fun SplashScreen.logIn(email: String = "comercial@example.com", password: String = "cerveza") {
        findViewById<TextView>(R.id.editTextEmail).text = email
        findViewById<TextView>(R.id.editTextPassword).text = password
        findViewById<View>(R.id.buttonLogin).performClick()
    }

    fun <T : Activity> started(activity: Activity, cls: Class<T>): Intent {
        var intent: Intent? = null
        waitUntil { (intent ?: shadowOf(activity).nextStartedActivity.also { intent = it })?.component?.className == cls.name }
        return intent!!
    }

    /** A real login of the saved user and catalogue load, up to the main screen. */
    fun mainScreen(): MainActivity {
        prefs.edit().putString(MercadoSharedPreference.LOGIN.value, "comercial@example.com").commit()
        val splash = splash().apply { logIn() }
        return Robolectric.buildActivity(MainActivity::class.java, started(splash, MainActivity::class.java)).setup().get()
    }

    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    fun AlertDialog.texts() = listOf(android.R.id.message, android.R.id.button1, android.R.id.button2)
        .map { findViewById<TextView>(it)?.takeIf { v -> v.isShown }?.text?.toString() }
}
