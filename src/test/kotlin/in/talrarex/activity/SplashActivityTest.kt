/*
 * Tests how the splash screen chooses the next screen. On a first run with location permission and
 * a location reading, the coordinates and a messaging token are stored and the language choice
 * opens with the "Splash" flag. Saved prefs instead route to login, profile setup or MainActivity.
 * With GPS off, the screen asks for the location settings and moves on exactly once, whatever the
 * answer. grantLocation must run before launch so the screen sees the permissions and provider
 * state.
 */
package `in`.talrarex.activity

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager

import `in`.talrarex.AppTest

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SplashActivityTest : AppTest() {

    /**
     * A getter, so each use looks the service up again from the current context.
     */
    private val locationManager get() = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private fun grantLocation(gpsOn: Boolean = true) {
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn)
    }

    @Test
    fun firstRunStoresLocationAndTokenThenOpensLanguageChoice() {
        grantLocation()
        val splash = launch(SplashActivity::class.java)
        idleFor(100)

        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 26.9124; longitude = 75.7873; time = 1 }
        shadowOf(locationManager).simulateLocation(fix)
        // Idles 3000 ms after the location arrives so the next screen has been started before it
        // is checked.
        idleFor(3000)

        assertEquals("26.9124", prefs.getString("lastLat", ""))
        assertEquals("75.7873", prefs.getString("lastLng", ""))
        assertFalse(prefs.getString("fcmToken", "").isNullOrEmpty())
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(ChooseLanguageActivity::class.java.name, next.component!!.className)
        assertEquals("Splash", next.getStringExtra("flag"))
    }

    @Test
    fun savedStateChoosesTheNextScreen() {
        grantLocation()
        prefs.edit().putString("lastLat", "26.9").putString("lastLng", "75.8").commit()
        val cases = listOf(
            mapOf("isLan" to "1") to MobileLoginActivity::class.java,
            mapOf("isLan" to "1", "authToken" to "key", "isProfile" to "0") to SetupProfileActivity::class.java,
            mapOf("isLan" to "1", "authToken" to "key", "isProfile" to "1") to MainActivity::class.java)
        // prefs are not cleared between cases, so each map sets every key its route depends on;
        // the last two differ only in isProfile.
        for ((saved, expected) in cases) {
            val editor = prefs.edit()
            saved.forEach { (key, value) -> editor.putString(key, value) }
            editor.commit()
            val splash = launch(SplashActivity::class.java)
            idleFor(3000)
            assertEquals(expected.name, shadowOf(splash).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun locationOffAsksForTheSettingsAndMovesOnOnceAfterTheAnswer() {
        grantLocation(gpsOn = false)
        for (answer in listOf(android.app.Activity.RESULT_CANCELED, android.app.Activity.RESULT_OK)) {
            val splash = launch(SplashActivity::class.java)
            idleFor(100)

            val request = shadowOf(splash).nextStartedActivityForResult
            assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, request.intent.action)
            // OK: the user has turned location on in the settings
            shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, answer == android.app.Activity.RESULT_OK)
            shadowOf(splash).receiveResult(request.intent, answer, null)
            idleFor(3500)
            // Drains every started activity, so the list proves the language choice was started
            // once and nothing else, for both the cancelled and the OK answer.
            val started = generateSequence { shadowOf(splash).nextStartedActivity }.mapNotNull { it.component?.className }.toList()
            assertEquals(listOf(ChooseLanguageActivity::class.java.name), started)
        }
    }
}
