/*
 * Runs the player once a frame. It reads held keys and buffered presses from GameScreen, sets
 * speed and facing, starts and ends attacks, jumps, rides an owner or falls under gravity, cuts
 * the speeds against Stage cells, picks an animation, and detects the loss of the player. Game
 * then only has to add the speeds. The static fields are state that Game and the other actors read
 * and write, such as flags, owner, the switch slots and the pickup-chain markers. The constructor
 * clears some of them for each new level.
 */
package game;

import javax.microedition.lcdui.Graphics;

/** The player, type 0. Its statics hold the game's shared state. */
public final class Battle extends Actor
{
  /** 1 standing, 8 bounced by a spring, 0x40 attacking; 0x10, 0x20 and 0x80 are EnemyActor's. */
  public static int flags;
  /** True while facing right, with actions that have no sign bit. */
  public static boolean mirrored = true;
  /** The three switch slots: target reached, countdown started, switch pressed. */
  public static boolean[] defeated = new boolean[3], pending = new boolean[3], used = new boolean[3];
  public static boolean[] stunned = new boolean[3], alerted = new boolean[3];
  /** Seconds left to reach the target while Game.busy. */
  public static int count;
  /**
   * The switch's target in pixels while lockTime runs, or the checkpoint in fixed point. They hide
   * Actor's targetX and targetY for the player.
   */
  public static int targetX, targetY;
  /** timer counts the pickup chain, and the frames of each of count's seconds. */
  public static int lockTime, timer, activeSlot;
  /** What the player stands on, taken by types 14, 17 and 24. */
  public static Actor owner;
  public static boolean hasOwner, carrying, paused, invincible, hurt, excellent, allDone;
  public static boolean ready, ready2, inRange, phase1, phase2, endFlag, endPhase, playerReady;
  public static boolean bonusAwarded, showTimer, hitStop, shaking, dashing, jumping;

  /**
   * gravity is added to velocityY on each frame in the air; 2560 is 2.5 px a frame, and every jump
   * resets it to this value.
   */
  public int hitPoints = 4, lives, hitCount, gravity = 2560, maxTime = 5;
  /**
   * This is when the current pickup chain started, in ms; chainTimedOut measures from it.
   */
  public long startTime;
  /** Lives as two digits and hitCount as three. */
  public int livesTens, livesUnits, scoreHundreds, scoreTens, scoreUnits;
  /** Where drawAtFixed puts the origin; in play, the place on screen. */
  public int fixedX, fixedY;
  GameScreen screen;
  /**
   * Frames left in the grace period after a hit; the value matters only while invincible is set.
   */
  private int hurtFrames;

  public Battle(int type, Layout layout, GameScreen screen)
  {
    super(type, layout);
    this.screen = screen;
    // Statics outlive a level, so each new player clears these.
    flags = 0;
    mirrored = true;
    hurt = false;
    invincible = false;
    phase1 = phase2 = endFlag = endPhase = false;
  }

  public void updateAi()
  {
    if (playerReady) {
      // lives is rebuilt from the two digits, which are the form Game.create copies from the
      // previous player.
      this.lives = this.livesTens * 10 + this.livesUnits;
      playerReady = false;
    }
    // A hit is followed by about 15 frames in which nothing hurts.
    if (hurt && !invincible) {
      // hurt stays set until the grace period ends, so this branch runs once per hit. Fifteen
      // decrements follow, the first in the next frame, and then both flags clear.
      invincible = true;
      this.hurtFrames = 15;
    } else if (invincible && --this.hurtFrames <= 0) {
      invincible = false;
      hurt = false;
    }
    // While the camera shows a switch's target the player stands still.
    paused = lockTime > 0;
    // The buffer is drained even while paused, so presses made during the pause are thrown away,
    // not replayed later.
    int keys = paused ? 0 : this.screen.keyBits, presses = 0;
    // Walking follows the held keys; a jump or an attack is a press, taken from the key buffer.
    for (int key; (key = this.screen.popKey()) != 0; ) presses |= paused ? 0 : key;

    this.velocityX = 0;
    // The first key group moves left and wins when both groups are held; the speed is 3 px a frame
    // either way.
    if ((keys & (1 | 1024)) != 0) {
      this.velocityX = -3 << 10;
      mirrored = false;
    } else if ((keys & (2 | 4096)) != 0) {
      this.velocityX = 3 << 10;
      mirrored = true;
    }
    // A press during an attack is ignored. A new attack restarts action 13 at frame 0 through
    // setAnimation, even if 13 is already the current action.
    if ((presses & (16 | 2048)) != 0 && !this.attacking) {
      this.attacking = true;
      setAnimation(facing(13));
    }
    // The attack ends with its animation, or when something else took the action.
    if (this.attacking && ((this.currentAction & Integer.MAX_VALUE) != 13 || animDone()))
      this.attacking = false;
    // The attack state is copied into flag 0x40 so other actors can read it.
    if (this.attacking) flags |= 0x40; else flags &= ~0x40;

    // Rising from a jump, or walking off its sides, leaves the owner.
    if (hasOwner && (this.velocityY < 0 || this.x < owner.x + (owner.boundLeft << 10)
        || this.x > owner.x + (owner.boundRight << 10)))
      release();
    // The player stands when riding an owner, or when not rising and the box 1 px (1024) lower
    // would enter a solid cell.
    boolean standing = hasOwner || this.velocityY >= 0 && blocked(this.x, this.y + 1024);
    if (hasOwner) {
      // A sinking platform goes down 1 px a frame under the player.
      if (owner.type == 24) owner.y += 1 << 10;
      carrying = true;
      // boundTop is negative, so this puts the player's feet on the owner's top edge.
      this.y = owner.y + (owner.boundTop << 10);
      this.velocityY = 0;
    } else if (standing) {
      this.velocityY = 0;
    } else {
      this.velocityY += this.gravity;
      // The fall speed is capped at 7 px a frame, which also limits clip's 1-pixel loop to 7
      // steps.
      if (this.velocityY > 7 << 10) this.velocityY = 7 << 10;
    }
    if (standing && (presses & (4 | 256)) != 0) {
      // A jump from a platform lets go of the owner at once, clearing carrying in this same frame.
      release();
      standing = false;
      // In open space the rise lasts six frames, at -14, -11.5, -9, -6.5, -4 and -1.5 px, about 46
      // px in all.
      this.velocityY = -14 << 10;
      this.gravity = 2560;
      GameScreen.playSound(4, 255);
    }
    // Game adds the speeds next, so they are cut where the box would enter a solid cell.
    this.velocityX = clip(this.velocityX, false);
    // The vertical move is tested at x plus the already clipped velocityX, so a diagonal move
    // cannot slip past the corner of a cell.
    this.velocityY = clip(this.velocityY, true);
    // Standing clears the spring's bounce flag 8 and sets flag 1; in the air only flag 1 clears,
    // so flag 8 lasts until the player lands.
    if (standing) flags = (flags & ~8) | 1; else flags &= ~1;

    if (!this.attacking) {
      int action;
      // The actions are 3 while bounced, 0 idle, 1 walking, 4 rising and 5 falling.
      if ((flags & 8) != 0) action = 3;
      else if (standing) action = this.velocityX != 0 ? 1 : 0;
      else action = this.velocityY < 0 ? 4 : 5;
      setAction(facing(action));
    }
    // Both values are in fixed point, so bottomY is compared with the raw y.
    if (this.hitPoints <= 0 || this.y >= Game.bottomY) reset();
    updateDigits();
  }

