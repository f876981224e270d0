/*
 * Builds and shows AlertDialogs on the caller's context. showAlert gives a single OK button that
 * just closes the dialog. showOkCancelAlert adds accept and cancel buttons only when asked, and
 * each button runs its optional callback before cancelling the dialog.
 */
package com.jalnovex.heineken.ui

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.jalnovex.heineken.R
import kotlin.system.exitProcess

object CustomAlertDialog {
    fun showAlert(
        context: Context,
        title: String,
        message: String,
    ) {
        val alertDialog: AlertDialog = AlertDialog.Builder(context).create()
        alertDialog.setTitle(title)

        alertDialog.setMessage(message)

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
            "OK",
            DialogInterface.OnClickListener { dialog, which -> alertDialog.cancel() })

        alertDialog.show()

    }

    fun showOkCancelAlert(
        context: Context,
        title: String,
        message: String?,
        withAcceptButton: Boolean = false,
        withCancelButton: Boolean = false,
        onAcceptCallBack: (() -> Unit)? = null,
        onCancelCallBack: (() -> Unit)? = null,
        exit: Boolean = false,
        acceptButtonText: String? = null,
        cancelButtonText: String? = null,
        cancelable: Boolean = true
    ) {
        val alertDialog: androidx.appcompat.app.AlertDialog = androidx.appcompat.app.AlertDialog.Builder(context).create()
        // With cancelable false, the back key and taps outside do not dismiss the dialog, so only
        // a button can close it.
        alertDialog.setCancelable(cancelable)
        alertDialog.setTitle(title)

        alertDialog.setMessage(message)

        // A button appears when its flag, callback or label is given. For example, passing only
        // onAcceptCallBack yields one positive button labelled with R.string.aceptar.
        if (withAcceptButton || onAcceptCallBack != null || acceptButtonText != null) {
            alertDialog.setButton(androidx.appcompat
                .app.AlertDialog.BUTTON_POSITIVE,
                acceptButtonText ?: context.getString(R.string.aceptar),
                DialogInterface.OnClickListener { dialog, which ->
                    onAcceptCallBack?.invoke()
                    alertDialog.cancel()
                })
        }

        if (withCancelButton || onCancelCallBack != null || cancelButtonText != null) {
            alertDialog.setButton(androidx.appcompat
                .app.AlertDialog.BUTTON_NEGATIVE,
                cancelButtonText ?: context.getString(R.string.cancelar),
                DialogInterface.OnClickListener { dialog, which ->
                    onCancelCallBack?.invoke()
                    alertDialog.cancel()
                    // exit applies only to the cancel button and ends the whole process after the
                    // callback and cancel have run.
                    if (exit) {
                        exitProcess(0)
                    }
                })
        }

        alertDialog.show()

    }
}
