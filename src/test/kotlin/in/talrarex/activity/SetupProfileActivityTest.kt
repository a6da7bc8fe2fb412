/*
 * Tests the profile setup screen reached after sign-in without a profile. Submitting names stores
 * them in prefs and on the server and moves on to MainActivity, while validation reports one field
 * error at a time in field order. A picked photo is uploaded, and a file that no image decoder
 * reads is still uploaded under its own name. Each test signs in with profile = false, and both a
 * 404 reply and an unreachable server must show the server-not-found message.
 */
package `in`.talrarex.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri

import `in`.talrarex.AppTest
import `in`.talrarex.R

import kotlinx.android.synthetic.main.activity_setup_profile.*

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

class SetupProfileActivityTest : AppTest() {

    @Test
    fun namesAreSavedAndTheAppOpens() {
        val key = signIn(profile = false)
        val activity = launch(SetupProfileActivity::class.java)
        activity.etFirstName.setText("Ravi")
        activity.etLstName.setText("Kumar")
        activity.etEmail.setText("ravi@example.com")
        activity.btnSubmit.performClick()

        // isProfile becoming "1" in prefs is the wait condition showing the save reply has been
        // handled.
        idleUntil { prefs.getString("isProfile", "") == "1" }
        assertEquals("Ravi", prefs.getString("firstName", ""))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val profile = profile(key)
        assertEquals("Kumar", profile.getString("lastname"))
        assertEquals("1", profile.getString("is_profile"))
    }

    @Test
    fun validationStopsAtTheFirstFaultInOrder() {
        signIn(profile = false)
        val activity = launch(SetupProfileActivity::class.java)
        // The bad email is entered first to show it is not reported while an earlier field is
        // still empty.
        activity.etEmail.setText("not-an-email")

        activity.btnSubmit.performClick()
        assertEquals(activity.getString(R.string.errorFirstName), activity.textInputLayoutFirstName.error)
        assertNull(activity.textInputLayoutEmail.error)

        activity.etFirstName.setText("Ravi")
        activity.btnSubmit.performClick()
        assertEquals(activity.getString(R.string.errorLastName), activity.textInputLayoutLastName.error)

        activity.etLstName.setText("Kumar")
        activity.btnSubmit.performClick()
        assertEquals(activity.getString(R.string.errorEmail), activity.textInputLayoutEmail.error)
        // Waiting 500 ms shows the email error also blocks navigation, so no activity is started.
        idleFor(500)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPickedPhotoIsUploaded() {
        val key = signIn(profile = false)
        val activity = launch(SetupProfileActivity::class.java)
        activity.imgUserPhoto.performClick()

        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(203, pick.requestCode)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, pickedPhoto())
        val image = { profile(key).getString("image") }
        idleUntil { image().isNotEmpty() }
        assertTrue(image().endsWith("photo.png"))
        // The stored image URL must actually be served: opening it returns HTTP 200.
        assertEquals(200, (java.net.URL(image()).openConnection() as java.net.HttpURLConnection).responseCode)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPickedFileThatNoImageDecoderReadsIsUploadedAsItIs() {
        val key = signIn(profile = false)
        val activity = launch(SetupProfileActivity::class.java)
        // The file holds plain text under a .png name, so no image decoder can read it; the upload
        // must still keep the name scan.png and leave the screen unlocked.
        activity.pick(activity.imgUserPhoto, Intent().setData(Uri.fromFile(java.io.File(context.cacheDir, "scan.png").apply { writeText("not an image") })))

        idleUntil { profile(key).getString("image").isNotEmpty() }
        assertTrue(profile(key).getString("image").endsWith("scan.png"))
        assertFalse(locked(activity))
    }

    @Test
    fun aFailedRequestUnlocksTheScreenAndSaysWhy() {
        signIn(profile = false)
        val activity = launch(SetupProfileActivity::class.java)
        activity.etFirstName.setText("Ravi")
        activity.etLstName.setText("Kumar")
        for (fault in listOf(::serverAnswers404, ::serverUnreachable)) {
            fault()
            activity.saysServerNotFound { activity.btnSubmit.performClick() }
            // Both the save and the photo pick are tried under each fault, so each of the two
            // requests must report the same message.
            activity.saysServerNotFound { activity.pick(activity.imgUserPhoto) }
        }
    }
}
