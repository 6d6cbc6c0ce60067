package com.obdaro.android.mln.categoryviewer

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

/**
 * The category viewer's pager. ViewPager keeps one page beside the current one whatever offscreen
 * limit it is given (0 included); the adapter resumes only the current page, and web and traffic
 * pages load only when resumed, so a neighbour of those kinds does not load.
 */
class SubcategoryViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs)
