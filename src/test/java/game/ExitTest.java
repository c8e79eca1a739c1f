/*
 * Checks both ways of quitting: menu choice 6, and key code -11 pressed on the screen. The
 * MIDlet's context being gone shows that destroyApp ran.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
  @Test
  public void exitFromTheMenuAndByKeyMinus11DestroysTheMIDlet() throws Exception
  {
    toMenu();
    choose(6);
    assertNull(MIDletBridge.getMIDletContext(GameScreen.midlet));

    toMenu();
    GameMIDlet running = GameScreen.midlet;
    assertNotNull(MIDletBridge.getMIDletContext(running));
    screen.keyPressed(-11);
    assertNull(MIDletBridge.getMIDletContext(running));
  }
}
