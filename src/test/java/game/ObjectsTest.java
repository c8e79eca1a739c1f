/*
 * Each test plays a level through the Phone helpers (play, find, put, frames, until, choose) and
 * places the player next to one object. It then runs frames and checks the player's hit points,
 * lives, speed or flags, and whether the object is still in the level. Statics carry over between
 * tests, so unhurt clears the hurt state before each one. Waits measured with waitOver or
 * startTime use real sleeps or shifted times, because they are wall-clock milliseconds.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The level objects, each met by the player as Game runs them. */
public class ObjectsTest
{
  private Battle p;

  /**
   * The menu is reached once for the class; each test then enters its own level.
   */
  @BeforeClass
  public static void startToMenu() throws Exception
  {
    toMenu();
  }

  @Before
  public void unhurt()
  {
    // A previous test can leave the player inside its grace frames, and a test starting then would
    // miss a hit.
    Battle.hurt = false;
    Battle.invincible = false;
  }

  // Puts the player on the floor the actor stands on, dx pixels from it, at rest.
  private void stand(Actor a, int dx)
  {
    // The player is read again each time because every level load makes a new one.
    p = screen.player;
    put(p, (a.x >> 10) + dx, a.y >> 10);
    // With velocityY zeroed, the next frame sees the player as standing, not still falling.
    p.velocityY = 0;
  }

  // Lets the player fall onto the actor from dy pixels above its bottom.
  private void dropOn(Actor a, int dy)
  {
    stand(a, 0);
    // Raising the feet dy pixels leaves the player in the air, and the next frames bring it down
    // onto the actor.
    p.y -= dy << 10;
  }

  /**
   * Switches (type 8) and their targets (type 9) share params[1] as the slot number; the result is
   * null when none matches.
   */
  private static Actor slot(int type, int slot)
  {
    for (int i = 0; i < screen.level.actors.size(); i++) {
      Actor a = (Actor)screen.level.actors.elementAt(i);
      if (a.type == type && a.params[1] == slot) return a;
    }
    return null;
  }

  @Test
  public void flyerPatrolsItsBoxHurtsWhenTouchedAndDiesWhenStomped()
  {
    play(1);
    Actor flyer = find(1);
    int least = flyer.x, most = flyer.x;
    for (int i = 0; i < 100; i++) {
      frames(1);
      least = Math.min(least, flyer.x);
      most = Math.max(most, flyer.x);
    }
    // Over 100 frames the flyer must cover at least 30 px, with the middle of its swing within 8
    // px of its home.
    assertTrue(most - least >= 30 << 10 && Math.abs(most + least - 2 * flyer.targetX) <= 16 << 10);
    // Rising into it from below.
    stand(flyer, 0);
    // The player starts 20 px lower and moves up, so the contact comes from underneath and hurts
    // instead of stomping.
    p.y += 20 << 10;
    p.velocityY = -10 << 10;
    frames(1);
    assertEquals(3, p.hitPoints);
    assertTrue(inLevel(flyer));
    dropOn(flyer, 10);
    frames(1);
    assertFalse(inLevel(flyer));
    // A stomp bounces the player upward at 10 px a frame.
    assertEquals(-10 << 10, p.velocityY);
  }

  @Test
  public void walkersWaitAndTurnAtTheirRangeAndOnlyTypeTwoCanBeStomped() throws Exception
  {
    play(1);
    Actor walker = find(2), other = find(3);
    // Type 3 cannot be stomped: the player is hurt, and the walker stays.
    dropOn(other, 10);
    frames(1);
    assertEquals(3, p.hitPoints);
    assertTrue(inLevel(other));
    put(p, 84, 408);
    // The loop waits up to 40 frames for the walker's flagReady bit before timing its stop.
    for (int i = 0; i < 40 && (walker.state & EnemyActor.flagReady) == 0; i++) frames(1);
    int end = walker.x;
    frames(3);
    Thread.sleep(500);
    frames(1);
    // The delay is 1000 ms: the walker is still at its end after 500 ms, and it has turned back
    // left after 1100 ms.
    assertEquals(end, walker.x);
    Thread.sleep(600);
    frames(2);
    assertTrue(walker.velocityX < 0 && walker.x < end);
    dropOn(walker, 10);
    frames(1);
    assertFalse(inLevel(walker));
    // Walking into the goal, it turns into a puff.
    put(p, 84, 408);
    for (int i = 0; i < 60 && inLevel(other); i++) frames(1);
    assertFalse(inLevel(other));
    // Game.shadowActor is then the type 20 puff, placed within 16 px of the goal.
    assertEquals(20, Game.shadowActor.type);
    assertTrue(Math.abs(Game.shadowActor.x - screen.loader.x) <= 16 << 10);
  }

