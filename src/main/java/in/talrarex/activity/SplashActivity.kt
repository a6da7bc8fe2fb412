/*
 * Shows a splash screen, makes sure a device location is known, and after a fixed delay opens the
 * next screen based on values stored in the "Auth" preferences. onCreate starts an asynchronous
 * FCM token fetch and loads the last saved coordinates. It then checks location permission on API
 * 23+. If no coordinates are saved, it runs the settings check and location updates; otherwise it
 * goes straight to goToNext. Permission and settings-dialog answers return through
 * onRequestPermissionsResult and onActivityResult, which also end in goToNext. The lat and lng
 * fields are shared: location callbacks write them, and goToNext's delayed runnable saves whatever
 * they hold when it fires.
 */
package `in`.talrarex.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log

import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.versatiletechno.talrarex.common.Utils

import `in`.talrarex.R

class SplashActivity : AppCompatActivity() {

    /**
     * Created in onCreate and null until then, which is why every later use goes through ?.
     */
    private var fusedLocationProviderClient: FusedLocationProviderClient? = null


    /**
     * Seeded from "lastLat" and "lastLng" in onCreate, overwritten by location callbacks, and
     * written back in goToNext. A pair of 0.0 values is treated as "no saved location".
     */
    private var lat = 0.0;
    private var lng = 0.0;

    /**
     * Becomes true only when ACCESS_FINE_LOCATION is granted. onRequestPermissionsResult resets it
     * to false before evaluating the result.
     */
    private var mLocationPermissionGranted: Boolean? = false

