/*
 * Leanback error screen whose title is the app name; the image, message, translucent background
 * and dismiss button appear only after setErrorContent is called.
 */
package me.norderio.futuba.tv

import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import androidx.leanback.app.ErrorSupportFragment

class ErrorFragment : ErrorSupportFragment() {

    companion object {
        private const val TRANSLUCENT = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = resources.getString(R.string.app_name)
    }

    /**
     * Needs the fragment to be attached, because of the non-null assertions on context and
     * fragmentManager; dismissing removes this fragment in a transaction.
     */
    internal fun setErrorContent() {
        imageDrawable = ContextCompat.getDrawable(context!!, androidx.leanback.R.drawable.lb_ic_sad_cloud)
        message = resources.getString(R.string.error_fragment_message)
        setDefaultBackground(TRANSLUCENT)

        buttonText = resources.getString(R.string.dismiss_error)
        buttonClickListener = View.OnClickListener {
            fragmentManager!!.beginTransaction().remove(this@ErrorFragment).commit()
        }
    }
}