  @Test
  public void springBouncesAFallingPlayerAndHoldsAStandingOneBeside()
  {
    play(1);
    Actor spring = find(4);
    dropOn(spring, 4);
    frames(1);
    // The spring bounces the player at 18 px a frame and sets flag 8, which selects action 3.
    assertEquals(-18 << 10, p.velocityY);
    assertEquals(8, Battle.flags & 8);
    assertEquals(3, p.getAction());
    stand(spring, 24);
    frames(1);
    // Walking left from 24 px right of the spring, the player stops 15 px from the spring's
    // origin.
    screen.keyPressed(-3);
    frames(6);
    screen.keyReleased(-3);
    assertEquals(spring.x + (15 << 10), p.x);
  }

  @Test
  public void typeFiveEndsAnAttackThatWalksIntoItFromTheLeft() throws Exception
  {
    play(2);
    stand(find(5), -10);
    // Walking right and attacking in the same frame: type 5 ends the attack and leaves the walking
    // action 1.
    screen.keyPressed(-4);
    screen.keyPressed(-5);
    frames(1);
    screen.keyReleased(-5);
    screen.keyReleased(-4);
    assertFalse(p.attacking);
    assertEquals(1, p.getAction());
    // It holds for a second, then lets go.
    frames(2);
    // Flag 0x80 alone means the player is held and flag 1 is clear; after the 1000 ms delay only
    // the standing flag is left.
    assertEquals(0x80, Battle.flags);
    Thread.sleep(1100);
    frames(1);
    assertEquals(1, Battle.flags);
  }

  @Test
  public void checkpointLightsAndTheNextLifeStartsThere()
  {
    play(2);
    Actor checkpoint = find(7);
    stand(checkpoint, 0);
    frames(1);
    // Action 1 is the checkpoint lit.
    assertEquals(1, checkpoint.getAction());
    // With zero hit points, the next frame's updateAi calls reset; after the reload, the new
    // player starts at the checkpoint.
    p.hitPoints = 0;
    frames(1);
    until(10, 30);
    frames(1);
    assertEquals(checkpoint.x, screen.player.x);
    assertEquals(checkpoint.y, screen.player.y);
  }

  @Test
  public void switchesShowTheirTargetsAndReachingThemInTimeOpensTheGate()
  {
    play(3);
    for (int s = 0; s < 3; s++) {
      Actor target = slot(9, s);
      stand(slot(8, s), 0);
      frames(1);
      // The expected value follows moveCamera, with 208 as this level's lowest camera top.
      assertEquals(Math.min((target.y >> 10) - 104, 208) << 10, Game.cameraY);
      frames(1);
      assertTrue(Battle.paused);
      // The press frame already ticks lockTime once, so 1 + 15 more frames bring it to 0 and start
      // the countdown, which shows 9.
      frames(15);
      assertTrue(Game.busy);
      assertEquals(9, Battle.count);
      stand(target, 0);
      frames(1);
      // Reaching the target in time marks the slot defeated, removes the target and ends the
      // countdown.
      assertTrue(Battle.defeated[s]);
      assertFalse(inLevel(target) || Game.busy);
    }
    // With all three slots done, allDone is set and the type 10 gate opens on contact.
    assertTrue(Battle.allDone);
    Actor gate = find(10);
    stand(gate, 0);
    frames(1);
    assertFalse(inLevel(gate));
  }

  @Test
  public void aSwitchWhoseCountdownRunsOutIsFreeAgain()
  {
    play(3);
    Actor button = slot(8, 0);
    stand(button, 0);
    frames(17);
    stand(button, 40);
    // Standing 40 px aside, 89 frames bring count to 0 and 10 more take it below 0, which frees
    // the slot.
    frames(89);
    assertEquals(0, Battle.count);
    frames(10);
    assertFalse(Battle.pending[0] || Game.busy);
    stand(button, 0);
    frames(1);
    // The result is 15, not 16, because Game.update already ticked once in the press frame.
    assertEquals(15, Battle.lockTime);
  }

  @Test
  public void moverElevenIsStompedMoverTwelveAndSpikesHurt()
  {
    play(4);
    Actor mover = find(11), hard = find(12);
    dropOn(mover, 10);
    frames(1);
    // Type 11 dies from a stomp, type 12 hurts and stays, and type 19 hurts a player standing on
    // it.
    assertFalse(inLevel(mover));
    dropOn(hard, 10);
    frames(1);
    assertTrue(inLevel(hard));
    assertEquals(3, p.hitPoints);
    play(2);
    stand(find(19), 0);
    frames(1);
    assertEquals(3, p.hitPoints);
  }

