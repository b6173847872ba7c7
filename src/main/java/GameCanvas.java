/*
 * Runs the game screen of a MIDP game on its own thread. run alternates between the main menu and
 * levels, turning recorded key presses into player actions and calling tick about every 99 ms to
 * update walking, gravity, jumps, shots and timers before repainting synchronously. startLevel
 * reads a level record into tile grids and fills entityData and projectileData. These tables are
 * indexed [field][slot], shared by every update and draw method, and slot 0 holds the player.
 * Sprite tables and images are loaded lazily behind a progress bar and released by stopGame, and
 * painting stacks background, clouds, tiles, entities, shots, HUD, menus and speech bubbles.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Game screen: loads levels, runs the entity logic and draws the world.
 */
public final class GameCanvas extends BaseCanvas implements Runnable {
    int screenHeight;
    int halfHeight;
    int fireKeyCode;
    int screenWidth;
    int halfWidth;
    /**
     * Two thirds of the screen width; the upper bound for speech-bubble text and the edge distance
     * that forces a bubble to one side.
     */
    int maxTextWidth;
    /**
     * Byte offset in levelData where the 30 object triples (tile x, tile y, type) start; the bytes
     * before it hold map size, the picture flag and the two gradient colours.
     */
    int objectDataStart;
    /**
     * String groups read from the "st" record: group 2 holds the pause-menu captions, groups 3 and
     * 4 the level-end texts and continue prompt.
     */
    static String[][] texts;
    /**
     * Speech lines, chosen by index through talkTable; a leading '_' makes the nearest entity of
     * lastTalkType the speaker.
     */
    String[] talkLines;
    Image arrowImage;
    /**
     * Cycles 0, 1, 2 once per drawObjects call; sighting messages are queued only on 0, so at most
     * every third frame.
     */
    int effectTimer;
    /**
     * Number of foreground tiles with value -67 still on the map; the last flag entity only wins
     * the level once this is zero.
     */
    int gemCount;
    int flyerCount;
    static boolean noFlyers;
    int bgBottomB;
    /**
     * When set, markVisibleSprites and unlockUnits skip their filtering so every sprite and unit
     * image is loaded.
     */
    static boolean promptFlag;
    int bgTopB;
    boolean useOffscreen;
    boolean skipDiagonals;
    static boolean plainBackground;
    boolean outlineMenu;
    /**
     * Per unit type (7) and frame (23), a byte array of (x offset, y offset, part) triples; null
     * for frames with no parts.
     */
    byte[][] animationFrames;
    /**
     * Six rows per sprite: sheet x, sheet y, width, height, draw offset x, draw offset y. The high
     * bit of x and y selects the sheet.
     */
    byte[][] spriteCoords;
    boolean running;
    int menuItemCount;
    int menuSelection;
    boolean menuOpen;
    boolean redrawMenu;
    /**
     * Per unit type, 45 part records of six bytes: source x, source y, width, height, offset x,
     * offset y; null for all-zero records.
     */
    byte[][] frameTable;
    int menuWidth;
    int healthPerHeart;
    /**
     * Current detail, 0..maxDetailLevel: 0 draws a plain average colour, 1 and 2 the gradient, 3
     * tries the picture background.
     */
    static byte detailLevel;
    static byte maxDetailLevel;
    int extraScrollSteps;
    boolean scrollFollow;
    Image dummyImage;
    boolean exiting;
    boolean levelEnded = false;
    boolean fadingIn = false;
    boolean continueReady = false;
    boolean firstFrame;
    /**
     * Entity type 6; the level is won by reaching the last entity of this type, and entities of
     * this type turn into type 2 when touched or highlighted.
     */
    int flagType;
    /**
     * Height in pixels of the black bars that close in from top and bottom at the level end.
     */
    int fadeLevel;
    boolean firstLayout;
    int bgAvgB;
    int bgAvgG;
    int bgAvgR;
    boolean demoMode;
    int mapViewHeight;
    boolean inGameLoop;
    int bgBottomG;
    /**
     * Slot examined by the periodic highlight scan in tick.
     */
    int scanIndex;
    static boolean noGravity;
    static boolean noRestriction;
    boolean onSlope;
    int bgTopG;
    int maxBubbleHeight;
    /**
     * Entity type 3, the one that shoots at the player instead of only chasing.
     */
    int attackerType;
    boolean actionKeyPending;
    boolean moveKeyPending;
    int currentKey;
    /**
     * Divisor applied to the camera position when drawing clouds: 2, or 3 for large parallax
     * scales.
     */
    int cloudParallax;
    /**
     * Divisors that turn camera coordinates into background coordinates, set by computeScale.
     */
    int scaleX;
    int scaleY;
    int lastDefeated;
    int lastDefeatedIndex;
    /**
     * Seven (x, y, part) triples per animation frame record, 21 bytes.
     */
    int frameSize;
    int framesPerType;
    boolean keyHandled;
    boolean keyReleased;
    int objectCount;
    /**
     * Number of chunk triples in each level record after the object triples: 259 with the default
     * sizes.
     */
    int chunkEntryCount;
    /**
     * Number of sprites with coordinates: 196 with the default numbering.
     */
    int spriteTotal;
    int spriteCount;
    int chunkTypeCount;
    static int menuTrack;
    int progressCount;
    static int reservedSize;
    static int bottomInset;
    static int lastLevel;
    /**
     * Level whose resources are currently loaded; a different GameData.currentLevel makes
     * startLevel drop and rebuild images.
     */
    int loadedLevel;
    int progressTotal;
    /**
     * Tile values per map cell, [column][row], sized mapColumns + 1 by mapRows + 1 because both
     * hold the highest index.
     */
    byte[][] backgroundTiles;
    /**
     * Second layer holding only the collectible -67 values; drawn over backgroundTiles and emptied
     * on pickup.
     */
    byte[][] foregroundTiles;
    /**
     * Background grid of sprite numbers, [column][row], filled by fillMapIndex; one column of five
     * for the gradient or four columns of one for the picture.
     */
    byte[][] bgTileIndex;
    /**
     * Decorative flyers, [field][index]: kind, x, y, dx, dy, frame countdown, frame, countdown
     * reload.
     */
    int[][] flyers;
    /**
     * Collision height per map cell, taken from the "pl" record by tile value; zero or less means
     * no ground in that cell.
     */
    byte[][] collisionTiles;
    /**
     * The current level's record: header, object triples and chunk triples.
     */
    byte[] levelData;
    /**
     * Entity fields by row: 0 type, 1-2 x/y of the top-left, 3 jump offset, 4 facing (1 left), 5
     * frame, 6 horizontal speed, 7 vertical delta, 8-9 previous x/y, 10-11 width/height, 12 health
     * (negative while stunned), 13 speed, 14 climb speed, 15 frame counter, 18 frames seen, 19
     * grounded, 20-22 tile column, row, surface flags, 23 stun seconds, 24 half width.
     */
    int[][] entityData;
    /**
     * Cloud records, [field][slot]: length in middle tiles plus one, right-end x, y; a length of
     * zero or less marks a free slot.
     */
    int[][] clouds;
    /**
     * Shot fields by row: 0 sprite (0 = free), 1-2 centre x/y, 3-4 velocity, 5-6 size, 7 move
     * delay, 8 update/draw bits, 9 set to 100, 10 shooter type, 11-12 half size.
     */
    int[][] projectileData;
    /**
     * Jump steps as (dx, dy, frame) triples, built on first use by jumpStep.
     */
    int[] jumpTable;
    static boolean inMenu;
    MenuScreen menuScreen;
    static boolean lockUnregistered;
    /**
     * Wrapped lines of the current speech bubble; null when no bubble is shown.
     */
    String[] messageLines;
    boolean updateOffscreen;
    /**
     * Largest horizontal and vertical distance from the player at which entities are still
     * updated.
     */
    int scrollRangeX;
    int scrollRangeY;
    /**
     * Chunk tile bytes, read on first stampChunk call and freed by startLevel once the map is
     * built.
     */
    byte[] objectBytes;
    int jumpTableLength;
    private Random random;
    /**
     * First background sprite number (174); lower sprite numbers are map tiles and have tileRemap
     * entries.
     */
    int tileBase;
    static String storeName;
    /**
     * Slot currently drawn as type 2 by the flag highlight, or -1.
     */
    int highlightIndex;
    static boolean testMode;
    /**
     * Horizontal cloud movement in pixels per frame, -2..2, changed by updateRandomEvent.
     */
    int cloudDrift;
    int maxEntities;
    /**
     * Cut sprite images by sprite number; 201 entries, the last five holding mirrored copies.
     */
    Image[] spriteImages;
    int chunkWidth;
    int chunkHeight;
    static boolean lowDetail;
    boolean messageOnRight;
    /**
     * Time of the last health change; the last heart blinks for 2.3 s after it, and 0 stops the
     * blinking.
     */
    long blinkTimer;
    long lastAttackTime;
    long lastBlinkTime;
    /**
     * Chance value of the message currently shown; messages with an equal or lower chance do not
     * replace it.
     */
    int messagePriority;
    long lastScanTime;
    static int startMode;
    int scrollMargin;
    int maxProjectiles;
    int gemX;
    int gemY;
    boolean hudShifted;
    int bgBottomR;
    boolean pendingResult;
    boolean needsRepaint;
    boolean showProgress;
    int bgTopR;
    Graphics offscreenGraphics;
    boolean needsSave;
    boolean debugMode;
    Image offscreenImage;
    boolean blinkRed;
    /**
     * Slot of the entity currently holding the player, or -1.
     */
    int capturedIndex;
    /**
     * Distance from the end of the movable sprites to their mirrored copies: 12 by default.
     */
    int spriteOffset;
    static boolean singleUnit;
    /**
     * Sprites this level needs, built by markVisibleSprites; null means load all.
     */
    boolean[] usedSprites;
    static boolean coarseProgress = false;
    int bgTileHeight;
    int bgTileWidth;
    int heartBase;
    /**
     * Index of the first bubble line shown, advanced a page at a time.
     */
    int messageScroll;
    int spriteStart;
    /**
     * Entity types from 10 up are static contact triggers, and message groups are spaced by this
     * value.
     */
    int enemyTypeBase;
    boolean needsOffscreen;
    long cooldownStart;
    boolean showSplash;
    /**
     * For each map tile value, the sprite shown instead while flashFlag is set; zero means none.
     */
    byte[] tileRemap;
    long lastSecond;
    int lastTalkType;
    /**
     * Slot of the entity the bubble points at.
     */
    int messageTarget;
    Thread gameThread;
    long actionStart;
    /**
     * Message groups, [field][group]: first line index, line count, chance percent.
     */
    int[][] talkTable;
    long fadeStartTime;
    long nextEventTime;
    long lastMessageTime;
    boolean frameToggle;
    /**
     * Unit types that get images this level; null means all.
     */
    boolean[] unlockedUnits;
    int unitOffsetX;
    /**
     * Unit sheets for the seven types, mirrored copies seven entries later.
     */
    Image[] unitImages;
    /**
     * Lines already shown, per talk line index; static, so it lasts as long as the class.
     */
    static boolean[] talkUsed;
    long endCheckTime;
    int stepDistance;
    boolean flashFlag;
    int textWidth;
    int progressWidth;
    int progressNow;
    int progressLast;
    boolean levelWon = false;
    long lastFlashTime;
    int scrollStep;
    int visibleBgCols;
    int bgCols;
    int visibleTileCols;
    int tileCols;
    /**
     * Highest column index of the map; the grid is one wider.
     */
    int mapColumns;
    int bgTileMaxX;
    int mapPixelWidth;
    int bubbleX;
    /**
     * Map coordinates of the view's top-left corner.
     */
    int cameraX;
    /**
     * Background coordinates: the camera divided by the parallax scales.
     */
    int scaledX;
    /**
     * Largest camera position that keeps the view inside the map.
     */
    int maxCameraX;
    int progressMargin;
    int visibleBgRows;
    int bgRows;
    int topOffset;
    int visibleTileRows;
    int tileRows;
    int mapRows;
    int bgTileMaxY;
    int mapPixelHeight;
    int hudOffset;
    int bubbleY;
    int cameraY;
    int scaledY;
    int maxCameraY;
    static boolean smoothScroll;
    boolean inCooldown;

    static {
        singleUnit = false;
        promptFlag = false;
        lockUnregistered = promptFlag;
        maxDetailLevel = 3;
        noFlyers = true;
        // lowDetail holds only when no detail level above 0 exists and promptFlag is off, so it is
        // false while maxDetailLevel is 3.
        lowDetail = maxDetailLevel < 1 & !promptFlag;
        smoothScroll = true;
        plainBackground = false;
        testMode = true;
        reservedSize = 32;
        storeName = "R_H";
        menuTrack = 10;
        noGravity = false;
        noRestriction = false;
        detailLevel = maxDetailLevel;
        startMode = 0;
        lastLevel = 8;
        inMenu = false;
        bottomInset = 0;
    }

    /**
     * Sets defaults and screen-derived measures; level-dependent values are replaced by
     * startLevel. The game thread is created here but only started by startGame.
     */
    public GameCanvas() {
        demoMode = false;
        exiting = false;
        mapColumns = 10;
        mapRows = 10;
        mapPixelWidth = 0;
        mapPixelHeight = 0;
        bgTileMaxX = mapColumns;
        bgTileMaxY = mapRows;
        menuOpen = false;
        outlineMenu = false;
        skipDiagonals = true;
        debugMode = false;
        hudShifted = false;
        hudOffset = 0;
        topOffset = 0;
        screenWidth = getWidth();
        screenHeight = getHeight();
        mapViewHeight = screenHeight;
        halfWidth = screenWidth >> 1;
        halfHeight = screenHeight >> 1;
        // 20 px map tiles: a 240 x 320 screen shows 12 x 16 full tiles, one more of each for
        // partial tiles.
        tileCols = screenWidth / 20;
        tileRows = mapViewHeight / 20;
        visibleTileCols = tileCols + 1;
        visibleTileRows = tileRows + 1;
        cameraX = 0;
        cameraY = 0;
        scaledX = cameraX;
        scaledY = cameraY;
        maxCameraX = mapPixelWidth;
        maxCameraY = mapPixelHeight;
        bgTileWidth = 20;
        bgTileHeight = 40;
        bgCols = screenWidth / bgTileWidth;
        bgRows = mapViewHeight / bgTileHeight;
        visibleBgCols = bgCols + 1;
        visibleBgRows = bgRows + 1;
        bgAvgR = 0;
        bgAvgG = 100;
        bgAvgB = 255;
        maxEntities = 30;
        maxProjectiles = 7;
        random = new Random();
        progressTotal = 1000;
        progressMargin = 5;
        progressWidth = screenWidth - 2 * progressMargin;
        progressNow = 0;
        progressLast = 0;
        progressCount = 0;
        frameSize = 7;
        framesPerType = 23;
        heartBase = 191;
        tileBase = 174;
        // Sprite numbering: movable sprites 179..183, total 174 + 5 + 5 + 12 = 196, and offset 196
        // - 179 - 5 = 12, so mirrored copies land at 196..200.
        spriteStart = tileBase + 5;
        spriteCount = 5;
        spriteTotal = tileBase + 5 + spriteCount + 12;
        spriteOffset = spriteTotal - spriteStart - spriteCount;
        frameToggle = false;
        unitOffsetX = 0;
        effectTimer = 0;
        flashFlag = false;
        lastFlashTime = 0L;
        useOffscreen = false;
        needsOffscreen = true;
        gemX = 2;
        gemY = 2;
        blinkTimer = 0L;
        menuSelection = 0;
        menuItemCount = 7;
        menuWidth = 0;
        redrawMenu = true;
        fadeStartTime = 0L;
        fadeLevel = 0;
        firstFrame = true;
        showSplash = false;
        showProgress = false;
        needsRepaint = false;
        scrollFollow = true;
        highlightIndex = -1;
        endCheckTime = 0L;
        // Bubble text uses two thirds of the screen, centred: on a 240 px screen 160 px wide
        // starting at x 40.
        textWidth = screenWidth * 2 / 3;
        maxBubbleHeight = screenHeight * 2 / 3;
        bubbleX = screenWidth - textWidth >> 1;
        bubbleY = screenHeight - maxBubbleHeight >> 1;
        lastTalkType = -1;
        firstLayout = true;
        messageScroll = 0;
        messageTarget = 0;
        maxTextWidth = screenWidth * 2 / 3;
        inGameLoop = false;
        running = false;
        loadedLevel = -1;
        gemCount = 0;
        chunkWidth = 5;
        chunkHeight = 5;
        chunkTypeCount = 129;
        chunkEntryCount = 200;
        objectDataStart = 9;
        objectCount = 30;
        bgTopR = 0;
        bgTopG = 255;
        bgTopB = 0;
        bgBottomR = 255;
        bgBottomG = 0;
        bgBottomB = 0;
        scaleX = 1;
        scaleY = 1;
        onSlope = false;
        enemyTypeBase = 10;
        capturedIndex = -1;
        actionStart = 0L;
        attackerType = 3;
        // Update range, raised by startLevel to at least the screen size plus 10.
        scrollRangeX = 277;
        scrollRangeY = 277;
        updateOffscreen = false;
        lastAttackTime = 0L;
        flagType = 6;
        healthPerHeart = 33;
        cooldownStart = 0L;
        inCooldown = false;
        stepDistance = 10;
        scrollMargin = 20;
        scrollStep = 2;
        // Half a screen in 20 px units, 6 on a 240 px screen; extra camera steps per frame in
        // followCamera.
        extraScrollSteps = screenWidth / 2 / 20;
        fireKeyCode = KEY_POUND;
        moveKeyPending = false;
        actionKeyPending = false;
        currentKey = 0;
        keyHandled = true;
        keyReleased = false;
        pendingResult = false;
        needsSave = true;
        nextEventTime = 0L;
        cloudDrift = -1;
        cloudParallax = 2;
        // Three rows (length, x, y) for up to 30 clouds.
        clouds = new int[3][30];
        flyerCount = 10;
        messagePriority = 0;
        lastMessageTime = 0L;
        // MenuScreen resources are initialised before its screen size is copied from this canvas.
        MenuScreen.initResources();
        screenWidth = getWidth();
        screenHeight = getHeight();
        mapViewHeight = screenHeight;
        MenuScreen.screenWidth = screenWidth;
        MenuScreen.screenHeight = screenHeight;
        gameThread = new Thread(this);
    }

