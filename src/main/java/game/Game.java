/*
 * Builds a level from the Stage's placements through spawn. Each frame, update steps the player
 * first and then every other live actor in list order, purges removed actors, advances the switch
 * lock and countdown, and moves the camera. draw paints the tiles, the other actors, the player,
 * the HUD and finally the fader. Level state that actors need sits in statics: the stage, the
 * camera, collected and minionsSpawned per placement index, and busy. releaseAll clears the
 * statics that point at a finished level's actors.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** The level being played: its actors, one frame of play, the camera and the drawing. */
public final class Game
{
  public static EnemyActor[] minions = new EnemyActor[6];
  public static EnemyActor shadowActor, projectile, shadow;
  /** The actor that the type 25 timer takes out of the level. */
  public static Actor boss;
  /** A switch's countdown runs. */
  public static boolean busy;
  /** Fixed point: the top of the view, and the level's bottom. */
  public static int cameraY, bottomY;
  public static boolean[] collected, minionsSpawned;
  /** The next level keeps the player's lives. */
  public static boolean resumeFlag;
  /** The HUD sheet: frames 27 to 36 the digits, 37 the lives icon, 40 the score icon. */
  public static Layout digitSprites;
  public static Stage currentStage;
  /**
   * There is one Layout per actor type, built on the first spawn and shared by every later actor
   * of that type, across levels.
   */
  private static Layout[] layouts = new Layout[26];

  public int scrollTarget, scrollOffset;
  GameScreen screen;
  Vector actors = new Vector();

  public static Game create(GameScreen screen, int levelIndex)
  {
    Game game = new Game();
    game.screen = screen;
    // The HUD sheet, kind 26, is loaded once and kept.
    if (digitSprites == null) digitSprites = new Layout(26);
    currentStage = new Stage(levelIndex);
    // This is the level's height in rows times EnemyActor.heightUnit, in fixed point; Battle
    // compares y with it to detect a fall out of the level.
    bottomY = currentStage.height * EnemyActor.heightUnit << 10;
    Actor.maxIndex = currentStage.placements.length - 1;
    // These are sized so any placement index from 0 to maxIndex has an entry; spawned actors have
    // index -1 and no entry.
    collected = new boolean[Actor.maxIndex + 1];
    minionsSpawned = new boolean[Actor.maxIndex + 1];
    // Only a reload of the same level starts at the checkpoint.
    if (!resumeFlag) {
      Battle.targetX = 0;
      Battle.targetY = 0;
    }
    // The previous player is kept so its lives digits can be copied after the loop replaces
    // screen.player.
    Battle old = screen.player;
    boolean checkpoint = false;
    Actor previous = null;
    for (int i = 0; i < currentStage.placements.length; i++) {
      int[] p = currentStage.placements[i];
      Actor actor = game.spawn(p[0], i);
      actor.x = actor.targetX = p[1] << 10;
      actor.y = actor.targetY = p[2] << 10;
      // Placement slots 3 to 9 become params 0 to 6.
      System.arraycopy(p, 3, actor.params, 0, 7);
      if (p[0] == 0) screen.player = (Battle)actor;
      if (p[0] == 7) checkpoint = true;
      // Walkers wait a second at each end of their range, and type 5 holds as long.
      if (p[0] == 2 || p[0] == 3 || p[0] == 5) actor.delay = 1000L;
      // A type 25 timer targets the actor placed just before it and takes params[1] times 10 as
      // its countdown; previous is null when the timer is the first placement.
      if (p[0] == 25) {
        EnemyActor.countdown = actor.params[1] * 10;
        boss = previous;
      }
      previous = actor;
    }
    Battle player = screen.player;
    // A fresh game starts at lives 0 and 3; a resume copies the old player's digits, and
    // Battle.updateAi rebuilds lives from them when playerReady is set.
    player.livesTens = resumeFlag ? old.livesTens : 0;
    player.livesUnits = resumeFlag ? old.livesUnits : 3;
    // The checkpoint applies only on a resume, in a level that has one, and after one was touched,
    // since 0,0 means none was stored; the position is already in fixed point.
    if (resumeFlag && checkpoint && (Battle.targetX != 0 || Battle.targetY != 0)) {
      player.x = Battle.targetX;
      player.y = Battle.targetY;
    }
    return game;
  }

  /** Drops the statics that held the old level's actors. */
  public static void releaseAll()
  {
    minions = new EnemyActor[6];
    shadowActor = null;
    projectile = null;
    shadow = null;
    boss = null;
    busy = false;
    // This drops a riding owner that belonged to the old level.
    Battle.release();
    Battle.lockTime = 0;
    Battle.allDone = false;
    for (int i = 0; i < 3; i++) {
      Battle.pending[i] = false;
      Battle.used[i] = false;
    }
  }

  public void unload()
  {
    // The screen's loader and fader are actors of this level, so they go with the list.
    this.actors.removeAllElements();
    this.screen.loader = null;
    this.screen.fader = null;
  }

  public void init()
  {
    // The camera is placed before the first draw; the fade actor is added at the end of the list.
    moveCamera();
    spawn(15, -1);
  }

