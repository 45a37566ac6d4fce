/*
 * Runs the app's launch path once on the JVM and prints the visible texts of the first screen,
 * giving a look without a device.
 */
package com.torlalia.unzipfiles

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.torlalia.unzipfiles.activities.SubscriptionMain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start: Robolectric is the host. It binds the Play billing stand-in, launches SubscriptionMain
 * as a launcher would, and prints what the screen shows. Run by the README's start command only.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // Bound first, so that the bind the activity makes while setup() runs it through create,
        // start and resume finds the store.
        bindStore()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(SubscriptionMain::class.java, launch).setup().get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // The screen may close itself and open another, so finishing counts as done too.
        waitFor { content.childCount > 0 || activity.isFinishing }
        println("Screen: " + activity.javaClass.simpleName + (if (activity.isFinishing) " (closed)" else ""))
        printTexts(content)
    }

    private fun printTexts(view: View) {
        // An invisible view is skipped with all its children.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("  " + view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