    /**
     * One game frame, called from run and from showNotify. The world update runs only when
     * canUpdate holds, the camera is then clamped, the screen is painted synchronously, and shots,
     * jumps and stun or shoot timers advance after painting. The rest of a 99 ms budget is slept:
     * a frame that took 30 ms sleeps 69 ms.
     */
    final void tick() {
        long currentTimeMillis = System.currentTimeMillis();
        try {
            // Counts this sprite table byte down by 2 per frame while positive; the access is
            // guarded because spriteCoords is null until loadSprites runs.
            if (spriteCoords[5][57] > 0) {
                spriteCoords[5][57] -= 2;
            }
        } catch (Exception e1) {}
        // On level 0 and below the world keeps running behind the main menu; on real levels the
        // main menu pauses it.
        boolean canUpdate = inGameLoop & (!inMenu | GameData.currentLevel < 1);
        if (canUpdate) {
            updateRandomEvent();
            updateEntities();
            followCamera();
            keepPlayerInView();
            updateEnemies();
            updateStates();
            try {
                // The tile at the player's centre column and top row is checked, then the tile
                // below. For x 95 and y 130 that is column 5, rows 6 and 7.
                int tileX = (entityData[1][0] + 10) / 20;
                int tileY = entityData[2][0] / 20;
                boolean collected = false;
                if (foregroundTiles[tileX][tileY] == -67) {
                    foregroundTiles[tileX][tileY] = 0;
                    collected = true;
                    // The pickup position is turned into screen coordinates so drawGame can move
                    // the item toward the counter at (2, 2).
                    gemX = tileX * 20 - cameraX;
                    gemY = tileY * 20 - cameraY;
                }
                tileY++;
                if (!collected && foregroundTiles[tileX][tileY] == -67) {
                    foregroundTiles[tileX][tileY] = 0;
                    collected = true;
                    gemX = tileX * 20 - cameraX;
                    gemY = tileY * 20 - cameraY;
                }
                if (collected) {
                    // The sprite's own offsets are added because drawGame draws the flying item
                    // with drawImage rather than drawSprite.
                    gemX += spriteCoords[4][189];
                    gemY += spriteCoords[5][189];
                    if (gemCount > 0) {
                        gemCount--;
                    }
                }
            } catch (Exception e1) {}
            // A shown bubble advances one page every 3.51 s; updateMessage clears it after the
            // last page.
            if (messageLines != null && currentTimeMillis - lastMessageTime > 3510L) {
                lastMessageTime = currentTimeMillis;
                updateMessage();
            }
        }
        try {
            // The highlight swaps the entity's type: it is painted as type 2 and set back to
            // flagType right after the repaint below.
            if (highlightIndex >= 0) {
                entityData[0][highlightIndex] = 2;
            }
            // Every 777 ms, while nothing is highlighted, the next slot is examined round-robin. A
            // flag entity that is not the only one left gets highlighted; 30 slots take about 23 s
            // for a full sweep.
            if (currentTimeMillis - lastScanTime > 777L & highlightIndex < 0) {
                lastScanTime = currentTimeMillis;
                scanIndex++;
                if (scanIndex >= maxEntities) {
                    scanIndex = 0;
                }
                if (entityData[0][scanIndex] == flagType && !isLastOfType(scanIndex)) {
                    highlightIndex = scanIndex;
                    entityData[0][highlightIndex] = 2;
                }
            }
        } catch (Exception e1) {}
        // Keeps the camera inside the map; the bottom clamp is skipped once the player fell out of
        // the map, so the view can follow below.
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX > maxCameraX) {
            cameraX = maxCameraX;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (scrollFollow && cameraY > maxCameraY) {
            cameraY = maxCameraY;
        }
        // Outside real levels and without a type 1 player, the view is pinned to the bottom-left
        // corner, lowered by bottomInset.
        if (GameData.currentLevel < 1 && entityData[0][0] != 1) {
            cameraX = 0;
            cameraY = maxCameraY + bottomInset;
        }
        // Background coordinates divide the camera by the parallax scale: cameraY 300 with scaleY
        // 3 draws the background from 100.
        if (smoothScroll) {
            scaledX = cameraX / scaleX;
            scaledY = cameraY / scaleY;
            // A single background column exactly one screen wide, or a single row exactly one
            // screen tall, never scrolls on that axis.
            if (bgTileMaxX == 0 & bgTileWidth == screenWidth) {
                scaledX = 0;
            }
            if (bgTileMaxY == 0 & bgTileHeight == screenHeight) {
                scaledY = 0;
            }
        }
        // serviceRepaints returns only after paint has finished, which the highlight restore below
        // relies on.
        repaint();
        serviceRepaints();
        try {
            // The highlight is dropped 133 ms after the scan; until then tick re-applies it before
            // every paint.
            if (highlightIndex >= 0) {
                entityData[0][highlightIndex] = flagType;
                if (currentTimeMillis - lastScanTime >= 133L) {
                    highlightIndex = -1;
                }
            }
        } catch (Exception e1) {}
        updateTarget();
        updateBlink();
        frameToggle = !frameToggle;
        // These run after painting, so each frame shows the state from before this part of the
        // step.
        if (canUpdate) {
            updateProjectiles();
            updateJumps();
            updateTimers();
        }
        long elapsed = System.currentTimeMillis() - currentTimeMillis;
        long frameTime = 99L;
        if (elapsed < frameTime) {
            try {
                Thread.sleep(frameTime - elapsed);
            } catch (Exception e1) {}
        }
    }

    /**
     * Maps a signed byte to 0..255, e.g. -67 becomes 189; level and table bytes go through it
     * wherever an index, size or colour is needed.
     */
    private static int toUnsigned(byte value) {
        int result = value;
        if (value < 0) {
            result = 256 + value;
        }
        return result;
    }

    /**
     * Eases the camera toward a framing point in steps of scrollStep. The player is kept a quarter
     * screen from the left edge when facing right, or from the right edge less its 20 px width
     * when facing left. The step budget grows with speed: on a 240 px screen, speed 7 allows 7 / 2
     * + 1 + 6 = 10 steps, 20 px per frame.
     */
    private final void followCamera() {
        // A dead band of scrollStep + 1 pixels keeps the camera from stepping back and forth
        // across the target.
        int tolerance = scrollStep + 1;
        int targetX = screenWidth >> 2;
        if (entityData[4][0] > 0) {
            targetX = screenWidth - targetX - 20;
        }
        int playerX = entityData[1][0] - cameraX;
        int maxSteps = entityData[13][0] / scrollStep + 1 + extraScrollSteps;
        for (int step = 0; Math.abs(playerX - targetX) > tolerance & step < maxSteps; playerX = entityData[1][0] - cameraX, step++) {
            if (playerX < targetX) {
                scrollLeft();
            } else {
                scrollRight();
            }
        }
        // Vertically the player is kept three quarters down the view less 20 px, moving at most 2
        // steps (4 px) per frame. Holding 8 moves the target to the top quarter, showing more
        // below.
        int margin = mapViewHeight >> 2;
        int targetY = mapViewHeight - margin - 20;
        if (currentKey == KEY_NUM8) {
            targetY = margin;
        }
        int playerY = entityData[2][0] - cameraY;
        for (int step = 0; Math.abs(playerY - targetY) > tolerance & step < 2; playerY = entityData[2][0] - cameraY, step++) {
            if (playerY < targetY) {
                scrollUp();
            } else {
                scrollDown();
            }
        }
    }

    /**
     * True when the last settleEntity found ladder tiles both at and above the entity (flag 6000);
     * type 7 entities never count as climbing.
     */
    private final boolean isClimbing(int index) {
        return entityData[22][index] == 6000 & entityData[0][index] != 7;
    }

    /**
     * Tiles 2..11 count as ladder. A point at offsetX (0..19) in its column is on a ladder when
     * the ladder continues to the right and offsetX is at least 10, or ends there and offsetX is
     * at most 10. A ladder only in its own column with offsetX 12 gives false.
     */
    private static boolean isOnLadder(int tile, int rightTile, int offsetX) {
        boolean ladder = tile >= 2 & tile <= 11;
        boolean rightLadder = rightTile >= 2 & rightTile <= 11;
        return ladder & rightLadder & offsetX >= 10 | ladder & !rightLadder & offsetX <= 10;
    }

