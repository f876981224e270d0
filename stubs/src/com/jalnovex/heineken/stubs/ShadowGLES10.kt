// Stand-in for the device's GPU, which Robolectric lacks: a Robolectric shadow (named in robolectric.properties)
// that answers a real-world texture size limit to GL_MAX_TEXTURE_SIZE.
package com.jalnovex.heineken.stubs

import android.opengl.GLES10
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GLES10::class)
class ShadowGLES10 {
    companion object {
        const val MAX_TEXTURE_SIZE = 4096

        @JvmStatic
        @Implementation
        fun glGetIntegerv(pname: Int, params: IntArray, offset: Int) {
            if (pname == GLES10.GL_MAX_TEXTURE_SIZE) params[offset] = MAX_TEXTURE_SIZE
        }
    }
}
