/*
 * Type 15 is spawned by Game.init, and Battle.reset restarts it, with every level start. It
 * registers as the screen's fader, draws the shade through fadeOut, and removes itself and the
 * screen's reference once fadeOut reports the shade is done.
 */
package game;

import javax.microedition.lcdui.Graphics;

/** Type 15, the fade-in as a level starts: drawn over the level until the shade is gone. */
public final class FadeScreen extends Actor
{
  GameScreen screen;

  public FadeScreen(int type, Layout layout, GameScreen screen)
  {
    super(type, layout);
    this.screen = screen;
    screen.fader = this;
    start(screen);
  }

  /** The fade fields for 15 steps of one shade each, in black. */
  static void start(GameScreen screen)
  {
    screen.fadeProgress = 0;
    screen.fadeStep = 1;
    screen.fadeTarget = 15;
    screen.shadeMask = 0;
  }

  public void draw(Graphics g, int x, int y)
  {
    if (this.screen.fadeOut(g)) {
      remove();
      this.screen.fader = null;
    }
  }
}
