/*
 * Shows and edits the signed-in customer's profile, reading the auth token and customer id from
 * the "Auth" preferences and making three kinds of server call through ServerInterface. After the
 * view is created, getProfile fetches the profile, caches it in the same preferences and fills the
 * form from that cache in read-only mode. The toolbar edit icon toggles edit mode; a second tap
 * runs validateForm, which fills the firstName, lastName and email fields that setupProfile then
 * sends. Tapping the photo in edit mode opens the cropper, whose result comes back through
 * onActivityResult to getPath and uploadProfileImage, which compresses and uploads the image.
 */
package `in`.talrarex.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import com.versatiletechno.talrarex.common.Utils

import de.hdodenhof.circleimageview.CircleImageView

import `in`.talrarex.R
import `in`.talrarex.api.ServerInterface
import `in`.talrarex.imagecompressor.ImageZipper

import io.supercharge.shimmerlayout.ShimmerLayout

import java.io.File
import java.io.IOException

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A simple [Fragment] subclass.
 */
class ProfileFragment : Fragment() {
    private val TAG = "Profile"
    var mContext: Context? = null
    /**
     * Holds the "Auth" preferences, used both as the source of the credentials and as the cache
     * that the loaded profile is written to and read back from.
     */
    var pref: SharedPreferences? = null
    /**
     * Both are read once in onCreateView and then forced non-null with !! by each request.
     */
    private var authToken: String? = ""
    private var customerId: String? = ""

