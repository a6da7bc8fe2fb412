/*
 * Tests the profile tab of MainActivity: fields load disabled with the email hidden, the edit icon
 * toggles between editing and saving, and a picked photo is uploaded. open signs in and places one
 * order, so the balance reads ₹ 90 in red and the vendor count reads 1. It then switches to the
 * profile tab and waits until the first name shows "Asha".
 */
package `in`.talrarex.fragment

import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.EditText
import android.widget.ImageView

import `in`.talrarex.AppTest
import `in`.talrarex.R
import `in`.talrarex.activity.MainActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ProfileFragmentTest : AppTest() {

    /**
     * Assigned in open(); the save and upload checks read the server profile with it.
     */
    private lateinit var key: String

    private fun open(): MainActivity {
        key = signIn()
        order(key)
        val activity = launch(MainActivity::class.java)
        activity.findViewById<android.support.design.widget.BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.navProfile
        idleUntil { activity.findViewById<EditText>(R.id.etFirstName)?.text.toString() == "Asha" }
        return activity
    }

    @Test
    fun loadsLockedThenTheEditButtonUnlocksAndSaves() {
        val activity = open()
        val firstName = activity.findViewById<EditText>(R.id.etFirstName)
        assertFalse(firstName.isEnabled)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.etEmail).visibility)
        assertEquals("₹ 90", activity.findViewById<android.widget.TextView>(R.id.txtBalance).text.toString())
        assertEquals(ContextCompat.getColor(activity, R.color.colorRed), activity.findViewById<android.widget.TextView>(R.id.txtBalance).currentTextColor)
        assertEquals("1", activity.findViewById<android.widget.TextView>(R.id.txtVendor).text.toString())

        val edit = activity.findViewById<ImageView>(R.id.imgEdit)
        edit.performClick()
        assertTrue(firstName.isEnabled)
        firstName.setText("Anita")
        activity.findViewById<EditText>(R.id.etEmail).setText("anita@example.com")
        // The second tap saves; the fields turn disabled again once the reply is handled, which
        // the next wait relies on.
        edit.performClick()

        idleUntil { !firstName.isEnabled }
        assertEquals("Anita", profile(key).getString("firstname"))
        assertEquals("anita@example.com", prefs.getString("email", ""))
    }

    @Test
    fun aPickedPhotoIsUploaded() {
        val activity = open()
        activity.findViewById<ImageView>(R.id.imgEdit).performClick()
        activity.pick(activity.findViewById(R.id.imgUserPhoto))
        idleUntil { profile(key).getString("image").isNotEmpty() }
        assertTrue(profile(key).getString("image").endsWith("photo.png"))
    }

    @Test
    fun aReplyOtherThan200UnlocksTheScreenAndSaysWhy() {
        val activity = open()
        serverAnswers404()
        val edit = activity.findViewById<ImageView>(R.id.imgEdit)
        // The first tap only enters edit mode; the save tap inside saysServerNotFound is the one
        // that meets the 404.
        edit.performClick()
        activity.saysServerNotFound { edit.performClick() }
        activity.saysServerNotFound { activity.pick(activity.findViewById(R.id.imgUserPhoto)) }
    }
}
