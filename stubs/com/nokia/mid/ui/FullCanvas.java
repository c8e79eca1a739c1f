// Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a canvas that takes the
// whole screen, so the soft keys reach keyPressed.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Lacks Nokia's KEY_SOFTKEY constants.
 */
public abstract class FullCanvas extends Canvas
{
  protected FullCanvas()
  {
    setFullScreenMode(true);
  }
}
