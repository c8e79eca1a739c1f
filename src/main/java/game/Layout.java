/*
 * Reads one actor kind's sprite geometry: the s.bin entry names the t.bin image to load and gives
 * the frame size, the collision bounds and each action's frame list. Actor copies the bounds and
 * indexes actions by its current action. drawFrame cuts one numbered frame out of the sheet.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One kind of actor's sprites, entry kind of /res/s.bin: byte 0 the sheet's entry in /res/t.bin,
 * 1 and 2 the frame width and height, 3 to 6 the bounds left, top, right and bottom in pixels
 * around the bottom-centre origin (left and top stored without their minus sign), 7 the number of
 * actions, then each action's frame count and its sheet frames.
 */
public final class Layout
{
  public Image sheet;
  public int frameWidth, frameHeight;
  public int boundLeft, boundTop, boundRight, boundBottom;
  public int[][] actions;

  public Layout(int kind)
  {
    byte[] data = GameMIDlet.readResource("/res/s.bin", kind);
    this.sheet = GameScreen.loadImage(GameMIDlet.readNumber(data, 0, 1), "/res/t.bin");
    this.frameWidth = GameMIDlet.readNumber(data, 1, 1);
    this.frameHeight = GameMIDlet.readNumber(data, 2, 1);
    // Left and top are negated so that every bound is added to the origin; the box's left edge is
    // x plus boundLeft.
    this.boundLeft = -GameMIDlet.readNumber(data, 3, 1);
    this.boundTop = -GameMIDlet.readNumber(data, 4, 1);
    this.boundRight = GameMIDlet.readNumber(data, 5, 1);
    this.boundBottom = GameMIDlet.readNumber(data, 6, 1);
    this.actions = new int[GameMIDlet.readNumber(data, 7, 1)][];
    // The variable-length action list starts after the 8 fixed bytes, and at walks through it.
    int at = 8;
    for (int i = 0; i < this.actions.length; i++) {
      // For example, the bytes 3, 10, 11, 12 give an action of three frames showing sheet frames
      // 10, 11 and 12.
      this.actions[i] = new int[GameMIDlet.readNumber(data, at++, 1)];
      for (int j = 0; j < this.actions[i].length; j++)
        this.actions[i][j] = GameMIDlet.readNumber(data, at++, 1);
    }
  }

  // Draws sheet frame `frame` with its top-left corner at x, y. Frames run left to right, then row
  // by row. Nonzero flags mirror it (transform 2, TRANS_MIRROR); anchor 20 is TOP|LEFT.
  public void drawFrame(Graphics g, int x, int y, int frame, int flags, int unused)
  {
    // This is the number of frames per sheet row. In a 64-px sheet of 16-px frames it is 4, so
    // frame 6 is column 2 of row 1.
    int columns = this.sheet.getWidth() / this.frameWidth;
    g.drawRegion(this.sheet, frame % columns * this.frameWidth, frame / columns * this.frameHeight,
      this.frameWidth, this.frameHeight, flags != 0 ? 2 : 0, x, y, 20);
  }
}
