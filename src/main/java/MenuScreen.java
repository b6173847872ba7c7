/*
 * Runs the menus and text pages on top of GameCanvas. runScreen shows the first-run splash images,
 * opens a starting menu and then loops, repainting every 3 ms and turning the key stored by
 * keyPressed and keyReleased into handleKey calls with a repeat delay. handleKey dispatches on
 * menuId and selectedIndex to open other menus (openMenu takes item lists from GameCanvas.texts),
 * toggle settings stored through GameData, start a game or switch into text mode. Text mode
 * (openText and closeText) shows a wrapped resource text with a scroll bar and a shrinking
 * curtain, saving and restoring the canvas loop flag and background colour. Screen sizes are
 * static and are read from the shared canvas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
   static int screenHeight;
   static int halfHeight;
   static int quarterHeight;
   static int screenWidth;
   static int halfWidth;
   static GameCanvas canvas;
   /**
    * Fill colour painted behind each frame; a negative value makes paint skip the fill and draw
    * over what is already there.
    */
   int backgroundColor;
   /**
    * Value of backgroundColor before openText, put back by closeText.
    */
   int savedBackgroundColor;
   boolean running;
   /**
    * Y just below the last menu item, set by the layout pass in paint; the menu 3 block lifts it
    * to at least quarterHeight.
    */
   int menuBottom;
   static TextRenderer textRenderer;
   static Font font;
   static int textColor;
   /**
    * When set, runScreen opens the credits page right after its start menu and then clears the
    * flag.
    */
   static boolean showCreditsOnStart;
   boolean savedInGameLoop;
   /**
    * Cap on the text view's height; openText halves it when the intro header image fails to load.
    */
   int textAreaMaxHeight;
   int scrollTrackHeight;
   int minThumbHeight;
   Image headerImage;
   /**
    * Set when '#' is followed by 7 on the credits page (see handleTextKey); runScreen copies it
    * into GameCanvas.noRestriction when it ends.
    */
   boolean cheatSeven;
   boolean cheatEight;
   boolean cheatNine;
   /**
    * True right after '#' on the credits page; the next key either fires a cheat or clears it.
    */
   boolean cheatArmed;
   /**
    * Key code awaiting handling; 0 means none. keyPressed sets it, and it is cleared on release or
    * after a one-shot key in processKey.
    */
   int matchedKey;
   /**
    * True once handleKey has seen the current press, so keyReleased can clear matchedKey at once;
    * if not, the release is deferred through releasePending so a quick tap is still handled once.
    */
   boolean keyHandled;
   boolean releasePending;
   /**
    * Set by keyPressed to cut runScreen's repeat wait short and to make the following wait the
    * longer initialRepeatDelay.
    */
   boolean newKeyPress;
   /**
    * Written by drawView: false when body lines remain below the view, which is the only case
    * where scrolling forward is allowed.
    */
   boolean allLinesVisible;
   boolean redrawHeader;
   boolean textMode;
   /**
    * Static, so only the first runScreen call in the process shows the splash sequence and the
    * sound-choice menu 3.
    */
   static boolean firstRun = true;
   // resource keys of the text pages, indexed by textIndex
   private String[] textKeys = {"HELP", "CREDITS", "INTRO", ""};
   Image splashImage;
   int selectedIndex;
   int savedSelectedIndex;
   /**
    * Stored in visibleSelectedRow when the selected item was the last row drawn before one fell
    * off the bottom; the next forward key in handleKey then scrolls by one slot.
    */
   int scrollMarker;
   String[] textLines;
   String[] menuItems;
   boolean layoutDirty;
   int itemWidth;
   /**
    * Current menu: 0 main (back leaves the game), 2 sound and hints settings, 3 first-run sound
    * choice, -1 and 4 start a new game on confirm (4 also steps the level), 5 level list; item
    * lists come from GameCanvas.texts[10 + id], except for 5.
    */
   int menuId;
   /**
    * Menu that back returns to; openMenu sets it to the menu being left, together with
    * savedSelectedIndex.
    */
   int previousMenuId;
   /**
    * Index into textKeys of the page openText loads; the main menu maps its items 4 and 5 to pages
    * 0 and 1, and showMainMenuWithIntro uses 2.
    */
   int textIndex = 0;
   /**
    * Row of the selection among the rows drawn in the last paint, -1 when it was not drawn, or
    * scrollMarker.
    */
   int visibleSelectedRow;
   Image footerImage;
   /**
    * Key repeat timing counted in runScreen's 3 ms sleep steps: repeatDelay is the wait still
    * left, initialRepeatDelay (70 steps, 210 ms) follows a fresh press and repeatInterval (20
    * steps, 60 ms) follows each repeat.
    */
   long repeatDelay;
   long initialRepeatDelay;
   long repeatInterval;
   int headerHeight;
   /**
    * Index of the first body line shown; textLines[0] is the title drawn in the top band, so this
    * starts at 1 and never goes below it.
    */
   int firstVisibleLine;
   int textMargin;
   /**
    * Number of item slots the menu list is shifted up by; handleKey and paint change it by one to
    * keep the selection in view.
    */
   int scrollOffset;
   static boolean allLevelsUnlocked;
   static boolean registered;
   boolean menuReady;
   int scrollBarWidth;
   int scrollBarMargin;
   /**
    * Height of each black curtain bar; openText starts it at halfHeight and drawCurtain shrinks it
    * by 16 per frame.
    */
   int curtainHeight;
   int scrollTrackLength;

   static {
      // Defaults for a 128 by 128 screen; the constructor replaces them with the canvas size
      // through readScreenSize.
      textColor = 0;
      screenWidth = 128;
      screenHeight = 128;
      halfWidth = screenWidth >> 1;
      halfHeight = screenHeight >> 1;
      quarterHeight = halfHeight >> 1;
      allLevelsUnlocked = false;
      showCreditsOnStart = false;
   }

   /**
    * Sets per-instance defaults, stores the shared canvas and then reads the real screen size;
    * canvas has to be assigned first because readScreenSize queries it.
    */
   public MenuScreen(GameCanvas gameCanvas) {
      this.textMode = false;
      this.layoutDirty = true;
      this.scrollMarker = 100;
      this.visibleSelectedRow = 0;
      this.scrollOffset = 0;
      this.menuReady = false;
      this.backgroundColor = -1;
      this.itemWidth = 10;
      this.curtainHeight = 0;
      this.scrollBarMargin = 1;
      this.headerHeight = 0;
      this.textAreaMaxHeight = screenHeight;
      this.scrollBarWidth = 4;
      this.textMargin = 4;
      this.firstVisibleLine = 1;
      this.allLinesVisible = false;
      this.redrawHeader = true;
      this.minThumbHeight = 2;
      this.scrollTrackHeight = 100;
      this.scrollTrackLength = 100;
      this.cheatSeven = false;
      this.cheatEight = false;
      this.cheatNine = false;
      this.cheatArmed = false;
      this.menuId = 0;
      this.selectedIndex = 0;
      this.savedSelectedIndex = 0;
      this.previousMenuId = 3;
      this.repeatDelay = 7L;
      this.initialRepeatDelay = 70L;
      this.repeatInterval = 20L;
      this.running = false;
      this.keyHandled = false;
      this.releasePending = false;
      this.newKeyPress = false;
      canvas = gameCanvas;
      readScreenSize();
      GameCanvas.testMode = false;
   }

   /**
    * Ends runScreen's loop and drops the item list, reloading GameData on the way out.
    */
   private final void closeMenu() {
      this.running = false;
      GameData.load();
      this.menuItems = null;
   }

   /**
    * Has to run before anything is drawn, since paint, drawLoading, openText and drawView all use
    * textRenderer and font.
    */
   public static final void initResources() {
      textRenderer = TextRenderer.create();
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   }

   /**
    * Records the key; a zero repeatDelay makes runScreen handle it at once, and newKeyPress makes
    * the next wait the longer initial one.
    */
   protected final void keyPressed(int keyCode) {
      this.matchedKey = keyCode;
      this.keyHandled = false;
      this.repeatDelay = 0L;
      this.newKeyPress = true;
   }

   /**
    * A press already handled stops here; one not yet handled keeps matchedKey so runScreen still
    * processes it once, and processKey clears it afterwards through releasePending.
    */
   protected final void keyReleased() {
      if(this.keyHandled) {
         this.matchedKey = 0;
      } else {
         this.releasePending = true;
      }

      this.repeatDelay = 0L;
      this.newKeyPress = false;
   }

   /**
    * Acts on matchedKey for the current menu, or for the text page in text mode. The back keys
    * return to previousMenuId or, on the main menu, stop the canvas; the confirm keys act on
    * menuId and selectedIndex; the two navigation key groups move selectedIndex with wrap-around.
    */
   private void handleKey() {
      this.keyHandled = true;
      if(this.textMode) {
         this.handleTextKey();
         return;
      }

      // No list loaded, as happens when openMenu found no items.
      if(this.menuItems == null) {
         return;
      }

      switch(this.matchedKey) {
      case -7:
      case Canvas.KEY_POUND:
         // Going back also restores the selection saved when this menu was opened.
         if(this.menuId != 0) {
            this.openMenu(this.previousMenuId);
            this.selectedIndex = this.savedSelectedIndex;
            return;
         }

         // Back on the main menu stops both this loop and the canvas.
         this.running = false;
         canvas.running = false;
         GameData.load();
         canvas.stopGame();
         return;
      case -6:
      case -5:
      case Canvas.KEY_NUM5:
         switch(this.menuId) {
         // Confirm on -1 or 4 starts a new game, then falls through to the main-menu switch below
         // with selectedIndex 1, which closes the menu so runScreen returns.
         case -1:
         case 4:
            startNewGame();
            this.selectedIndex = 1;
            break;
         // Main menu: handled by the selectedIndex switch that follows this one.
         case 0:
            break;
         case 2:
            switch(this.selectedIndex) {
            case 0:
               // Each toggle is stored at once through saveSettings.
               GameData.soundEnabled = !GameData.soundEnabled;
               saveSettings();
               if(GameData.soundEnabled) {
                  playMenuMusic();
                  break;
               }

               GameCanvas.stopMusic();
               break;
            case 1:
               GameData.hintsOn = !GameData.hintsOn;
               saveSettings();
               break;
            case 2:
               this.openMenu(this.previousMenuId);
               this.selectedIndex = this.savedSelectedIndex;
               break;
            default:
               break;
            }

            return;
         case 3:
            switch(this.selectedIndex) {
            case 0:
               // Either choice stores the sound setting and moves on to the main menu with the
               // intro page opened over it.
               GameData.soundEnabled = true;
               playMenuMusic();
               this.showMainMenuWithIntro();
               return;
            case 1:
               GameData.soundEnabled = false;
               GameCanvas.stopMusic();
               this.showMainMenuWithIntro();
               return;
            default:
               return;
            }
         case 5: {
            // Picking entry n sets currentLevel to n + 1; allLevelsUnlocked is forced on only for
            // the startNewGame call, so that call keeps the chosen level instead of resetting it
            // to 1, and the old value is put back.
            GameData.currentLevel = this.selectedIndex + 1;
            boolean unlocked = allLevelsUnlocked;
            allLevelsUnlocked = true;
            startNewGame();
            allLevelsUnlocked = unlocked;
            this.closeMenu();
            return;
         }
         default:
            return;
         }

         // main menu entries (also reached after starting a new game)
         switch(this.selectedIndex) {
         case 0:
            // New game: with every level unlocked menu 4 lets the player step the level first,
            // which is raised to at least 1; otherwise menu -1 only asks for confirmation.
            if(allLevelsUnlocked) {
               this.openMenu(4);
               if(GameData.currentLevel < 1) {
                  GameData.currentLevel = 1;
               }
               break;
            }

            this.openMenu(-1);
            break;
         case 1:
            this.closeMenu();
            break;
         case 2:
            this.openMenu(5);
            break;
         case 3:
            this.openMenu(2);
            break;
         case 4:
         case 5:
            // Items 4 and 5 open text pages 0 and 1 of textKeys.
            this.textIndex = this.selectedIndex - 4;
            this.openText();
            break;
         case 6:
            this.running = false;
            canvas.running = false;
            GameData.load();
            canvas.stopGame();
            break;
         default:
            break;
         }

         return;
      case -4:
      case -2:
      case Canvas.KEY_NUM6:
      case Canvas.KEY_NUM8:
         // Forward: advance, or wrap to 0 after the last item; when the selection was the last row
         // drawn (scrollMarker), the list scrolls one slot.
         if(this.selectedIndex < this.menuItems.length - 1) {
            ++this.selectedIndex;
            if(this.visibleSelectedRow == this.scrollMarker) {
               ++this.scrollOffset;
            }
         } else {
            this.selectedIndex = 0;
         }

         // On the main menu item 1 is skipped while hasSavedGame is false; for example, moving
         // forward from 0 lands on 2, and moving back from 2 lands on 0.
         if(this.selectedIndex == 1 && this.menuId == 0 && !hasSavedGame()) {
            ++this.selectedIndex;
         }

         // In menu 4 the same keys also step currentLevel, kept within 1 to GameCanvas.lastLevel.
         if(this.menuId == 4 && GameData.currentLevel < GameCanvas.lastLevel) {
            ++GameData.currentLevel;
            return;
         }
         break;
      case -3:
      case -1:
      case Canvas.KEY_NUM2:
      case Canvas.KEY_NUM4:
         // Back: step back, or wrap to the last item; when the selection was the first row drawn,
         // the list scrolls back one slot.
         if(this.selectedIndex > 0) {
            --this.selectedIndex;
            if(this.visibleSelectedRow == 0) {
               --this.scrollOffset;
            }
         } else {
            this.selectedIndex = this.menuItems.length - 1;
         }

         if(this.selectedIndex == 1 && this.menuId == 0 && !hasSavedGame()) {
            --this.selectedIndex;
         }

         if(this.menuId == 4 && GameData.currentLevel > 1) {
            --GameData.currentLevel;
            return;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Runs handleKey, then makes the back and confirm keys one-shot by clearing matchedKey, so
    * holding them does not repeat; navigation keys stay set and repeat. A release that came before
    * the key was handled takes effect here.
    */
   private final void processKey() {
      this.handleKey();
      switch(this.matchedKey) {
      case -7:
      case -6:
      case -5:
      case Canvas.KEY_POUND:
      case Canvas.KEY_NUM5:
         this.matchedKey = 0;
         break;
      default:
         break;
      }

      if(this.releasePending) {
         this.matchedKey = 0;
         this.releasePending = false;
         this.repeatDelay = 0L;
      }
   }

   private final void handleTextKey() {
      // on the credits page '#' followed by a digit switches on a cheat
      if(this.textIndex == 1 & this.matchedKey != 0) {
         switch(this.matchedKey) {
         case Canvas.KEY_POUND:
            this.cheatArmed = true;
            break;
         case Canvas.KEY_NUM2:
            if(this.cheatArmed) {
               allLevelsUnlocked = true;
            }
            this.cheatArmed = false;
            break;
         case Canvas.KEY_NUM7:
            if(this.cheatArmed) {
               this.cheatSeven = true;
            }
            this.cheatArmed = false;
            break;
         case Canvas.KEY_NUM8:
            if(this.cheatArmed) {
               this.cheatEight = true;
            }
            this.cheatArmed = false;
            break;
         case Canvas.KEY_NUM9:
            if(this.cheatArmed) {
               this.cheatNine = true;
            }
            this.cheatArmed = false;
            break;
         default:
            this.cheatArmed = false;
            break;
         }
      }

      // On the credits page '#' only arms a cheat; on other pages it falls through and closes the
      // page like the back and confirm keys.
      switch(this.matchedKey) {
      case Canvas.KEY_POUND:
         if(this.textIndex == 1) {
            return;
         }
      case -7:
      case -6:
      case -5:
      case Canvas.KEY_NUM5:
         this.closeText();
         break;
      case -2:
      case Canvas.KEY_NUM8:
         // Scrolling forward is allowed only while drawView reported lines below the view.
         if(!this.allLinesVisible) {
            ++this.firstVisibleLine;
            return;
         }
         break;
      case -1:
      case Canvas.KEY_NUM2:
         if(this.firstVisibleLine > 1) {
            --this.firstVisibleLine;
            return;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Stores the sound choice, loads the main menu and opens the intro page over it, with item 1
    * selected when hasSavedGame is true. openMenu left previousMenuId at 3, so it is reset to 0
    * here and back from a submenu returns to the main menu, not to the sound choice.
    */
   private final void showMainMenuWithIntro() {
      saveSettings();
      this.openMenu(0);
      this.textIndex = 2;
      this.openText();
      this.selectedIndex = 0;
      if(hasSavedGame()) {
         this.selectedIndex = 1;
      }

      this.previousMenuId = this.menuId;
      this.savedSelectedIndex = this.selectedIndex;
   }

   /**
    * Loads the item list for menu id and makes it current. Id 5 builds one label per level,
    * texts[14][0] plus the number, for 1 to bestLevel (up to lastLevel when unlocked) and
    * preselects currentLevel; other ids take texts[10 + id]. When there are no items or anything
    * throws, the current list stays, but previousMenuId and savedSelectedIndex have already been
    * overwritten.
    */
   private final void openMenu(int id) {
      GameCanvas.bottomInset = 0;
      int selection = 0;
      this.previousMenuId = this.menuId;
      this.savedSelectedIndex = this.selectedIndex;

      try {
         String[] items;
         if(id == 5) {
            int level;
            // A currentLevel below 1 means none is chosen, so the stored level is read from
            // GameData while the in-memory value is put back.
            if((level = GameData.currentLevel) < 1) {
               int current = GameData.currentLevel;
               GameData.load();
               level = GameData.currentLevel;
               GameData.currentLevel = current;
            }

            if(level < 1) {
               level = 1;
            }

            int count = GameData.bestLevel;
            if(allLevelsUnlocked) {
               count = GameCanvas.lastLevel;
            }

            // No level reached yet: the menu is left unchanged.
            if(count < 1) {
               return;
            }

            items = new String[count];

            for(int index = 0; index < count; ++index) {
               items[index] = GameCanvas.texts[14][0] + (index + 1);
            }

            // For example, currentLevel 3 preselects index 2, the third entry.
            selection = level - 1;
         } else {
            items = GameCanvas.texts[10 + id];
         }

         if(items == null) {
            return;
         }

         if(items.length < 1) {
            return;
         }

         this.menuItems = items;
         this.menuId = id;
         this.selectedIndex = selection;
         this.scrollOffset = 0;
         this.layoutDirty = true;
         // Only the sound-choice menu has a footer image; paint draws it below the framed band.
         if(this.menuId == 3) {
            this.footerImage = Image.createImage("/nl.png");
         } else {
            this.footerImage = null;
         }

         return;
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Clears the screen to black, draws li.png centred (or_f.png if that fails, nothing if both
    * fail) and writes up to two lines at the top left. The second line is texts[1][1] plus
    * currentLevel and appears only when showLevel is true. Screens up to 80 pixels high use
    * 10-pixel line spacing, taller ones 15.
    */
   private static void drawLoading(Graphics graphics, String text, boolean showLevel) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.setColor(255, 255, 0);
      int lineSpacing;
      if(screenHeight < 81) {
         lineSpacing = 10;
      } else {
         lineSpacing = 15;
      }

      int y = 2;

      try {
         Image image = null;

         try {
            image = Image.createImage("/li.png");
         } catch (Exception e) {
            ;
         }

         if(image == null) {
            image = Image.createImage("/or_f.png");
         }

         graphics.drawImage(image, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
      } catch (Exception e) {
         ;
      }

      graphics.setFont(font);

      for(int line = 0; line < 2; ++line) {
         if(line == 1) {
            y += lineSpacing;
            text = GameCanvas.texts[1][1] + GameData.currentLevel;
         }

         if(showLevel | line < 1) {
            textRenderer.drawString(graphics, text, 2, y, Graphics.TOP | Graphics.LEFT);
         }
      }

   }

   public static final void drawSplash(Graphics graphics) {
      drawLoading(graphics, GameCanvas.texts[1][0], true);
   }

   private static void playMenuMusic() {
      if(GameData.soundEnabled) {
         GameCanvas.playSound(GameCanvas.menuTrack);
      }

   }

   /**
    * Resets progress for a fresh game, keeping the chosen level only when allLevelsUnlocked is
    * true and it is at least 1, otherwise starting at 1. Save slots from 10 up to
    * GameCanvas.reservedSize are zeroed before saving, while slots below 10 keep what
    * GameData.load read.
    */
   private static void startNewGame() {
      // Outside the game loop repaintCanvas repaints the canvas directly instead of calling tick.
      canvas.inGameLoop = false;
      int level = GameData.currentLevel;
      GameData.load();
      GameData.currentLevel = level;
      if(!allLevelsUnlocked | GameData.currentLevel < 1) {
         GameData.currentLevel = 1;
      }

      GameData.savedGame = 0;
      GameData.progress = 0;
      GameCanvas.startMode = 0;

      for(int index = 10; index < GameCanvas.reservedSize; ++index) {
         GameData.saveData[index] = 0;
      }

      GameData.save();
   }

   /**
    * Draws one frame: the background, then either a splash image, the text view with its curtain,
    * or the menu items with the soft-key bar. Any exception ends the frame early and is ignored.
    */
   public final void paint(Graphics graphics) {
      try {
         graphics.setClip(0, 0, screenWidth, screenHeight);
         if(this.backgroundColor >= 0) {
            graphics.setColor(this.backgroundColor);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
         }

         if(this.splashImage != null) {
            graphics.drawImage(this.splashImage, halfWidth, halfHeight, Graphics.HCENTER | Graphics.VCENTER);
            return;
         }

         // Until runScreen has opened its first menu, only the background and splash are drawn.
         if(!this.menuReady) {
            return;
         }

         graphics.setFont(font);
         if(this.textMode) {
            this.drawView(graphics);
            this.drawCurtain(graphics);
            return;
         }

         if(this.menuItems == null) {
            return;
         }

         int itemHeight = textRenderer.lineHeight() + 6;
         // Items are itemHeight tall with 5 pixels between them, starting at y 7; for example,
         // with lineHeight 10 (itemHeight 16) and scrollOffset 2, the first item sits at 7 - 2 *
         // 21 = -35 and is skipped.
         int y = 7 - this.scrollOffset * (itemHeight + 5);
         String[] suffixes = null;
         // Settings items get a suffix from texts[8]: index 0 when the option is on, 1 when off;
         // the last item gets none.
         if(this.menuId == 2) {
            suffixes = new String[2];
            int soundText = 1;
            if(GameData.soundEnabled) {
               soundText = 0;
            }

            suffixes[0] = GameCanvas.texts[8][soundText];
            int hintsText = 1;
            if(GameData.hintsOn) {
               hintsText = 0;
            }

            suffixes[1] = GameCanvas.texts[8][hintsText];
         }

         // Layout pass, run only after openMenu marks the list dirty: itemWidth becomes the widest
         // label plus 6 (plus the width of one extra character on the settings menu), and
         // menuBottom the y after the last item.
         if(this.layoutDirty) {
            int maxWidth = 1;
            int bottom = y;

            for(int index = 0; index < this.menuItems.length; ++index) {
               String label = this.menuItems[index];
               if(this.menuId == 2 & index < this.menuItems.length - 1) {
                  label += suffixes[index];
               }

               if(this.menuId == 4) {
                  label += GameData.currentLevel;
               }

               int width = textRenderer.stringWidth(label) + 6;
               if(this.menuId == 2) {
                  width += textRenderer.stringWidth("Ы");
               }

               if(maxWidth < width) {
                  maxWidth = width;
               }

               bottom += itemHeight + 5;
            }

            this.menuBottom = bottom;
            this.itemWidth = maxWidth;
            this.layoutDirty = false;
         }

         // Sound-choice menu: frames a band below the items with decorated bars, aiming for at
         // least 80 pixels between a quarter of the screen from each edge and the soft-key bar,
         // and reports the space under it to GameCanvas through bottomInset. For example, on a
         // 128-pixel screen with lineHeight 10 and menuBottom 50, the band spans 50 to 113 and
         // bottomInset ends at 0.
         if(this.menuId == 3 && this.menuBottom < screenHeight) {
            int oldInset = GameCanvas.bottomInset;
            int barHeight = textRenderer.lineHeight() + 1 + 2;
            int areaBottom;
            int maxBottom = areaBottom = screenHeight - barHeight - 2;
            int areaTop;
            if((areaTop = this.menuBottom) < quarterHeight) {
               this.menuBottom = quarterHeight;
            }

            if(areaBottom > screenHeight - quarterHeight) {
               areaBottom = screenHeight - quarterHeight;
            }

            if(areaBottom - areaTop < 80) {
               areaBottom = areaTop + 80;
            }

            if(areaBottom > maxBottom) {
               areaBottom = maxBottom;
               areaTop -= areaBottom - maxBottom;
            }

            if(areaTop < this.menuBottom) {
               areaTop = this.menuBottom;
            }

            GameCanvas.bottomInset = screenHeight - areaBottom;
            if(areaBottom - areaTop < 80) {
               GameCanvas.bottomInset -= 80 - (areaBottom - this.menuBottom);
            }

            if(GameCanvas.bottomInset < 0) {
               GameCanvas.bottomInset = 0;
            }

            // The band is cleared to black only on frames where bottomInset changed from its
            // previous value.
            if(GameCanvas.bottomInset != oldInset) {
               graphics.setColor(0);
               graphics.fillRect(0, areaTop, screenWidth, areaBottom - areaTop);
            }

            drawBars(graphics, areaTop + 2, areaBottom - 3);
            // The footer image is centred in the bottom quarter, and only when at least a quarter
            // of the screen lies below the band.
            if(screenHeight - areaBottom >= quarterHeight && this.footerImage != null) {
               graphics.drawImage(this.footerImage, halfWidth, screenHeight - quarterHeight + (quarterHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
            }

            graphics.setColor(0);
         }

         int drawnRows = 0;
         // Stays -1 unless the selected item is drawn on this frame.
         this.visibleSelectedRow = -1;
         int width = this.itemWidth;
         int left = halfWidth - (width >> 1);

         for(int index = 0; index < this.menuItems.length; ++index) {
            String label = this.menuItems[index];
            if(this.menuId == 2 & index < this.menuItems.length - 1) {
               label += suffixes[index];
            }

            if(this.menuId == 4) {
               label += GameData.currentLevel;
            }

            // An item is drawn only when its whole box lies between the top of the screen and
            // screenHeight.
            if(y >= 0 & y < screenHeight - itemHeight) {
               graphics.setColor(58623);
               // Main-menu item 1 gets a different fill when there is no saved game, matching the
               // skip in handleKey.
               if(index == 1 && this.menuId == 0 && !hasSavedGame()) {
                  graphics.setColor(15000804);
               }

               if(index == this.selectedIndex) {
                  graphics.setColor(16737123);
                  this.visibleSelectedRow = drawnRows;
               }

               graphics.fillRect(left, y, width, itemHeight);
               graphics.setColor(4001);
               if(index == this.selectedIndex) {
                  graphics.setColor(6160384);
               }

               graphics.drawRect(left, y, width - 1, itemHeight - 1);
               graphics.setColor(textColor);
               textRenderer.drawString(graphics, label, halfWidth, y + 3, Graphics.TOP | Graphics.HCENTER);
               ++drawnRows;
            } else {
               // If the item just drawn was the selection and this one is off screen,
               // visibleSelectedRow becomes scrollMarker so the next forward key scrolls.
               if(drawnRows > 0 & this.visibleSelectedRow == drawnRows - 1) {
                  this.visibleSelectedRow = this.scrollMarker;
               }

               // keep the selected entry on screen
               if(index == this.selectedIndex) {
                  // A selection above the screen scrolls back one slot and one below scrolls
                  // forward one slot, one step per frame.
                  if(y <= 0) {
                     --this.scrollOffset;
                  } else {
                     ++this.scrollOffset;
                  }
               }
            }

            y += itemHeight + 5;
         }

         // Soft-key bar: texts[11][0] on the left always, and texts[11][1] (texts[11][5] on the
         // main menu) on the right except on menu 3.
         int barHeight = textRenderer.lineHeight() + 1 + 2;
         int textY = screenHeight - barHeight + 1;
         graphics.setColor(14908160);
         boolean showRight = this.menuId != 3;
         graphics.fillRect(0, screenHeight - barHeight, textRenderer.stringWidth(GameCanvas.texts[11][0]) + 3, barHeight);
         String rightLabel = GameCanvas.texts[11][1];
         if(this.menuId == 0) {
            rightLabel = GameCanvas.texts[11][5];
         }

         int rightWidth = textRenderer.stringWidth(rightLabel) + 3;
         if(showRight) {
            graphics.fillRect(screenWidth - rightWidth, screenHeight - barHeight, rightWidth, barHeight);
         }

         graphics.setColor(5516544);
         graphics.drawRect(0, screenHeight - barHeight, textRenderer.stringWidth(GameCanvas.texts[11][0]) + 3 - 1, barHeight - 1);
         if(showRight) {
            graphics.drawRect(screenWidth - rightWidth, screenHeight - barHeight, rightWidth - 1, barHeight - 1);
         }

         graphics.setColor(textColor);
         textRenderer.drawString(graphics, GameCanvas.texts[11][0], 2, textY, Graphics.TOP | Graphics.LEFT);
         if(showRight) {
            textRenderer.drawString(graphics, rightLabel, screenWidth - 1, textY, Graphics.TOP | Graphics.RIGHT);
         }

         return;
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Draws the text page: an optional header image, then, shifted below it, the page area with the
    * title in the top band, soft-key labels in the bottom band, body lines from firstVisibleLine
    * and a scroll bar. It also writes allLinesVisible and the scroll track sizes that
    * handleTextKey and later frames use.
    */
   private final void drawView(Graphics graphics) {
      if(this.headerImage != null) {
         this.headerHeight = this.headerImage.getHeight();
         // redrawHeader is set by openText and by each curtain step; on other frames the header is
         // not redrawn.
         if(this.redrawHeader) {
            if(this.headerImage.getWidth() < screenWidth) {
               graphics.setColor(6684514);
               graphics.fillRect(0, 0, screenWidth, this.headerHeight);
            }

            graphics.drawImage(this.headerImage, halfWidth, 0, Graphics.TOP | Graphics.HCENTER);
         }

         this.redrawHeader = false;
      }

      // Moves the origin to (0, headerHeight) whatever translation was active; the last line of
      // the method resets it to (0, 0).
      graphics.translate(-graphics.getTranslateX(), this.headerHeight - graphics.getTranslateY());

      try {
         int areaHeight;
         // For example, the intro with a 64-pixel header on a 128-pixel screen leaves 64; without
         // the header image openText halves textAreaMaxHeight, so the area is 64 as well.
         if((areaHeight = screenHeight - this.headerHeight) > this.textAreaMaxHeight) {
            areaHeight = this.textAreaMaxHeight;
         }

         int width = screenWidth;
         int lineHeight = textRenderer.lineHeight() + 1;
         int barHeight = lineHeight + 2;
         // With lineHeight 10: body lines are 11 apart, the bands are 13 high, the body starts at
         // y 15 and must end by areaHeight - 15, and the track spans areaHeight - 28.
         int lineY = barHeight + 2;
         int textBottom = areaHeight - lineY;
         this.allLinesVisible = true;
         int shownLines = 0;
         int lastLine = this.textLines.length - 1;
         int trackInset = barHeight + 1;
         this.scrollTrackHeight = areaHeight - trackInset - trackInset;
         this.scrollTrackLength = this.scrollTrackHeight;
         int bandHeight = trackInset - 1;
         if(graphics != null) {
            graphics.setColor(6684514);
            graphics.fillRect(0, 0, screenWidth, areaHeight);
            graphics.setColor(109575);
            graphics.fillRect(0, 0, screenWidth, bandHeight);
            graphics.fillRect(0, areaHeight - bandHeight, screenWidth, bandHeight);
            graphics.setColor(0, 30, 0);
            graphics.drawLine(0, bandHeight - 1, screenWidth - 1, bandHeight - 1);
            graphics.drawLine(0, areaHeight - bandHeight, screenWidth - 1, areaHeight - bandHeight);
            graphics.setColor(textColor);
            // Centres the title in the top band; the subtraction binds before the shift.
            int titleY = bandHeight - textRenderer.lineHeight() >> 1;
            textRenderer.drawString(graphics, this.textLines[0], halfWidth, titleY, Graphics.TOP | Graphics.HCENTER);
            // The right footer label is texts[11][3], or texts[11][4] on the intro page.
            int rightKey = 3;
            if(this.textIndex == 2) {
               ++rightKey;
            }

            int footerY = areaHeight - bandHeight + titleY + 1;
            textRenderer.drawString(graphics, GameCanvas.texts[11][2], 1, footerY, Graphics.TOP | Graphics.LEFT);
            textRenderer.drawString(graphics, GameCanvas.texts[11][rightKey], screenWidth - 1, footerY, Graphics.TOP | Graphics.RIGHT);
         }

         int trackTop = bandHeight + 1;

         for(int line = this.firstVisibleLine; line < this.textLines.length; ++line) {
            int x = this.textMargin;
            if(graphics != null) {
               char first = '\0';

               try {
                  first = this.textLines[line].charAt(0);
               } catch (Exception e) {
                  ;
               }

               int anchor = Graphics.LEFT;
               boolean plain = true;
               // a leading '/' aligns the line right, '|' centres it
               switch(first) {
               case '/':
                  anchor = Graphics.RIGHT;
                  x = width - 1;
                  plain = false;
                  break;
               case '|':
                  anchor = Graphics.HCENTER;
                  x = (width - this.textMargin >> 1) + this.textMargin;
                  plain = false;
                  break;
               default:
                  break;
               }

               if(plain) {
                  textRenderer.drawString(graphics, this.textLines[line], x, lineY, Graphics.TOP | Graphics.LEFT);
               } else {
                  textRenderer.drawSegment(graphics, this.textLines[line], 1, this.textLines[line].length() - 1, x, lineY, anchor | Graphics.TOP);
               }
            }

            ++shownLines;
            // Stops as soon as another line would not fit above textBottom, which marks the page
            // as scrollable.
            if((lineY += lineHeight) > textBottom - lineHeight) {
               this.allLinesVisible = false;
               break;
            }
         }

         // When the lines ran out with room for one more, that free slot counts as shown too.
         if(lineY <= textBottom - lineHeight) {
            ++shownLines;
         }

         // For example, track 100, lastLine 20 and 8 lines shown give a thumb of 100 * 8 / 20 = 40
         // and 12 hidden lines; with firstVisibleLine 7 the thumb sits at (100 - 40) * 6 / 12 =
         // 30.
         int scrollPosition = this.firstVisibleLine - 1;
         boolean fullThumb = false;
         // A page with only a title gets a full-length thumb; lastLine becomes 1 so the division
         // below is never by zero.
         if(lastLine <= 0) {
            lastLine = 1;
            fullThumb = true;
         }

         int thumbHeight;
         if((thumbHeight = this.scrollTrackHeight * shownLines / lastLine) < this.minThumbHeight) {
            thumbHeight = this.minThumbHeight;
         }

         if(thumbHeight > this.scrollTrackHeight) {
            thumbHeight = this.scrollTrackHeight;
         }

         int hiddenLines;
         // When nothing is hidden, the thumb fills the track and hiddenLines is set to 1 to keep
         // the division valid.
         if((hiddenLines = lastLine - shownLines) <= 0) {
            hiddenLines = 1;
            fullThumb = true;
         }

         int thumbRange;
         int thumbY = (thumbRange = this.scrollTrackLength - thumbHeight) * scrollPosition / hiddenLines;
         if(fullThumb) {
            thumbHeight = this.scrollTrackHeight;
            thumbY = 0;
         }

         if(thumbY < 0) {
            thumbY = 0;
         }

         if(thumbY > thumbRange) {
            thumbY = thumbRange;
         }

         graphics.setColor(32768);
         // The thumb is drawn 1 pixel inside the track outline at its top and bottom.
         graphics.fillRect(screenWidth - this.scrollBarWidth - this.scrollBarMargin, trackTop + thumbY + 1, this.scrollBarWidth, thumbHeight - 2);
         graphics.setColor(16384);
         graphics.drawRect(screenWidth - this.scrollBarWidth - this.scrollBarMargin, trackTop, this.scrollBarWidth - 1, this.scrollTrackHeight - 1);
      } catch (Exception e) {
         ;
      }

      graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
   }

   /**
    * Loads textKeys[textIndex] from the resource pack and switches into text mode; a null or empty
    * text, or a failed read, leaves the screen unchanged. The canvas loop flag and background
    * colour are saved for closeText, and the game loop is switched off so repaintCanvas repaints
    * directly.
    */
   private void openText() {
      boolean failed = false;
      String text = null;

      try {
         if((text = GameData.resourcePack.readString(this.textKeys[this.textIndex])) == null) {
            failed = true;
         } else if(text.length() < 1) {
            failed = true;
         }
      } catch (Exception e) {
         failed = true;
      }

      if(failed) {
         return;
      }

      this.redrawHeader = true;
      // Wrap width leaves room for both margins and the scroll bar; on a 128-pixel screen it is
      // 128 - 8 - 4 - 1 - 1 = 114.
      this.textLines = GameData.wrapText(text, textRenderer, screenWidth - 2 * this.textMargin - this.scrollBarWidth - this.scrollBarMargin - 1, true);
      this.firstVisibleLine = 1;
      this.textMode = true;
      this.matchedKey = 0;
      this.savedInGameLoop = canvas.inGameLoop;
      this.savedBackgroundColor = this.backgroundColor;
      canvas.inGameLoop = false;
      this.backgroundColor = -1;
      this.headerHeight = 0;
      this.textAreaMaxHeight = screenHeight;
      this.headerImage = null;
      // The intro page gets a header image; if it fails to load, the canvas loop flag is put back
      // and the text is kept to the top half instead.
      if(this.textIndex == 2) {
         this.headerHeight = screenHeight >> 1;

         try {
            this.headerImage = Image.createImage("/il.png");
            this.headerHeight = this.headerImage.getHeight();
         } catch (Exception e) {
            canvas.inGameLoop = this.savedInGameLoop;
            this.headerHeight = 0;
            this.textAreaMaxHeight = screenHeight >> 1;
         }
      }

      this.curtainHeight = halfHeight;
   }

   /**
    * Leaves text mode, freeing the page and header and restoring the loop flag and background
    * colour saved by openText.
    */
   private void closeText() {
      this.headerImage = null;
      this.textLines = null;
      this.textMode = false;
      this.matchedKey = 0;
      canvas.inGameLoop = this.savedInGameLoop;
      this.backgroundColor = this.savedBackgroundColor;
   }

   // opening animation: black bars shrinking towards the edges
   private final void drawCurtain(Graphics graphics) {
      // Each frame shrinks the bars by 16 until curtainHeight reaches 0 or below; on a 128-pixel
      // screen the bars are 64, 48, 32 and 16 high, so four frames.
      if(this.curtainHeight <= 0) {
         return;
      }

      if(this.curtainHeight > halfHeight) {
         this.curtainHeight = halfHeight;
      }

      drawBars(graphics, this.curtainHeight, screenHeight - this.curtainHeight);
      this.curtainHeight -= 16;
      // Forces drawView to redraw the header the bars just covered.
      this.redrawHeader = true;
   }

   /**
    * Blackens everything above top and below bottom; when a gap remains, three decorative lines
    * are drawn in the black 2 to 4 pixels beyond each edge.
    */
   private static void drawBars(Graphics graphics, int top, int bottom) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, top);
      graphics.fillRect(0, bottom, screenWidth, screenHeight - bottom);
      if(top < bottom) {
         graphics.setColor(10977024);
         graphics.drawLine(0, top - 4, screenWidth - 1, top - 4);
         graphics.drawLine(0, top + 2 - 4, screenWidth - 1, top + 2 - 4);
         graphics.drawLine(0, bottom - 1 + 4, screenWidth - 1, bottom - 1 + 4);
         graphics.drawLine(0, bottom - 3 + 4, screenWidth - 1, bottom - 3 + 4);
         graphics.setColor(16761344);
         graphics.drawLine(0, top + 1 - 4, screenWidth - 1, top + 1 - 4);
         graphics.drawLine(0, bottom - 2 + 4, screenWidth - 1, bottom - 2 + 4);
      }

   }

   /**
    * Outside the game loop the canvas is repainted and the call waits for it to finish; inside the
    * loop GameCanvas.tick drives the frame instead. Failures are ignored.
    */
   private static void repaintCanvas() {
      if(canvas != null) {
         try {
            if(!canvas.inGameLoop) {
               canvas.repaint();
               canvas.serviceRepaints();
            } else {
               canvas.tick();
            }

            return;
         } catch (Exception e) {
            return;
         }
      }
   }

   /**
    * Blocks the calling thread showing menus until running is cleared. The first call in the
    * process shows three timed splash images and then the sound-choice menu; later calls play menu
    * music and open the main menu with item 1 selected. On leaving, two of the cheats are copied
    * into GameCanvas flags and the menu resources are released.
    */
   public final void runScreen() {
      this.menuReady = false;
      boolean wasFirstRun = firstRun;
      if(firstRun) {
         canvas.inGameLoop = false;

         try {
            this.backgroundColor = 0;
            this.splashImage = Image.createImage("/lp.png");
            repaintCanvas();
            Thread.sleep(1500L);
         } catch (Exception e) {
            ;
         }

         try {
            this.splashImage = null;
            // The position and size of this splash come from a 3-byte header in resource lz.
            byte[] header = GameData.resourcePack.readBytes("lz", 3);
            byte[] data = GameData.resourcePack.readBytes("lz", 3 + GameCanvas.toWord(header[0], header[1]), header[2] - 3);
            this.splashImage = Image.createImage(data, 3, data.length - 3);
            this.backgroundColor = 16777215;
            repaintCanvas();
            Thread.sleep(2500L);
         } catch (Exception e) {
            this.running = false;
            canvas.running = false;
            GameMidlet.exitGame();
            return;
         }

         try {
            this.splashImage = null;
            this.backgroundColor = 0;
            this.splashImage = Image.createImage("/or.png");
            repaintCanvas();
            Thread.sleep(1500L);
         } catch (Exception e) {
            ;
         }

         // After the splashes the level is reset and sound stays off until menu 3 records a
         // choice.
         canvas.inGameLoop = false;
         GameData.currentLevel = 0;
         GameData.soundEnabled = false;
      } else {
         playMenuMusic();
      }

      this.backgroundColor = -1;
      this.splashImage = null;
      firstRun = false;
      // Starts a level on the canvas behind the menu unless the game loop is already running.
      if(!canvas.inGameLoop) {
         canvas.inGameLoop = true;
         canvas.highlightIndex = -1;
         canvas.needsRepaint = true;
         canvas.startLevel();
      }

      int startMenu = 0;
      if(wasFirstRun) {
         startMenu = 3;
      }

      this.openMenu(startMenu);
      // previousMenuId is pinned to the start menu, so back on the sound-choice menu reopens that
      // same menu.
      this.previousMenuId = startMenu;
      if(!wasFirstRun) {
         // Later runs preselect item 1, which closes the menu on confirm.
         this.selectedIndex = 1;
      }

      this.matchedKey = 0;
      this.running = true;
      this.menuReady = true;
      if(showCreditsOnStart) {
         this.textIndex = 1;
         this.openText();
         showCreditsOnStart = false;
      }

      long lastKeyTime = 0L;

      while(this.running) {
         try {
            if(this.matchedKey != 0) {
               // wait out the key repeat delay, interrupted by a release or a new press
               long elapsed;
               // For example, repeatDelay 70 (210 ms) with 90 ms since the last handling leaves
               // (210 - 90) / 3 = 40 steps of 3 ms.
               if((elapsed = System.currentTimeMillis() - lastKeyTime) >= this.repeatDelay * 3L) {
                  this.repeatDelay = 0L;
               } else {
                  this.repeatDelay = (this.repeatDelay * 3L - elapsed) / 3L;
               }

               for(int step = 0; step < this.repeatDelay; ++step) {
                  try {
                     Thread.sleep(3L);
                  } catch (Exception e) {
                     ;
                  }

                  // A release (matchedKey 0) or a fresh press ends the wait early.
                  if(this.matchedKey == 0 | this.newKeyPress) {
                     break;
                  }
               }

               if(this.matchedKey != 0) {
                  this.processKey();
               }

               // The next wait is the repeat interval, or the longer initial delay after a fresh
               // press.
               this.repeatDelay = this.repeatInterval;
               if(this.newKeyPress) {
                  this.newKeyPress = false;
                  this.repeatDelay = this.initialRepeatDelay;
               }

               lastKeyTime = System.currentTimeMillis();
            }

            repaintCanvas();
            Thread.sleep(3L);
         } catch (Exception e) {
            ;
         }
      }

      if(this.cheatSeven) {
         GameCanvas.noRestriction = true;
      }

      if(this.cheatEight) {
         GameCanvas.noGravity = true;
      }

      this.textLines = null;
      this.menuItems = null;
      this.splashImage = null;
      this.footerImage = null;
      // Clears GameCanvas static state once the menu has closed.
      GameCanvas.resetStatic();
   }

   /**
    * Stores only the sound, hints and extra option flags: stored data is reloaded first so every
    * other field is written back as it was read, and the in-memory currentLevel, which the load
    * replaced, is put back afterwards.
    */
   private static void saveSettings() {
      boolean sound = GameData.soundEnabled;
      boolean hints = GameData.hintsOn;
      boolean extra = GameData.extraOption;
      int level = GameData.currentLevel;
      GameData.load();
      GameData.soundEnabled = sound;
      GameData.hintsOn = hints;
      GameData.extraOption = extra;
      GameData.save();
      GameData.currentLevel = level;
   }

   static void readScreenSize() {
      screenWidth = canvas.getWidth();
      screenHeight = canvas.getHeight();
      halfWidth = screenWidth >> 1;
      halfHeight = screenHeight >> 1;
      quarterHeight = halfHeight >> 1;
   }

   /**
    * True when currentLevel is past 1 or savedGame is non-zero; for example, level 1 with
    * savedGame 0 gives false, which greys out and skips main-menu item 1.
    */
   private static boolean hasSavedGame() {
      return GameData.currentLevel > 1 | GameData.savedGame != 0;
   }
}
