/*
 * Plays through the game's flow on one MIDlet booted to the menu with an in-memory record store.
 * Each test reaches its starting point through choose() or play() and writes the records it needs,
 * since all tests share the screen and the records. Progress is checked through screenState, the
 * player's fixed-point position, records 1 to 9 and pixels of the last frame.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** From the menu into play, and out of it: clear, lives, game over, ending, saves. */
public class PlayTest
{
  @BeforeClass
  public static void startToMenu() throws Exception
  {
    toMenu();
  }

  // Touches the level's goal and runs the tally until it waits for a key.
  private static void reachGoal()
  {
    Actor goal = find(6);
    put(screen.player, goal.x >> 10, goal.y >> 10);
    frames(1);
    // The goal switches to state 24 on the next frame, and 40 more frames take the tally to
    // completeState 3, where it waits for a key.
    assertEquals(24, screen.screenState);
    frames(40);
    assertEquals(3, screen.completeState);
  }

  @Test
  public void newGameScrollsTheStoryThenLoadsLevelOne()
  {
    choose(0);
    assertEquals(27, screen.screenState);
    frames(1);
    int y = screen.creditsY;
    frames(2);
    assertEquals(y - 2, screen.creditsY);
    // Down held speeds the story up by 2 px more each frame.
    screen.keyPressed(-2);
    frames(3);
    screen.keyReleased(-2);
    // The story moves 1 px a frame on its own, then 3, 5 and 7 px over the three held frames, so
    // creditsY ends 17 px below y.
    assertEquals(y - 2 - 3 - 5 - 7, screen.creditsY);
    until(2, 300);
    assertEquals(0, screen.selectedLevel);
    frames(2);
    assertEquals(0x0000FF, pixel(49, 192));
    until(10, 10);
    assertSame(Game.currentStage, screen.stageData);
    assertNotNull(screen.fader);
    frames(16);
    assertNull(screen.fader);
    assertEquals(3, screen.player.lives);
    assertEquals(84 << 10, screen.player.x);
  }

  @Test
  public void loadGameStartsTheSavedLevelWithTheSavedLives()
  {
    // Save record: next level 3, 25 lives, then the sound byte, on.
    screen.writeRecord(9, new byte[] { 3, 25, 1 });
    choose(1);
    assertTrue(screen.hasSave);
    until(10, 10);
    frames(1);
    assertEquals(3, screen.selectedLevel);
    assertEquals(25, screen.player.lives);
  }

  @Test
  public void stageSelectShowsRatingsScrollsOverCompletedLevelsAndLoadsOne()
  {
    screen.writeRecord(1, new byte[] { 1, 1 });
    screen.writeRecord(2, new byte[] { 1, 0 });
    // Records 1 to 3 belong to levels 0 to 2, completed flag first; {0, 0} marks level 2 as not
    // completed.
    screen.writeRecord(3, new byte[] { 0, 0 });
    choose(5);
    assertEquals(1, screen.menuMode);
    assertTrue(screen.stageLabels[0].endsWith("优秀"));
    assertTrue(screen.stageLabels[1].endsWith("良好"));
    assertTrue(screen.stageLabels[2].endsWith("未知"));
    key(-2);
    frames(10);
    assertEquals(1, screen.menuOrder[2]);
    // Level 3 is not completed, so the window stays.
    key(-2);
    frames(10);
    assertEquals(1, screen.menuOrder[2]);
    key(-5);
    until(10, 10);
    assertEquals(1, screen.selectedLevel);
  }

  @Test
  public void hidingThePlayShowsTheMenuWithResume()
  {
    play(0);
    key(-5);
    frames(1);
    screen.hideNotify();
    // The attack pressed in play is not the menu's choice: the menu waits for its own.
    frames(2);
    assertEquals(4, screen.screenState);
    // Entry 7 is resume, shown only after leaving play, beyond the menu's usual entries 0 to 6.
    assertEquals(7, screen.menuOrder[2]);
    key(-5);
    frames(1);
    assertEquals(10, screen.screenState);
  }

