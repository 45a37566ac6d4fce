/*
 * Shared helpers for the Robolectric tests. They wire up the billing service, run the main looper
 * until background work lands, and read what the app started, stored and logged.
 */
package com.torlalia.unzipfiles

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.android.vending.billing.StandInBillingStore
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Binds the Play billing stand-in as the billing service that the app asks for. */
fun bindStore(store: StandInBillingStore = StandInBillingStore(RuntimeEnvironment.getApplication())): StandInBillingStore {
    // Robolectric answers bindService for this exact action and package with the given store. It
    // is the same intent that IabHelper.startSetup builds.
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
        Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
        ComponentName("com.android.vending", "StandInBillingStore"), store)
    return store
}

/** Runs the main looper until [done], while background threads (billing, AsyncTask) finish. */
fun waitFor(done: () -> Boolean) {
    // Ten seconds; past that, the assertion below fails the test.
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        // idle runs every task queued on the main looper, including answers posted from the
        // billing thread.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        assertTrue("timed out", System.currentTimeMillis() < deadline)
        // The short sleep lets background threads make progress between checks.
        Thread.sleep(10)
    }
}

/**
 * The preferences file in which the app stores is_ads.
 */
fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("ZIP_UNZIP_APP", Context.MODE_PRIVATE)

/** The class of the activity that [activity] started last, or null. */
fun startedBy(activity: Activity): String? = shadowOf(activity).nextStartedActivity?.component?.className

/** Launches [cls] and waits until its billing check has stored "is_ads" or closed it. */
fun <T : Activity> launchBilled(cls: Class<T>): T {
    val activity = Robolectric.buildActivity(cls).setup().get()
    // A stored is_ads marks a finished billing check. Finishing covers the path where the activity
    // closes instead.
    waitFor { prefs().contains("is_ads") || activity.isFinishing }
    return activity
}

/** Answers the store's purchase screen that [activity] opened, as a person would: bought or cancelled. */
fun answerPurchase(activity: Activity, resultCode: Int) {
    val request = shadowOf(activity).lastIntentSenderRequest
    // Starting the buy intent lands on the application. On RESULT_OK a copy of that intent becomes
    // the result data, so its extras reach handleActivityResult, which looks for
    // INAPP_PURCHASE_DATA there. A cancel sends no data.
    val purchaseScreen = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    val data = if (resultCode == Activity.RESULT_OK) Intent(purchaseScreen) else null
    shadowOf(activity).callOnActivityResult(request.requestCode, resultCode, data)
}

/**
 * Keeps each FirebaseAnalytics log message up to its first space, which the tests treat as the
 * event name.
 */
fun loggedEvents(): List<String> = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg.substringBefore(' ') }
