/*
 * Shows the device's storage usage and opens the file browser, and on the first few launches may
 * open a rating dialog for devices in configured countries. onCreate asks for write storage
 * permission on Android M and later, and builds the screen in initView only once it is granted,
 * here or in onRequestPermissionsResult. It then reads a comma-separated country list from
 * RemoteConfigs and counts launches in the "ZIP_UNZIP_APP" shared preferences. If the device
 * country from getDeviceCountryCode matches an entry, it starts DialogRate. The rating check runs
 * whether or not permission was granted.
 */
package com.torlalia.unzipfiles.activities

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.telephony.TelephonyManager
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.torlalia.unzipfiles.R
import com.torlalia.unzipfiles.browser.BrowserActivity
import com.torlalia.unzipfiles.dialog.DialogRate
import com.torlalia.unzipfiles.util.FileUtil
import com.torlalia.unzipfiles.util.RemoteConfigs
import com.torlalia.unzipfiles.util.StorageUtil

class MainActivity : AppCompatActivity() {
    /**
     * Replaced in onCreate by the remote config value "countryRate", a comma-separated list of
     * country codes.
     */
    internal var countryRate: String = ""
    internal var countryCheck = countryRate.split(",").dropLastWhile { it.isEmpty() }.toTypedArray()
    /**
     * Launch total kept in the "ZIP_UNZIP_APP" preferences under "count".
     */
    internal var launchCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Request code 1010 must match the case handled in onRequestPermissionsResult, which calls
        // initView on grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val storagePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            if (storagePermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), 1010)
            } else {
                initView()
            }
        } else {
            initView()
        }
        //count for rating

        countryRate = RemoteConfigs.getInstance().getConfig().getString("countryRate")
        // For "de,fr," the split gives ["de","fr",""] and the trailing empty entry is dropped.
        // Entries are compared with a lowercased code, so they must be lowercase to match.
        countryCheck = countryRate.split(",").dropLastWhile { it.isEmpty() }.toTypedArray()
        launchCount = this.getSharedPreferences("ZIP_UNZIP_APP", MODE_PRIVATE).getInt("count", 0)
        // The count is raised and saved before the check, so the first launch stores 1 and the
        // dialog can appear on launches 1 to 3.
        launchCount += 1
        this.getSharedPreferences("ZIP_UNZIP_APP", MODE_PRIVATE).edit().putInt("count", launchCount).apply()

        if (this.getSharedPreferences("ZIP_UNZIP_APP", MODE_PRIVATE).getInt("count", 0) <= 3) {
            // Starts DialogRate once for each list entry equal to the device code.
            for (country in countryCheck) {
                if (getDeviceCountryCode(this) == country) {
                    startActivity(Intent(this, DialogRate::class.java))
                }
            }
        }
    }

    /**
     * Grabs the current country code from {@code SIM}, network or locale information.
     *
     * @param context the {@link Context} for querying the {@link TelephonyManager}.
     * @return current country code else the default {@code country}.
     */
    private fun getDeviceCountryCode(context: Context): String {
        // Tries the SIM country, then the network country, then the locale, and accepts only
        // two-character values, returned in lowercase. If none qualifies it returns "us".
        var countryCode: String?
        // try to get country code from TelephonyManager service
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        if (tm != null) {
            // query first getSimCountryIso()
            countryCode = tm.simCountryIso
            if (countryCode != null && countryCode.length == 2)
                return countryCode.toLowerCase()
            // On CDMA phones the network value is skipped, so countryCode still holds the rejected
            // SIM value and the code falls through to the locale.
            if (tm.phoneType != TelephonyManager.PHONE_TYPE_CDMA) {
                // for 3G devices (with SIM) query getNetworkCountryIso()
                countryCode = tm.networkCountryIso
            }
            if (countryCode != null && countryCode.length == 2)
                return countryCode.toLowerCase()
        }
        // From API 24 the first locale in the list is used. Older versions read the single
        // deprecated locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            countryCode = context.resources.configuration.locales.get(0).country
        } else {
            @Suppress("DEPRECATION")
            countryCode = context.resources.configuration.locale.country
        }
        if (countryCode != null && countryCode.length == 2)
            return countryCode.toLowerCase()
        return "us"// default country
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // An empty grantResults array, as when the request is cancelled, is treated as a
            // denial: a toast is shown and the activity finishes.
            1010 -> if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initView()
            } else {
                Toast.makeText(this, "You need agree to continue!", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    /**
     * Picks storage_second when external memory is available and storage otherwise. Both layouts
     * must hold the internal storage views, storageLayout and btnBrowse, because they are looked
     * up after either branch.
     */
    private fun initView() {
        var storageStatusText = ""
        var totalStorageSize = 0L
        var totalStorageFree = 0L
        var totalStorageUsed: Long
        var percentUsedStorage: Int
        if (StorageUtil.externalMemoryAvailable()) {
            setContentView(R.layout.storage_second)
            totalStorageSize = StorageUtil.totalExternalMemorySize
            totalStorageFree = StorageUtil.availableExternalMemorySize
            totalStorageUsed = totalStorageSize - totalStorageFree
            // 64 GB total and 16 GB free gives 100 - 25 = 75. A total of 0 gives NaN, which
            // converts to 0.
            percentUsedStorage = (100.0f - totalStorageFree.toFloat() / totalStorageSize * 100.0f).toInt()
            findViewById<ProgressBar>(R.id.progressExternal).progress = percentUsedStorage
            // The percent text is read back from the ProgressBar rather than from
            // percentUsedStorage.
            findViewById<TextView>(R.id.tvExternalPercent).text = String.format("%d%%", findViewById<ProgressBar>(R.id.progressExternal).progress)
            // Fills storage_status with the used and total sizes, each formatted by
            // humanReadableByteCount.
            storageStatusText = getString(R.string.storage_status, FileUtil.humanReadableByteCount(totalStorageUsed, true), FileUtil.humanReadableByteCount(totalStorageSize, true))
            findViewById<TextView>(R.id.tvExternalStatus).text = storageStatusText
        } else {
            setContentView(R.layout.storage)
        }


        totalStorageSize = StorageUtil.totalInternalMemorySize
        totalStorageFree = StorageUtil.availableInternalMemorySize
        totalStorageUsed = totalStorageSize - totalStorageFree
        // Same formula as for external storage. For example, 32 GB total with 8 GB free gives 100
        // - 25 = 75.
        percentUsedStorage = (100.0f - totalStorageFree.toFloat() / totalStorageSize * 100.0f).toInt()
        findViewById<ProgressBar>(R.id.progressInternal).progress = percentUsedStorage
        findViewById<TextView>(R.id.tvInternalPercent).text = String.format("%d%%", percentUsedStorage)
        storageStatusText = getString(R.string.storage_status, FileUtil.humanReadableByteCount(totalStorageUsed, true), FileUtil.humanReadableByteCount(totalStorageSize, true))
        findViewById<TextView>(R.id.tvInternalStatus).text = storageStatusText


        // Both the storage area and the browse button open BrowserActivity.
        findViewById<View>(R.id.storageLayout).setOnClickListener { startActivity(Intent(this@MainActivity, BrowserActivity::class.java)) }
        findViewById<Button>(R.id.btnBrowse).setOnClickListener { startActivity(Intent(this@MainActivity, BrowserActivity::class.java)) }

        // Fades from full to 30% opacity over 1000 ms. The reverse repeat mode fades back in on
        // the next cycle, without end.
        val animation = AlphaAnimation(1.00f, 0.30f)

        animation.duration = 1000

        animation.interpolator = LinearInterpolator()

        animation.repeatCount = Animation.INFINITE

        animation.repeatMode = Animation.REVERSE
    }
}
