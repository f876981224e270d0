/*
 * Runs the main two-pane screen: a menu fragment on the left and a content area on the right. The
 * content area shows a grid of sections, submenu content, or hands off to a video screen, a
 * browser or another app. Menu clicks come in through onMenuClick, which records an event and then
 * either asks for confirmation on button items or rebuilds the grid for that menu position. The
 * activity also watches the process lifecycle so that, while the app is in the foreground, a
 * coroutine checks pending events whenever the network is up. At the root grid, the back key needs
 * a quick second press to send the task to the background.
 */
package com.jalnovex.heineken.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.slidingpanelayout.widget.SlidingPaneLayout
import com.jalnovex.heineken.AppSingleton
import com.jalnovex.heineken.R
import com.jalnovex.heineken.adapter.MenuListAdapter
import com.jalnovex.heineken.enums.FileType
import com.jalnovex.heineken.enums.MenuItemReference
import com.jalnovex.heineken.enums.MenuItemType
import com.jalnovex.heineken.extensions.replaceFragment
import com.jalnovex.heineken.fragments.GridFragment
import com.jalnovex.heineken.fragments.MasterFragment
import com.jalnovex.heineken.fragments.SubmenuContentFragment
import com.jalnovex.heineken.manager.EventManager
import com.jalnovex.heineken.ui.CustomAlertDialog
import com.jalnovex.heineken.utils.NetworkUtils
import java.util.Date
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

const val TUBAR_PACKAGE_NAME = "com.heineken.tubar"

/**
 * The launch intent for TUBAR_PACKAGE_NAME gets this action and the three extras below, filled
 * from the current login, so each extra may be null when there is no login.
 */
const val INTENT_OPEN_TUBAR_APP_ACTION = "com.heineken.tubar.LAUNCH_APP"
const val ARG_TUBAR_LOGIN = "tubar_login"
const val ARG_TUBAR_EMAIL = "tubar_email"
const val ARG_TUBAR_TOKEN = "tubar_token"

class MainActivity : AppCompatActivity(), MenuListAdapter.MenuClickListener, LifecycleObserver {

    lateinit var mPanes: SlidingPaneLayout
    var content: View? = null

    private var timeFirstBackPressed: Long? = null
    private val minTimeBetweenBackPressed = 500L
    private var toastPressBackAgain: Toast? = null
    /**
     * Horizontal offset handed to every GridFragment, worked out once in onCreate from the two
     * panes' layout params.
     */
    private var marginLeft = 0
    /**
     * Non-null only between a process ON_START and the next ON_STOP.
     */
    private var sendingEventsJob: Job? = null
    private lateinit var menuFragment: MasterFragment
    private var isAppInForeground = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Observing the process lifecycle rather than the activity's own makes ON_START and
        // ON_STOP mean the whole app entering or leaving the foreground. Removal in onDestroy
        // stops the process-wide owner from keeping this destroyed activity referenced.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        mPanes = findViewById(R.id.sliding_layout)
        val masterParams =
            mPanes.findViewById<View>(R.id.fragment_master_menu).layoutParams as SlidingPaneLayout.LayoutParams
        val detailParams =
            mPanes.findViewById<View>(R.id.menu_content).layoutParams as SlidingPaneLayout.LayoutParams