    /**
     * Draws the pause menu centred in the map view over the last game frame and drops any bubble
     * first. The widest caption is measured once and cached in menuWidth, and when the rows do not
     * fit the view the row gap shrinks from 3 to 2 px.
     */
    private final void drawGameMenu(Graphics graphics) {
        messageLines = null;
        int optionCount = texts[2].length;
        if (menuWidth <= 0) {
            for (int i = 0; i < optionCount; i++) {
                int width = MenuScreen.textRenderer.stringWidth(texts[2][i]);
                if (width > menuWidth) {
                    menuWidth = width;
                }
            }
        }
        int lineHeight = MenuScreen.textRenderer.lineHeight() + 3;
        // Hiding the detail entry also removes one row from the box height.
        int shownItems = this.menuItemCount;
        if (maxDetailLevel < 1) {
            shownItems--;
        }
        int menuHeight = lineHeight * shownItems;
        int boxWidth = menuWidth;
        int menuX = (screenWidth - boxWidth) / 2;
        if (menuHeight >= mapViewHeight) {
            lineHeight = MenuScreen.textRenderer.lineHeight() + 2;
            menuHeight = lineHeight * shownItems;
        }
        int menuY = topOffset + (mapViewHeight - menuHeight) / 2;
        graphics.setFont(MenuScreen.font);
        graphics.setClip(0, topOffset, screenWidth, mapViewHeight);
        int color = graphics.getColor();
        graphics.setColor(6684522);
        graphics.fillRect(menuX - 7, menuY - 7, boxWidth + 7 + 7, menuHeight + 7 + 7);
        graphics.setColor(0);
        graphics.drawRect(menuX - 7, menuY - 7, boxWidth + 7 + 7 - 1, menuHeight + 7 + 7 - 1);
        // The arrow is drawn half outside the bottom-right corner of the view.
        if (arrowImage != null) {
            graphics.drawImage(arrowImage, screenWidth - (arrowImage.getWidth() >> 1), topOffset + mapViewHeight - arrowImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        for (int item = 0; item < this.menuItemCount; item++) {
            // the detail option is hidden when only one detail level exists
            if (item != 3 || maxDetailLevel >= 1) {
                int textIndex = item;
                String suffix = "";
                // When sound or hints are off, their caption becomes the last or second-to-last
                // text of group 2, so group 2 has to end with those two captions.
                if (item == 1 & !GameData.soundEnabled) {
                    textIndex = optionCount - 1;
                }
                if (item == 2 & !GameData.hintsOn) {
                    textIndex = optionCount - 2;
                }
                // The detail entry shows its current level as a number appended to the caption.
                if (item == 3) {
                    suffix = "" + detailLevel;
                }
                graphics.setColor(0);
                String text = texts[2][textIndex] + suffix;
                // The outline is drawn only on the first paint after drawGame set redrawMenu. With
                // skipDiagonals the text is stamped at the four side neighbours, otherwise at all
                // eight, before the coloured pass.
                if (redrawMenu & outlineMenu) {
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            if (!(dx == 0 & dy == 0) && !(this.skipDiagonals & dx != 0 & dy != 0)) {
                                MenuScreen.textRenderer.drawString(graphics, text, menuX + dx, menuY + dy, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }
                if (item == menuSelection) {
                    graphics.setColor(109575);
                    graphics.fillRect(menuX - 7 + 1, menuY - 1, boxWidth + 7 + 7 - 2, lineHeight - 1);
                }
                graphics.setColor(MenuScreen.textColor);
                MenuScreen.textRenderer.drawString(graphics, text, menuX, menuY, Graphics.TOP | Graphics.LEFT);
                menuY += lineHeight;
            }
        }
        graphics.setColor(color);
        // Later paints without a new game frame skip the outline pass.
        redrawMenu = false;
    }

    /**
     * Schedules the next event 30 to 90 s ahead and picks a cloud drift of -2..2 px per frame, as
     * % keeps the sign of nextInt. On level 0 and below a zero drift becomes -1 or +1 at even
     * odds.
     */
    private final void updateRandomEvent() {
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis < nextEventTime) {
            return;
        }
        nextEventTime = currentTimeMillis + 30000L + Math.abs(random.nextInt() % 60000);
        cloudDrift = random.nextInt() % 3;
        if (GameData.currentLevel < 1 && cloudDrift == 0) {
            if (randomPercent() < 50) {
                cloudDrift--;
                return;
            }
            cloudDrift++;
        }
    }

    /**
     * Counts foreground tiles with value -67; the bounds are inclusive because mapColumns and
     * mapRows are the highest indices.
     */
    private final void countGems() {
        gemCount = 0;
        for (int row = 0; row <= mapRows; row++) {
            for (int col = 0; col <= mapColumns; col++) {
                if (foregroundTiles[col][row] == -67) {
                    gemCount++;
                }
            }
        }
    }

    /**
     * Creates flyers only when noFlyers is off: one per 100 map cells, clamped to 3..30, so a 40 x
     * 15 cell map gets 6. Kinds are 1 or 2, velocities -4..4, frame countdowns 1..3. The modulo by
     * map size needs startLevel to have set a nonzero width and height.
     */
    private final void initFlyers() {
        if (noFlyers) {
            return;
        }
        flyers = null;
        flyerCount = (mapColumns + 1) * (mapRows + 1) / 100;
        if (flyerCount < 3) {
            flyerCount = 3;
        }
        if (flyerCount > 30) {
            flyerCount = 30;
        }
        flyers = new int[8][flyerCount];
        for (int i = 0; i < flyerCount; i++) {
            flyers[0][i] = 1 + Math.abs(random.nextInt() % 2);
            if (flyers[0][i] > 2) {
                flyers[0][i] = 2;
            }
            flyers[1][i] = Math.abs(random.nextInt() % mapPixelWidth);
            flyers[2][i] = Math.abs(random.nextInt() % mapPixelHeight);
            flyers[3][i] = random.nextInt() % 5;
            flyers[4][i] = random.nextInt() % 5;
            flyers[5][i] = Math.abs(random.nextInt() % 3);
            flyers[6][i] = Math.abs(random.nextInt() % 2);
            flyers[7][i] = 1 + Math.abs(random.nextInt() % 3);
        }
    }

    /**
     * Reads 161 records (7 types x 23 frames) of 21 bytes from "ca" once. Each record is trimmed
     * at its first triple with a zero part byte, so one whose third triple is empty keeps 6 bytes.
     * Fully empty records stay null, and drawEntityAt then falls back to frame 1.
     */
    private final void loadAnimationFrames() {
        if (animationFrames != null) {
            return;
        }
        int count = 7 * framesPerType;
        animationFrames = new byte[count][];
        int frameBytes = frameSize * 3;
        byte[] data = GameData.resourcePack.readBytes("ca", count * frameBytes);
        int pos = 0;
        for (int frame = 0; frame < count; frame++) {
            byte[] buffer = new byte[frameBytes];
            for (int j = 0; j < frameBytes; j++) {
                buffer[j] = data[pos];
                pos++;
            }
            // parts are (x, y, sprite) triples ending at the first empty sprite
            int used;
            for (used = 0; used < frameBytes && buffer[used + 2] != 0; used += 3) {}
            if (used > 0) {
                animationFrames[frame] = new byte[used];
                System.arraycopy(buffer, 0, animationFrames[frame], 0, used);
            } else {
                animationFrames[frame] = null;
            }
        }
    }

    /**
     * Ensures tileRemap is loaded, then reads six bytes per sprite for 198 sprites from "cc" and
     * transposes them into spriteCoords[field][sprite].
     */
    private final void loadSprites() {
        loadTerrainIndex();
        if (spriteCoords != null) {
            return;
        }
        int count = spriteTotal + 2;
        byte[] data = GameData.resourcePack.readBytes("cc", count * 6);
        spriteCoords = new byte[6][count + 2];
        int pos = 0;
        for (int sprite = 0; sprite < count; sprite++) {
            for (int field = 0; field < 6; field++) {
                spriteCoords[field][sprite] = data[pos];
                pos++;
            }
        }
    }

    /**
     * Loads animationFrames first, then 315 part records (7 types x 45 parts, 1890 bytes) from
     * "cu". All-zero records become null so drawEntityFrame can skip them.
     */
    private final void loadAnimations() {
        loadAnimationFrames();
        if (frameTable != null) {
            return;
        }
        frameTable = new byte[315][6];
        byte[] data = GameData.resourcePack.readBytes("cu", 1890);
        int pos = 0;
        for (int frame = 0; frame < 315; frame++) {
            boolean used = false;
            for (int j = 0; j < 6; j++) {
                frameTable[frame][j] = data[pos];
                if (data[pos] != 0) {
                    used = true;
                }
                pos++;
            }
            if (!used) {
                frameTable[frame] = null;
            }
        }
    }

    /**
     * Sizes the loading bar and the work it measures. Its width is the largest multiple of the 10
     * px marker step that leaves one step free: 230 px with a 5 px margin on a 240 px screen.
     * progressTotal counts the coming updateProgress calls: 196 if sprites must be cut, plus 315
     * if unit images must load.
     */
    private final void computeLayout() {
        int step = drawMarker(null, 0, 0) + 1;
        for (int x = 0; x <= screenWidth - step; x += step) {
            progressWidth = x;
        }
        progressMargin = (screenWidth - progressWidth) / 2;
        // -10 makes the first updateProgress call repaint at once.
        progressLast = -10;
        progressNow = 0;
        progressCount = 0;
        int total = 0;
        if (spriteImages == null) {
            total = spriteTotal;
        }
        if (unitImages == null) {
            total += 315;
        }
        progressTotal = total;
    }

    /**
     * Cuts each sprite out of one of three sheet images. For every sheet all sprites are scanned
     * and only those whose coordinates select that sheet are created, so each sprite is examined
     * three times. One updateProgress call per three examinations gives 3 x 196 / 3 = 196 calls,
     * matching computeLayout. Failed or zero-size sprites stay null and drawSprite skips them.
     */
    private final void loadImages() {
        loadSprites();
        if (spriteImages != null) {
            return;
        }
        spriteImages = new Image[spriteTotal + spriteCount];
        int sheetOfSprite = 0;
        int sinceUpdate = 0;
        for (int sheet = 0; sheet < 3; sheet++) {
            Image image = null;
            try {
                // A missing sheet leaves image null; createImage on it then throws and the catch
                // nulls the sprite.
                image = Image.createImage("/l" + sheet + ".png");
            } catch (Exception e1) {}
            for (int sprite = 0; sprite < spriteTotal; sprite++) {
                try {
                    int x = toUnsigned(spriteCoords[0][sprite]);
                    int y = toUnsigned(spriteCoords[1][sprite]);
                    byte width = spriteCoords[2][sprite];
                    byte height = spriteCoords[3][sprite];
                    // the high bits of x and y select the sprite sheet
                    sheetOfSprite = 0;
                    // For example x byte -100 is 156 unsigned: sheet 1, x 28. Both high bits set
                    // would select sheet 3, which this loop never reaches.
                    if (x >= 128) {
                        sheetOfSprite++;
                        x -= 128;
                    }
                    if (y >= 128) {
                        sheetOfSprite += 2;
                        y -= 128;
                    }
                    // During the sheet 0 pass the source switches at tileBase and again at
                    // heartBase, so sheet 0 sprites from there on are cut from those two images.
                    if (sheet == 0) {
                        if (sprite == tileBase) {
                            image = null;
                            image = Image.createImage("/wp.png");
                        }
                        if (sprite == heartBase) {
                            image = null;
                            image = Image.createImage("/wp2.png");
                        }
                    }
                    if (sheetOfSprite == sheet) {
                        if (width > 0 & height > 0) {
                            spriteImages[sprite] = Image.createImage(image, x, y, width, height, Sprite.TRANS_NONE);
                            // Sprites 179..183 also get a mirrored copy 17 entries later, filling
                            // the five extra entries spriteImages was sized for.
                            if (sprite >= spriteStart && sprite < spriteStart + spriteCount) {
                                spriteImages[sprite + spriteCount + spriteOffset] = Image.createImage(image, x, y, width, height, Sprite.TRANS_MIRROR);
                            }
                        } else {
                            spriteImages[sprite] = null;
                        }
                        // Sprites markVisibleSprites did not mark are dropped to save memory; with
                        // usedSprites null all are kept.
                        if (usedSprites != null && !usedSprites[sprite]) {
                            spriteImages[sprite] = null;
                        }
                    }
                } catch (Exception e1) {
                    spriteImages[sprite] = null;
                    System.out.println("Err obg=" + sprite + " a=" + sheet + " an=" + sheetOfSprite + " " + e1);
                }
                if (++sinceUpdate >= 3) {
                    updateProgress();
                    sinceUpdate = 0;
                }
            }
        }
    }

    /**
     * Turns cloud tile runs in backgroundTiles into cloud records and erases the tiles, so
     * drawTiles does not draw them too. A run in columns 3..6 with 96 at column 6 and two 95 tiles
     * gives length 3 at x 120, and columns 3..6 are cleared. Index errors at the map edge are
     * swallowed per cell.
     */
    private final void spawnClouds() {
        if (lowDetail) {
            return;
        }
        try {
            // Old records are freed by zero length, which addCloud treats as free and drawClouds
            // as the end of the list.
            for (int i = 0; i < clouds[0].length; i++) {
                clouds[0][i] = 0;
            }
        } catch (Exception e1) {}
        for (int row = 0; row <= mapRows; row++) {
            for (int col = 0; col <= mapColumns; col++) {
                try {
                    // a cloud is marked by its right end tile followed leftwards by middle tiles
                    if (backgroundTiles[col][row] == 96) {
                        backgroundTiles[col][row] = 0;
                        int x = col - 1;
                        int length = 1;
                        for (; backgroundTiles[x][row] == 95; x--) {
                            backgroundTiles[x][row] = 0;
                            length++;
                        }
                        backgroundTiles[x][row] = 0;
                        addCloud(length, col * 20, row * 20);
                    }
                } catch (Exception e1) {}
            }
        }
    }

    /**
     * Builds usedSprites so loadImages cuts only what this level can show: map tiles, background
     * entries, their flash substitutes, the parts of composite sprites, and every sprite from
     * tileBase on. Cloud sprites 94..96 are dropped in low detail, and the four flyer sprites from
     * heartBase when flyers are off. Out-of-range numbers are ignored through the caught
     * exceptions.
     */
    private final void markVisibleSprites() {
        if (promptFlag) {
            return;
        }
        usedSprites = new boolean[spriteTotal];
        for (int row = 0; row <= mapRows; row++) {
            for (int col = 0; col <= mapColumns; col++) {
                int sprite = toUnsigned(backgroundTiles[col][row]);
                try {
                    usedSprites[sprite] = true;
                } catch (Exception e1) {}
            }
        }
        for (int row = 0; row <= bgTileMaxY; row++) {
            for (int col = 0; col <= bgTileMaxX; col++) {
                int sprite = toUnsigned(bgTileIndex[col][row]);
                try {
                    usedSprites[sprite] = true;
                } catch (Exception e1) {}
            }
        }
        if (tileRemap == null) {
            loadTerrainIndex();
        }
        try {
            // A tile that can flash also needs the sprite tileRemap substitutes for it in
            // drawTiles.
            for (int i = 0; i < tileBase; i++) {
                if (usedSprites[i]) {
                    usedSprites[tileRemap[i]] = true;
                }
            }
        } catch (Exception e1) {}
        if (spriteCoords == null) {
            loadSprites();
        }
        // Zero-size composite sprites pull in the two sprites they are built from, recursively.
        for (int i = 0; i < spriteTotal; i++) {
            if (usedSprites[i]) {
                markSprite(i);
            }
        }
        for (int i = 0; i < this.spriteTotal - tileBase; i++) {
            usedSprites[i + tileBase] = true;
        }
        if (lowDetail) {
            usedSprites[94] = false;
            usedSprites[95] = false;
            usedSprites[96] = false;
        }
        if (noFlyers) {
            usedSprites[heartBase] = false;
            usedSprites[heartBase + 1] = false;
            usedSprites[heartBase + 2] = false;
            usedSprites[heartBase + 3] = false;
        }
    }

    /**
     * Rebuilds background sprites for the current detail level and counts the background tiles
     * covering the view, adding one only for a partial tile. A 300 px view with 40 px tiles needs
     * 7 + 1 = 8 rows. The parallax scale and the index table follow because both depend on the new
     * tile size.
     */
    private final void resizeMap() {
        buildBackground();
        bgCols = screenWidth / bgTileWidth;
        bgRows = mapViewHeight / bgTileHeight;
        visibleBgCols = bgCols;
        visibleBgRows = bgRows;
        if (bgCols * bgTileWidth < screenWidth) {
            visibleBgCols = bgCols + 1;
        }
        if (bgRows * bgTileHeight < mapViewHeight) {
            visibleBgRows = bgRows + 1;
        }
        computeScale();
        fillMapIndex();
    }

    /**
     * Tries the picture background: "/bg.png", or "/bg1.png" when level byte 2 is 1, cut into four
     * equal columns at sprites tileBase..tileBase+3, a 4 x 1 grid. On any failure detail 3 is
     * withdrawn (3 becomes 2) so the gradient is used from then on, and false is returned.
     */
    private final boolean loadBackground() {
        try {
            Image image = Image.createImage("/bg.png");
            try {
                if (levelData[2] == 1) {
                    Thread.sleep(30L);
                    image = Image.createImage("/bg1.png");
                }
            } catch (Exception e1) {
                image = Image.createImage("/bg.png");
            }
            for (int i = 0; i < 5; i++) {
                spriteImages[i + tileBase] = null;
            }
            int height = image.getHeight();
            int width = image.getWidth();
            int tileHeight = height;
            int tileWidth = width / 4;
            int offsetX = 0;
            // the picture is cut into four columns
            for (int part = 0; part < 4; part++) {
                // Each column is the whole picture drawn one more column width to the left into a
                // column-sized image: offsets 0, -100, -200, -300 for a 400 px picture.
                spriteImages[part + tileBase] = Image.createImage(tileWidth, tileHeight);
                Graphics graphics = spriteImages[part + tileBase].getGraphics();
                graphics.drawImage(image, offsetX, 0, Graphics.TOP | Graphics.LEFT);
                offsetX -= tileWidth;
            }
            bgTileWidth = tileWidth;
            bgTileHeight = tileHeight;
            bgTileMaxX = 3;
            bgTileMaxY = 0;
            // Reallocated at the new grid size; fillMapIndex, called later by resizeMap, fills it.
            bgTileIndex = new byte[bgTileMaxX + 1][bgTileMaxY + 1];
            return true;
        } catch (Exception e1) {
            if (maxDetailLevel == 3) {
                maxDetailLevel--;
            }
            if (detailLevel == 3) {
                detailLevel--;
            }
            return false;
        }
    }

    /**
     * Prepares background sprites for the current detail. Without smooth scrolling or at detail 0
     * they are cleared, and drawGame fills a plain colour. Detail 3 tries the picture first;
     * otherwise a 200 px vertical gradient is drawn line by line into five 20 x 40 tiles,
     * tileBase..tileBase+4, stacked in one column.
     */
    private final void buildBackground() {
        if (!smoothScroll | detailLevel < 1) {
            for (int i = 0; i < 5; i++) {
                spriteImages[i + tileBase] = null;
            }
            return;
        }
        if (detailLevel == 3 && loadBackground()) {
            return;
        }
        bgTileWidth = 20;
        bgTileHeight = 40;
        Graphics graphics = null;
        int current = -1;
        int lineY = 0;
        int lineCount = 5 * bgTileHeight;
        // vertical gradient from the top colour to the bottom colour over five tiles
        for (int line = 0; line < lineCount; line++) {
            try {
                int sprite = line / bgTileHeight + tileBase;
                if (sprite != current) {
                    spriteImages[sprite] = Image.createImage(bgTileWidth, bgTileHeight);
                    graphics = spriteImages[sprite].getGraphics();
                    lineY = 0;
                    current = sprite;
                }
                graphics.setColor(bgTopR + (bgBottomR - bgTopR) * line / lineCount, bgTopG + (bgBottomG - bgTopG) * line / lineCount,
                        bgTopB + (bgBottomB - bgTopB) * line / lineCount);
                graphics.drawLine(0, lineY, bgTileWidth, lineY);
            } catch (Exception e1) {}
            lineY++;
        }
        bgTileMaxX = 0;
        bgTileMaxY = 4;
        bgTileIndex = new byte[bgTileMaxX + 1][bgTileMaxY + 1];
    }

    /**
     * Reads tileBase bytes from "ta" once into tileRemap.
     */
    private final void loadTerrainIndex() {
        if (tileRemap != null) {
            return;
        }
        byte[] data = GameData.resourcePack.readBytes("ta", this.tileBase);
        tileRemap = new byte[tileBase];
        int pos = 0;
        for (int i = 0; i < tileBase; i++) {
            tileRemap[i] = data[pos];
            pos++;
        }
    }

    /**
     * Reads the message group table once: three unsigned bytes per group, stored field by field.
     * An empty record leaves talkTable null, and queueMessage then fails inside its own catch.
     */
    private final void loadTalkTable() {
        if (talkTable != null) {
            return;
        }
        String recordName = "tlkm";
        int count = GameData.resourcePack.length(recordName) / 3;
        if (count < 1) {
            return;
        }
        talkTable = new int[3][count];
        byte[] data = GameData.resourcePack.readBytes(recordName, talkTable[0].length * talkTable.length);
        int pos = 0;
        for (int entry = 0; entry < talkTable[0].length; entry++) {
            for (int field = 0; field < talkTable.length; field++) {
                talkTable[field][entry] = toUnsigned(data[pos]);
                pos++;
            }
        }
    }

    /**
     * Loads the sheets of the seven unit types once, skipping types unlockUnits left locked, and
     * stores a mirrored copy seven entries later. A missing image makes the mirror call throw,
     * leaving the mirror null. Each type accounts for 45 progress steps, 7 x 45 = 315 as counted
     * by computeLayout.
     */
    private final void loadUnitImages() {
        loadAnimations();
        if (unitImages != null) {
            return;
        }
        unitImages = new Image[14];
        for (int unit = 0; unit < 7; unit++) {
            Image image = null;
            boolean load = true;
            if (unlockedUnits != null && !unlockedUnits[unit]) {
                load = false;
            }
            if (load) {
                try {
                    image = Image.createImage("/u" + unit + ".png");
                } catch (Exception e1) {}
            }
            try {
                unitImages[unit] = image;
                unitImages[unit + 7] = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR);
            } catch (Exception e1) {}
            for (int j = 0; j < 45; j++) {
                updateProgress();
            }
        }
    }

    /**
     * Decides which unit types get images and rewrites level objects to types that have them.
     * startLevel calls it before placeEntities, so spawned types are already rewritten, and again
     * before loadUnitImages, because the array was cleared in between. Types are the third byte of
     * each object triple.
     */
    private final void unlockUnits() {
        unlockedUnits = new boolean[7];
        int pos = this.objectDataStart;
        try {
            int goalCount = 0;
            for (int i = 0; i < objectCount; i++) {
                pos++;
                pos++;
                byte type = levelData[pos];
                pos++;
                if (flagType == type) {
                    goalCount++;
                }
                if (type > 0 & type <= 7) {
                    unlockedUnits[type - 1] = true;
                }
            }
            // Flag entities become type 2 when touched or highlighted, so more than one flag
            // requires type 2 images.
            if (goalCount > 1) {
                unlockedUnits[1] = true;
            }
            boolean missing = false;
            // Types 1..5 whose image records both have zero length are locked again.
            for (int unit = 0; unit < flagType - 1 & unit < 6; unit++) {
                if (unlockedUnits[unit] && GameData.resourcePack.length("u" + unit) <= 0 && GameData.resourcePack.length("up" + unit) <= 0) {
                    unlockedUnits[unit] = false;
                    missing = true;
                }
            }
            // Limits kept types among indices 1..4 to 1 with singleUnit, otherwise 2, or 17 under
            // promptFlag. replacement ends as the last kept type, 2 if none. With default flags
            // and types 2, 3 and 5 present, 2 and 3 are kept and type 5 objects become type 3.
            if (singleUnit | missing | !promptFlag) {
                int replacement = 2;
                int kept = 0;
                int maxUnits = 1;
                if (!singleUnit) {
                    if (promptFlag) {
                        maxUnits = 17;
                    } else {
                        maxUnits = 2;
                    }
                }
                for (int unit = 1; unit < flagType - 1 & unit < 6; unit++) {
                    if (unlockedUnits[unit]) {
                        if (++kept > maxUnits) {
                            unlockedUnits[unit] = false;
                        } else {
                            replacement = unit + 1;
                        }
                    }
                }
                // units without images are replaced by the last kept unit
                int pos2 = this.objectDataStart;
                for (int i = 0; i < objectCount; i++) {
                    pos2++;
                    pos2++;
                    byte type = levelData[pos2];
                    if (type > 0 & type <= 7 && !unlockedUnits[type - 1]) {
                        levelData[pos2] = (byte) replacement;
                    }
                    pos2++;
                }
            }
            // Under promptFlag the array is dropped so loadUnitImages loads every type.
            if (promptFlag) {
                unlockedUnits = null;
            }
        } catch (Exception e1) {}
    }

    /**
     * Moves down by the climb speed when the last surface check found a ladder at the entity (2000
     * or 6000) and advances the climbing frames. It returns false off ladders so callers can fall
     * back to another action.
     */
    private final boolean tryClimbDown(int index) {
        if (entityData[22][index] == 6000 | entityData[22][index] == 2000) {
            entityData[2][index] += entityData[14][index];
            advanceAnim(index);
            return true;
        }
        return false;
    }

    /**
     * Only resets the clip to the map view during the fade after a level ends; firstFrame is
     * cleared on the first call.
     */
    private final void drawFadeIn(Graphics graphics) {
        if (firstFrame) {
            firstFrame = false;
        }
        graphics.setClip(0, topOffset, screenWidth, mapViewHeight);
    }

    /**
     * Level-end overlay, drawn on every paint while levelEnded. The first call (dummyImage null)
     * resets the fade, and in demo mode turns all non-player slots into free particles. Outside
     * demo mode black bars grow 4 px per frame around the entity at lastDefeatedIndex and the
     * player. Once past half the screen height, fadingIn starts and run accepts the continue key
     * 777 ms later.
     */
    private final void drawLevelEnd(Graphics graphics) {
        graphics.setClip(0, topOffset, screenWidth, mapViewHeight);
        try {
            if (dummyImage == null) {
                dummyImage = Image.createImage(1, 1);
                fadeLevel = 0;
                if (!demoMode) {
                    needsRepaint = false;
                }
                if (demoMode) {
                    for (int i = 1; i < entityData[0].length; i++) {
                        entityData[0][i] = 0;
                        entityData[1][i] = Math.abs(random.nextInt() % screenWidth);
                        entityData[2][i] = Math.abs(random.nextInt() % mapViewHeight);
                        // Horizontal velocity -5..4 (a remainder of -9..9 shifted right by one),
                        // vertical 2..11.
                        entityData[13][i] = random.nextInt() % 10 >> 1;
                        entityData[14][i] = 2 + Math.abs(random.nextInt() % 10);
                    }
                }
            }
            dummyImage.getWidth();
            graphics.setColor(0);
            if (!demoMode) {
                graphics.fillRect(0, 0, screenWidth, fadeLevel);
                graphics.fillRect(0, screenHeight - fadeLevel, screenWidth, screenHeight - (screenHeight - fadeLevel));
                try {
                    if (scrollFollow) {
                        drawEntity(graphics, lastDefeatedIndex);
                    }
                    // The player is drawn as type 1 even if its slot was emptied.
                    entityData[0][0] = 1;
                    drawEntity(graphics, 0);
                } catch (Exception e1) {}
                needsRepaint = true;
            }
            if (!fadingIn) {
                fadeLevel += 4;
                if (fadeLevel > halfHeight) {
                    fadeStartTime = System.currentTimeMillis();
                    fadingIn = true;
                    needsRepaint = true;
                }
            }
            if (demoMode) {
                for (int i = 1; i < 20; i++) {
                    // Particles with zero velocity on both axes are skipped; the rest wrap around
                    // the screen edges.
                    if (entityData[0][i] == 0 && !(entityData[13][i] == 0 & entityData[14][i] == 0)) {
                        try {
                            graphics.drawImage(spriteImages[190], entityData[1][i], entityData[2][i] + topOffset, Graphics.HCENTER | Graphics.VCENTER);
                        } catch (Exception e1) {}
                        entityData[1][i] += entityData[13][i];
                        entityData[2][i] += entityData[14][i];
                        if (entityData[2][i] < 0) {
                            entityData[2][i] += mapViewHeight;
                        }
                        if (entityData[2][i] > mapViewHeight) {
                            entityData[2][i] -= mapViewHeight;
                        }
                        if (entityData[1][i] < 0) {
                            entityData[1][i] += screenWidth;
                        }
                        if (entityData[1][i] > screenWidth) {
                            entityData[1][i] -= screenWidth;
                        }
                    }
                }
            }
            // Text 0 on a loss, 1 on a win, 2 for the final win in demo mode.
            int textIndex = 0;
            if (levelWon) {
                textIndex = 1;
                if (demoMode) {
                    textIndex++;
                }
            }
            String text = texts[3][textIndex];
            messageTarget = 0;
            textWidth = maxTextWidth;
            messageLines = GameData.wrapText(text, MenuScreen.textRenderer, textWidth, true);
            if (!levelWon) {
                // A defeat by types 2..5 adds a sentence from text 3, the type's text 5..8 and
                // text 10, then the continue prompt from group 4. After a fall out of the map only
                // the prompt is shown.
                if (lastDefeated >= 2 & lastDefeated <= 5) {
                    text = text + '\r' + texts[3][3] + texts[3][lastDefeated + 3] + texts[3][10];
                }
                messageLines = GameData.wrapText(text + '\r' + texts[4][0], MenuScreen.textRenderer, textWidth, true);
                if (!scrollFollow) {
                    messageLines = GameData.wrapText(texts[4][0], MenuScreen.textRenderer, textWidth, true);
                }
            }
            drawMessageBox(graphics);
        } catch (Exception e1) {}
    }

    /**
     * Points messageTarget at the nearest entity that has been on screen with the given type, or
     * any non-player when type is negative, by half the Manhattan distance to the player. With
     * none found the bubble is dropped.
     */
    private final void selectNearestEnemy(int type) {
        messageTarget = 0;
        int bestDistance = mapPixelWidth + mapPixelHeight;
        int best = -1;
        for (int i = 1; i < maxEntities; i++) {
            if (entityData[0][i] != 0 && entityData[18][i] > 0 && (entityData[0][i] == type | type < 0 & i > 0)) {
                int distance = (Math.abs(entityData[1][0] - entityData[1][i]) + Math.abs(entityData[2][0] - entityData[2][i])) / 2;
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = i;
                }
            }
        }
        if (best < 0) {
            messageLines = null;
            return;
        }
        messageTarget = best;
    }

    /**
     * Stops the loop and releases level data and images. Options are saved first, as saveOptions
     * clears needsSave; exiting and running make run leave both loops.
     */
    final void stopGame() {
        exiting = true;
        stopMusic();
        running = false;
        if (needsSave) {
            saveOptions();
        }
        dummyImage = null;
        usedSprites = null;
        unlockedUnits = null;
        levelData = null;
        objectBytes = null;
        entityData = null;
        projectileData = null;
        spriteImages = null;
        unitImages = null;
        collisionTiles = null;
        backgroundTiles = null;
        foregroundTiles = null;
        bgTileIndex = null;
        offscreenImage = null;
        offscreenGraphics = null;
        random = null;
    }

    /**
     * Opens talk line index as a bubble. The wrap width is a third of the text width, clamped to
     * half to two thirds of the screen: a 600 px text wraps at 160 px on a 240 px screen.
     * textWidth then becomes the widest wrapped line, and a bad index or empty line clears the
     * bubble through the catch.
     */
    private final void showMessage(int index) {
        try {
            messageTarget = 0;
            String text;
            // a leading '_' makes the nearest entity of the last talking type speak
            if (talkLines[index].charAt(0) != '_') {
                text = talkLines[index];
            } else {
                text = talkLines[index].substring(1, talkLines[index].length());
                selectNearestEnemy(lastTalkType);
                // Reset so the next '_' line without a new speaker type picks the nearest entity
                // of any type.
                lastTalkType = -1;
            }
            int width = MenuScreen.textRenderer.stringWidth(text) / 3;
            if (width < halfWidth) {
                width = halfWidth;
            }
            if (width > maxTextWidth) {
                width = maxTextWidth;
            }
            messageLines = GameData.wrapText(text, MenuScreen.textRenderer, width, true);
            int widest = 0;
            for (int line = 0; line < messageLines.length; line++) {
                int lineWidth = MenuScreen.textRenderer.stringWidth(messageLines[line]);
                if (widest < lineWidth) {
                    widest = lineWidth;
                }
            }
            textWidth = widest;
            firstLayout = true;
            messageScroll = 0;
            lastMessageTime = System.currentTimeMillis();
        } catch (Exception e1) {
            messageLines = null;
        }
    }

    /**
     * Clears the static menu flag, which otherwise keeps its value between canvas instances.
     */
    static void resetStatic() {
        inMenu = false;
    }

    /**
     * Shows this canvas and starts the game thread once; later calls only resume. needsSave is
     * lowered around openMenu so showing the menu writes no options.
     */
    final void startGame() {
        Display.getDisplay(GameMidlet.instance).setCurrent(this);
        if (inMenu) {
            needsSave = false;
            openMenu();
            needsSave = true;
        }
        running = true;
        if (!gameThread.isAlive()) {
            gameThread.start();
        }
    }

    public final void hideNotify() {
        super.hideNotify();
    }

    /**
     * Inverse of toUnsigned for 0..255: 200 becomes -56.
     */
    private static byte toSigned(int value) {
        int result = value;
        if (value > 127) {
            result = value - 256;
        }
        return (byte) result;
    }

    /**
     * Presses only record state; handleGameKey acts on it from the game thread. In the main menu
     * keys go to menuScreen instead.
     */
    protected final void onKeyPressed(int key) {
        if (inMenu) {
            menuScreen.keyPressed(key);
            return;
        }
        // game actions are mapped onto the number keys
        if (key == -1) {
            key = KEY_NUM2;
        }
        if (key == -2) {
            key = KEY_NUM8;
        }
        if (key == -3) {
            key = KEY_NUM4;
        }
        if (key == -4) {
            key = KEY_NUM6;
        }
        // Codes -5 and -6 both act as key 5, and -7 as the fire key.
        if (key == -6 | key == -5) {
            key = KEY_NUM5;
        }
        if (key == -7) {
            key = fireKeyCode;
        }
        // Keys that toggle or confirm are flagged as actions, all others as moves; any key while
        // the pause menu is open counts as an action.
        if (key == KEY_NUM5 & !inGameLoop | key == KEY_STAR | key == fireKeyCode | key == KEY_NUM0 | menuOpen) {
            actionKeyPending = true;
            moveKeyPending = false;
        } else {
            moveKeyPending = true;
            actionKeyPending = false;
        }
        // false tells onKeyReleased that this press has not been processed yet.
        keyHandled = false;
        currentKey = key;
    }

    /**
     * If the press was already handled the key is cleared at once; otherwise keyReleased lets
     * processInput clear it after handling, so a tap shorter than one loop pass still acts. A held
     * key keeps currentKey set, which jumpStep reads to keep a jump rising.
     */
    protected final void onKeyReleased(int key) {
        if (inMenu) {
            menuScreen.keyReleased();
            return;
        }
        if (keyHandled) {
            currentKey = 0;
            return;
        }
        keyReleased = true;
    }

    /**
     * Pause menu navigation: 2 and 4 move up, 6 and 8 down, wrapping at the ends and skipping the
     * detail entry when hidden; 5 activates the selection. The world stays frozen meanwhile.
     */
    private final void handleMenuKey() {
        inGameLoop = false;
        switch (currentKey) {
            case KEY_NUM2:
            case KEY_NUM4:
                menuSelection--;
                if (menuSelection == 3 && maxDetailLevel < 1) {
                    menuSelection--;
                }
                if (menuSelection < 0) {
                    menuSelection = menuItemCount - 1;
                    return;
                }
                break;
            case KEY_NUM5:
                needsSave = true;
                switch (menuSelection) {
                    case 0:
                        menuOpen = false;
                        break;
                    case 1:
                        GameData.soundEnabled = !GameData.soundEnabled;
                        if (!GameData.soundEnabled) {
                            stopMusic();
                        }
                        saveOptions();
                        break;
                    case 2:
                        GameData.hintsOn = !GameData.hintsOn;
                        break;
                    // Detail cycles 0..maxDetailLevel and back to 0, and the background is rebuilt
                    // at once.
                    case 3:
                        detailLevel++;
                        if (detailLevel > maxDetailLevel) {
                            detailLevel = 0;
                        }
                        resizeMap();
                        saveOptions();
                        break;
                    // Restarting clears the saved-game marker before the level reloads.
                    case 4:
                        GameData.savedGame = 0;
                        saveOptions();
                        restartLevel();
                        menuOpen = false;
                        break;
                    // Saves and returns to the main menu.
                    case 5:
                        saveProgress();
                        pendingResult = false;
                        menuOpen = false;
                        inGameLoop = true;
                        openMenu();
                        break;
                    // Saves and quits; stopGame makes run exit and end the application.
                    case 6:
                        saveProgress();
                        stopGame();
                        running = false;
                        return;
                    default:
                        break;
                }
                needsRepaint = true;
                break;
            case KEY_NUM6:
            case KEY_NUM8:
                menuSelection++;
                if (menuSelection == 3 && maxDetailLevel < 1) {
                    menuSelection++;
                }
                if (menuSelection >= menuItemCount) {
                    menuSelection = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Acts on currentKey once per press. After the level ends, only 5 or fire counts once
     * continueReady is set: a win with a pending result or any loss reloads, and the final win
     * opens the main menu with credits in demo mode. Otherwise star toggles debug mode, fire
     * leaves debug mode or toggles the pause menu, and the rest steer the player.
     */
    private final void handleGameKey() {
        keyHandled = true;
        if (levelEnded) {
            if (continueReady && (currentKey == KEY_NUM5 | currentKey == fireKeyCode)) {
                if (levelWon) {
                    if (pendingResult) {
                        restartLevel();
                    } else {
                        openMenu();
                        MenuScreen.showCreditsOnStart = demoMode;
                    }
                    return;
                }
                restartLevel();
            }
            return;
        }
        if (currentKey == KEY_STAR) {
            debugMode = !debugMode;
        }
        if (currentKey == fireKeyCode) {
            if (debugMode) {
                debugMode = false;
                return;
            }
            menuOpen = !menuOpen;
        }
        if (menuOpen) {
            handleMenuKey();
            return;
        }
        needsRepaint = true;
        boolean left = false;
        boolean right = false;
        boolean up = false;
        boolean down = false;
        boolean action = false;
        switch (currentKey) {
            case KEY_NUM2:
                up = true;
                break;
            case KEY_NUM4:
                left = true;
                break;
            case KEY_NUM5:
                action = true;
                break;
            case KEY_NUM6:
                right = true;
                break;
            case KEY_NUM8:
                down = true;
                break;
            default:
                break;
        }
        if (debugMode) {
            // free camera
            if (left) {
                cameraX -= 10;
            }
            if (right) {
                cameraX += 10;
            }
            if (up) {
                cameraY -= 10;
            }
            if (down) {
                cameraY += 10;
            }
            // In test mode key 0 steps every entity's animation frame, wrapping at 23, for
            // inspecting frames.
            if (currentKey == KEY_NUM0 && testMode) {
                for (int i = 0; i < maxEntities; i++) {
                    if (entityData[0][i] > 0) {
                        entityData[5][i]++;
                        if (entityData[5][i] >= framesPerType) {
                            entityData[5][i] = 0;
                        }
                    }
                }
                return;
            }
            return;
        }
        // The player acts only while alive, not shooting or stunned (frame below 17), not captured
        // and with nonzero health.
        if (entityData[0][0] > 0 & entityData[5][0] < 17 & capturedIndex < 0 & entityData[12][0] != 0) {
            if (left) {
                moveLeft(0);
            }
            if (right) {
                moveRight(0);
            }
            // Free vertical movement by the player's speed per press, with no gravity.
            if (noGravity) {
                if (up) {
                    entityData[2][0] = entityData[2][0] - entityData[13][0];
                }
                if (down) {
                    entityData[8][0] = -1;
                    entityData[5][0] = 5;
                    entityData[2][0] = entityData[2][0] + entityData[13][0];
                }
            } else {
                // Up climbs on a ladder; otherwise it starts a jump only if settleEntity finds the
                // player on the ground.
                if (up && !tryClimbUp(0) && settleEntity(0)) {
                    jumpStep(0);
                }
                if (down && !tryClimbDown(0)) {
                    // A previous x of -1 makes updateStates see movement, so the crouch frame 5 is
                    // not replaced by the idle frame.
                    entityData[8][0] = -1;
                    entityData[5][0] = 5;
                }
            }
            if (action) {
                // Frame 17 starts the shooting sequence; updateTimers fires the shot at frame 19.
                entityData[8][0] = -1;
                entityData[5][0] = 17;
                playSound(1);
            }
        }
    }

    /**
     * Handles the pending key, then clears it if it was released before it could be handled.
     */
    private final void processInput() {
        handleGameKey();
        if (keyReleased) {
            currentKey = 0;
            keyReleased = false;
        }
    }

    /**
     * Hard limits after followCamera's easing: scrolls by scrollStep until the player's 20 px box
     * is at least scrollMargin from the left and right edges and 20 px from the top and bottom.
     * Each axis takes at most 20 steps (40 px) per frame.
     */
    private final void keepPlayerInView() {
        int margin = this.scrollMargin;
        int rightLimit = screenWidth - this.scrollMargin;
        int left = entityData[1][0] - cameraX;
        int right = left + 20;
        for (int step = 0; (left < margin | right > rightLimit) & step < 20; left = entityData[1][0] - cameraX, right = left + 20, step++) {
            if (left < margin) {
                scrollLeft();
            }
            if (right > rightLimit) {
                scrollRight();
            }
        }
        int bottomLimit = mapViewHeight - 20;
        int top = entityData[2][0] - cameraY;
        int bottom = top + 20;
        for (int step = 0; !(top >= 20 && bottom <= bottomLimit) & step < 20; top = entityData[2][0] - cameraY, bottom = top + 20, step++) {
            if (top < 20) {
                scrollUp();
            }
            if (bottom > bottomLimit) {
                scrollDown();
            }
        }
    }

    /**
     * Reloads GameData and returns true in every case, so placeEntities runs for every level.
     */
    private static boolean canUseEnemy() {
        GameData.load();
        return true;
    }

    /**
     * Loads the level GameData.currentLevel names and resets per-level state; level 0 uses the
     * first record unless an "ml" record is present. Grids are allocated before loadCollision
     * stamps into them, unlockUnits rewrites types before placeEntities spawns, markVisibleSprites
     * needs the finished grids before loadImages, and resizeMap needs the map size for its scale.
     */
    final void startLevel() {
        // A level change drops the cut images so they are rebuilt for the new tiles, and requests
        // the splash.
        if (GameData.currentLevel != loadedLevel & !promptFlag) {
            spriteImages = null;
            unitImages = null;
            showSplash = true;
        }
        // Entities farther than a screen plus 10 px from the player are not updated, so the ranges
        // are raised to at least that.
        if (scrollRangeX < screenWidth + 10) {
            scrollRangeX = screenWidth + 10;
        }
        if (scrollRangeY < screenHeight + 10) {
            scrollRangeY = screenHeight + 10;
        }
        loadedLevel = GameData.currentLevel;
        capturedIndex = -1;
        messageLines = null;
        blinkTimer = 0L;
        scrollFollow = true;
        pendingResult = false;
        needsSave = true;
        levelEnded = false;
        fadingIn = false;
        continueReady = false;
        levelWon = false;
        demoMode = false;
        dummyImage = null;
        levelData = null;
        usedSprites = null;
        unlockedUnits = null;
        needsRepaint = false;
        menuOpen = false;
        if (!smoothScroll) {
            plainBackground = true;
        }
        this.hudShifted = false;
        mapViewHeight = screenHeight;
        topOffset = 0;
        tileCols = screenWidth / 20;
        tileRows = mapViewHeight / 20;
        visibleTileCols = tileCols;
        visibleTileRows = tileRows;
        if (tileCols * 20 < screenWidth) {
            visibleTileCols = tileCols + 1;
        }
        if (tileRows * 20 < mapViewHeight) {
            visibleTileRows = tileRows + 1;
        }
        int levelCount = lastLevel + 1;
        int levelSize = 876;
        // A level record is 876 bytes: a 9-byte header, 30 object triples (90 bytes) and 259 chunk
        // triples (777 bytes), 292 triples in all.
        chunkEntryCount = 292 - objectCount - objectDataStart / 3;
        byte first = 0;
        byte[] data = null;
        boolean useDefault = true;
        // On level 0 and below, an "ml" record whose first byte is positive replaces the level
        // table and sets the record size.
        if (GameData.currentLevel < 1 && (data = GameData.resourcePack.readBytes("ml", -1)) != null) {
            levelSize = data.length;
            useDefault = false;
            if (data[0] <= 0) {
                useDefault = true;
            }
        }
        if (useDefault | data == null) {
            // Reads "ll"; while its first byte is not positive, reads "lm" too, repeating until
            // one of them gives a usable first byte.
            for (; first == 0; first = (data = GameData.resourcePack.readBytes("lm", levelSize * levelCount))[0]) {
                data = GameData.resourcePack.readBytes("ll", levelSize * levelCount);
                try {
                    Thread.sleep(17L);
                } catch (Exception e1) {}
                if (data[0] > 0) {
                    break;
                }
            }
        }
        levelData = new byte[levelSize];
        int levelIndex = GameData.currentLevel - 1;
        if (levelIndex < 0) {
            levelIndex = 0;
        }
        // Level n's record starts at levelSize * (n - 1): byte 1752 for level 3.
        int pos = levelSize * levelIndex;
        for (int i = 0; i < levelSize; i++) {
            levelData[i] = data[pos];
            pos++;
        }
        // Header: highest column and row index, the picture flag in byte 2, then the top and
        // bottom gradient colours.
        mapColumns = levelData[0];
        mapRows = levelData[1];
        bgTopR = toUnsigned(levelData[3]);
        bgTopG = toUnsigned(levelData[4]);
        bgTopB = toUnsigned(levelData[5]);
        bgBottomR = toUnsigned(levelData[6]);
        bgBottomG = toUnsigned(levelData[7]);
        bgBottomB = toUnsigned(levelData[8]);
        try {
            bgAvgR = (bgTopR + bgBottomR) / 2;
            bgAvgG = (bgTopG + bgBottomG) / 2;
            bgAvgB = (bgTopB + bgBottomB) / 2;
        } catch (Exception e1) {}
        bgTileMaxX = 0;
        bgTileMaxY = 4;
        // A map whose highest column is 39 is 800 px wide; on a 240 px screen the camera ranges
        // 0..560.
        mapPixelWidth = (mapColumns + 1) * 20;
        mapPixelHeight = (mapRows + 1) * 20;
        maxCameraX = mapPixelWidth - screenWidth;
        maxCameraY = mapPixelHeight - mapViewHeight;
        collisionTiles = new byte[mapColumns + 1][mapRows + 1];
        backgroundTiles = new byte[mapColumns + 1][mapRows + 1];
        foregroundTiles = new byte[mapColumns + 1][mapRows + 1];
        bgTileIndex = new byte[1][bgTileMaxY + 1];
        // 25 entity fields for 31 slots and 14 shot fields for 8 slots; the loops only use the
        // first maxEntities and maxProjectiles.
        entityData = new int[25][maxEntities + 1];
        projectileData = new int[14][maxProjectiles + 1];
        computeLayout();
        fillMapIndex();
        loadCollision();
        unlockUnits();
        usedSprites = null;
        if (GameData.currentLevel < 1) {
            placeEntities();
        } else if (canUseEnemy()) {
            placeEntities();
        }
        // The camera starts on the player; tick's clamping and easing then frame it.
        cameraX = entityData[1][0];
        cameraY = entityData[2][0];
        // Chunk bytes are only needed while stamping, so they are freed here.
        objectBytes = null;
        markVisibleSprites();
        loadImages();
        usedSprites = null;
        unlockUnits();
        loadUnitImages();
        unlockedUnits = null;
        if (objectDataStart >= 9 | !smoothScroll) {
            resizeMap();
        }
        if (arrowImage == null) {
            try {
                arrowImage = Image.createImage("/ar.png");
            } catch (Exception e1) {}
        }
        spawnClouds();
        initFlyers();
        // The first level-end check waits one second.
        endCheckTime = System.currentTimeMillis() + 999L;
        // Zero makes updateRandomEvent pick a cloud drift immediately.
        nextEventTime = 0L;
        updateRandomEvent();
        needsRepaint = true;
    }

    /**
     * Switches to the main menu: closes the pause menu, restores the full-screen view, saves
     * pending options and creates menuScreen on first use. With lockUnregistered set and
     * MenuScreen.registered false, play is reset to level 0.
     */
    private final void openMenu() {
        menuOpen = false;
        topOffset = 0;
        mapViewHeight = screenHeight;
        if (needsSave) {
            saveOptions();
        }
        if (!MenuScreen.registered && lockUnregistered) {
            inGameLoop = false;
            GameData.currentLevel = 0;
        }
        if (menuScreen == null) {
            menuScreen = new MenuScreen(this);
        } else {
            MenuScreen.readScreenSize();
        }
        inMenu = true;
    }

    /**
     * Toggles flashFlag every 233 ms; the flag drives tile remaps, bobbing sprites, the blinking
     * last heart and the item counter.
     */
    private final void updateBlink() {
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis < lastFlashTime + 233L) {
            return;
        }
        lastFlashTime = currentTimeMillis;
        flashFlag = !flashFlag;
    }

    /**
     * Advances the walking frame: the player cycles 1, 2, 3, 4, other entities alternate 1 and 2,
     * with 3 and 4 set by the chase code. Climbing entities use the climbing frames, and frames
     * from 17 up are kept.
     */
    private final void updateSpriteAnim(int index) {
        if (isClimbing(index)) {
            advanceAnim(index);
            return;
        }
        int frame = entityData[5][index];
        if (++frame < 1) {
            frame = 1;
        }
        if (index == 0) {
            if (frame >= 5) {
                frame = 1;
            }
        } else if (frame >= 5 | frame == 3) {
            frame = 1;
        }
        if (entityData[5][index] < 17) {
            entityData[5][index] = frame;
        }
    }

    /**
     * Climbing frames cycle 9, 10, 11, 12; any other frame below 17 restarts at 9, while shooting
     * and stun frames are kept.
     */
    private final void advanceAnim(int index) {
        int frame = entityData[5][index];
        if (++frame < 9 | frame >= 13) {
            frame = 9;
        }
        if (entityData[5][index] < 17) {
            entityData[5][index] = frame;
        }
    }

    /**
     * Compares each active entity's position with the one stored in fields 8 and 9. A moved or
     * jumping entity only updates the stored position. One that stood still drops to idle frame 0,
     * or while climbing to a frame in 9..12 with its jump cancelled; the player and captured
     * entity keep their capture frames.
     */
    private final void updateStates() {
        for (int i = 0; i < maxEntities; i++) {
            if (entityData[0][i] > 0 & entityData[5][i] > 0 & entityData[5][i] < 17 & entityData[12][i] != 0) {
                if (entityData[3][i] > 0 | entityData[1][i] != entityData[8][i] | entityData[2][i] != entityData[9][i]) {
                    entityData[8][i] = entityData[1][i];
                    entityData[9][i] = entityData[2][i];
                } else if (capturedIndex < 0 || !(i == 0 | i == capturedIndex)) {
                    // the entity stood still: show its resting frame
                    if (isClimbing(i)) {
                        if (entityData[5][i] < 9) {
                            entityData[5][i] = 9;
                        }
                        if (entityData[5][i] >= 13 & entityData[5][i] < 17) {
                            entityData[5][i] = 9;
                        }
                        if (entityData[3][i] > 0) {
                            entityData[3][i] = 0;
                        }
                    } else {
                        entityData[5][i] = 0;
                    }
                }
            }
        }
    }

    /**
     * Walks up to speed pixels left, one pixel per step, each step probing canMoveTo stepDistance
     * (10 px) ahead so walls and drops are seen early. On a slope (flag 1000) the probe is 1 px
     * and the step count shrinks by 2, so speed 4 moves at most 2 px. Facing becomes 1 and field 6
     * gets the signed speed used for air drift.
     */
    private final void moveLeft(int index) {
        int speed = entityData[13][index];
        for (int step = 0; step < speed; step++) {
            int stepDistance = this.stepDistance;
            if (entityData[22][index] == 1000) {
                stepDistance = 1;
                speed = entityData[13][index] - 2;
            }
            if (canMoveTo(index, entityData[1][index] - stepDistance, entityData[2][index])) {
                entityData[1][index]--;
            }
        }
        entityData[4][index] = 1;
        entityData[6][index] = -speed;
        updateSpriteAnim(index);
    }

    /**
     * Mirror of moveLeft: facing 0 and a positive speed in field 6.
     */
    private final void moveRight(int index) {
        int speed = entityData[13][index];
        for (int step = 0; step < speed; step++) {
            int stepDistance = this.stepDistance;
            if (entityData[22][index] == 1000) {
                stepDistance = 1;
                speed = entityData[13][index] - 2;
            }
            if (canMoveTo(index, entityData[1][index] + stepDistance, entityData[2][index])) {
                entityData[1][index]++;
            }
        }
        entityData[4][index] = 0;
        entityData[6][index] = speed;
        updateSpriteAnim(index);
    }

    /**
     * Behaviour of every non-player entity in range. Types from enemyTypeBase up only test for
     * contact. Others walk in their facing direction when grounded, react to the player by
     * turning, running or shooting, recover when blocked, and then test contact. On level 0 the
     * camera position stands in for the player.
     */
    private final void updateEntities() {
        int dx = 0;
        int playerX = entityData[1][0];
        int playerY = entityData[2][0];
        if (GameData.currentLevel < 1) {
            playerX = cameraX;
            playerY = cameraY;
        }
        for (int i = 1; i < maxEntities; i++) {
            // Precedence groups this as: alive and not shooting or stunned, and (near the player,
            // or updateOffscreen, or seen on screen, or level 0).
            if (entityData[0][i] > 0 & entityData[5][i] < 17
                    && Math.abs(entityData[1][i] - playerX) < scrollRangeX & Math.abs(entityData[2][i] - playerY) < scrollRangeY | updateOffscreen
                            | entityData[18][i] > 0 | GameData.currentLevel < 1) {
                int type = entityData[0][i];
                int oldX = entityData[1][i];
                int oldY = entityData[2][i];
                int oldFacing = entityData[4][i];
                int oldSpeedX = entityData[6][i];
                if (type >= enemyTypeBase) {
                    resolveHit(i, false);
                } else if (i != capturedIndex) {
                    if (isGrounded(i)) {
                        if (entityData[4][i] > 0) {
                            moveLeft(i);
                        } else {
                            moveRight(i);
                        }
                    }
                    // Reacting needs a live player and no capture or cooldown, except for type 7,
                    // which always reacts.
                    if (entityData[0][0] > 0 & (capturedIndex < 0 & !inCooldown | type == 7)) {
                        // dx is positive when the player is in front of the entity
                        dx = entityData[1][i] - playerX;
                        int dy = Math.abs(entityData[2][i] - playerY);
                        if (entityData[4][i] <= 0) {
                            dx = -dx;
                        }
                        if (type == 7) {
                            dx = -dx;
                        }
                        // Chance 10 by default and 150 for type 7, raised to 90 (110 for type 7)
                        // with the player within 40 px vertically and 20..screenWidth+20 px ahead,
                        // and 1 for type 7 in the air.
                        int chance = 10;
                        if (type == 7) {
                            chance = 150;
                        }
                        if (dy < 40 & dx > 20 & dx <= screenWidth + 20) {
                            chance = 90;
                            if (entityData[0][i] == 7) {
                                chance = 110;
                            }
                        }
                        if (type == 7 & !isGrounded(i)) {
                            chance = 1;
                        }
                        // Types 3, 4 and 7 turn around with that chance when the player is more
                        // than 30 px behind (ahead, for type 7). They then test contact and skip
                        // the rest of their update.
                        if (dy < 40 & -dx > 30 & -dx <= screenWidth + 20
                                && (type == attackerType | type == attackerType + 1 | type == 7) && randomPercent() < chance) {
                            entityData[4][i]++;
                            if (entityData[4][i] > 1) {
                                entityData[4][i] = 0;
                            }
                            entityData[6][i] = -entityData[6][i];
                            if (capturedIndex < 0) {
                                resolveHit(i, false);
                            }
                            continue;
                        }
                        // Only a chance above 30, the player ahead or any grounded type 7, leads
                        // to chasing.
                        if (chance > 30) {
                            boolean chase = entityData[5][i] < 17 & entityData[0][i] != flagType;
                            // Type 3 level with the player shoots instead of chasing when the
                            // shared attack cooldown allows.
                            if (entityData[0][i] == attackerType & chase & dy <= 20
                                    && (entityData[12][0] > 0 | entityData[5][0] < 21)) {
                                chase = !canAttack(i);
                            }
                            if (chase) {
                                int frame = entityData[5][i];
                                for (int step = 0; step < 1; step++) {
                                    if (entityData[4][i] > 0) {
                                        moveLeft(i);
                                    } else {
                                        moveRight(i);
                                    }
                                }
                                // Chasing adds a second move and raises walk frames 1 and 2 to 3
                                // and 4, and frame 0 to 3.
                                if (frame < 3) {
                                    if (frame >= 1) {
                                        frame += 2;
                                    } else {
                                        frame = 3;
                                    }
                                }
                                entityData[5][i] = frame;
                                // A type 5 entity whose x did not change since the last update
                                // jumps.
                                if (entityData[8][i] == entityData[1][i] & type == 5 && isGrounded(i)) {
                                    entityData[9][i] = entityData[2][i] - 1;
                                    jumpStep(i);
                                }
                            }
                        }
                    }
                    // x and y unchanged since the last update mean the entity is blocked.
                    if (entityData[8][i] == entityData[1][i] & entityData[9][i] == entityData[2][i]) {
                        // blocked: turn around
                        int facing = entityData[4][i];
                        if (isGrounded(i)) {
                            entityData[4][i]++;
                            if (entityData[4][i] > 1) {
                                entityData[4][i] = 0;
                            }
                            entityData[6][i] = -entityData[6][i];
                            if (entityData[4][i] > 0) {
                                moveLeft(i);
                            } else {
                                moveRight(i);
                            }
                            int dy = Math.abs(entityData[2][i] - playerY);
                            // Type 7 with the player ahead: beyond 70 px it undoes the turn and
                            // stays, with a stored x one less so it is not seen as blocked next
                            // time; closer it jumps.
                            if (type == 7 && (dy < 40 & dx > 20 & dx <= screenWidth + 20)) {
                                if (dx > 70) {
                                    entityData[1][i] = oldX;
                                    entityData[2][i] = oldY;
                                    entityData[4][i] = oldFacing;
                                    entityData[6][i] = oldSpeedX;
                                    entityData[8][i] = oldX - 1;
                                    updateSpriteAnim(i);
                                    continue;
                                }
                                jumpStep(i);
                            }
                        }
                        if (entityData[8][i] == entityData[1][i] & entityData[9][i] == entityData[2][i]) {
                            // Still blocked and within 40 px of the player horizontally, it climbs
                            // toward the player's height.
                            if (Math.abs(dx) < 40 && (entityData[5][i] < 17 & entityData[0][i] != flagType)
                                    && (capturedIndex < 0 & !inCooldown)) {
                                if (entityData[2][i] < playerY) {
                                    tryClimbDown(i);
                                } else {
                                    tryClimbUp(i);
                                }
                            }
                            // If it did not climb, a grounded entity jumps; otherwise its original
                            // facing is restored.
                            if (entityData[9][i] == entityData[2][i]) {
                                if (isGrounded(i)) {
                                    entityData[9][i] = entityData[2][i] - 1;
                                    jumpStep(i);
                                }
                            } else {
                                entityData[4][i] = facing;
                            }
                        }
                    }
                    if (capturedIndex < 0) {
                        resolveHit(i, false);
                    }
                }
            }
        }
    }

    /**
     * Moves the bubble on by one page, as many lines as fit in maxBubbleHeight, and closes it
     * after the last page; a missing message also closes it through the catch.
     */
    private final void updateMessage() {
        try {
            messageScroll += maxBubbleHeight / MenuScreen.textRenderer.lineHeight();
            if (messageScroll >= messageLines.length) {
                messageScroll = 0;
                messageLines = null;
            }
        } catch (Exception e1) {
            messageLines = null;
        }
    }

    /**
     * True for tile types 0, 6, 7 and 8.
     */
    static final boolean isSolidTile(int type) {
        return type == 6 | type == 7 | type == 8 | type == 0;
    }

    /**
     * Stamps the chunk triples (x, y, 1-based chunk number) that follow the 30 object triples,
     * from byte 99 on; chunk number 0 is an empty entry.
     */
    private final void loadObjects() {
        int pos = objectDataStart + objectCount * 3;
        try {
            for (int i = 0; i < chunkEntryCount; i++) {
                byte x = levelData[pos];
                pos++;
                byte y = levelData[pos];
                pos++;
                int chunk = toUnsigned(levelData[pos]);
                pos++;
                if (chunk > 0) {
                    stampChunk(chunk - 1, x, y);
                }
            }
        } catch (Exception e1) {}
    }

    /**
     * Stores a cloud in the first free of 30 slots and drops it when all are taken. drawClouds
     * stops at the first free slot, so slots fill front to back.
     */
    private final void addCloud(int length, int x, int y) {
        try {
            for (int slot = 0; slot < clouds[0].length; slot++) {
                if (clouds[0][slot] <= 0) {
                    clouds[0][slot] = length;
                    clouds[1][slot] = x;
                    clouds[2][slot] = y;
                    return;
                }
            }
        } catch (Exception e1) {}
    }

    /**
     * True when field 4 is 0, as moveRight sets it; drawing mirrors the entity in that case.
     */
    private final boolean isFacingRight(int index) {
        if (entityData[4][index] <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Layer order: the one-time splash, the main menu when it replaces the game, the loading bar
     * alone while showProgress, then the game frame (once needsRepaint is set), pause menu,
     * level-end overlay, fade clip, continue arrow and bubble. The main menu is drawn over a
     * running game last, and an exception drops the rest of the frame.
     */
    public final void paint(Graphics graphics) {
        try {
            if (showSplash) {
                try {
                    MenuScreen.drawSplash(graphics);
                } catch (Exception e1) {}
                showSplash = false;
            }
            if (inMenu & !inGameLoop) {
                try {
                    menuScreen.paint(graphics);
                } catch (Exception e1) {}
                return;
            }
            if (exiting) {
                return;
            }
            if (showProgress) {
                drawProgressBar(graphics);
                return;
            }
            if (needsRepaint) {
                drawGame(graphics);
            }
            if (menuOpen) {
                drawGameMenu(graphics);
            }
            if (levelEnded) {
                drawLevelEnd(graphics);
            }
            if (fadingIn) {
                drawFadeIn(graphics);
            }
            if (continueReady) {
                drawExitMarker(graphics);
            }
            if (messageLines != null) {
                drawMessageBox(graphics);
            }
        } catch (Exception e1) {}
        if (inMenu & inGameLoop) {
            try {
                menuScreen.paint(graphics);
            } catch (Exception e1) {}
        }
    }

    /**
     * Returns {y, ground y, tile column, tile row, surface flags} for a position.
     */
    private final int[] tileInfo(int x, int y) {
        // Looks up the ground under an entity at (x, y), its top-left corner. From y's row it
        // moves down past up to two rows without collision height, and the first row with height
        // gives the surface as the y the entity top should have. With row 3 empty and row 4 of
        // height 1, y 58 gives 60, the entity's feet resting on row 4's top.
        int[] info = new int[5];
        info[1] = 1;
        int tileX = (x + 10) / 20;
        int tileY = y / 20;
        try {
            info[2] = tileX;
            info[3] = tileY;
            int offsetX = x + 10 - tileX * 20;
            int tileType = 0;
            // rowShift makes up for rows skipped: 20 when the ground is in y's own row, 0 one row
            // down, -20 two rows down.
            int rowShift = 20;
            int row = tileY;
            if (tileY <= mapRows && collisionTiles[tileX][row] <= 0) {
                row++;
                rowShift = 0;
            }
            if (row <= mapRows && collisionTiles[tileX][row] <= 0) {
                row++;
                rowShift -= 20;
            }
            byte height = 0;
            if (row <= mapRows) {
                height = collisionTiles[tileX][row];
                tileType = backgroundTiles[tileX][row];
            }
            // Heights are stored one higher than the offset from the tile top; zero or less means
            // no ground, treated as 40 px further down, so the entity keeps falling.
            int surface = height - 1;
            if (height <= 0) {
                surface = 40;
            }
            boolean slope = false;
            onSlope = false;
            // Slopes: for tiles 32 and 35 the surface rises by one pixel per pixel to the right,
            // for 26 and 29 it falls to the right; both are reported as 1000 and also set the
            // shared onSlope flag.
            if (tileType == 35 | tileType == 32) {
                surface = surface + 20 - offsetX;
                slope = true;
                onSlope = true;
            }
            if (tileType == 29 | tileType == 26) {
                surface += offsetX;
                slope = true;
                onSlope = true;
            }
            if (slope) {
                tileType = 1000;
            }
            info[4] = tileType;
            int surfaceY = tileY * 20 + surface - rowShift;
            byte current = 0;
            byte above = 0;
            byte currentRight = 0;
            byte aboveRight = 0;
            int checkRow = tileY;
            // Ladder tests use the row above y and y's row (or the one below when y's row has no
            // height), each with the column to its right for isOnLadder.
            if (tileY > 0 & checkRow - 1 <= mapRows) {
                above = backgroundTiles[tileX][checkRow - 1];
                if (tileX < mapColumns) {
                    aboveRight = backgroundTiles[tileX + 1][checkRow - 1];
                }
            }
            if (checkRow <= mapRows) {
                if (collisionTiles[tileX][checkRow] <= 0) {
                    checkRow++;
                }
                current = backgroundTiles[tileX][checkRow];
                if (tileX < mapColumns) {
                    currentRight = backgroundTiles[tileX + 1][checkRow];
                }
            }
            int offsetY = y - tileY * 20;
            // 2000 marks a ladder at the entity. 4000 is added for a ladder above, or for one at
            // the entity when y is not on a row boundary, replacing any slope or tile type. 6000
            // counts as climbing; 4000 alone lets an entity climb onto a ladder from below, 2000
            // alone down from its top.
            if (isOnLadder(current, currentRight, offsetX)) {
                info[4] = 2000;
            }
            if (isOnLadder(above, aboveRight, offsetX) | info[4] == 2000 & offsetY > 0) {
                if (info[4] < 2000) {
                    info[4] = 0;
                }
                info[4] += 4000;
            }
            info[0] = y;
            info[1] = surfaceY;
            return info;
        } catch (Exception e1) {
            // Off the grid the ground is reported 20 px below y, so the entity keeps falling.
            return new int[]{y, y + 20, tileX, tileY, 0};
        }
    }

    private final int[] entityTileInfo(int index) {
        return tileInfo(entityData[1][index], entityData[2][index]);
    }

    /**
     * Maps 0 to 1 and 6..8 to 5; other types stay as they are.
     */
    static final int mapTileType(int type) {
        int result = type;
        switch (type) {
            case 0:
                result = 1;
                break;
            case 6:
            case 7:
            case 8:
                result = 5;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * A zero sprite marks the slot free for spawnShot and skipped by updates and drawing.
     */
    private final void clearProjectileSlot(int index) {
        projectileData[0][index] = 0;
    }

    /**
     * Removes shots more than 20 px outside the map or 40 px outside the screen, otherwise tests
     * hits and sets bit 2 of field 8 (drawProjectiles sets bit 1). A shot still alive moves by its
     * velocity while field 7 is zero or less; spawnShot sets it to 0.
     */
    private final void updateProjectile(int index) {
        int x = projectileData[1][index];
        int y = projectileData[2][index];
        int screenX = x - cameraX;
        int screenY = y - cameraY;
        if (x < -20 | x > mapPixelWidth | y <= -20 | y > mapPixelHeight
                | (screenX < -40 | screenX > screenWidth + 40 | screenY < -40 | screenY > screenHeight + 40)) {
            clearProjectileSlot(index);
        } else {
            checkProjectileHits(index);
            projectileData[8][index] |= 2;
        }
        if (projectileData[0][index] > 0 & projectileData[7][index] <= 0) {
            projectileData[1][index] += projectileData[3][index];
            projectileData[2][index] += projectileData[4][index];
        }
    }

    private final void updateProjectiles() {
        for (int i = 0; i < maxProjectiles; i++) {
            if (projectileData[0][i] > 0) {
                updateProjectile(i);
            }
        }
    }

    /**
     * Frees the shot and makes the target's health negative, which marks it stunned. stun starts
     * the stun frames, and updateTimers flips the sign back when the stun ends.
     */
    private final void killProjectile(int shot, int target) {
        clearProjectileSlot(shot);
        if (entityData[12][target] > 0) {
            entityData[12][target] = -entityData[12][target];
        }
        if (entityData[12][target] <= 0) {
            stun(target);
        }
    }

    private final void restartLevel() {
        startLevel();
    }

    /**
     * Draws the world to the screen or, with useOffscreen, to a buffer created on first use and
     * then copied over. Order: background or plain colour, clouds, tiles, flyers, entities, shots,
     * hearts, the debug frame, and on real levels the flying item and the counter. While fading
     * in, only demo mode keeps drawing.
     */
    private final void drawGame(Graphics graphics) {
        if (fadingIn & !demoMode) {
            return;
        }
        redrawMenu = true;
        // With the pause menu open the world is drawn once and then left as its backdrop.
        if (menuOpen) {
            needsRepaint = false;
        }
        Graphics target = graphics;
        if (useOffscreen) {
            if (needsOffscreen) {
                offscreenImage = Image.createImage(screenWidth, mapViewHeight);
                offscreenGraphics = offscreenImage.getGraphics();
                needsOffscreen = false;
            }
            target = offscreenGraphics;
        }
        target.setClip(0, topOffset, screenWidth, mapViewHeight);
        boolean drawBackground = true;
        if (plainBackground | detailLevel < 1) {
            target.setColor(bgAvgR, bgAvgG, bgAvgB);
            target.fillRect(0, topOffset, screenWidth, mapViewHeight);
            drawBackground = false;
        }
        target.setColor(0, 150, 255);
        if (drawBackground) {
            drawTiles(target, true);
        }
        target.setColor(0);
        if (detailLevel > 0 & !lowDetail) {
            drawClouds(target);
        }
        drawTiles(target, false);
        if (detailLevel > 1 & !noFlyers) {
            drawFlyers(target);
        }
        drawObjects(target);
        drawProjectiles(target);
        boolean showHud = !levelEnded;
        if (showHud) {
            drawHealth(target);
        }
        if (debugMode) {
            target.setColor(255, 255, 10);
            target.drawRect(0, topOffset, screenWidth - 1, mapViewHeight - 1);
        }
        if (GameData.currentLevel > 0) {
            // a collected item flies to the counter in the top left corner
            if (gemX != 2 | gemY != 2) {
                // The item moves 20 px per frame on each axis toward (2, 2) and snaps there; (2,
                // 2) itself means no item in flight.
                if (gemX > 2) {
                    gemX -= 20;
                }
                if (gemY > 2) {
                    gemY -= 20;
                }
                if (gemX < 2) {
                    gemX = 2;
                }
                if (gemY < 2) {
                    gemY = 2;
                }
                try {
                    target.drawImage(spriteImages[189], gemX, gemY, Graphics.TOP | Graphics.LEFT);
                } catch (Exception e1) {}
            }
            // Precedence: HUD shown and (items left or flash on), so a count of zero blinks.
            if (showHud && gemCount > 0 | flashFlag) {
                try {
                    target.drawImage(spriteImages[189], 2, 2, Graphics.TOP | Graphics.LEFT);
                } catch (Exception e1) {}
                int textX = 2 + (spriteCoords[2][189] + 2);
                // The count is centred vertically on the icon.
                int textY = 2 + (spriteCoords[3][189] - MenuScreen.textRenderer.lineHeight() - 1 >> 1);
                MenuScreen.textRenderer.drawString(target, String.valueOf(gemCount), textX, textY, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (useOffscreen) {
            graphics.setClip(0, 0, screenWidth, mapViewHeight);
            graphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws either the background layer, with parallax coordinates, background tile size and
     * wrapping columns, or the map layer, with camera coordinates and 20 px cells drawing the tile
     * and then the foreground value. Both start one tile before the visible area and end one past
     * it, so partial tiles on every edge are covered. Background cells outside the grid take the
     * top or bottom colour.
     */
    private final void drawTiles(Graphics graphics, boolean background) {
        int color = graphics.getColor();
        int cols = this.visibleTileCols;
        int rows = this.visibleTileRows;
        int firstCol = cameraX / 20;
        int firstRow = cameraY / 20;
        int offsetX = cameraX - firstCol * 20;
        int offsetY = cameraY - firstRow * 20;
        int firstBgCol = scaledX / bgTileWidth;
        int firstBgRow = scaledY / bgTileHeight;
        int bgOffsetX = scaledX - firstBgCol * bgTileWidth;
        int bgOffsetY = scaledY - firstBgRow * bgTileHeight;
        if (background) {
            cols = visibleBgCols;
            rows = visibleBgRows;
        }
        // Drawing starts one tile left and above the first visible cell: camera x 45 gives first
        // column 2, offset 5 and start x -25.
        int startX = -20 - offsetX;
        int y = -20 - offsetY + topOffset;
        int bgStartX = -1 * bgTileWidth - bgOffsetX;
        int bgY = -1 * bgTileHeight - bgOffsetY + topOffset;
        // the background repeats horizontally
        int bgCol = -1 + firstBgCol;
        // The starting column is reduced modulo bgTileMaxX + 1: with four columns, 8 becomes 0.
        if (bgTileMaxX != 0) {
            for (; bgCol > bgTileMaxX; bgCol -= bgTileMaxX + 1) {}
        } else if (bgCol > bgTileMaxX) {
            bgCol = 0;
        }
        for (int row = -1; row <= rows; row++) {
            int x = startX;
            int bgX = bgStartX;
            for (int col = -1; col <= cols; col++) {
                if (background) {
                    int bgRow = row + firstBgRow;
                    // A single-column background uses column 0 for every cell.
                    if (bgTileMaxX < 1) {
                        bgCol = 0;
                    }
                    if (bgCol >= 0 & bgCol <= bgTileMaxX & bgRow >= 0 & bgRow <= bgTileMaxY) {
                        int sprite = bgTileIndex[bgCol][bgRow];
                        if (sprite < 0) {
                            sprite += 256;
                        }
                        if (sprite != 0) {
                            drawSprite(graphics, sprite, bgX, bgY);
                        }
                    } else {
                        if (bgRow < 0) {
                            graphics.setColor(bgTopR, bgTopG, bgTopB);
                        } else {
                            graphics.setColor(bgBottomR, bgBottomG, bgBottomB);
                        }
                        graphics.fillRect(bgX, bgY, bgTileWidth, bgTileHeight);
                    }
                } else {
                    int mapCol = col + firstCol;
                    int mapRow = row + firstRow;
                    if (mapCol >= 0 & mapCol <= mapColumns & mapRow >= 0 & mapRow <= mapRows) {
                        int sprite = backgroundTiles[mapCol][mapRow];
                        if (sprite < 0) {
                            sprite += 256;
                        }
                        // While flashFlag is on, tiles with a tileRemap entry show their
                        // substitute, a two-frame animation at updateBlink's rate.
                        if (flashFlag && sprite < tileBase && tileRemap[sprite] != 0) {
                            sprite = toUnsigned(tileRemap[sprite]);
                        }
                        if (sprite != 0) {
                            drawSprite(graphics, sprite, x, y);
                        }
                        int overlay = foregroundTiles[mapCol][mapRow];
                        if (overlay < 0) {
                            overlay += 256;
                        }
                        if (flashFlag && overlay < tileBase && tileRemap[overlay] != 0) {
                            overlay = toUnsigned(tileRemap[overlay]);
                        }
                        if (overlay != 0) {
                            drawSprite(graphics, overlay, x, y);
                        }
                    }
                }
                bgCol++;
                if (bgCol > bgTileMaxX) {
                    bgCol -= bgTileMaxX + 1;
                }
                x += 20;
                bgX += bgTileWidth;
            }
            y += 20;
            bgY += bgTileHeight;
        }
        graphics.setColor(color);
    }

    /**
     * Every 1777 ms decides whether the level is over; play continues while the player and at
     * least one other entity have nonzero health. A lone surviving player, or levelWon already set
     * by touchEntity or updateTarget, wins: the next level is chosen (not in testMode) and the
     * best level raised. Anything else loses; options are saved either way.
     */
    private final void checkLevelEnd() {
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - endCheckTime < 1777L | menuOpen | levelEnded | exiting) {
            return;
        }
        endCheckTime = currentTimeMillis;
        int players = 0;
        int others = 0;
        for (int i = 0; i < maxEntities; i++) {
            if (entityData[0][i] > 0 & entityData[12][i] != 0) {
                if (i == 0) {
                    players++;
                } else {
                    others++;
                }
            }
        }
        if (!levelWon) {
            if (players > 0 & others > 0) {
                return;
            }
            levelWon = players > 0;
        }
        menuOpen = false;
        levelEnded = true;
        if (levelWon) {
            playSound(3);
            if (!testMode) {
                GameData.currentLevel++;
            }
            if (GameData.currentLevel > GameData.bestLevel) {
                GameData.bestLevel = GameData.currentLevel;
            }
            // After the last level, progress resets to level 1 and the ending runs in demo mode
            // with no pending reload.
            if (GameData.bestLevel > lastLevel) {
                GameData.bestLevel = lastLevel;
                GameData.currentLevel = GameData.bestLevel;
                GameData.savedGame = 0;
                GameData.currentLevel = 1;
                GameData.progress = 0;
                demoMode = true;
                pendingResult = false;
            } else {
                demoMode = false;
                pendingResult = true;
            }
        } else {
            playSound(4);
            pendingResult = true;
        }
        needsSave = true;
        saveOptions();
    }

    /**
     * Draws and moves flyers in one pass: sprite = heartBase + 2 * (kind - 1) + frame, 191..194.
     * The frame toggles every 1..3 draws, positions wrap 20 px outside the map, and each draw has
     * a 7% chance of a new velocity. The list ends at the first zero kind.
     */
    private final void drawFlyers(Graphics graphics) {
        try {
            for (int i = 0; i < flyers[0].length && flyers[0][i] > 0; i++) {
                int sprite = 2 * (flyers[0][i] - 1) + heartBase + flyers[6][i];
                int x = flyers[1][i] - cameraX;
                int y = flyers[2][i] - cameraY + topOffset;
                if (x >= -20 & x <= screenWidth & y >= -20 & y <= mapViewHeight + topOffset) {
                    drawSprite(graphics, sprite, x, y);
                }
                flyers[5][i]--;
                if (flyers[5][i] <= 0) {
                    flyers[5][i] = flyers[7][i];
                    flyers[6][i]--;
                    if (flyers[6][i] < 0) {
                        flyers[6][i] = 1;
                    }
                }
                flyers[1][i] += flyers[3][i];
                flyers[2][i] += flyers[4][i];
                if (flyers[1][i] < -20) {
                    flyers[1][i] = mapPixelWidth + 20;
                }
                if (flyers[1][i] > mapPixelWidth + 20) {
                    flyers[1][i] = -20;
                }
                if (flyers[2][i] < -20) {
                    flyers[2][i] = mapPixelHeight + 20;
                }
                if (flyers[2][i] > mapPixelHeight + 20) {
                    flyers[2][i] = -20;
                }
                if (randomPercent() < 7) {
                    flyers[3][i] = random.nextInt() % 5;
                    flyers[4][i] = random.nextInt() % 5;
                }
            }
        } catch (Exception e1) {}
    }

    /**
     * Draws a heart (sprite 190) per full healthPerHeart leftward from the right edge, then icon
     * 188. With 100 health, three hearts show (100, 67 and 34 each cover 33) and 1 point is left.
     * The last heart is drawn only on flash frames during the 2.3 s after blinkTimer is set.
     */
    private final void drawHealth(Graphics graphics) {
        if (entityData[0][0] != 1) {
            return;
        }
        int health = entityData[12][0];
        // A stunned player's health is negative, so its magnitude is shown.
        if (health < 0 && entityData[5][0] >= 21) {
            health = -health;
        }
        graphics.setClip(0, 0, this.screenWidth, screenHeight);
        int y = topOffset + 1;
        if (hudShifted) {
            y = hudOffset + 1;
        }
        int x = this.screenWidth;
        int step = spriteCoords[2][190] + 2;
        int remaining = health - healthPerHeart;
        // the last heart blinks for a while after a change
        while (health >= healthPerHeart) {
            if (remaining >= healthPerHeart | flashFlag) {
                drawSprite(graphics, 190, x - step, y);
            } else if (System.currentTimeMillis() - blinkTimer > 2300L) {
                drawSprite(graphics, 190, x - step, y);
            }
            x -= step;
            health -= healthPerHeart;
            remaining -= healthPerHeart;
        }
        drawSprite(graphics, 188, x - (spriteCoords[2][188] + 2), y);
    }

    /**
     * Draws a 9 x 9 loading marker when graphics is given and returns its size 9 either way;
     * callers pass null just to measure.
     */
    private static int drawMarker(Graphics graphics, int x, int y) {
        if (graphics != null) {
            try {
                int color = graphics.getColor();
                graphics.setColor(16737123);
                graphics.fillRect(x + 1, y + 1, 7, 7);
                graphics.setColor(0);
                graphics.drawRect(x, y, 8, 8);
                graphics.drawRect(x + 2, y + 2, 4, 4);
                graphics.setColor(color);
            } catch (Exception e1) {}
        }
        return 9;
    }

    /**
     * Counts one unit of loading work and repaints the bar synchronously only when it grew by 1 px
     * (10 px with coarseProgress) or the work is done. With a 230 px bar and 511 units it grows
     * about 0.45 px per unit, so it repaints every second or third call.
     */
    private final void updateProgress() {
        progressNow = progressCount * progressWidth / progressTotal;
        int minStep = 1;
        if (coarseProgress) {
            minStep = 1 + drawMarker(null, 0, 0);
        }
        if (progressNow >= progressLast + minStep | progressCount >= progressTotal - 1) {
            showProgress = true;
            repaint();
            serviceRepaints();
            showProgress = false;
            try {
                Thread.sleep(1L);
            } catch (Exception e1) {}
            progressLast = progressNow;
        }
        progressCount++;
    }

    /**
     * Draws markers 10 px apart from the left margin toward progressNow over a black strip. While
     * the bar is incomplete a last marker is drawn, raised by the part of its step not yet filled:
     * progressNow 25 draws two markers and raises the third by 5 px.
     */
    private final void drawProgressBar(Graphics graphics) {
        int size = drawMarker(null, 0, 0);
        int y = screenHeight - this.progressMargin - size;
        graphics.setColor(0);
        graphics.fillRect(this.progressMargin, y - size - 1, progressWidth, size + 1);
        int step = size + 1;
        int end = this.progressNow + this.progressMargin - step;
        int remaining = this.progressNow;
        int x;
        for (x = this.progressMargin; x < end; x += step) {
            drawMarker(graphics, x, y);
            remaining -= step;
        }
        int lastY = y - (step - remaining);
        if (this.progressNow < progressWidth) {
            drawMarker(graphics, x, lastY);
        }
    }

    /**
     * Draws a sprite at (x, y) plus its stored offsets; sprites 116..119 and 189 shift one pixel
     * back and forth with flashFlag. A sprite without an image, of zero size and with nonzero x
     * and y bytes is composite: the two sprites named by those bytes are drawn at the offset
     * point, each adding its own offsets. Unloaded sprites are skipped.
     */
    private final void drawSprite(Graphics graphics, int sprite, int x, int y) {
        try {
            int drawX = x + spriteCoords[4][sprite];
            int drawY = y + spriteCoords[5][sprite];
            if (sprite == 116 | sprite == 117) {
                if (flashFlag) {
                    drawY--;
                } else {
                    drawY++;
                }
            }
            if (sprite == 118 | sprite == 119) {
                if (flashFlag) {
                    drawX--;
                } else {
                    drawX++;
                }
            }
            if (sprite == 189) {
                if (flashFlag) {
                    drawY--;
                } else {
                    drawY++;
                }
            }
            if (spriteImages[sprite] != null) {
                graphics.drawImage(spriteImages[sprite], drawX, drawY, Graphics.TOP | Graphics.LEFT);
            } else if (spriteCoords[2][sprite] == 0 & spriteCoords[3][sprite] == 0
                    && spriteCoords[0][sprite] != 0 & spriteCoords[1][sprite] != 0) {
                // a sprite without size is made of two other sprites
                drawSprite(graphics, toUnsigned(spriteCoords[0][sprite]), drawX, drawY);
                drawSprite(graphics, toUnsigned(spriteCoords[1][sprite]), drawX, drawY);
            }
        } catch (Exception e1) {}
    }

    /**
     * Draws a sprite anchored at its bottom, left edge or right edge when flipped, or at its
     * centre. Flipping negates the x offset, and sprites 179..183 switch to their mirrored copies
     * 17 entries later, using the unmirrored image when the copy is missing.
     */
    private final void drawPart(Graphics graphics, int sprite, int x, int y, boolean flipped, boolean centered) {
        try {
            int offsetX = spriteCoords[4][sprite];
            int horizontalAnchor = Graphics.LEFT;
            int mirrorShift = 0;
            if (flipped) {
                offsetX = -offsetX;
                horizontalAnchor = Graphics.RIGHT;
                if (sprite >= spriteStart & sprite < spriteStart + spriteCount) {
                    mirrorShift = spriteCount + spriteOffset;
                }
            }
            if (spriteImages[sprite + mirrorShift] == null) {
                mirrorShift = 0;
            }
            if (centered) {
                graphics.drawImage(spriteImages[sprite + mirrorShift], x + offsetX, y + spriteCoords[5][sprite], Graphics.HCENTER | Graphics.VCENTER);
            } else {
                graphics.drawImage(spriteImages[sprite + mirrorShift], x + offsetX, y + spriteCoords[5][sprite], Graphics.BOTTOM | horizontalAnchor);
            }
        } catch (Exception e1) {}
    }

    /**
     * Draws a cloud leftward from its right end at x: end sprite 96, length - 1 middle sprites 95,
     * then 94, one per 20 px.
     */
    private final void drawCloud(Graphics graphics, int length, int x, int y) {
        try {
            drawSprite(graphics, 96, x, y);
            x -= 20;
            for (int i = 1; i < length; i++) {
                drawSprite(graphics, 95, x, y);
                x -= 20;
            }
            drawSprite(graphics, 94, x, y);
        } catch (Exception e1) {}
    }

    /**
     * Clouds move at 1/cloudParallax of the camera, drift by cloudDrift each frame and wrap across
     * the map plus their own extent: a length-3 cloud on an 800 px map wraps beyond 900 px.
     */
    private final void drawClouds(Graphics graphics) {
        int offsetX = cameraX / cloudParallax;
        int offsetY = cameraY / cloudParallax + topOffset;
        try {
            for (int i = 0; i < clouds[0].length && clouds[0][i] > 0; i++) {
                int x = clouds[1][i] - offsetX;
                int y = clouds[2][i] - offsetY;
                // The visible test allows for the cloud extending left of x by its length.
                if (x >= -20 & x <= screenWidth + (1 + clouds[0][i]) * 20 & y >= -20 & y <= mapViewHeight + topOffset) {
                    drawCloud(graphics, clouds[0][i], x, y);
                }
                clouds[1][i] += cloudDrift;
                int wrapWidth = mapPixelWidth + (2 + clouds[0][i]) * 20;
                if (cloudDrift < 0 && clouds[1][i] < -20) {
                    clouds[1][i] += wrapWidth + 20;
                }
                if (cloudDrift > 0 && clouds[1][i] > wrapWidth) {
                    clouds[1][i] -= wrapWidth + 20;
                }
            }
        } catch (Exception e1) {}
    }

    /**
     * Draws one unit part, record (type - 1) * 45 + part, so type 3 part 4 is record 94. A part
     * with a size is cut from the unit's sheet by clipping to its rectangle and drawing the whole
     * sheet shifted. A zero-size part with a nonzero byte 0 or 1 draws the parts those bytes name
     * at the same point.
     */
    private final void drawEntityFrame(Graphics graphics, int entity, int part, int x, int y) {
        int type = entityData[0][entity];
        int frame = (type - 1) * 45 + part;
        if (frameTable[frame] == null) {
            return;
        }
        try {
            int horizontalAnchor = Graphics.LEFT;
            int offsetX = frameTable[frame][4] + unitOffsetX;
            int mirrorShift = 0;
            boolean flipped = isFacingRight(entity);
            if (flipped) {
                offsetX = -offsetX;
                horizontalAnchor = Graphics.RIGHT;
                mirrorShift = 7;
            }
            int drawX = x + offsetX;
            int drawY = y + frameTable[frame][5];
            if (frameTable[frame][2] != 0 & frameTable[frame][3] != 0) {
                // cut the part out of the unit sheet with a clip
                int top = drawY - frameTable[frame][3];
                if (horizontalAnchor == Graphics.RIGHT) {
                    drawX -= frameTable[frame][2];
                }
                graphics.setClip(drawX, top, frameTable[frame][2], frameTable[frame][3]);
                int sourceX = frameTable[frame][0];
                // The mirrored sheet needs a mirrored source x: sheet width 100 and a part at x
                // 10, 20 wide, give 70.
                if (flipped) {
                    sourceX = unitImages[type - 1].getWidth() - frameTable[frame][0] - frameTable[frame][2];
                }
                graphics.drawImage(unitImages[type - 1 + mirrorShift], drawX - sourceX, top - frameTable[frame][1], Graphics.TOP | Graphics.LEFT);
                // The clip is reset to the whole screen, not the map view.
                graphics.setClip(0, 0, screenWidth, screenHeight);
            } else if (frameTable[frame][2] == 0 & frameTable[frame][3] == 0
                    && (frameTable[frame][0] != 0 | frameTable[frame][1] != 0)) {
                for (int sub = 0; sub < 2; sub++) {
                    if (frameTable[frame][sub] != 0) {
                        drawEntityFrame(graphics, entity, frameTable[frame][sub], drawX, drawY);
                    }
                }
            }
        } catch (Exception e1) {}
    }

    /**
     * Turns map coordinates into screen coordinates, including the map view's top offset.
     */
    private final void drawEntity(Graphics graphics, int index) {
        drawEntityAt(graphics, index, entityData[1][index] - cameraX, entityData[2][index] - cameraY + topOffset);
    }

    /**
     * Draws an entity with screen top-left (x, y) from animation record (type - 1) * 23 + frame,
     * around the bottom centre (x + 10, y + 20). Each triple adds its offsets, mirrored with the
     * entity; part bytes up to 45 are unit parts drawn with part - 1, larger values sprite
     * numbers.
     */
    private final void drawEntityAt(Graphics graphics, int entity, int x, int y) {
        if (entity == 0 & inMenu) {
            return;
        }
        try {
            int type = entityData[0][entity];
            if (type <= 0) {
                return;
            }
            int frame = entityData[5][entity];
            int baseX = x + 10;
            int baseY = y + 20;
            // The player and captured entity show capture frames 13..16, one higher on red-blink
            // phases.
            if (capturedIndex >= 0 && (entity == 0 | entity == capturedIndex)) {
                if (frame < 13 | frame >= 17) {
                    frame = 13;
                }
                if (blinkRed) {
                    frame++;
                }
            }
            int animation = (type - 1) * framesPerType + frame;
            // A missing frame falls back to the type's frame 1; if that is missing too nothing is
            // drawn.
            if (animationFrames[animation] == null) {
                animation = (type - 1) * framesPerType + 1;
            }
            if (animationFrames[animation] == null) {
                return;
            }
            // the player blinks while invulnerable
            if (entity == 0 && inCooldown & frameToggle && entityData[5][entity] < 17) {
                return;
            }
            boolean flipped = isFacingRight(entity);
            for (int i = 0; i < animationFrames[animation].length; i += 3) {
                int offsetX = animationFrames[animation][0 + i];
                if (flipped) {
                    offsetX = -offsetX;
                }
                int part = toUnsigned(animationFrames[animation][2 + i]);
                if (part <= 45) {
                    drawEntityFrame(graphics, entity, part - 1, baseX + offsetX, baseY + animationFrames[animation][1 + i]);
                } else {
                    drawPart(graphics, part, baseX + offsetX, baseY + animationFrames[animation][1 + i], flipped, false);
                }
            }
        } catch (Exception e1) {}
    }

    /**
     * 0..99 from the absolute remainder, since nextInt can be negative.
     */
    private int randomPercent() {
        return Math.abs(random.nextInt() % 100);
    }

    /**
     * Combines two bytes into an unsigned 16-bit value: (1, -1) gives 256 + 255 = 511.
     */
    static final int toWord(byte high, byte low) {
        return 256 * toUnsigned(high) + toUnsigned(low);
    }

    /**
     * Splits a 16-bit value into high and low signed bytes, negatives in two's complement: -2
     * becomes 65534, bytes -1 and -2.
     */
    static final byte[] toBytes(int value) {
        if (value < 0) {
            value = 65536 + value;
        }
        byte[] bytes = new byte[2];
        int high = value / 256;
        int low = value - 256 * high;
        bytes[0] = toSigned(high);
        bytes[1] = toSigned(low);
        return bytes;
    }

    /**
     * Signed counterpart of toWord: fromWord(-1, -2) gives 65534 - 65536 = -2, undoing toBytes.
     */
    static final int fromWord(byte high, byte low) {
        int value = 256 * toUnsigned(high) + toUnsigned(low);
        if (value > 32767) {
            value -= 65536;
        }
        return value;
    }

    /**
     * Game thread body. It loads strings and talk lines, then alternates between the main menu and
     * levels. The outer loop restarts the level when play was paused, is on level 0 or the level
     * number changed; the inner loop polls input every 7 ms, checks the level end, decides whether
     * the world runs and calls tick. Leaving the menu breaks to the outer loop so a chosen level
     * is loaded.
     */
    public final void run() {
        texts = GameData.resourcePack.readStrings("st");
        talkLines = GameData.wrapText(GameData.resourcePack.readText("tlk", '='), MenuScreen.textRenderer, screenWidth, false);
        if (talkUsed == null) {
            talkUsed = new boolean[talkLines.length];
        }
        GameData.load();
        inGameLoop = false;
        if (inMenu) {
            needsSave = false;
            openMenu();
            needsSave = true;
            menuScreen.runScreen();
        }
        boolean wasInMenu = inMenu;
        while (running) {
            if (!inGameLoop | GameData.currentLevel < 1 | GameData.currentLevel != loadedLevel) {
                startLevel();
            }
            while (running) {
                if (inMenu) {
                    wasInMenu = inMenu;
                    menuScreen.runScreen();
                    continue;
                }
                if (inMenu != wasInMenu) {
                    wasInMenu = inMenu;
                    break;
                }
                try {
                    Thread.sleep(7L);
                } catch (Exception e1) {}
                // Precedence: a key is down and (an action or a move is pending). Move flags stay
                // set, so held movement repeats every pass, while action flags are cleared and act
                // once.
                if (currentKey != 0 && actionKeyPending | moveKeyPending) {
                    processInput();
                    actionKeyPending = false;
                }
                if (inMenu) {
                    continue;
                }
                checkLevelEnd();
                // The world runs only while no menu, debug view, exit or end state is active.
                inGameLoop = !(menuOpen | debugMode | exiting | levelEnded | fadingIn | continueReady);
                if (fadingIn) {
                    inGameLoop = false;
                    // 777 ms into the fade the continue arrow appears and the continue key is
                    // accepted.
                    if (!continueReady && System.currentTimeMillis() > fadeStartTime + 777L) {
                        continueReady = true;
                    }
                }
                if (exiting) {
                    break;
                }
                tick();
            }
            if (exiting) {
                break;
            }
        }
        shutdownAudio();
        GameMidlet.exitGame();
    }

    /**
     * Marks a saved game and stores the level in bytes 8 and 9 of the save buffer before writing.
     */
    private void saveProgress() {
        needsSave = false;
        byte[] data = GameData.saveData;
        GameData.savedGame = 1;
        data[8] = (byte) GameData.savedGame;
        data[9] = (byte) GameData.currentLevel;
        GameData.save();
    }

    private void saveOptions() {
        needsSave = false;
        GameData.save();
    }

    /**
     * Numbers background cells with consecutive sprites from tileBase, row by row: 174..177 for
     * the 4 x 1 picture, 174..178 for the 1 x 5 gradient. Values above 127 wrap negative in the
     * byte, and drawTiles adds 256 back.
     */
    private final void fillMapIndex() {
        for (int row = 0; row < bgTileIndex[0].length; row++) {
            for (int col = 0; col < bgTileIndex.length; col++) {
                bgTileIndex[col][row] = (byte) (tileBase + col + row * bgTileIndex.length);
            }
        }
    }

    /**
     * Chooses the parallax divisor so map and background reach their bottoms together: (map height
     * - screen) / (background height - screen), rounded up, at least 1. A 400 px background, 320
     * px screen and 720 px map give 400 / 80 = 5. If the background is exactly one screen tall the
     * second division throws and map height / background height is kept.
     */
    private final void computeScale() {
        int bgHeight = (bgTileMaxY + 1) * bgTileHeight;
        try {
            scaleY = mapPixelHeight / bgHeight;
            scaleY = (mapPixelHeight - screenHeight) / (bgHeight - screenHeight);
            if (scaleY * (bgHeight - screenHeight) < mapPixelHeight - screenHeight) {
                scaleY++;
            }
        } catch (Exception e1) {}
        if (scaleY < 1) {
            scaleY = 1;
        }
        scaleX = scaleY;
        cloudParallax = 2;
        if (scaleY > 5) {
            cloudParallax++;
        }
    }

    /**
     * Stamps chunks first, then gives every cell the collision height "pl" lists for its tile
     * value; tile values past the end of the record get none.
     */
    private final void loadCollision() {
        loadObjects();
        byte[] data = GameData.resourcePack.readBytes("pl", -1);
        int length = data.length;
        for (int tile = 0; tile < length; tile++) {
            for (int row = 0; row <= mapRows; row++) {
                for (int col = 0; col <= mapColumns; col++) {
                    if (toUnsigned(backgroundTiles[col][row]) == tile) {
                        collisionTiles[col][row] = data[tile];
                    }
                }
            }
        }
    }

    /**
     * Counts items, empties all slots and spawns one entity per object triple with a nonzero type
     * at its tile position in pixels, tile 3 being 60.
     */
    private final void placeEntities() {
        countGems();
        int pos = this.objectDataStart;
        for (int i = 0; i < maxEntities; i++) {
            entityData[0][i] = 0;
        }
        for (int i = 0; i < objectCount; i++) {
            try {
                int tileX = toUnsigned(levelData[pos]);
                pos++;
                int tileY = toUnsigned(levelData[pos]);
                pos++;
                int type = toUnsigned(levelData[pos]);
                pos++;
                if (type > 0) {
                    spawnEntity(type, tileX * 20, tileY * 20);
                }
            } catch (Exception e1) {}
        }
    }

    /**
     * Copies a 5 x 5 chunk, 25 bytes at offset 25 * chunk in the "obg" data, into the grids with
     * (tileX, tileY) as its top-left cell. Zero bytes leave cells alone, -67 goes to the
     * foreground grid, everything else to the background grid, and cells outside the map are
     * skipped one by one.
     */
    private final void stampChunk(int chunk, int tileX, int tileY) {
        int chunkSize = chunkWidth * chunkHeight;
        try {
            if (objectBytes == null) {
                objectBytes = GameData.resourcePack.readBytes("obg", chunkTypeCount * chunkSize);
            }
            int pos = chunk * chunkSize;
            for (int y = tileY; y < tileY + chunkHeight; y++) {
                for (int x = tileX; x < tileX + chunkWidth; x++) {
                    byte tile = objectBytes[pos];
                    try {
                        if (tile != 0) {
                            if (tile != -67) {
                                backgroundTiles[x][y] = tile;
                            } else {
                                foregroundTiles[x][y] = tile;
                            }
                        }
                    } catch (Exception e1) {}
                    pos++;
                }
            }
        } catch (Exception e1) {}
    }

    /**
     * Marks a sprite with a size, or recursively the two sprites a zero-size composite names.
     */
    private final void markSprite(int sprite) {
        try {
            if (spriteCoords[2][sprite] != 0 | spriteCoords[3][sprite] != 0) {
                usedSprites[sprite] = true;
            } else if (spriteCoords[0][sprite] != 0 & spriteCoords[1][sprite] != 0) {
                markSprite(toUnsigned(spriteCoords[0][sprite]));
                markSprite(toUnsigned(spriteCoords[1][sprite]));
            }
        } catch (Exception e1) {}
    }

    /**
     * Runs a capture every 177 ms: toggles the red blink, keeps the captured entity on the player
     * with both stopped and queues its capture message. After 3.7 s the player loses a heart (not
     * with noRestriction) and the entity is healed to 100. A surviving player is released with a
     * 2.7 s cooldown; at zero health the entity is recorded as the defeater and the capture lasts
     * until checkLevelEnd.
     */
    private final void updateTarget() {
        if (capturedIndex < 0) {
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis < lastBlinkTime + 177L) {
            return;
        }
        lastBlinkTime = currentTimeMillis;
        blinkRed = !blinkRed;
        blinkTimer = currentTimeMillis;
        entityData[1][capturedIndex] = entityData[1][0];
        entityData[2][capturedIndex] = entityData[2][0];
        entityData[3][capturedIndex] = 0;
        entityData[3][0] = 0;
        entityData[6][capturedIndex] = 0;
        entityData[6][0] = 0;
        lastTalkType = Math.abs(entityData[0][capturedIndex]);
        queueMessage(lastTalkType + enemyTypeBase, false);
        if (currentTimeMillis > actionStart + 3700L) {
            blinkTimer = 0L;
            if (!noRestriction) {
                entityData[12][0] -= healthPerHeart;
            }
            if (entityData[12][0] < 0) {
                entityData[12][0] = 0;
            }
            if (entityData[12][0] == 0 && entityData[0][capturedIndex] != 0) {
                lastDefeated = entityData[0][capturedIndex];
                lastDefeatedIndex = capturedIndex;
            }
            if (entityData[0][capturedIndex] == flagType) {
                levelWon = true;
            }
            entityData[12][capturedIndex] = 100;
            if (entityData[12][0] > 0) {
                cooldownStart = System.currentTimeMillis();
                inCooldown = true;
                capturedIndex = -1;
                return;
            }
            entityData[12][0] = 0;
        }
    }

    /**
     * On showing again, an open pause menu gets a full redraw, and when the loop is not running
     * one frame is run directly.
     */
    public final void showNotify() {
        super.showNotify();
        if (menuOpen) {
            needsRepaint = true;
        }
        try {
            if (!running) {
                tick();
            }
        } catch (Exception e1) {}
    }

    /**
     * Plays a numbered sound when sound is on, initialising AudioManager on first use.
     */
    public static final void playSound(int sound) {
        if (GameData.soundEnabled) {
            if (AudioManager.player == null) {
                AudioManager.init(GameMidlet.canvas);
            }
            AudioManager.play(sound);
        }
    }

    private static void shutdownAudio() {
        AudioManager.shutdown();
    }

    public static void stopMusic() {
        AudioManager.stop();
    }

    /**
     * Outcome of the player touching entity index. Types from enemyTypeBase up show talk line type
     * - 10 and vanish. The last flag entity wins when no items remain and queues group 40, or
     * group 41 while items remain; earlier flags become type 2 and capture. Type 7 heals one heart
     * and vanishes. All others capture the player, with sound type + 3 and capture frames 13, or
     * 15 for the player half the time.
     */
    private final void touchEntity(int index) {
        if (levelEnded | levelWon) {
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        if (entityData[0][index] >= enemyTypeBase) {
            showMessage(entityData[0][index] - enemyTypeBase);
            entityData[0][index] = 0;
            return;
        }
        // A stunned player touching something gets its health back to positive.
        if (entityData[5][0] >= 21 & entityData[12][0] < 0) {
            entityData[12][0] = -entityData[12][0];
        }
        if (entityData[0][index] == flagType) {
            if (isLastOfType(index)) {
                int talk = 4 * enemyTypeBase;
                if (gemCount <= 0) {
                    this.lastDefeatedIndex = index;
                    levelWon = true;
                } else {
                    talk++;
                }
                queueMessage(talk, false);
                endCheckTime = currentTimeMillis;
                return;
            }
            entityData[0][index] = 2;
        }
        if (entityData[0][index] == 7) {
            entityData[12][0] += healthPerHeart;
            entityData[0][index] = 0;
            blinkTimer = System.currentTimeMillis();
            playSound(9);
            return;
        }
        endCheckTime = currentTimeMillis;
        if (entityData[0][index] >= 2) {
            playSound(entityData[0][index] + 3);
        }
        capturedIndex = index;
        // A grounded player pulls the entity to itself; in the air the player snaps to the entity.
        if (isGrounded(0)) {
            entityData[1][index] = entityData[1][0];
            entityData[2][index] = entityData[2][0];
        } else {
            entityData[1][0] = entityData[1][index];
            entityData[2][0] = entityData[2][index];
        }
        entityData[5][index] = 13;
        entityData[5][0] = 13;
        if (randomPercent() < 50) {
            entityData[5][0] = 15;
        }
        entityData[3][index] = 0;
        entityData[3][0] = 0;
        entityData[6][index] = 0;
        entityData[6][0] = 0;
        actionStart = System.currentTimeMillis();
    }

    /**
     * Touches both indices but skips 0, so the player slot is never the touched entity.
     */
    private final void touchBoth(int first, int second) {
        if (first > 0) {
            touchEntity(first);
        }
        if (second > 0) {
            touchEntity(second);
        }
    }

    /**
     * Box test of a shot against each live entity below enemyTypeBase; an entity's box is field 10
     * wide around x + 10 and field 11 tall up from y + 20. Shots from type 1 hit the others and
     * other shots hit type 1. A hit queues group type + 20 and stuns the target.
     */
    private final void checkProjectileHits(int shot) {
        int left = projectileData[1][shot] - projectileData[11][shot];
        int top = projectileData[2][shot] - projectileData[12][shot];
        int right = left + projectileData[5][shot];
        int bottom = top + projectileData[6][shot];
        for (int i = 0; i < maxEntities; i++) {
            if (entityData[0][i] > 0) {
                int entityLeft = entityData[1][i] + 10 - entityData[24][i];
                int entityTop = entityData[2][i] + 20 - entityData[11][i];
                // player shots hit others, other shots hit the player
                if (left < entityLeft + entityData[10][i] & right > entityLeft & top < entityTop + entityData[11][i] & bottom > entityTop
                        && (entityData[0][i] == 1 & projectileData[10][shot] != 1 | entityData[0][i] != 1 & projectileData[10][shot] == 1)
                        && entityData[0][i] < enemyTypeBase) {
                    lastTalkType = Math.abs(entityData[0][i]);
                    queueMessage(lastTalkType + 2 * enemyTypeBase, false);
                    killProjectile(shot, i);
                }
            }
        }
    }

    /**
     * Contact test of one entity against the others. Within 2.7 s of a capture, non-stomp tests
     * are skipped except for type 7; after that the cooldown ends. Non-player entities only test
     * against slot 0. A stomp from a falling player stuns the other and queues group type,
     * touching items and type 7 instead; ordinary contact queues group type + 10 and touches.
     */
    private final void resolveHit(int index, boolean stomping) {
        if (inCooldown & !stomping) {
            if (System.currentTimeMillis() < cooldownStart + 2700L) {
                if (entityData[0][index] != 7) {
                    return;
                }
            } else {
                inCooldown = false;
            }
        }
        boolean isNpc = index > 0;
        int left = entityData[1][index] + 10 - entityData[24][index];
        int top = entityData[2][index] + 20 - entityData[11][index];
        int right = left + entityData[10][index];
        int bottom = top + entityData[11][index];
        for (int other = 0; other < maxEntities; other++) {
            if (other != index) {
                // other entities only collide with the player
                if (isNpc & other > 0) {
                    return;
                }
                boolean active = entityData[5][other] < 21 | other == 0;
                if (entityData[0][other] > 0 & active) {
                    int otherType = entityData[0][other];
                    int type = otherType;
                    if (otherType == 1) {
                        type = entityData[0][index];
                    }
                    int otherLeft = entityData[1][other] + 10 - entityData[24][other];
                    int otherTop = entityData[2][other] + 20 - entityData[11][other];
                    int otherRight = otherLeft + entityData[10][other];
                    int otherBottom = otherTop + entityData[11][other];
                    // Against a player in the air, the player's box shrinks to 4 px wide from x -
                    // 2 and loses its lower half.
                    if (isNpc && other == 0 && entityData[19][other] == 0) {
                        otherLeft = entityData[1][other] - 2;
                        otherRight = otherLeft + 4;
                        otherBottom -= entityData[11][other] >> 1;
                    }
                    if (left < otherRight & right > otherLeft & top < otherBottom & bottom > otherTop) {
                        if (stomping) {
                            if (type == 7) {
                                touchBoth(index, other);
                            } else if (type >= enemyTypeBase) {
                                touchBoth(index, other);
                            } else {
                                if (type < enemyTypeBase) {
                                    lastTalkType = Math.abs(type);
                                    queueMessage(lastTalkType, false);
                                }
                                if (other != capturedIndex) {
                                    stun(other);
                                }
                            }
                        } else {
                            if (type < enemyTypeBase) {
                                lastTalkType = Math.abs(type);
                                queueMessage(lastTalkType + enemyTypeBase, false);
                            }
                            touchBoth(index, other);
                        }
                    }
                }
            }
        }
    }

    /**
     * Maybe shows a line from group talk. The group's chance is a percent, 110 when forced, and a
     * group cannot replace a bubble of equal or higher chance. Groups 30..39 are limited to one
     * per second before the chance is rolled. The line is picked at random among unshown lines,
     * and after 2 x count picks hitting only shown ones the group's flags are reset so the loop
     * ends.
     */
    private final void queueMessage(int talk, boolean force) {
        if (!GameData.hintsOn | GameData.currentLevel < 1 | levelEnded | inMenu) {
            return;
        }
        try {
            if (force) {
                messageLines = null;
            }
            if (talkLines == null | talkUsed == null) {
                return;
            }
            long currentTimeMillis = System.currentTimeMillis();
            if (!GameData.hintsOn) {
                return;
            }
            loadTalkTable();
            int start = talkTable[0][talk];
            int count = talkTable[1][talk];
            int chance = talkTable[2][talk];
            if (force) {
                chance = 110;
            }
            if (chance <= 0 | count <= 0 | start < 0) {
                return;
            }
            if (messageLines != null && chance <= messagePriority) {
                return;
            }
            if (talk >= 3 * enemyTypeBase & talk < 4 * enemyTypeBase) {
                if (!force && currentTimeMillis < lastMessageTime + 1000L) {
                    return;
                }
                lastMessageTime = currentTimeMillis;
            }
            messagePriority = chance;
            if (randomPercent() > chance) {
                return;
            }
            // pick a line of the group that was not shown yet
            int line = 0;
            boolean used = true;
            int attempts = 0;
            while (used) {
                int pick = Math.abs(random.nextInt() % count);
                if (pick >= count) {
                    pick = count - 1;
                }
                line = pick + start;
                try {
                    used = talkUsed[line];
                } catch (Exception e1) {}
                attempts++;
                if (used & attempts > count * 2) {
                    for (int j = start; j < start + count; j++) {
                        try {
                            talkUsed[j] = false;
                        } catch (Exception e1) {}
                    }
                }
            }
            try {
                showMessage(line);
            } catch (Exception e1) {}
            try {
                talkUsed[line] = true;
            } catch (Exception e1) {}
        } catch (Exception e1) {}
    }

    /**
     * The continue arrow is drawn half outside the bottom-left corner.
     */
    private final void drawExitMarker(Graphics graphics) {
        if (arrowImage != null) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(arrowImage, -(arrowImage.getWidth() >> 1), screenHeight - arrowImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Stun frame 21 for 3 s for the player or 5 s for others, counted down by updateTimers.
     */
    private final void stun(int index) {
        entityData[5][index] = 21;
        entityData[23][index] = 3;
        if (index > 0) {
            entityData[23][index] = 5;
        }
    }

    /**
     * Advances shooting frames 17..20 and stun frames 21..22. Field 15 steps the frame when it
     * passes 2: shooting adds 3 per tick, so one frame per tick, stun adds 1, one frame every
     * third tick. A shot fires on reaching 19 and shooting ends at 21. The stun loops 21 and 22
     * until its seconds in field 23 run out, then the entity turns idle or climbing with its
     * health sign restored.
     */
    private final void updateTimers() {
        boolean secondPassed = false;
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis > lastSecond + 1000L) {
            lastSecond = currentTimeMillis;
            secondPassed = true;
        }
        for (int i = 0; i < maxEntities; i++) {
            if (entityData[0][i] > 0) {
                boolean shooting = entityData[5][i] >= 17 & entityData[5][i] < 21;
                boolean stunned = entityData[5][i] >= 21 & entityData[5][i] < 23;
                if (shooting | stunned) {
                    if (stunned & secondPassed) {
                        entityData[23][i]--;
                        if (entityData[23][i] <= 0) {
                            entityData[5][i] = 0;
                            if (isClimbing(i)) {
                                entityData[5][i] = 9;
                            }
                            entityData[12][i] = -entityData[12][i];
                            continue;
                        }
                    }
                    entityData[15][i]++;
                    if (shooting) {
                        entityData[15][i] += 2;
                    }
                    if (entityData[15][i] > 2) {
                        entityData[15][i] = 0;
                        entityData[5][i]++;
                        if (shooting & entityData[5][i] == 19) {
                            spawnShot(i);
                        }
                        if (shooting & entityData[5][i] == 21) {
                            entityData[5][i] = 0;
                            if (isClimbing(i)) {
                                entityData[5][i] = 9;
                            }
                        }
                        if (stunned & entityData[5][i] == 23) {
                            entityData[5][i] = 21;
                        }
                    }
                }
            }
        }
    }

    /**
     * Places an entity in the first free slot and clears all its fields. Size is 14 x 36, 40 x 40
     * from enemyTypeBase, 5 x 17 for type 7. Speed is 7 for the player, 4 by default, 3 for types
     * 3 and 5, 2 for types 4 and 6, 5 for type 7. Non-players face left half the time, and with no
     * free slot nothing is created.
     */
    private final void spawnEntity(int type, int x, int y) {
        int width = 14;
        int height = 36;
        if (type >= enemyTypeBase) {
            width = 40;
            height = 40;
        }
        int speed = 7;
        int climbSpeed = 7;
        if (type > 1) {
            speed = 4;
            climbSpeed = 4;
        }
        if (type == attackerType) {
            speed = 3;
            climbSpeed = 3;
        }
        if (type == 4 | type == flagType) {
            speed = 2;
            climbSpeed = 2;
        }
        if (type == 5) {
            speed = 3;
            climbSpeed = 3;
        }
        if (type == 7) {
            speed = 5;
            climbSpeed = 5;
            width = 5;
            height = 17;
        }
        // slot 0 is reserved for the player
        int firstSlot = 0;
        if (type > 1) {
            firstSlot = 1;
        }
        for (int slot = firstSlot; slot < maxEntities; slot++) {
            if (entityData[0][slot] <= 0 && !(type != 1 & slot == 0)) {
                for (int field = 0; field < entityData.length; field++) {
                    entityData[field][slot] = 0;
                }
                entityData[0][slot] = type;
                entityData[1][slot] = x;
                entityData[2][slot] = y;
                if (slot > 0 && (randomPercent() < 50 & !levelEnded)) {
                    entityData[4][slot] = 1;
                }
                entityData[10][slot] = width;
                entityData[11][slot] = height;
                entityData[12][slot] = 100;
                entityData[13][slot] = speed;
                entityData[14][slot] = climbSpeed;
                entityData[24][slot] = width / 2;
                return;
            }
        }
    }

    /**
     * Performs one jump step; field 3 holds the offset of the next triple (0, 3, ..., 21). A full
     * jump rises 15 + 10 + 10 + 10 + 5 + 2 + 1 = 53 px over 8 calls. Horizontal moves go through
     * tryMove, vertical ones are applied directly with y kept at 1 or more. Type 5 moves 1 px
     * further and higher per step, type 7 twice as far, and field 3 returns to 0 after the last
     * triple.
     */
    private final void jumpStep(int index) {
        if (jumpTable == null) {
            // jump steps as (dx, dy, frame) triples
            jumpTable = new int[]{0, 0, 5, 5, -15, 6, 5, -10, 6, 5, -10, 6, 5, -10, 6, 5, -5, 6, 5, -2, 6, 5, -1, 7};
            jumpTableLength = jumpTable.length;
        }
        int step = entityData[3][index];
        if (step == 0) {
            entityData[19][index] = 0;
        }
        // releasing the key cuts the player's jump short
        if (index == 0 & currentKey == 0 && (step > 5 & step < jumpTableLength - 3)) {
            // Releasing the key at offsets 6 to 18 jumps to the last triple (5, -1, 7), ending the
            // rise.
            step = jumpTableLength - 3;
        }
        try {
            int dx = jumpTable[step];
            step++;
            int dy = jumpTable[step];
            switch (entityData[0][index]) {
                case 5:
                    dx++;
                    dy--;
                    break;
                case 7:
                    dx *= 2;
                    dy *= 2;
                    break;
                default:
                    break;
            }
            if (entityData[4][index] > 0) {
                dx = -dx;
            }
            if (tryMove(index, entityData[1][index] + dx, entityData[2][index])) {
                entityData[1][index] = entityData[1][index] + dx;
            }
            entityData[6][index] = dx;
            entityData[2][index] += dy;
            if (entityData[2][index] < 1) {
                entityData[2][index] = 1;
            }
            entityData[7][index] = dy;
            step++;
            if (entityData[5][index] < 17) {
                entityData[5][index] = jumpTable[step];
            }
            step++;
        } catch (Exception e1) {}
        if (step >= jumpTableLength) {
            step = 0;
            entityData[16][index] = 0;
        }
        entityData[3][index] = step;
    }

    /**
     * Continues every jump in progress; reaching a spot with ladder at and above the entity
     * cancels the jump.
     */
    private final void updateJumps() {
        for (int i = 0; i < maxEntities; i++) {
            if (entityData[0][i] > 0 & entityData[3][i] > 0) {
                if (!isClimbing(i)) {
                    jumpStep(i);
                } else {
                    entityData[3][i] = 0;
                }
            }
        }
    }

    /**
     * Moves up by the climb speed when a ladder is at and above the entity (6000) or only above it
     * (4000), advancing the climbing frames.
     */
    private final boolean tryClimbUp(int index) {
        if (entityData[22][index] == 6000 | entityData[22][index] == 4000) {
            entityData[2][index] -= entityData[14][index];
            advanceAnim(index);
            return true;
        }
        return false;
    }

    /**
     * Gravity and air drift for one entity; nothing happens while settleEntity finds ground.
     * Otherwise it falls pixel by pixel, as many as the magnitude of field 7, then stores that
     * plus 2, so falls speed up 1, 3, 5 px per tick, capped at 20 px. After a jump field 7 holds
     * the last jump dy. Each pixel re-tests ground and shows landing frame 8 on contact.
     */
    private final void updateEntity(int index) {
        if (settleEntity(index)) {
            return;
        }
        int fall = Math.abs(entityData[7][index]);
        int steps = fall;
        if (fall <= 0) {
            steps = 1;
        }
        entityData[7][index] = steps + 2;
        if (steps > 20) {
            steps = 20;
        }
        int step;
        for (step = 0; step < steps; step++) {
            if (!settleEntity(index)) {
                entityData[2][index]++;
            } else if (entityData[5][index] < 13) {
                entityData[5][index] = 8;
            }
        }
        if (step == steps - 1) {
            onSlope = false;
        }
        int moveX = entityData[6][index];
        if (entityData[0][index] == 5 && !onSlope && moveX == 0) {
            moveX = 3;
            if (entityData[4][index] > 0) {
                moveX = -3;
            }
        }
        if (moveX != 0 & !onSlope && tryMove(index, entityData[1][index] + moveX, entityData[2][index])) {
            entityData[1][index] += moveX;
        }
        if (step > 0 & (!onSlope | index == 0) && entityData[5][index] < 17) {
            entityData[5][index] = 7;
        }
        if (index == 0) {
            resolveHit(index, true);
        }
        // fell out of the map
        if (entityData[2][index] > mapPixelHeight) {
            // Below the map the entity loses all health and the level-end check runs next pass;
            // for the player the camera's bottom clamp is lifted so it follows.
            entityData[2][index] = mapPixelHeight;
            entityData[6][index] = 0;
            entityData[12][index] = 0;
            endCheckTime = 0L;
            if (index == 0) {
                scrollFollow = false;
            }
        }
    }

    /**
     * Runs updateEntity for live entities not mid-jump that are near the player, or all with
     * updateOffscreen, or any in the air; precedence groups those three alternatives. With
     * noGravity the player is skipped.
     */
    private final void updateEnemies() {
        int playerX = entityData[1][0];
        int playerY = entityData[2][0];
        int first = 0;
        if (noGravity) {
            first = 1;
        }
        for (int i = first; i < maxEntities; i++) {
            if (entityData[0][i] > 0 & entityData[3][i] <= 0
                    && Math.abs(entityData[1][i] - playerX) < scrollRangeX & Math.abs(entityData[2][i] - playerY) < scrollRangeY | updateOffscreen
                            | !isGrounded(i)) {
                updateEntity(i);
            }
        }
    }

    /**
     * Refreshes an entity's ground state from tileInfo and returns whether it stands on ground.
     * Ladder cells count as ground at the current y (with 4000 only while moving up), except for
     * type 7, whose ladder flags are cleared. A surface less than 3 px away snaps the entity onto
     * it, and fields 19..22 get the grounded flag, tile column, row and surface flags.
     */
    private final boolean settleEntity(int index) {
        int[] info = entityTileInfo(index);
        try {
            if (info[4] >= 2000 & entityData[0][index] != 7) {
                if (info[4] == 6000 | info[4] == 2000) {
                    info[1] = info[0];
                }
                if (entityData[2][index] < entityData[9][index] & info[4] == 4000) {
                    info[1] = info[0];
                }
            }
            if (info[4] >= 2000 & entityData[0][index] == 7) {
                info[4] = 0;
            }
        } catch (Exception e1) {}
        boolean grounded = info[0] == info[1];
        if (!grounded && Math.abs(info[0] - info[1]) < 3) {
            entityData[2][index] += info[1] - info[0];
            grounded = true;
        }
        try {
            entityData[20][index] = info[2];
            entityData[21][index] = info[3];
            entityData[22][index] = info[4];
        } catch (Exception e1) {}
        if (grounded) {
            entityData[19][index] = 1;
        } else {
            entityData[19][index] = 0;
        }
        return grounded;
    }

    /**
     * Reads the grounded flag stored by the last settleEntity.
     */
    private final boolean isGrounded(int index) {
        if (entityData[19][index] > 0) {
            return true;
        }
        return false;
    }

    /**
     * True when no other slot holds flagType, whatever the entity's own type.
     */
    private final boolean isLastOfType(int index) {
        boolean last = true;
        for (int other = 0; other < maxEntities; other++) {
            if (entityData[0][other] == flagType & other != index) {
                last = false;
                break;
            }
        }
        return last;
    }

    /**
     * Tests a horizontal move to x, which must keep the 20 px body inside the map. Rising ground
     * up to 10 px is climbed by lifting the entity; higher ground blocks. For grounded non-players
     * not jumping, a drop of more than 10 px blocks too, keeping them on ledges; smaller drops are
     * allowed and left to gravity.
     */
    private final boolean canMoveTo(int index, int x, int y) {
        boolean canMove = false;
        boolean stickToGround = index > 0;
        if (stickToGround) {
            if (entityData[3][index] > 0) {
                stickToGround = false;
            }
            if (!isGrounded(index)) {
                stickToGround = false;
            }
        }
        if (x >= 0 & x + 20 <= mapPixelWidth) {
            canMove = true;
            int currentY = entityData[2][index];
            int[] info = tileInfo(x, y);
            if (info[1] < currentY | stickToGround & info[1] > currentY) {
                // small steps are climbed, larger ones block
                if (Math.abs(currentY - info[1]) <= 10) {
                    if (info[1] < currentY) {
                        entityData[2][index] = info[1];
                    }
                } else {
                    canMove = false;
                }
            }
        }
        return canMove;
    }

    private final boolean tryMove(int index, int x, int y) {
        return canMoveTo(index, x, y);
    }

    /**
     * Fires from the entity's centre, offset by half its width plus half the shot's width in the
     * facing direction, at 20 px per tick. Player shots (sprite 185) may use all 7 slots, other
     * shots (sprite 183, with sound) only the first 3. Size comes from the sprite image, 10 x 10
     * if it is missing, and field 10 records whose shot it is.
     */
    private final void spawnShot(int index) {
        if (index > 0) {
            playSound(2);
        }
        int sprite = 185;
        int x = entityData[1][index] + 10;
        int y = entityData[2][index];
        if (index == 0) {
            y -= 2;
        } else {
            y++;
        }
        if (index > 0) {
            sprite = 183;
        }
        int speed = 20;
        int width = 10;
        int height = 10;
        try {
            width = spriteImages[sprite].getWidth();
            height = spriteImages[sprite].getHeight();
        } catch (Exception e1) {}
        int offset = (entityData[10][index] >> 1) + (width >> 1);
        if (entityData[4][index] > 0) {
            offset = -offset;
            speed = -20;
        }
        int slots = this.maxProjectiles;
        if (index > 0) {
            slots = this.maxProjectiles >> 1;
        }
        for (int slot = 0; slot < slots; slot++) {
            if (projectileData[0][slot] <= 0) {
                projectileData[0][slot] = sprite;
                projectileData[1][slot] = x + offset;
                projectileData[2][slot] = y;
                projectileData[3][slot] = speed;
                projectileData[4][slot] = 0;
                projectileData[5][slot] = width;
                projectileData[6][slot] = height;
                projectileData[7][slot] = 0;
                projectileData[8][slot] = 0;
                projectileData[9][slot] = 100;
                projectileData[10][slot] = entityData[0][index];
                projectileData[11][slot] = width >> 1;
                projectileData[12][slot] = height >> 1;
                return;
            }
        }
    }

    /**
     * Draws each live shot centred, mirrored when it moves right, and sets bit 1 of field 8.
     */
    private final void drawProjectiles(Graphics graphics) {
        for (int i = 0; i < maxProjectiles; i++) {
            int sprite = projectileData[0][i];
            if (sprite > 0) {
                int x = projectileData[1][i] - cameraX;
                int y = projectileData[2][i] - cameraY + topOffset;
                if (x >= -20 & x <= screenWidth & y >= -20 & y <= mapViewHeight + topOffset) {
                    drawPart(graphics, sprite, x, y, projectileData[3][i] > 0, true);
                }
                projectileData[8][i] |= 1;
            }
        }
    }

    /**
     * Draws the bubble for messageTarget, slot 0 when out of range: a white rounded box above the
     * speaker holding the lines that fit in maxBubbleHeight from messageScroll on, with tail
     * sprite 179 on the speaker's side.
     */
    private final void drawMessageBox(Graphics graphics) {
        try {
            int lineHeight = MenuScreen.textRenderer.lineHeight();
            graphics.setFont(MenuScreen.font);
            int drawn = 0;
            int maxLines = maxBubbleHeight / MenuScreen.textRenderer.lineHeight();
            int lines = messageLines.length - this.messageScroll;
            if (lines > maxLines) {
                lines = maxLines;
            }
            int textHeight = lineHeight * lines;
            int boxWidth = textWidth + 6;
            int boxHeight = textHeight + 7;
            int target = this.messageTarget;
            if (target < 0 | target >= maxEntities) {
                target = 0;
            }
            int textX = entityData[1][target] - cameraX + 10;
            // The side is chosen once per message by the speaker's screen half and only forced
            // near the edges, so the bubble keeps its side while the speaker moves around the
            // middle.
            if (firstLayout) {
                messageOnRight = textX > halfWidth;
            }
            firstLayout = false;
            if (textX > maxTextWidth) {
                messageOnRight = true;
            }
            if (textX < screenWidth - maxTextWidth) {
                messageOnRight = false;
            }
            textX += 6;
            // The box is placed above the speaker, then clamped to the screen.
            int textY = entityData[2][target] - cameraY + 20 - 50 - boxHeight;
            if (messageOnRight) {
                textX -= boxWidth;
            }
            if (textX - 4 < 0) {
                textX = 4;
            }
            if (textX + textWidth > screenWidth) {
                textX = screenWidth - textWidth;
            }
            if (textY - 4 < 0) {
                textY = 4;
            }
            if (textY + textHeight > screenHeight) {
                textY = screenHeight - textHeight;
            }
            int boxX = textX - 1 - 3;
            int boxY = textY - 4;
            int arc = textWidth / 5;
            graphics.setColor(16777215);
            graphics.fillRoundRect(boxX, boxY, boxWidth, boxHeight, arc, arc);
            graphics.setColor(0);
            graphics.drawRoundRect(boxX, boxY, boxWidth, boxHeight, arc, arc);
            int tailX = boxX;
            int tailY = boxY + boxHeight + spriteCoords[3][179];
            if (messageOnRight) {
                tailX += boxWidth;
            }
            drawPart(graphics, 179, tailX, tailY, messageOnRight, false);
            int line = this.messageScroll;
            for (; line < messageLines.length & drawn < maxLines; drawn++, line++) {
                MenuScreen.textRenderer.drawString(graphics, messageLines[line], textX, textY, Graphics.TOP | Graphics.LEFT);
                textY += lineHeight;
            }
        } catch (Exception e1) {}
    }

    /**
     * Draws entities from the last slot down to 0, so the player ends up on top. Field 18 counts
     * frames near the screen up to 100 and resets when the entity leaves, marking what the player
     * has seen for selectNearestEnemy and updateEntities. Every third call each on-screen entity
     * may queue its sighting group, type + 30.
     */
    private final void drawObjects(Graphics graphics) {
        for (int i = maxEntities - 1; i >= 0; i--) {
            if (entityData[0][i] > 0) {
                int x = entityData[1][i] - cameraX;
                int y = entityData[2][i] - cameraY + topOffset;
                int centerX = x + 10;
                int footY = y + 20;
                if (centerX >= -20 & centerX <= screenWidth + 20 & footY >= -20
                        & footY <= mapViewHeight + topOffset + entityData[11][i] + 10) {
                    if (entityData[0][i] < enemyTypeBase) {
                        drawEntityAt(graphics, i, x, y);
                    }
                    if (entityData[18][i] < 100) {
                        entityData[18][i]++;
                    }
                } else {
                    entityData[18][i] = 0;
                }
                if (entityData[0][i] < enemyTypeBase && entityData[18][i] > 0 && effectTimer == 0
                        && (centerX > 0 & centerX < screenWidth) && (y > 0 & y < screenHeight)) {
                    lastTalkType = Math.abs(entityData[0][i]);
                    queueMessage(lastTalkType + 3 * enemyTypeBase, false);
                }
            }
        }
        effectTimer++;
        if (effectTimer > 2) {
            effectTimer = 0;
        }
    }

    /**
     * Allows one attack per 850 ms shared by all entities; the attacker enters shooting frame 17
     * and is marked as moving through a previous x of -1.
     */
    private final boolean canAttack(int index) {
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis < lastAttackTime + 850L) {
            return false;
        }
        lastAttackTime = currentTimeMillis;
        entityData[8][index] = -1;
        entityData[5][index] = 17;
        return true;
    }

    /**
     * The camera moves by scrollStep (2 px) per call; tick applies the bounds afterwards.
     */
    private final void scrollDown() {
        cameraY += scrollStep;
    }

    private final void scrollLeft() {
        cameraX -= scrollStep;
    }

    private final void scrollRight() {
        cameraX += scrollStep;
    }

    private final void scrollUp() {
        cameraY -= scrollStep;
    }
}