  public Actor spawn(int type, int index)
  {
    if (layouts[type] == null) layouts[type] = new Layout(type);
    // createActor makes the actor for the given type, with the type's shared Layout.
    Actor actor = this.screen.createActor(type, layouts[type]);
    // This is the placement number, or -1 for an actor spawned during play.
    actor.index = index;
    // The actor is added at the end, so the update loop, bounded by the size it read at the start,
    // skips it this frame.
    this.actors.addElement(actor);
    return actor;
  }

  private static void step(Actor actor)
  {
    // The order matters: updateAi sees last frame's position and sets speeds, and then the speeds
    // are added. Battle has already cut its speeds against walls by then.
    actor.updateAi();
    actor.x += actor.velocityX;
    actor.y += actor.velocityY;
    actor.nextFrame();
  }

  public void update()
  {
    Battle player = this.screen.player;
    // The player moves first, so every other actor's updateAi sees the player's position for this
    // frame.
    step(player);
    // Actors spawned during the frame start moving on the next one, from their first frame.
    for (int i = 0, n = this.actors.size(); i < n; i++) {
      Actor actor = (Actor)this.actors.elementAt(i);
      // The player is skipped because it already ran, and actors removed earlier in this frame are
      // not stepped again.
      if (actor != player && !actor.removed) step(actor);
    }
    // Removal runs backwards so that removing an element does not shift the ones still to be
    // checked.
    for (int i = this.actors.size() - 1; i >= 0; i--)
      if (((Actor)this.actors.elementAt(i)).removed) this.actors.removeElementAt(i);

    // A pressed switch shows its target for 16 frames, then its countdown starts; count drops
    // every 10 frames, and below 0 the try has failed.
    if (Battle.lockTime > 0 && --Battle.lockTime == 0) Battle.pending[Battle.activeSlot] = true;
    // For example, after the start count goes from 9 to 0 in about 90 frames, and it reaches -1
    // ten frames later, which frees the slot.
    if (busy && --Battle.timer <= 0) {
      Battle.timer = 10;
      if (--Battle.count < 0) {
        Battle.pending[Battle.activeSlot] = false;
        busy = false;
      }
    }
    moveCamera();
  }

  // Centres the view on the player, or on the switch's target while lockTime runs, within the
  // level.
  private void moveCamera()
  {
    // The switch target is already in pixels; the player's y is shifted out of fixed point.
    int centre = Battle.lockTime > 0 ? Battle.targetY : this.screen.player.y >> 10;
    // 104 is half of the 208-px view. The min keeps the view's bottom inside the level, and the
    // max below keeps its top at 0 or more. In a level 416 px high, centre 500 gives min(396, 208)
    // = 208.
    int top = Math.min(centre - 104, currentStage.height * EnemyActor.heightUnit - 208);
    cameraY = Math.max(top, 0) << 10;
  }

  public void draw(Graphics g)
  {
    Battle player = this.screen.player;
    int top = cameraY >> 10;
    // The view is 176 by 208 px and does not scroll sideways, so every column is drawn.
    g.setClip(0, 0, 176, 208);
    GameScreen.fillColor(g, 0x336699);
    g.setColor(0x996633);
    // Only the rows from the camera top down to 208 px below it are drawn.
    for (int row = top >> 3; row <= (top + 208) >> 3; row++)
      for (int column = 0; column < currentStage.width; column++)
        if (currentStage.isSolid(column, row)) g.fillRect(column * 8, row * 8 - top, 8, 8);
    for (int i = 0; i < this.actors.size(); i++) {
      Actor actor = (Actor)this.actors.elementAt(i);
      // The fader is skipped here and drawn last; the player is drawn after this loop, so it
      // appears on top of the others.
      if (actor != player && actor != this.screen.fader) actor.draw(g, actor.x >> 10, (actor.y >> 10) - top);
    }
    // drawAtFixed adds the offsets to fixedX and fixedY, so position minus camera puts the player
    // at its place on screen.
    player.fixedX = player.x;
    player.fixedY = player.y - cameraY;
    player.drawAtFixed(g, 0, 0);

    // HUD: a red block a hit point, then the lives and the score.
    g.setColor(0xFF0000);
    for (int i = 0; i < player.hitPoints; i++) g.fillRect(4 + i * 10, 4, 8, 8);
    // Sheet frame 27 + d shows digit d.
    int[] hud = { 37, 27 + player.livesTens, 27 + player.livesUnits,
      40, 27 + player.scoreHundreds, 27 + player.scoreTens, 27 + player.scoreUnits };
    for (int i = 0; i < hud.length; i++) digitSprites.drawFrame(g, 100 + i * 10, 4, hud[i], 0, 0);
    if (busy) {
      // These two digits appear only while a switch countdown runs.
      digitSprites.drawFrame(g, 80, 20, 27 + Battle.count / 10, 0, 0);
      digitSprites.drawFrame(g, 90, 20, 27 + Battle.count % 10, 0, 0);
    }
    // The fader is drawn last so the shade covers both the level and the HUD.
    if (this.screen.fader != null) this.screen.fader.draw(g, 0, 0);
  }
}