        // For example, a master width of 300 and a detail left margin of 80 give a marginLeft of
        // 220.
        marginLeft = masterParams.width - detailParams.leftMargin
        menuFragment =
            supportFragmentManager.findFragmentById(R.id.fragment_master_menu) as MasterFragment
        menuFragment.setClickListener(this::onMenuClick)
        // Starts with the pane open and the grid for the first menu entry.
        mPanes.openPane()
        showGrid(0)
    }

    override fun onDestroy() {
        super.onDestroy()
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onForegroundStart() {
        isAppInForeground = true
        Log.i("FORE", Date().toString())
        // Cancels any earlier loop so that two ON_START events without an ON_STOP between them
        // never leave two loops running.
        sendingEventsJob?.cancel()
        // Sends pending events once a minute while the app stays in the foreground
        sendingEventsJob = lifecycleScope.launch(Dispatchers.IO) {
            while (isActive) {
                try {
                    if (NetworkUtils.isNetworkAvailable()) {
                        EventManager.checkEvents()
                    }
                } catch (_: CancellationException) {
                    // the loop condition decides whether to stop
                } catch (ex: Exception) {
                    Log.e(EventManager.SENDING_EVENT_TAG, ex.toString())
                }
                // delay sits outside the try, so a cancel during the wait throws out of the loop
                // and ends the coroutine.
                delay(EventManager.CHECKING_EVENTS_TO_SEND_FREQUENCY)
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onForegroundStop() {
        isAppInForeground = false
        Log.i("BACK", Date().toString())
        // The loop stops at its next suspension point, normally the pending delay.
        sendingEventsJob?.cancel()
        sendingEventsJob = null
    }

    override fun onMenuClick(position: Int) {
        mPanes.openPane()
        // Throws if the app data has not been loaded, and position must be a valid index into the
        // menu list.
        val menu = AppSingleton.instance.appData!!.menu[position]
        EventManager.saveMenuClickEvent(menu)
        // Button items with a reference other than TUBAR or EXIT do nothing beyond the saved click
        // event.
        if (menu.tipo == MenuItemType.BOTON.id) {
            when (menu.reference) {
                MenuItemReference.TUBAR.value -> buttonAction(
                    getString(R.string.tu_bar),
                    getString(R.string.question_go_to_tu_bar)
                ) {
                    goToTuBarApp()
                }

                MenuItemReference.EXIT.value -> buttonAction(
                    getString(R.string.close_session),
                    getString(R.string.question_close_current_session)
                ) {
                    closeSession()
                }
            }
        } else {
            showGrid(position)
        }
    }

    override fun onBackPressed() {
        // showGrid always keeps exactly one "MAIN_FRAGMENT" entry on the stack, so more than one
        // entry means submenu content sits above the grid and is popped first.
        if (supportFragmentManager.backStackEntryCount > 1) super.onBackPressed()
        else {
            toastPressBackAgain?.cancel()
            // A second press within minTimeBetweenBackPressed sends the app to the background
            if (timeFirstBackPressed?.let { System.currentTimeMillis() - it < minTimeBetweenBackPressed } == true) moveTaskToBack(true)
                else {
                    val toast = Toast.makeText(
                        this,
                        getString(R.string.press_back_again_to_exit),
                        Toast.LENGTH_SHORT
                    )
                    toast.show()
                    toastPressBackAgain = toast
                }
            // The time is stored on every root press. Presses at 1000 and 1400 ms differ by 400,
            // which is under 500, so the second press moves the task back.
            timeFirstBackPressed = System.currentTimeMillis()
        }

    }

    /**
     * The action runs only when the user accepts; cancelling just closes the dialog.
     */
    private fun buttonAction(title: String, message: String, action: () -> Unit) {
        CustomAlertDialog.showOkCancelAlert(
            context = this,
            title = title,
            message = message,
            onAcceptCallBack = { action() },
            acceptButtonText = getString(R.string.aceptar),
            cancelButtonText = getString(R.string.cancelar)
        )
    }

    private fun goToTuBarApp() {
        try {
            // Returns null when the package is not installed, and the elvis branch then shows the
            // alert.
            val intent = packageManager.getLaunchIntentForPackage(TUBAR_PACKAGE_NAME)
            intent?.apply {
                action = INTENT_OPEN_TUBAR_APP_ACTION
                putExtra(ARG_TUBAR_LOGIN, AppSingleton.instance.login?.tubar_login)
                putExtra(ARG_TUBAR_EMAIL, AppSingleton.instance.login?.tubar_email)
                putExtra(ARG_TUBAR_TOKEN, AppSingleton.instance.login?.tubar_token)
                startActivity(this)
            } ?: CustomAlertDialog.showAlert(
                this,
                getString(R.string.atencion),
                getString(R.string.no_se_ha_podido_abrir_la_app_tu_bar)
            )
        } catch (ex: ActivityNotFoundException) {
            // Covers the case where the package exists but no activity there handles the custom
            // action.
            CustomAlertDialog.showAlert(
                this,
                getString(R.string.atencion),
                getString(R.string.no_se_ha_podido_abrir_la_app_tu_bar)
            )
        }
    }

    private fun closeSession() {
        // Clears the session data, then restarts from the splash screen and finishes so this
        // activity is not left behind it.
        AppSingleton.instance.resetInstance()
        startActivity(Intent(this, SplashScreen::class.java))
        finish()
    }

    private fun showGrid(position: Int) {
        val gridFragment = GridFragment.newInstance(marginLeft, position)
        // Runs when a grid cell is tapped. p indexes the sections of the menu entry captured by
        // position.
        gridFragment.onItemClick = { p ->
            mPanes.closePane()
            val seccion = AppSingleton.instance.appData!!.menu[position].secciones[p]
            EventManager.saveAnalyticsSectionEvents(seccion)
            val list = listOf(FileType.URL.id, FileType.VIDEO.id)
            // URL and video files open directly; anything else shows the submenu content
            if (seccion.detalle?.getOrNull(0)?.archivo?.tipo?.id !in list) {
                // A null or empty detail list also lands here, because its file type reads as null
                // and is not in the list.
                val subFragment = SubmenuContentFragment.newInstance(position, p)
                replaceFragment(subFragment, R.id.menu_content)
            } else {
                seccion.detalle?.firstOrNull()?.let { it1 ->
                    when (it1.archivo.tipo.id) {
                        FileType.VIDEO.id -> {
                            Log.i("DETAIL", "${FileType.VIDEO} ${it1.archivo.nombre}")
                            startActivity(Intent(this, VideoActivity::class.java).apply {
                                putExtras(Bundle().apply {
                                    // Hands over the detail, its file and the section's download
                                    // flag under these keys.
                                    putSerializable("section_detail", it1)
                                    putSerializable("archivo", it1.archivo)
                                    putBoolean("downloadable", seccion.allow_download)
                                })
                            })
                        }

                        FileType.URL.id -> {
                            // The file name itself is used as the address to open in a viewing
                            // app.
                            Log.i("DETAIL", "${FileType.URL} ${Uri.parse(it1.archivo.nombre)}")
                            startActivity(Intent(Intent.ACTION_VIEW).apply {
                                data = Uri.parse(it1.archivo.nombre)
                            })
                        }
                    }
                }
            }
        }
        // Pops the previous grid and everything above it, inclusively, so the stack never holds
        // more than one grid, which the back-press count relies on.
        supportFragmentManager.popBackStack("MAIN_FRAGMENT", POP_BACK_STACK_INCLUSIVE)
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.menu_content, gridFragment)
            .addToBackStack("MAIN_FRAGMENT")
            .commit()
    }

}
