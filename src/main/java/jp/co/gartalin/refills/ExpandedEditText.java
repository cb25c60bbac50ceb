/*
 * Lays out an EditText with two buttons on its left and two on its right, and pads the text so it
 * never runs under the buttons that are shown. The constructor inflates the layout, captures the
 * EditText's own padding and registers this view as a global layout listener. onGlobalLayout
 * records each button's width plus margins and, when any width changes, calls updatePadding.
 * setButtonVisibility shows or hides buttons from a bit mask and then also calls updatePadding.
 * The stored widths are shared by both paths, so the padding follows the latest layout pass.
 */
package jp.co.gartalin.refills;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

public final class ExpandedEditText
  extends RelativeLayout
  implements ViewTreeObserver.OnGlobalLayoutListener
{
  public EditText editText = null;
  public Button firstButton = null;
  public Button secondButton = null;
  public Button thirdButton = null;
  public Button fourthButton = null;
  /**
   * The EditText's padding as inflated. Left and right are the fallback when a side has no visible
   * button, and top and bottom are reapplied unchanged.
   */
  public int paddingTop = 0;
  public int paddingLeft = 0;
  public int paddingRight = 0;
  public int paddingBottom = 0;
  /**
   * These widths include the margin on both sides and stay 0 until the first layout pass fills
   * them.
   */
  public int firstButtonWidth = 0;
  public int secondButtonWidth = 0;
  public int thirdButtonWidth = 0;
  public int fourthButtonWidth = 0;
  
  public ExpandedEditText(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    inflate(getContext(), R.layout.expanded_edit_text, this);
    editText = ((EditText)findViewById(R.id.edittext));
    firstButton = ((Button)findViewById(R.id.expanded_left_button));
    secondButton = ((Button)findViewById(R.id.expanded_left_sub_button));
    thirdButton = ((Button)findViewById(R.id.sub_button));
    fourthButton = ((Button)findViewById(R.id.clear_button));
    firstButtonWidth = 0;
    secondButtonWidth = 0;
    thirdButtonWidth = 0;
    fourthButtonWidth = 0;
    paddingTop = editText.getPaddingTop();
    paddingLeft = editText.getPaddingLeft();
    paddingRight = editText.getPaddingRight();
    paddingBottom = editText.getPaddingBottom();
    // Button widths are only known after layout, so padding is worked out from this callback
    // rather than here.
    getViewTreeObserver().addOnGlobalLayoutListener(this);
  }
  
  // Keeps the text clear of the visible buttons on either side
  public final void updatePadding()
  {
    int firstVisibility = firstButton.getVisibility();
    int secondVisibility = secondButton.getVisibility();
    int thirdVisibility = thirdButton.getVisibility();
    int fourthVisibility = fourthButton.getVisibility();
    // With both left buttons visible, the wider one sets the padding, e.g. 56 and 72 give 72.
    int left = (firstVisibility == View.VISIBLE) && (secondVisibility == View.VISIBLE) ? Math.max(firstButtonWidth, secondButtonWidth)
        : firstVisibility == View.VISIBLE ? firstButtonWidth : secondVisibility == View.VISIBLE ? secondButtonWidth : paddingLeft;
    // The right side mirrors the left: with both right buttons hidden it falls back to
    // paddingRight.
    int right = (thirdVisibility == View.VISIBLE) && (fourthVisibility == View.VISIBLE) ? Math.max(thirdButtonWidth, fourthButtonWidth)
        : thirdVisibility == View.VISIBLE ? thirdButtonWidth : fourthVisibility == View.VISIBLE ? fourthButtonWidth : paddingRight;
    editText.setPadding(left, paddingTop, right, paddingBottom);
  }
  
  @Override
  public final void onGlobalLayout()
  {
    int margin = getResources().getDimensionPixelSize(R.dimen.expanded_edit_text_button_margin);
    // For example, a 48px button with an 8px margin is stored as 64.
    int firstWidth = firstButton.getWidth();
    // Each button takes its width plus a margin on both sides
    int extra = margin * 2;
    boolean changed = false;
    if (firstButtonWidth != firstWidth + extra)
    {
      firstButtonWidth = firstWidth + extra;
      changed = true;
    }
    int secondWidth = secondButton.getWidth() + extra;
    if (secondButtonWidth != secondWidth)
    {
      secondButtonWidth = secondWidth;
      changed = true;
    }
    int thirdWidth = thirdButton.getWidth() + extra;
    if (thirdButtonWidth != thirdWidth)
    {
      thirdButtonWidth = thirdWidth;
      changed = true;
    }
    int fourthWidth = fourthButton.getWidth() + extra;
    if (fourthButtonWidth != fourthWidth)
    {
      fourthButtonWidth = fourthWidth;
      changed = true;
    }
    // setPadding asks for a new layout, which calls this method again. The widths then match, so
    // changed stays false and the cycle ends.
    if (changed) {
      updatePadding();
    }
  }
  
  /**
   * Bits 1, 2, 4 and 8 select the first to fourth buttons. For example, mask 5 (binary 0101) shows
   * the first and third buttons and hides the other two.
   */
  public void setButtonVisibility(int mask)
  {
    if ((mask & 0x1) == 1) {
      firstButton.setVisibility(View.VISIBLE);
    } else {
      // INVISIBLE keeps the button's width measurable for later.
      firstButton.setVisibility(View.INVISIBLE);
    }
    if ((mask & 0x2) == 2) {
      secondButton.setVisibility(View.VISIBLE);
    } else {
      secondButton.setVisibility(View.INVISIBLE);
    }
    if ((mask & 0x4) == 4) {
      thirdButton.setVisibility(View.VISIBLE);
    } else {
      thirdButton.setVisibility(View.INVISIBLE);
    }
    if ((mask & 0x8) == 8) {
      fourthButton.setVisibility(View.VISIBLE);
    } else {
      fourthButton.setVisibility(View.INVISIBLE);
    }
    updatePadding();
  }
}
