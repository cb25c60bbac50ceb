/*
 * Dialog preference that picks a percentage from 0 to 100 on a seek bar and stores it as an int.
 * While the dialog is open, each move of the bar fades a preview image and rewrites a percent
 * label. The value is saved only when the dialog closes with a positive result and the change
 * listener accepts it. progress is the value shown and saved, and previousProgress is the last
 * accepted value that a rejection falls back to.
 */
package app.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.co.gartalin.refills.R;

public final class AlphaPreference extends DialogPreference implements
        SeekBar.OnSeekBarChangeListener
{
    public ImageView alphaImage;

    public int progress;

    public int previousProgress;

    public SeekBar seekBar;

    public TextView percentText;

    // binder for SeekBar
    public void onBindDialogView(View view)
    {
        // A higher percentage means more transparent: progress 40 gives (100 - 40) * 0.01 * 255 ≈
        // 153, truncated to 153 by the int cast below; progress 0 gives 255 and progress 100 gives
        // 0.
        double alpha = (100 - this.progress) * 0.01 * 255.0;

        this.seekBar = ((SeekBar) view.findViewById(R.id.percent_seekbar));
        SeekBar boundSeekBar = this.seekBar;

        // Each view lookup is null-checked, so a dialog layout missing any of the three views
        // still binds the rest.
        if (boundSeekBar != null)
        {
            boundSeekBar.setMax(100);
            this.seekBar.setProgress(this.progress);
            this.seekBar.setOnSeekBarChangeListener(this);
        }

        this.alphaImage = ((ImageView) view.findViewById(R.id.percent_preview_image));
        ImageView boundImageView = this.alphaImage;

        if (boundImageView != null)
            this.alphaImage.setAlpha((int) alpha);

        this.percentText = ((TextView) view.findViewById(R.id.percent_text));
        TextView boundTextView = this.percentText;

        if (boundTextView != null)
        {
            this.percentText.setText(this.progress + "%");

            // The label switches color at the midpoint: values up to 50 use the first color, and
            // 51 and above use the second.
            this.percentText
                    .setTextColor((this.progress < 51) ? -11055805 : -1);
        }

        super.onBindDialogView(view);
    }

    // handler when the dialog is closed
    public void onDialogClosed(boolean positiveResult)
    {
        // Cancelling, or closing before a seek bar was bound, leaves progress and the stored value
        // unchanged.
        if ((positiveResult) && (this.seekBar != null))
        {
            int newProgress = this.seekBar.getProgress();

            // check callback
            boolean result = callChangeListener(newProgress);

            // A rejecting listener restores previousProgress, the last accepted value.
            if (!result)
                newProgress = this.previousProgress;

            this.progress = newProgress;
            this.previousProgress = newProgress;
            persistInt(this.progress);

            // show the stored value as the summary
            setSummary(this.progress + "%");
        }

        super.onDialogClosed(positiveResult);
    }

    public Object onGetDefaultValue(TypedArray a, int index)
    {
        // Reads the XML default as an integer, falling back to 0 when the attribute holds none.
        return a.getInteger(index, 0);
    }

    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser)
    {
        double alpha = (100 - progress) * 0.01 * 255.0;

        if (this.alphaImage != null)
            this.alphaImage.setAlpha((int) alpha);

        if (this.percentText != null)
        {
            this.percentText.setText(progress + "%");

            this.percentText
                    .setTextColor((progress < 51) ? -11055805 : -1);
        }
    }

    public void onSetInitialValue(boolean restorePersistedValue,
            Object defaultValueObj)
    {
        if (restorePersistedValue)
        {
            // The current progress, 0 for a new instance, serves as the fallback when nothing is
            // stored yet.
            this.progress = getPersistedInt(this.progress);
        }
        else
        {
            int defaultValue = (Integer) defaultValueObj;

            persistInt(defaultValue);

            this.progress = defaultValue;
        }

        this.previousProgress = this.progress;
    }

    public void onStartTrackingTouch(SeekBar seekBar)
    {}

    public void onStopTrackingTouch(SeekBar seekBar)
    {}

    protected AlphaPreference()
    {
        super(null);
    }

    // used when the preference screen XML is inflated
    public AlphaPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
