/*
 * Opens the system share chooser, either for a local file exposed through a FileProvider content
 * URI or for a plain-text link. A null file shows an alert dialog instead.
 */
package com.jalnovex.heineken.utils

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import com.jalnovex.heineken.R
import com.jalnovex.heineken.ui.CustomAlertDialog
import java.io.File

object CustomShare {

    /**
     * Genera un intent para compartir un archivo con otras aplicaciones compatibles
     * @param act Activity padre
     * @param fileToShare Archivo a compartir a través de los componentes activos de Android
     */
    fun shareFile(act: Activity, fileToShare: File?) {
        fileToShare?.run {
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            val applicationPackageName: String = act.applicationContext.packageName
            // The authority is the package name plus ".provider" and must match a FileProvider
            // declared by the app; getUriForFile throws if the file is outside that provider's
            // configured paths.
            val authority = String.format("%s.provider", applicationPackageName)
            val uri = FileProvider.getUriForFile(act, authority, this)
            // The MIME type comes from the content resolver for the provider URI, and the same URI
            // is also sent as EXTRA_STREAM.
            intent.setDataAndType(uri, act.contentResolver.getType(uri))
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            act.startActivity(
                Intent.createChooser(
                    intent,
                    act.getString(R.string.share)
                )
            )
        }
        // A null file cannot be shared, so the user sees a warning instead.
        if (fileToShare == null) {
            CustomAlertDialog.showAlert(
                act,
                act.getString(R.string.atencion),
                act.getString(R.string.no_se_ha_podido_compartir_el_archivo)
            )
        }
    }

    /**
     * The link travels as EXTRA_TEXT with a subject string, typed text/plain.
     */
    fun shareLink(act:Activity, url:String){
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, act.getString(R.string.sharing_link))
        shareIntent.putExtra(Intent.EXTRA_TEXT, url)
        act.startActivity(
            Intent.createChooser(
                shareIntent,
                act.getString(R.string.share)
            )
        )
    }
}
