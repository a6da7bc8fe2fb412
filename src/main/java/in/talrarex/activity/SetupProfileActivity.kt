/*
 * Collects a first name, last name and optional email for the signed-in customer, and lets the
 * user crop a photo that is uploaded right away. onCreate reads the auth token and customer id
 * from the "Auth" shared preferences, and both network calls use them. Tapping the photo opens the
 * crop screen; onActivityResult turns the cropped Uri into a file path and calls
 * uploadProfileImage, which compresses and posts the image and shows it only after the server
 * replies with status "1". Submitting runs validateForm, which fills the name and email fields,
 * and then setupProfile, which posts them, stores the returned profile and opens MainActivity as a
 * fresh task. While either request is pending, a progress bar shows and the window ignores
 * touches.
 */
package `in`.talrarex.activity

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast

import com.bumptech.glide.Glide
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import com.versatiletechno.talrarex.common.Utils

import de.hdodenhof.circleimageview.CircleImageView

import `in`.talrarex.R
import `in`.talrarex.api.ServerInterface
import `in`.talrarex.imagecompressor.ImageZipper

import java.io.File
import java.io.IOException

import kotlinx.android.synthetic.main.activity_setup_profile.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Response

class SetupProfileActivity: AppCompatActivity() {

    private var TAG: String = "SetupProfile"

    /**
     * Read once in onCreate from the "Auth" preferences, with "" when the key is absent; both
     * requests send these as the token and customer id.
     */
    private var authToken: String? = ""
    private var customerId: String? = ""

    /**
     * Set only by validateForm, trimmed; setupProfile reads them, so validateForm must run first,
     * as the submit click does.
     */
    private var firstName: String = ""
    private var lastName: String = ""
    private var email: String = ""
    /**
     * Filesystem path of the last cropped image, set in onActivityResult through getPath;
     * uploadProfileImage attaches a file part only when this is non-empty.
     */
    private var imagePath: String = ""

    /**
     * Holds the ImageZipper output; the upload body is built from this copy, not from the cropped
     * file itself.
     */
    private var compressedFile: File? = null

