package pl.zenbetra.wlodawa.tools

import android.content.Context
import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper

import pl.zenbetra.wlodawa.R

object UiUtils {

    /**
     * The dialog shows on the main thread's next pass, so buttons that the caller sets right
     * after this call show with it.
     */
    fun showAlertDialog(context: Context, message: String): AlertDialog {
        val dialog = AlertDialog.Builder(ContextThemeWrapper(context, R.style.AlertDialogCustom))
            .setMessage(message)
            .create()
        Handler(Looper.getMainLooper()).post { dialog.show() }
        return dialog
    }
}