  private int facing(int action)
  {
    // For example, facing(5) while facing left gives Integer.MIN_VALUE + 5; frames() masks it back
    // to 5, and draw mirrors it.
    return mirrored ? action : Integer.MIN_VALUE + action;
  }

  // The part of move (fixed point) that the box makes before it meets a solid cell: along x, or
  // along y after velocityX.
  private int clip(int move, boolean vertical)
  {
    int done = 0;
    while (done != move) {
      // The move is tried one pixel at a time. A 2560 move is tried as 1024, 2048 and then 2560;
      // if 2048 is blocked, the result is 1024.
      int next = move > done ? Math.min(done + 1024, move) : Math.max(done - 1024, move);
      if (vertical ? blocked(this.x + this.velocityX, this.y + next) : blocked(this.x + next, this.y)) break;
      done = next;
    }
    // The result is 0 when even the first pixel is blocked, so a wall stops the box exactly at
    // contact.
    return done;
  }

  // The box with its origin at atX, atY (fixed point) covers a solid 8-pixel cell.
  private boolean blocked(int atX, int atY)
  {
    // The -1 makes right and bottom the last pixels inside the box, so a box resting on a cell's
    // top edge is not counted as inside that cell.
    int left = (atX >> 10) + this.boundLeft, right = (atX >> 10) + this.boundRight - 1;
    int top = (atY >> 10) + this.boundTop, bottom = (atY >> 10) + this.boundBottom - 1;
    // >> 3 turns pixels into 8-pixel cells. Negative pixels give negative cells, which isSolid
    // treats as wall at the sides and as open space above.
    for (int row = top >> 3; row <= bottom >> 3; row++)
      for (int column = left >> 3; column <= right >> 3; column++)
        if (Game.currentStage.isSolid(column, row)) return true;
    return false;
  }

  /**
   * This is static because Game.releaseAll also drops the owner between levels.
   */
  static void release()
  {
    hasOwner = false;
    owner = null;
    carrying = false;
  }

  void updateDigits()
  {
    // For example, lives 4 gives digits 0 and 4, and hitCount 127 gives 1, 2 and 7.
    this.livesTens = this.lives / 10;
    this.livesUnits = this.lives % 10;
    this.scoreHundreds = this.hitCount / 100;
    this.scoreTens = this.hitCount / 10 % 10;
    this.scoreUnits = this.hitCount % 10;
  }

  /** The player is lost: a life less, then the level again, or with none left the game is over. */
  public void reset()
  {
    GameScreen.playSound(5, 255);
    // lives can reach -1, which is the game-over branch below.
    this.lives--;
    updateDigits();
    this.screen.loadStep = 0;
    if (this.lives >= 0) {
      // resumeFlag makes Game.create keep the lives and use the checkpoint when the level is
      // rebuilt.
      Game.resumeFlag = true;
      FadeScreen.start(this.screen);
      this.screen.screenState = 19;
    } else {
      this.screen.gameOver = false;
      this.screen.needRedraw = true;
      this.screen.screenState = 18;
    }
  }

  /** The pickup chain's time is up. */
  public boolean chainTimedOut()
  {
    // True once more than 5000 ms have passed since startTime; exactly 5000 ms still counts as in
    // time.
    return System.currentTimeMillis() - this.startTime > 5000L;
  }

  /** The level's three targets are reached. */
  public boolean isDone()
  {
    return allDone;
  }

  public void drawAtFixed(Graphics g, int x, int y)
  {
    // fixedX and fixedY are in fixed point; the shift turns them into pixels before the offsets
    // are added.
    draw(g, (this.fixedX >> 10) + x, (this.fixedY >> 10) + y);
  }
}
