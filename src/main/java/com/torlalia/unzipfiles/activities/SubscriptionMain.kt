/*
 * Sends users who already own a subscription straight to MainActivity and shows a purchase screen
 * to everyone else. onCreate prepares the preferences and analytics, then initSub starts the
 * billing helper. If setup fails, MainActivity opens. If the inventory holds either subscription
 * read from RemoteConfigs, the flag is_ads is stored as 1 and MainActivity opens. Otherwise is_ads
 * becomes 0 and the layout, animation and click handlers are built. Purchase results return
 * through onActivityResult into mBillingHelper, and the count field is shared by both purchase
 * flows and the close button.
 */
package com.torlalia.unzipfiles.activities

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.AppCompatImageView
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.google.firebase.analytics.FirebaseAnalytics
import com.torlalia.unzipfiles.R
import com.torlalia.unzipfiles.dialog.DialogTwo
import com.torlalia.unzipfiles.sub.helper.IabHelper
import com.torlalia.unzipfiles.util.RemoteConfigs

class SubscriptionMain : Activity() {

    private lateinit var sharedPreferences: SharedPreferences
    /**
     * One editor is reused for every write, and each write is followed by apply(), which saves
     * without blocking the caller.
     */
    private lateinit var editor: SharedPreferences.Editor
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Created in initSub and released in onDestroy; onActivityResult and both buy methods check it
     * for null before use.
     */
    internal var mBillingHelper: IabHelper? = null
    /**
     * 0 until the user has been sent to DialogTwo once. After that, failures and the close button
     * no longer open DialogTwo again.
     */
    var count = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // ZIP_UNZIP_APP is the preferences file that receives the is_ads flag; MODE_PRIVATE limits
        // it to this app.
        sharedPreferences = getSharedPreferences("ZIP_UNZIP_APP", Context.MODE_PRIVATE)
        editor = sharedPreferences.edit()

