package `in`.talrarex.activity

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import `in`.talrarex.R

/**
 * The full-screen confirmation that VerifyMobileActivity shows after a good OTP.
 */
class FullScreenDialog : DialogFragment() {

    fun newInstance(): FullScreenDialog {
        return FullScreenDialog()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // AppTheme is not floating, so the dialog window fills the screen.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_full_screen, container, false)
    }
}