    /**
     * Uri of the cropped image; Glide loads it into imgUserPhoto only after the server confirms
     * the upload.
     */
    private var resultUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_setup_profile)

        // The preference keys are case-sensitive and must match the names under which they were
        // stored.
        authToken = getSharedPreferences("Auth", Context.MODE_PRIVATE).getString("authToken", "")
        customerId = getSharedPreferences("Auth", Context.MODE_PRIVATE).getString("customerID", "")

        Log.e(TAG,"customerId : $customerId")

        //==========================================================================================
        // USER PROFILE IMAGE
        //==========================================================================================
        imgUserPhoto.setOnClickListener {

            // The crop screen returns its result to onActivityResult under
            // CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            CropImage
                    .activity()
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setMultiTouchEnabled(true)
                    .start(this)
        }

        //==========================================================================================
        // SUBMIT PROFILE
        //==========================================================================================
        btnSubmit.setOnClickListener {
            // validateForm also copies the field values into firstName, lastName and email, so
            // setupProfile always sends what was on screen at this click.
            if (validateForm()) setupProfile()
        }

        //==========================================================================================
        // FOR TEXT CHANGE
        //==========================================================================================
        etFirstName.addTextChangedListener(object : TextWatcher{
            // An error set by validateForm stays visible until the user edits that field; the
            // other two watchers below do the same for their own layouts.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                textInputLayoutFirstName.isErrorEnabled = false
            }

            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        })

        etLstName.addTextChangedListener(object: TextWatcher{
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                textInputLayoutLastName.isErrorEnabled = false
            }

            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        })

        etEmail.addTextChangedListener(object : TextWatcher{
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                textInputLayoutEmail.isErrorEnabled = false
            }

            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        })
    }


    /**
     * Builds a multipart request with the customer id as a text/plain part and, when an image was
     * picked, the compressed image as the "userfile" part named after the cropped file.
     */
    private fun uploadProfileImage(){

        if (Utils().checkInternetConnection(this)) {

            progress_verify.visibility = View.VISIBLE
            // Input stays blocked until the response callback clears this flag and hides the
            // progress bar.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

            val requestBody = RequestBody.create(MediaType.parse("text/plain"), customerId!!)

            var fileToUpload : MultipartBody.Part? = null

            if (!TextUtils.isEmpty(imagePath)){

                val uploadFile = File(imagePath)

                Log.e(TAG,"File name: ${uploadFile.name}")

                //Compressing file
                try {
                    // ImageZipper writes a smaller copy of the image, and compressedFile holds
                    // that copy.
                    compressedFile = ImageZipper(this).compressToFile(uploadFile)
                } catch (e: IOException) {
                    e.printStackTrace()
                    // The image goes as it was picked when no smaller copy could be made.
                    compressedFile = uploadFile
                }

                val fileName = uploadFile.name
                val requestFile = RequestBody.create(MediaType.parse("image/*"), compressedFile!!)

                // "userfile" is the form field name the server receives; the file name comes from
                // the cropped file even though the bytes are the compressed copy.
                fileToUpload = MultipartBody.Part.createFormData(
                        "userfile",
                        fileName,
                        requestFile
                )
            }

            val serverInterface = ServerInterface.Factory.create()

            val callUploadProfileImage = serverInterface.uploadProfileImage(authToken!!, requestBody, fileToUpload!!)

            callUploadProfileImage.enqueue(object : retrofit2.Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {

                    if (response.code() != 200) return onFailure(call, Throwable("HTTP ${response.code()}"))
                    // The body is parsed as JSON; "status" is compared with the string "1", so
                    // success needs the server to send it as a JSON string rather than a number.
                    val uploadObj = JSONObject(response.body()?.string())
                    Log.e(TAG,"Res Upload : $uploadObj")

                    val status = uploadObj.get("status")

                    // Progress is hidden and touches are restored before the status is checked, so
                    // any parsed reply unlocks the screen.
                    progress_verify.visibility = View.GONE
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

                    if (status == "1"){

                        Glide.with(this@SetupProfileActivity).load(resultUri).into(imgUserPhoto)

                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    progress_verify.visibility = View.GONE
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    Utils().dialogServerNotFound(this@SetupProfileActivity)
                }
            })

        }else{
            Toast.makeText(this, resources.getString(R.string.noInternetMsg), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Sends the token, customer id and the three validated fields; on success it saves the
     * returned profile and replaces the whole task with MainActivity.
     */
    private fun setupProfile(){

        if (Utils().checkInternetConnection(this)) {

            progress_verify.visibility = View.VISIBLE
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

            val serverInterface = ServerInterface.Factory.create()

            val callSetUpProfile = serverInterface.setupProfile(authToken!!, customerId!!, firstName, lastName, email)

            callSetUpProfile.enqueue(object : retrofit2.Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {

                    // Only HTTP 200 is parsed; any other code unlocks the screen and shows the
                    // server-not-found dialog, as a failed request does.
                    if (response.code() == 200){

                        val setupProfileObj = JSONObject(response.body()?.string())
                        Log.e(TAG,"Res set up : $setupProfileObj")

                        val status = setupProfileObj.get("status")
                        val message = setupProfileObj.optString("message")

                        progress_verify.visibility = View.GONE
                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

                        // Status "1" means success, "2" shows the access-denied dialog, and any
                        // other value shows the server's message as a toast.
                        if (status == "1"){

                            // Fields from the returned "data" object are copied into the same
                            // "Auth" preferences that onCreate reads.
                            val dataObj = setupProfileObj.optJSONObject("data")


                                val editor = getSharedPreferences("Auth", Context.MODE_PRIVATE).edit()

                                editor.putString("firstName", dataObj.optString("firstname"))
                                editor.putString("lastName", dataObj.optString("lastname"))
                                editor.putString("email", dataObj.optString("email"))
                                editor.putString("mobile", dataObj.optString("mobile"))
                                editor.putString("profileImage", dataObj.optString("image"))
                                editor.putString("balance", dataObj.optString("balance"))

                                // The "isProfile" flag set to "1" marks the profile as complete.
                                editor.putString("isProfile", "1")

                                // apply writes to disk in the background, but the new values can
                                // be read from the preferences at once.
                                editor.apply()

                                val intent = Intent(this@SetupProfileActivity, MainActivity::class.java)
                                // NEW_TASK with CLEAR_TOP, followed by finishAffinity, removes
                                // this screen and those below it, so Back does not return to
                                // setup.
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                                startActivity(intent)
                                finishAffinity()

                        }else{
                            if (status == "2"){
                                Utils().dialogAccessDenied(this@SetupProfileActivity)
                            }else{
                                Toast.makeText(this@SetupProfileActivity, message, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }else{
                        onFailure(call, Throwable("HTTP ${response.code()}"))
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    progress_verify.visibility = View.GONE
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    Utils().dialogServerNotFound(this@SetupProfileActivity)
                }
            })

        }else{

            // With no connection, Try Again calls setupProfile again, which checks connectivity
            // anew; Cancel only closes the dialog.
            val alertBuilder = AlertDialog.Builder(this)
            alertBuilder.setTitle(R.string.noInternetMsg)
            alertBuilder.setMessage(R.string.noInternetMsgTwo)
            alertBuilder.setPositiveButton(R.string.tryAgain) { dialog, _ ->
                dialog.dismiss()
                setupProfile()
            }

            alertBuilder.setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }

            val alertDialog = alertBuilder.create()
            // The buttons are recolored in the show listener because getButton returns them only
            // once the dialog is shown.
            alertDialog.setOnShowListener {
                val shownDialog = it as AlertDialog
                val positiveButton = shownDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                val negativeButton = shownDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                positiveButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                negativeButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                positiveButton.invalidate()
                negativeButton.invalidate()
            }
            alertDialog.show()
        }
    }

    /**
     * Checks run in order and the first failure returns; for example, an empty first name together
     * with a bad email shows only the first-name error.
     */
    private fun validateForm(): Boolean {

        firstName = etFirstName.text.toString().trim()
        lastName = etLstName.text.toString().trim()
        email = etEmail.text.toString().trim()

        if (firstName.isEmpty()){
            textInputLayoutFirstName.error = resources.getString(R.string.errorFirstName)
            return false
        }

        if (lastName.isEmpty()){
            textInputLayoutLastName.error = resources.getString(R.string.errorLastName)
            return false
        }

        // Email is optional, but must be well-formed when given
        if (!TextUtils.isEmpty(email) && !Patterns.EMAIL_ADDRESS.matcher(email).matches()){
            textInputLayoutEmail.error = resources.getString(R.string.errorEmail)
            return false
        }

        return true
    }

    /**
     * Only results from the crop screen with RESULT_OK are handled; a cancelled crop leaves
     * imagePath and resultUri unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE){

            val result = CropImage.getActivityResult(data)

            if (resultCode == Activity.RESULT_OK){
                resultUri = result.uri

                // The path must be resolved before uploadProfileImage runs, because that method
                // reads imagePath.
                imagePath = getPath(resultUri!!)

                if (!TextUtils.isEmpty(resultUri.toString())){
                    uploadProfileImage()
                }
            }
        }
    }

    /**
     * Queries the content resolver for the Uri; if the query returns null, the Uri's own path part
     * is used instead.
     */
    private fun getPath(uri: Uri): String{

        val cursor: Cursor? = contentResolver.query(uri, null, null, null, null)

        return if (cursor == null){
            uri.path
        }else{
            cursor.moveToFirst()
            // Reads the DATA column of the first row, which holds the file's path on disk; the
            // cursor is closed before the string is returned.
            val idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
            val str = cursor.getString(idx)
            cursor.close()
            str
        }
    }

}