  @Test
  public void shooterFiresAfterItsDelayAndTheShotFliesItsRangeAndHurts() throws Exception
  {
    play(4);
    Actor shooter = find(13), shot = null;
    frames(1);
    assertNull(find(18));
    // The loop polls every 100 ms for up to 3 s, since the first shot waits on real time.
    for (int i = 0; i < 30 && (shot = find(18)) == null; i++) {
      Thread.sleep(100);
      frames(1);
    }
    // Shots fly left at 3 px a frame.
    assertEquals(-3 << 10, shot.velocityX);
    // The next shots follow without a wait.
    shooter.params[2] = 0;
    frames(33);
    assertTrue(inLevel(shot));
    frames(2);
    // The shot is still there after 33 frames and gone 2 frames later, so its range ends in
    // between.
    assertFalse(inLevel(shot));
    // At 40 px left of the shooter the player stands in the line of fire, and within 10 frames it
    // is hit once.
    stand(shooter, -40);
    frames(10);
    assertEquals(3, p.hitPoints);
  }

  @Test
  public void ledgePlatformAndSinkingPlatformCarryThePlayer()
  {
    play(2);
    Actor ledge = find(14);
    dropOn(ledge, 10);
    frames(3);
    assertSame(ledge, Battle.owner);
    // Riding puts the feet on the owner's top edge, as Battle.updateAi does.
    assertEquals(ledge.y + (ledge.boundTop << 10), p.y);
    play(5);
    Actor platform = find(17), sinking = find(24);
    dropOn(platform, 10);
    frames(3);
    assertSame(platform, Battle.owner);
    assertEquals(platform.y + (platform.boundTop << 10), p.y);
    dropOn(sinking, 10);
    frames(3);
    assertTrue(Battle.carrying);
    int y = sinking.y;
    frames(1);
    // The sinking platform drops 1 px (1024) for each frame it is ridden.
    assertEquals(y + 1024, sinking.y);
    until(19, 20);
    // Riding it down below the level's bottom costs a life, so 3 lives become 2.
    assertEquals(2, p.lives);
  }

  @Test
  public void quickPickupsBuildChainsAndTheSecondFullChainGivesALife()
  {
    play(0);
    // The search runs backwards from the end of the actor list to the last coin.
    Actor coin = (Actor)screen.level.actors.lastElement();
    while (coin.type != 16) coin = (Actor)screen.level.actors.elementAt(screen.level.actors.indexOf(coin) - 1);
    walkTheCoinRow();
    // Eleven coins give hitCount 11 and mark the last coin's placement in collected, and the
    // second full chain raises lives from 3 to 4.
    assertEquals(11, p.hitCount);
    assertTrue(Game.collected[coin.index]);
    assertEquals(4, p.lives);
    // A beaten enemy releases three coins, once; the camera first comes along.
    EnemyActor walker = (EnemyActor)find(2);
    stand(walker, 40);
    frames(1);
    dropOn(walker, 10);
    frames(1);
    // The three coins fill minion slots 0 to 2.
    for (int i = 0; i < 3; i++) assertEquals(16, Game.minions[i].type);
    // The first coin rises past the view's top and the next one culls it; that one keeps its
    // slot, which its pickup empties.
    Game.minions[0].y = Game.cameraY + 1024;
    frames(1);
    assertNull(Game.minions[0]);
    stand(Game.minions[1], 0);
    frames(1);
    assertNull(Game.minions[1]);
    walker.killNpc();
    // A second killNpc on the same walker leaves slot 3 empty.
    assertNull(Game.minions[3]);
    // A new game's chains give their life again.
    choose(0);
    until(10, 400);
    frames(16);
    walkTheCoinRow();
    // Lives go from 3 to 4 again, so the chain bonus is given once per game.
    assertEquals(4, p.lives);
  }

  // Walks the row of eleven coins on the floor above the start.
  private void walkTheCoinRow()
  {
    p = screen.player;
    put(p, 84, 368);
    screen.keyPressed(-4);
    frames(30);
    screen.keyReleased(-4);
  }

  @Test
  public void aChainWhoseTimeIsUpStartsOver()
  {
    play(0);
    stand(find(16), 0);
    frames(1);
    assertTrue(Battle.phase1);
    // Moving startTime 6 s back puts the chain past chainTimedOut's 5000 ms, so the next pickup
    // starts the chain over, clearing phase1 and timer.
    p.startTime -= 6000;
    stand(find(16), 0);
    frames(1);
    assertFalse(Battle.phase1);
    assertEquals(0, Battle.timer);
  }

