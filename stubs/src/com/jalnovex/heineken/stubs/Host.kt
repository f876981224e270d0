// Stand-in for what Android does for an app and Robolectric does not: puts a device id in Settings.Secure and
// creates the manifest's content providers (ProcessLifecycleOwner and Firebase start from theirs), and adds the
// device's Android Keystore (AndroidKeyStore.kt).
package com.jalnovex.heineken.stubs

import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.provider.Settings
import org.robolectric.Robolectric

object Host {
    fun start(app: Application) {
        if (java.security.Security.getProvider("AndroidKeyStore") == null) java.security.Security.addProvider(AndroidKeyStore())
        // A fixed id; on a device it differs per signing key.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "stand-in-device")
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>)
        }
    }
}
