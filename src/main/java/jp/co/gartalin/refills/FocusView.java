/*
 * A plain View holding four public focus bounds (left, top, right, bottom) that start at zero and
 * are never read or set in this class.
 */
package jp.co.gartalin.refills;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class FocusView
  extends View
{
  public int mFocusLeft = 0;
  public int mFocusTop = 0;
  public int mFocusRight = 0;
  public int mFocusBottom = 0;
  
  public FocusView(Context context)
  {
    super(context);
  }
  
  public FocusView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
}
