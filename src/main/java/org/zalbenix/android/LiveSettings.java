package org.zalbenix.android;

/// Native hooks that change settings of the running game.
final class LiveSettings
{
  /**
   * Holds only static native hooks and is never instantiated.
   */
  private LiveSettings () {}

  /// Pushes Video-option changes into the running session's renderer.
  static native void nativeSetVideo (String[] keys, String[] values);

  /// Re-applies the display settings in the running game.
  static native void nativeApplyDisplay ();

  /// Updates the frame rate limit in the running game.
  static native void nativeSetFrameRateLimit (int limit);
}
