/*
 * Shows a dialog whose slider starts at the size passed in through the fragment arguments, mirrors
 * the slider value in a label, and reports the final value to a listener only when OK is pressed.
 */
package com.altarix.ImageAnnotate;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melretix.R;

/**
 * Dialog with a slider for the brush size; OK hands the chosen size to the listener.
 */
public class BrushSizeChooserFragment extends DialogFragment {

    /**
     * Kept only in this field, not in the arguments bundle, so it stays null unless the caller
     * sets it on this instance; while null, OK does nothing.
     */
    private OnNewBrushSizeSelectedListener mListener;

    /**
     * The size goes into the arguments under the key that onCreateDialog reads back.
     */
    public static BrushSizeChooserFragment NewInstance(int size) {
        BrushSizeChooserFragment fragment = new BrushSizeChooserFragment();
        Bundle args = new Bundle();
        args.putInt("current_brush_size", size);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnNewBrushSizeSelectedListener(OnNewBrushSizeSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_brush_size, null);
        final SeekBar sbSize = view.findViewById(R.id.brush_size_seek);
        final TextView tvSize = view.findViewById(R.id.brush_size_value);
        sbSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvSize.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // SeekBar clamps this to its own range, so an out-of-range size starts at the nearest
        // limit.
        sbSize.setProgress(getArguments().getInt("current_brush_size"));
        // Needed because setProgress fires no change callback when the value is unchanged, such as
        // 0 on a fresh bar.
        tvSize.setText(String.valueOf(sbSize.getProgress()));

        return new AlertDialog.Builder(getActivity())
                .setTitle("Brush Size")
                .setView(view)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            // Reads the slider when OK is pressed; Cancel has no listener, so
                            // nothing is reported.
                            mListener.OnNewBrushSizeSelected(sbSize.getProgress());
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
    }
}
