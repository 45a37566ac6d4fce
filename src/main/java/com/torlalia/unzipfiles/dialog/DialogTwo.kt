/*
 * Shows a subscription offer as an activity and records the subscription state under "is_ads" in
 * the "ZIP_UNZIP_APP" preferences, which ExtractDialog reads. On creation it starts the billing
 * helper and queries the inventory. If either of two SKUs read from remote config is owned, it
 * stores 1 and closes at once. Otherwise it stores 0 and only then wires the OK and Cancel
 * buttons. OK launches the purchase flow, whose result comes back through onActivityResult into
 * the helper; the helper is disposed in onDestroy.
 */
package com.torlalia.unzipfiles.dialog

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.Window
import android.widget.TextView
import android.widget.Toast

import com.google.firebase.analytics.FirebaseAnalytics
import com.torlalia.unzipfiles.R
import com.torlalia.unzipfiles.sub.helper.IabHelper
import com.torlalia.unzipfiles.sub.helper.IabResult
import com.torlalia.unzipfiles.sub.helper.Inventory
import com.torlalia.unzipfiles.sub.helper.Purchase
import com.torlalia.unzipfiles.util.RemoteConfigs

class DialogTwo : AppCompatActivity() {

    /**
     * Created in initSub and null until then; buySubscriptionFree and onActivityResult check for
     * null before using it.
     */
    internal var mBillingHelper: IabHelper? = null

    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Every write through this editor is followed by apply, so the flag is saved in the background
     * without blocking the UI thread.
     */
    private lateinit var editor: SharedPreferences.Editor
    var show = 0
    private lateinit var firebaseAnalytics: FirebaseAnalytics


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Android requires window features to be requested before any content is set, so this must
        // stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        sharedPreferences = getSharedPreferences("ZIP_UNZIP_APP", Context.MODE_PRIVATE)
        editor = sharedPreferences.edit()

        setContentView(R.layout.dialog_two)
        // Runs after setContentView because the inventory callback looks up txtOk and txtCancel in
        // this layout.
        initSub()
    }

    private fun initSub() {
        mBillingHelper = IabHelper(this, "BASE64_PUBLIC_KEY_PLACEHOLDER")
        try {
            mBillingHelper!!.startSetup(object : IabHelper.OnIabSetupFinishedListener {

                override fun onIabSetupFinished(result: IabResult) {
                    // If billing setup fails, the activity closes without showing the offer, and
                    // is_ads keeps whatever value it had before.
                    if (!result.isFailure()) {
                        mBillingHelper!!.queryInventoryAsync(object : IabHelper.QueryInventoryFinishedListener {
                            override fun onQueryInventoryFinished(result: IabResult, inventory: Inventory) {
                                // Owning either SKU counts as subscribed; both ids are read from
                                // remote config at the moment the inventory result arrives.
                                if (inventory.hasPurchase(RemoteConfigs.getInstance().getConfig().getString("key_free")) || inventory.hasPurchase(
                                        RemoteConfigs.getInstance().getConfig().getString("key_paid"))) {
                                    editor.putInt("is_ads", 1)
                                    editor.apply()
                                    finish()
                                } else {
                                    editor.putInt("is_ads", 0)
                                    editor.apply()
                                    // The buttons get listeners only once the inventory query has
                                    // returned, so taps made before that do nothing.
                                    findViewById<TextView>(R.id.txtOk).setOnClickListener(object : View.OnClickListener {
                                        override fun onClick(view: View) {
                                            try {
                                                buySubscriptionFree()
                                            } catch (e: IabHelper.IabAsyncInProgressException) {
                                                e.printStackTrace()
                                            }

                                            // The click event is logged whether or not the
                                            // purchase flow actually started.
                                            val bundle = Bundle()
                                            bundle.putString("clickFreeDialog2", "clickFreeDialog2")
                                            firebaseAnalytics.logEvent("clickFreeDialog2", bundle)

                                        }
                                    })
                                    findViewById<TextView>(R.id.txtCancel).setOnClickListener(object : View.OnClickListener {
                                        override fun onClick(view: View) {
                                            // finish only schedules the activity to close, so the
                                            // analytics event below is still logged.
                                            finish()
                                            val bundle = Bundle()
                                            bundle.putString("clickCloseDialog2", "clickCloseDialog2")
                                            firebaseAnalytics.logEvent("clickCloseDialog2", bundle)
                                        }
                                    })
                                }
                            }
                        })
                    } else {
                        finish()
                    }
                }
            })
        } catch (e: IabHelper.IabAsyncInProgressException) {
            e.printStackTrace()
        }

    }

    /**
     * The declared exception lets the click handler in initSub catch IabAsyncInProgressException
     * from this method.
     */
    @Throws(IabHelper.IabAsyncInProgressException::class)
    fun buySubscriptionFree() {
        if (mBillingHelper == null) return
        try {
            // Request code 1001 tags the purchase flow so that the helper can recognise its result
            // when it comes back in onActivityResult.
            mBillingHelper!!.launchSubscriptionPurchaseFlow(this, RemoteConfigs.getInstance().getConfig().getString("key_free"), 1001, object : IabHelper.OnIabPurchaseFinishedListener {
                override fun onIabPurchaseFinished(result: IabResult, purchase: Purchase?) {
                    if (!result.isFailure()) {
                        // Only a purchase whose SKU matches key_free sets the flag and closes the
                        // offer; any other successful result leaves the dialog open.
                        if (purchase!!.sku == RemoteConfigs.getInstance().getConfig().getString("key_free")) {
                            editor.putInt("is_ads", 1)
                            editor.apply()
                            finish()
                            val bundle = Bundle()
                            bundle.putString("buySuccessDialog2", "buySuccessDialog2")
                            firebaseAnalytics.logEvent("buySuccessDialog2", bundle)
                        }
                    } else {
                        val bundle = Bundle()
                        bundle.putString("buyFailDialog2", "buyFailDialog2")
                        firebaseAnalytics.logEvent("buyFailDialog2", bundle)
                    }
                }
            })
        } catch (e: IllegalStateException) {
            // IllegalStateException is answered with a retry message, and flagEndAsync is called
            // on the helper so the next tap can start the flow again.
            Toast.makeText(this, "Please retry in a few seconds.", Toast.LENGTH_SHORT).show()
            mBillingHelper!!.flagEndAsync()
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (mBillingHelper == null) return
        // The helper returns true when it handled the result itself; only unhandled results are
        // passed to the superclass again.
        if (!mBillingHelper!!.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the billing helper when the activity is destroyed; the safe call skips this
        // when no helper exists.
        mBillingHelper?.dispose()
    }

    // Back is ignored; the dialog closes only through its buttons or a purchase result
    override fun onBackPressed() {
    }
}
