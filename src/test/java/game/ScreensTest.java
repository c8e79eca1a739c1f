/*
 * Checks the screens before play on one MIDlet booted once to the menu with a fresh in-memory
 * record store. The sound number and the title music's state are captured in the setup, before any
 * test plays or stops a sound. The menu helpers reset screenState themselves, so each test starts
 * from the menu.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The screens before play, on the first run of a fresh record store. */
public class ScreensTest
{
  private static int soundAtMenu, titleState;

  @BeforeClass
  public static void startToMenu() throws Exception
  {
    toMenu();
    soundAtMenu = GameScreen.currentSound;
    titleState = GameScreen.sounds[0].getState();
  }

  @Test
  public void startMakesRecordsLoadsSoundsAndPlaysTitleMusic()
  {
    assertEquals(4, screen.screenState);
    // A first run writes the save as {-1, 3, 1}, a -1 level, 3 lives and sound on, and records 1
    // to 8 as {0, 0}.
    assertArrayEquals(new byte[] { -1, 3, 1 }, screen.readRecord(9));
    for (int k = 1; k < 9; k++) assertArrayEquals(new byte[] { 0, 0 }, screen.readRecord(k));
    for (int i = 0; i < 9; i++) assertNotNull(GameScreen.sounds[i]);
    // The splash pictures, the menu's background and footer, the ending picture.
    for (int i = 2; i < 10; i++) assertNotNull(GameScreen.loadImage(i, "/res/t.bin"));
    assertEquals(0, soundAtMenu);
    assertEquals(0, titleState);
    assertEquals("声音模式: 开", GameScreen.menuLabels[2]);
    frames(1);
    // The menu background, t.bin entry 7, behind the entries.
    assertEquals(0x003366, pixel(5, 5));
  }

  @Test
  public void packedResourcesReadMissingOnesAsNullAndNumbersUnsigned()
  {
    assertNull(GameMIDlet.readResource("/res/none.bin", 0));
    // u.bin holds nine entries, 0 to 8, so index 9 is past the end.
    assertNull(GameMIDlet.readResource("/res/u.bin", 9));
    // Bytes 1 and 2, 0xFF then 0x01, are read big-endian and without sign: 65281, not a negative
    // number.
    assertEquals(0xFF01, GameMIDlet.readNumber(new byte[] { 7, -1, 1 }, 1, 2));
  }

  @Test
  public void menuScrollsBothWaysAndWraps()
  {
    screen.screenState = 4;
    int first = screen.menuOrder[2];
    key(-2);
    frames(10);
    assertEquals((first + 1) % 7, screen.menuOrder[2]);
    // Eight entries up from there passes the end of the seven once.
    for (int i = 0; i < 8; i++) {
      key(-1);
      frames(10);
    }
    // One down then eight up is seven up in net, a full turn of the seven entries.
    assertEquals(first, screen.menuOrder[2]);
  }

  @Test
  public void loadGameWithoutSaveShowsNoticeThenMenu()
  {
    choose(1);
    assertEquals(25, screen.screenState);
    assertFalse(screen.hasSave);
    frames(9);
    assertEquals(25, screen.screenState);
    // The notice lasts exactly 10 frames.
    frames(1);
    assertEquals(4, screen.screenState);
  }

  @Test
  public void helpTurnsItsSevenPagesAndGoesBack() throws Exception
  {
    // Pages hold five lines, so 35 lines make 7 pages and 15 lines make 3.
    assertEquals(35, screen.loadTextResource(0, "/res/g.bin").split("\r\n").length);
    turnPages(3, 6, 7);
  }

  @Test
  public void aboutTurnsItsThreePagesAndGoesBack() throws Exception
  {
    assertEquals(15, screen.loadTextResource(1, "/res/g.bin").split("\r\n").length);
    turnPages(4, 7, 3);
  }

  // Chooses the menu entry, turns its pages of five lines round to the first, then goes back.
  private static void turnPages(int entry, int state, int pages) throws Exception
  {
    choose(entry);
    assertEquals(state, screen.screenState);
    // textScroll is private, so it is read through reflection; it holds the page being shown.
    java.lang.reflect.Field page = GameScreen.class.getDeclaredField("textScroll");
    page.setAccessible(true);
    for (int i = 1; i <= pages; i++) {
      key(-6);
      frames(1);
      // Key -6 turns a page and wraps from the last page back to 0, hence i % pages; key -7 goes
      // back.
      assertEquals(i % pages, page.getInt(screen));
    }
    key(-7);
    frames(1);
    assertEquals(4, screen.screenState);
  }

  @Test
  public void stageSelectWithNoLevelCompletedShowsNoticeThenMenu()
  {
    choose(5);
    assertEquals(22, screen.screenState);
    assertEquals(3, screen.menuMode);
    frames(10);
    assertEquals(4, screen.screenState);
    // Back at the menu, stage select is still the selected entry.
    assertEquals(5, screen.menuOrder[2]);
  }

  @Test
  public void playSoundLetsOnlyCertainSoundsCutOthers()
  {
    // The title music gives way to none of them.
    GameScreen.playSound(0, 255);
    GameScreen.playSound(2, 50);
    assertEquals(0, GameScreen.currentSound);
    GameScreen.sounds[0].stop();
    GameScreen.playSound(2, 50);
    GameScreen.playSound(4, 255);
    // Sound 4 took over, and sound 2 now reads as stopped.
    assertEquals(1, GameScreen.sounds[2].getState());
    assertEquals(4, GameScreen.currentSound);
    // The jump sound gives way to 1, 3 and 6 only.
    GameScreen.playSound(5, 255);
    assertEquals(4, GameScreen.currentSound);
    GameScreen.playSound(6, 255);
    assertEquals(6, GameScreen.currentSound);
    GameScreen.playSound(2, 50);
    assertEquals(6, GameScreen.currentSound);
    GameScreen.playSound(3, 100);
    GameScreen.playSound(1, 150);
    assertEquals(1, GameScreen.currentSound);
    // Sound 1 is now current and playing, state 0.
    assertEquals(0, GameScreen.sounds[1].getState());
    // A sound that has ended is cut by anything.
    GameScreen.sounds[1].stop();
    GameScreen.playSound(5, 255);
    assertEquals(5, GameScreen.currentSound);
  }
}
