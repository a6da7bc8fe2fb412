/*
 * Hosts the four main screens under one toolbar, whose imgEdit the fragments show or hide, and
 * switches between them from the bottom navigation. Home opens first; an intent with a "type"
 * extra, as a push notification sends, opens Notifications instead.
 */
package `in`.talrarex.activity

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity

import `in`.talrarex.R
import `in`.talrarex.fragment.HomeFragment
import `in`.talrarex.fragment.NotificationFragment
import `in`.talrarex.fragment.ProfileFragment
import `in`.talrarex.fragment.SettingsFragment

import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)

        bottomNavigation.setOnNavigationItemSelectedListener { item ->
            val fragment: Fragment = when (item.itemId) {
                R.id.navNotifications -> NotificationFragment()
                R.id.navProfile -> ProfileFragment()
                R.id.navSettings -> SettingsFragment()
                else -> HomeFragment()
            }
            supportActionBar?.title = item.title
            supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
            true
        }

        if (savedInstanceState == null) {
            bottomNavigation.selectedItemId =
                if (intent.hasExtra("type")) R.id.navNotifications else R.id.navHome
        }
    }
}
