/*
 * Starts the app the way its host does, under Robolectric: the API server replacement on a free
 * port of 127.0.0.1, then the launcher activity (SplashActivity) with location granted, then, after
 * its 3-second delay, the activity it starts. Each screen is saved as target/screens/<Activity>.png.
 * Run with: mvn test -Dtest=StartApp
 */
package `in`.talrarex

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.LocationManager
import android.os.Looper

import apiserver.ApiServer

import `in`.talrarex.activity.SplashActivity

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

import java.io.File
import java.time.Duration

/**
 * NATIVE graphics mode makes View.draw produce real pixels, so the PNG files written by screenshot
 * show the actual screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        // ApiServer is built with its default port 0, so the OS picks a free port; baseUrl then
        // reports that port, and the property set below carries it.
        val server = ApiServer(ApiServer.readSeed("stubs/apiserver/seed.json"))
        server.start()
        System.setProperty("talrarex.api.url", server.baseUrl)
        try {
            val application = RuntimeEnvironment.getApplication()
            // Permissions and GPS are set up before the activity is built, because setup() runs
            // create, start and resume in one go.
            shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            val locationManager = application.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)

            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            screenshot(splash)
            // This advances the paused main looper's clock by 3 seconds and runs every delayed
            // task that falls due by then.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

            val next = shadowOf(splash).nextStartedActivity
            // The activity is rebuilt with the same intent that was started, so its extras reach
            // it.
            val activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<out Activity>, next).setup().get()
            // This runs the tasks posted during setup() before the screen is captured.
            shadowOf(Looper.getMainLooper()).idle()
            screenshot(activity)
        } finally {
            // The server is stopped even when a step above throws, which frees its port.
            server.stop()
        }
    }

    private fun screenshot(activity: Activity) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/${activity.javaClass.simpleName}.png")
        file.parentFile.mkdirs()
        // PNG is lossless, so the quality argument 100 is ignored. The stream is closed by use.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen ${activity.javaClass.simpleName} -> ${file.absolutePath}")
    }
}
