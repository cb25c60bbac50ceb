/*
 * Dialog preference that picks a percentage from 0 to 100 on a seek bar and saves it as an int
 * when the dialog closes with a positive result the change listener accepts. Feedback comes only
 * from the percent label, whose text color is black with an opacity that falls as the percentage
 * rises.
 */
package app.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.co.gartalin.refills.R;

public final class TextPercentPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
    public SeekBar seekBar;
    public TextView percentText;
    public int progress;
    public int previousProgress;

    // binder for SeekBar
    public void onBindDialogView(View view) {
        // The label color keeps only an alpha byte, with red, green and blue all zero. Progress 40
        // gives ≈153, and 153 << 24 is 0x99000000, a translucent black. Progress 0 gives 255 <<
        // 24, which wraps to a negative int but still means opaque black.
        double alpha = (100 - this.progress) * 0.01 * 255.0;

        this.seekBar = ((SeekBar) view.findViewById(R.id.percent_seekbar));
        SeekBar boundSeekBar = this.seekBar;
        if (boundSeekBar != null) {
            boundSeekBar.setMax(100);
            this.seekBar.setProgress(this.progress);
            this.seekBar.setOnSeekBarChangeListener(this);
        }

        this.percentText = ((TextView) view.findViewById(R.id.percent_text));
        TextView boundTextView = this.percentText;
        if (boundTextView != null) {
            boundTextView.setText(this.progress + "%");
            this.percentText.setTextColor((int) alpha << 24);
        }
        super.onBindDialogView(view);
    }

    public void onDialogClosed(boolean positiveResult) {
        // Cancelling, or closing before a seek bar was bound, leaves progress and the stored value
        // unchanged.
        if ((positiveResult) && (this.seekBar != null)) {
            int progress = this.seekBar.getProgress();
            // A rejecting change listener restores previousProgress, the last accepted value.
            if (!callChangeListener(Integer.valueOf(progress))) {
                progress = this.previousProgress;
            }
            this.progress = progress;
            this.previousProgress = progress;
            persistInt(this.progress);
            setSummary(this.progress + "%");
        }
        super.onDialogClosed(positiveResult);
    }

    public Object onGetDefaultValue(TypedArray a, int index) {
        // Reads the XML default as an integer, 0 when the attribute holds none.
        return Integer.valueOf(a.getInteger(index, 0));
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        double alpha = (100 - progress) * 0.01 * 255.0;

        if (this.percentText != null) {
            this.percentText.setText(progress + "%");
            this.percentText.setTextColor((int) alpha << 24);
        }
    }

    public void onSetInitialValue(boolean restorePersistedValue, Object defaultValueObj) {
        if (restorePersistedValue) {
            // Falls back to the current progress, 0 for a new instance, when nothing is stored
            // yet.
            this.progress = getPersistedInt(this.progress);
        } else {
            int defaultValue = (Integer) defaultValueObj;
            persistInt(defaultValue);
            this.progress = defaultValue;
        }
        this.previousProgress = this.progress;
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    protected TextPercentPreference() {
        super(null);
    }

    // used when the preference screen XML is inflated
    public TextPercentPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
