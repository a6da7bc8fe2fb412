/*
 * Shows a two-tab screen whose title and data come from the launching intent's extras. onCreate
 * reads the extras and sets up the toolbar, then setTabandPager hands the values to
 * MyPagerAdapter. The adapter copies them into each tab fragment's arguments. On back, the refresh
 * field decides whether a result is returned.
 */
package `in`.talrarex.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v7.app.AppCompatActivity
import android.widget.TextView

import `in`.talrarex.R
import `in`.talrarex.fragment.Payments
import `in`.talrarex.fragment.Purchase
import kotlinx.android.synthetic.main.activity_order_history.*

class OrderHistoryActivity : AppCompatActivity() {

    // Filled from intent extras in onCreate; setTabandPager applies !! to vendorId and balance, so
    // a launch missing either extra throws there.
    var vendorId: String? = null
    var balance: String? = null
    // Falls back to 0 when the "isPositive" extra is absent.
    var isPositive = 0

    // Only the value 1 makes onBackPressed return RESULT_OK; any other value keeps the default
    // back behaviour.
    var refresh = 0

    @SuppressLint("RestrictedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_history)

        supportActionBar?.setDefaultDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        this.toolbar.setNavigationIcon(R.drawable.ic_back)
        val title = findViewById<TextView>(R.id.toolbar_title)
        title.text = intent.getStringExtra("name")
        this.toolbar.setNavigationOnClickListener { onBackPressed() }

        // These must be read before setTabandPager runs, because the adapter is built from them.
        vendorId = intent.getStringExtra("vendorId")
        balance = intent.getStringExtra("balance")
        isPositive = intent.getIntExtra("isPositive", 0)
        setTabandPager()
    }

    private fun setTabandPager() {
        pager.adapter = MyPagerAdapter(supportFragmentManager, this, vendorId!!,
            balance!!, isPositive)
        // Tab labels come from the adapter's getPageTitle, so the adapter has to be attached
        // first.
        tabs.setupWithViewPager(pager)
    }

    class MyPagerAdapter(fm: FragmentManager?, orderHistoryActivity: OrderHistoryActivity, vendorId: String, balance: String, positive: Int) :
        FragmentPagerAdapter(fm) {
        var context: Context? = orderHistoryActivity
        var vendorId: String? = vendorId
        var balance: String? = balance
        var isPositive = positive
        /**
         * Positions 0 and 1 each get a fresh bundle with the same three keys; any other position
         * yields a Purchase with no arguments.
         */
        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> {
                    val purchase = Purchase()
                    val bundle = Bundle()
                    bundle.putString("vendorId", vendorId)
                    bundle.putString("balance", balance)
                    bundle.putInt("isPositive", isPositive)
                    purchase.arguments = bundle
                    purchase
                }
                1 -> {
                    val payments = Payments()
                    val bundle = Bundle()
                    bundle.putString("vendorId", vendorId)
                    bundle.putString("balance", balance)
                    bundle.putInt("isPositive", isPositive)
                    payments.arguments = bundle
                    payments
                }
                else -> Purchase()
            }
        }

        override fun getPageTitle(position: Int): CharSequence? {
            // Every position except 0 gets the payments label; both labels are null if context is
            // null.
            return if (position == 0) context?.getString(R.string.purchases) else context?.getString(R.string.payments)
        }

        override fun getCount(): Int {
            // Two pages, matching the two argument-filling branches of getItem.
            return 2
        }
    }

    // When a refresh was requested, report RESULT_OK so the caller reloads its data
    override fun onBackPressed() {
        if (refresh == 1) {
            setResult(Activity.RESULT_OK, Intent())
            finish()
        } else {
            super.onBackPressed()
        }
    }
}
