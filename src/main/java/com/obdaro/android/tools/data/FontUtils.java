/*
 * Applies a bundled font to a TextView; each InternalFont constant carries the font resource id
 * that setTypeface loads through ResourcesCompat.
 */
package com.obdaro.android.tools.data;

import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.obdaro.android.mln.R;

public class FontUtils {

    /** Fonts bundled in res/font. */
    public enum InternalFont {
        ROBOTO_MEDIUM(R.font.roboto_medium);

        private final int fontRes;

        InternalFont(int fontRes) {
            this.fontRes = fontRes;
        }
    }

    public static void setTypeface(TextView view, InternalFont font) {
        view.setTypeface(ResourcesCompat.getFont(view.getContext(), font.fontRes));
    }
}
