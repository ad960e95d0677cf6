/*
 * Runs the whole game on one background thread that repeats the same sequence every frame: copy
 * nextState into state, run that state's input or update handler, paint, then advance scrolling
 * and timers and pace the loop to about 50 ms. Handlers never switch screens directly. They write
 * nextState, which takes effect on the next frame, and the in-game sub-modes work the same way
 * through nextMode and prevMode. Level loading runs one step per frame in updateLoading so the
 * progress bar is drawn between steps. Images are released before a new set is loaded. Maps, event
 * lists and images come from resource files, and scores, names and option flags live in SaveData.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen states: 0 splash and startup loading, 1 title, 2 main menu, 3 help, 4 scores, 5 options,
 * 6 credits, 7 start choice, 8 level select, 10 level loading, 11 playing, 12 ending, 13 name
 * entry, 14 story scroll. State 9 has neither a handler nor any drawing.
 */
public final class GameCanvas extends InputCanvas
  implements Runnable
{
  /**
   * Set by hideNotify and cleared by showNotify; while it is set, processState runs no handler, so
   * input and game logic stop.
   */
  private boolean hidden;
  /**
   * Loop condition for run; once stopLoop clears it, run leaves its loop and calls shutdown.
   */
  private boolean running;
  private long lastFrameTime;
  /**
   * Milliseconds the last frame took, measured from lastFrameTime; used to work out how long to
   * wait.
   */
  private long frameDuration;
  /**
   * Set by processState on its first call while not hidden and never cleared in this class, so
   * after the first frame every pass paints and calls updateState.
   */
  private boolean frameReady;
  /**
   * Copied from nextState at the start of each frame; paint and updateState read it, handlers
   * write only nextState.
   */
  private int state;
  private int nextState;
  /**
   * Startup step counter for runIntro, 0 to 2, advanced once per frame while state is 0.
   */
  private int initStep;
  /**
   * Map scroll position in pixels, zero or negative; -scrollX is the distance travelled, which is
   * compared with maxScroll and with event positions.
   */
  private int scrollX;
  private int scrollSpeed;
  /**
   * Background tile offset, moved more slowly than scrollX to give a parallax effect.
   */
  private int bgOffset;
  /**
   * Cycles 0 to 9 once per frame; checks against 5 split it into two halves for blinking and
   * pulsing effects.
   */
  private int animTick;
  private boolean exitConfirmOpen;
  private boolean helpOpen;
  /**
   * Main menu cursor. It also records how the start screen was reached: 0 from a new game, 1 from
   * level select.
   */
  private int menuIndex;
  private int optionIndex;
  /**
   * Frame counter for the credits screen; it selects which of the two credit lists is shown.
   */
  private int creditsTimer;
  private int helpPage;
  /**
   * Choice on the start screen, 0 or 1. It picks the player sprite and is passed to player.reset.
   */
  private int startIndex;
  /**
   * Pixel height of the story text block; the scroll ends once the text has moved this far above
   * the top.
   */
  private int scrollTextHeight;
  private int scrollTextY;
  /**
   * Current step of updateLoading, 0 to 10.
   */
  private int subStep;
  /**
   * Width in pixels of the filled part of the loading bar, from 0 up to 150.
   */
  private int progressValue;
  /**
   * Current level, 0 to 7; levels 0, 2 and 5 are handled as training stages throughout.
   */
  private int levelIndex;
  /**
   * Remaining level time in milliseconds, shown as minutes and seconds by drawHud.
   */
  private int timeLeft;
  /**
   * Mode read by updateGame and drawGame this frame: 1 playing, 2 level intro, 3 course clear, 4
   * game over.
   */
  private int prevMode;
  /**
   * Mode requested for the next frame; updateGame copies it into prevMode first, so a change is
   * seen one frame later.
   */
  private int nextMode;
  private int pauseIndex;
  /**
   * Countdown used by the intro and course-clear modes; -1 in course clear means it is waiting for
   * a key.
   */
  private int modeTimer;
  /**
   * Three-character name being edited; the character at nameCharIndex blinks.
   */
  private StringBuffer nameBuffer;
  private int nameCharIndex;
  private String currentChar;
  private int charIndex;
  /**
   * High-score row whose name is being entered.
   */
  private int editRow;
  private LevelLayout tileMap;
  private int levelCursor;
  /**
   * One row per level event: [0] position in pixels, [1] 0 for an enemy and otherwise a pickup,
   * [2] kind, [6] 1-based row; the other fields are passed to the sprite.
   */
  private int[][] eventData;
  private int eventIndex;
  /**
   * Scroll distance at which the level ends: map pixel width minus screen width.
   */
  private int maxScroll;
  /**
   * Set while the pause band is shown; only the right soft key clears it in play.
   */
  public boolean pauseOverlay;
  public boolean menuOpen;
  public boolean scrolling;
  public GliderPlayer player;
  /**
   * Fixed pool of 20 enemy sprites reused round-robin through nextEnemySlot.
   */
  public GliderSprite[] enemies;
  public int enemyIndex;
  /**
   * Fixed pool of 15 pickups reused round-robin through nextPickupSlot.
   */
  public CoinSprite[] pickups;
  public int pickupIndex;
  public Image splashImage;
  public Image waitImage;
  public Image titleLogo;
  public Image menuBanner;
  public Image footerImage;
  public Image helpItem;
  public Image endingImage;
  public Image[] buttonImages;
  public Image[] tileImages;
  public Image bgImage;
  public Image[] menuSprites;
  public Image[] menuSpritesAlt;
  public Image[] enemySprites;
  public Image digitsImage;
  public Image timerDigits;
  public Image bulletImage;
  public Image lifeIcon;
  public Image speedIcon;
  public Image gaugeImage;
  public Image[] shotImages;
  public Image[] extraImages;
  public Image vanishImage;
  public Image crashImage;

  /**
   * Layout.init runs here, so screen sizes and fonts are set before start launches the loop and
   * before any paint.
   */
  public GameCanvas()
  {
    setFullScreenMode(true);
    Layout.init();
  }

  public final void keyPressed(int keyCode)
  {
    super.keyPressed(keyCode);
  }

  public final void keyReleased(int keyCode)
  {
    super.keyReleased(keyCode);
  }

  public final void start()
  {
    // running is set before the thread starts so the loop condition already holds when run begins.
    this.running = true;
    new Thread(this)
      .start();
  }

  private void stopLoop()
  {
    this.running = false;
  }

  /**
   * Stops the loop, stops music and writes SaveData before the app is destroyed, so settings are
   * kept on every exit path that reaches here.
   */
  private void shutdown()
  {
    stopLoop();
    MusicPlayer.getInstance().stop();
    SaveData.save();
    PocketGlider.instance.destroyApp(true);
  }

  public final void run()
  {
    try
    {
      // nextState also starts at 0, so the first frames run runIntro under the splash screen.
      this.state = 0;
      while (this.running)
      {
        // Copied here as well as in processState, so the value holds even while hidden skips
        // processState.
        this.state = this.nextState;
        processState();
        if (this.frameReady) {
          repaintNow();
          updateState();
          // Paces frames to 50 ms. A frame that took 30 ms waits 20 ms more, and one that took 50
          // ms or longer only yields. On the first pass lastFrameTime is still 0, so the
          // difference is large and the loop just yields.
          this.frameDuration = (System.currentTimeMillis() - this.lastFrameTime);
          if (this.frameDuration < 50L)
            synchronized (this) {
              // wait with a timeout needs the monitor of this, hence the synchronized block.
              wait(50L - this.frameDuration);
            }
          else
            Thread.yield();
          this.lastFrameTime = System.currentTimeMillis();
        }
      }
    } catch (Exception ex) {
      // Any exception from a handler or paint step ends the loop, and run still falls through to
      // shutdown.
      ex.printStackTrace();
    }
    shutdown();
  }

  public final void paint(Graphics graphics)
  {
    // Resets the clip to the whole screen before drawing. State 14 falls through into the empty
    // case 9, and state 9 draws nothing.
    graphics.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
    switch (this.state) {
    case 0:
      drawSplash(graphics);
      break;
    case 1:
      drawTitle(graphics);
      break;
    case 2:
      drawMenu(graphics);
      break;
    case 3:
      drawHelp(graphics);
      break;
    case 4:
      drawScores(graphics);
      break;
    case 5:
      drawOptions(graphics);
      break;
    case 6:
      drawCredits(graphics);
      break;
    case 7:
      drawStartMenu(graphics);
      break;
    case 8:
      drawLevelSelect(graphics);
      break;
    case 10:
      drawLoading(graphics);
      break;
    case 11:
      drawGame(graphics);
      break;
    case 12:
      drawEnding(graphics);
      break;
    case 13:
      drawNameEntry(graphics);
      break;
    case 14:
      drawScrollText(graphics);
    case 9:
    }
  }

  /**
   * Runs after painting, so scroll positions and timers changed here are first drawn on the next
   * frame.
   */
  private void updateState()
  {
    switch (this.state) {
    case 1:
    case 7:
      scrollStep();
      // Releases the menu images once the start screen has asked for a level load, so they are
      // gone before updateLoading starts loading level images.
      if (this.nextState == 10)
        releaseMenuImages();
      break;
    case 2:
    case 3:
    case 4:
    case 5:
    case 8:
      scrollStep();
      break;
    case 6:
      // Counts 1 to 143 and then wraps. drawCredits shows the first list while the value is 71 or
      // less, so each list stays up for about 72 frames, roughly 3.6 s at the 50 ms pace.
      if (this.creditsTimer > 142)
        this.creditsTimer = 0;
      this.creditsTimer += 1;
      scrollStep();
      break;
    case 11:
      // The clock runs only while updateGame reports scrolling, so pause, menus, intro and end
      // screens freeze it. It drops 70 per frame: level 0's 90000 lasts about 1286 scrolling
      // frames.
      if (this.scrolling) {
        if (this.timeLeft > 0)
          this.timeLeft -= 70;
        else
          this.timeLeft = 0;
        // Moves map and background by the player's speed instead of the fixed menu speed.
        scrollBackground();
      }
      break;
    default:
      break;
    }
    this.animTick += 1;
    if (this.animTick >= 10)
      this.animTick = 0;
  }

  private void runIntro()
  {
    // One step per frame, so the splash images from step 0 are on screen while step 1 does the
    // slower loading.
    switch (this.initStep) {
    case 0:
      loadSplashImages();
      break;
    case 1:
      SaveData.createStore();
      SaveData.load();
      // Title images come before loadMap(1) because that call builds the map from tileImages,
      // which loadMenuImages sets.
      loadTitleImages();
      resetScroll();
      loadMap(1);
      break;
    case 2:
      if (SaveData.isMusicEnabled())
        MusicPlayer.getInstance().play(0);
      // Hands over to the title screen; initStep keeps counting but runIntro is not called again
      // once state leaves 0.
      this.nextState = 1;
    }
    this.initStep += 1;
  }

  private void resetScroll() {
    // Menu backdrop speed of 3 pixels per frame; loadLevelData also multiplies event positions by
    // this value.
    this.scrollSpeed = 3;
    this.bgOffset = (this.scrollX = 0);
  }

  private void drawSplash(Graphics graphics) {
    graphics.setColor(16777215);
    graphics.fillRect(0, 0, Layout.screenWidth, Layout.screenHeight);
    // Anchor 3 centres each image on its point; the images sit centerY/2 above and below centerY,
    // so a centerY of 160 puts them at 80 and 240.
    graphics.drawImage(this.splashImage, Layout.centerX, Layout.centerY - (Layout.centerY >> 1), 3);
    graphics.drawImage(this.waitImage, Layout.centerX, Layout.centerY + (Layout.centerY >> 1), 3);
  }

  private void handleTitleInput() {
    // Any pressed key leaves the title screen and opens the main menu at its first entry.
    if (pollPressed() != 0) {
      this.menuIndex = 0;
      this.nextState = 2;
    }
  }

  private void drawTitle(Graphics graphics) {
    drawScene(graphics);
    graphics.drawImage(this.menuBanner, Layout.centerX, 7, 17);
    graphics.drawImage(this.footerImage, Layout.centerX, Layout.screenHeight - 30, 33);
    graphics.drawImage(this.titleLogo, Layout.centerX, Layout.screenHeight, 33);

    if (this.animTick <= 5) {
      graphics.setFont(Layout.smallFont);
      graphics.setColor(Layout.highlightColor);
      graphics.drawString(Layout.titleText, Layout.centerX, Layout.screenHeight - this.titleLogo.getHeight() - 1, 33);
    }
  }

  /**
   * Reads the main menu keys, or the exit confirmation while it is open.
   */
  private void handleMenuInput()
  {
    int keys = pollPressed();
    if (this.exitConfirmOpen) {
      // Left soft key confirms the exit by ending the loop, which leads to shutdown; right soft
      // key closes the box.
      if (isSoftKeyLeft(keys))
        stopLoop();
      if (isSoftKeyRight(keys)) {
        this.exitConfirmOpen = false;
        return;
      }
    } else {
      if (isDownKey(keys)) {
        this.menuIndex += 1;
        if (this.menuIndex > Layout.mainMenu.length - 1)
          this.menuIndex = 0;
        // Entry 1 (level select) is skipped until SaveData.progressFlag is set. With it clear,
        // down from 0 lands on 2, up from 2 lands on 0, and up from 0 wraps to the last entry.
        if ((this.menuIndex == 1) && (!SaveData.progressFlag))
          this.menuIndex += 1;
      }
      if (isUpKey(keys)) {
        this.menuIndex -= 1;
        if (this.menuIndex < 0)
          this.menuIndex = (Layout.mainMenu.length - 1);
        if ((this.menuIndex == 1) && (!SaveData.progressFlag))
          this.menuIndex -= 1;
      }

      // Each entry resets the cursor of the screen it opens; entry 6 opens the exit box without
      // changing state.
      if ((isSelectKey(keys)) || (isSoftKeyRight(keys)))
        switch (this.menuIndex) {
        case 0:
          this.startIndex = 0;
          this.nextState = 7;
          break;
        case 1:
          this.levelCursor = 0;
          this.nextState = 8;
          break;
        case 2:
          this.helpPage = 0;
          this.nextState = 3;
          break;
        case 3:
          this.nextState = 4;
          break;
        case 4:
          this.optionIndex = 0;
          this.nextState = 5;
          break;
        case 5:
          this.creditsTimer = 0;
          this.nextState = 6;
          break;
        case 6:
          this.exitConfirmOpen = true;
          break;
        }
    }
  }

  /**
   * Draws the backdrop, title and menu entries 26 px apart from y 75, with the selected one
   * pulsing. When the exit box is open, it is drawn over the list with yes and no buttons.
   */
  private void drawMenu(Graphics graphics)
  {
    drawScene(graphics);
    graphics.setFont(Layout.titleFont);
    drawOutlinedText(graphics, Layout.subtitle, Layout.centerX, 10, Layout.bgColor, Layout.textColor, 17);

    int y = 75;
    graphics.setFont(Layout.smallFont);
    graphics.setColor(Layout.highlightColor);
    int i = 0;
    // This loop draws every entry, then either breaks to draw the normal buttons or draws the exit
    // box and returns.
    while (true) { if (i < Layout.mainMenu.length) {
        if (i == this.menuIndex)
          drawSelectedItem(graphics, Layout.mainMenu[i], y);
        else {
          graphics.setColor(Layout.shadowColor);
          graphics.drawString(Layout.mainMenu[i], Layout.centerX, y, 17);
        }
      } else {
        if (!this.exitConfirmOpen)
          break;
        // Box four small-font lines tall, centred on centerY. The three fills, each inset by one
        // pixel, form a two-colour border around the inner panel.
        int boxHeight = Layout.smallFont.getHeight() << 2;
        graphics.setColor(0);
        graphics.fillRect(4, Layout.centerY - (boxHeight >> 1), Layout.screenWidth - 8, boxHeight);

        graphics.setColor(16777215);
        graphics.fillRect(5, Layout.centerY - (boxHeight >> 1) + 1, Layout.screenWidth - 10, boxHeight - 2);

        graphics.setColor(6643319);
        graphics.fillRect(6, Layout.centerY - (boxHeight >> 1) + 2, Layout.screenWidth - 12, boxHeight - 4);

        graphics.setColor(Layout.highlightColor);
        graphics.setFont(Layout.smallFont);
        graphics.drawString(Layout.exitText, Layout.centerX, Layout.centerY - 1, 33);
        graphics.drawString(Layout.exitHint, Layout.centerX, Layout.centerY + 1, 17);

        // Button images 8 and 2 are the yes and no labels, matching the left-confirm and
        // right-cancel keys in handleMenuInput.
        drawSideButtons(graphics, 8, 2);
        return; }
      y += 26;
      i++;
    }
    drawSideButtons(graphics, -1, 3);
  }

  /**
   * The number of options comes from SaveData.saveVersion; with a value of 2 the cursor cycles 0,
   * 1, 0.
   */
  private void handleOptionsInput() {
    int keys;
    if (isSoftKeyLeft(keys = pollPressed()))
      this.nextState = 2;
    if (isDownKey(keys)) {
      this.optionIndex += 1;
      if (this.optionIndex > SaveData.saveVersion - 1)
        this.optionIndex = 0;
    }
    if (isUpKey(keys)) {
      this.optionIndex -= 1;
      if (this.optionIndex < 0)
        this.optionIndex = (SaveData.saveVersion - 1);
    }

    if ((isSelectKey(keys)) || (isSoftKeyRight(keys))) {
      // Toggles the flag between 0 and 1. Music is reset first and replayed only if music
      // is now on, so the change is heard immediately.
      if (this.optionIndex == Layout.musicFlag) {
        MusicPlayer.getInstance().reset();
        if (SaveData.flags[Layout.musicFlag] == 1)
          SaveData.flags[Layout.musicFlag] = 0;
        else
          SaveData.flags[Layout.musicFlag] = 1;
        if (SaveData.isMusicEnabled())
          MusicPlayer.getInstance().play(0);
      } else if (this.optionIndex == Layout.vibrationFlag) {
        if (SaveData.flags[Layout.vibrationFlag] == 1)
          SaveData.flags[Layout.vibrationFlag] = 0;
        else
          SaveData.flags[Layout.vibrationFlag] = 1;
      }
      // Flags are written after every select press, even when the cursor is on neither flag.
      SaveData.saveFlags();
    }
  }

  private void drawOptions(Graphics graphics) {
    drawScene(graphics);
    graphics.setFont(Layout.titleFont);
    drawOutlinedText(graphics, Layout.mainMenu[4], Layout.centerX, 10, Layout.bgColor, Layout.textColor, 17);
    graphics.setFont(Layout.smallFont);
    int y = 120;
    // Each flag value, 0 or 1, indexes its label array directly, so the label shows the current
    // setting.
    for (int i = 0; i < SaveData.saveVersion; i++) {
      if (i == this.optionIndex) {
        if (i == Layout.musicFlag)
          drawSelectedItem(graphics, Layout.musicLabels[SaveData.flags[Layout.musicFlag]], y);
        else
          drawSelectedItem(graphics, Layout.vibrationLabels[SaveData.flags[Layout.vibrationFlag]], y);
      }
      else {
        graphics.setColor(Layout.shadowColor);
        if (i == Layout.musicFlag)
          graphics.drawString(Layout.musicLabels[SaveData.flags[Layout.musicFlag]], Layout.centerX, y, 17);
        else if (i == Layout.vibrationFlag) {
          graphics.drawString(Layout.vibrationLabels[SaveData.flags[Layout.vibrationFlag]], Layout.centerX, y, 17);
        }
      }
      y += 30;
    }
    drawSideButtons(graphics, 0, 3);
  }

  private void handleScoresInput() {
    if (isSoftKeyLeft(pollPressed()))
      this.nextState = 2;
  }

  /**
   * Lists rank, name and score for each saved entry in three columns at quarterWidth, centerX and
   * centerX plus quarterWidth, 26 px apart.
   */
  private void drawScores(Graphics graphics) {
    drawScene(graphics);
    graphics.setFont(Layout.titleFont);
    drawOutlinedText(graphics, Layout.mainMenu[3], Layout.centerX, 10, Layout.bgColor, Layout.textColor, 17);

    int y = 75;
    graphics.setFont(Layout.smallFont);
    graphics.setColor(Layout.highlightColor);
    for (int i = 0; i < SaveData.names.length; i++) {
      graphics.drawString(String.valueOf(i + 1), Layout.quarterWidth, y, 17);
      graphics.drawString(SaveData.names[i], Layout.centerX, y, 17);
      graphics.drawString(String.valueOf(SaveData.scores[i]), Layout.centerX + Layout.quarterWidth, y, 17);
      y += 26;
    }
    drawSideButtons(graphics, 0, -1);
  }

  private void handleCreditsInput() {
    if (isSoftKeyLeft(pollPressed()))
      this.nextState = 2;
  }

  private void drawCredits(Graphics graphics) {
    drawScene(graphics);
    graphics.setFont(Layout.titleFont);
    drawOutlinedText(graphics, Layout.mainMenu[5], Layout.centerX, 10, Layout.bgColor, Layout.textColor, 17);

    // creditsTimer is advanced in updateState; the switch point of 71 splits its 143-frame cycle
    // into halves.
    if (this.creditsTimer <= 71) {
      int y = 75;
      graphics.setFont(Layout.smallFont);
      graphics.setColor(Layout.highlightColor);
      for (int i = 0; i < Layout.creditsMenu.length; i++) {
        graphics.drawString(Layout.creditsMenu[i], Layout.centerX, y, 17);
        y += 15;
      }
    } else {
      int y = 75;
      graphics.setFont(Layout.smallFont);
      graphics.setColor(Layout.highlightColor);
      for (int i = 0; i < Layout.closingCredits.length; i++) {
        graphics.drawString(Layout.closingCredits[i], Layout.centerX, y, 17);
        y += 30;
      }
    }
    drawSideButtons(graphics, 0, -1);
  }

  /**
   * Alternates double and single spaces inside the tags every half animTick cycle, so the brackets
   * appear to pulse around the text.
   */
  private void drawCenteredLabel(Graphics graphics, String s, int y) {
    if (this.animTick < 5)
      drawOutlinedText(graphics, Layout.openTag + "  " + s + "  " + Layout.closeTag, Layout.centerX, y, 16777215, 0, 17);
    else
      drawOutlinedText(graphics, Layout.openTag + " " + s + " " + Layout.closeTag, Layout.centerX, y, 16777215, 0, 17);
  }

  private void handleHelpInput()
  {
    int keys;
    if (isSoftKeyLeft(keys = pollPressed()))
      this.nextState = 2;
    // Left and right page through helpTitles with wraparound at both ends.
    if (isLeftKey(keys)) {
      this.helpPage -= 1;
      if (this.helpPage < 0)
        this.helpPage = (Layout.helpTitles.length - 1);
    }
    if (isRightKey(keys)) {
      this.helpPage += 1;
      if (this.helpPage > Layout.helpTitles.length - 1)
        this.helpPage = 0;
    }
  }

  private void drawHelp(Graphics graphics)
  {
    drawScene(graphics);
    graphics.setFont(Layout.titleFont);
    drawOutlinedText(graphics, Layout.mainMenu[2], Layout.centerX, 1, Layout.bgColor, Layout.textColor, 17);

    int y = 75;
    graphics.setColor(Layout.highlightColor);
    graphics.setFont(Layout.smallFont);
    // The page title shows its position, such as (2/5), and is drawn at a fixed y of 75.
    drawCenteredLabel(graphics, Layout.helpTitles[this.helpPage] + "(" + (this.helpPage + 1) + "/" + Layout.helpTitles.length + ")", 75);

    y += 20;
    // Page index 3 has an illustration, so its text starts 18 px lower.
    if (this.helpPage == 3) {
      graphics.drawImage(this.helpItem, Layout.centerX, 95, 17);
      y += 18;
    }

    for (int i = 0; i < Layout.tutorialPages[this.helpPage].length; i++) {
      graphics.drawString(Layout.tutorialPages[this.helpPage][i], Layout.centerX, y, 17);
      y += 26;
    }
    drawSideButtons(graphics, 0, -1);
  }

  /**
   * Handles the two-way start choice. menuIndex tells where the player came from: 0 for a new
   * game, otherwise level select.
   */
  private void handleStartInput() {
    int keys;
    if (isSoftKeyLeft(keys = pollPressed())) {
      // Back returns to whichever screen opened this one.
      if (this.menuIndex == 0)
        this.nextState = 2;
      else {
        this.nextState = 8;
      }
    }
    // startIndex only takes values 0 and 1, so left and right both toggle between them.
    if (isRightKey(keys)) {
      this.startIndex += 1;
      if (this.startIndex > 1)
        this.startIndex = 0;
    }
    if (isLeftKey(keys)) {
      this.startIndex -= 1;
      if (this.startIndex < 0)
        this.startIndex = 1;
    }
    if ((isSelectKey(keys)) || (isSoftKeyRight(keys)))
      if (this.menuIndex == 0) {
        // A new game first shows the story. The text starts just below the screen, and its height
        // is the line count times the small font height.
        this.scrollTextY = Layout.screenHeight;
        this.scrollTextHeight = (Layout.smallFont.getHeight() * Layout.storyLines.length);
        this.nextState = 14;
      } else {
        // From level select the chosen level loads at once. Step 0 of updateLoading creates a
        // fresh player.
        this.levelIndex = this.levelCursor;
        this.subStep = 0;
        this.pauseOverlay = false;
        this.menuOpen = false;
        this.nextState = 10;
      }
  }

  /**
   * Shows the first frame of the two sprite sheets for the highlighted choice: a third of one
   * sheet and half of the other. The choice name sits between arrow tags.
   */
  private void drawStartMenu(Graphics graphics)
  {
    drawScene(graphics);
    graphics.setFont(Layout.titleFont);
    drawOutlinedText(graphics, Layout.selectTitle, Layout.centerX, 5, Layout.bgColor, Layout.textColor, 17);
    graphics.setFont(Layout.bodyFont);

    int x = 0;
    // The arrows move one pixel outward during the first half of each animTick cycle.
    if (this.animTick < 5) {
      x = 1;
    }
    if (this.startIndex == 0) {
      drawImageClipped(graphics, this.menuSprites[1], 0, 0, this.menuSprites[1].getWidth() / 3, this.menuSprites[1].getHeight(), Layout.centerX - this.menuSprites[1].getWidth() / 6, Layout.labelY - this.menuSprites[1].getHeight());

      drawImageClipped(graphics, this.menuSprites[0], 0, 0, this.menuSprites[0].getWidth() >> 1, this.menuSprites[0].getHeight(), Layout.centerX - (this.menuSprites[0].getWidth() >> 2) - 2, Layout.labelY - this.menuSprites[0].getHeight() - 9);
    }
    else
    {
      drawImageClipped(graphics, this.menuSpritesAlt[1], 0, 0, this.menuSpritesAlt[1].getWidth() / 3, this.menuSpritesAlt[1].getHeight(), Layout.centerX - this.menuSpritesAlt[1].getWidth() / 6, Layout.labelY - this.menuSpritesAlt[1].getHeight());

      drawImageClipped(graphics, this.menuSpritesAlt[0], 0, 0, this.menuSpritesAlt[0].getWidth() >> 1, this.menuSpritesAlt[0].getHeight(), Layout.centerX - (this.menuSpritesAlt[0].getWidth() >> 2), Layout.labelY - this.menuSpritesAlt[0].getHeight() - 7);
    }

    drawOutlinedText(graphics, Layout.difficultyNames[this.startIndex], Layout.centerX, Layout.labelY, 14352142, 4408629, 17);
    // Anchors 36 and 40 are bottom-left and bottom-right, so the tags sit outside the name on each
    // side.
    drawOutlinedText(graphics, Layout.closeTag, Layout.centerX + Layout.quarterWidth + x, Layout.labelY, 14352142, 4408629, 36);
    drawOutlinedText(graphics, Layout.openTag, Layout.centerX - Layout.quarterWidth - x, Layout.labelY, 14352142, 4408629, 40);

    drawSideButtons(graphics, 0, 3);
  }

  /**
   * Scrolls the story up one pixel per frame. A select or right soft key press skips it, and it
   * also ends once the text has fully left the top. With a 320 px screen and 200 px of text, it
   * ends after about 520 frames.
   */
  private void updateScrollText() {
    int keys;
    if (((isSelectKey(keys = pollPressed())) || (isSoftKeyRight(keys))) || (-this.scrollTextY > this.scrollTextHeight))
    {
      // The story always leads into level 0 with a fresh player, since subStep 0 creates one.
      this.levelIndex = 0;
      this.subStep = 0;
      this.pauseOverlay = false;
      this.menuOpen = false;
      this.nextState = 10;
    }
    this.scrollTextY -= 1;
  }

  private void drawScrollText(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, Layout.screenWidth, Layout.screenHeight);

    graphics.setColor(Layout.highlightColor);
    graphics.setFont(Layout.smallFont);
    int y = this.scrollTextY;
    for (int i = 0; i < Layout.storyLines.length; i++) {
      graphics.drawString(Layout.storyLines[i], Layout.centerX, y, 17);
      y += Layout.smallFont.getHeight();
    }

    // Black bands 20 px tall at top and bottom cover the text as it enters and leaves, and leave
    // room for the skip button.
    graphics.setColor(0);
    graphics.fillRect(0, 0, Layout.screenWidth, 20);
    graphics.fillRect(0, Layout.screenHeight - 20, Layout.screenWidth, 20);
    drawSideButtons(graphics, -1, 9);
  }

  /**
   * Sets the level time in milliseconds: 90000 is 1:30 on the HUD. It also rewinds eventIndex so
   * spawning starts from the first event. Any level outside 0 to 7 keeps the old time.
   */
  private void setTimeLimit()
  {
    this.eventIndex = 0;
    switch (this.levelIndex) {
    case 0:
      this.timeLeft = 90000;
      break;
    case 1:
      this.timeLeft = 150000;
      break;
    case 2:
      this.timeLeft = 150000;
      break;
    case 3:
      this.timeLeft = 180000;
      break;
    case 4:
      this.timeLeft = 210000;
      break;
    case 5:
      this.timeLeft = 180000;
      break;
    case 6:
      this.timeLeft = 210000;
      break;
    case 7:
      this.timeLeft = 240000;
    }
  }

  private void updateLoading()
  {
    // Music is stopped on every step; step 10 starts the level track.
    MusicPlayer.getInstance().reset();
    switch (this.subStep) {
    case 0:
      // Only a fresh start creates the player. nextStage and restartLevel start at step 1, so the
      // existing GliderPlayer and its score carry over.
      createPlayer();
      this.progressValue = 0;
      break;
    case 1:
    default:
      break;
    case 2:
      // Everything from the previous screen or level is released before loading, and the scroll is
      // reset to the start of the map.
      releaseLevelImages();
      releaseGameImages();
      releaseButtonImages();
      resetScroll();
      this.progressValue = 20;
      break;
    case 3:
      // The order matters. Game images (step 4) load before level images (step 5) because
      // loadLevelImages puts bulletImage into menuSprites. Level images load before the map (step
      // 7) because loadMap builds its tiles from tileImages.
      loadButtonImages();
      this.progressValue = 40;
      break;
    case 4:
      loadGameImages();
      this.progressValue = 60;
      break;
    case 5:
      loadLevelImages();
      this.progressValue = 75;
      break;
    case 6:
      setTimeLimit();
      this.progressValue = 90;
      break;
    case 7:
      // The map sets maxScroll. Event positions are scaled by scrollSpeed, which step 2 reset to
      // 3.
      loadMap(this.levelIndex);
      this.tileMap.arrange();
      loadLevelData();
      this.progressValue = 120;
      break;
    case 8:
      // Sprites are created after the map, and the player gets this level's sprite set from
      // menuSprites.
      this.player.setModeAndSprites(this.levelIndex, this.menuSprites);
      this.player.resetAll();
      createSprites();
      this.progressValue = 135;
      break;
    case 9:
      // Marks that a level has been reached, which unlocks level select in the main menu, and
      // raises the furthest level reached.
      SaveData.progressFlag = true;
      if (this.levelIndex > SaveData.progress)
        SaveData.progress = this.levelIndex;
      SaveData.saveSettings();
      break;

    case 10:
      // Enters play in the intro mode with a 40-frame countdown; the loading bar is full at 150
      // px.
      this.modeTimer = 40;
      this.progressValue = 150;
      this.pauseOverlay = false;
      this.menuOpen = false;
      this.nextState = 11;
      this.nextMode = 2;
      if (SaveData.isMusicEnabled()) {
        MusicPlayer.getInstance().play(1);
      }
    }

    // Keys pressed during loading are dropped. Each step then yields 100 ms after a garbage
    // collection, so the bar visibly advances.
    resetKeys();
    this.subStep += 1;
    try
    {
      System.gc();
      Thread.sleep(100L); } catch (Exception ex) {
    }
  }
  /**
   * White frame 8 px tall with a grey fill whose width is progressValue, inset one pixel.
   */
  private void drawLoading(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, Layout.screenWidth, Layout.screenHeight);

    graphics.setColor(16777215);
    graphics.drawString(Layout.loadingLabel, Layout.centerX, Layout.centerY - 1, 33);
    graphics.fillRect(8, Layout.centerY, Layout.screenWidth - 16, 8);

    graphics.setColor(8553090);
    graphics.fillRect(9, Layout.centerY + 1, this.progressValue, 6);
  }

  /**
   * Updates play for the current mode. It sets scrolling, which updateState uses to decide whether
   * the clock and map move this frame.
   */
  private void updateGame()
  {
    // Mode changes made during this frame only take effect on the next one.
    this.prevMode = this.nextMode;

    // While paused, only the right soft key is handled; it resumes and restarts the level music.
    if ((this.pauseOverlay) && (!this.menuOpen))
    {
      if (isSoftKeyRight(pollPressed())) {
        resetKeys();
        this.pauseOverlay = false;
        if (SaveData.isMusicEnabled()) {
          MusicPlayer.getInstance().play(1);
        }
      }
      this.scrolling = false;
      return;
    }

    // In-game menu with six entries: resume, help, music, vibration, main menu and exit. Help and
    // the exit box take over the keys while open.
    if (this.menuOpen) {
      this.pauseOverlay = false;
      int keys = pollPressed();
      if (this.helpOpen) {
        if (isSoftKeyLeft(keys))
          this.helpOpen = false;
        if (isLeftKey(keys)) {
          this.helpPage -= 1;
          if (this.helpPage < 0)
            this.helpPage = (Layout.helpTitles.length - 1);
        }
        if (isRightKey(keys)) {
          this.helpPage += 1;
          if (this.helpPage > Layout.helpTitles.length - 1)
            this.helpPage = 0;
        }
      }
      else if (this.exitConfirmOpen) {
        if (isSoftKeyLeft(keys))
          stopLoop();
        if (isSoftKeyRight(keys))
          this.exitConfirmOpen = false;
      }
      else {
        if (isDownKey(keys)) {
          this.pauseIndex += 1;
          if (this.pauseIndex > 5)
            this.pauseIndex = 0;
        }
        if (isUpKey(keys)) {
          this.pauseIndex -= 1;
          if (this.pauseIndex < 0)
            this.pauseIndex = 5;
        }

        if ((isSelectKey(keys)) || (isSoftKeyRight(keys)))
          switch (this.pauseIndex) {
          case 0:
            resetKeys();
            this.menuOpen = false;
            if (SaveData.isMusicEnabled()) {
              MusicPlayer.getInstance().play(1);
            }
            break;
          case 1:
            this.helpPage = 0;
            this.helpOpen = true;
            break;
          case 2:
            // Toggles the flag between 0 and 1 and saves it. Music is not restarted here; resume
            // does that if it is on.
            if (SaveData.flags[Layout.musicFlag] == 1)
              SaveData.flags[Layout.musicFlag] = 0;
            else
              SaveData.flags[Layout.musicFlag] = 1;
            SaveData.saveFlags();
            break;
          case 3:
            if (SaveData.flags[Layout.vibrationFlag] == 1)
              SaveData.flags[Layout.vibrationFlag] = 0;
            else
              SaveData.flags[Layout.vibrationFlag] = 1;
            SaveData.saveFlags();
            break;
          case 4:
            resetToMenu();
            break;
          case 5:
            this.exitConfirmOpen = true;
          }
      }
      this.scrolling = false;
      return;
    }
    if (this.prevMode == 1) {
      int keys;
      // Left soft key pauses and right soft key opens the menu; both stop music and clear pending
      // keys.
      if (isSoftKeyLeft(keys = pollPressedNow())) {
        resetKeys();
        this.pauseOverlay = true;
        MusicPlayer.getInstance().reset();
      }

      if (isSoftKeyRight(keys)) {
        resetKeys();
        this.exitConfirmOpen = false;
        this.helpOpen = false;
        this.pauseIndex = 0;
        MusicPlayer.getInstance().reset();
        this.menuOpen = true;
      }
      // Using a stored item needs a player that is not busy and still has lives. peekShot gives
      // the kind, and popShot removes it only after its effect runs.
      if ((isSelectKey(keys)) && (!this.player.isBusy()) && (this.player.lives > 0))
      {
        switch (this.player.peekShot()) {
        case 3:
          this.player.startShield();
          this.player.popShot();
          break;
        case 4:
          this.player.startStun();
          this.player.popShot();
          // Item 4 stuns and crashes every enemy in the pool at once, using crashImage.
          for (int i = 0; i < this.enemies.length; i++)
            this.enemies[i].crash(this.crashImage);
          break;
        case 5:
          this.player.startFlicker();
          // Jumps three screen widths ahead, clamped to the end of the map. For example, with a
          // width of 240, step is 720. If scrollX was -500 and maxScroll is 1000, it stops at
          // -1000, so step becomes 500 and score rises by 166.
          int step = Layout.screenWidth * 3;
          this.scrollX -= step;
          if (-this.scrollX > this.maxScroll) {
            step -= Math.abs(this.scrollX + this.maxScroll);
            this.scrollX = (-this.maxScroll);
          }
          this.player.score += step / 3;
          for (int j = 0; j < this.enemies.length; j++)
            this.enemies[j].translate(-step, 0);
          for (int j = 0; j < this.pickups.length; j++)
            this.pickups[j].translate(-step, 0);
          this.player.popShot();
          break;
        case 6:
          this.player.startBoost();
          this.player.popShot();
          break;
        // Item 8 falls through into the empty case 7, so kind 7 has no effect here.
        case 8:
          this.player.startFalling();
          this.player.popShot();
        case 7:
        }

      }

      // Up holds the jump and right starts it; releasing either resets its state each frame.
      if (isUpKey(keys))
        this.player.setJumpHeld();
      else {
        this.player.releaseJumpHeld();
      }
      if (isRightKey(keys))
        this.player.startJump();
      else {
        this.player.resetJump();
      }

      this.player.update();
      // Normally each sprite moves at the player's speed plus its own. While boosted, enemies only
      // shift left by the player's speed, and pickups animate only once collected, so their vanish
      // effect still plays.
      if (!this.player.boosted) {
        for (int i = 0; i < this.enemies.length; i++) {
          this.enemies[i].speed = (this.player.speed + this.enemies[i].ownSpeed);
          this.enemies[i].update();
        }
        for (int i = 0; i < this.pickups.length; i++) {
          this.pickups[i].speed = (this.player.speed + this.pickups[i].ownSpeed);
          this.pickups[i].update();
        }
      } else {
        for (int i = 0; i < this.enemies.length; i++) {
          this.enemies[i].translate(-this.player.speed, 0);
        }
        for (int i = 0; i < this.pickups.length; i++) {
          if (this.pickups[i].collected) {
            this.pickups[i].update();
          }
          this.pickups[i].translate(-this.player.speed, 0);
        }
      }

      // One point on each frame where scrollX is a multiple of 3; at a speed of 1 that is every
      // third frame.
      if (this.scrollX % 3 == 0)
        this.player.score += 1;
      // A player who has landed ends the run in game over.
      if (this.player.landed)
        this.nextMode = 4;
      else if ((-this.scrollX > this.maxScroll) && (this.player.lives > 0)) {
        this.player.clearFlags();
        this.player.resetJump();
        this.nextMode = 3;
        // Training levels show a 40-frame clear message before waiting for a key; other levels
        // wait at once (modeTimer -1).
        if ((this.levelIndex == 0) || (this.levelIndex == 2) || (this.levelIndex == 5))
        {
          this.modeTimer = 40;
        }
        else {
          this.modeTimer = -1;
        }
        // Set one speed step short of the end, because updateState still subtracts the speed this
        // frame, which leaves scrollX exactly at -maxScroll.
        this.scrollX = (-this.maxScroll + this.player.speed);
      } else {
        // Collisions and spawning only run while still flying. Running out of time also leads to
        // game over.
        updateEnemies();
        spawnEvents();
        if (this.timeLeft <= 0)
          this.nextMode = 4;
      }
      this.scrolling = true;
      return;
    }

    // Level intro: counts modeTimer down from 40, 41 frames in all, then starts play. Pause and
    // menu keys still work.
    if (this.prevMode == 2)
    {
      int keys;
      if (isSoftKeyLeft(keys = pollPressedNow())) {
        resetKeys();
        this.pauseOverlay = true;
        MusicPlayer.getInstance().reset();
      }

      if (isSoftKeyRight(keys)) {
        resetKeys();
        this.exitConfirmOpen = false;
        this.helpOpen = false;
        this.pauseIndex = 0;
        MusicPlayer.getInstance().reset();
        this.menuOpen = true;
      }

      if (this.modeTimer <= 0) {
        this.nextMode = 1;
        resetKeys();
      }

      this.modeTimer -= 1;
      this.scrolling = false;
      return;
    }
    if (this.prevMode == 3) {
      // On course clear the player drifts 2 px right per frame, and climbs while tilt is above 2,
      // until its bottom reaches two units above footerY.
      if (this.player.y + this.player.frameHeight < Layout.footerY - (Layout.unit << 1))
      {
        this.player.update();
        if (this.player.tilt > 2)
          this.player.translate(2, -(this.player.tilt - 2));
        else
          this.player.translate(2, 0);
      }
      // Once the countdown has run out, the right soft key continues to the next level.
      if (this.modeTimer < 0) {
        if (isSoftKeyRight(pollPressed()))
          nextStage();
      }
      else {
        this.modeTimer -= 1; } this.scrolling = false;
      return;
    }

    if (this.prevMode == 4) {
      int keys;
      // On game over, left restarts the same level and right ends the run through the high-score
      // check.
      if (isSoftKeyLeft(keys = pollPressed()))
        restartLevel();
      if (isSoftKeyRight(keys))
        checkHighScore();
      this.scrolling = false;
    }
  }

  private void drawGame(Graphics graphics)
  {
    // Drawn only while play is still the requested state. checkHighScore and resetToMenu release
    // the player and images before switching away, and this frame would otherwise draw with them.
    if (this.nextState == 11) {
      drawBackground(graphics);

      for (int i = 0; i < this.enemies.length; i++)
        this.enemies[i].paint(graphics);
      for (int i = 0; i < this.pickups.length; i++) {
        this.pickups[i].paint(graphics);
      }
      this.player.paint(graphics);
      drawHud(graphics);
      // Draw order is scene, sprites and HUD first, then one overlay: pause band, in-game menu
      // (help, exit box or list) or the banner for the current mode.
      if (this.pauseOverlay) {
        int bandHeight = Layout.titleFont.getHeight() + 10;
        graphics.setColor(0);
        graphics.fillRect(0, Layout.centerY - (bandHeight >> 1), Layout.screenWidth, bandHeight);

        graphics.setFont(Layout.titleFont);
        graphics.setColor(16777215);
        graphics.drawString(Layout.pausedLabel, Layout.centerX, Layout.centerY - (Layout.titleFont.getHeight() >> 1), 17);

        drawSideButtons(graphics, -1, 7);
        return;
      }
      if (this.menuOpen)
      {
        if (this.helpOpen)
        {
          graphics.setColor(0);
          graphics.fillRect(-2, 0, Layout.screenWidth + 4, Layout.screenHeight);

          graphics.setColor(16777215);
          graphics.fillRect(-1, 1, Layout.screenWidth + 2, Layout.screenHeight - 2);

          graphics.setColor(6643319);
          graphics.fillRect(0, 2, Layout.screenWidth, Layout.screenHeight - 4);

          graphics.setFont(Layout.titleFont);
          drawOutlinedText(graphics, Layout.mainMenu[2], Layout.centerX, 1, Layout.bgColor, Layout.textColor, 17);

          int y = 75;
          graphics.setColor(Layout.highlightColor);
          graphics.setFont(Layout.smallFont);
          drawCenteredLabel(graphics, Layout.helpTitles[this.helpPage] + "(" + (this.helpPage + 1) + "/" + Layout.helpTitles.length + ")", 75);

          y += 20;
          if (this.helpPage >= 3) {
            graphics.drawImage(this.helpItem, Layout.centerX, 95, 17);
            y += 18;
          }

          for (int i = 0; i < Layout.tutorialPages[this.helpPage].length; i++) {
            graphics.drawString(Layout.tutorialPages[this.helpPage][i], Layout.centerX, y, 17);
            y += 26;
          }
          drawSideButtons(graphics, 0, -1);
          return;
        }
        if (this.exitConfirmOpen) {
          int boxHeight = Layout.smallFont.getHeight() << 2;
          graphics.setColor(0);
          graphics.fillRect(4, Layout.centerY - (boxHeight >> 1), Layout.screenWidth - 8, boxHeight);

          graphics.setColor(16777215);
          graphics.fillRect(5, Layout.centerY - (boxHeight >> 1) + 1, Layout.screenWidth - 10, boxHeight - 2);

          graphics.setColor(6643319);
          graphics.fillRect(6, Layout.centerY - (boxHeight >> 1) + 2, Layout.screenWidth - 12, boxHeight - 4);

          graphics.setColor(Layout.highlightColor);
          graphics.setFont(Layout.smallFont);
          graphics.drawString(Layout.exitText, Layout.centerX, Layout.centerY - 1, 33);
          graphics.drawString(Layout.exitHint, Layout.centerX, Layout.centerY + 1, 17);

          drawSideButtons(graphics, 8, 2);
          return;
        }
        // In-game menu panel 180 px tall from y 75, drawn with the same three-fill border as the
        // exit box; entries start at y 100, 24 px apart.
        graphics.setColor(0);
        graphics.fillRect(-2, 75, Layout.screenWidth + 4, 180);

        graphics.setColor(16777215);
        graphics.fillRect(-1, 76, Layout.screenWidth + 2, 178);

        graphics.setColor(6643319);
        graphics.fillRect(0, 77, Layout.screenWidth, 176);

        graphics.setFont(Layout.smallFont);
        int y = 100;
        String label = null;
        for (int i = 0; i <= 5; i++) {
          switch (i) {
          case 0:
            label = Layout.resumeLabel;
            break;
          case 1:
            label = Layout.mainMenu[2];
            break;
          case 2:
            label = Layout.musicLabels[SaveData.flags[Layout.musicFlag]];
            break;
          case 3:
            label = Layout.vibrationLabels[SaveData.flags[Layout.vibrationFlag]];
            break;
          case 4:
            label = Layout.mainMenuLabel;
            break;
          case 5:
            label = Layout.mainMenu[6];
          }

          if (i == this.pauseIndex)
            drawSelectedItem(graphics, label, y);
          else {
            graphics.setColor(Layout.shadowColor);
            graphics.drawString(label, Layout.centerX, y, 17);
          }
          y += 24;
        }
        drawSideButtons(graphics, -1, 3);
        return;
      }if (this.prevMode == 1) {
        drawSideButtons(graphics, 5, 4);
        return;
      }if (this.prevMode == 2) {
        graphics.setFont(Layout.titleFont);
        // For the first 20 of the intro's 40 frames the level name shows, then the play label.
        if (this.modeTimer < 20) {
          drawOutlinedText(graphics, Layout.playLabel, Layout.centerX, Layout.centerY - (Layout.titleFont.getHeight() >> 1), 16777215, Layout.textColor, 17);
        }
        else {
          drawOutlinedText(graphics, Layout.levelNames[this.levelIndex], Layout.centerX, Layout.centerY - (Layout.titleFont.getHeight() >> 1), 16777215, Layout.textColor, 17);
        }

        drawSideButtons(graphics, 5, 4);
        return;
      }if (this.prevMode == 3) {
        graphics.setFont(Layout.titleFont);
        if (this.modeTimer < 0)
        {
          // Anchors 33 and 17 put the clear text just above centerY and the hint just below it.
          if ((this.levelIndex == 0) || (this.levelIndex == 2) || (this.levelIndex == 5)) {
            drawOutlinedText(graphics, Layout.trainingClearText, Layout.centerX, Layout.centerY, 16777215, Layout.textColor, 33);

            drawOutlinedText(graphics, Layout.continueHint, Layout.centerX, Layout.centerY, 16777215, Layout.textColor, 17);
          }
          else {
            drawOutlinedText(graphics, Layout.courseClearText, Layout.centerX, Layout.centerY - (Layout.titleFont.getHeight() >> 1), 16777215, Layout.textColor, 17);
          }

          drawSideButtons(graphics, -1, 3);
          return;
        }
        // While the countdown is still running, training levels show the plain course-clear text
        // too.
        drawOutlinedText(graphics, Layout.courseClearText, Layout.centerX, Layout.centerY - (Layout.titleFont.getHeight() >> 1), 16777215, Layout.textColor, 17);

        drawSideButtons(graphics, -1, 3);
        return;
      }if (this.prevMode == 4) {
        graphics.setFont(Layout.titleFont);
        drawOutlinedText(graphics, Layout.gameOverText, Layout.centerX, Layout.centerY - (Layout.titleFont.getHeight() >> 1), 16777215, Layout.textColor, 17);

        // Button images 6 and 1 are restart and menu, matching left and right soft keys in mode 4.
        drawSideButtons(graphics, 6, 1);
        return;
      }
    }
  }

  /**
   * Inserts the score above the first saved score it beats and shifts lower entries down, dropping
   * the last. For example, [500, 300, 100] with 350 becomes [500, 350, 300]. A tied score does not
   * beat the entry it ties.
   */
  private void checkHighScore() {
    boolean found = false;
    for (int i = 0; i < SaveData.scores.length; i++) {
      if (this.player.score > SaveData.scores[i]) {
        for (int j = SaveData.scores.length - 1; j > i; j--) {
          SaveData.names[j] = SaveData.names[(j - 1)];
          SaveData.scores[j] = SaveData.scores[(j - 1)];
        }
        SaveData.names[i] = "";
        SaveData.scores[i] = this.player.score;
        found = true;
        SaveData.saveNames();
        this.editRow = i;

        this.nameCharIndex = 0;
        this.charIndex = 0;
        // The name starts as the first alphabet letter followed by two separators, giving three
        // editable positions.
        this.nameBuffer = new StringBuffer();
        this.nameBuffer.append(Layout.alphabet[0]);
        this.currentChar = Layout.alphabet[0];
        this.nameBuffer.append(Layout.separator);
        this.nameBuffer.append(Layout.separator);
        break;
      }
    }
    // A new record goes to name entry with the level released; otherwise the run returns straight
    // to the main menu.
    if (found) {
      releaseGameImages();
      releaseLevelImages();
      releaseLevel();
      this.nextState = 13;
    } else {
      resetToMenu();
    }
    resetKeys();
  }

  /**
   * Up and down step through Layout.alphabet with wraparound and write the letter at the cursor.
   * Select fixes it and moves on. charIndex is not reset, so each new position starts on the
   * previous letter.
   */
  private void handleNameEntry() {
    int keys;
    if (isUpKey(keys = pollPressed())) {
      this.charIndex -= 1;
      if (this.charIndex < 0)
        this.charIndex = (Layout.alphabet.length - 1);
      this.nameBuffer.setCharAt(this.nameCharIndex, Layout.alphabet[this.charIndex].toCharArray()[0]);
      this.currentChar = Layout.alphabet[this.charIndex];
    }
    if (isDownKey(keys)) {
      this.charIndex += 1;
      if (this.charIndex > Layout.alphabet.length - 1)
        this.charIndex = 0;
      this.nameBuffer.setCharAt(this.nameCharIndex, Layout.alphabet[this.charIndex].toCharArray()[0]);
      this.currentChar = Layout.alphabet[this.charIndex];
    }
    if ((isSelectKey(keys)) || (isSoftKeyRight(keys))) {
      this.nameBuffer.setCharAt(this.nameCharIndex, Layout.alphabet[this.charIndex].toCharArray()[0]);
      this.nameCharIndex += 1;
      // After the third letter the name is saved into the row made by checkHighScore, and the game
      // returns to the menu.
      if (this.nameCharIndex > 2) {
        SaveData.names[this.editRow] = this.nameBuffer.toString();
        SaveData.saveNames();
        resetToMenu();
        return;
      }
    }
    // Blink the cursor position between the chosen letter and the separator
    if (this.animTick % 5 == 0) {
      if (String.valueOf(this.nameBuffer.charAt(this.nameCharIndex)).equals(Layout.separator))
        this.nameBuffer.setCharAt(this.nameCharIndex, this.currentChar.toCharArray()[0]);
      else
        this.nameBuffer.setCharAt(this.nameCharIndex, Layout.separator.toCharArray()[0]);
    }
  }

  /**
   * Same table as the score screen, with the edited row taken from nameBuffer so its blinking
   * letter shows.
   */
  private void drawNameEntry(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, Layout.screenWidth, Layout.screenHeight);
    graphics.setFont(Layout.titleFont);
    drawOutlinedText(graphics, Layout.mainMenu[3], Layout.centerX, 1, Layout.bgColor, Layout.textColor, 17);

    // Rows start one title-font height plus one unit from the top; computeLineSpacing spreads the
    // rows over the height down to just above the bottom margin.
    int y = Layout.screenHeight - (Layout.titleFont.getHeight() + Layout.unit + Layout.unit);
    int rowStep = Layout.titleFont.getHeight() + Layout.unit;
    int spacing = computeLineSpacing(Layout.smallFont, Layout.mainMenu.length, y);
    graphics.setFont(Layout.smallFont);
    graphics.setColor(Layout.highlightColor);
    for (int i = 0; i < SaveData.names.length; i++) {
      graphics.drawString(String.valueOf(i + 1), Layout.quarterWidth, rowStep, 17);
      if (this.editRow == i)
        graphics.drawString(this.nameBuffer.toString(), Layout.centerX, rowStep, 17);
      else {
        graphics.drawString(SaveData.names[i], Layout.centerX, rowStep, 17);
      }
      graphics.drawString(String.valueOf(SaveData.scores[i]), Layout.centerX + Layout.quarterWidth, rowStep, 17);

      rowStep += spacing;
    }

    drawSideButtons(graphics, -1, 3);
  }

  /**
   * Shown after the last level: game images are freed and only the ending picture is loaded.
   */
  private void showEnding()
  {
    releaseGameImages();
    releaseLevelImages();
    loadEndingImage();
    this.nextState = 12;
  }

  private void handleEndingInput() {
    if (isSoftKeyRight(pollPressed()))
      checkHighScore();
  }

  private void drawEnding(Graphics graphics) {
    if (this.nextState == 12) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, Layout.screenWidth, Layout.screenHeight);
      graphics.drawImage(this.endingImage, 0, Layout.rowSpacing, 20);
      graphics.setFont(Layout.bodyFont);
      drawOutlinedText(graphics, Layout.endingText, Layout.centerX, Layout.screenHeight - Layout.unit, 16777215, Layout.textColor, 33);
      drawSideButtons(graphics, -1, 3);
    }
  }

  /**
   * Runs only while the player is alive and airborne. Hit, shield, flicker and boost each make the
   * player immune to the map and to enemies, but pickups can still be collected.
   */
  private void updateEnemies()
  {
    if ((this.player.lives > 0) && (!this.player.landed)) {
      if ((!this.player.hit) && (!this.player.shielded) && (!this.player.flickering) && (!this.player.boosted))
      {
        if (this.player.collidesWithMap(this.tileMap)) {
          this.player.loseLife();
        }
        for (int i = 0; i < this.enemies.length; i++) {
          // Each overlapping visible enemy calls loseLife separately within this frame.
          if ((this.player.collidesWith(this.enemies[i])) && (this.enemies[i].visible))
          {
            this.player.loseLife();
          }
        }
      }

      for (int i = 0; i < this.pickups.length; i++) {
        if ((!this.pickups[i].collected) && (this.player.collidesWith(this.pickups[i])) && (this.pickups[i].visible))
        {
          // Kind 1 adds a life, 2 adds 10 points, 3 to 8 store an item for later use with select,
          // and 9 hurts the player. Each collected pickup then plays its vanish effect.
          switch (this.pickups[i].kind) {
          case 1:
            this.player.addLife();
            break;
          case 2:
            this.player.score += 10;
            break;
          case 3:
          case 4:
          case 5:
          case 6:
          case 7:
          case 8:
            this.player.addShot(this.pickups[i].kind);
            break;
          case 9:
            this.player.startHurt();
          }

          this.pickups[i].vanish(this.vanishImage);
        }
      }
    }
  }

  /**
   * Eight levels, 0 to 7; moving past the last shows the ending instead of loading.
   */
  private void nextStage() {
    this.levelIndex += 1;
    if (this.levelIndex > 7) {
      showEnding();
    } else {
      this.subStep = 1;
      this.progressValue = 0;
      this.nextState = 10;
    }
  }

  /**
   * Resets the existing player with the current choice and reloads the same level.
   */
  private void restartLevel()
  {
    this.player.reset(this.startIndex);
    this.subStep = 1;
    this.progressValue = 0;
    this.nextState = 10;
  }

  /**
   * Frees all level data, reloads the menu images and backdrop map, clears the in-game mode to 0,
   * and returns to the first main menu entry with menu music.
   */
  private void resetToMenu()
  {
    releaseButtonImages();
    releaseGameImages();
    releaseLevelImages();
    releaseLevel();
    loadMenuImages();
    loadMap(1);
    this.exitConfirmOpen = false;
    this.nextMode = (this.prevMode = 0);
    this.menuIndex = 0;
    this.nextState = 2;
    if (SaveData.isMusicEnabled())
      MusicPlayer.getInstance().play(0);
  }

  private void handleLevelSelectInput()
  {
    int keys;
    if (isSoftKeyLeft(keys = pollPressed()))
      this.nextState = 2;
    // The cursor wraps within 0 to SaveData.progress, so only reached levels can be chosen.
    if (isUpKey(keys)) {
      this.levelCursor -= 1;
      if (this.levelCursor < 0)
        this.levelCursor = SaveData.progress;
    }
    if (isDownKey(keys)) {
      this.levelCursor += 1;
      if (this.levelCursor > SaveData.progress)
        this.levelCursor = 0;
    }
    // Goes through the start choice; menuIndex is still 1 here, so that screen loads this level
    // instead of showing the story.
    if ((isSelectKey(keys)) || (isSoftKeyRight(keys))) {
      this.startIndex = 0;
      this.nextState = 7;
    }
  }

  private void drawLevelSelect(Graphics graphics) {
    drawScene(graphics);
    graphics.setFont(Layout.titleFont);
    drawOutlinedText(graphics, Layout.mainMenu[1], Layout.centerX, 10, Layout.bgColor, Layout.textColor, 17);

    int y = 75;
    graphics.setFont(Layout.smallFont);
    graphics.setColor(Layout.highlightColor);
    for (int i = 0; i <= SaveData.progress; i++) {
      if (i == this.levelCursor)
        drawSelectedItem(graphics, Layout.levelNames[i], y);
      else {
        graphics.setColor(Layout.shadowColor);
        graphics.drawString(Layout.levelNames[i], Layout.centerX, y, 17);
      }
      y += 22;
    }
    drawSideButtons(graphics, 0, 3);
  }

  private void loadLevelData() {
    String path = null;
    switch (this.levelIndex) {
    case 0:
      path = "/training1.txt";
      break;
    case 1:
      path = "/Dark Forest.txt";
      break;
    case 2:
      path = "/training2.txt";
      break;
    case 3:
      path = "/Fire Song.txt";
      break;
    case 4:
      path = "/Silk Road.txt";
      break;
    case 5:
      path = "/training3.txt";
      break;
    case 6:
      path = "/Mecca City.txt";
      break;
    case 7:
      path = "/Water World.txt";
    }

    // The first line holds the number of lines; each further line is a '|'-separated event record
    String[] tmp = readLines(path, 1, 0);
    String[] levelInfo = readLines(path, Integer.parseInt(tmp[0]), 0);
    // tmp[0] counts the header line too, so a value of 21 gives 20 event rows.
    this.eventData = new int[levelInfo.length - 1][8];
    for (int i = 0; i < this.eventData.length; i++) {
      // The first seven fields end at a '|', and the rest of the line is the eighth.
      // "120|0|11|2|0|0|3|1" gives position 120, scaled to 360 below.
      for (int j = 0; j < this.eventData[i].length - 1; j++) {
        int index = levelInfo[(i + 1)].indexOf("|");
        this.eventData[i][j] = Integer.parseInt(levelInfo[(i + 1)].substring(0, index));
        levelInfo[(i + 1)] = levelInfo[(i + 1)].substring(index + 1);
      }
      this.eventData[i][(this.eventData[i].length - 1)] = Integer.parseInt(levelInfo[(i + 1)]);
      // Positions in the file are in scroll steps; multiplying by scrollSpeed turns them into
      // pixels comparable with -scrollX.
      this.eventData[i][0] *= this.scrollSpeed;
    }
  }

  /**
   * Spawns every event whose position has been reached. It assumes eventData is ordered by
   * position, since it only moves forward through it.
   */
  private void spawnEvents() {
    if (this.eventIndex >= this.eventData.length)
      return;
    for (int x = -this.scrollX; this.eventData[this.eventIndex][0] <= x; ) {
      // Events more than one screen width behind are skipped without spawning, which is what
      // happens to events passed by the forward jump item.
      if (x - this.eventData[this.eventIndex][0] < Layout.screenWidth) {
        if (this.eventData[this.eventIndex][1] == 0) {
          int slot = nextEnemySlot();
          // The last digit of the kind picks the enemy sheet: kind 11 uses sheet 0 and kind 14
          // uses sheet 3, which needs the level's four-sheet set.
          int sheet = this.eventData[this.eventIndex][2] % 10 - 1;
          // The x position keeps the event's offset relative to the scroll. With a 240 px screen,
          // an event at 360 spawned at distance 365 appears at x 265, 25 px past the right edge.
          this.enemies[slot].setup(this.enemySprites[sheet], this.eventData[this.eventIndex][2], this.eventData[this.eventIndex][3], this.eventData[this.eventIndex][4], this.eventData[this.eventIndex][0] + Layout.screenWidth - x + 30, rowY(this.eventData[this.eventIndex][6] - 1), this.eventData[this.eventIndex][7]);
        }
        else
        {
          int slot = nextPickupSlot();
          // Kinds 1 and 2 (life and points) use shotImages[1]; all other pickups use
          // shotImages[0].
          if (this.eventData[this.eventIndex][2] <= 2)
            this.pickups[slot].spawn(this.shotImages[1], this.eventData[this.eventIndex][2], this.eventData[this.eventIndex][3], this.eventData[this.eventIndex][4], this.eventData[this.eventIndex][0] + Layout.screenWidth - x + 30, rowY(this.eventData[this.eventIndex][6] - 1), this.eventData[this.eventIndex][7]);
          else {
            this.pickups[slot].spawn(this.shotImages[0], this.eventData[this.eventIndex][2], this.eventData[this.eventIndex][3], this.eventData[this.eventIndex][4], this.eventData[this.eventIndex][0] + Layout.screenWidth - x + 30, rowY(this.eventData[this.eventIndex][6] - 1), this.eventData[this.eventIndex][7]);
          }
        }
      }

      this.eventIndex += 1; if (this.eventIndex >= this.eventData.length)
        return;
    }
  }

  /**
   * Converts a 0-based row to a y position, one unit per row below the top bar.
   */
  private static int rowY(int row) {
    return Layout.rowSpacing + row * Layout.unit;
  }

  private void createPlayer()
  {
    this.player = new GliderPlayer();
    this.player.reset(this.startIndex);
  }

  /**
   * Fresh, hidden pools for the level; both slot counters start at 0.
   */
  private void createSprites() {
    this.enemies = new GliderSprite[20];
    for (int i = 0; i < this.enemies.length; i++) {
      this.enemies[i] = new GliderSprite();
      this.enemies[i].visible = false;
    }
    this.enemyIndex = 0;
    this.pickups = new CoinSprite[15];
    for (int i = 0; i < this.pickups.length; i++) {
      this.pickups[i] = new CoinSprite();
      this.pickups[i].visible = false;
    }
    this.pickupIndex = 0;
  }

  private void releaseLevel() {
    this.player = null;
    if (this.enemies != null) {
      for (int i = 0; i < this.enemies.length; i++) {
        this.enemies[i] = null;
      }
      this.enemies = null;
    }
    if (this.pickups != null) {
      for (int i = 0; i < this.pickups.length; i++) {
        this.pickups[i] = null;
      }
      this.pickups = null;
    }
  }

  /**
   * Advances before returning, so the first spawn uses slot 1. When the pool wraps, the oldest
   * sprite is reused even if still visible.
   */
  private int nextEnemySlot() {
    this.enemyIndex += 1;
    if (this.enemyIndex >= this.enemies.length)
      this.enemyIndex = 0;
    return this.enemyIndex;
  }

  private int nextPickupSlot() {
    this.pickupIndex += 1;
    if (this.pickupIndex >= this.pickups.length)
      this.pickupIndex = 0;
    return this.pickupIndex;
  }

  /**
   * Menu scrolling: the map moves scrollSpeed pixels per frame and the background one pixel.
   */
  private void scrollStep()
  {
    this.scrollX -= this.scrollSpeed;
    this.bgOffset -= 1;
  }

  /**
   * In play the background moves at half the player's speed; the shift by one halves and rounds
   * down.
   */
  private void scrollBackground() {
    this.scrollX -= this.player.speed;
    this.bgOffset -= (this.player.speed >> 1);
  }

  private void drawHud(Graphics graphics)
  {
    int score = this.player.score;

    // The digit strip is split into 9 equal glyphs.
    int digitW = this.digitsImage.getWidth() / 9;

    // The first third of gaugeImage is drawn left of the score and the last third left of the best
    // score, each as tall as the digit strip.
    drawImageClipped(graphics, this.gaugeImage, 0, 0, this.gaugeImage.getWidth() / 3, this.digitsImage.getHeight(), 1, 1);

    int x = 1 + (this.gaugeImage.getWidth() / 3 + 2);

    int place = 100000;
    // Six glyph slots are drawn from the 100000 place down. The first five take digits from the
    // hundred-thousands to the tens place, and the sixth always shows glyph 0. For example, score
    // 1234 is drawn as 00123 followed by 0. Each pass subtracts the drawn digit so the next place
    // sees only the remainder.
    for (int d = 0; d < 6; place /= 10) {
      int digit = score / place;
      if (d < 5)
        drawImageClipped(graphics, this.digitsImage, digitW * digit, 0, digitW, this.digitsImage.getHeight(), x, 1);
      else
        drawImageClipped(graphics, this.digitsImage, 0, 0, digitW, this.digitsImage.getHeight(), x, 1);
      x += digitW;
      d++;
      score -= digit * place;
    }

    int x2 = Layout.screenWidth - 67;
    drawImageClipped(graphics, this.gaugeImage, this.gaugeImage.getWidth() / 3 * 2, 0, this.gaugeImage.getWidth() / 3, this.digitsImage.getHeight(), x2, 1);

    // The right-hand figure shows the larger of the current score and the top saved score.
    int best;
    if ((best = this.player.score) < SaveData.scores[0])
      best = SaveData.scores[0];
    int bx = x2 + (this.gaugeImage.getWidth() / 3 + 2);
    int bplace = 100000;
    for (int d = 0; d < 6; bplace /= 10) {
      int bdigit = best / bplace;
      if (d < 5)
        drawImageClipped(graphics, this.digitsImage, digitW * bdigit, 0, digitW, this.digitsImage.getHeight(), bx, 1);
      else
        drawImageClipped(graphics, this.digitsImage, 0, 0, digitW, this.digitsImage.getHeight(), bx, 1);
      bx += digitW;
      d++;
      best -= bdigit * bplace;
    }

    int lifeCount = this.player.lives;
    int ix = 1;
    for (int i = 0; i < lifeCount; i++) {
      // One icon per life: the second of 11 equal frames of bulletImage, in a row at y 15 with a 1
      // px gap.
      drawImageClipped(graphics, this.bulletImage, this.bulletImage.getWidth() / 11, 0, this.bulletImage.getWidth() / 11, this.bulletImage.getHeight(), ix, 15);

      ix += this.bulletImage.getWidth() / 11 + 1;
    }

    // Progress marker x from -2 at the start to 69 at the end of the level; halfway through a 1000
    // px level gives 71*500/1000-2 = 33.
    int speedX = 71 * -this.scrollX / this.maxScroll - 2;
    graphics.drawImage(this.lifeIcon, 1, Layout.screenHeight - Layout.unit, 36);
    graphics.drawImage(this.speedIcon, speedX, Layout.screenHeight - Layout.unit - 5, 36);
    int seconds;
    // Time is drawn right to left as seconds ones, seconds tens, glyph 10 as the separator, then
    // minutes. For example, 150000 ms gives 2, separator, 3, 0.
    int secondsOnes = (seconds = this.timeLeft / 1000) % 60;
    int minutes = seconds / 60;
    int glyphW = this.timerDigits.getWidth() / 12;
    int tx = Layout.screenWidth - 1 - glyphW;

    int ty = Layout.screenHeight - Layout.unit - this.timerDigits.getHeight();
    int onesDigit = secondsOnes % 10;
    drawImageClipped(graphics, this.timerDigits, glyphW * onesDigit, 0, glyphW, this.timerDigits.getHeight(), tx, ty);

    tx -= 15;
    int tensDigit = secondsOnes / 10;
    drawImageClipped(graphics, this.timerDigits, glyphW * tensDigit, 0, glyphW, this.timerDigits.getHeight(), tx, ty);

    tx -= 10;
    drawImageClipped(graphics, this.timerDigits, glyphW * 10, 0, glyphW, this.timerDigits.getHeight(), tx, ty);

    tx -= 15;
    drawImageClipped(graphics, this.timerDigits, glyphW * minutes, 0, glyphW, this.timerDigits.getHeight(), tx, ty);
  }

  /**
   * Same pulsing spacing as drawCenteredLabel, but with the tags in reverse order around the text.
   */
  private void drawSelectedItem(Graphics graphics, String s, int y)
  {
    if (this.animTick < 5)
      drawOutlinedText(graphics, Layout.closeTag + "  " + s + "  " + Layout.openTag, Layout.centerX, y, 16777215, 0, 17);
    else
      drawOutlinedText(graphics, Layout.closeTag + " " + s + " " + Layout.openTag, Layout.centerX, y, 16777215, 0, 17);
  }

  private void drawBackground(Graphics graphics)
  {
    drawTiles(graphics);
    drawMap(graphics);
    drawBars(graphics);
  }

  /**
   * Java's remainder keeps the sign of the negative offset, so tiling starts at or left of x 0. A
   * width of 100 with bgOffset -250 draws at -50, 50, 150 and so on until past the screen width.
   */
  private void drawTiles(Graphics graphics) {
    int width = this.bgImage.getWidth();
    for (int x = this.bgOffset % width; x <= Layout.screenWidth; x += width)
      graphics.drawImage(this.bgImage, x, Layout.rowSpacing, 20);
  }

  /**
   * Menu backdrop that loops the map forever.
   */
  private void drawScene(Graphics graphics)
  {
    drawTiles(graphics);
    int x;
    // Once the map has fully left the screen, scrollX is moved forward by one map width, so it
    // never grows without bound. A width of 1000 turns -1003 into -3.
    if ((x = this.scrollX + this.tileMap.pixelWidth) < 0) {
      this.tileMap.setOrigin(x, Layout.rowSpacing);
      this.scrollX = x;
    }
    this.tileMap.setOrigin(this.scrollX, Layout.rowSpacing);
    this.tileMap.draw(graphics);
    int x2;
    // When the map ends before the right edge, a second copy is drawn from its end to fill the
    // gap.
    if ((x2 = this.scrollX + this.tileMap.pixelWidth) < Layout.screenWidth) {
      this.tileMap.setOrigin(x2, Layout.rowSpacing);
      this.tileMap.draw(graphics);
    }
    drawBars(graphics);
  }

  /**
   * Black bands above rowSpacing and below footerY frame the play area on every screen that draws
   * a scene.
   */
  private static void drawBars(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, Layout.screenWidth, Layout.rowSpacing);

    graphics.fillRect(0, Layout.footerY, Layout.screenWidth, Layout.screenHeight - Layout.footerY);
  }
  private void drawMap(Graphics graphics) {
    this.tileMap.setOrigin(this.scrollX, Layout.rowSpacing);
    this.tileMap.draw(graphics);
  }

  /**
   * A negative index leaves that corner empty; left buttons are anchored bottom-left, right
   * buttons bottom-right.
   */
  private void drawSideButtons(Graphics graphics, int left, int right) {
    if (left >= 0)
      graphics.drawImage(this.buttonImages[left], 0, Layout.screenHeight, 36);
    if (right >= 0)
      graphics.drawImage(this.buttonImages[right], Layout.screenWidth, Layout.screenHeight, 40);
  }

  /**
   * Draws the string at the eight offsets around (x+1, y+1) in the outline colour, then once at
   * the centre in the fill colour. This gives a one-pixel outline, with the text shifted one pixel
   * right and down from the anchor.
   */
  private static void drawOutlinedText(Graphics graphics, String s, int x, int y, int outline, int fill, int anchor)
  {
    graphics.setColor(outline);
    graphics.drawString(s, x, y, anchor);
    graphics.drawString(s, x, y + 1, anchor);
    graphics.drawString(s, x, y + 2, anchor);
    graphics.drawString(s, x + 1, y, anchor);
    graphics.drawString(s, x + 1, y + 2, anchor);
    graphics.drawString(s, x + 2, y, anchor);
    graphics.drawString(s, x + 2, y + 1, anchor);
    graphics.drawString(s, x + 2, y + 2, anchor);

    graphics.setColor(fill);
    graphics.drawString(s, x + 1, y + 1, anchor);
  }

  /**
   * Returns the step between line tops so that count lines fit in height. If they are too tall,
   * lines overlap: font height 15, count 7 and height 90 give a step of 12. If there is room, the
   * slack is shared: height 120 gives a step of 17.
   */
  private static int computeLineSpacing(Font font, int count, int height)
  {
    if (font == null)
      throw new NullPointerException();
    if (count <= 0)
      throw new IllegalArgumentException();
    if (height < 0) {
      throw new IllegalArgumentException();
    }
    int total = count * font.getHeight();
    int gap;
    if (total > height) {
      int over = total - height;
      int step = over / (count - 1);
      gap = -(step + 1);
    }
    else if (total == height) {
      gap = 0;
    }
    else {
      int slack = height - total;
      gap = slack / (count - 1);
    }
    return gap + font.getHeight();
  }

  public static String[] readLines(String path, int count, int fallback) {
    String[] lines = new String[count];
    int index = 0;

    // The String class is only an anchor for getResourceAsStream; a path starting with '/' is
    // resolved from the root of the application's resources.
    InputStream resourceAsStream = "a".getClass().getResourceAsStream(path);
    DataInputStream stream = new DataInputStream(resourceAsStream);
    try {
      int available;
      // The buffer is sized by available(), or by fallback when that reports 0, and is read in one
      // readFully call.
      if ((available = stream.available()) == 0) available = fallback;
      byte[] bytes = new byte[available];
      stream.readFully(bytes);
      stream.close();

      String text = new String(bytes, "ISO8859-1");
      // Each of the first count-1 lines must end in CRLF. If one is missing, the substring call
      // throws, the exception is printed, and the remaining entries stay null.
      for (; index < lines.length - 1; index++) {
        int eol = text.indexOf("\r\n");
        lines[index] = text.substring(0, eol);
        text = text.substring(eol + 2);
      }
      int last;
      // The last entry stops at a following CRLF if there is one after its first character;
      // otherwise it takes the rest of the text.
      if ((last = text.indexOf("\r\n")) > 0) {
        lines[index] = text.substring(0, last);
      } else {
        lines[index] = text;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return lines;
  }

  /**
   * Builds the tile map for a map id: the sheet is split into 3 by 4 tiles, each map column holds
   * 8 cells, and the column count depends on the map. The images in tileImages must be loaded
   * first.
   */
  private void loadMap(int mapId)
  {
    String path = null;
    int cols = 0;
    switch (mapId) {
    case 0:
      path = "/t1.map";
      cols = 128;
      break;
    case 1:
      path = "/m1.map";
      cols = 220;
      break;
    case 2:
      path = "/t2.map";
      cols = 220;
      break;
    case 3:
      path = "/m2.map";
      cols = 265;
      break;
    case 4:
      path = "/m3.map";
      cols = 310;
      break;
    case 5:
      path = "/t3.map";
      cols = 265;
      break;
    case 6:
      path = "/m4.map";
      cols = 310;
      break;
    case 7:
      path = "/m5.map";
      cols = 350;
    }

    this.tileMap = new LevelLayout(mapId, cols, 8, this.tileImages[0], this.tileImages[0].getWidth() / 3, this.tileImages[0].getHeight() / 4);

    this.tileMap.visible = true;
    // readMap returns cols entries of 8 values each. Within an entry the order is reversed (7 -
    // col) when it is stored in the layout.
    int[][] map = readMap(path, cols, 8, 0);
    for (int row = 0; row < map.length; row++) {
      for (int col = map[row].length - 1; col >= 0; col--) {
        this.tileMap.setTile(row, 7 - col, map[row][col]);
      }
    }
    // The level ends when the map's right edge meets the screen's right edge; drawHud and
    // updateGame both compare -scrollX against this value.
    this.maxScroll = (this.tileMap.pixelWidth - Layout.screenWidth);
  }

  /**
   * Parses the decimal numbers in the file into a rows by cols array. Any other byte ends a
   * number, and a new row starts after every cols numbers. Returns null on any exception.
   */
  private static int[][] readMap(String path, int rows, int cols, int fallback)
  {
    try
    {
      int row = 0;
      int col = 0;
      int inNumber = 0;
      DataInputStream stream = new DataInputStream("A".getClass().getResourceAsStream(path));
      int filled = 0;
      int available;
      if ((available = stream.available()) == 0) available = fallback;
      byte[] bytes = new byte[available];
      int[][] map = new int[rows][cols];
      int read;
      // Reads until the buffer is full or the stream reports end of data.
      do {
        read = stream.read(bytes, filled, bytes.length - filled);
        filled += read;
      }while ((read != -1) && (filled < bytes.length));
      stream.close();

      // Parse runs of decimal digits; any other byte ends a number
      for (int k = 0; k < bytes.length; k++) {
        if ((bytes[k] >= 48) && (bytes[k] <= 57)) {
          if (inNumber != 0)
            map[row][col] = (map[row][col] * 10 + Character.digit((char)bytes[k], 10));
          else {
            map[row][col] = Character.digit((char)bytes[k], 10);
          }
          inNumber = 1;
        } else if (inNumber != 0) {
          // A number is complete, so the next one goes to the next column, or to the start of the
          // next row after cols numbers. For example, with cols 8 the ninth number lands in
          // map[1][0].
          if (col >= cols - 1) {
            col = 0;
            row++;
          } else {
            col++;
          }
          inNumber = 0;
        }
      }
      return map;
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Loaders here catch exceptions and ignore them, so a failed image leaves that field and the
   * later ones in the same try unset.
   */
  private void loadSplashImages()
  {
    try
    {
      this.splashImage = Image.createImage("/ui/8107.png");
      this.waitImage = Image.createImage("/ui/wait4u.png");
    } catch (Exception ex) {
    }
  }

  private void loadTitleImages() {
    try {
      this.titleLogo = Image.createImage("/ui/small_logo.png");
      this.footerImage = Image.createImage("/ui/8103.png");
      loadMenuImages();
    } catch (Exception ex) {
    }
  }

  /**
   * Also used to restore the menu from play; it reloads the backdrop tiles, background, buttons
   * and start-choice sprites.
   */
  private void loadMenuImages() {
    try {
      this.menuBanner = Image.createImage("/ui/8102.png");
      this.tileImages = new Image[1];
      this.tileImages[0] = Image.createImage("/c/tree_tile.png");
      this.helpItem = Image.createImage("/c/help_item.png");
      this.bgImage = Image.createImage("/c/tree_bg.png");

      loadButtonImages();
      loadSelectImages();
    } catch (Exception ex) {
    }
  }

  private void loadEndingImage() {
    try {
      this.endingImage = Image.createImage("/ui/8108.png");
    }
    catch (Exception ex) {
    }
  }

  private void loadButtonImages()
  {
    try {
      this.buttonImages = new Image[10];

      this.buttonImages[0] = Image.createImage("/c/sub_back.png");

      this.buttonImages[1] = Image.createImage("/c/sub_menu.png");

      this.buttonImages[2] = Image.createImage("/c/sub_no.png");

      this.buttonImages[3] = Image.createImage("/c/sub_ok.png");

      this.buttonImages[4] = Image.createImage("/c/sub_options.png");

      this.buttonImages[5] = Image.createImage("/c/sub_pause.png");

      this.buttonImages[6] = Image.createImage("/c/sub_restart.png");

      this.buttonImages[7] = Image.createImage("/c/sub_resume.png");

      this.buttonImages[8] = Image.createImage("/c/sub_yes.png");

      this.buttonImages[9] = Image.createImage("/c/sub_skip.png");
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private void releaseButtonImages() {
    if (this.buttonImages != null) {
      this.buttonImages[0] = null;
      this.buttonImages[1] = null;
      this.buttonImages[2] = null;
      this.buttonImages[3] = null;
      this.buttonImages[4] = null;
      this.buttonImages[5] = null;
      this.buttonImages[6] = null;
      this.buttonImages[7] = null;
      this.buttonImages[8] = null;
      this.buttonImages = null;
    }
  }

  private void releaseMenuImages() {
    this.titleLogo = null;
    this.menuBanner = null;
    this.tileImages = null;
    if (this.menuSprites != null) {
      this.menuSprites[0] = null;
      this.menuSprites[1] = null;
      this.menuSprites = null;
    }
    if (this.menuSpritesAlt != null) {
      this.menuSpritesAlt[0] = null;
      this.menuSpritesAlt[1] = null;
      this.menuSpritesAlt = null;
    }
    releaseButtonImages();
  }

  private void loadSelectImages()
  {
    try
    {
      this.menuSprites = new Image[2];
      this.menuSprites[0] = Image.createImage("/c/0101.png");
      this.menuSprites[1] = Image.createImage("/c/0201.png");
      this.menuSpritesAlt = new Image[2];
      this.menuSpritesAlt[0] = Image.createImage("/c/0102.png");
      this.menuSpritesAlt[1] = Image.createImage("/c/0202.png");
    } catch (Exception ex) {
    }
  }

  /**
   * Fills menuSprites with the nine-image in-game sprite set. Index 0 follows startIndex, and
   * index 1 depends on the level group: level 0, levels below 3, below 6, or above.
   */
  private void loadLevelImages() {
    try
    {
      this.menuSprites = new Image[9];
      if (this.startIndex == 0)
        this.menuSprites[0] = Image.createImage("/c/0101.png");
      else {
        this.menuSprites[0] = Image.createImage("/c/0102.png");
      }

      if (this.levelIndex == 0)
        this.menuSprites[1] = Image.createImage("/t/0204.png");
      else if (this.levelIndex < 3)
        this.menuSprites[1] = Image.createImage("/c/0201.png");
      else if (this.levelIndex < 6)
        this.menuSprites[1] = Image.createImage("/c/0202.png");
      else {
        this.menuSprites[1] = Image.createImage("/c/0203.png");
      }

      this.menuSprites[2] = Image.createImage("/c/0302.png");

      this.menuSprites[3] = Image.createImage("/c/0103-1.png");

      this.menuSprites[4] = Image.createImage("/c/0103.png");

      this.menuSprites[5] = Image.createImage("/c/0200.png");

      this.menuSprites[6] = Image.createImage("/c/3106.png");

      this.menuSprites[7] = Image.createImage("/c/3102.png");

      // Shares the bullet image loaded in step 4 of updateLoading, so this must run after
      // loadGameImages.
      this.menuSprites[8] = this.bulletImage;

      // Training levels load two enemy sheets and the other levels load four; spawnEvents indexes
      // this array by the last digit of the enemy kind.
      if ((this.levelIndex == 0) || (this.levelIndex == 2) || (this.levelIndex == 5)) {
        this.enemySprites = new Image[2];

        this.enemySprites[0] = Image.createImage("/t/6103.png");

        this.enemySprites[1] = Image.createImage("/t/6106.png");

        this.tileImages = new Image[1];
        this.tileImages[0] = Image.createImage("/t/airport_tile.png");
        this.bgImage = Image.createImage("/t/airport_bg.png");
      }
      else if (this.levelIndex == 1) {
        this.enemySprites = new Image[4];
        this.enemySprites[0] = Image.createImage("/1/1101.png");

        this.enemySprites[1] = Image.createImage("/1/1102.png");

        this.enemySprites[2] = Image.createImage("/1/1103.png");

        this.enemySprites[3] = Image.createImage("/1/1104.png");

        this.tileImages = new Image[1];
        this.tileImages[0] = Image.createImage("/c/tree_tile.png");
        this.bgImage = Image.createImage("/c/tree_bg.png");
      }
      else if (this.levelIndex == 3) {
        this.enemySprites = new Image[4];
        this.enemySprites[0] = Image.createImage("/2/1201.png");

        this.enemySprites[1] = Image.createImage("/2/1202.png");

        this.enemySprites[2] = Image.createImage("/2/1203.png");

        this.enemySprites[3] = Image.createImage("/2/1204.png");

        this.tileImages = new Image[1];
        this.tileImages[0] = Image.createImage("/2/fire_tile.png");
        this.bgImage = Image.createImage("/2/fire_bg.png");
      }
      else if (this.levelIndex == 4) {
        this.enemySprites = new Image[4];
        this.enemySprites[0] = Image.createImage("/3/1301.png");

        this.enemySprites[1] = Image.createImage("/3/1302.png");

        this.enemySprites[2] = Image.createImage("/3/1303.png");

        this.enemySprites[3] = Image.createImage("/3/1304.png");

        this.tileImages = new Image[1];
        this.tileImages[0] = Image.createImage("/3/earth_tile.png");
        this.bgImage = Image.createImage("/3/earth_bg.png");
      }
      else if (this.levelIndex == 6) {
        this.enemySprites = new Image[4];
        this.enemySprites[0] = Image.createImage("/4/1401.png");

        this.enemySprites[1] = Image.createImage("/4/1402.png");

        this.enemySprites[2] = Image.createImage("/4/1403.png");

        this.enemySprites[3] = Image.createImage("/4/1404.png");

        this.tileImages = new Image[1];
        this.tileImages[0] = Image.createImage("/4/mecca_tile.png");
        this.bgImage = Image.createImage("/4/mecca_bg.png");
      }
      else if (this.levelIndex == 7) {
        this.enemySprites = new Image[4];
        this.enemySprites[0] = Image.createImage("/5/1501.png");

        this.enemySprites[1] = Image.createImage("/5/1502.png");

        this.enemySprites[2] = Image.createImage("/5/1503.png");

        this.enemySprites[3] = Image.createImage("/5/1504.png");

        this.tileImages = new Image[1];
        this.tileImages[0] = Image.createImage("/5/water_tile.png");
        this.bgImage = Image.createImage("/5/water_bg.png");
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Frees the level sprite set, enemy sheets and tiles; safe to call when any of them is already
   * null.
   */
  private void releaseLevelImages()
  {
    if (this.menuSprites != null) {
      for (int i = 0; i < this.menuSprites.length; i++) {
        this.menuSprites[i] = null;
      }
      this.menuSprites = null;
    }
    if (this.enemySprites != null) {
      for (int i = 0; i < this.enemySprites.length; i++) {
        this.enemySprites[i] = null;
      }
      this.enemySprites = null;
    }
    if (this.tileImages != null) {
      for (int i = 0; i < this.tileImages.length; i++) {
        this.tileImages[i] = null;
      }
      this.tileImages = null;
    }
  }

  private void loadGameImages()
  {
    try {
      this.digitsImage = Image.createImage("/c/8203.png");

      this.timerDigits = Image.createImage("/c/8204.png");

      this.crashImage = Image.createImage("/c/3105.png");

      this.bulletImage = Image.createImage("/c/5100.png");

      this.lifeIcon = Image.createImage("/c/8216.png");

      this.speedIcon = Image.createImage("/c/8211.png");

      this.gaugeImage = Image.createImage("/c/8214.png");

      this.shotImages = new Image[2];
      this.shotImages[0] = Image.createImage("/c/5101.png");

      // Pickups of kinds 1 and 2 draw with this shared bullet image.
      this.shotImages[1] = this.bulletImage;

      this.vanishImage = Image.createImage("/c/3101.png");
    } catch (Exception ex) {
    }
  }

  private void releaseGameImages() {
    this.digitsImage = null;
    this.timerDigits = null;
    this.crashImage = null;
    this.bulletImage = null;
    this.lifeIcon = null;
    this.speedIcon = null;
    this.gaugeImage = null;
    if (this.shotImages != null) {
      this.shotImages[0] = null;
      this.shotImages[1] = null;
      this.shotImages = null;
    }
    if (this.extraImages != null) {
      for (int i = 0; i < this.extraImages.length; i++) {
        this.extraImages[i] = null;
      }
      this.extraImages = null;
    }
    this.vanishImage = null;
  }

  /**
   * Draws the srcW by srcH region at (srcX, srcY) of an image at (dstX, dstY). It narrows the clip
   * to where that region overlaps the current clip, draws the whole image shifted by the source
   * offset, then restores the clip. Nothing is drawn when they do not overlap.
   */
  private static void drawImageClipped(Graphics graphics, Image image, int srcX, int srcY, int srcW, int srcH, int dstX, int dstY)
  {
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    if ((clipX < dstX + srcW) && (clipY < dstY + srcH) && (clipX + clipWidth > dstX) && (clipY + clipHeight > dstY))
    {
      int newX;
      int newW;
      // Each axis is trimmed to the clip. With clip x 0 to 240, dstX -5 and srcW 20, the drawn
      // part starts at x 0 and is 15 px wide.
      if (dstX < clipX) {
        newX = clipX;
        if (dstX + srcW > clipX + clipWidth)
          newW = clipWidth;
        else {
          newW = dstX + srcW - clipX;
        }
      } else {
        newX = dstX;
        if (dstX + srcW > clipX + clipWidth)
          newW = clipX + clipWidth - dstX;
        else {
          newW = srcW;
        }
      }
      int newY;
      int newH;
      if (dstY < clipY) {
        newY = clipY;
        if (dstY + srcH > clipY + clipHeight)
          newH = clipHeight;
        else {
          newH = dstY + srcH - clipY;
        }
      } else {
        newY = dstY;
        if (dstY + srcH > clipY + clipHeight)
          newH = clipY + clipHeight - dstY;
        else {
          newH = srcH;
        }
      }
      graphics.setClip(newX, newY, newW, newH);
      // Shifting by the source offset puts pixel (srcX, srcY) at (dstX, dstY). Anchor 0 is treated
      // as top-left.
      graphics.drawImage(image, dstX - srcX, dstY - srcY, 0);
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
  }

  /**
   * When the canvas is hidden, music halts, logic freezes through hidden, and the pause overlay is
   * raised.
   */
  public final void hideNotify()
  {
    MusicPlayer.getInstance().halt();
    this.hidden = true;
    this.pauseOverlay = true;
  }

  public final void showNotify() {
    // Outside loading and play, music resumes and the overlay clears. In play the overlay stays,
    // so the player must resume with the right soft key.
    if ((this.state != 11) && (this.state != 10)) {
      if (SaveData.isMusicEnabled())
        MusicPlayer.getInstance().resume();
      this.pauseOverlay = false;
    }
    this.hidden = false;
    resetKeys();
  }

  /**
   * Runs the handler for the current state unless the canvas is hidden. States 9 and 14 share the
   * empty case 9, so state 9 has no handler.
   */
  private void processState()
  {
    if (!this.hidden) {
      this.state = this.nextState;
      switch (this.state) {
      case 0:
        runIntro();
        break;
      case 1:
        handleTitleInput();
        break;
      case 2:
        handleMenuInput();
        break;
      case 7:
        handleStartInput();
        break;
      case 3:
        handleHelpInput();
        break;
      case 12:
        handleEndingInput();
        break;
      case 8:
        handleLevelSelectInput();
        break;
      case 4:
        handleScoresInput();
        break;
      case 5:
        handleOptionsInput();
        break;
      case 6:
        handleCreditsInput();
        break;
      case 11:
        updateGame();
        break;
      case 13:
        handleNameEntry();
        break;
      case 10:
        updateLoading();
        break;
      case 14:
        updateScrollText();
      case 9:
      }
      this.frameReady = true;
    }
  }
}
