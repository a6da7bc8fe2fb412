/*
 * Drives ChooseLanguageActivity through both of its exits. Each case checks what lands in the Auth
 * preferences and which screen starts next.
 */
package `in`.talrarex.activity

import android.content.Intent

import `in`.talrarex.AppTest
import `in`.talrarex.R

import kotlinx.android.synthetic.main.activity_choose_language.*

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ChooseLanguageActivityTest : AppTest() {

    /**
     * The flag extra picks the exit; any value but Settings leads to login.
     */
    private fun open(flag: String) = launch(ChooseLanguageActivity::class.java, Intent(context, ChooseLanguageActivity::class.java).putExtra("flag", flag))

    @Test
    fun choosingHindiFromSplashStoresItAppliesItAndGoesToLogin() {
        val activity = open("Splash")
        activity.btnHindi.performClick()

        assertEquals("1", prefs.getString("isLan", ""))
        assertEquals("hi", prefs.getString("selectedLan", ""))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MobileLoginActivity::class.java.name, next.component!!.className)
        val login = launch(MobileLoginActivity::class.java, next)
        // Reading a string through the next screen shows that the Hindi resources took effect, not
        // only that the code was stored.
        assertEquals("भेजें", login.getString(R.string.send))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun choosingFromSettingsGoesBackIntoTheAppAsANewTask() {
        val activity = open("Settings")
        activity.btnEnglish.performClick()

        assertEquals("en", prefs.getString("selectedLan", ""))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // Only the Settings path sets CLEAR_TASK, which marks the screen as the start of a new
        // task.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }
}
