/*
 * Runs the app's startup flow: sign-in, acceptance of the legal terms, then fetching app data and
 * preloading its files before opening MainActivity. Which panel shows is driven by app.splashState
 * on the shared AppSingleton; initVisibilities reads it, and the login and accept handlers set it
 * and then call initVisibilities again. Login and data requests go out on the RxJava io scheduler
 * and their callbacks run on the main thread. Once data arrives, every referenced Archivo is
 * collected into app.archives and preloaded group by group, waiting only on non-background groups
 * before MainActivity starts and this activity finishes.
 */
package com.jalnovex.heineken.activities

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import com.jalnovex.heineken.App
import com.jalnovex.heineken.AppSingleton
import com.jalnovex.heineken.R
import com.jalnovex.heineken.api.ApiService
import com.jalnovex.heineken.api.responses.LoginResponse
import com.jalnovex.heineken.enums.DownloadType
import com.jalnovex.heineken.enums.FileType
import com.jalnovex.heineken.enums.HttpError
import com.jalnovex.heineken.enums.SplashState
import com.jalnovex.heineken.model.Archivo
import com.jalnovex.heineken.model.Seccion
import com.jalnovex.heineken.room.AppDatabase
import com.jalnovex.heineken.room.repository.ArchiveRepository
import com.jalnovex.heineken.ui.CustomAlertDialog
import com.jalnovex.heineken.utils.CustomLog
import com.jalnovex.heineken.utils.FileUtils
import com.jalnovex.heineken.utils.MercadoSharedPreference
import com.jalnovex.heineken.utils.Security
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.atomic.AtomicReference

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.android.synthetic.main.activity_splash_screen.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Flow state is kept in app.splashState, not in this activity, so whatever value the singleton
 * holds when the activity is created decides the first panel shown.
 */
class SplashScreen : AppCompatActivity() {

    private val app: AppSingleton by lazy { AppSingleton.instance }

    private val appDB: AppDatabase by lazy { AppDatabase.getInstance() }
    private val archiveRepository: ArchiveRepository by lazy {
        ArchiveRepository.getInstance(appDB.archiveDao())
    }

    /**
     * Holds the last login, the encrypted password with its IV, the remember-username flag and the
     * support phone, each keyed by a MercadoSharedPreference value.
     */
    private val prefs: SharedPreferences by lazy {
        getSharedPreferences("PREFS_MERCADO", Context.MODE_PRIVATE)
    }


    /**
     * Empty until onCreate reads ANDROID_ID into it.
     */
    private var terminalCode: String = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        FirebaseApp.initializeApp(this)
        // requestWindowFeature has to run before setContentView below, or Android throws when it
        // is called.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        setContentView(R.layout.activity_splash_screen)

