package com.obdaro.android.mln.app.onboarding.utils

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

/** A button drawn as a rounded outline, its text and outline in one colour. */
class OutlineButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatButton(context, attrs) {

    fun setColor(color: Int) {
        // Sizes are in dp: at density 2.5 the corner radius is 10px and the stroke 5px.
        val density = resources.displayMetrics.density
        // This replaces any background from the theme or the layout.
        background = GradientDrawable().apply {
            cornerRadius = 4 * density
            setStroke((2 * density).toInt(), color)
        }
        setTextColor(color)
    }
}
