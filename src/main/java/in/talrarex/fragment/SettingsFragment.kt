/*
 * Shows a settings screen that offers two actions, logging out and changing language, and hides
 * the host activity's imgEdit icon while it is shown. onCreateView reads authToken and customerID
 * from the "Auth" preferences into fields, and logout later sends them. Logout runs in this order:
 * a confirmation dialog, an internet check, then a progress bar and a window that ignores touches
 * while the Retrofit call is queued. Either callback hides the progress bar and lets touches
 * through again. A reply is then turned into a dialog, a toast or Utils().logout, depending on its
 * status field.
 */
package `in`.talrarex.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import com.versatiletechno.talrarex.common.Utils

import `in`.talrarex.R
import `in`.talrarex.activity.ChooseLanguageActivity
import `in`.talrarex.api.ServerInterface

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SettingsFragment : Fragment() {
    private val TAG = "Settings Fragment"
    private var imgEdit: ImageView? = null
    private var authToken: String? = ""
    private var customerId: String? = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_settings, container, false)
        // imgEdit belongs to the host activity's layout, not this fragment's view, so it is looked
        // up through activity; nothing here makes it visible again.
        imgEdit = activity?.findViewById(R.id.imgEdit)
        imgEdit?.visibility = View.GONE

        // A missing key gives an empty string, and logout sends that empty value as it is.
        authToken = activity?.getSharedPreferences("Auth", Context.MODE_PRIVATE)?.getString("authToken", "")
        customerId = activity?.getSharedPreferences("Auth", Context.MODE_PRIVATE)?.getString("customerID", "")

        view?.findViewById<ConstraintLayout>(R.id.clLogout)?.setOnClickListener {
            // activity!! assumes the fragment is still attached when the row is tapped.
            val builder = AlertDialog.Builder(activity!!)
            builder.setTitle(resources.getString(R.string.logout))
            builder.setMessage(resources.getString(R.string.logoutMsg))
            builder.setPositiveButton(resources.getString(R.string.yes)) { dialog, id ->
                logout()
            }
            // The No button only lets the dialog dismiss itself.
            builder.setNegativeButton(resources.getString(R.string.no)) { dialog, id ->
            }

            val dialog = builder.create()
            // Because the dialog can't be cancelled, back presses and outside touches don't close
            // it; only Yes or No do.
            dialog.setCancelable(false)
            dialog.show()
        }

        view?.findViewById<ConstraintLayout>(R.id.clChangeLanguage)?.setOnClickListener {
            val i = Intent(activity, ChooseLanguageActivity::class.java)
            i.putExtra("flag", "Settings")
            startActivity(i)
        }
        return view
    }

    /**
     * Needs an attached fragment and the two values read in onCreateView. With no connection it
     * shows a toast, and no request, progress bar or touch block happens.
     */
    fun logout() {

        if (Utils().checkInternetConnection(activity!!)) {
            view?.findViewById<ProgressBar>(R.id.progress)?.visibility = View.VISIBLE
            // Blocks all touches on the window until the reply or the failure clears it.
            activity?.window?.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            val apiService = ServerInterface.Factory.create()
            // A new call is built on each confirmation, and enqueue runs it in the background
            // instead of blocking this thread.
            var call: Call<ResponseBody> = apiService.logout(authToken!!, customerId!!)
            call.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {

                    // A reply that comes after the fragment has left its activity has no screen
                    // to show on.
                    if (activity == null) return
                    view?.findViewById<ProgressBar>(R.id.progress)?.visibility = View.GONE
                    activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    // A reply other than 200 has no body to parse.
                    if (response.code() != 200) return Utils().dialogServerNotFound(activity!!)

                    val body = response.body()?.string()
                    // A non-JSON body is no answer either.
                    var obj = try { JSONObject(body) } catch (e: JSONException) { return Utils().dialogServerNotFound(activity!!) }
                    Log.e(TAG, "ResShopNotificationList : " + obj)

                    // optString gives "" for a missing status, so that reply goes to the last
                    // branch and shows its message, which is also "" if absent.
                    var status = obj.optString("status")
                    // The session is only cleared locally after the server reports status "1";
                    // "2" shows the access-denied dialog and any other status the server's message.
                    if (status == "1") {

                        Utils().logout(activity!!)
                    } else if (status == "2") {
                        Utils().dialogAccessDenied(activity!!)
                    } else {
                        Toast.makeText(activity, obj.optString("message"), Toast.LENGTH_SHORT).show()
                    }
                }

                // Covers network or conversion failures, undoing the same progress bar and touch
                // block. activity?.let skips the dialog if the fragment has left its activity.
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    view?.findViewById<ProgressBar>(R.id.progress)?.visibility = View.GONE
                    activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    activity?.let { Utils().dialogServerNotFound(it) }
                }
            })
        } else {
            // This branch never changed the progress bar or window flags, so nothing needs
            // restoring.
            Toast.makeText(activity, resources.getString(R.string.noInternetMsg), Toast.LENGTH_SHORT).show()

        }
    }
}
