/*
 * Runs the game's whole screen flow on one full-screen canvas. A worker thread asks for a repaint
 * about every frameDelay milliseconds, and paint dispatches on screenState to one screen at a
 * time: the splash sequence, the main menu, text pages, stage select, step-by-step level loading,
 * play through Game, the stage-clear tally, the ending and the credits. Key presses become bit
 * flags, which are kept in keyBits and queued in a small ring buffer. The menu-style screens drain
 * that buffer with popKey inside paint, so input is acted on once per frame rather than in the key
 * callbacks. Level results, continue data and the sound setting persist through readRecord and
 * writeRecord. Static fields such as sounds, currentSound, pendingLoad and the saved lives digits
 * carry state from one screen to the next.
 */
package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends FullCanvas
  implements Runnable
{
  /**
   * keyHead is the next write slot of the key ring buffer. menuLabels is static and changed at run
   * time: entry 2 gets an on or off suffix from initRecords and from the sound toggle, and entry 7
   * can be reached only while menuLastIndex is 7. stageLabels is rebuilt each time stage select
   * opens, one label per level with its rating appended.
   */
  protected static int keyHead = 0; public static final String[] menuLabels = { "新的游戏", "载入游戏", "声音模式:", "帮   助", "关   于", "关卡选择", "退   出", "返回游戏" }; public String[] stageLabels = new String[8];

  /**
   * Defaults that the constructor replaces with the canvas size; only drawSplash reads them, and
   * the other screens use a literal 176 by 208 layout.
   */
  public static int screenWidth = 176, screenHeight = 208;

  /**
   * screenState picks what paint draws each frame, for example 1 splash, 2 loading, 4 or 23 main
   * menu, 10 play, 22 stage select and 24 stage clear. keyBits holds the flags of keys currently
   * down. lastKeyCode is the flag of the latest press and is zeroed by any release; drawVictory
   * and drawCredits use it to speed up scrolling while down is held.
   */
  public static GameMIDlet midlet; public static GameScreen instance; public int screenState; public int keyBits; public int lastKeyCode; public Game level; public Stage stageData; public Battle player;
  public LoadScreen loader = null;
  public FadeScreen fader = null;

  /**
   * Minimum frame period in milliseconds. Every countdown in this class is counted in frames, so a
   * 10-frame countdown lasts at least about one second.
   */
  protected long frameDelay = 100L;
  protected Thread thread;
  /**
   * Both flags are volatile because paint writes painting on the event thread while run reads them
   * on the worker thread.
   */
  protected volatile boolean running;
  protected volatile boolean painting;
  /**
   * Current step, 0 to 5, of loadLevel. It is also the width of the loading bar in 16-pixel units,
   * and it is reused as a frame counter after game over.
   */
  public int loadStep;
  public int selectedLevel;
  public boolean hasSave = false;

  /**
   * Number of frames the no-save message stays up before the menu returns.
   */
  public int loadCountdown = 10; private Image logoImage;
  /**
   * pixelBuffer holds one 176 by 20 strip of 4444 pixels (3520 values, within its 3600) for
   * fillWithShade.
   */
  private Image backgroundImage; private Image footerImage; private Image splashImage; short[] pixelBuffer;
  /**
   * The low 12 bits, the RGB part, that are OR-ed into every shaded pixel.
   */
  short shadeMask;
  /**
   * fadeIn and fadeOut add fadeStep to fadeProgress each frame and finish once it reaches
   * fadeTarget. textScroll is the page number of the text pages, at five lines per page.
   */
  int fadeStep, fadeProgress, fadeTarget; private int textScroll;
  private String helpText;
  private static boolean soundOn;
  /**
   * frameCounter counts completed paints; drawSplash acts only on counts 0, 16, 25, 28 and 36 and
   * then zeroes it. menuMode drives stage select: 1 is idle, 2 is scrolling and 3 shows the
   * no-record message.
   */
  private long frameCounter; public int menuMode;
  /**
   * menuDirection is the stage-select scroll direction, 1 after down and 2 after up. levelStars[k]
   * mirrors record k+1: [0] is 1 once the level was completed, and [1] is 1 if it was rated
   * excellent.
   */
  public int menuDirection; public int noRecordCountdown = 10; public int[][] levelStars = new int[8][2];
  public boolean needRedraw = true;
  /**
   * The main menu is idle while menuPhase equals menuIdle and animating while it equals
   * menuScrolling.
   */
  public int menuPhase = 1;
  public int menuIdle = 1;
  public int menuScrolling = 2;
  public int scrollSpeed = 3;
  /**
   * scrollDirection 1 follows a down press, where rows rise from scrollPos 90 with speed -3.
   * Direction 2 follows an up press, where rows sink from 65 with speed 3.
   */
  public int scrollDirection = 0;

  /**
   * menuOrder is a five-entry window of label indices. Entries 1 to 3 are drawn, entry 2 is the
   * highlighted choice, and entries 0 and 4 are the neighbours that scroll into view; {5, 6, 0, 1,
   * 2} shows 6, 0 and 1 with 0 highlighted. menuLastIndex is where the main menu wraps: 6 leaves
   * out the resume entry 7, and 7 includes it. The key buffer has 3 slots but holds at most 2
   * keys, because equal head and tail mean empty.
   */
  public int[] menuOrder = { 5, 6, 0, 1, 2 }; public int scrollStop = 65; public int scrollPos; public int menuLastIndex = 6; public int scrollLimit; public static int keyBufferSize = 3; protected static int[] keyBuffer = new int[keyBufferSize]; protected static int keyTail = 0;
  public static int soundCount = 9;

  /**
   * One slot per packed sound entry. A slot stays null if its data could not be read, and
   * playSound skips null slots.
   */
  public static Sound[] sounds = new Sound[soundCount];
  /**
   * Index of the sound last started, or -1 before any sound has played; playSound uses it to
   * decide whether a new sound may interrupt.
   */
  public static int currentSound = -1;
  /**
   * Set by loadSavedGame and used up by resetGameFlags when loading ends.
   */
  public static boolean pendingLoad = false;
  public static int savedLivesUnits, savedLivesTens;
  /**
   * State of drawStageClear's tally. The score digit fields count the lives first and then the
   * score, and livesTarget and scoreTarget are the values where each count stops. waitFrames times
   * both the pause before the tally and the input delay at its end.
   */
  public int completeState = 0; public int livesTarget; public int scoreTarget; public int scoreHundreds; public int scoreTens; public int scoreUnits; public int waitFrames = 5;

  public boolean gameOver = false;

  /**
   * rating is 1 when every level was rated excellent and 2 otherwise. endPhase and creditsPhase
   * step through their screens, and each Y and delta pair scrolls text up the panel.
   */
  public int rating; public int endPhase; public int endTimer; public String endText; public int endDelta; public int endY; public Image endImage; public String creditsText; public int creditsPhase; public int creditsY; public int creditsDelta;

  public GameScreen(GameMIDlet gameMidlet)
  {
    try
    {
      midlet = gameMidlet;
      instance = this;
      screenWidth = getWidth();
      screenHeight = getHeight();
      this.screenState = 1;
      // The thread starts before running is set, but run does nothing until running is true and no
      // paint is in progress.
      this.thread = new Thread(this);
      this.thread.start();
      this.running = true;
      this.painting = false;
      this.loadStep = 0;
      this.pixelBuffer = new short[3600];
    }
    catch (Exception e) {
      System.out.println("GameScreen::loadImages failed");
    }
  }

  /**
   * Picks the actor class from the type code: 0, 6 and 15 get their own classes, and every other
   * code becomes an EnemyActor.
   */
  public final Actor createActor(int type, Layout layout)
  {
    switch (type)
    {
    case 0:
      return new Battle(type, layout, this);
    case 6:
      return new LoadScreen(type, layout, this);
    case 15:
      return new FadeScreen(type, layout, this);
    }
    return new EnemyActor(type, layout, this);
  }

  public final void paint(Graphics g)
  {
    // painting stays true for the whole paint, so run does not request another repaint in the
    // meantime.
    this.painting = true;

    // Font arguments are the MIDP face, style and size codes: system face, bold, and small (8) or,
    // elsewhere, large (16). Text anchors come from the same API, for example 20 top-left, 17
    // top-centre, 33 bottom-centre, 36 bottom-left and 40 bottom-right.
    g.setFont(Font.getFont(0, 1, 8));

    try {
      switch (this.screenState)
      {
      case 4:
      case 23:
        drawMainMenu(g);
        break;
      case 6:
      case 7:
        // The text pages use the panel between the top picture and the footer, y 65 to 158;
        // fillColor clears only that area because of the clip.
        g.setClip(0, 65, 176, 93);
        fillColor(g, 0);
        g.setColor(255, 255, 255);

        // Each page shows five lines starting at line textScroll * 5. With entry 3's scrollLimit
        // of 6, pages 0 to 6 are shown before the page wraps back to 0.
        drawWrappedText(g, this.helpText, 11, 76, 13, this.textScroll * 5, 5, 39423);

        g.setColor(255, 204, 0);
        g.drawString("翻页", 5, 158, 36);
        g.drawString("返回", 166, 158, 40);

        int key = popKey();
        // The left soft key turns the page; the right soft key drops the text and returns to the
        // menu.
        if (key == -2147483648) {
          this.textScroll += 1; if (this.textScroll > this.scrollLimit) this.textScroll = 0; 
        }
        else if (key == 1073741824) {
          this.helpText = null;
          this.screenState = 4;
          this.needRedraw = true;
        }

        break;
      case 10:
        // During play the level runs its own update and drawing every frame.
        this.level.update();
        this.level.draw(g);
        break;
      case 11:
        // Background and footer are drawn once on entry; after that, only what drawVictory paints
        // changes.
        if (this.needRedraw) {
          fillColor(g, 0);
          g.drawImage(this.backgroundImage, 0, 0, 20);
          g.drawImage(this.footerImage, 0, 158, 20);
          this.needRedraw = false;
        }
        drawVictory(g);
        break;
      case 2:
        // State 0 means playing in the Nokia Sound API, so sound 0 is cut off when loading starts.
        if (sounds[0].getState() == 0) sounds[0].stop();
        // loadLevel advances loadStep before the bar is drawn, so the bar already includes the
        // step just done. At step 5 the fill is 80 of the 82 inner pixels.
        loadLevel(this.selectedLevel);
        g.setClip(0, 0, 176, 208);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(255, 204, 0);

        g.drawString("游戏读取中,", 10, 60, 20);
        g.drawString("请等待一会. . . . .", 50, 90, 20);

        // loading progress bar
        g.setColor(16293888);
        g.drawRect(46, 190, 83, 6);
        g.setColor(3282701);
        g.fillRect(47, 191, 82, 5);
        g.setColor(255);
        g.fillRect(48, 192, this.loadStep * 16, 2);
        g.setColor(136);
        g.drawLine(48, 194, 47 + this.loadStep * 16, 194);

        break;
      case 1:
        drawSplash(g);
        break;
      case 18:
        if (!this.gameOver) {
          drawGameOver(g);
        }
        else {
          // drawGameOver sets gameOver on its first frame. loadStep is then reused to hold the
          // screen for 17 frames before the main menu's default window, without the resume entry.
          this.loadStep += 1;
          if (this.loadStep > 16) {
            this.menuLastIndex = 6;
            this.menuOrder = new int[] { 5, 6, 0, 1, 2 };
            this.screenState = 4;
            this.needRedraw = true;
          }
        }
        break;
      case 19:
        // fadeIn returns true on the frame where fadeProgress reaches fadeTarget, and loading
        // starts on the next frame.
        if (fadeIn(g)) {
          this.screenState = 2;
        }
        break;
      case 25:
        loadSavedGame(g);
        break;
      case 21:
        startGame(g);
        break;
      case 22:
        drawStageSelect(g);
        break;
      case 24:
        drawStageClear(g);
        break;
      case 27:
        drawCredits(g);
      }

      // A frame is counted only when its drawing finished without an exception.
      this.frameCounter += 1L; } catch (Exception e) {
      System.out.println("painting error " + e);
    }
    this.painting = false;
  }

  public final void drawStageSelect(Graphics g)
  {
    g.setClip(0, 65, 176, 93);
    fillColor(g, 0);
    int key;
    if (this.menuMode == 1)
    {
      // Stage select draws rows 1 to 3 of menuOrder from stageLabels, with the middle row large
      // and highlighted, just as the main menu does.
      for (int j = 0; j < 3; j++) {
        if (j == 1) {
          g.setColor(255, 204, 0);
          g.setFont(Font.getFont(0, 1, 16));
          g.drawString(this.stageLabels[this.menuOrder[(j + 1)]], 88, 92 + j * 25, 33);
        }
        else {
          g.setColor(0, 153, 255);
          g.setFont(Font.getFont(0, 1, 8));
          g.drawString(this.stageLabels[this.menuOrder[(j + 1)]], 88, 90 + j * 25, 33);
        }
      }

      g.setColor(255, 204, 0);
      g.drawString("返回", 166, 158, 40);
      key = popKey();

      // Up or '2', and down or '8' below, start a scroll only if the level that would move into
      // the middle has been completed. At the start the entry above is level 8, so up does nothing
      // until that level is cleared.
      if ((key == 4) || (key == 256))
      {
        if (this.levelStars[this.menuOrder[1]][0] == 1) {
          this.menuMode = 2;
          this.menuDirection = 2;
          this.scrollSpeed = 3;
          this.scrollPos = 65;
        }
      }
      else if ((key == 8) || (key == 16384))
      {
        if (this.levelStars[this.menuOrder[3]][0] == 1) {
          this.menuMode = 2;
          this.menuDirection = 1;
          this.scrollSpeed = -3;
          this.scrollPos = 90;
        }
      }
      else if ((key == 16) || (key == 2048))
      {
        // Fire or '5' loads the highlighted level, starting from step 0.
        this.selectedLevel = this.menuOrder[2];
        this.loadStep = 0;
        this.screenState = 2;
      }
      else if (key == 1073741824) {
        // The right soft key restores the main-menu window {3, 4, 5, 6, x} with entry 5, the one
        // that opened this screen, highlighted. x is 0 or the resume entry 7, depending on
        // menuLastIndex.
        this.screenState = 4;
        this.menuOrder[0] = 3;
        this.menuOrder[1] = 4;
        this.menuOrder[2] = 5;
        this.menuOrder[3] = 6;
        if (this.menuLastIndex == 6) {
          this.menuOrder[4] = 0;
        }
        else {
          this.menuOrder[4] = 7;
        }
      }
    } else {
      if (this.menuMode == 2) {
        // Keys pressed while the list animates are thrown away, so they do not queue up behind the
        // animation.
        drawStageMenuScroll(g);
        clearKeyBuffer();
        return;
      }
      if (this.menuMode == 3) {
        // The no-record message counts down from 10 frames, and the menu window is restored on
        // every frame ready for the return to state 4.
        this.noRecordCountdown -= 1;
        g.setColor(255, 204, 0);
        g.drawString(" 没有完成关卡记录!!! ", 88, 114, 33);
        if (this.noRecordCountdown <= 0) this.screenState = 4;
        this.menuOrder[0] = 3;
        this.menuOrder[1] = 4;
        this.menuOrder[2] = 5;
        this.menuOrder[3] = 6;
        if (this.menuLastIndex == 6) {
          this.menuOrder[4] = 0;
        }
        else
          this.menuOrder[4] = 7;
      }
    }
  }

  public final void drawMainMenu(Graphics g)
  {
    // needRedraw marks that another screen covered the background and footer, so they are drawn
    // only once per return.
    if (this.needRedraw) {
      fillColor(g, 0);
      g.drawImage(this.backgroundImage, 0, 0, 20);
      g.drawImage(this.footerImage, 0, 158, 20);
      this.needRedraw = false;
    }
    g.setClip(0, 65, 176, 93);
    fillColor(g, 0);

    // Idle rows sit at y 90, 117 and 140, and the middle row is large and highlighted.
    if (this.menuPhase == this.menuIdle) {
      for (int i = 0; i < 3; i++) {
        if (i == 1) {
          g.setColor(255, 204, 0);
          g.setFont(Font.getFont(0, 1, 16));
          g.drawString(menuLabels[this.menuOrder[(i + 1)]], 88, 92 + i * 25, 33);
        }
        else {
          g.setColor(0, 153, 255);
          g.setFont(Font.getFont(0, 1, 8));
          g.drawString(menuLabels[this.menuOrder[(i + 1)]], 88, 90 + i * 25, 33);
        }
      }

      int key = popKey();
      switch (key)
      {
      // The left soft key, fire or '5' act on the highlighted entry, menuOrder[2].
      case -2147483648:
      case 16:
      case 2048:
        switch (this.menuOrder[2]) {
        // Entry 0 starts a new game by way of the credits screen, which loads level 0 once its
        // text has scrolled away.
        case 0:
          this.screenState = 27;
          this.creditsPhase = 0;
          Game.resumeFlag = false;
          break;
        case 1:
          this.screenState = 25;

          // Record 9 counts as a save only when its first byte, the stored level, is positive; the
          // first-run default of -1 does not count.
          byte[] saveData = instance.readRecord(9);
          if ((saveData != null) && (saveData[0] > 0)) {
            this.hasSave = true;
            Game.resumeFlag = false;
          } else {
            this.hasSave = false;
            this.loadCountdown = 10;
          }
          break;
        case 2:
          try
          {
            // Keeps the first five characters of the label and appends the new state, then stores
            // the state in byte 2 of record 9 so initRecords restores it at the next launch.
            soundOn = !soundOn;
            menuLabels[2] = (menuLabels[2].substring(0, 5) + (soundOn ? " 开" : " 关"));
            byte[] settings = readRecord(9);
            if (soundOn) settings[2] = 1; else
              settings[2] = 0;
            writeRecord(9, settings);
            // A sound that is still playing is stopped at once; while soundOn is false, playSound
            // starts nothing new.
            if (currentSound >= 0)
              if (sounds[currentSound].getState() == 0)
                sounds[currentSound].stop(); 
          }
          catch (Exception e) {
            System.out.println("err" + e);
          }
          break;
        case 3:
          // Entries 3 and 4 open text entries 0 and 1 of the packed text file, with 7 pages and 3
          // pages.
          this.helpText = loadTextResource(0, "/res/g.bin");
          this.screenState = 6;
          this.scrollLimit = 6;
          this.textScroll = 0;
          break;
        case 4:
          this.helpText = loadTextResource(1, "/res/g.bin");
          this.screenState = 7;
          this.scrollLimit = 2;
          this.textScroll = 0;
          break;
        case 5:
          // The stage list opens with level 1 highlighted, using the window {6, 7, 0, 1, 2} over
          // stageLabels.
          this.screenState = 22;
          clearKeyBuffer();
          this.menuOrder[0] = 6;
          this.menuOrder[1] = 7;
          this.menuOrder[2] = 0;
          this.menuOrder[3] = 1;
          this.menuOrder[4] = 2;

          byte[] record = null;

          // Ratings are read again from records 1 to 8 every time the list opens.
          for (int k = 0; k < 8; k++)
            for (int m = 0; m < 2; m++) {
              this.levelStars[k][m] = 0;
            }
          for (int k = 1; k < 9; k++) {
            record = readRecord(k);
            this.stageLabels[(k - 1)] = (" 关卡 " + k + " 评价:");
            if (k == 1) {
              // A first byte of 0 in record 1 means level 1 was never completed. The no-record
              // message is then shown, and the loop stops without reading the rest.
              if (record[0] == 0) {
                this.menuMode = 3;
                this.noRecordCountdown = 10; break;
              }
              this.menuMode = 1;
            }
            if (record != null) {
              this.levelStars[(k - 1)][0] = record[0];
              this.levelStars[(k - 1)][1] = record[1];
              // Completed levels get one of two rating suffixes, chosen by byte 1; other levels
              // get a third suffix.
              if (record[0] == 1)
                if (record[1] == 1) {
                  this.stageLabels[(k - 1)] = (this.stageLabels[(k - 1)] + "优秀");
                }
                else
                  this.stageLabels[(k - 1)] = (this.stageLabels[(k - 1)] + "良好");
              else {
                this.stageLabels[(k - 1)] = (this.stageLabels[(k - 1)] + "未知");
              }
            }
          }
          break;
        case 6:
          // Entry 6 ends the application through the MIDlet.
          midlet.destroyApp(false);
          break;
        case 7:
          // Entry 7, which appears only after hideNotify parked a game, returns straight to play
          // with the level as it was.
          this.screenState = 10;
        }

        break;
      case 4:
      case 256:
        // Up or '2' and down or '8' only start the animation; the window itself shifts when
        // drawMainMenuScroll finishes.
        this.menuPhase = this.menuScrolling;
        this.scrollDirection = 2;
        this.scrollSpeed = 3;
        this.scrollPos = 65;
        break;
      case 8:
      case 16384:
        this.menuPhase = this.menuScrolling;
        this.scrollDirection = 1;
        this.scrollSpeed = -3;
        this.scrollPos = 90;
      }
    } else if (this.menuPhase == this.menuScrolling) {
      drawMainMenuScroll(g);
      // Keys pressed during the animation are dropped.
      clearKeyBuffer();
    }
  }

  public final void startGame(Graphics g)
  {
    // Switches to play on the frame after loading finishes.
    this.screenState = 10;
  }

  // Covers the screen with a black overlay whose alpha (ARGB 4444) is the given shade.
  public final void fillWithShade(Graphics g, short shade)
  {
    if (shade < 0) shade = 0;
    if (shade > 15) shade = 15;
    g.setClip(0, 0, 176, 208);
    // The shade goes into the top four bits, the alpha of a 4444 pixel, so 15 gives an opaque
    // cover and 0 a clear one. The short cast keeps the bit pattern even though 15 << 12 is beyond
    // a short's positive range.
    short s = (short)(shade << 12 | this.shadeMask);
    for (int i = 0; i < this.pixelBuffer.length; i++) {
      this.pixelBuffer[i] = s;
    }
    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
    // Eleven strips of 20 rows cover 220 rows, more than the 208-row screen, all drawn from the
    // same strip buffer.
    for (int k = 0; k < 11; k++)
      directGraphics.drawPixels(this.pixelBuffer, true, 0, 176, 0, k * 20, 176, 20, 0, 4444);
  }

  public final boolean fadeOut(Graphics g)
  {
    // The shade falls from 15 by one for every fadeStep of progress, so the cover thins frame by
    // frame; with fadeStep 1 and progress starting at 0 the shades are 14, 13 and so on.
    this.fadeProgress += this.fadeStep;
    fillWithShade(g, (short)(15 - this.fadeProgress / this.fadeStep));
    if (this.fadeProgress >= this.fadeTarget) {
      return true;
    }
    return false;
  }

  public final boolean fadeIn(Graphics g)
  {
    // Works the other way from fadeOut: with fadeStep 2 and progress starting at 0 the shades are
    // 1, 2, 3 and upward until progress reaches fadeTarget.
    this.fadeProgress += this.fadeStep;
    fillWithShade(g, (short)(this.fadeProgress / this.fadeStep));
    if (this.fadeProgress >= this.fadeTarget) {
      return true;
    }
    return false;
  }

  public final void drawSplash(Graphics g)
  {
    try
    {
      // Each picture is drawn once on its scheduled frame and stays up until the next one, because
      // the frames in between draw nothing.
      if (this.frameCounter == 0L) {
        this.splashImage = loadImage(2, "/res/t.bin");
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(this.splashImage, screenWidth / 2, 55, 17);
        g.setColor(15407393);
        g.drawString("移动互连 无限可能", screenWidth / 2, 128, 17); } else {
        if (this.frameCounter == 16L) {
          this.splashImage = null;
          this.splashImage = loadImage(3, "/res/t.bin");
          this.logoImage = loadImage(4, "/res/t.bin");
          g.setColor(16777215);
          g.fillRect(0, 0, screenWidth, screenHeight);
          g.drawImage(this.splashImage, 12, 12, 20);
          g.drawImage(this.logoImage, 17, 95, 20);
          g.setColor(10135212);
          g.drawString("示例公司代理发行", 60, 144, 20); } else {
          if (this.frameCounter == 25L) {
            // initRecords runs before the sounds load, so the stored sound setting already decides
            // whether the tune at count 36 plays.
            initRecords();
            this.splashImage = null;
            this.splashImage = loadImage(5, "/res/t.bin");
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(this.splashImage, screenWidth / 2, 45, 17); } else {
            if (this.frameCounter == 28L) {
              this.logoImage = null;
              this.logoImage = loadImage(6, "/res/t.bin");
              g.drawImage(this.logoImage, screenWidth / 2, 0, 17); } else {
              if (this.frameCounter == 36L) {
                loadSounds();
                playSound(0, 255);
                this.logoImage = null;
                this.backgroundImage = loadImage(7, "/res/t.bin");
                this.footerImage = loadImage(8, "/res/t.bin");
                // Resetting the frame counter and the key buffer stops presses made during the
                // splash from reaching the menu.
                this.frameCounter = 0L;
                this.keyBits = 0;
                clearKeyBuffer();
                this.screenState = 4;
              }
            }
          }
        }
      }
    } catch (Exception e) {
      System.out.println("GameScreen loadGlobal:" + e);
    }
  }

  // Loads a level in steps, one step per frame, so the progress bar can advance.
  public final void loadLevel(int levelIndex)
  {
    try
    {
      // The cases are listed out of order but run as steps 0, 1, 2, 3, 4 and 5, one per frame. A
      // step that throws leaves loadStep unchanged, so that step is tried again on the next frame.
      switch (this.loadStep) {
      case 0:
        if (this.level != null)
          this.level.unload();
        this.level = null;
        this.loadStep = 1;
        break;
      case 2:
        this.level = Game.create(this, levelIndex);
        this.loadStep = 3;
        break;
      case 1:
        Game.releaseAll();
        this.loadStep = 2;
        break;
      case 3:
        this.stageData = Game.currentStage;
        this.level.init();
        this.loadStep = 4;
        break;
      case 4:
        this.loadStep = 5;
        break;
      case 5:
        // resetGameFlags runs after the level exists, so saved digits can be applied to
        // instance.player.
        this.screenState = 21;
        resetGameFlags();
      }
    } catch (Exception e) {
      System.out.println("Level load err at:" + this.loadStep + e);
    }
  }

  public final void stopThread() {
    // Nulling the thread ends run's loop at its next check.
    this.running = false;
    this.thread = null;
  }

  public final void run()
  {
    try {
      long lastTime = System.currentTimeMillis();

      while (this.thread != null)
      {
        // While paused or in the middle of a paint, the loop spins without sleeping or repainting.
        if ((!this.running) || (this.painting)) {
          continue;
        }
        long elapsed = System.currentTimeMillis() - lastTime;
        // Sleeps only for the rest of the frame period since the last repaint request, so slow
        // frames get no extra delay.
        if (elapsed < this.frameDelay) {
          Thread.sleep(this.frameDelay - elapsed);
        }

        repaint();

        lastTime = System.currentTimeMillis();
      }
    } catch (Exception e) {
    }
  }

  // Maps a device key code to the game's key bit flag.
  public final int keyCodeToFlag(int keyCode) {
    int i = 0;
    // Negative codes are the Nokia FullCanvas keys: -1 up maps to 4, -2 down to 8, -3 left to 1,
    // -4 right to 2, -5 select to 16, and the soft keys -6 and -7 to the top two bits. Codes 48 to
    // 57 are '0' to '9', and 35 is '#'. The menus accept '2', '8' and '5' (256, 16384 and 2048) in
    // place of up, down and select. Unknown keys give 0.
    switch (keyCode) {
    case -1:
      i = 4;
      break;
    case -2:
      i = 8;
      break;
    case -5:
      i = 16;
      break;
    case -3:
      i = 1;
      break;
    case -4:
      i = 2;
      break;
    case -6:
      i = -2147483648;
      break;
    case -7:
      i = 1073741824;
      break;
    case 48:
      i = 64;
      break;
    case 49:
      i = 128;
      break;
    case 50:
      i = 256;
      break;
    case 51:
      i = 512;
      break;
    case 52:
      i = 1024;
      break;
    case 53:
      i = 2048;
      break;
    case 54:
      i = 4096;
      break;
    case 55:
      i = 8192;
      break;
    case 56:
      i = 16384;
      break;
    case 57:
      i = 32768;
      break;
    case 35:
      i = 32;
    }

    return i; }

  public final void keyPressed(int keyCode) {
    // -11 is the Nokia end key, and it closes the application before the press is recorded.
    if (keyCode == -11)
      midlet.destroyApp(false);
    int i = keyCodeToFlag(keyCode);
    this.keyBits |= i;
    this.lastKeyCode = i;
    // Every press is queued, unmapped ones as 0, so a screen sees each press once however briefly
    // the key was held.
    pushKey(i, false);
  }

  public final void keyReleased(int keyCode) {
    int i = keyCodeToFlag(keyCode);
    // Releasing any key zeroes lastKeyCode, even while another key is still held.
    this.keyBits &= ~i;
    this.lastKeyCode = 0;
  }

  protected final void clearKeyBuffer() {
    // Equal indices mean empty; old entries stay in the array but can no longer be reached.
    keyHead = 0;
    keyTail = 0;
  }

  // Ring buffer of key flags; when full, the oldest entry is dropped.
  protected final void pushKey(int key, boolean marked)
  {
    // A marked key has its top bit set.
    if (marked)
      keyBuffer[keyHead] = (key | 0x80000000);
    else {
      keyBuffer[keyHead] = key;
    }
    keyHead += 1;
    if (keyHead >= keyBufferSize) {
      keyHead = 0;
    }
    // If the head caught up with the tail the buffer would look empty, so the tail moves on
    // instead and the oldest key is dropped: after pushing a, b and c, the buffer holds b and c.
    if (keyHead == keyTail) {
      keyTail += 1;
      if (keyTail >= keyBufferSize)
        keyTail = 0;
    }
  }

  protected final int popKey()
  {
    // Returns keys oldest first, or 0 when nothing is queued; callers cannot tell this 0 from an
    // unmapped key.
    if (keyHead == keyTail) {
      return 0;
    }
    int key = keyBuffer[keyTail];
    keyTail += 1;
    if (keyTail == keyBufferSize) {
      keyTail = 0;
    }
    return key;
  }

  public static final void loadSounds()
  {
    for (int i = 0; i < soundCount; i++) {
      byte[] data = GameMIDlet.readResource("/res/u.bin", i);
      // Entries shorter than 256 bytes become tone sounds (Nokia format 1), and longer ones become
      // WAV (format 5).
      if (data != null)
        sounds[i] = new Sound(data, data.length < 256 ? 1 : 5);
    }
  }

  public static final void playSound(int index, int gain)
  {
    if ((soundOn) && (sounds != null) && (sounds[index] != null))
      try {
        if (soundOn) {
          // a sound still playing is only interrupted by certain others
          if ((currentSound >= 0) && (sounds[currentSound].getState() == 0)) {
            // Sound 2 gives way to any other sound, 4 to 1, 3 or 6, 6 to 1 or 3, and 3 to 1. Any
            // other request made while a sound plays is dropped, so while 4 plays, playSound(6)
            // replaces it but playSound(2) does nothing. No sound restarts itself while it is
            // still playing.
            if ((currentSound == 2) && (index != 2)) {
              sounds[currentSound].stop();
            }
            else if ((currentSound == 4) && ((index == 1) || (index == 3) || (index == 6))) {
              sounds[currentSound].stop();
            }
            else if ((currentSound == 6) && ((index == 1) || (index == 3))) {
              sounds[currentSound].stop();
            }
            else {
              if ((currentSound != 3) || (index != 1)) {
                return;
              }
              sounds[currentSound].stop();
            }
          }

          currentSound = index;
          // Gain runs from 0 to 255 in the Nokia API, and play(1) plays the sound once.
          sounds[index].setGain(gain);
          sounds[index].play(1);
        }
      }
      catch (Exception e) {
        System.out.println("playSound  " + index + "  err : " + e);
      }
  }

  // Text entries are stored as two-byte characters.
  public final String loadTextResource(int index, String path)
  {
    String text = null;
    byte[] data = GameMIDlet.readResource(path, index);
    if (data != null) {
      // Each pair of bytes becomes one character through GameMIDlet.readNumber, and an odd
      // trailing byte is ignored. The result is null when the resource cannot be read.
      char[] chars = new char[data.length / 2];
      for (int i = 0; i < data.length / 2; i++)
        chars[i] = (char)GameMIDlet.readNumber(data, i * 2, 2);
      text = new String(chars);
      System.gc();
      return text;
    }
    return text;
  }

  public static final Image loadImage(int index, String path)
  {
    // Each entry of the packed file is a whole encoded image that createImage decodes.
    byte[] data = GameMIDlet.readResource(path, index);
    return Image.createImage(data, 0, data.length); } 

  // Draws lines separated by "\r\n", skipping firstLine lines; a negative x centres the text.
  public final void drawWrappedText(Graphics g, String text, int x, int y, int lineHeight, int firstLine, int maxLines, int color) { int i = 0;
    int j = 0;
    int k = 0;
    g.setColor(color);
    int m;
    // Anchor 17 is top-centre and 20 is top-left. The ending and credits pass x 0, which is not
    // negative, so their text stays left-aligned.
    if (x < 0) {
      m = 17;
      x = -x;
    }
    else {
      m = 20;
    }
    do
    {
      j = text.indexOf('\r', i);

      if (k >= firstLine)
      {
        if (j == -1) {
          g.drawString(text.substring(i), x, y, m);
        } else {
          g.drawString(text.substring(i, j), x, y, m);
        }

        y += lineHeight;
        maxLines--;
      }

      // j + 2 steps over the "\r\n" pair. For example, "A\r\nB\r\nC" with firstLine 1 skips A,
      // draws B and C, and stops because no separator follows C.
      i = j + 2;
      k++;
    }
    while ((j >= 0) && (maxLines > 0));
  }

  public final byte[] readRecord(int index) {
    byte[] data = null;
    try {
      // Record ids start at 1. The store is opened without being created, so before initRecords
      // has run, or on any error, the result is null.
      RecordStore recordStore = RecordStore.openRecordStore("GoGoStone", false);
      try {
        data = recordStore.getRecord(index);
      } catch (Exception e) {
        System.out.println("load rec error " + e);
      }
      recordStore.closeRecordStore();
    } catch (Exception e) {
      System.out.println("load data " + index + " error " + e);
    }
    return data;
  }

  public final void writeRecord(int recordId, byte[] data) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("GoGoStone", true);
      // Record ids are expected to run from 1 with no gaps. The enumeration steps past recordId -
      // 1 records, and each missing one is filled with a copy of data so that the final add gets
      // recordId. If a record is still left after that, recordId already exists and is
      // overwritten. For example, on an empty store, writing 9 adds eight copies as ids 1 to 8 and
      // then id 9; the enumeration does not follow the adds, so it stays empty.
      RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
      for (int i = 1; i < recordId; i++) {
        if (enumeration.hasNextElement()) {
          enumeration.nextRecord();
        } else {
          store.addRecord(data, 0, data.length);
        }
      }
      if (enumeration.hasNextElement()) {
        store.setRecord(recordId, data, 0, data.length);
      } else {
        recordId = store.addRecord(data, 0, data.length);
      }enumeration.destroy();
      store.closeRecordStore();
    } catch (Exception e) {
      System.out.println("save data " + recordId + " error " + e);
      // A failed write still closes the store it opened.
      try { store.closeRecordStore(); } catch (Exception e2) {}
    }
  }

  public static final void fillColor(Graphics g, int color) {
    // Fills the full 176 by 208 rectangle, so under a clip only the clipped area changes; the
    // menus clear just their panel this way.
    g.setColor(color);
    g.fillRect(0, 0, 176, 208);
  }

  public final void resetGameFlags()
  {
    // Clears the per-round Battle flags at indices 0 to 2, so nothing carries over from the
    // previous level.
    for (int i = 0; i < 3; i++) {
      Battle.stunned[i] = false;
      Battle.alerted[i] = false;
      Battle.defeated[i] = false;
    }
    Battle.bonusAwarded = false;
    Battle.playerReady = true;
    Battle.showTimer = false;
    Battle.hitStop = false;
    // Applied once per load. instance.player must already exist when a save is pending.
    if (pendingLoad) {
      instance.player.livesUnits = savedLivesUnits;
      instance.player.livesTens = savedLivesTens;
      pendingLoad = false;
    }
    Game.resumeFlag = false;
    Battle.shaking = false;
    Battle.dashing = false;
    Battle.jumping = false;
  }

  public final void drawGameOver(Graphics g)
  {
    if (this.needRedraw) {
      g.setClip(0, 0, 176, 208);
      fillColor(g, 0);
      g.drawImage(this.backgroundImage, 0, 0, 20);
      g.drawImage(this.footerImage, 0, 158, 20);
      this.needRedraw = false;
    }
    g.setColor(255, 204, 0);
    g.setClip(0, 65, 176, 93);
    g.setFont(Font.getFont(0, 1, 8));
    g.drawString("游 戏 失 败", 88, 124, 33);
    // From here on, paint counts frames in state 18 instead of calling this method again.
    this.gameOver = true;
  }

  public final void saveLevelProgress()
  {
    try {
      // Writes {completed, excellent} to record selectedLevel + 1. drawMainMenu and drawStageClear
      // read these two bytes back.
      byte[] data = { 0, 0 };
      data[0] = 1;
      if (Battle.excellent) data[1] = 1; else
        data[1] = 0;
      if ((this.selectedLevel >= 0) && (this.selectedLevel <= 7)) {
        writeRecord(this.selectedLevel + 1, data);
      }
    } catch (Exception e) {
      System.out.println("GameScreen saveSlecet():" + e);
    }
  }

  public final void saveContinueState()
  {
    try
    {
      byte[] data = { 1, 0, 1 };
      // loadSavedGame uses byte 0 unchanged as the level index. Saving at index 2 therefore later
      // loads index 3, and saving at index 7, stored as 8, loads index 0. Byte 2 keeps the sound
      // setting.
      data[0] = ((byte)(this.selectedLevel + 1));
      // The two lives digits are packed into one byte, so tens 4 and units 7 give 47.
      // loadSavedGame splits it back.
      data[1] = ((byte)(this.player.livesTens * 10 + this.player.livesUnits));
      data[2] = (soundOn ? (byte) 1 : (byte) 0);
      writeRecord(9, data);
    } catch (Exception e) {
      System.out.println("GameScreen saveContinue():" + e);
    }
  }

  // Records 1-8 hold per-level results, record 9 the continue data and sound setting.
  public final void initRecords() {
    try {
      RecordStore store = RecordStore.openRecordStore("GoGoStone", true);
      // A new store gets eight not-completed level records, then record 9 with first byte -1,
      // which drawMainMenu treats as no save, and byte 2 set so sound starts on.
      if (store.getNumRecords() == 0) {
        byte[] data = { 0, 0 };
        for (int i = 1; i < 9; i++) {
          writeRecord(i, data);
        }
        writeRecord(9, new byte[] { -1, 3, 1 });
        menuLabels[2] = "声音模式: 开";
        soundOn = true;
      } else {
        // An existing store restores the sound setting and its label from byte 2 of record 9.
        if (readRecord(9)[2] == 1) { soundOn = true;
          menuLabels[2] = "声音模式: 开"; }
        else {
          soundOn = false;
          menuLabels[2] = "声音模式: 关";
        }
      }
      store.closeRecordStore();
    } catch (Exception e) {
      System.out.println("GameScreen starRMS:" + e);
    }
  }

  public final void loadSavedGame(Graphics g) {
    try {
      if (this.hasSave) {
        byte[] data = instance.readRecord(9);
        // The stored byte is used as the level index as it is, and values above 7 fall back to 0.
        this.selectedLevel = data[0];
        if (this.selectedLevel > 7) this.selectedLevel = 0;
        // 47 gives units 7 and tens 4. They wait in static fields until resetGameFlags copies them
        // onto the new player.
        savedLivesUnits = data[1] % 10;
        savedLivesTens = data[1] / 10;
        pendingLoad = true;
        this.loadStep = 0;
        this.screenState = 2;
      } else {
        // With no save, the message shows for loadCountdown frames, which drawMainMenu resets to
        // 10.
        this.loadCountdown -= 1;
        g.setClip(0, 65, 176, 93);
        fillColor(g, 0);
        g.setColor(255, 204, 0);
        g.drawString(" 没有存档记录!!! ", 88, 114, 33);
        if (this.loadCountdown <= 0) this.screenState = 4;
      }
    } catch (Exception e) {
      System.out.println(" GameScreen load()" + e);
    }
  }

  public final void drawMainMenuScroll(Graphics g) {
    try {
      int i = 0;
      // Down: rows start at y 90 and rise 3 pixels a frame under an 85-pixel clip. The middle
      // label keeps the highlight until scrollPos falls to 80, and then the row below takes it. On
      // the ninth frame scrollPos reaches 63, which is at or below scrollStop, so the window
      // shifts one step and the menu goes idle again at 90.
      if (this.scrollDirection == 1) {
        g.setClip(0, 65, 176, 85);
        this.scrollPos += this.scrollSpeed;
        for (i = 0; i < 4; i++) {
          if ((i == 0) && (this.scrollPos <= this.scrollStop)) {
            // Shift left: the new last entry is one past the old one and wraps from menuLastIndex
            // to 0, so {5, 6, 0, 1, 2} becomes {6, 0, 1, 2, 3} with 1 highlighted.
            for (int j = 0; j < 5; j++) {
              if (j < 4) { this.menuOrder[j] = this.menuOrder[(j + 1)]; }
              else {
                this.menuOrder[j] = (this.menuOrder[j] + 1);
                if (this.menuOrder[j] > this.menuLastIndex) this.menuOrder[j] = 0;
              }
            }
            // The reset happens during the first row's pass, so the rest of this frame already
            // draws the shifted window from y 90.
            this.menuPhase = this.menuIdle;
            this.scrollPos = 90;
          }
          g.setColor(0, 153, 255);

          if (i + 1 == 2) {
            if (this.scrollPos - 65 > 15) {
              if (this.menuPhase == this.menuScrolling) {
                g.setFont(Font.getFont(0, 1, 16));
                g.setColor(255, 204, 0);
                g.drawString(menuLabels[this.menuOrder[(i + 1)]], 88, this.scrollPos + i * 25, 33);
              } else {
                g.setFont(Font.getFont(0, 1, 16));
                g.setColor(255, 204, 0);
                g.drawString(menuLabels[this.menuOrder[(i + 1)]], 88, this.scrollPos + 2 + i * 25, 33);
              }
            } else {
              g.setFont(Font.getFont(0, 1, 8));
              g.drawString(menuLabels[this.menuOrder[(i + 1)]], 88, this.scrollPos + i * 25, 33);
            }
          } else if (i + 1 == 3) {
            if (this.scrollPos - 65 > 15) {
              g.setFont(Font.getFont(0, 1, 8));
              g.drawString(menuLabels[this.menuOrder[(i + 1)]], 88, this.scrollPos + i * 25, 33);
            } else {
              g.setFont(Font.getFont(0, 1, 16));
              g.setColor(255, 204, 0);
              if (this.scrollPos - 65 == 15) {
                g.drawString(menuLabels[this.menuOrder[(i + 1)]], 88, this.scrollPos + 1 + i * 25, 33);
              } else {
                if ((this.scrollPos - 65 < 15) && (this.scrollPos - 65 >= 10)) {
                  g.drawString(menuLabels[this.menuOrder[(i + 1)]], 88, this.scrollPos + 1 + i * 25, 33);
                } else if (this.scrollPos != 66)
                  g.drawString(menuLabels[this.menuOrder[(i + 1)]], 88, this.scrollPos + i * 25, 33);
                else
                  g.drawString(menuLabels[this.menuOrder[(i + 1)]], 88, 92 + (i - 1) * 25, 33);
              }
            }
          }
          else {
            g.setFont(Font.getFont(0, 1, 8));
            g.drawString(menuLabels[this.menuOrder[(i + 1)]], 88, this.scrollPos + i * 25, 33);
          }
        }
      } else if (this.scrollDirection == 2) {
        // Up: rows start at y 65 and sink 3 pixels a frame under a 75-pixel clip. They are drawn
        // from menuOrder[i], so the hidden top entry slides in. Row 2 keeps the highlight while
        // scrollPos is below 80, and then row 1 takes it; the window shifts once scrollPos reaches
        // 90 or more, which is 92 on the ninth frame.
        g.setClip(0, 65, 176, 75);
        this.scrollPos += this.scrollSpeed;
        for (i = 0; i < 4; i++) {
          if ((i == 0) && (this.scrollPos - 65 >= 25)) {
            // Shift right: the new first entry is one before the old one and wraps from 0 to
            // menuLastIndex, so {5, 6, 0, 1, 2} becomes {4, 5, 6, 0, 1} with 6 highlighted. With
            // menuLastIndex 7, the resume entry comes into view this way.
            for (int j = 4; j >= 0; j--) {
              if (j != 0) { this.menuOrder[j] = this.menuOrder[(j - 1)]; }
              else {
                this.menuOrder[j] = (this.menuOrder[j] - 1);
                if (this.menuOrder[j] < 0) this.menuOrder[j] = this.menuLastIndex;
              }
            }
            this.menuPhase = this.menuIdle;
            this.scrollPos = 90;
          }
          g.setColor(0, 153, 255);

          if (i == 2) {
            if (this.scrollPos - 65 < 15) {
              g.setColor(255, 204, 0);
              g.setFont(Font.getFont(0, 1, 16));
              g.drawString(menuLabels[this.menuOrder[i]], 88, this.scrollPos + i * 25, 33);
            } else {
              g.setFont(Font.getFont(0, 1, 8));
              // After the shift, the rest of this frame draws from menuOrder[i + 1], because the
              // indices have already moved.
              if (this.menuPhase == this.menuIdle)
                g.drawString(menuLabels[this.menuOrder[(i + 1)]], 88, this.scrollPos + i * 25, 33);
              else
                g.drawString(menuLabels[this.menuOrder[i]], 88, this.scrollPos + i * 25, 33);
            }
          }
          else if (i == 1) {
            if (this.scrollPos - 65 < 15) {
              g.setFont(Font.getFont(0, 1, 8));
              g.drawString(menuLabels[this.menuOrder[i]], 88, this.scrollPos + i * 25, 33);
            } else {
              g.setColor(255, 204, 0);
              g.setFont(Font.getFont(0, 1, 16));
              if (this.scrollPos - 65 == 15) {
                g.drawString(menuLabels[this.menuOrder[i]], 88, this.scrollPos + 5 + i * 25, 33);
              } else {
                if ((this.scrollPos - 65 > 15) && (this.scrollPos - 65 < 20)) {
                  g.drawString(menuLabels[this.menuOrder[i]], 88, this.scrollPos + 3 + i * 25, 33);
                } else if (this.menuPhase == this.menuIdle) {
                  g.drawString(menuLabels[this.menuOrder[(i + 1)]], 88, this.scrollPos + 2 + i * 25, 33);
                } else
                  g.drawString(menuLabels[this.menuOrder[i]], 88, this.scrollPos + 2 + i * 25, 33);
              }
            }
          }
          else if (this.menuPhase != this.menuIdle) {
            g.setFont(Font.getFont(0, 1, 8));
            g.drawString(menuLabels[this.menuOrder[i]], 88, this.scrollPos + i * 25, 33);
          } else {
            g.setFont(Font.getFont(0, 1, 8));
            g.drawString(menuLabels[this.menuOrder[(i + 1)]], 88, this.scrollPos + i * 25, 33);
          }
        }
      }
    }
    catch (Exception e) {
      System.out.println(" GameScreen GameMenuMove:" + e);
    }
  }

  public final void drawStageMenuScroll(Graphics g) {
    try {
      int i = 0;
      // Runs the same animation as drawMainMenuScroll over stageLabels. menuMode 2 is the
      // scrolling phase and menuMode 1 is idle.
      if (this.menuDirection == 1) {
        g.setClip(0, 65, 176, 85);
        this.scrollPos += this.scrollSpeed;
        for (i = 0; i < 4; i++) {
          if ((i == 0) && (this.scrollPos <= this.scrollStop)) {
            for (int j = 0; j < 5; j++) {
              if (j < 4) { this.menuOrder[j] = this.menuOrder[(j + 1)]; }
              else {
                this.menuOrder[j] = (this.menuOrder[j] + 1);
                // Wrapping always happens at 7, because the list holds all eight level labels.
                if (this.menuOrder[j] > 7) this.menuOrder[j] = 0;
              }
            }
            this.menuMode = 1;
            this.scrollPos = 90;
          }
          g.setColor(0, 153, 255);

          if (i + 1 == 2) {
            if (this.scrollPos - 65 > 15) {
              if (this.menuMode == 2) {
                g.setFont(Font.getFont(0, 1, 16));
                g.setColor(255, 204, 0);
                g.drawString(this.stageLabels[this.menuOrder[(i + 1)]], 88, this.scrollPos + i * 25, 33);
              } else {
                g.setFont(Font.getFont(0, 1, 16));
                g.setColor(255, 204, 0);
                g.drawString(this.stageLabels[this.menuOrder[(i + 1)]], 88, this.scrollPos + 2 + i * 25, 33);
              }
            } else {
              g.setFont(Font.getFont(0, 1, 8));
              g.drawString(this.stageLabels[this.menuOrder[(i + 1)]], 88, this.scrollPos + i * 25, 33);
            }
          } else if (i + 1 == 3) {
            if (this.scrollPos - 65 > 15) {
              g.setFont(Font.getFont(0, 1, 8));
              g.drawString(this.stageLabels[this.menuOrder[(i + 1)]], 88, this.scrollPos + i * 25, 33);
            } else {
              g.setFont(Font.getFont(0, 1, 16));
              g.setColor(255, 204, 0);
              if (this.scrollPos - 65 == 15) {
                g.drawString(this.stageLabels[this.menuOrder[(i + 1)]], 88, this.scrollPos + 1 + i * 25, 33);
              } else {
                if ((this.scrollPos - 65 < 15) && (this.scrollPos - 65 >= 10)) {
                  g.drawString(this.stageLabels[this.menuOrder[(i + 1)]], 88, this.scrollPos + 1 + i * 25, 33);
                } else if (this.scrollPos != 66)
                  g.drawString(this.stageLabels[this.menuOrder[(i + 1)]], 88, this.scrollPos + i * 25, 33);
                else
                  g.drawString(this.stageLabels[this.menuOrder[(i + 1)]], 88, 92 + (i - 1) * 25, 33);
              }
            }
          }
          else {
            g.setFont(Font.getFont(0, 1, 8));
            g.drawString(this.stageLabels[this.menuOrder[(i + 1)]], 88, this.scrollPos + i * 25, 33);
          }
        }
      } else if (this.menuDirection == 2) {
        g.setClip(0, 65, 176, 75);
        this.scrollPos += this.scrollSpeed;
        for (i = 0; i < 4; i++) {
          if ((i == 0) && (this.scrollPos - 65 >= 25)) {
            for (int j = 4; j >= 0; j--) {
              if (j != 0) { this.menuOrder[j] = this.menuOrder[(j - 1)]; }
              else {
                this.menuOrder[j] = (this.menuOrder[j] - 1);
                if (this.menuOrder[j] < 0) this.menuOrder[j] = 7;
              }
            }
            this.menuMode = 1;
            this.scrollPos = 90;
          }
          g.setColor(0, 153, 255);

          if (i == 2) {
            if (this.scrollPos - 65 < 15) {
              g.setColor(255, 204, 0);
              g.setFont(Font.getFont(0, 1, 16));
              g.drawString(this.stageLabels[this.menuOrder[i]], 88, this.scrollPos + i * 25, 33);
            } else {
              g.setFont(Font.getFont(0, 1, 8));
              if (this.menuMode == 1)
                g.drawString(this.stageLabels[this.menuOrder[(i + 1)]], 88, this.scrollPos + i * 25, 33);
              else
                g.drawString(this.stageLabels[this.menuOrder[i]], 88, this.scrollPos + i * 25, 33);
            }
          }
          else if (i == 1) {
            if (this.scrollPos - 65 < 15) {
              g.setFont(Font.getFont(0, 1, 8));
              g.drawString(this.stageLabels[this.menuOrder[i]], 88, this.scrollPos + i * 25, 33);
            } else {
              g.setColor(255, 204, 0);
              g.setFont(Font.getFont(0, 1, 16));
              if (this.scrollPos - 65 == 15) {
                g.drawString(this.stageLabels[this.menuOrder[i]], 88, this.scrollPos + 5 + i * 25, 33);
              } else {
                if ((this.scrollPos - 65 > 15) && (this.scrollPos - 65 < 20)) {
                  g.drawString(this.stageLabels[this.menuOrder[i]], 88, this.scrollPos + 3 + i * 25, 33);
                } else if (this.menuMode == 1) {
                  g.drawString(this.stageLabels[this.menuOrder[(i + 1)]], 88, this.scrollPos + 2 + i * 25, 33);
                } else
                  g.drawString(this.stageLabels[this.menuOrder[i]], 88, this.scrollPos + 2 + i * 25, 33);
              }
            }
          }
          else if (this.menuMode != 1) {
            g.setFont(Font.getFont(0, 1, 8));
            g.drawString(this.stageLabels[this.menuOrder[i]], 88, this.scrollPos + i * 25, 33);
          } else {
            g.setFont(Font.getFont(0, 1, 8));
            g.drawString(this.stageLabels[this.menuOrder[(i + 1)]], 88, this.scrollPos + i * 25, 33);
          }
        }
      }
    }
    catch (Exception e) {
      System.out.println(" GameScreen GameMenuMove:" + e);
    }
  }

  public final void drawVictory(Graphics g) {
    // Holding down or '8' makes endDelta 2 more negative each frame, so the text speeds up;
    // otherwise the speed goes back to 1 pixel a frame.
    if ((this.lastKeyCode == 8) || (this.lastKeyCode == 16384))
      this.endDelta -= 2;
    else {
      this.endDelta = -1;
    }
    switch (this.endPhase)
    {
    case 0:
      // Phase 0 restores the default main-menu window, without the resume entry, ready for the
      // return. It then shows the closing banner for endTimer frames, 10 as set by drawStageClear.
      instance.menuLastIndex = 6;
      instance.menuOrder[0] = 5;
      instance.menuOrder[1] = 6;
      instance.menuOrder[2] = 0;
      instance.menuOrder[3] = 1;
      instance.menuOrder[4] = 2;
      g.setClip(0, 65, 176, 93);
      fillColor(g, 0);
      g.setColor(255, 204, 0);
      g.setFont(Font.getFont(0, 1, 16));
      g.drawString(" 恭 喜 通 关 ", 88, 114, 33);
      this.endTimer -= 1;
      if (this.endTimer <= 0) {
        // Rating 2 gets text entry 2, and rating 1 gets entry 3.
        if (this.rating == 2) this.endText = loadTextResource(2, "/res/g.bin");
        if (this.rating == 1) this.endText = loadTextResource(3, "/res/g.bin");
        this.endPhase = 1;
        this.endDelta = -1;
        this.endY = 158;
      }break;
    case 1:
      g.setClip(0, 65, 176, 93);
      fillColor(g, 0);
      // The text scrolls up from y 158, left-aligned at x 0.
      if (this.rating == 2) this.drawWrappedText(g, this.endText, 0, this.endY, 15, 0, 7, 39423);
      if (this.rating == 1) this.drawWrappedText(g, this.endText, 0, this.endY, 15, 0, 9, 39423);
      this.endY += this.endDelta;
      // Seven 15-pixel lines are 105 pixels tall, and nine are 135, so the phase ends once the
      // bottom of the text passes the panel top at 65. At 1 pixel a frame, rating 2 takes 199
      // frames: 158 - 199 + 105 = 64.
      if ((this.rating == 2) && (this.endY + 105 < 65)) {
        fillColor(g, 0);
        g.setColor(255, 204, 0);
        g.setFont(Font.getFont(0, 1, 16));
        g.drawString(" 感 谢 您 的 支 持 ", 88, 114, 33);
        g.drawString("   祝 您 愉 快 ", 88, 134, 33);
        this.endTimer = 20;
        this.endPhase = 2;
      }
      if ((this.rating == 1) && (this.endY + 135 < 65)) {
        // Rating 1 ends on a full-screen picture held for 30 frames; rating 2 ends on a two-line
        // message held for 20 frames.
        this.endImage = loadImage(9, "/res/t.bin");
        g.setClip(0, 0, 176, 208);
        g.drawImage(this.endImage, 0, 0, 20);
        this.endTimer = 30;
        this.endPhase = 2; } break;
    case 2:
      this.endTimer -= 1;
      if (this.endTimer <= 0) {
        this.endPhase = 3;
      }
      if (this.rating != 1) return;
      // Called on every frame of the hold, but while sound 8 is still playing, playSound drops the
      // repeats.
      playSound(8, 255);

      break;
    case 3:
      // Phase 3 returns to the menu and asks for its background to be redrawn.
      this.needRedraw = true;
      this.screenState = 4;
    }
  }

  public final void drawCredits(Graphics g)
  {
    if ((this.lastKeyCode == 8) || (this.lastKeyCode == 16384))
      this.creditsDelta -= 2;
    else {
      this.creditsDelta = -1;
    }
    switch (this.creditsPhase)
    {
    case 0:
      // Phase 0 only loads the text; scrolling starts from y 158 on the next frame.
      this.creditsText = loadTextResource(4, "/res/g.bin");
      this.creditsPhase = 1;
      this.creditsY = 158;
      this.creditsDelta = -1;
      break;
    case 1:
      g.setClip(0, 65, 176, 93);
      fillColor(g, 0);
      this.creditsY += this.creditsDelta;
      drawWrappedText(g, this.creditsText, 0, this.creditsY, 15, 0, 10, 39423);
      // Ten 15-pixel lines are 150 pixels tall, and once they clear the panel top the new game
      // loads level 0 from step 0. At 1 pixel a frame that takes 244 frames: 158 - 244 + 150 = 64.
      if (this.creditsY + 150 < 65) {
        fillColor(g, 0);
        this.selectedLevel = 0;
        this.loadStep = 0;
        this.screenState = 2;
      }
      break;
    }
  }

  /**
   * Stage-clear tally. completeState 0 draws the player and waits 5 frames, 1 counts the lives
   * up, 2 counts the score up, and 3 waits for a key. Digit sprite frames are the digit +
   * 27.
   */
  public final void drawStageClear(Graphics g)
  {
    switch (this.completeState)
    {
    case 0:
      if (this.waitFrames == 5) {
        fillColor(g, 0);
        // Places the player sprite for the tally screen and draws its first animation, with the
        // level number beside it.
        this.player.fixedX = 40960;
        this.player.fixedY = 61440;
        this.player.setAnimation(0);
        this.player.drawAtFixed(g, 0, 0);
        g.setColor(255, 204, 0);
        g.setFont(Font.getFont(0, 1, 16));
        g.drawString(" 关  卡 :" + (this.selectedLevel + 1), 100, 60, 33);
      }
      this.waitFrames -= 1;
      if (this.waitFrames <= 0) {
        // Lives digits combine as tens * 10 + units, so 4 and 7 give 47.
        this.livesTarget = (this.player.livesTens * 10 + this.player.livesUnits);
        this.scoreTens = 0;
        this.scoreUnits = 0;
        // Frame 37 is drawn at the left of the lives row at y 80, and frame 40 is later drawn the
        // same way for the score row at y 110.
        Game.digitSprites.drawFrame(g, 35, 80, 37, 0, 0);
        this.completeState = 1;
        this.waitFrames = 5;
      }break;
    case 1:
      // Carry: after 9 the units reset and the tens rise. With livesTarget 12 the frames show 0 to
      // 9, then 10, 11 and 12, and the score count starts after the frame showing 12.
      if (this.scoreUnits > 9) {
        this.scoreUnits = 0;
        this.scoreTens += 1;
      }
      g.setColor(0);
      // Blanks the digit area before the count is drawn again.
      g.fillRect(100, 70, 130, 100);
      Game.digitSprites.drawFrame(g, 120, 80, this.scoreUnits + 27, 0, 0);
      this.scoreUnits += 1;
      if (this.scoreTens != 0) {
        Game.digitSprites.drawFrame(g, 110, 80, this.scoreTens + 27, 0, 0);
      }
      // After drawing value v the units are already one ahead. The tally therefore ends on the
      // frame that shows livesTarget, and a target of 0 shows just 0.
      if (this.scoreTens * 10 + this.scoreUnits <= this.livesTarget) break;
      this.scoreUnits = 0;
      this.scoreTens = 0;
      this.scoreHundreds = 0;
      this.scoreTarget = (this.player.scoreHundreds * 100 + this.player.scoreTens * 10 + this.player.scoreUnits);
      Game.digitSprites.drawFrame(g, 35, 110, 40, 0, 0);
      this.completeState = 2;
      break;
    case 2:
      if (this.scoreUnits > 9) {
        this.scoreUnits = 0;
        this.scoreTens += 1;
      }
      g.setColor(0);
      g.fillRect(100, 105, 130, 120);
      Game.digitSprites.drawFrame(g, 120, 110, this.scoreUnits + 27, 0, 0);
      this.scoreUnits += 1;
      // Tens are drawn, and carried into hundreds, only once the count has passed 9. Reaching 100
      // turns tens 10 into tens 0 and hundreds 1.
      if ((this.scoreTens != 0) || (this.scoreHundreds != 0)) {
        if (this.scoreTens > 9) { this.scoreTens = 0;
          this.scoreHundreds += 1; }
        Game.digitSprites.drawFrame(g, 110, 110, this.scoreTens + 27, 0, 0);
      }
      if (this.scoreHundreds != 0) {
        Game.digitSprites.drawFrame(g, 100, 110, this.scoreHundreds + 27, 0, 0);
      }
      if (this.scoreHundreds * 100 + this.scoreTens * 10 + this.scoreUnits <= this.scoreTarget) break;
      // The excellent flag is cleared after it is shown, so the next level starts without it.
      if (Battle.excellent) {
        g.setColor(255, 255, 0);
        g.drawString(" 评 价 : 优秀 ", 90, 150, 33);
        Battle.excellent = false;
      }
      else {
        g.setColor(255, 255, 0);
        g.drawString(" 评 价 : 良好 ", 90, 150, 33);
      }
      this.completeState = 3;
      break;
    case 3:
      // The prompt is hidden on frames whose millisecond clock is a multiple of 5, which gives an
      // irregular blink.
      if (System.currentTimeMillis() % 5L != 0L) {
        g.setColor(255, 0, 0);
        g.drawString(" 按任意键继续 ", 90, 180, 33);
      } else {
        g.setColor(0);
        g.fillRect(0, 160, 176, 190);
      }if (this.waitFrames != 0) {
        this.waitFrames -= 1;
        clearKeyBuffer();
        return;
      }

      int key = popKey();
      // Any queued non-zero key continues, and the tally state is reset for the next level first.
      if (key != 0)
      {
        this.waitFrames = 5;
        this.completeState = 0;

        this.selectedLevel += 1;
        // Levels 1 to 8 are indices 0 to 7; past the last one the ending is chosen instead of
        // another load.
        if (this.selectedLevel <= 7) {
          this.loadStep = 0;

          this.screenState = 2;
          return;
        }
        // all levels done: rating 1 only if every level was rated excellent
        boolean allExcellent = true;
        for (int k = 1; k < 9; k++) {
          // Stops at the first level record whose byte 1 is 0.
          if (readRecord(k)[1] == 0) {
            allExcellent = false;
            break;
          }
        }

        this.screenState = 11;
        this.endPhase = 0;
        // The ending opens with a 10-frame banner and a full redraw.
        this.endTimer = 10;
        this.needRedraw = true;
        if (allExcellent) {
          this.rating = 1;
          return;
        }
        this.rating = 2;
      }
      break;
    }
  }

  public final void hideNotify()
  {
    this.needRedraw = true;
    // Leaving the screen during play parks the game in the main menu with the resume entry.
    // menuLastIndex 7 lets the window wrap onto entry 7, and {5, 6, 7, 0, 1} highlights it. The
    // level is kept, so choosing entry 7 returns to state 10.
    if (this.screenState == 10) {
      this.screenState = 4;
      this.menuLastIndex = 7;
      this.menuOrder[0] = 5;
      this.menuOrder[1] = 6;
      this.menuOrder[2] = 7;
      this.menuOrder[3] = 0;
      this.menuOrder[4] = 1;
    }
    // A sound that is still playing is stopped while the screen is hidden.
    if ((currentSound != -1) && 
      (sounds[currentSound].getState() == 0))
      sounds[currentSound].stop();
  }
}
