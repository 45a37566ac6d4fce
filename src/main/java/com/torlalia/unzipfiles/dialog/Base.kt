/*
 * Shared base for the app's dialogs. onCreate drops the title bar and lets the subclass build its
 * content through initLayout. It then makes the window transparent and undimmed, full width and as
 * tall as its content.
 */
package com.torlalia.unzipfiles.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import com.torlalia.unzipfiles.R

abstract class Base(context: Context) : Dialog(context, R.style.DialogTheme) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before initLayout sets the content view, because Android rejects window-feature
        // requests made after content exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        initLayout()
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    abstract fun initLayout()
}
