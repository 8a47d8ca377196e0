/*
 * Shows a full-screen dialog with a transparent window, whose content panel slides up from below
 * when shown and can slide back down on request. onCreateView inflates the layout and posts a step
 * that pushes the panel down by its own height. onViewCreated then posts slideIn, which is queued
 * after that step, so the animation starts from the offset position. The two constructor flags
 * decide what the back key does, and isAttached follows onAttach and onDetach.
 */
package pl.zenbetra.wlodawa

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

class ProgressDialogFragment(val isClosable: Boolean = false, val callParentOnBackPressed: Boolean = true) : DialogFragment() {



    var isAttached: Boolean = false
    var content: View? = null
    var background: View? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return object : Dialog(requireContext(), theme) {
            /**
             * Both flags are checked on their own. With both true, back dismisses the dialog and
             * also reaches the activity. With both false, back does nothing.
             */
            override fun onBackPressed() {
                if (isClosable) {
                    dismiss()
                }

                if (callParentOnBackPressed) {
                    requireActivity().onBackPressed()
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            // Posted after onCreateView's offset, so it slides up from there.
            content?.post { slideIn() }
            view.findViewById<View>(R.id.containerAll)?.visibility = View.VISIBLE
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns the host activity as T, or null when it is some other type, because `as?` gives null
     * instead of throwing. requireActivity still throws if the fragment is not attached.
     */
    inline fun <reified T> getCastedActivity(): T? {
        return try {
            requireActivity() as? T
        } catch (e: ClassCastException) {
            e.printStackTrace()
            null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run in onCreate, before onCreateDialog reads `theme` to build the dialog.
        setStyle(STYLE_NORMAL, R.style.AppTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_progress, container, true).also { view ->
            dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            content = view?.findViewById(R.id.containerAll)
            // Start hidden below its own height so slideIn() can animate it into place
            content?.post {
                // Posted because the height is still 0 until layout has run. A 500 px panel
                // therefore starts 500 px down.
                content!!.translationY = content!!.height.toFloat()
            }
        }
    }

    fun slideOut(withEndAction: Runnable? = null) {
        // Moves the panel down by its height over 200 ms, then runs the callback. If content is
        // null, nothing animates and the callback never runs.
        content?.animate()?.translationY(content!!.height.toFloat())?.setDuration(200)?.withEndAction { withEndAction?.run() }?.start()
    }

    fun slideIn() {
        content?.animate()?.translationY(0f)?.setDuration(300)?.start()
    }

    fun fadeOutBackground() {
        background?.animate()?.alpha(0f)?.setDuration(300)?.start()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        isAttached = true
    }

    override fun onDetach() {
        super.onDetach()
        isAttached = false
    }
}
