/*
 * Asks the user for a star rating. A rating of 4 or more opens the app's store page, and any lower
 * rating closes the screen with a thanks toast. Either way the rate flag is set to true in the
 * ZIP_UNZIP_APP preferences. The Later link closes the screen without touching that flag.
 */
package com.torlalia.unzipfiles.dialog

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatRatingBar
import android.view.Window
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast

import com.torlalia.unzipfiles.R

class DialogRate : AppCompatActivity() {

    private lateinit var editor: SharedPreferences.Editor
    private lateinit var sharedPreferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        sharedPreferences = getSharedPreferences("ZIP_UNZIP_APP", Context.MODE_PRIVATE)
        editor = sharedPreferences.edit()
        setContentView(R.layout.dialog_rate)
        findViewById<AppCompatRatingBar>(R.id.ratingBar).onRatingBarChangeListener =
                RatingBar.OnRatingBarChangeListener { ratingBar, rating, fromUser ->
                    if (rating >= 4) {
                        // The market scheme needs a store app; if none can handle it, the catch
                        // falls back to the web page for the same package.
                        val uri = Uri.parse("market://details?id=" + this@DialogRate.packageName)
                        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                        // These flags open the store in its own task rather than on top of this
                        // one, and NO_HISTORY drops it from the back stack once the user leaves.
                        goToMarket.addFlags(
                                Intent.FLAG_ACTIVITY_NO_HISTORY or
                                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                        )
                        // For high ratings this activity is not finished, so it is still shown
                        // when the user returns from the store.
                        try {
                            startActivity(goToMarket)
                        } catch (e: ActivityNotFoundException) {
                            startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + this@DialogRate.packageName))
                            )
                        }
                    } else {
                        finish()
                        Toast.makeText(this@DialogRate, "Thanks for rating my app!", Toast.LENGTH_SHORT).show()
                    }
                    // This runs on every rating change, high or low, and fromUser is not checked.
                    editor.putBoolean("rate", true).apply()
                }
        // The or keeps the existing paint flags and only adds the underline.
        findViewById<TextView>(R.id.tvLater).paintFlags = findViewById<TextView>(R.id.tvLater).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        findViewById<TextView>(R.id.tvLater).setOnClickListener { finish() }
    }
}