        terminalCode = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)


        // Reads the drawable inside the inflated layout, so it must come after setContentView.
        scaleBackGroundImage()

        textViewDebug.visibility = if (App.IN_DEVELOPMENT_ENVIRONMENT) View.VISIBLE else View.GONE

        textViewVersion.text = String.format(getString(R.string.version), "2.09", 3)

        // Shows the phone cached from the last successful login, or the default string when none
        // was saved.
        textViewSupportPhone.text = prefs.getString(MercadoSharedPreference.SUPPORT_PHONE.value, getString(R.string.default_support_phone))

        textViewCondiciones.movementMethod = ScrollingMovementMethod()
        // The checkbox must be ticked to move on; accepting sets CONTINUE, which makes
        // initVisibilities start the data load.
        buttonAceptarCondiciones.setOnClickListener {
            if (checkboxCondiciones.isChecked) {
                app.splashState = SplashState.CONTINUE
                initVisibilities()
            } else {
                showAlert(getString(R.string.Error), getString(R.string.DebesAceptarCondiciones))
            }
        }
        // Email is checked before password, so when both are empty only the email message is
        // shown.
        buttonLogin.setOnClickListener {
            val email = editTextEmail.text.toString()
            val password = editTextPassword.text.toString()
            if (email.isNotEmpty()) {
                if (password.isNotEmpty()) {
                    // showProgressBar also makes the window ignore touches; the button is disabled
                    // as well until a callback re-enables it.
                    showProgressBar()
                    buttonLogin.isEnabled = false
                    // A null result.response() is treated as a connection failure; a non-null
                    // response with a null body is read as an HTTP error through errorBody.
                    ApiService.create()
                        .login(login = email, password = password)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe({ result ->
                            buttonLogin.isEnabled = true
                            showProgressBar(false)
                            if (result.response() != null) {
                                val response = result.response()!!.body()
                                if (response != null) {
                                    // Any code other than 1 goes to checkAppUpdated, which offers
                                    // an update only when the response carries a link.
                                    if (response.code == 1) { //login successful
                                        // The comparison reads the login saved by the previous
                                        // sign-in, before the editor overwrites it below: saved
                                        // "a@x" and typed "a@x" gives CONTINUE, typed "b@x" gives
                                        // SHOW_CONDITIONS.
                                        app.splashState = if (email == prefs.getString(MercadoSharedPreference.LOGIN.value, "")) SplashState.CONTINUE else SplashState.SHOW_CONDITIONS
                                        app.login = response
                                        // Must follow the assignment to app.login, since the
                                        // Crashlytics user id is read from it.
                                        addCrashlyticsData()
                                        val editor = prefs.edit()
                                        // The password and its IV are stored or removed together;
                                        // showEmail decrypts them as a pair.
                                        if (switchRememberUsername.isChecked) {
                                            val encryptedPassword =
                                                Security.encryptPassword(password)
                                            editor.putString(
                                                MercadoSharedPreference.PASSWORD.value,
                                                encryptedPassword["encryptedPassword"]
                                            )
                                            editor.putString(
                                                MercadoSharedPreference.PASSWORD_IV.value,
                                                encryptedPassword["iv"]
                                            )
                                        } else {
                                            editor.remove(MercadoSharedPreference.PASSWORD.value)
                                            editor.remove(MercadoSharedPreference.PASSWORD_IV.value)
                                        }
                                        // The login is saved whether or not the switch is on, so
                                        // the terms comparison works on the next sign-in.
                                        editor.putString(
                                            MercadoSharedPreference.LOGIN.value,
                                            email
                                        )
                                        editor.putBoolean(
                                            MercadoSharedPreference.REMEMBER_USERNAME.value,
                                            switchRememberUsername.isChecked
                                        )
                                        // The support phone from the response replaces the cached
                                        // one; when it is absent the cached value is removed and
                                        // the label reverts to the default.
                                        val contact_telephone = response.contact_telephone
                                        if (contact_telephone != null) {
                                            Handler(Looper.getMainLooper()).post {
                                                textViewSupportPhone.text = contact_telephone
                                            }
                                            editor.putString(MercadoSharedPreference.SUPPORT_PHONE.value, contact_telephone)
                                        } else {
                                            Handler(Looper.getMainLooper()).post {
                                                textViewSupportPhone.text = getString(R.string.default_support_phone)
                                            }
                                            editor.remove(MercadoSharedPreference.SUPPORT_PHONE.value)
                                        }
                                        editor.apply()
                                        // Reads the splashState just set above; the preference
                                        // writes from apply do not affect which panel is chosen.
                                        initVisibilities()
                                    } else {
                                        checkAppUpdated(response.update_link, response.msg)
                                    }
                                } else {
                                    val errorBody = result.response()!!.errorBody()
                                    if (errorBody != null) {
                                        val loginResponse = Gson().fromJson(
                                            errorBody.charStream(),
                                            LoginResponse::class.java
                                        )
                                        // This status means the client must update, so the update
                                        // dialog is offered with the link parsed from the error
                                        // body.
                                        if (result.response()!!
                                                .code() == HttpError.HTTP_VERSION_NOT_SUPPORTED.value
                                        ) {
                                            checkAppUpdated(loginResponse.update_link, loginResponse.msg)
                                        } else {
                                            showAlert(
                                                getString(R.string.atencion),
                                                loginResponse.msg
                                            )
                                        }
                                    } else {
                                        showAlert(
                                            getString(R.string.atencion),
                                            getString(R.string.error_conexion_servidor)
                                        )
                                    }
                                }
                            } else {
                                showAlert(
                                    getString(R.string.atencion),
                                    getString(R.string.error_conexion_servidor)
                                )
                            }
                        }, {
                            // Stream errors re-enable the button and hide the progress overlay so
                            // the user can retry.
                            buttonLogin.isEnabled = true
                            it.printStackTrace()
                            showAlert(
                                getString(R.string.atencion),
                                getString(R.string.error_conexion_servidor)
                            )
                            showProgressBar(false)
                        })
                } else {
                    showAlert(
                        getString(R.string.atencion),
                        String.format(
                            getString(R.string.validation_field_must_not_be_empty),
                            getString(
                                R.string.your_password
                            )
                        )
                    )
                }
            } else {
                showAlert(
                    getString(R.string.atencion),
                    String.format(getString(R.string.validation_field_must_not_be_empty), getString(R.string.your_login_or_email))
                )
            }
        }
        textViewForgotYourPassword.setOnClickListener {
            openForgotPassword()
        }

        // On first start the panel comes from whatever splashState the singleton already holds.
        initVisibilities()
    }

    /**
     * Hands the portal's forgot-password page to whatever app handles ACTION_VIEW for the URL.
     */
    private fun openForgotPassword() {
        val url = String.format("%slogin?forgot=1", "https://test.portal.example/")
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        startActivity(i)
    }

    /**
     * A null or empty link falls through to a plain alert; a non-empty one shows a dialog whose
     * update button opens the link externally.
     */
    private fun checkAppUpdated(updateLink: String?, msg: String?) {
        if (updateLink?.isNotEmpty() == true) {
            CustomAlertDialog.showOkCancelAlert(
                this,
                getString(R.string.atencion),
                msg,
                false,
                false,
                {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setData(Uri.parse(updateLink))
                    startActivity(intent)
                },
                null,
                true,
                getString(R.string.actualizar),
                getString(R.string.salir),
                false
                   )
        } else {
            showAlert(getString(R.string.atencion), msg)
        }
    }

    /**
     * States other than these three leave the views as they are.
     */
    private fun initVisibilities() {
        when (app.splashState) {
            SplashState.SHOW_LOGIN -> showEmail()
            SplashState.SHOW_CONDITIONS -> showCondiciones()
            SplashState.CONTINUE -> hideAllViewsAndLoadData()
            else -> {}
        }
    }

    /**
     * When the remember flag is set, the saved login and decrypted password are filled in and the
     * switch is turned on, so the next sign-in keeps them stored.
     */
    private fun showEmail() {
        linearEmail.visibility = View.VISIBLE
        linearCondiciones.visibility = View.GONE
        if (prefs.getBoolean(MercadoSharedPreference.REMEMBER_USERNAME.value, false)) {
            editTextEmail.setText(
                prefs.getString(
                    MercadoSharedPreference.LOGIN.value,
                    ""
                )
            )
            editTextPassword.setText(
                Security.decryptPassword(
                    mapOf(
                        "encryptedPassword" to prefs.getString(
                            MercadoSharedPreference.PASSWORD.value,
                            ""
                        )!!,
                        "iv" to prefs.getString(MercadoSharedPreference.PASSWORD_IV.value, "")!!
                    )
                )
            )
            switchRememberUsername.isChecked = true
        }
    }

    /**
     * Legal text comes from the login response, or is empty when no login is held.
     */
    private fun showCondiciones() {
        linearEmail.visibility = View.GONE
        textViewCondiciones.text = app.login?.legal ?: ""
        linearCondiciones.visibility = View.VISIBLE
    }

    private fun hideAllViewsAndLoadData() {
        linearEmail.visibility = View.GONE
        linearCondiciones.visibility = View.GONE
        loadData()
    }

    /**
     * Scales the background uniformly so its intrinsic width matches the screen width: a 540 px
     * wide drawable on a 1080 px screen gets factor 2.0 on both axes.
     */
    private fun scaleBackGroundImage() {
        val image = findViewById<ImageView>(R.id.fullscreen_content)
        val m = image.imageMatrix
        val imageWidth = image.drawable.intrinsicWidth
        val screenWidth = resources.displayMetrics.widthPixels
        // Converting to float avoids integer division: 1080 / 720 gives 1.5 instead of 1.
        val mScaleFactor = screenWidth / imageWidth.toFloat()
        m.postScale(mScaleFactor, mScaleFactor)
        image.imageMatrix = m
    }

    /**
     * Hides the retry button and disables the accept button while the request runs; on success the
     * progress overlay stays up because cacheArchives hides it at the end.
     */
    @SuppressLint("CheckResult")
    private fun loadData() {
        showProgressBar()
        imageViewRefreshData.visibility = View.GONE
        buttonAceptarCondiciones.isEnabled = false
        ApiService.create()
            .getData()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ result ->
                buttonAceptarCondiciones.isEnabled = true
                // A null body shows an alert and the retry button, while a stream error shows only
                // the retry button.
                val appData = result.response()?.body()
                if (appData != null) {
                    app.appData = appData
                    // app.appData is set and processed before cacheArchives, which walks
                    // app.appData.menu to collect files.
                    app.processAppData()
                    cacheArchives()
                } else {
                    showProgressBar(false)
                    showAlert(
                        "Error",
                        getString(R.string.error_conexion_servidor)
                    )
                    showRefreshDataButton()
                }

            }, {
                showRefreshDataButton()
                it.printStackTrace()
                showProgressBar(false)
            })
    }

    /**
     * Appends to app.archives up to three icon files per menu button, then walks each of its
     * sections.
     */
    private fun groupArchives() {
        app.appData?.menu?.forEach { menuButton ->
            menuButton.icono?.let {
                app.archives.add(Archivo.getIconArchivo(it))
            }
            menuButton.icono_selected?.let {
                app.archives.add(Archivo.getIconArchivo(it))
            }
            menuButton.head?.let {
                app.archives.add(Archivo.getIconArchivo(it))
            }
            menuButton.secciones.forEach {
                groupSectionArchives(it)
            }
        }
    }

    /**
     * Depth-first: the section image, each detail's file and the files of its links, then the same
     * for every child section.
     */
    private fun groupSectionArchives(section: Seccion) {
        app.archives.add(section.imagen)
        section.detalle?.forEach {
            app.archives.add(it.archivo)
            it.enlaces?.map { enlace -> enlace.archivo }?.let { enlaceArchives ->
                app.archives.addAll(enlaceArchives)
            }
        }
        section.children.forEach {
            groupSectionArchives(it)
        }
    }

    /**
     * Logs every archive grouped by download type and then file type, with a 1-based position that
     * restarts for each pair.
     */
    private fun checkArchives() {
        DownloadType.values().forEach { downloadType ->
            val dTypeArrayList = app.archives.filter { it.dowmload_type == downloadType.id }
            FileType.values().forEach { fileType ->
                var pos = 1
                dTypeArrayList.filter { it.tipo.id == fileType.id }.forEach { archive ->
                    CustomLog.downloadArchiveLog(archive, pos++, true)
                }
            }
        }
    }

    private fun cacheArchives() {
        groupArchives()
        if (App.DEBUGGING) {
            checkArchives()
        }
        // Groups run one after another: each suspendCoroutine waits until its continuation is
        // resumed, so a foreground group finishes before the next starts. ON_DEMAND downloads and
        // URL files are skipped. After the last group the progress overlay is hidden, MainActivity
        // is started and this activity finishes.
        GlobalScope.launch(Dispatchers.Main) {
            DownloadType.values().filter { it != DownloadType.ON_DEMAND }.forEach { downloadType ->
                val dTypeArrayList = app.archives.filter { it.dowmload_type == downloadType.id }
                FileType.values().filter { it != FileType.URL }.forEach { fileType ->
                    suspendCoroutine<Unit> { continuation ->
                        val background = downloadType.id == DownloadType.BACKGROUND.id
                        // background downloads don't hold up the splash screen
                        if (background) {
                            // Resumed before preloading starts, so the loop moves on while the
                            // files load; preloadArchives never resumes a background continuation,
                            // so it is resumed exactly once.
                            continuation.resume(Unit)
                        }
                        preloadArchives(
                            dTypeArrayList.filter { it.tipo.id == fileType.id },
                            continuation,
                            background
                                       )
                    }
                }
            }
            showProgressBar(false)
            startActivity(Intent(this@SplashScreen, MainActivity::class.java))
            finish()
        }
    }

    /**
     * count is the 1-based position of the archive being handled. In the foreground an empty list
     * resumes at once; otherwise the caller resumes after the last archive. With three archives
     * count reaches 3 on the third one, matches size and resumes, then becomes 4. Background runs
     * pause 100 ms between archives.
     */
    private fun preloadArchives(archives: List<Archivo>, continuation: Continuation<Unit>, background: Boolean = false) {
        val count = AtomicReference<Int?>(1)
        val size = archives.size
        // An empty background list still launches a coroutine that has nothing to iterate; its
        // caller has already resumed.
        if (size == 0 && !background) {
            continuation.resume(Unit)
        } else {
            GlobalScope.launch(Dispatchers.IO) {
                for (archive in archives) {
                    // Runs on the IO dispatcher; the caller resumes only after this call returns
                    // for the last archive.
                    FileUtils.preloadArchive(archive, count.get())

                    if (!background) {
                        withContext(Dispatchers.Main) {
                            // The label is filled with the lowercase file type name, the current
                            // position and the group size.
                            val tv = findViewById<TextView>(R.id.textViewProgressBar)
                            tv.setText(
                                getString(R.string.loading_t_x_of_y)
                                    .format(
                                        FileType.getById(archive.tipo.id).toString()
                                            .lowercase(),
                                        count.get(),
                                        size
                                    )
                            )
                        }
                    }
                    // In the foreground, the waiting caller resumes once the counter reaches the total
                    if (count.get() == size && !background) {
                        continuation.resume(Unit)
                    }
                    // Incremented after the comparison, so the comparison above uses the position
                    // of the archive just preloaded.
                    count.set(count.get()!! + 1)
                    if (background) Thread.sleep(100)
                }
            }
        }
    }



    @SuppressLint("RestrictedApi")
    private fun showRefreshDataButton() {
        // Each tap retries loadData, which hides this button again.
        imageViewRefreshData.visibility = View.VISIBLE
        imageViewRefreshData.setOnClickListener {
            loadData()
        }
    }

    //------------------------------CUSTOM ALERT---------------------------------------
    private fun showAlert(title: String, mesaje: String?) {
        val alertDialog = AlertDialog.Builder(this).create()
        alertDialog.setTitle(title)
        alertDialog.setMessage(mesaje)
        alertDialog.setButton(
            DialogInterface.BUTTON_POSITIVE, "OK"
        ) { _, _ -> alertDialog.cancel() }
        alertDialog.show()
    }

    private fun addCrashlyticsData() {
        val crashlytics = FirebaseCrashlytics.getInstance()
        // Falls back to an empty user id when no login is held; collection is switched on only
        // after a successful sign-in.
        crashlytics.setUserId(app.login?.id?.toString() ?: "")
        crashlytics.setCrashlyticsCollectionEnabled(true)
    }

    /**
     * Showing the overlay also sets FLAG_NOT_TOUCHABLE so the window ignores touches, and hiding
     * it clears the flag; calls without an argument show it.
     */
    private fun showProgressBar(visible: Boolean = true) {
        if (visible) {
            linearLayoutProgressBar.visibility = View.VISIBLE
            window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
        } else {
            linearLayoutProgressBar.visibility = View.GONE
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }

    }


}
