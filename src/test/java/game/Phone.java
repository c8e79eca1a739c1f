/*
 * Boots the game in a headless MicroEmulator and stands in for its loop: each frame is one paint()
 * onto a 176 by 220 off-screen image, so the game moves only when a test paints. start() must run
 * first, since every helper uses the static screen, image and g it sets. Later tests inherit
 * whatever state earlier ones left.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts GameMIDlet in MicroEmulator and drives its screen frame by frame, as its thread would. */
class Phone
{
  static GameScreen screen;
  static Image image;
  static Graphics g;

  /** Starts the MIDlet and stops the screen's own thread, so that only the test paints. */
  static GameScreen start(String rms) throws Exception
  {
    // --rms picks an in-memory or a file record store; the system class loader makes GameScreen
    // here the same class the MIDlet runs, so the tests see its statics.
    Headless.main(new String[] { "--rms", rms, "--appclassloader", "system", "game.GameMIDlet" });
    screen = GameScreen.instance;
    screen.stopThread();
    Thread.sleep(300);
    image = Image.createImage(176, 220);
    g = image.getGraphics();
    return screen;
  }

  /** Starts the MIDlet and paints through the splash to the main menu. */
  static GameScreen toMenu() throws Exception
  {
    start("memory");
    until(4, 60);
    return screen;
  }

  static void frames(int n)
  {
    for (int i = 0; i < n; i++) screen.paint(g);
  }

  /** Paints until screenState is state, at most max frames. */
  static void until(int state, int max)
  {
    for (int i = 0; i < max && screen.screenState != state; i++) screen.paint(g);
  }

  static void key(int code)
  {
    screen.keyPressed(code);
    screen.keyReleased(code);
  }

  /** Scrolls the main menu down to the entry and chooses it; keys of earlier tests are dropped. */
  static void choose(int entry)
  {
    screen.clearKeyBuffer();
    screen.screenState = 4;
    // Each down press scrolls one entry over 10 frames, and 8 presses are enough to pass all seven
    // entries.
    for (int i = 0; i < 8 && screen.menuOrder[2] != entry; i++) {
      key(-2);
      frames(10);
    }
    key(-5);
    frames(1);
  }

  /** Loads the level as stage select's fire does, and plays until its fade-in is over. */
  static Game play(int level)
  {
    screen.clearKeyBuffer();
    screen.selectedLevel = level;
    screen.loadStep = 0;
    screen.screenState = 2;
    until(10, 10);
    frames(16);
    return screen.level;
  }

  /** The first actor of the type in the level being played. */
  static Actor find(int type)
  {
    for (int i = 0; i < screen.level.actors.size(); i++) {
      Actor actor = (Actor)screen.level.actors.elementAt(i);
      if (actor.type == type) return actor;
    }
    return null;
  }

  /** Puts the actor's origin at x, y in pixels. */
  static void put(Actor actor, int x, int y)
  {
    // Fixed point with 10 fraction bits: put(actor, 40, 408) stores x = 40960.
    actor.x = x << 10;
    actor.y = y << 10;
  }

  static boolean inLevel(Actor actor)
  {
    return screen.level.actors.contains(actor);
  }

  /** The colour of a pixel of the last frame. */
  static int pixel(int x, int y)
  {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    // Alpha is masked off so results compare with plain 0xRRGGBB values.
    return rgb[0] & 0xFFFFFF;
  }
}
