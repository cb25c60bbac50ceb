package jp.co.gartalin.refills;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets ViewAnimator (ViewSwitcher, ViewFlipper) run Android's own code under Robolectric, in place
 * of Robolectric's ShadowViewAnimator: that one counts the shown child apart from the field that
 * ViewSwitcher.getNextView reads, so a switcher filled the child it was showing and then showed the
 * other, empty one. Registered in robolectric.properties.
 */
@Implements(ViewAnimator.class)
public class ViewAnimatorShadow extends ShadowViewGroup {
}
