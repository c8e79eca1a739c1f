/*
 * Each frame the goal tests the player's box against its own. On contact it records whether the
 * player kept all four hit points, clears the checkpoint, saves progress, plays a sound and sets
 * the next screen state.
 */
package game;

/** The goal, type 6: touching it clears the level. */
public final class LoadScreen extends Actor
{
  GameScreen screen;

  public LoadScreen(int type, Layout layout, GameScreen screen)
  {
    super(type, layout);
    this.screen = screen;
    screen.loader = this;
  }

  public void updateAi()
  {
    Battle player = this.screen.player;
    if (!isNear(player)) return;
    Battle.excellent = player.hitPoints == 4;
    player.updateDigits();
    // The checkpoint belongs to this level.
    Battle.targetX = 0;
    Battle.targetY = 0;
    this.screen.saveLevelProgress();
    this.screen.saveContinueState();
    GameScreen.playSound(7, 255);
    Game.resumeFlag = true;
    this.screen.screenState = 24;
  }
}
