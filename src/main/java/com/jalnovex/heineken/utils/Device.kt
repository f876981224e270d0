package com.jalnovex.heineken.utils

import android.provider.Settings
import com.jalnovex.heineken.App

/**
 * Clase que contiene la información sobre el dispositivo que se utiliza en la aplicación
 */
object Device {
    /**
     * This is read once, the first time Device is accessed, so App.appContext must already be set
     * by then.
     */
    val ANDROID_ID: String =
        Settings.Secure.getString(App.appContext.contentResolver, Settings.Secure.ANDROID_ID)
}
