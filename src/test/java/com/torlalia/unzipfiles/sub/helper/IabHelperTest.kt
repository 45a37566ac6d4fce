/*
 * Tests IabHelper's setup and subscription purchase flow against a bound StandInBillingStore.
 * setUp() starts the asynchronous setup and waits until its callback adds a result; purchase
 * outcomes then land in the same list. The tests pin the required order: setup first, one purchase
 * at a time, and a flow that only ends when handleActivityResult gets its request code 7.
 */
package com.torlalia.unzipfiles.sub.helper

import android.app.Activity
import android.content.Intent
import com.android.vending.billing.StandInBillingStore
import com.torlalia.unzipfiles.bindStore
import com.torlalia.unzipfiles.waitFor
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IabHelperTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val helper = IabHelper(activity, "key")
    private val results = mutableListOf<IabResult>()
    private val buy = { helper.launchSubscriptionPurchaseFlow(activity, "key_free", 7) { result, _ -> results.add(result) } }

    private fun setUp() {
        helper.startSetup { results.add(it) }
        waitFor { results.isNotEmpty() }
    }

    @Test
    fun setupFailsWithoutSubscriptions() {
        bindStore(object : StandInBillingStore(RuntimeEnvironment.getApplication()) {
            // Returning non-zero for every version means subscriptions are unsupported, so setup's
            // one result is a failure.
            override fun isBillingSupported(apiVersion: Int, packageName: String, type: String) = 3
        })
        setUp()
        assertTrue(results.single().isFailure)
    }

    @Test
    fun purchaseFlowRunsAfterSetupOneAtATime() {
        bindStore()
        assertThrows(IllegalStateException::class.java) { buy() }
        setUp()
        buy()
        assertThrows(IabHelper.IabAsyncInProgressException::class.java) { buy() }
        assertFalse(helper.handleActivityResult(8, Activity.RESULT_OK, null))
        // "{}" has no purchase fields, so the flow ends in failure; the final buy() shows the
        // helper is free again.
        assertTrue(helper.handleActivityResult(7, Activity.RESULT_OK, Intent().putExtra("INAPP_PURCHASE_DATA", "{}")))
        assertTrue(results.last().isFailure)
        buy()
    }
}