  @Test
  public void puffAndSparkleLeaveWhenTheirAnimationEnds()
  {
    play(0);
    stand(find(16), 0);
    frames(1);
    Actor sparkle = Game.shadow;
    assertEquals(23, sparkle.type);
    frames(2);
    assertTrue(inLevel(sparkle));
    frames(1);
    // The sparkle stays for 3 more frames and leaves on the 4th, when its animation is done.
    assertFalse(inLevel(sparkle));
    dropOn(find(2), 10);
    frames(1);
    Actor puff = find(20);
    frames(3);
    assertTrue(inLevel(puff));
    frames(1);
    assertFalse(inLevel(puff));
  }

  @Test
  public void heartHealsUpToFourAndExtraLifeAddsALife()
  {
    play(0);
    Actor heart = find(21);
    stand(heart, 0);
    frames(1);
    assertTrue(inLevel(heart));
    p.hitPoints = 3;
    frames(1);
    // At the full 4 hit points the heart stays; at 3 it heals the player to 4 and leaves.
    assertEquals(4, p.hitPoints);
    assertFalse(inLevel(heart));
    play(1);
    stand(find(22), 0);
    frames(1);
    // The type 22 pickup raises lives from 3 to 4.
    assertEquals(4, p.lives);
  }

  @Test
  public void timerTakesTheActorPlacedBeforeItOutAndLeavesToo()
  {
    play(6);
    Actor boss = Game.boss, timer = find(25);
    // Game.boss is the actor placed just before the timer, here a type 12.
    assertEquals(12, boss.type);
    EnemyActor.countdown = 2;
    frames(2);
    // With countdown set to 2, two frames are enough for the timer to remove the boss and itself;
    // the countdown then stays at 0.
    assertFalse(inLevel(boss) || inLevel(timer));
    frames(5);
    assertEquals(0, EnemyActor.countdown);
  }

  @Test
  public void attackKillsWithTheFrontHalfAndTheBackHalfIsHurt()
  {
    play(0);
    Actor front = find(2);
    stand(front, -10);
    // A new player faces right, so the walker 10 px ahead is struck.
    screen.keyPressed(-5);
    frames(1);
    screen.keyReleased(-5);
    assertFalse(inLevel(front));
    frames(5);
    Actor behind = find(2);
    stand(behind, 10);
    // Facing right with the walker 10 px behind, the strike misses and the contact costs a hit
    // point.
    Battle.mirrored = true;
    screen.keyPressed(-5);
    frames(1);
    screen.keyReleased(-5);
    assertTrue(inLevel(behind));
    assertEquals(3, p.hitPoints);
  }

  @Test
  public void aTouchCostsOneHitPointThenAboutFifteenFramesOfNone()
  {
    play(2);
    stand(find(19), 0);
    frames(1);
    assertEquals(3, p.hitPoints);
    frames(15);
    assertEquals(3, p.hitPoints);
    frames(1);
    // The hit costs one point, the next 15 frames are grace, and the 16th frame hurts again.
    assertEquals(2, p.hitPoints);
  }

  @Test
  public void boxesMeetAtTheirEdgesAndTheStrikeBandIsTheFeet()
  {
    play(0);
    EnemyActor walker = (EnemyActor)find(2);
    stand(walker, 7 + 6);
    assertTrue(walker.isNear(p));
    // At 13 px the boxes touch at an edge and still count; one pixel further they do not.
    p.x += 1024;
    assertFalse(walker.isNear(p));
    // Only the half from the origin forward counts: touching behind, then in front.
    stand(walker, 7 + 6);
    Battle.mirrored = true;
    assertFalse(walker.collidesWithPlayer());
    Battle.mirrored = false;
    assertTrue(walker.collidesWithPlayer());
    // A walker (type 2) is stomped with the feet in its top 8 pixels.
    stand(walker, 0);
    p.y -= 6 << 10;
    assertTrue(walker.inStrikeRange());
    p.y += 1024;
    // Raised 6 px, the feet are inside the band; raised 5 px, they are not.
    assertFalse(walker.inStrikeRange());
  }

  @Test
  public void thePlayerLandsOnCellsBumpsItsHeadAndStopsAtWalls()
  {
    play(0);
    p = screen.player;
    put(p, 84, 400);
    frames(4);
    // Dropped from 400, the player lands with its feet at 408 within 4 frames, with flag 1 set.
    assertEquals(408, p.y >> 10);
    assertEquals(1, Battle.flags & 1);
    // The floor above is 24 px over the head.
    screen.keyPressed(-1);
    frames(1);
    screen.keyReleased(-1);
    // The first jump frame ends at 398 because clip stops the rise where the head would enter the
    // floor above.
    assertEquals(398, p.y >> 10);
    put(p, 10, 408);
    screen.keyPressed(-3);
    frames(3);
    screen.keyReleased(-3);
    // The player stops at x 6 px, where the box's left edge is at 0; one more pixel would enter
    // column -1, which isSolid treats as wall.
    assertEquals(6 << 10, p.x);
  }
}