    /**
     * Found in the host activity's view hierarchy, not in this fragment's layout, so its icon and
     * click listener are changed on a view the activity owns.
     */
    private var imgEdit: ImageView? = null
    /**
     * These three hold the trimmed form input; validateForm sets them, and setupProfile must run
     * after it because it sends them as they stand.
     */
    private var firstName: String = ""
    private var lastName: String = ""
    private var email: String = ""
    private var resultUri: Uri? = null
    /**
     * Set by onActivityResult from the cropped image's location and read by uploadProfileImage; an
     * empty value means no file.
     */
    private var imagePath: String = ""
    private var compressedFile: File? = null
    /**
     * False in view mode and true in edit mode; only a status "1" reply to setupProfile sets it
     * back to false.
     */
    private var isEdit: Boolean? = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_profile, container, false)
        // Throws if the fragment is not attached; every later use of mContext relies on this
        // assignment.
        mContext = activity!!
        pref = activity?.getSharedPreferences("Auth", Context.MODE_PRIVATE)
        authToken = pref?.getString("authToken", "")
        customerId = pref?.getString("customerID", "")

        imgEdit = activity?.findViewById(R.id.imgEdit)

        imgEdit?.visibility = View.VISIBLE

        // The cropper is started with this fragment as its target, so its result is delivered to
        // this fragment's onActivityResult; the photo is disabled outside edit mode, so this
        // listener does not fire then.
        view?.findViewById<CircleImageView>(R.id.imgUserPhoto)?.setOnClickListener {
            CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON)
                .setMultiTouchEnabled(true)
                .start(activity!!, this@ProfileFragment)
        }

        imgEdit?.setImageResource(R.drawable.ic_edit)
        // The first tap enables the fields and swaps the icon to submit; later taps validate and
        // submit. A failed validation or a rejected save keeps edit mode on, so the user can
        // correct and tap again.
        imgEdit?.setOnClickListener {
            if (!isEdit!!) {
                view?.findViewById<EditText>(R.id.etFirstName)?.requestFocus()
                view?.findViewById<EditText>(R.id.etFirstName)?.isEnabled = true
                view?.findViewById<EditText>(R.id.etLastName)?.isEnabled = true
                view?.findViewById<EditText>(R.id.etEmail)?.isEnabled = true
                view?.findViewById<CircleImageView>(R.id.imgUserPhoto)?.isEnabled = true
                imgEdit?.setImageResource(R.drawable.ic_submit)
                // The email field is shown even if the loaded profile hid it for being empty, so
                // an email can be added.
                view?.findViewById<EditText>(R.id.etEmail)?.visibility = View.VISIBLE

                isEdit = true
            } else {
                if (validateForm()) {
                    setupProfile()
                }
            }
        }

        return view
    }

    /**
     * The fetch starts only here, after the view exists, because its reply writes straight into
     * the view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getProfile()
    }


    /**
     * Loads the profile only when Utils().checkInternetConnection returns true; otherwise it shows
     * the no-internet toast and the shimmer stays up.
     */
    private fun getProfile() {
        if (Utils().checkInternetConnection(activity!!)) {
            val si = ServerInterface.create()
            val callApi = si.getProfile(authToken!!, customerId!!)
            callApi.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    // A reply that comes after the fragment has left its activity has no screen
                    // to show on.
                    if (activity == null) return
                    if (response.code() == 200) {
                        val jsonResponse = JSONObject(response.body()?.string())

                        Log.e(TAG, "Res get : $jsonResponse")
                        // get returns the raw JSON value, so the checks below match only the
                        // string "1" or "2"; a numeric status would not equal either string and
                        // would fall to the toast.
                        val status = jsonResponse.get("status")
                        val message = jsonResponse.optString("message")

                        // The placeholder shimmer gives way to the content for every 200 reply,
                        // whatever the status.
                        view?.findViewById<ShimmerLayout>(R.id.shimmer_layout)?.visibility =
                            View.GONE
                        view?.findViewById<ConstraintLayout>(R.id.cl_content)?.visibility =
                            View.VISIBLE

                        if (status == "1") {
                            val dataObject = jsonResponse.optJSONObject("data")
                            // The reply goes into the preferences first and the fields are then
                            // filled from them; apply updates the in-memory copy at once, so the
                            // reads below already see the new values.
                            val editor = pref?.edit()
                            editor?.putString("firstName", dataObject.optString("firstname"))
                            editor?.putString("lastName", dataObject.optString("lastname"))
                            editor?.putString("email", dataObject.optString("email"))
                            editor?.putString("profileImage", dataObject.optString("image"))
                            editor?.putString("balance", dataObject.optString("balance"))
                            editor?.putString("mobile", dataObject.optString("mobile"))
                            editor?.putString("vendor", dataObject.optString("vendor_count"))
                            editor?.apply()

                            view?.findViewById<EditText>(R.id.etFirstName)?.setText(
                                pref?.getString(
                                    "firstName",
                                    ""
                                )
                            )
                            view?.findViewById<EditText>(R.id.etLastName)
                                ?.setText(pref?.getString("lastName", ""))

                            // An empty or absent email hides the field altogether rather than
                            // showing a blank box.
                            if (pref?.getString("email", "").isNullOrEmpty()) {
                                view?.findViewById<EditText>(R.id.etEmail)?.visibility = View.GONE
                            } else {
                                view?.findViewById<EditText>(R.id.etEmail)?.visibility = View.VISIBLE
                                view?.findViewById<EditText>(R.id.etEmail)
                                    ?.setText(pref?.getString("email", ""))
                            }

                            view?.findViewById<TextView>(R.id.txtMobile)
                                ?.setText(pref?.getString("mobile", ""))
                            view?.findViewById<TextView>(R.id.txtVendor)
                                ?.setText(pref?.getString("vendor", ""))

                            // The sign picks only the colour: "-250" shows as "₹ 250" in red,
                            // "250" as "₹ 250" in green; the minus is stripped in both branches.
                            if (pref?.getString("balance", "")!!.contains("-")) {
                                view?.findViewById<TextView>(R.id.txtBalance)
                                    ?.setText("\u20B9 " + pref?.getString("balance", "")
                                        ?.replace("-", ""))
                                view?.findViewById<TextView>(R.id.txtBalance)
                                    ?.setTextColor(
                                        ContextCompat.getColor(
                                            activity!!,
                                            R.color.colorRed
                                        )
                                    )
                            } else {
                                view?.findViewById<TextView>(R.id.txtBalance)
                                    ?.setText("\u20B9 " + pref?.getString("balance", "")
                                        ?.replace("-", ""))
                                view?.findViewById<TextView>(R.id.txtBalance)
                                    ?.setTextColor(
                                        ContextCompat.getColor(
                                            activity!!,
                                            R.color.colorGreen
                                        )
                                    )

                            }

                            // The placeholder drawable is shown if the image at the stored URL
                            // cannot be loaded.
                            if (view != null) {
                                Glide.with(mContext!!)
                                    .load(pref?.getString("profileImage", ""))
                                    .apply(RequestOptions().error(R.drawable.placeholder))
                                    .into(view?.findViewById<CircleImageView>(R.id.imgUserPhoto)!!)
                            }

                            // Once loaded, the form returns to read-only mode, photo included.
                            view?.findViewById<EditText>(R.id.etFirstName)?.isEnabled = false
                            view?.findViewById<EditText>(R.id.etLastName)?.isEnabled = false
                            view?.findViewById<EditText>(R.id.etEmail)?.isEnabled = false
                            view?.findViewById<CircleImageView>(R.id.imgUserPhoto)?.isEnabled =
                                false
                        } else if (status == "2") {
                            // Status "2" opens the access-denied dialog; any other status shows
                            // the server's message.
                            Utils().dialogAccessDenied(activity!!)
                        } else {
                            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // Non-200 replies open the server-not-found dialog; the shimmer stays
                        // visible.
                        Utils().dialogServerNotFound(activity!!)
                    }
                }

                // A failed load says so, as when there is no connection; the shimmer stays visible.
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    activity?.let { Toast.makeText(it, it.getString(R.string.noInternetMsg), Toast.LENGTH_SHORT).show() }
                }
            })
        } else {
            Toast.makeText(activity, resources.getString(R.string.noInternetMsg), Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * Sends the validated names and email; while the request runs, a progress bar shows and
     * FLAG_NOT_TOUCHABLE blocks all touches on the window, so each outcome of the callback has to
     * clear that flag.
     */
    private fun setupProfile() {

        if (Utils().checkInternetConnection(activity!!)) {
            view?.findViewById<ProgressBar>(R.id.progress_verify)?.visibility = View.VISIBLE
            activity!!.window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
            val si = ServerInterface.create()
            val callApi = si.setupProfile(authToken!!, customerId!!, firstName, lastName, email)
            callApi.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    if (response.code() == 200) {
                        // Any other code clears the progress indicator and the touch block as a
                        // failure does, then shows the server-not-found dialog.
                        val jsonResponse = JSONObject(response.body()?.string())

                        Log.e(TAG, "Res set up : $jsonResponse")
                        val status = jsonResponse.get("status")
                        val message = jsonResponse.optString("message")

                        view?.findViewById<ProgressBar>(R.id.progress_verify)?.visibility =
                            View.GONE
                        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

                        // The saved values come back from the server and replace the cached ones;
                        // the vendor count is not part of this update.
                        if (status == "1") {
                            val dataObject = jsonResponse.optJSONObject("data")
                            val sharePref =
                                activity?.getSharedPreferences("Auth", Context.MODE_PRIVATE)
                            val editor = sharePref?.edit()
                            editor?.putString("firstName", dataObject.optString("firstname"))
                            editor?.putString("lastName", dataObject.optString("lastname"))
                            editor?.putString("email", dataObject.optString("email"))
                            editor?.putString("profileImage", dataObject.optString("image"))
                            editor?.putString("balance", dataObject.optString("balance"))
                            editor?.putString("mobile", dataObject.optString("mobile"))
                            editor?.apply()

                            // A successful save is the only way back to view mode: icon, isEdit
                            // and the disabled fields are reset together.
                            imgEdit?.setImageResource(R.drawable.ic_edit)
                            isEdit = false
                            view?.findViewById<EditText>(R.id.etFirstName)?.isEnabled = false
                            view?.findViewById<EditText>(R.id.etLastName)?.isEnabled = false
                            view?.findViewById<EditText>(R.id.etEmail)?.isEnabled = false
                            view?.findViewById<CircleImageView>(R.id.imgUserPhoto)?.isEnabled =
                                false
                        } else if (status == "2") {
                            Utils().dialogAccessDenied(activity!!)
                        } else {
                            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // Calling onFailure directly reuses its cleanup before the dialog opens.
                        onFailure(call, Throwable("HTTP ${response.code()}"))
                        Utils().dialogServerNotFound(activity!!)
                    }
                }

                // Only undoes the progress bar and the touch block; no message is shown for a
                // failed save.
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    view?.findViewById<ProgressBar>(R.id.progress_verify)?.visibility = View.GONE
                    activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                }
            })
        } else {
            Toast.makeText(activity, resources.getString(R.string.noInternetMsg), Toast.LENGTH_SHORT)
                .show()
        }
    }

    private fun validateForm(): Boolean {
        firstName = view?.findViewById<EditText>(R.id.etFirstName)?.text.toString().trim()
        lastName = view?.findViewById<EditText>(R.id.etLastName)?.text.toString().trim()
        email = view?.findViewById<EditText>(R.id.etEmail)?.text.toString().trim()

        if (firstName.isEmpty()) {
            Toast.makeText(
                activity,
                resources.getString(R.string.errorFirstName),
                Toast.LENGTH_SHORT
            ).show()
            return false
        }
        if (lastName.isEmpty()) {
            Toast.makeText(
                activity,
                resources.getString(R.string.errorLastName),
                Toast.LENGTH_SHORT
            ).show()
            return false
        }
        if (!TextUtils.isEmpty(email)) {
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                Toast.makeText(
                    activity,
                    resources.getString(R.string.errorEmail),
                    Toast.LENGTH_SHORT
                ).show()
                return false
            }
        }
        return true

    }

    /**
     * Builds a multipart request from the customer id as a text/plain part and the image at
     * imagePath, with the same progress bar and touch block as setupProfile.
     */
    private fun uploadProfileImage() {

        if (Utils().checkInternetConnection(activity!!)) {
            view?.findViewById<ProgressBar>(R.id.progress_verify)?.visibility = View.VISIBLE
            activity?.window?.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )

            val typeName = MediaType.parse("text/plain")
            val userId = RequestBody.create(typeName, customerId!!)


            // An empty imagePath yields no image part.
            val profileImage = if (TextUtils.isEmpty(imagePath)) {
                null
            } else {
                val file = File(imagePath)
                Log.e(TAG, "File name: ${file.name}")

                try {
                    // The compressed copy is what gets uploaded, but the part below is named after
                    // the picked file.
                    compressedFile = ImageZipper(activity!!).compressToFile(file)
                } catch (e: IOException) {
                    e.printStackTrace()
                    // The image goes as it was picked when no smaller copy could be made.
                    compressedFile = file
                }

                val requestBody = RequestBody.create(MediaType.parse("image/*"), compressedFile!!)
                MultipartBody.Part.createFormData("userfile", file.name, requestBody)
            }

            val si = ServerInterface.create()
            val callApi = si.uploadProfileImage(authToken!!, userId, profileImage!!)
            callApi.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {
                    // A reply other than 200 has no body to parse and is handled as a failure.
                    if (response.code() != 200) {
                        onFailure(call, Throwable("HTTP ${response.code()}"))
                        // Returning the dialog call's Unit value ends the callback here.
                        return Utils().dialogServerNotFound(activity!!)
                    }
                    val jsonResponse = JSONObject(response.body()?.string())
                    Log.e(TAG, "Res Upload : $jsonResponse")
                    val status = jsonResponse.get("status")
                    // Progress and touch block are cleared only after the reply parses; the parse
                    // comes before these lines.
                    view?.findViewById<ProgressBar>(R.id.progress_verify)?.visibility = View.GONE
                    activity!!.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    // On status "1" the photo view loads the image URL returned by the server; the
                    // preferences are not updated, and other statuses show nothing.
                    if (status == "1") {
                        val dataObject = jsonResponse.optJSONObject("data")
                        Glide.with(activity!!).load(dataObject.optString("image")).into(view?.findViewById<CircleImageView>(R.id.imgUserPhoto)!!)
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    view?.findViewById<ProgressBar>(R.id.progress_verify)?.visibility = View.GONE
                    activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                }
            })
        } else {
            Toast.makeText(activity, resources.getString(R.string.noInternetMsg), Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * Handles only the cropper's request code; a cancelled crop leaves imagePath unchanged and
     * uploads nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                val resultUri = result.uri

                // The path is resolved first because uploadProfileImage reads it from imagePath
                // rather than from the URI.
                imagePath = getPath(resultUri)
                if (!TextUtils.isEmpty(resultUri.toString())) {
                    uploadProfileImage()
                }
            }
        }
    }

    /**
     * Turns the cropped image's URI into a file path. When the content resolver returns no cursor,
     * the URI's own path is used, so a file URI for /data/x/crop.jpg gives "/data/x/crop.jpg";
     * otherwise the DATA column of the first row is read and the cursor is closed. The final !!
     * throws if the chosen value is null.
     */
    private fun getPath(uri: Uri): String {
        val cursor = activity!!.contentResolver.query(uri, null, null, null, null)
        return if (cursor == null) {
            uri.path
        } else {
            cursor.moveToFirst()
            val idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
            val string = cursor.getString(idx)
            cursor.close()
            string
        }!!
    }

}
