/*
 * Helpers shared by every screen: the connection check, the two server dialogs, logout, the
 * language switch and the expand/collapse animation of the order rows.
 */
package com.versatiletechno.talrarex.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation

import `in`.talrarex.R
import `in`.talrarex.activity.MobileLoginActivity

import java.util.Locale

class Utils {

    /**
     * Keys of the "Auth" preferences that belong to the device, not to the signed-in customer, so
     * logout keeps them.
     */
    private val deviceKeys = setOf("fcmToken", "isLan", "selectedLan", "lastLat", "lastLng")

    fun checkInternetConnection(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    /**
     * The answer to status "2": the server no longer accepts this sign-in, so OK logs out.
     */
    fun dialogAccessDenied(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.accessDenied)
            .setMessage(R.string.accessDeniedMsg)
            .setCancelable(false)
            .setPositiveButton(R.string.ok) { _, _ -> logout(activity) }
            .show()
    }

    /**
     * The answer to any reply other than HTTP 200.
     */
    fun dialogServerNotFound(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.serverNotFound)
            .setMessage(R.string.serverNotFoundMsg)
            .setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * Clears the customer's keys from "Auth" and opens the login screen as a new task.
     */
    fun logout(activity: Activity) {
        val preferences = activity.getSharedPreferences("Auth", Context.MODE_PRIVATE)
        val editor = preferences.edit()
        for (key in preferences.all.keys) {
            if (key !in deviceKeys) editor.remove(key)
        }
        editor.apply()

        val intent = Intent(activity, MobileLoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        activity.startActivity(intent)
        activity.finish()
    }

    /**
     * Applies the language to the app's resources, so screens opened from now on use it.
     */
    fun changeLanguage(context: Context, code: String) {
        val locale = Locale(code)
        Locale.setDefault(locale)
        for (resources in listOf(context.resources, context.applicationContext.resources)) {
            val configuration = resources.configuration
            configuration.setLocale(locale)
            resources.updateConfiguration(configuration, resources.displayMetrics)
        }
    }

    fun dpToPx(context: Context, dp: Int): Int {
        return Math.round(dp * context.resources.displayMetrics.density)
    }

    fun expand(view: View) {
        view.measure(
            View.MeasureSpec.makeMeasureSpec((view.parent as View).width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val targetHeight = view.measuredHeight
        view.layoutParams.height = 1
        view.visibility = View.VISIBLE
        animateHeight(view) { time ->
            view.layoutParams.height =
                if (time == 1f) ViewGroup.LayoutParams.WRAP_CONTENT else (targetHeight * time).toInt()
        }
    }

    fun collapse(view: View) {
        val initialHeight = view.measuredHeight
        animateHeight(view) { time ->
            if (time == 1f) {
                view.visibility = View.GONE
                view.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            } else {
                view.layoutParams.height = initialHeight - (initialHeight * time).toInt()
            }
        }
    }

    private fun animateHeight(view: View, step: (Float) -> Unit) {
        val animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                step(interpolatedTime)
                view.requestLayout()
            }

            override fun willChangeBounds(): Boolean = true
        }
        animation.duration = 250
        view.startAnimation(animation)
    }
}