    /**
     * Set by the first goToNext. Several paths can reach goToNext (the settings check, the dialog
     * result, below API 23 the start itself), and only the first may schedule the next screen.
     */
    private var nextScheduled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        getFcmToken()

        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)

        val sharedpreferences = getSharedPreferences("Auth", Context.MODE_PRIVATE)
        lat = sharedpreferences.getString("lastLat", "0.0").toDouble()
        lng = sharedpreferences.getString("lastLng", "0.0").toDouble()


        Log.e("lt", " : $lat")
        Log.e("lg", " : $lng")


        // If permission is not yet granted, checkLocationPermission only shows the system dialog,
        // the flag stays false, and nothing below runs. The flow then continues in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            checkLocationPermission()

            if (mLocationPermissionGranted!!) {

                // A request is made only when both values are 0.0. For example, lat 0.0 with lng
                // 77.5 counts as saved and skips straight to navigation.
                if(lat == 0.0 && lng == 0.0) createLocationRequest() else goToNext()

            }
        } else {
            // Below API 23 no runtime check is made. goToNext is scheduled here in every case;
            // createLocationRequest's success listener calls it too, which then schedules nothing.
            if(lat == 0.0 && lng == 0.0)
                createLocationRequest()
            goToNext()
        }
    }

    /**
     * Posts a runnable that runs 3000 ms later on the Handler of the calling thread. Routing: a
     * non-blank authToken with isProfile "1" opens MainActivity, and any other isProfile opens
     * SetupProfileActivity. Without a token, isLan "1" opens MobileLoginActivity; otherwise
     * ChooseLanguageActivity opens with flag "Splash".
     */
    private fun goToNext() {
        if (nextScheduled) return
        nextScheduled = true
        Handler().postDelayed(object : Runnable {
            override fun run() {

                val iNext = Intent()

                //to get the authToken of user
                val sharedpreferences = getSharedPreferences("Auth", Context.MODE_PRIVATE)
                // Every read defaults to "", and the later !! on isProfile and isLan rely on that
                // default.
                val authToken = sharedpreferences.getString("authToken", "")
                val isLan = sharedpreferences.getString("isLan", "")
                val isProfile = sharedpreferences.getString("isProfile", "")
                val selectedLan = sharedpreferences.getString("selectedLan", "")

                //to set the saved language on app
                if (!selectedLan.isNullOrEmpty())
                    // The saved language is applied before the next activity starts, so that
                    // activity opens with it.
                    Utils().changeLanguage(this@SplashActivity, selectedLan)

                if (!authToken.isNullOrBlank()) {
                    if (isProfile!!.isNotEmpty() && isProfile == "1")
                        iNext.setClass(this@SplashActivity, MainActivity::class.java)
                    else
                        iNext.setClass(this@SplashActivity, SetupProfileActivity::class.java)
                } else {
                    if (isLan!!.isNotEmpty() && isLan == "1") {
                        iNext.setClass(this@SplashActivity, MobileLoginActivity::class.java)
                    } else {
                        iNext.setClass(this@SplashActivity, ChooseLanguageActivity::class.java)
                        iNext.putExtra("flag", "Splash")
                    }
                }


                Log.e("lastLat", ": $lat")
                Log.e("lastLng", ": $lng")

                // Saves lat and lng as they stand when the runnable fires. A fix that arrived
                // during the 3-second delay is therefore kept, and the next launch skips the
                // request.
                val editor = getSharedPreferences("Auth", MODE_PRIVATE).edit()
                editor.putString("lastLat",lat.toString())
                editor.putString("lastLng",lng.toString())
                editor.apply()

                startActivity(iNext)
                finish()
            }
        }, 3000)
    }

    /**
     * Builds a high-accuracy request with 5 ms intervals, since LocationRequest intervals are in
     * milliseconds. It then asks the settings client whether the device can satisfy that request.
     * setAlwaysShow(true) asks for the settings dialog to be shown if settings must change.
     * Success schedules navigation and starts updates. A resolvable failure opens the dialog with
     * request code 1, which onActivityResult handles.
     */
    private fun createLocationRequest() {

        val locationRequest = LocationRequest().apply {
            interval = 5.toLong()
            fastestInterval = 5.toLong()
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }

        val builder = LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
        builder.setAlwaysShow(true)
        val client = LocationServices.getSettingsClient(this)
        val task = client.checkLocationSettings(builder.build())
        task.addOnSuccessListener(this) {
            // Either fine or coarse permission is enough to continue. If neither is granted, the
            // listener returns without scheduling navigation.
            if (ActivityCompat.checkSelfPermission(this@SplashActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this@SplashActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return@addOnSuccessListener
            }

            // Navigation is scheduled before updates start, giving locationCallback up to 3
            // seconds to fill lat and lng before goToNext saves them.
            goToNext();
            //used for current location update locationRequest to locationCallback

            fusedLocationProviderClient?.requestLocationUpdates(locationRequest, locationCallback, null)
        }
        // A ResolvableApiException opens the settings dialog. Any other failure, or a dialog that
        // cannot be opened, moves on without location.
        task.addOnFailureListener(this) { e ->
            if (e is ResolvableApiException) {
                // Location settings are not satisfied, but this can be fixed
                // by showing the user a dialog; the result arrives in onActivityResult().
                try {
                    e.startResolutionForResult(this@SplashActivity, 1)
                } catch (sendEx: IntentSender.SendIntentException) {
                    goToNext()
                }
            } else {
                goToNext()
            }
        }


    }

    /**
     * For each location in a result it copies the coordinates into lat and lng and then removes
     * itself from the client. A single batch therefore usually ends the updates, and the last
     * location in that batch is the one kept.
     */
    private var locationCallback: LocationCallback = object : LocationCallback() {
        override fun onLocationAvailability(locationAvailability: LocationAvailability?) {
            super.onLocationAvailability(locationAvailability)
        }

        override fun onLocationResult(locationResult: LocationResult?) {
            super.onLocationResult(locationResult)

            if (locationResult != null) {
                for (location in locationResult.locations) {

                    Log.e("res current Location", "" + location)


                    lat = location.latitude
                    lng = location.longitude
                    if (ActivityCompat.checkSelfPermission(
                            this@SplashActivity,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                            this@SplashActivity,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        return
                    } else {
                        // Passing this unregisters this same callback object, matching the one
                        // given to requestLocationUpdates.
                        fusedLocationProviderClient?.removeLocationUpdates(this)
                    }

                }
            }

        }
    }

    override fun onDestroy() {
        // Updates that no fix ended stop with the screen.
        fusedLocationProviderClient?.removeLocationUpdates(locationCallback)
        super.onDestroy()
    }

    /**
     * Request code 1 matches startResolutionForResult in createLocationRequest. Only RESULT_OK
     * triggers location work, and goToNext at the end runs for every code and result, including a
     * cancelled dialog; the success listeners' own calls then schedule nothing more.
     */
    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            1 -> when (resultCode) {
                Activity.RESULT_OK -> {


                    if (ActivityCompat.checkSelfPermission(
                            this,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                            this,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        return
                    }

                    // lastLocation returns the cached fix asynchronously. When no fix is cached
                    // the value is null, and the code falls back to createLocationRequest.
                    fusedLocationProviderClient?.lastLocation?.addOnSuccessListener( object : OnSuccessListener<Location> {
                        override fun onSuccess(location: Location?) {


                            if (location != null) {
                                Log.e("current Location", "" + location)

                                lat = location.latitude
                                lng = location.longitude
                                if (ActivityCompat.checkSelfPermission(
                                        this@SplashActivity,
                                        Manifest.permission.ACCESS_FINE_LOCATION
                                    ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                                        this@SplashActivity,
                                        Manifest.permission.ACCESS_COARSE_LOCATION
                                    ) != PackageManager.PERMISSION_GRANTED
                                ) {
                                    return
                                }
                            } else {
                                createLocationRequest();
                            }
                        }

                    })


                    // Runs right away, without waiting for the lastLocation listener above, so
                    // updates are requested even when a cached fix arrives.
                    createLocationRequest()

                }


            }
        }

        // Reached for any requestCode and resultCode, so the splash screen always moves on after a
        // dialog result.
        goToNext()
    }


    /**
     * Only ACCESS_FINE_LOCATION is checked and requested. Code 250 ties the request to
     * onRequestPermissionsResult.
     */
    private fun checkLocationPermission() {
        //check for already granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Permission has been granted
            mLocationPermissionGranted = true
        } else {
            // Permission is missing and must be requested.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 250)
        }
    }

    //overrided method for checking permission for location access
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Resetting first means a denied or cancelled request leaves the flag false.
        mLocationPermissionGranted = false
        when (requestCode) {

            // A grant starts createLocationRequest, whose success path navigates. A denial, or an
            // empty grantResults from a cancelled dialog, navigates at once without location.
            250 -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted. Continue the action or workflow in
                    // app.
                    mLocationPermissionGranted = true
                    createLocationRequest()

                } else {
                    goToNext()
                    // Permission denied

                }
            }

        }
    }


    /**
     * Runs separately from navigation. When the task succeeds, the token is stored under
     * "fcmToken" in the "Auth" preferences. A failed task returns without writing anything.
     */
    private fun getFcmToken(){
        val firebaseInstanceId : FirebaseInstanceId = FirebaseInstanceId.getInstance()
        firebaseInstanceId.instanceId
            .addOnCompleteListener(object : OnCompleteListener<InstanceIdResult>{
                override fun onComplete(task: Task<InstanceIdResult>) {
                    if(!task.isSuccessful) return

                    // result or its token may be null. In that case null is passed to putString as
                    // is.
                    val token : String? = task.result?.token

                    Log.e("SplashScreen","FcmToken received")
                    val editor = getSharedPreferences("Auth", MODE_PRIVATE).edit()
                    editor.putString("fcmToken",token)
                    editor.apply()

                }
            })



    }
}
