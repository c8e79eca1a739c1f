// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: the one call the game
// makes, drawPixels, in the one pixel format it uses.
package com.nokia.mid.ui;

/**
 * Unlike Nokia's, declares no constants such as TYPE_USHORT_4444_ARGB.
 */
public interface DirectGraphics
{
  /**
   * Draws width x height pixels of 16-bit ARGB 4444 (format 4444) at x, y, a row every scanlength
   * entries from offset. Without transparency every pixel is opaque. Manipulation 0 draws them as
   * they are.
   */
  void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
    int width, int height, int manipulation, int format);
}
