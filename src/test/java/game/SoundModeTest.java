/*
 * Boots the MIDlet twice on a file record store under a new temporary home directory. The first
 * run switches sound off, and the second must start with it off and then switch it back on, each
 * change landing in byte 2 of record 9.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Test;

/** Sound mode is kept in record 9 across a restart, so the records go to files here. */
public class SoundModeTest
{
  @Test
  public void soundModeTogglesAndIsKeptAfterRestart() throws Exception
  {
    System.setProperty("user.home", Files.createTempDirectory("phone").toString());
    start("file");
    until(4, 60);
    choose(2);
    assertEquals("声音模式: 关", GameScreen.menuLabels[2]);
    assertEquals(0, screen.readRecord(9)[2]);
    key(-11);

    start("file");
    until(4, 60);
    assertEquals("声音模式: 关", GameScreen.menuLabels[2]);
    choose(2);
    assertEquals("声音模式: 开", GameScreen.menuLabels[2]);
    assertEquals(1, screen.readRecord(9)[2]);
  }
}
