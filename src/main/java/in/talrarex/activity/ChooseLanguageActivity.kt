/*
 * Offers English and Hindi. The choice is stored as isLan "1" and selectedLan in the "Auth"
 * preferences and applied at once; opened with flag "Splash" it goes on to login, with flag
 * "Settings" it goes back into the app, which then opens in the new language.
 */
package `in`.talrarex.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.versatiletechno.talrarex.common.Utils

import `in`.talrarex.R

import kotlinx.android.synthetic.main.activity_choose_language.*

class ChooseLanguageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_language)

        btnEnglish.setOnClickListener { chooseLanguage("en") }
        btnHindi.setOnClickListener { chooseLanguage("hi") }
    }

    private fun chooseLanguage(code: String) {
        val editor = getSharedPreferences("Auth", Context.MODE_PRIVATE).edit()
        editor.putString("isLan", "1")
        editor.putString("selectedLan", code)
        editor.apply()

        Utils().changeLanguage(this, code)

        if (intent.getStringExtra("flag") == "Settings") {
            val intent = Intent(this, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        } else {
            startActivity(Intent(this, MobileLoginActivity::class.java))
        }
        finish()
    }
}
