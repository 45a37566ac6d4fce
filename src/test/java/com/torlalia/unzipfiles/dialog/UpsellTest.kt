/*
 * Tests the upsell and trial dialogs against a StandInBillingStore that bind() gets from
 * bindStore() before each test. A purchase is driven by clicking a buy view and then passing a
 * result code to answerPurchase. Success shows as the "is_ads" preference turning 1 and the
 * activity finishing, and analytics are read through loggedEvents(). Back presses must leave
 * either dialog open.
 */
package com.torlalia.unzipfiles.dialog

import android.app.Activity
import android.view.View
import com.android.vending.billing.StandInBillingStore
import com.torlalia.unzipfiles.R
import com.torlalia.unzipfiles.answerPurchase
import com.torlalia.unzipfiles.bindStore
import com.torlalia.unzipfiles.launchBilled
import com.torlalia.unzipfiles.loggedEvents
import com.torlalia.unzipfiles.prefs
import com.torlalia.unzipfiles.startedBy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** DialogOne and DialogTwo, the upsell and the 3-day trial prompt. */
@RunWith(RobolectricTestRunner::class)
class UpsellTest {
    private lateinit var store: StandInBillingStore

    @Before
    fun bind() {
        store = bindStore()
    }

    @Test
    fun ownedSubscriptionClosesBoth() {
        // The subscription is owned before launch, so both dialogs find it during start, store
        // is_ads 1 and finish with no click.
        store.own("key_free")
        for (cls in listOf(DialogOne::class.java, DialogTwo::class.java)) {
            assertTrue(launchBilled(cls).isFinishing)
            assertEquals(1, prefs().getInt("is_ads", 0))
        }
    }

    @Test
    fun freeTrialBoughtClosesBoth() {
        for ((cls, button) in listOf(DialogOne::class.java to R.id.btnFree, DialogTwo::class.java to R.id.txtOk)) {
            val activity = launchBilled(cls)
            // The default of -1 proves the dialog wrote 0 itself on launch, not that the key is
            // absent.
            assertEquals(0, prefs().getInt("is_ads", -1))
            activity.findViewById<View>(button).performClick()
            answerPurchase(activity, Activity.RESULT_OK)
            assertEquals(1, prefs().getInt("is_ads", 0))
            assertTrue(activity.isFinishing)
            // Cleared so the next dialog's is_ads checks don't see this one's 1.
            prefs().edit().clear().commit()
        }
        assertEquals(listOf("clickFreeDialog1", "buySuccessDialog1", "clickFreeDialog2", "buySuccessDialog2"), loggedEvents())
    }

    @Test
    fun upsellArrowBuysAndVipOpensTrialPrompt() {
        val activity = launchBilled(DialogOne::class.java)
        activity.findViewById<View>(R.id.imgRight).performClick()
        answerPurchase(activity, Activity.RESULT_CANCELED)
        // A cancelled buy logs a failure and, as the back press check shows next, leaves DialogOne
        // open.
        assertEquals(listOf("buyFailDialog1"), loggedEvents())
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.findViewById<View>(R.id.ctVip).performClick()
        assertEquals(DialogTwo::class.java.name, startedBy(activity))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun trialPromptCancelCloses() {
        val activity = launchBilled(DialogTwo::class.java)
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.findViewById<View>(R.id.txtCancel).performClick()
        assertTrue(activity.isFinishing)
        // The ignored back press logs nothing; only the cancel is recorded.
        assertEquals(listOf("clickCloseDialog2"), loggedEvents())
    }
}