        // No layout is set here; activity_subscription is inflated only after the inventory query
        // finds neither subscription, so an owner never sees the purchase screen.
        initSub()
    }


    private fun initSub() {

        val base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY"

        mBillingHelper = IabHelper(this, base64EncodedPublicKey)

        // startSetup connects to the billing service and reports through the listener; an
        // async-in-progress exception is only printed, and then no layout is set.
        try {
            mBillingHelper!!.startSetup(IabHelper.OnIabSetupFinishedListener { result ->
                if (result.isFailure) {

                    // MainActivity opens without is_ads being written, so any value stored on an
                    // earlier run stays as it was.
                    finish()
                    startActivity(Intent(this@SubscriptionMain, MainActivity::class.java))
                } else {
                    // The query runs only after setup succeeds. Owning either SKU is enough, and
                    // both keys are read from remote config at the moment of the check.
                    mBillingHelper!!.queryInventoryAsync(
                        IabHelper.QueryInventoryFinishedListener { result, inventory ->
                            if (inventory.hasPurchase(RemoteConfigs.getInstance().config.getString("key_free"))
                                || inventory.hasPurchase(RemoteConfigs.getInstance().config.getString("key_paid"))
                            ) {
                                // 1 marks an owned subscription and the else branch writes 0, so
                                // every successful check overwrites the stored flag.
                                editor.putInt("is_ads", 1)
                                editor.apply()
                                startActivity(Intent(this@SubscriptionMain, MainActivity::class.java))
                                finish()
                            } else {
                                editor.putInt("is_ads", 0)
                                editor.apply()
                                // The purchase UI is built only on this path, and initViews and
                                // initClicks both need this layout to find their views.
                                setContentView(R.layout.activity_subscription)
                                initViews()
                                initClicks()
                            }
                        })
                }
            })
        } catch (e: IabHelper.IabAsyncInProgressException) {
            e.printStackTrace()
        }

    }

    @Throws(IabHelper.IabAsyncInProgressException::class)
    private fun buySubscriptionFree() {

        // The click event is logged before the null check, so it is recorded even when no helper
        // exists.
        val bundle = Bundle()
        bundle.putString("clickFreeMain", "clickFreeMain")
        firebaseAnalytics.logEvent("clickFreeMain", bundle)

        if (mBillingHelper != null) {

            try {
                // Request code 1001 comes back through onActivityResult, which hands it to the
                // helper to finish the flow and call this listener.
                mBillingHelper!!.launchSubscriptionPurchaseFlow(
                    this,
                    RemoteConfigs.getInstance().config.getString("key_free"),
                    1001,
                    IabHelper.OnIabPurchaseFinishedListener { result, info ->
                        if (!result.isFailure) {
                            // A successful result for a different SKU does nothing: no flag is
                            // written, nothing opens and no event is logged.
                            if (info.sku == RemoteConfigs.getInstance().config.getString("key_free")) {
                                editor.putInt("is_ads", 1)
                                editor.apply()
                                startActivity(Intent(this@SubscriptionMain, MainActivity::class.java))
                                finish()
                                val bundle = Bundle()
                                bundle.putString("buyFreeMainSuccess", "buyFreeMainSuccess")
                                firebaseAnalytics.logEvent("buyFreeMainSuccess", bundle)
                            }
                        } else {
                            val bundle = Bundle()
                            bundle.putString("buyFreeMainFail", "buyFreeMainFail")
                            firebaseAnalytics.logEvent("buyFreeMainFail", bundle)
                            // Only the first failure redirects to DialogTwo, because count is then
                            // set to 1.
                            if (count == 0) {
                                count = 1
                                startActivity(Intent(this@SubscriptionMain, DialogTwo::class.java))
                            }
                        }
                    })
            } catch (e: IllegalStateException) {
                // Raised when another helper operation is still running; flagEndAsync clears that
                // state so the next tap can launch a flow again.
                Toast.makeText(this, "Please retry in a few seconds.", Toast.LENGTH_SHORT)
                    .show()
                mBillingHelper!!.flagEndAsync()
            }

        }
    }

    @Throws(IabHelper.IabAsyncInProgressException::class)
    private fun buySubscriptionYearly() {
        // Same flow as buySubscriptionFree, but for the key_paid SKU and with year-named analytics
        // events.
        val bundle = Bundle()
        bundle.putString("clickYearMain", "clickYearMain")
        firebaseAnalytics.logEvent("clickYearMain", bundle)

        if (mBillingHelper != null) {

            try {
                mBillingHelper!!.launchSubscriptionPurchaseFlow(
                    this,
                    RemoteConfigs.getInstance().config.getString("key_paid"),
                    1001,
                    IabHelper.OnIabPurchaseFinishedListener { result, info ->
                        if (!result.isFailure) {
                            if (info.sku == RemoteConfigs.getInstance().config.getString("key_paid")) {
                                editor.putInt("is_ads", 1)
                                editor.apply()
                                startActivity(Intent(this@SubscriptionMain, MainActivity::class.java))
                                finish()
                                val bundle = Bundle()
                                bundle.putString("buyYearMainSuccess", "buyYearMainSuccess")
                                firebaseAnalytics.logEvent("buyYearMainSuccess", bundle)
                            }

                        } else {
                            val bundle = Bundle()
                            bundle.putString("buyYearMainFail", "buyYearMainFail")
                            firebaseAnalytics.logEvent("buyYearMainFail", bundle)
                            // count is shared with the free flow and the close button, so
                            // DialogTwo opens at most once across all three paths.
                            if (count == 0) {
                                count = 1
                                startActivity(Intent(this@SubscriptionMain, DialogTwo::class.java))
                            }
                        }
                    })
            } catch (e: IllegalStateException) {
                Toast.makeText(this, "Please retry in a few seconds.", Toast.LENGTH_SHORT)
                    .show()
                mBillingHelper!!.flagEndAsync()
            }
        }
    }


    internal fun initViews() {
        // Moves imgRight 30 px right and back, 300 ms each way, without end; with fillAfter false
        // the view returns to its start when the animation stops.
        val anim = TranslateAnimation(0f, +30.0f, 0f, 0f)
        anim.duration = 300
        anim.repeatCount = Animation.INFINITE
        anim.repeatMode = Animation.REVERSE
        anim.fillAfter = false
        val imgRight = findViewById<AppCompatImageView>(R.id.imgRight)
        imgRight.startAnimation(anim)

        // The close button only appears after a delay
        Handler().postDelayed({
            // Runs 5000 ms after initViews is called; the click listener is attached at the same
            // moment the button becomes visible, so it cannot be tapped any earlier.
            findViewById<ImageView>(R.id.imgCloses).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.imgCloses).setOnClickListener {

                val bundle = Bundle()
                bundle.putString("closeMain", "clickCloseMain")
                firebaseAnalytics.logEvent("ClickCloseMain", bundle)

                // The first close opens DialogTwo. Any later close, or a close after a failed
                // purchase, opens MainActivity.
                if (count == 0) {
                    count = 1
                    startActivity(Intent(this@SubscriptionMain, DialogTwo::class.java))
                } else {
                    // This activity is not finished here, so it stays beneath whichever screen is
                    // opened.
                    startActivity(Intent(this@SubscriptionMain, MainActivity::class.java))
                }
            }
        }, 5000)

    }

    /**
     * Must run after setContentView, since both views are looked up in activity_subscription.
     */
    internal fun initClicks() {
        val tvPurchase = findViewById<TextView>(R.id.tvPurchase)
        tvPurchase.setOnClickListener {
            try {
                // Only the declared async-in-progress exception reaches this catch;
                // IllegalStateException is handled inside the buy method.
                buySubscriptionYearly()
            } catch (e: IabHelper.IabAsyncInProgressException) {
                e.printStackTrace()
            }
        }

        val rlFree = findViewById<RelativeLayout>(R.id.rlFree)
        rlFree.setOnClickListener {
            try {
                buySubscriptionFree()
            } catch (e: IabHelper.IabAsyncInProgressException) {
                e.printStackTrace()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // With no helper, the result is dropped without reaching super.
        if (mBillingHelper == null) return

        // handleActivityResult returns true when the result belongs to the helper's pending
        // purchase; any other result goes to the default handling.
        if (!mBillingHelper!!.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the billing connection the helper opened in startSetup.
        mBillingHelper?.dispose()
    }

    // Back navigation is disabled on this screen
    override fun onBackPressed() {

    }

}
