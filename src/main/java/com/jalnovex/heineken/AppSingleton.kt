/*
 * Holds process-wide mutable state (login response, app data, archives, events, splash state, logo
 * and icon arrays) in one replaceable instance, and measures the GPU's maximum texture size once,
 * on first access. processAppData must run after appData is set. It keeps only visible menu items
 * and sorts their sections and children in place. resetInstance swaps in a fresh instance, so any
 * code still holding the old reference keeps its stale state.
 */
package com.jalnovex.heineken

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLES10
import android.util.Log
import com.jalnovex.heineken.api.responses.LoginResponse
import com.jalnovex.heineken.enums.SplashState
import com.jalnovex.heineken.model.AppData
import com.jalnovex.heineken.model.Archivo
import com.jalnovex.heineken.model.Event

class AppSingleton private constructor() {

    companion object {
        const val GL_MAX_TEXTURE_SIZE_TEST = 4000
        var instance: AppSingleton = AppSingleton()
            private set
    }

    var appData: AppData? = null
    var login: LoginResponse? = null
    var splashState: SplashState = SplashState.SHOW_LOGIN
    var archives: MutableList<Archivo> = arrayListOf()
    var logos: IntArray = intArrayOf(R.drawable.logo_portfolio, R.drawable.logo_frio)
    var iconos: IntArray = intArrayOf(R.drawable.portfolio_icon, R.drawable.sis_frio_icon)
    val events = mutableListOf<Event>()

    /// Maximun texture size for the GPU in the device.
    val maxTextureSize: Int by lazy { if (App.DEBUGGING) GL_MAX_TEXTURE_SIZE_TEST else getMaxTexture() }

    fun processAppData() {
        // Throws if appData is null. The menu array is replaced by a filtered copy holding only
        // visible items.
        appData!!.menu = appData!!.menu.filter { it.visible }.toTypedArray()


        appData!!.menu.forEach { menuItem ->
            with (menuItem) {
                // Sorts in place by the elements' own ordering, then does the same one level down
                // for each section's children.
                secciones.sort()
                secciones.forEach { seccion ->
                    seccion.children.sort()
                    seccion.children.forEach { child ->
                        child.level = 2
                        child.detalle?.forEach { it.level = 2 }
                    }
                }
            }
        }
    }

    /**
     * glGetIntegerv needs a current GL context, so this builds a throwaway 64x64 pbuffer surface
     * and an ES 2 context, queries the limit, then tears them down on the calling thread.
     */
    private fun getMaxTexture(): Int {
        // 1. Initialize EGL configuration.
        val eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val version = IntArray(2)
        // The major version is written to index 0 and the minor version to index 1 of the same
        // array.
        EGL14.eglInitialize(eglDisplay, version, 0, version, 1)
        val configAttributes = intArrayOf(
                EGL14.EGL_COLOR_BUFFER_TYPE, EGL14.EGL_RGB_BUFFER,
                EGL14.EGL_LEVEL, 0,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        val numConfigs = IntArray(1)
        // Asks for at most one config, and only that first match is used.
        EGL14.eglChooseConfig(eglDisplay, configAttributes, 0, configs, 0, configs.size, numConfigs, 0)
        val eglConfig = configs[0]
        val surfaceAttributes = intArrayOf(
                EGL14.EGL_WIDTH, 64,
                EGL14.EGL_HEIGHT, 64,
                EGL14.EGL_NONE
        )
        val eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, eglConfig, surfaceAttributes, 0)
        val contextAttributes = intArrayOf(
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        )
        val eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT, contextAttributes, 0)
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)

        // 2. Query the maximum texture size.
        val maxSize = intArrayOf(0)
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0)
        Log.d("GL_MAX_TEXTURE_SIZE: ", "" + maxSize[0])

        // 3. Clean up.
        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        EGL14.eglDestroySurface(eglDisplay, eglSurface)
        EGL14.eglDestroyContext(eglDisplay, eglContext)
        EGL14.eglTerminate(eglDisplay)

        return maxSize[0]
    }

    fun resetInstance() {
        instance = AppSingleton()
    }
}
