// Stand-in for the colour picker popup (top.defaults.colorpicker): a dialog with hue,
// saturation, brightness and alpha sliders, a swatch and the hex value; its OK button hands
// the chosen colour to the observer.
package top.defaults.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class ColorPickerPopup {
    private final Builder options;

    public abstract static class ColorPickerObserver {
        /** The colour the user chose with the OK button. */
        public abstract void onColorPicked(int color);

        /** The colour as it changes while the user moves a slider. */
        public abstract void onColor(int color, boolean fromUser);
    }

    public static class Builder {
        private final Context context;
        private int initialColor = Color.MAGENTA;
        private boolean brightness = true;
        private boolean alpha = false;
        private String okTitle = "OK";
        private String cancelTitle = "Cancel";
        private boolean showIndicator = true;
        private boolean showValue = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder initialColor(int color) {
            initialColor = color;
            return this;
        }

        public Builder enableBrightness(boolean enable) {
            brightness = enable;
            return this;
        }

        public Builder enableAlpha(boolean enable) {
            alpha = enable;
            return this;
        }

        public Builder okTitle(String title) {
            okTitle = title;
            return this;
        }

        public Builder cancelTitle(String title) {
            cancelTitle = title;
            return this;
        }

        public Builder showIndicator(boolean show) {
            showIndicator = show;
            return this;
        }

        public Builder showValue(boolean show) {
            showValue = show;
            return this;
        }

        public ColorPickerPopup build() {
            return new ColorPickerPopup(this);
        }
    }

    private ColorPickerPopup(Builder options) {
        this.options = options;
    }

    /** Opens the picker; parent may be null (the dialog belongs to the builder's context). */
    public void show(View parent, final ColorPickerObserver observer) {
        // The parent argument is ignored in this stub, which opens an AlertDialog on the builder's
        // context, whereas the library shows a popup window placed over the parent view.
        Context context = options.context;
        float[] hsv = new float[3];
        Color.colorToHSV(options.initialColor, hsv);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        layout.setPadding(pad, pad, pad, pad);
        final View indicator = new View(context);
        layout.addView(indicator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, pad * 3));
        indicator.setVisibility(options.showIndicator ? View.VISIBLE : View.GONE);
        final TextView value = new TextView(context);
        layout.addView(value);
        value.setVisibility(options.showValue ? View.VISIBLE : View.GONE);

        final SeekBar hue = slider(layout, "Hue", 360, Math.round(hsv[0]), true);
        final SeekBar saturation = slider(layout, "Saturation", 100, Math.round(hsv[1] * 100), true);
        final SeekBar brightness = slider(layout, "Brightness", 100, Math.round(hsv[2] * 100), options.brightness);
        final SeekBar alpha = slider(layout, "Alpha", 255, Color.alpha(options.initialColor), options.alpha);
        final int[] color = {options.initialColor};

        SeekBar.OnSeekBarChangeListener update = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                color[0] = Color.HSVToColor(alpha.getProgress(), new float[]{
                        hue.getProgress(), saturation.getProgress() / 100f, brightness.getProgress() / 100f});
                indicator.setBackgroundColor(color[0]);
                value.setText(String.format("#%08X", color[0]));
                observer.onColor(color[0], fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        indicator.setBackgroundColor(color[0]);
        value.setText(String.format("#%08X", color[0]));
        for (SeekBar bar : new SeekBar[]{hue, saturation, brightness, alpha}) {
            bar.setOnSeekBarChangeListener(update);
        }

        new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(options.okTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        observer.onColorPicked(color[0]);
                    }
                })
                .setNegativeButton(options.cancelTitle, null)
                .show();
    }

    private static SeekBar slider(LinearLayout layout, String label, int max, int progress, boolean visible) {
        TextView name = new TextView(layout.getContext());
        name.setText(label);
        SeekBar bar = new SeekBar(layout.getContext());
        bar.setMax(max);
        bar.setProgress(progress);
        layout.addView(name);
        layout.addView(bar);
        name.setVisibility(visible ? View.VISIBLE : View.GONE);
        bar.setVisibility(visible ? View.VISIBLE : View.GONE);
        return bar;
    }
}
