package com.jalnovex.heineken

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ProcessLifecycleOwner
import com.jalnovex.heineken.activities.MainActivity
import com.jalnovex.heineken.activities.SplashScreen
import com.jalnovex.heineken.manager.EventManager
import com.jalnovex.heineken.room.AppDatabase
import com.jalnovex.heineken.stubs.Host
import com.jalnovex.heineken.utils.MercadoSharedPreference
import java.io.File
import java.net.InetAddress
import java.net.URI
import java.time.Duration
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
import org.robolectric.android.controller.ActivityController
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
        // Each test is a new process for the app: ProcessLifecycleOwner begins from its first state again
        val owner = ProcessLifecycleOwner.get()
        mapOf("mStartedCounter" to 0, "mResumedCounter" to 0, "mPauseSent" to true, "mStopSent" to true)
            .forEach { (name, value) -> owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(owner, value) }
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

    private val controllers = mutableListOf<ActivityController<*>>()

    @After
    fun stop() {
        controllers.forEach { it.pause().stop().destroy() }
        server.shutdown()
    }

    fun <T : Activity> build(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).also { controllers += it }.setup().get()

    private fun stubData(path: String): MockResponse = when {
        path.startsWith("/ws/api/mercado/login") -> json(loginOk)
        path.startsWith("/ws/api/mercado/infoapp") -> json(File("stubs/data/catalogue.json").readText())
        path.startsWith("/ws/api/mercado/analytics") -> json("""{"result":true,"state":true,"msg":"OK","message":"OK","items":[]}""")
        else -> File("stubs/data/files/" + path.removePrefix("/images/appmercado/")).takeIf { it.isFile }
            ?.let { MockResponse().setBody(Buffer().write(it.readBytes())) } ?: MockResponse().setResponseCode(404)
    }

    fun json(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)

    fun requested(path: String) = synchronized(requests) { requests.filter { it.path!!.startsWith(path) } }

    /** Lets time pass for the main looper and the app's threads, until the condition holds. */
    fun waitUntil(seconds: Int = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("condition not met in $seconds s", condition())
    }

    fun splash(): SplashScreen = build(SplashScreen::class.java)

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
        return build(MainActivity::class.java, started(splash, MainActivity::class.java))
    }

    /** The shown text view with this text, once the app shows it. */
    fun shown(activity: Activity, text: String): TextView {
        fun find(view: View): TextView? = when {
            view is TextView && view.isShown && view.text.toString() == text -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        waitUntil { find(activity.window.decorView) != null }
        return find(activity.window.decorView)!!
    }

    /** A person's tap on the shown text: the click goes to the view that takes it. */
    fun tap(activity: Activity, text: String) {
        var view: View = shown(activity, text)
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun content(activity: MainActivity, id: Int = R.id.menu_content) = activity.supportFragmentManager.findFragmentById(id)

    /** The events the app has sent to the analytics service. */
    fun sentEvents() = requested("/ws/api/mercado/analytics").joinToString { it.body.clone().readUtf8() }

    /** The events sent and those still stored to be sent. */
    fun events() = sentEvents() + EventManager.listAll().joinToString { it.event }

    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    fun AlertDialog.texts() = listOf(android.R.id.message, android.R.id.button1, android.R.id.button2)
        .map { findViewById<TextView>(it)?.takeIf { v -> v.isShown }?.text?.toString() }
}
