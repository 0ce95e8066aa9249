/*
 * Provides the launcher's ARGB colors, a dp-to-pixel helper and two ripple backgrounds. Each
 * background is a StateListDrawable with a focused look and a default look, and a rounded mask
 * keeps the ripple inside the same corner radius.
 */
package org.zalbenix.android;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;

/// Shared colors and backgrounds for the launcher.
final class LauncherStyle
{
  static final int GOLD = 0xFFEAC88C;
  static final int SURFACE = 0xFF15120D;
  static final int MUTED = 0xFFB3A68C;
  static final int WARNING = 0xFFF2B25C;

  private LauncherStyle () {}

  static int dp (Context context, float value)
  {
    // Scales by screen density and rounds, so 2 dp at density 2.75 gives 5.5, which rounds to 6
    // pixels.
    return Math.round (value * context.getResources ().getDisplayMetrics ().density);
  }

  /// Gold outline on a dark surface when focused, plain black otherwise.
  static RippleDrawable selectable (Context context, float radiusDp)
  {
    float radius = dp (context, radiusDp);
    var states = new StateListDrawable ();

    var focused = new GradientDrawable ();
    focused.setColor (SURFACE);
    focused.setStroke (dp (context, 2), GOLD);
    focused.setCornerRadius (radius);
    states.addState (new int[] { android.R.attr.state_focused }, focused);
    // The empty state set matches every state, and a StateListDrawable uses the first match it
    // finds. So the focused state must be added before this one.
    states.addState (new int[0], new ColorDrawable (android.graphics.Color.BLACK));

    // A mask's color is not drawn, so the ripple is only clipped to its rounded shape.
    var mask = new GradientDrawable ();
    mask.setColor (android.graphics.Color.WHITE);
    mask.setCornerRadius (radius);
    // The ripple uses the RGB of GOLD with a low alpha.
    return new RippleDrawable (ColorStateList.valueOf (0x44EAC88C), states, mask);
  }

  /// Gold fill for the selected item, with a white outline when focused.
  static RippleDrawable selected (Context context, float radiusDp)
  {
    float radius = dp (context, radiusDp);
    var states = new StateListDrawable ();

    var focused = new GradientDrawable ();
    focused.setColor (GOLD);
    focused.setStroke (dp (context, 2), android.graphics.Color.WHITE);
    focused.setCornerRadius (radius);
    // The focused item keeps the gold fill and gains a white outline.
    states.addState (new int[] { android.R.attr.state_focused }, focused);

    var selected = new GradientDrawable ();
    selected.setColor (GOLD);
    selected.setCornerRadius (radius);
    states.addState (new int[0], selected);

    var mask = new GradientDrawable ();
    mask.setColor (android.graphics.Color.WHITE);
    mask.setCornerRadius (radius);
    // A translucent black ripple, so the touch feedback shows against the gold fill.
    return new RippleDrawable (ColorStateList.valueOf (0x33000000), states, mask);
  }

}
