/*
 * Runs a subscription prompt that first checks, through IabHelper, whether the user already owns
 * either subscription named by the remote config keys key_free and key_paid. The result is stored
 * as the is_ads int in the ZIP_UNZIP_APP preferences: 1 when a subscription is found or bought, 0
 * otherwise. The steps must run in order: setup finishes, then the inventory query runs, and only
 * then are the purchase buttons wired. Purchases use request code 1001, and their results come
 * back through onActivityResult to the helper. Tapping ctVip at any time swaps this screen for
 * DialogTwo.
 */
package com.torlalia.unzipfiles.dialog

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatImageView
import android.view.Window
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.TextView
import android.widget.Toast

import com.google.firebase.analytics.FirebaseAnalytics
import com.torlalia.unzipfiles.R
import com.torlalia.unzipfiles.sub.helper.IabHelper
import com.torlalia.unzipfiles.sub.helper.IabResult
import com.torlalia.unzipfiles.sub.helper.Inventory
import com.torlalia.unzipfiles.sub.helper.Purchase
import com.torlalia.unzipfiles.util.RemoteConfigs

class DialogOne : AppCompatActivity() {

    lateinit var editor: SharedPreferences.Editor
    lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Stays null until initSub runs, so onActivityResult and onDestroy check it before use.
     */
    internal var mBillingHelper: IabHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        sharedPreferences = getSharedPreferences("ZIP_UNZIP_APP", Context.MODE_PRIVATE)
        editor = sharedPreferences.edit()
        setContentView(R.layout.dialog_one)
        // Slides imgRight 30 pixels right and back every 300 ms without end, because REVERSE mode
        // plays each repeat backwards.
        val animation = TranslateAnimation(0f, 30f, 0f, 0f)
        animation.duration = 300
        animation.repeatCount = Animation.INFINITE
        animation.repeatMode = Animation.REVERSE
        animation.fillAfter = false
        findViewById<AppCompatImageView>(R.id.imgRight).startAnimation(animation)
        initSub()
        findViewById<ConstraintLayout>(R.id.ctVip).setOnClickListener {
            startActivity(Intent(this, DialogTwo::class.java))
            finish()
        }
    }

    // Check is purchased
    private fun initSub() {
        val base64Key =
                "YOUR_BASE64_ENCODED_PUBLIC_KEY"
        mBillingHelper = IabHelper(this, base64Key)

        try {
            mBillingHelper!!.startSetup(object : IabHelper.OnIabSetupFinishedListener {
                override fun onIabSetupFinished(result: IabResult) {
                    // A failed setup closes the screen and leaves is_ads unchanged.
                    if (result.isFailure) {
                        finish()
                        return
                    }

                    // The inventory query is only started after setup has succeeded.
                    mBillingHelper!!.queryInventoryAsync(object :
                            IabHelper.QueryInventoryFinishedListener {
                        override fun onQueryInventoryFinished(result: IabResult?, inventory: Inventory) {
                            // Owning either SKU counts as subscribed, and the screen closes at
                            // once.
                            if (inventory.hasPurchase(RemoteConfigs.getInstance().config.getString("key_free")) ||
                                    inventory.hasPurchase(RemoteConfigs.getInstance().config.getString("key_paid"))) {
                                editor.putInt("is_ads", 1)
                                editor.apply()
                                finish()
                            } else {
                                editor.putInt("is_ads", 0)
                                editor.apply()
                                // Listeners are attached only here, so btnFree and imgRight do
                                // nothing until the query reports no subscription.
                                findViewById<TextView>(R.id.btnFree).setOnClickListener {
                                    try {
                                        buySubscriptionFree()
                                    } catch (e: IabHelper.IabAsyncInProgressException) {
                                        e.printStackTrace()
                                    }
                                    val params = Bundle()
                                    params.putString("clickFreeDialog1", "clickFreeDialog1")
                                    firebaseAnalytics.logEvent("clickFreeDialog1", params)
                                }
                                findViewById<AppCompatImageView>(R.id.imgRight).setOnClickListener {
                                    try {
                                        buySubscriptionFree()
                                    } catch (e: IabHelper.IabAsyncInProgressException) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        }
                    })
                }
            })
        } catch (e: IabHelper.IabAsyncInProgressException) {
            e.printStackTrace()
        }

    }

    @Throws(IabHelper.IabAsyncInProgressException::class)
    internal fun buySubscriptionFree() {
        if (mBillingHelper != null) {
            try {
                // Request code 1001 is what handleActivityResult in onActivityResult matches when
                // the purchase screen returns.
                mBillingHelper!!.launchSubscriptionPurchaseFlow(this,
                        RemoteConfigs.getInstance().config.getString("key_free"),
                        1001, object : IabHelper.OnIabPurchaseFinishedListener {
                    override fun onIabPurchaseFinished(result: IabResult, purchase: Purchase?) {
                        // On failure only an analytics event is logged, and the screen stays open
                        // so the user can try again.
                        if (result.isFailure) {
                            val params = Bundle()
                            params.putString("buyFailDialog1", "buyFailDialog1")
                            firebaseAnalytics.logEvent("buyFailDialog1", params)
                            return
                        }
                        // Only the key_free SKU sets is_ads to 1 and closes the screen; any other
                        // SKU leaves it open.
                        if (purchase!!.sku == RemoteConfigs.getInstance().config.getString("key_free")) {
                            editor.putInt("is_ads", 1)
                            editor.apply()
                            finish()
                            val params = Bundle()
                            params.putString("buySuccessDialog1", "buySuccessDialog1")
                            firebaseAnalytics.logEvent("buySuccessDialog1", params)
                        }
                    }
                })
            } catch (e: IllegalStateException) {
                Toast.makeText(this, "Please retry in a few seconds.", Toast.LENGTH_SHORT).show()
                mBillingHelper!!.flagEndAsync()
            }

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Before the helper exists, the result only goes to the superclass.
        if (mBillingHelper == null) return

        // Results the helper does not claim are passed to the superclass.
        if (!mBillingHelper!!.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the helper's billing connection when the activity is destroyed.
        mBillingHelper?.dispose()
    }

    /**
     * The screen can only close through ctVip, a failed setup, or a found or completed
     * subscription, since those are the only places finish is called.
     */
    override fun onBackPressed() {
        // Back navigation is ignored while this dialog is shown
    }
}