  @Test
  public void playWalksJumpsAttacksFollowsAndDrawsTheHud()
  {
    play(0);
    Battle player = screen.player;
    int x = player.x;
    screen.keyPressed(-4);
    frames(5);
    screen.keyReleased(-4);
    // Right held for 5 frames moves 3 px a frame: 15 px, stored as 15 << 10.
    assertEquals(x + (15 << 10), player.x);
    assertTrue(Battle.mirrored);
    // With open sky above, a tap jumps and rises about 46 px.
    put(player, 40, 408);
    frames(1);
    key(-1);
    frames(4);
    assertTrue(player.y < 370 << 10);
    // The camera keeps the player 104 px below its top edge, clamped at 208 px.
    assertEquals(Math.min((player.y >> 10) - 104, 208) << 10, Game.cameraY);
    frames(20);
    assertEquals(1, Battle.flags & 1);
    key(-5);
    frames(1);
    assertEquals(0x40, Battle.flags & 0x40);
    // Bit 0x40 marks the attack, together with action 13, and clears within 3 frames.
    assertEquals(13, player.getAction());
    frames(3);
    assertEquals(0, Battle.flags & 0x40);
    // Hit points, the HUD digits, and a cell of the floor the player stands on.
    assertEquals(0xFF0000, pixel(5, 5));
    assertEquals(0xFFFFFF, pixel(101, 5));
    // Subtraction binds before >>, so this is the player's screen row plus 2, inside the floor
    // cell under its origin.
    assertEquals(0x996633, pixel(4, (player.y - Game.cameraY >> 10) + 2));
  }

  @Test
  public void goalStoresTheRecordsShowsTheTallyAndLoadsTheNextLevel()
  {
    play(0);
    screen.player.lives = 5;
    reachGoal();
    assertArrayEquals(new byte[] { 1, 1 }, screen.readRecord(1));
    // Clearing level 0 with 5 lives writes record 1 as {1, 1} and the save as {1, 5, 1}: next
    // level 1, lives kept.
    assertArrayEquals(new byte[] { 1, 5, 1 }, screen.readRecord(9));
    key(-5);
    until(10, 10);
    frames(1);
    assertEquals(1, screen.selectedLevel);
    assertEquals(5, screen.player.lives);
  }

  @Test
  public void aLifeIsLostByHitPointsOrByFallingOut()
  {
    play(0);
    screen.player.hitPoints = 0;
    frames(1);
    // Zero hit points enter state 19 on the next frame, and play resumes with one life fewer.
    assertEquals(19, screen.screenState);
    until(10, 30);
    frames(1);
    assertEquals(2, screen.player.lives);
    // Over the pit in the bottom floor.
    put(screen.player, 20, 408);
    until(19, 10);
    until(10, 30);
    frames(1);
    assertEquals(1, screen.player.lives);
    assertEquals(84 << 10, screen.player.x);
  }

  @Test
  public void withNoLivesLeftTheGameIsOverThenTheMenu()
  {
    play(0);
    screen.player.lives = 0;
    screen.player.hitPoints = 0;
    // An attack as the last life is lost.
    key(-5);
    frames(2);
    assertEquals(18, screen.screenState);
    assertTrue(screen.gameOver);
    frames(16);
    assertEquals(18, screen.screenState);
    frames(1);
    // Game over lasts 17 frames, then the menu, which ignores the attack pressed earlier.
    assertEquals(4, screen.screenState);
    frames(2);
    assertEquals(4, screen.screenState);
  }

  @Test
  public void afterTheLastLevelTheEndingFollowsItsRating()
  {
    for (int k = 1; k < 9; k++) screen.writeRecord(k, new byte[] { 1, 1 });
    play(7);
    reachGoal();
    // In play the clear sound has long ended before the ending asks for sound 8.
    GameScreen.sounds[GameScreen.currentSound].stop();
    key(-5);
    frames(1);
    assertEquals(11, screen.screenState);
    // With every level record at {1, 1} the rating is 1; state 11 runs the ending, which shows
    // endImage and plays sound 8 before the menu.
    assertEquals(1, screen.rating);
    until(4, 400);
    assertNotNull(screen.endImage);
    assertEquals(8, GameScreen.currentSound);

    screen.writeRecord(3, new byte[] { 1, 0 });
    play(7);
    screen.player.hitPoints = 3;
    reachGoal();
    key(-5);
    frames(1);
    // One level stored as {1, 0} lowers the rating to 2.
    assertEquals(2, screen.rating);
    until(4, 400);
    assertEquals(4, screen.screenState);
  }
}
