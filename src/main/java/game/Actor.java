/*
 * Holds what every level object shares: a fixed-point position and speed, a pixel box copied from
 * its Layout, an animation cursor into the Layout's action table, and a millisecond wait timer.
 * Subclasses override updateAi. Game.step calls updateAi, adds velocityX and velocityY to x and y,
 * then calls nextFrame, so speeds set in updateAi move the actor in the same frame. Collision
 * tests turn both positions into whole pixels and compare the boxes with inclusive edges.
 */
package game;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every level object. Positions and speeds carry 10 fraction bits (n << 10 is n pixels);
 * the origin is the bottom centre and the bounds are pixels around it, left and top negative.
 */
public class Actor
{
  /** The level's highest placement index, the last index of Game.collected. */
  public static int maxIndex;

  public int type, aiType, state;
  public int x, y, velocityX, velocityY;
  /** Home: where the level placed this actor. */
  public int targetX, targetY;
  /**
   * There are eight slots, but a placement fills only params 0 to 6 (Game.create copies seven), so
   * params[7] starts at 0.
   */
  public int[] params = new int[8];
  /**
   * These are copies of the Layout's bounds, and Game shares one Layout per type, so changing them
   * alters only this actor.
   */
  public int boundLeft, boundRight, boundTop, boundBottom;
  /**
   * Only the other actor's flag is read in isNear, so false hides this actor from everyone else's
   * isNear tests.
   */
  public boolean collidable = true;
  public boolean active, attacking, removed;
  public int frame, currentAction;
  /** The placement's number in the level, or -1 for a spawned actor. */
  public int index = -1;
  /** Length in ms of the wait that startWait starts. */
  public long delay;
  private long waitEnd;
  public Layout layout;

  public Actor(int type, Layout layout)
  {
    this.type = type;
    this.aiType = type;
    this.layout = layout;
    this.boundLeft = layout.boundLeft;
    this.boundTop = layout.boundTop;
    this.boundRight = layout.boundRight;
    this.boundBottom = layout.boundBottom;
  }

  /** This actor's behaviour for one frame; Game then moves it by its speed. */
  public void updateAi()
  {
  }

  /** Action n faces right; Integer.MIN_VALUE + n is action n facing left, drawn mirrored. */
  public void setAction(int action)
  {
    // Setting the action that is already running keeps its animation going; only a change restarts
    // it at frame 0.
    if (action != this.currentAction) setAnimation(action);
  }

  public void setAnimation(int action)
  {
    this.currentAction = action;
    this.frame = 0;
  }

  public int getAction()
  {
    return this.currentAction;
  }

  private int[] frames()
  {
    // The mask clears the sign bit, so the left-facing Integer.MIN_VALUE + 3 reads action 3 of the
    // table.
    return this.layout.actions[this.currentAction & Integer.MAX_VALUE];
  }

  /** The last frame of the current action is showing. */
  public boolean animDone()
  {
    // For a 4-frame action this is true at frame 3; a 1-frame action is always done.
    return this.frame >= frames().length - 1;
  }

  void nextFrame()
  {
    // After the last frame it wraps to 0, so an action loops until its owner changes it.
    this.frame = (this.frame + 1) % frames().length;
  }

  /** Starts a wait of delay ms. */
  public void startWait()
  {
    // delay is read now, so changing it later does not move a wait that is already running.
    this.waitEnd = System.currentTimeMillis() + this.delay;
  }

  /** The wait that startWait started is over; true if none was started. */
  public boolean waitOver()
  {
    return System.currentTimeMillis() >= this.waitEnd;
  }

  /**
   * a is collidable and the two boxes overlap, edges touching included. This actor's own flag is
   * not asked: the spring (type 4) is made not collidable and still feels the player.
   */
  public boolean isNear(Actor a)
  {
    // x >> 10 drops the fraction, so both boxes are compared in whole pixels.
    return a != null && a.collidable
      && isOverlappingBox((a.x >> 10) + a.boundLeft, (a.y >> 10) + a.boundTop,
        (a.x >> 10) + a.boundRight, (a.y >> 10) + a.boundBottom);
  }

  /** This actor's box overlaps the given one, in pixels, edges touching included. */
  public boolean isOverlappingBox(int left, int top, int right, int bottom)
  {
    // With x at 100 px and bounds -6 and 6, the box spans 94 to 106; a box whose left edge is 106
    // still overlaps, because every test uses <=.
    return (this.x >> 10) + this.boundLeft <= right && left <= (this.x >> 10) + this.boundRight
      && (this.y >> 10) + this.boundTop <= bottom && top <= (this.y >> 10) + this.boundBottom;
  }

  /** The actor leaves the level after this update. */
  public void remove()
  {
    this.removed = true;
  }

  /** Draws the current frame with the origin at screen x, y. */
  public void draw(Graphics g, int x, int y)
  {
    // The frame's top-left corner lies half a frame width left of the bottom-centre origin and a
    // full frame height above it; a negative action sets the mirror flag.
    this.layout.drawFrame(g, x - this.layout.frameWidth / 2, y - this.layout.frameHeight,
      frames()[this.frame], this.currentAction < 0 ? 1 : 0, 0);
  }
}
