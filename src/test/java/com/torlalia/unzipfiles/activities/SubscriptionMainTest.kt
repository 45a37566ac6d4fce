/*
 * Checks SubscriptionMain against StandInBillingStore for an unavailable service, an owned
 * subscription, a plain visit and each answer to a purchase. Outcomes are read through the is_ads
 * preference, the activities started and the analytics events logged.
 */
package com.torlalia.unzipfiles.activities

import android.app.Activity
import android.view.View
import com.android.vending.billing.StandInBillingStore
import com.torlalia.unzipfiles.R
import com.torlalia.unzipfiles.answerPurchase
import com.torlalia.unzipfiles.bindStore
import com.torlalia.unzipfiles.dialog.DialogTwo
import com.torlalia.unzipfiles.launchBilled
import com.torlalia.unzipfiles.loggedEvents
import com.torlalia.unzipfiles.prefs
import com.torlalia.unzipfiles.startedBy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SubscriptionMainTest {
    private val main = MainActivity::class.java.name
    private val trialPrompt = DialogTwo::class.java.name
    private lateinit var store: StandInBillingStore

    @Before
    fun bind() {
        // Bound before each test, so every launch finds the service. Tests that need an owned
        // subscription set it on store.
        store = bindStore()
    }

    @Test
    fun billingUnavailableOpensMain() {
        // Makes bindService return false, so startSetup answers billing unavailable at once.
        shadowOf(RuntimeEnvironment.getApplication())
            .declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND")
        // Without billing the activity opens MainActivity and closes.
        val activity = launchBilled(SubscriptionMain::class.java)
        assertTrue(activity.isFinishing)
        assertEquals(main, startedBy(activity))
    }

    @Test
    fun ownedSubscriptionOpensMain() {
        // key_paid is the RemoteConfigs default for the paid sku. Owning it counts as subscribed
        // and stores is_ads as 1.
        store.own("key_paid")
        val activity = launchBilled(SubscriptionMain::class.java)
        assertEquals(1, prefs().getInt("is_ads", 0))
        assertEquals(main, startedBy(activity))
    }

    @Test
    fun offerScreenClosesToTrialPromptThenMain() {
        val activity = launchBilled(SubscriptionMain::class.java)
        // With nothing owned, is_ads is stored as 0 and the offer screen stays.
        assertEquals(0, prefs().getInt("is_ads", -1))
        assertNotNull(activity.findViewById<View>(R.id.imgRight).animation)
        val close = activity.findViewById<View>(R.id.imgCloses)
        assertFalse(close.visibility == View.VISIBLE)
        // The close control appears only after five seconds of main-looper time.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertEquals(View.VISIBLE, close.visibility)
        // The first close opens the trial prompt DialogTwo, the second opens MainActivity. Back
        // does not close the offer screen.
        close.performClick()
        assertEquals(trialPrompt, startedBy(activity))
        close.performClick()
        assertEquals(main, startedBy(activity))
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun freeTrialAndYearlyPurchasesOpenMain() {
        // rlFree and tvPurchase each start a purchase. A bought answer stores is_ads 1 and hands
        // over to MainActivity.
        for (button in listOf(R.id.rlFree, R.id.tvPurchase)) {
            val activity = launchBilled(SubscriptionMain::class.java)
            activity.findViewById<View>(button).performClick()
            answerPurchase(activity, Activity.RESULT_OK)
            assertEquals(1, prefs().getInt("is_ads", 0))
            assertEquals(main, startedBy(activity))
            assertTrue(activity.isFinishing)
            // Clearing the preferences lets the next launchBilled wait for a fresh is_ads.
            prefs().edit().clear().commit()
        }
        // Each purchase logs a click event, then a success event.
        assertEquals(listOf("clickFreeMain", "buyFreeMainSuccess", "clickYearMain", "buyYearMainSuccess"), loggedEvents())
    }

    @Test
    fun cancelledPurchaseOpensTrialPromptOnce() {
        val activity = launchBilled(SubscriptionMain::class.java)
        // Each cancel ends the helper's flow through handleActivityResult, which is why the second
        // click can launch again.
        repeat(2) {
            activity.findViewById<View>(R.id.rlFree).performClick()
            answerPurchase(activity, Activity.RESULT_CANCELED)
        }
        // The trial prompt opens after the first cancel only, and the second startedBy finds
        // nothing more. Both cancels still log buyFreeMainFail.
        assertEquals(trialPrompt, startedBy(activity))
        assertNull(startedBy(activity))
        assertFalse(activity.isFinishing)
        assertEquals(2, loggedEvents().count { it == "buyFreeMainFail" })
    }
}
