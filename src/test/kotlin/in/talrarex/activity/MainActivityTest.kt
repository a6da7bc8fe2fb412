/*
 * Checks which fragment MainActivity puts in its container at start and after bottom-navigation
 * choices. It also checks that the toolbar's imgEdit follows the fragment shown.
 */
package `in`.talrarex.activity

import android.content.Intent
import android.view.View

import `in`.talrarex.AppTest
import `in`.talrarex.R
import `in`.talrarex.fragment.HomeFragment
import `in`.talrarex.fragment.NotificationFragment
import `in`.talrarex.fragment.ProfileFragment
import `in`.talrarex.fragment.SettingsFragment

import kotlinx.android.synthetic.main.activity_main.*

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MainActivityTest : AppTest() {

    /**
     * The fragment now in R.id.container, which every navigation choice replaces.
     */
    private fun MainActivity.shown() = supportFragmentManager.findFragmentById(R.id.container)

    @Test
    fun homeFirstThenTheNavigationSwitchesScreensAndTheEditButton() {
        signIn()
        val activity = launch(MainActivity::class.java)
        assertTrue(activity.shown() is HomeFragment)
        assertEquals(View.GONE, activity.imgEdit.visibility)

        activity.bottomNavigation.selectedItemId = R.id.navProfile
        // commit() only schedules the replace, so the looper must run before the new fragment can
        // be found.
        idleFor(100)
        assertTrue(activity.shown() is ProfileFragment)
        assertEquals(View.VISIBLE, activity.imgEdit.visibility)

        activity.bottomNavigation.selectedItemId = R.id.navSettings
        idleFor(100)
        assertTrue(activity.shown() is SettingsFragment)
        assertEquals(View.GONE, activity.imgEdit.visibility)
    }

    @Test
    fun aNotificationTapOpensNotifications() {
        signIn()
        // Any type extra routes to Notifications; its value is not looked at.
        val activity = launch(MainActivity::class.java, Intent(context, MainActivity::class.java).putExtra("type", "order"))
        assertTrue(activity.shown() is NotificationFragment)
    }
}
