/*
 * Drives the rating dialog by setting its RatingBar, then checks the started intent, the toast,
 * the finishing state and the "rate" preference. High ratings open the store page, with the http
 * page as a fallback. Three stars thank the user and close, and "later" closes without recording a
 * rating. JUnit makes a new instance for each test, so each test gets its own activity.
 */
package com.torlalia.unzipfiles.dialog

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.RatingBar
import com.torlalia.unzipfiles.R
import com.torlalia.unzipfiles.prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DialogRateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(DialogRate::class.java).setup().get()

    private fun rate(stars: Float) {
        // Setting the rating in code still fires the bar's change listener (with fromUser false),
        // and the dialog treats that like a tap.
        activity.findViewById<RatingBar>(R.id.ratingBar).rating = stars
    }

    @Test
    fun fourStarsOpenStorePage() {
        rate(4f)
        assertEquals("market://details?id=com.torlalia.unzipfiles", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(prefs().getBoolean("rate", false))
    }

    @Test
    fun withoutStoreAppTheWebPageOpens() {
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.torlalia.unzipfiles"))
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(web, browser)
        shadowOf(app).checkActivities(true)
        rate(5f)
        assertEquals(web.dataString, shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun fewerStarsThankAndClose() {
        rate(3f)
        assertEquals("Thanks for rating my app!", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
        assertTrue(prefs().getBoolean("rate", false))
    }

    @Test
    fun laterCloses() {
        activity.findViewById<View>(R.id.tvLater).performClick()
        assertTrue(activity.isFinishing)
        // This uses contains, not getBoolean: "later" must leave the key unset.
        assertFalse(prefs().contains("rate"))
    }
}
