/*
 * Checks MainActivity under Robolectric: the storage permission request and both answers to it,
 * and the storage usage it shows. It also checks the two controls that open the browser, and the
 * rate prompt by launch count and SIM country.
 */
package com.torlalia.unzipfiles.activities

import android.Manifest
import android.content.pm.PackageManager
import android.os.Environment
import android.telephony.TelephonyManager
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.torlalia.unzipfiles.R
import com.torlalia.unzipfiles.browser.BrowserActivity
import com.torlalia.unzipfiles.dialog.DialogRate
import com.torlalia.unzipfiles.startedBy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun grantedPermissionShowsStorageAndBrowses() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // ShadowStatFs takes the path, then total, free and available blocks. At 4096 bytes a
        // block, the external 1000 blocks total 4,096,000 bytes and the 750 in use 3,072,000,
        // shown as 3.1 MB / 4.1 MB and 75%. The data directory's 500 used of 2000 give 2.0 MB /
        // 8.2 MB and 25%.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 250, 250)
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2000, 1500, 1500)
        val activity = launch()
        // The activity asks for the permission on launch, with request code 1010.
        assertEquals(1010, shadowOf(activity).lastRequestedPermission.requestCode)
        shadowOf(app).grantPermissions(permission)
        // Robolectric shows no permission dialog, so the grant is recorded and the answer
        // delivered by hand.
        activity.onRequestPermissionsResult(1010, arrayOf(permission), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(75, activity.findViewById<ProgressBar>(R.id.progressExternal).progress)
        assertEquals("75%", text(activity, R.id.tvExternalPercent))
        assertEquals("3.1 MB / 4.1 MB", text(activity, R.id.tvExternalStatus))
        assertEquals("25%", text(activity, R.id.tvInternalPercent))
        assertEquals("2.0 MB / 8.2 MB", text(activity, R.id.tvInternalStatus))
        // Launch may already have started an activity, such as the rate prompt. Clearing limits
        // startedBy to what the clicks start.
        shadowOf(app).clearNextStartedActivities()
        for (id in listOf(R.id.btnBrowse, R.id.storageLayout)) {
            // Both the Browse button and the storage area open BrowserActivity.
            activity.findViewById<View>(id).performClick()
            assertEquals(BrowserActivity::class.java.name, startedBy(activity))
        }
    }

    @Test
    fun unmountedExternalStorageIsLeftOut() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED)
        shadowOf(app).grantPermissions(permission)
        val activity = launch()
        // With external storage not mounted, its status view is absent from the screen. The
        // internal figures still show as used / total.
        assertNull(activity.findViewById<View>(R.id.tvExternalStatus))
        assertTrue(text(activity, R.id.tvInternalStatus).contains(" / "))
    }

    @Test
    fun deniedPermissionCloses() {
        val activity = launch()
        activity.onRequestPermissionsResult(1010, arrayOf(permission), intArrayOf(PackageManager.PERMISSION_DENIED))
        // A denied permission ends with this toast and a finishing activity.
        assertEquals("You need agree to continue!", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun ratePromptOnFirstThreeLaunchesInListedCountry() {
        shadowOf(app).grantPermissions(permission)
        // The four launches share one preferences file, so each sees what the earlier ones stored.
        // The SIM country left unset here passes the countryRate check, and only the fourth launch
        // starts no DialogRate.
        val rated = (1..4).map { startedBy(launch()) == DialogRate::class.java.name }
        assertEquals(listOf(true, true, true, false), rated)
    }

    @Test
    fun noRatePromptInUnlistedCountry() {
        // DE is not in the countryRate default, us, so launch starts nothing.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("DE")
        assertNull(startedBy(launch()))
    }
}
