/*
 * The MIDlet entry point. startApp makes the single GameScreen once and shows it, and destroyApp
 * stops the screen's thread and ends the MIDlet. readResource and readNumber are the byte readers
 * Layout and Stage use to pull one entry out of a packed resource file and read unsigned
 * big-endian numbers from it.
 */
package game;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet
{
  private GameScreen screen;

  protected void startApp()
  {
    // startApp runs again after a pause, and this check keeps the existing screen.
    if (this.screen == null) {
      this.screen = new GameScreen(this);
      Display.getDisplay(this).setCurrent(this.screen);
    }
  }

  // GameScreen.hideNotify pauses the game.
  protected void pauseApp()
  {
  }

  public void destroyApp(boolean unconditional)
  {
    this.screen.stopThread();
    notifyDestroyed();
  }

  /**
   * Entry index of a packed resource: entries one after another, each a 4-byte big-endian length
   * and then its bytes. Null when the file or the entry is missing.
   */
  public static byte[] readResource(String path, int index)
  {
    try {
      InputStream in = GameMIDlet.class.getResourceAsStream(path);
      if (in == null) return null;
      DataInputStream data = new DataInputStream(in);
      try {
        // To reach entry 2, two lengths are read and their bytes skipped before this entry's own
        // length.
        for (int i = 0; i < index; i++)
          data.skipBytes(data.readInt());
        byte[] entry = new byte[data.readInt()];
        data.readFully(entry);
        return entry;
      } finally {
        data.close();
      }
    } catch (Exception e) {
      return null;
    }
  }

  // length bytes at offset, unsigned and big-endian.
  public static int readNumber(byte[] data, int offset, int length)
  {
    int n = 0;
    for (int i = 0; i < length; i++)
      n = n << 8 | (data[offset + i] & 0xFF);
    return n;
  }
}
