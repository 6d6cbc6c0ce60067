/*
 * Builds its layout in code: a preview strip above three sliders, each from 0 to 255, for red,
 * green and blue in that order. Every slider change repaints the preview from the three positions.
 * OK passes that same colour to the listener if one is set, and Cancel only closes. setColor and
 * setListener return the dialog, so calls can be chained.
 */
package com.obdaro.android.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/** A dialog picking an opaque colour with red, green and blue sliders over a preview. */
public class ColorPicker extends AlertDialog implements SeekBar.OnSeekBarChangeListener {

    public interface OnColorSelected {
        void onColorSelected(int color);
    }

    /**
     * Index 0 is red, 1 is green and 2 is blue; setColor and selectedColor both rely on this
     * order.
     */
    private final SeekBar[] channels = new SeekBar[3];
    private final View preview;
    private OnColorSelected listener;

    public ColorPicker(Context context) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        preview = new View(context);
        // The height converts 48 density-independent pixels to pixels; for example, at density 2.0
        // the strip is 96 pixels tall.
        layout.addView(preview, LinearLayout.LayoutParams.MATCH_PARENT, (int) (48 * context.getResources().getDisplayMetrics().density));
        for (int i = 0; i < channels.length; i++) {
            channels[i] = new SeekBar(context);
            channels[i].setMax(255);
            channels[i].setOnSeekBarChangeListener(this);
            layout.addView(channels[i]);
        }
        setView(layout);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (dialog, which) -> {
            if (listener != null) {
                listener.onColorSelected(selectedColor());
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
        // The dialog starts at black, with all three sliders at 0.
        setColor(Color.BLACK);
    }

    public ColorPicker setListener(OnColorSelected listener) {
        this.listener = listener;
        return this;
    }

    public ColorPicker setColor(int color) {
        // Alpha is dropped. For example, a half-transparent red 0x80FF0000 sets the sliders to
        // 255, 0 and 0, and the picked colour is opaque red.
        channels[0].setProgress(Color.red(color));
        channels[1].setProgress(Color.green(color));
        channels[2].setProgress(Color.blue(color));
        preview.setBackgroundColor(selectedColor());
        return this;
    }

    private int selectedColor() {
        return Color.rgb(channels[0].getProgress(), channels[1].getProgress(), channels[2].getProgress());
    }

    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        preview.setBackgroundColor(selectedColor());
    }

    @Override public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
