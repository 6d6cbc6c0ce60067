/*
 * Shows the licence text resource in a padded, scrolling text view that is built in code with no
 * layout file.
 */
package com.obdaro.android.mln.settings

import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.obdaro.android.mln.R

/** The open-source licences of the libraries the app ships. */
class OssInfoActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Open-source licences"
        // 16 dp converted to pixels, so at a density of 2.0 this gives 32 px on each side.
        val padding = (16 * resources.displayMetrics.density).toInt()
        setContentView(ScrollView(this).apply {
            addView(TextView(context).apply {
                setPadding(padding, padding, padding, padding)
                setText(R.string.oss_licenses)
            })
        })
    }
}
