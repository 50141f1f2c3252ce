/*
 * Runs a vertical-scrolling shooter on a full-screen MIDP canvas. A thread started by the
 * constructor loops over a byte state machine: splash, menu, asset loading, character select,
 * play, stage and game end, and the controls and about screens. Every screen is drawn into an
 * off-screen image that paint only copies. Key handlers on the event thread just set boolean
 * flags, which the loop thread reads and clears. Play positions and velocities are in hundredths
 * of a pixel, so screen sizes are kept times 100 and divided back down for drawing. Each play tick
 * runs the updates for bomb, player, shots, enemy spawning, enemies, bullets, pick-ups and
 * effects, then collisions, then drawing, over fixed sprite pools whose free slots are the
 * invisible ones.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * GameCanvas
 * ──────────
 * Main game canvas.
 * Extends Canvas and implements Runnable — drives the game loop directly
 */
public class GameCanvas extends Canvas implements Runnable {

    /**
     * Selects what the next pass through state 2 loads. At 0 it loads only the player set and then
     * opens character select; at 1 it loads the full game set. The menu's new-game item resets it
     * to 0, selectPlayer sets it to 1, and nothing else writes it.
     */
    int loadPhase = 0;
    // Ability names shown on the character select screen
    private String[] labels = {
        "化虚为实", "气波暴动"
    };

    // ── Offset tables used by enemy-bullet patterns ───────────
    private final int[] offsetX = {
        10, 10, 9, 8, 7, 6, 3, 2, 0, -2, -3, -6, -7, -8, -9, -10,
        -10, -10, -9, -8, -7, -6, -3, -2, 0, 2, 3, 6, 7, 8, 9, 10,
        10,   10,  9,  8,  7,  6,  3,  2
    };
    /**
     * Paired with offsetX by index, each (offsetX[k], offsetY[k]) lies on a rough circle of radius
     * 10. For example, k=0 gives (10, 0), k=8 gives (0, −10), k=16 gives (−10, 0) and k=24 gives
     * (0, 10); the last eight entries repeat the first eight. Enemy type 7 reads k from 0 to 31
     * and scales by 80, so those four entries become 800 units per tick along one axis.
     */
    private final int[] offsetY = {
        0, -2, -3, -6, -7, -8, -9, -10, -10, -10, -9, -8, -7, -6, -3, -2,
        0, 2, 3, 6, 7, 8, 9, 10,
        10, 10, 9, 8, 7, 6, 3, 2,
        0, -2, -3, -6, -7, -8, -9, -10
    };

    // ── Player state ──────────────────────────────────────────
    private byte shotType = 0;
    /**
     * Character chosen on the select screen, where LEFT and RIGHT wrap it between 0 and 1.
     * selectPlayer maps it to shotType and weaponIndex, and it picks the preview and shot images
     * on that screen.
     */
    private byte selectedPlayer = 0;
    /**
     * Animation counter for the blocking select and stage-clear loops, which run while tickCount
     * does not advance. Its parity picks the two-frame player pose there and the type-0 shot frame
     * on the select screen.
     */
    private int frameCounter = 0;
    /**
     * Set to 0 or 1 by character select. During play it picks the player image, the type the
     * player is re-created with, and the bomb type passed to triggerBomb. updatePlayer centres the
     * type-0 bomb on the screen but places the others at the player.
     */
    private byte weaponIndex = 0;

    // ── Fine-grained timing / input flags ────────────────────
    private boolean fired = false;        // debounce single-shot weapon
    /**
     * When set, keyPressed and keyReleased use the second key-code table, and the pause,
     * stage-clear, about and controls screens draw their soft-key label in the other bottom
     * corner.
     */
    private boolean altKeys = false;        // swap soft-key layout
    /**
     * While set, updatePlayer skips the main weapon and updatePlayerShots hides type-0 shots.
     * Releasing the ok or star key in the default key table clears it.
     */
    private boolean fireLocked = false;        // cleared when the fire keys are released
    private boolean loading = false;

    // ── Key state booleans ────────────────────────────────────
    private boolean keyReleasedFlag = false;
    /**
     * Direction flags are written by keyPressed and keyReleased on the event thread and read by
     * the loop thread. Blocking screens clear a flag after acting on it, so one press moves one
     * step, while play reads the flags as held state.
     */
    private boolean UP = false, DOWN = false;
    private boolean RIGHT = false, LEFT = false;
    private boolean okPressed = false;
    private boolean backPressed = false;
    private boolean menuPressed = false;
    private boolean key0Pressed = false;
    /**
     * bombPressed is cleared by a release, by hideNotify, or when updatePlayer spends a bomb.
     * Holding the key with no bombs left therefore fires one as soon as a bomb is collected.
     */
    private boolean bombPressed = false;
    private boolean starPressed = false;

    // ── Display dimensions (area-units, divide by 100 for pixels) ──
    private static int scaledWidth = 0;
    /**
     * Both are static and hold 17600 and 20800 after the constructor. Sprite positions, velocities
     * and bounds compare against them directly, while draw calls divide by 100 for a size in
     * pixels or by 200 for the centre.
     */
    private static int scaledHeight = 0;

    // ── Infrastructure ────────────────────────────────────────
    private MainMidlet midlet;
    /**
     * Loop flag for run(). Only the menu's exit item clears it, which ends the game thread after
     * the current pass.
     */
    private boolean running = true;
    /**
     * Means that play is halted, and also that a game exists to continue. While it is set, the
     * menu offers its continue item, state 2 skips resetting the pools, and loadLevel keeps the
     * current stage's map and returns to state 3.
     */
    private boolean paused = false;
    /**
     * Set by showNotify and flipped by the menu's music item. While set, resuming from pause does
     * not restart the music, and the menu shows the other label row for its music item.
     */
    private boolean musicMuted = false;

    // ── Game state machine ────────────────────────────────────
    private byte state = 0;
    private byte frameDelay = 50;          // ms between game ticks
    /**
     * Counts ticks of unpaused play and is reset to 0 by resetSprites. Fire rates, animation
     * frames and turret volleys are all timed from it with modulo tests.
     */
    private int tickCount = 0;

    // ── Power/stage progression ───────────────────────────────
    private int powerLevel = 0;
    /**
     * Current stage, from 1 to 3. It names the map file and map image that loadLevel opens and
     * chooses which boss spawnEnemies creates. State 6 raises it and state 7 sets it back to 1.
     */
    private byte stage = 1;
    /**
     * Set when a boss is destroyed. renderGame then counts explosionTimer up each tick, adds
     * bursts at ticks 5, 10, 15 and 20, and moves to the stage-clear state at 50.
     */
    private boolean explosionActive = false;
    private int explosionTimer = 0;

    // ── Rendering ────────────────────────────────────────────
    private Player music;
    /**
     * Every screen draws into this 176×208 image through graphics, on the loop thread; paint only
     * copies it to the display.
     */
    private Image backBuffer;
    private Graphics graphics;
    private Random random = new Random();

    // ── Game objects ──────────────────────────────────────────
    private TileMap map;
    private PlayerSprite player;
    private Image[] playerImages = null;

    // Sprite pools and their images
    private Sprite[] playerShots = new Sprite[50];
    private Image[] playerShotImages = null;
    /**
     * The shot, enemy and detonation pools hold 50 sprites each. A slot is free when its sprite is
     * not visible: spawn methods take the first free slot and drop the spawn when none is free.
     * resetSprites refills every slot with a new Sprite.
     */
    private Sprite[] enemies = new Sprite[50];
    private Image[] enemyImages = null;
    private Sprite[] enemyShots = new Sprite[50];
    private Image[] enemyShotImages = null;
    private Sprite[] detonations = new Sprite[50];
    private Image[] detonateImages = null;
    /**
     * A single sprite, so only one bomb effect exists at a time; triggerBomb ignores a request
     * while it is still visible.
     */
    private Sprite bomb;
    private Image[] trumpImages = null;
    /**
     * Ten slots for hit sparks and the player's death explosion, each hidden on its third update.
     */
    private Sprite[] specials = new Sprite[10];
    private Image[] specialImages = null;
    /**
     * Six slots for falling pick-ups; a destroyed enemy's drop is lost when all six are in use.
     */
    private Sprite[] pickups = new Sprite[6];
    private Image gunImage = null;

    // Miscellaneous images
    private Image gameIcon = null;
    /**
     * Drawn once per remaining bomb along the top right of the HUD.
     */
    private Image lifeIcon = null;
    private Image abilityImage = null;
    private Image selectKImage = null;

    // Title/menu images, loaded by showMenu
    Image titleImage = null;
    /**
     * A strip of 13-pixel label rows; showMenu shows one row at a time through a 53×13 clip
     * window.
     */
    Image menuImage = null;
    Image arrowImage = null;

    // Level-start tracking
    private boolean levelStarted;
    /**
     * hideNotify reads it: at 1, hiding the app pauses the game, and at 0 it clears paused.
     */
    byte resumeMode = 0;    // set to 1 once a game has been started

    // ── Constructor ──────────────────────────────────────────
    protected GameCanvas(MainMidlet midlet) {
        // Full-screen mode is requested before anything is drawn, so the canvas can cover the
        // fixed 176×208 area that all drawing is laid out for.
        this.setFullScreenMode(true);
        this.midlet = midlet;
        // The screen size is fixed at 176×208 pixels and stored times 100, giving 17600 by 20800
        // units.
        scaledWidth = 176 * 100;
        scaledHeight = 208 * 100;
        altKeys = false;
        backBuffer = Image.createImage(scaledWidth / 100, scaledHeight / 100);
        graphics = backBuffer.getGraphics();
        // The loop thread starts last, after the back buffer and its Graphics exist, because its
        // first state draws into them.
        new Thread(this).start();
    }

    // ── Game loop ─────────────────────────────────────────────
    public void run() {
        // Starts at 0, so the first time check passes at once.
        long lastTick = 0;
        while (running) {
            try {
                // The loop spins without sleeping between checks, so a state handler runs at most
                // once per frameDelay. Several handlers block inside their own sleep loops
                // instead, and the next tick waits until they return.
                if (System.currentTimeMillis() - lastTick >= frameDelay) {
                    lastTick = System.currentTimeMillis();
                    // States: 0 splash, 1 menu, 2 load, 3 play, 5 start play after a load, 6 stage
                    // clear, 7 all stages clear, 8 about, 9 controls, 10 character select, 11 game
                    // over. Any other value does nothing.
                    switch (state) {
                        case 0:
                            showSplash();
                            // The splash runs once, because state 0 is never set again.
                            state = 1;
                            continue;
                        case 1:
                            // Clears keys held over from the previous screen so the menu does not
                            // act on a stale press.
                            UP = DOWN = RIGHT = LEFT
                                    = okPressed = backPressed = menuPressed = key0Pressed = false;
                            showMenu();
                            continue;
                        case 2:
                            // Keys are cleared here too, so the press that chose a menu item does
                            // not carry into character select or play.
                            UP = DOWN = RIGHT = LEFT
                                    = okPressed = backPressed = menuPressed = key0Pressed = false;
                            // Fresh sprite pools are created only for a brand-new game, which keeps
                            // the player the menu made. A resume (paused) or the next stage
                            // (levelStarted) keeps the existing ones.
                            if (!paused && !levelStarted) {
                                if (player == null) {
                                    player = new PlayerSprite();
                                    // A player made here has respawnTimer 1, so updatePlayer
                                    // treats it as having one life left.
                                    player.respawnTimer = 1;
                                }
                                // resetSprites writes player.health, so it needs the player to
                                // exist first.
                                resetSprites();
                                player.index = 3;
                            }
                            // loadPhase is 0 on a new game, so loadLevel(1) loads the player images
                            // and moves to character select. selectPlayer then sets loadPhase to 1,
                            // so the next pass through state 2 loads the full asset set.
                            if (loadPhase == 0) {
                                loadLevel(1);
                            } else if (loadPhase == 1) {
                                loadLevel(2);
                            }
                            continue;
                        case 3:
                            // While paused, the overlay is redrawn over the last game frame each
                            // tick. The band is 40 pixels tall and starts 10 pixels above the
                            // vertical centre of the screen.
                            if (paused) {
                                if (!altKeys) {
                                    graphics.setColor(0);
                                    graphics.fillRect(0, scaledHeight/ 200 - 10, scaledWidth / 100//
                                            ,40);
                                    graphics.setColor(0xffffff);
                                    // Anchor 17 is TOP|HCENTER, which centres the text on the x
                                    // given. The return label's anchor 24 is TOP|RIGHT, so it ends
                                    // 10 pixels from the right edge.
                                    graphics.drawString("\u6682\u505c\u6e38\u620f"//
                                           , scaledWidth/ 200,scaledHeight/ 200 , 17);
                                    graphics.drawString("\u8fd4\u56de", scaledWidth/ 100 - 10, //
                                           scaledHeight/ 100 - 25, 24);
                                } else {
                                    graphics.setColor(0);
                                    graphics.fillRect(0, scaledHeight/ 200 - 10, scaledWidth / 100//
                                            ,40);
                                    graphics.setColor(0xffffff);
                                    graphics.drawString("\u6682\u505c\u6e38\u620f"//
                                           , scaledWidth/ 200,scaledHeight/ 200 , 17);
                                    graphics.drawString("\u8fd4\u56de", 10, //
                                           scaledHeight/ 100 - 25, 0);
                                }
                            }
                            // Play advances only when not paused. tickCount is raised before
                            // renderGame, so every timing test in this tick sees the new value.
                            if (!paused) {
                                tickCount++;
                                renderGame();
                            } else if (menuPressed == true) {
                                menuPressed = false;
                                paused = false;
                                if (!musicMuted) {
                                    try {
                                        music.start();
                                    } catch (Exception ex) {
                                        System.out.println("music1 is err");
                                    }
                                }
                            }
                            // serviceRepaints waits for the pending paint to finish, so the next
                            // tick does not draw into the buffer before it has been shown.
                            repaint();
                            serviceRepaints();
                            continue;
                        case 5:
                            // loadLevel sets state 5 after a fresh load, and it passes straight on
                            // to play at the next tick.
                            state = 3;
                            continue;
                        // Reached when renderGame's boss explosion timer hits 50.
                        case 6:
                            stage++;
                            // Clearing stage 3 raises stage to 4, which shows the final screen
                            // instead of loading another map.
                            if (stage >= 4) {
                                state = 7;
                            } else {
                                // Blocks the game thread, redrawing a cleared screen every 70 ms
                                // until ok or back is pressed. The player's pose alternates
                                // between two frames by frameCounter.
                                while (true) {
                                    frameCounter++;
                                    graphics.setClip(0, 0, scaledWidth / 100//
                                            , scaledHeight / 100);
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, scaledWidth / 100//
                                            , scaledHeight / 100);
                                    graphics.setClip(0, 0, scaledWidth / 100//
                                            , scaledHeight / 100);
                                    // Puts the player at x = 8800 − 1500 = 7300 (73 px), halfway
                                    // down the screen, with a frame half the image width.
                                    player.init(shotType, //
                                    		 scaledWidth / 2-15*100, scaledHeight / 2//
                                            , playerImages[selectedPlayer].getWidth() / 2//
                                            , playerImages[selectedPlayer].getHeight(), 0);
                                    player.column = (byte) (frameCounter % 2);
                                    player.draw(graphics, playerImages[selectedPlayer]);
                                    graphics.setClip(0, 0, scaledWidth / 100//
                                            , scaledHeight / 100);
                                    graphics.setColor(0xffffff);
                                    graphics.drawString("\u6e38\u620f\u8fc7\u5173"//
                                            , scaledWidth/ 200,scaledHeight/200 - 50, 17);
                                    // The continue label sits bottom right or bottom left,
                                    // depending on the key layout.
                                    if (altKeys) {
                                        graphics.drawString("\u7ee7\u7eed"//
                                                , scaledWidth / 100 - 10, scaledHeight / 100 - 25, 24);
                                    } else {
                                        graphics.drawString("\u7ee7\u7eed"//
                                               ,  10, scaledHeight / 100 - 20, 0);
                                    }
                                    repaint();
                                    if (backPressed == true || okPressed == true) {
                                        break;
                                    }
                                    try {
                                        Thread.sleep(70);
                                    } catch (Exception ex) {
                                    }
                                }
                                // Because levelStarted is set, state 2 keeps the pools and the
                                // player's health and lives. loadPhase is still 1, so the next
                                // load is the full set, with the new stage's map.
                                okPressed = false;
                                backPressed = false;
                                // explosionTimer is left at 50 or more. Without clearing
                                // explosionActive, renderGame would return to state 6 on the first
                                // tick of the next stage.
                                explosionActive = false;
                                levelStarted = true;
                                state = 2;
                            }
                            continue;
                        case 7:
                            stage = 1;
                            graphics.setClip(0, 0, scaledWidth / 100//
                                    , scaledHeight / 100);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, scaledWidth / 100//
                                    , scaledHeight / 100);
                            graphics.setColor(0xffffff);
                            graphics.drawString("\u901a\u5173"//
                                   , scaledWidth/ 200, scaledHeight/ 200 - 50, 17);
                            if (altKeys) {
                                graphics.setColor(0xffffff);
                                // Each label is drawn twice, one pixel apart, to thicken the
                                // glyphs.
                                graphics.drawString("\u9000\u51fa"//
                                        , scaledWidth / 100 - 40, scaledHeight / 100 - 25, 0);
                                graphics.drawString("\u9000\u51fa"//
                                        , scaledWidth / 100 - 40 + 1, scaledHeight / 100 - 25, 0);
                            } else {
                                graphics.setColor(0xffffff);
                                graphics.drawString("\u9000\u51fa"//
                                        , 10, scaledHeight / 100 - 20, 0);
                                graphics.drawString("\u9000\u51fa"//
                                        , 10 + 1, scaledHeight / 100 - 20, 0);
                            }
                            repaint();
                            // Waits for back, menu or ok; these flags are then cleared before
                            // returning to the menu.
                            while (backPressed == false && menuPressed == false//
                                    && okPressed == false) {
                                try {
                                    Thread.sleep(70);
                                } catch (Exception ex) {
                                }
                            }
                            okPressed = false;
                            backPressed = false;
                            menuPressed = false;
                            state = 1;
                            continue;
                        case 8: {
                                graphics.setClip(0, 0, scaledWidth / 100//
                                        , scaledHeight / 100);
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, scaledWidth / 100//
                                        , scaledHeight / 100);
                                graphics.setColor(0xffffff);
                                int aboutX = scaledWidth / 200;
                                int aboutY = 15;
                                int line = 0;
                                graphics.drawString("\u5173\u4e8e"//
                                        , aboutX, aboutY + line * 18, 17);
                                line++;
                                graphics.drawString("\u661f\u8fb0\u5de5\u4f5c\u5ba4"//
                                        , aboutX, aboutY + line * 18, 17);
                                line++;
                                graphics.drawString("\u5ba2\u670d\u7535\u8bdd:"//
                                        , aboutX, aboutY + line * 18, 17);
                                line++;
                                graphics.drawString("010-00000000"//
                                        , aboutX, aboutY + line * 18, 17);
                                line++;
                                graphics.drawString("\u5ba2\u670d\u90ae\u7bb1:"//
                                        , aboutX + 10, aboutY + line * 18, 17);
                                line++;
                                graphics.drawString("service@mail.example"//
                                        , aboutX, aboutY + line * 18, 17);
                                line++;
                                graphics.drawString(""//
                                        , aboutX, aboutY + line * 18, 17);
                                line++;
                                if (altKeys) {
                                    graphics.drawString("\u8fd4\u56de"//
                                           , 10, scaledHeight / 100 - 25, 0);
                                } else {
                                    graphics.drawString("\u8fd4\u56de"//
                                            , scaledWidth / 100 - 10, scaledHeight / 100 - 25, 24);
                                }
                                repaint();
                                // Polling starts after half a second; after that, ok, back, menu,
                                // 0 or any direction ends the screen. The flags are left set here,
                                // and state 1 clears them before the menu runs.
                                try { Thread.sleep(500); } catch (Exception ex) {}
                                while (backPressed == false && menuPressed == false
                                        && key0Pressed == false && okPressed == false
                                        && UP == false && DOWN == false && LEFT == false
                                        && RIGHT == false) {
                                    try { Thread.sleep(70); } catch (Exception ex) {}
                                }
                                state = 1;
                                continue;
                            }
                        case 9: {
                                graphics.setClip(0, 0, scaledWidth, scaledHeight);
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, scaledWidth, scaledHeight);
                                graphics.setColor(0xffffff);
                                int ctlX = scaledWidth / 200;
                                int ctlY = 5;
                                int i = 0;
                                graphics.drawString("\u64cd\u4f5c\u65b9\u6cd5\uff1a"//
                                        , ctlX, ctlY + i * 18, 17);
                                i++;
                                graphics.drawString("\u2191\u952e/2\u952e\uff1a\u5411\u4e0a\u79fb\u52a8"//
                                       , ctlX, ctlY + i * 18, 17);
                                i++;
                                graphics.drawString("\u2193\u952e/8\u952e\uff1a\u5411\u4e0b\u79fb\u52a8"//
                                        , ctlX, ctlY + i * 18, 17);
                                i++;
                                graphics.drawString("\u2190\u952e/4\u952e\uff1a\u5411\u5de6\u79fb\u52a8"//
                                        , ctlX, ctlY + i * 18, 17);
                                i++;
                                graphics.drawString("\u2192\u952e/6\u952e\uff1a\u5411\u53f3\u79fb\u52a8"//
                                        , ctlX, ctlY + i * 18, 17);
                                i++;
                                graphics.drawString("\u6570\u5b57#\u952e\uff1a\u4fdd\u9669"//
                                        , ctlX, ctlY + i * 18, 17);
                                i++;
                                graphics.drawString("\u53f3\u952e\uff1a\u8fd4\u56de"//
                                        , ctlX, ctlY + i * 18, 17);
                                i++;
                                graphics.drawString("\u5de6\u952e\uff1a\u786e\u5b9a"//
                                        , ctlX, ctlY + i * 18, 17);
                                i++;
                                if (altKeys) {
                                    graphics.drawString("\u8fd4\u56de"//
                                            , 10, scaledHeight / 100 - 25, 0);
                                } else {
                                    graphics.drawString("\u8fd4\u56de"//
                                            , scaledWidth / 100 - 10,
                                            scaledHeight / 100 - 25, 24);
                                }
                                repaint();
                                try { Thread.sleep(500); } catch (Exception ex) {}
                                // Only back or menu closes this screen, unlike the about screen,
                                // which also accepts ok, 0 and the directions.
                                while (backPressed == false && menuPressed == false) {
                                    try { Thread.sleep(70); } catch (Exception ex) {}
                                }
                                menuPressed = false;
                                backPressed = false;
                                state = 1;
                                continue;
                            }
                        case 10:
                            UP = DOWN = RIGHT = LEFT = 
                                    okPressed = backPressed = menuPressed = key0Pressed = false;
                            // selectPlayer blocks until ok or back and then sets state 2. Setting
                            // powerLevel to 3 replaces the 9 it used for the preview, so play
                            // starts at the lowest power.
                            selectPlayer();
                            powerLevel = 3;
                            continue;
                        case 11:
                            UP = DOWN = RIGHT = LEFT = 
                                    okPressed = backPressed = menuPressed = key0Pressed = false;
                            // Blocks until back is pressed, then returns to the menu.
                            showGameOver();
                            continue;
                        default:
                            continue;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // ── Character select screen ───────────────────────────────
    private void selectPlayer() {
        // Each pass draws one preview frame, about every 100 ms, until ok or back is pressed.
        while (true) {
            // Character 0 fires shot type 5 with weapon 0, and character 1 fires shot type 1 with
            // weapon 1. Case 2 maps to shot type 0 with weapon 2.
            switch (selectedPlayer) {
                case 0:
                    shotType = 5;
                    weaponIndex = 0;
                    break;
                case 1:
                    shotType = 1;
                    weaponIndex = 1;
                    break;
                case 2:
                    shotType = 0;
                    weaponIndex = 2;
                    break;
                default:
                    break;
            }
            // The preview runs at power 9. For shot type 5 that fires all three columns, since 9
            // passes the >2, >5 and >8 tests in firePlayerShots.
            powerLevel = 9;
            graphics.setClip(0, 0, scaledWidth / 100, scaledHeight / 100);
            graphics.setColor(0);
            graphics.fillRect(0, 0, scaledWidth / 100, scaledHeight / 100);
            // The highlight sits 3 pixels left of the chosen portrait, at x = 88 − w/4 − 50·(1 −
            // selectedPlayer) − 3 with w from playerImages[2]. This matches the portrait formula
            // below, at y 120 against the portraits' 130.
            graphics.drawImage(selectKImage, //
                    scaledWidth / 200 - playerImages[2].getWidth() / 4//
                    - 50 * (1 - selectedPlayer) - 3, 120, 0);
            graphics.setColor(0);
            // Labels are drawn first in black, two pixels down and right as a shadow, then in
            // white twice, one pixel apart, to thicken them.
            graphics.drawString(labels[0], 12, 22, 0);
            graphics.drawString(labels[1], 12, 62, 0);
            graphics.setColor(0xffffff);
            graphics.drawString(labels[0], 10, 20, 0);
            graphics.drawString(labels[1], 10, 60, 0);
            graphics.setColor(0xffffff);
            graphics.drawString(labels[0], 10 + 1, 20, 0);
            graphics.drawString(labels[1], 10 + 1, 60, 0);
            // abilityImage is a strip of 12-pixel rows seen through 51×12 windows. The upper
            // window shows the row at offset 12·weaponIndex. The lower one shows the row at offset
            // 24 − 12·weaponIndex, because the image is drawn at 56 + 12·weaponIndex under a clip
            // starting at 80.
            graphics.setClip(20, 40, 17 * 3, 12);
            graphics.drawImage(abilityImage, 20, 40 - weaponIndex * 12, 0);
            graphics.setClip(20, 80, 17 * 3, 12);
            graphics.drawImage(abilityImage, 20, (40 + 16) + (weaponIndex * 12), 0);
            // The preview player stands right of centre, at x = 8800 + w·100/4 for image width w,
            // and a third of the way down at 6933.
            player.init(shotType, scaledWidth / 2 + playerImages[selectedPlayer].getWidth() * 100 / 4//
                    , scaledHeight / 3, playerImages[selectedPlayer].getWidth() / 2//
                    , playerImages[selectedPlayer].getHeight(), 0);
            player.column = (byte) (frameCounter % 2);
            // Shots are spawned and moved by the same methods play uses. updatePlayerShots reads
            // frameCounter instead of tickCount in this state, so the type-0 animation still runs.
            firePlayerShots(shotType);
            updatePlayerShots();
            // Only the first two slots are drawn for shot type 0, and three otherwise. Character 1
            // uses shot image shotType + 1, which is image 2 for shot type 1.
            for (int i = 0; i < (shotType == 0 ? 2 : 3); //
                            i++) {
                playerShots[i].draw(graphics, playerShotImages[selectedPlayer == 1 ? shotType + 1 : shotType]);
            }
            player.draw(graphics, playerImages[selectedPlayer]);
            // Both portraits are clipped to half the image width, showing the first of two frames;
            // the left one is 50 pixels further left.
            for (int i = 0; i < 2; i++) {
                graphics.setClip(scaledWidth / 200 - playerImages[i].getWidth() / 4//
                        - 50 * (1 - i), 130, playerImages[i].getWidth() / 2//
                        , playerImages[i].getHeight());
                graphics.drawImage(playerImages[i], scaledWidth / 200 - playerImages[i].getWidth() / 4//
                        - 50 * (1 - i), 130, 0);
            }
            graphics.setClip(0, 0, scaledWidth / 100, scaledHeight / 100);
            // Changing character hides every preview shot and clears firing, so the next pattern
            // starts from empty. The selection wraps between 0 and 1.
            if (RIGHT == true) {
                RIGHT = false;
                player.firing = false;
                for (int i = 0; i < playerShots.length; i++) {
                    playerShots[i].visible = false;
                }
                selectedPlayer++;
                if (selectedPlayer > 1) {
                    selectedPlayer = 0;
                }
            } else if (LEFT == true) {
                LEFT = false;
                player.firing = false;
                for (int i = 0; i < playerShots.length; i++) {
                    playerShots[i].visible = false;
                }
                selectedPlayer--;
                if (selectedPlayer < 0) {
                    selectedPlayer = 1;
                }
            }
            graphics.setColor(0);
            graphics.setColor(0xffffff);
            frameCounter++;
            repaint();
            if (backPressed == true || okPressed == true) {
                break;
            }
            try {
                Thread.sleep(100);
            } catch (Exception ex) {
            }
        }
        // Back confirms the choice just as ok does. loadPhase 1 and state 2 trigger the full load.
        // The player is hidden, so updatePlayer re-creates it at the spawn point on the first play
        // tick, and all preview shots are removed.
        backPressed = false;
        okPressed = false;
        loadPhase = 1;
        state = 2;
        player.visible = false;
        player.firing = false;
        for (int i = 0; i < playerShots.length; i++) {
            playerShots[i].visible = false;
        }
    }

    // ── Clear all sprite arrays between levels ────────────────
    private void resetSprites() {
        // The player starts with 100 health. The HUD bar draws it as 70 px.
        player.health = 100;
        explosionTimer = 0;
        // Every reference to the old sprites and images is dropped before System.gc, so the
        // collector can reclaim them before the new pools and arrays are allocated.
        for (int i = 0; i < specials.length; i++) {
            specials[i] = null;
        }
        for (int i = 0; i < enemies.length; i++) {
            enemies[i] = null;
        }
        for (int i = 0; i < playerShots.length; i++) {
            playerShots[i] = null;
        }
        for (int i = 0; i < enemyShots.length; i++) {
            enemyShots[i] = null;
        }
        for (int i = 0; i < detonations.length; i++) {
            detonations[i] = null;
        }
        for (int i = 0; i < pickups.length; i++) {
            pickups[i] = null;
        }
        bomb = null;
        playerShotImages = null;
        enemyImages = null;
        enemyShotImages = null;
        detonateImages = null;
        trumpImages = null;
        abilityImage = null;
        selectKImage = null;
        specialImages = null;
        System.gc();
        explosionActive = false;
        tickCount = 0;
        player.spawned = true;
        // Each slot gets a new Sprite that is not replaced during play; spawning reuses it through
        // init once it is invisible.
        for (int i = 0; i < enemies.length; i++) {
            enemies[i] = new Sprite(this, null);
        }
        for (int i = 0; i < playerShots.length; i++) {
            playerShots[i] = new Sprite(this, null);
        }
        for (int i = 0; i < enemyShots.length; i++) {
            enemyShots[i] = new Sprite(this, null);
        }
        for (int i = 0; i < detonations.length; i++) {
            detonations[i] = new Sprite(this, null);
        }
        for (int i = 0; i < pickups.length; i++) {
            pickups[i] = new Sprite(this, null);
        }
        bomb = new Sprite(this, null);
        for (int i = 0; i < specials.length; i++) {
            specials[i] = new Sprite(this, null);
        }
        // The array sizes fix the indices loadLevel fills and that sprite types may use. There are
        // 3 player images, 9 player-shot images, 11 enemy images for types 0 to 10, 7 enemy-shot
        // images, 3 detonations, 3 bomb images and 2 specials. The entries stay empty until
        // loadLevel runs.
        playerImages = new Image[3];
        playerShotImages = new Image[9];
        enemyImages = new Image[11];
        enemyShotImages = new Image[7];
        detonateImages = new Image[3];
        trumpImages = new Image[3];
        specialImages = new Image[2];
        // Clearing these flags means the first play tick neither starts inside a bomb nor is
        // blocked from firing.
        player.firing = false;
        player.invincible = false;
        player.bombing = false;
    }

    // ── Per-frame game update & render ────────────────────────
    private void renderGame() {
        // After a boss dies, four extra large detonations go off at ticks 5, 10, 15 and 20. They
        // are placed at (22, 26), (110, 26), (22, 52) and (110, 52) pixels, that is, eighths and
        // quarters of the 176×208 screen.
        if (explosionActive) {
            explosionTimer++;
            switch (explosionTimer) {
                case 5:
                    spawnDetonation(1, (byte) 0, scaledWidth / 8, scaledHeight / 8);
                    break;
                case 10:
                    spawnDetonation(1, (byte) 0, scaledWidth / 8 * 5, scaledHeight / 8);
                    break;
                case 15:
                    spawnDetonation(1, (byte) 0, scaledWidth / 8, scaledHeight / 4);
                    break;
                case 20:
                    spawnDetonation(1, (byte) 0, scaledWidth / 8 * 5, scaledHeight / 4);
                    break;
                default:
                    break;
            }
            // From tick 50 on, the state switches to stage clear; the loop acts on it only after
            // this frame is drawn.
            if (explosionTimer >= 50) {
                state = 6;
            }
        }
        // Every update runs before collisions, and collisions run before drawing, so each frame
        // shows this tick's positions and removals.
        updateBomb();
        updatePlayer();
        updatePlayerShots();
        spawnEnemies();
        updateEnemies();
        updateEnemyBullets();
        updatePickups();
        updateDetonations();
        updateSpecials();
        checkCollisions();
        graphics.setClip(0, 0, 176, 220);
        // The background is drawn twice, one image height apart, so the scrolled copy always
        // covers the screen. backgroundY grows by 2 each tick, which scrolls the background 2 px
        // per tick.
        graphics.drawImage(TileMap.tileImage, 0, map.backgroundY % TileMap.tileImage.getHeight(), 0);
        graphics.drawImage(TileMap.tileImage, 0,
                map.backgroundY % TileMap.tileImage.getHeight() - TileMap.tileImage.getHeight(), 0);
        map.updateCamera(graphics);
        map.scrollY += map.scrollStep;
        map.backgroundY += 2;
        // Turrets (type 4) are drawn first, so every other enemy appears above them.
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].index == 4) {
                enemies[i].draw(graphics, enemyImages[4]);
            }
        }
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].index != 4) {
                enemies[i].draw(graphics, enemyImages[enemies[i].index]);
            }
        }
        // Draw order sets the layering: enemy shots, player shots, the player, detonations,
        // pick-ups, the bomb and hit effects, with the bomb flash and HUD on top.
        for (int i = 0; i < enemyShots.length; i++) {
            enemyShots[i].draw(graphics, enemyShotImages[enemyShots[i].index]);
        }
        for (int i = 0; i < playerShots.length; i++) {
            playerShots[i].draw(graphics, playerShotImages[playerShots[i].index]);
        }
        // Whichever direction is held, the player is drawn with the image for weaponIndex.
        if (!LEFT && !RIGHT) {
            player.draw(graphics, playerImages[weaponIndex]);
        }
        if (LEFT == true) {
            player.draw(graphics, playerImages[weaponIndex]);
        }
        if (RIGHT == true) {
            player.draw(graphics, playerImages[weaponIndex]);
        }
        for (int i = 0; i < detonations.length; i++) {
            detonations[i].draw(graphics, detonateImages[detonations[i].index]);
        }
        for (int i = 0; i < pickups.length; i++) {
            pickups[i].draw(graphics, gunImage);
        }
        bomb.draw(graphics, trumpImages[bomb.index]);
        for (int i = 0; i < specials.length; i++) {
            specials[i].draw(graphics, specialImages[specials[i].index]);
        }
        // While bombing, bombTimer runs from 1 to 14. The screen is filled on the even ticks 2, 4,
        // …, 14, which makes it flash.
        if (player.bombing && player.bombTimer % 2 == 0) {
            graphics.setClip(0, 0, scaledWidth / 100, scaledHeight);
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, scaledWidth / 100, scaledHeight);
        }
        // The HUD has the game icon at the top left, then a 74×10-pixel bar box starting 3 pixels
        // to its right.
        graphics.setClip(0, 0, scaledWidth / 100, scaledHeight);
        graphics.drawImage(gameIcon, 0, 0, 0);
        int hudX = gameIcon.getWidth() + 3;
        int hudY = 6;
        int hudW = 74;
        int hudH = 10;
        graphics.setColor(0);
        graphics.fillRect(hudX, hudY, hudW, hudH);
        graphics.setColor(6210);
        // An outline is drawn one pixel in, then a 70×6 background two pixels in, which the health
        // fill covers from the left.
        graphics.drawRect(hudX + 1, hudY + 1, hudW - 3, hudH - 3);
        graphics.setColor(10775660);
        graphics.fillRect(hudX + 2, hudY + 2, hudW - 4, hudH - 4);
        graphics.setColor(16711680);
        // Health bar width: 7 × health / 10. A full 100 gives 70 px, which exactly fills the
        // inner width hudW − 4.
        graphics.fillRect(hudX + 2, hudY + 2, 7 * player.health / 10, hudH - 4);
        // One icon is drawn per bomb, right to left, at x = 166, 156 and 146 for bombs 1 to 3.
        for (int i = 0; i < player.bombCount; i++) {
            graphics.drawImage(lifeIcon, scaledWidth / 100 - 10 - (10 * i), hudY, 0);
        }
    }

    // ── XY sprite pool helpers ────────────────────────────────

    private void spawnDetonation(int type, byte colFilter, int posX, int posY) {
        // Takes the first invisible slot; with none free, the detonation is skipped. Each known
        // type uses a frame half the image width, a timer of 6, and column −1, so the first
        // updateDetonations step brings it to frame 0.
        int idx = 0;
        while (idx < detonations.length) {
            if (detonations[idx].visible) { idx++; continue; }
            switch (type) {
                case 0:
                    detonations[idx].init(type, posX, posY,
                            detonateImages[type].getWidth() / 2, detonateImages[type].getHeight(), 6);
                    detonations[idx].column = -1;
                    break;
                case 1:
                    detonations[idx].init(type, posX, posY,
                            detonateImages[type].getWidth() / 2, detonateImages[type].getHeight(), 6);
                    detonations[idx].column = -1;
                    break;
                case 2:
                    detonations[idx].init(type, posX, posY,
                            detonateImages[type].getWidth() / 2, detonateImages[type].getHeight(), 6);
                    detonations[idx].column = -1;
                    break;
                default:
                    break;
            }
            // The break after the switch stops at the first free slot even for an unknown type,
            // which leaves that slot untouched.
            break;
        }
    }

    /**
     * Each step advances the frame and hides the sprite when the frame reaches 2. The column goes
     * −1 → 0 → 1 → 2, and the sprite is hidden on its third update.
     */
    private void updateDetonations() {
        for (int i = 0; i < detonations.length; i++) {
            if (detonations[i].visible) {
                detonations[i].column++;
                detonations[i].update();
                detonations[i].timer--;
                if (detonations[i].column >= 2) {
                    detonations[i].visible = false;
                }
            }
        }
    }

    /**
     * Uses the same slot search and frame rules as spawnDetonation, over the ten special slots,
     * with a timer of 2.
     */
    private void spawnSpecial(int type, byte colFilter, int posX, int posY) {
        int idx = 0;
        while (idx < specials.length) {
            if (specials[idx].visible) { idx++; continue; }
            switch (type) {
                case 0:
                    specials[idx].init(type, posX, posY,
                            specialImages[type].getWidth() / 2, specialImages[type].getHeight(), 2);
                    specials[idx].column = -1;
                    break;
                case 1:
                    specials[idx].init(type, posX, posY,
                            specialImages[type].getWidth() / 2, specialImages[type].getHeight(), 2);
                    specials[idx].column = -1;
                    break;
                default:
                    break;
            }
            break;
        }
    }

    /**
     * Mirrors updateDetonations: the frame advances from −1, and the sprite hides on its third
     * update, when column reaches 2.
     */
    private void updateSpecials() {
        for (int i = 0; i < specials.length; i++) {
            if (specials[i].visible) {
                specials[i].column++;
                specials[i].update();
                specials[i].timer--;
                if (specials[i].column >= 2) {
                    specials[i].visible = false;
                }
            }
        }
    }

    /**
     * The frame is half the bomb image wide, with timer 14 and column −1, so the first updateBomb
     * step brings it to frame 0.
     */
    private void triggerBomb(int type, int posX, int posY) {
        if (!bomb.visible) {
            bomb.init(type, posX, posY, trumpImages[type].getWidth() / 2,
                    trumpImages[type].getHeight(), 14);
            bomb.column = -1;
        }
    }

    /**
     * The bomb cycles animation frames 0..4 and hides once timer drops below 0. With an initial
     * value of 14, that is after 15 ticks. Types 1 and 2 copy the player's velocity, so they
     * travel with the player.
     */
    private void updateBomb() {
        // index is the type triggerBomb received, which updatePlayer passes as weaponIndex; type 0
        // stays where it was placed.
        switch (bomb.index) {
            case 0:
                if (bomb.visible) {
                    bomb.timer--;
                    bomb.column++;
                    if (bomb.column >= 5) {
                        bomb.column = 0;
                    }
                    if (bomb.timer < 0) {
                        bomb.visible = false;
                    }
                }
                break;
            case 1:
            case 2:
                if (bomb.visible) {
                    bomb.timer--;
                    bomb.column++;
                    if (bomb.column >= 5) {
                        bomb.column = 0;
                    }
                    if (bomb.timer < 0) {
                        bomb.visible = false;
                    }
                    bomb.velX = player.velX;
                    bomb.velY = player.velY;
                    bomb.update();
                }
                break;
            default:
                break;
        }
    }

    /**
     * column is the pick-up kind that checkCollisions reads: 0 raises power and 1 adds a bomb. The
     * frame is a third of the gun image wide, and the slot is started with velY 200.
     */
    private void spawnPickup(int column, int posX, int posY) {
        for (int i = 0; i < pickups.length; i++) {
            if (!pickups[i].visible) {
                pickups[i].init(1, posX, posY, gunImage.getWidth() / 3, gunImage.getHeight(), 0);
                pickups[i].column = (byte) column;
                pickups[i].velY = 200;
                return;
            }
        }
    }

    /**
     * Moves each visible pick-up and hides it once its top passes the bottom edge at 20800.
     */
    private void updatePickups() {
        for (int i = 0; i < pickups.length; i++) {
            if (pickups[i].visible) {
                pickups[i].update();
                if (pickups[i].posY > scaledHeight) {
                    pickups[i].visible = false;
                }
            }
        }
    }

    /**
     * Runs once per play tick, in this order: pause keys, lives and respawn, movement, bombs,
     * clamping to the screen, firing, then moving the player.
     */
    private void updatePlayer() {
        // Back pauses the game and returns to the menu, and paused lets the menu offer to
        // continue. The menu key only pauses, without leaving state 3.
        if (backPressed == true) {
            backPressed = false;
            state = 1;
            paused = true;
        } else if (!paused && menuPressed == true) {
            menuPressed = false;
            paused = true;
        }
        // respawnTimer counts the remaining lives. While it is above 0, a hidden player is
        // re-created at x 4400 with its top at the screen bottom, and health returns to 100. The
        // clamp below pulls it up to scaledHeight − frameHeight·100 in the same tick.
        if (player.respawnTimer > 0) {
            if (!player.visible) {
                player.init(weaponIndex, scaledWidth / 4, scaledHeight,
                        playerImages[weaponIndex].getWidth() / 2,
                        playerImages[weaponIndex].getHeight(), 0);
                player.spawned = true;
                player.health = 100;
            }
        } else {
            player.respawnTimer--;
            if (player.respawnTimer <= -60) {
                state = 11;
            }
        }
        if (player.visible) {
            // Speed is 400 units (4 pixels) per tick on each held axis. UP wins over DOWN and LEFT
            // over RIGHT, and an axis with neither key held stops at once.
            if (UP) {
                player.velY = -400;
            } else if (DOWN) {
                player.velY = 400;
            }
            if (LEFT) {
                player.velX = -400;
            } else if (RIGHT) {
                player.velX = 400;
            }
            // Two-frame pose that flips every 2 ticks: tickCount 0–1 gives 0, and 2–3 gives 1.
            player.column = (byte) ((tickCount / 2) % 2);
            if (!LEFT && !RIGHT) {
                player.velX = 0;
            }
            if (!UP && !DOWN) {
                player.velY = 0;
            }
            // Each bomb spends one of bombCount and restarts bombTimer.
            if (bombPressed && player.bombCount > 0) {
                bombPressed = false;
                player.bombing = true;
                player.bombCount--;
                // Weapon 0's bomb is centred on the screen at x = 8800 − w·25 and y = 10400 − h·50
                // for image size w×h. These are half of the half-width frame and half the height.
                // Other weapons place it 28 pixels left of the player and one image height above.
                if (weaponIndex == 0) {
                    triggerBomb(weaponIndex,
                            scaledWidth / 2 - trumpImages[weaponIndex].getWidth() * 25,
                            scaledHeight / 2 - trumpImages[weaponIndex].getHeight() * 50);
                } else {
                    triggerBomb(weaponIndex,
                            player.posX - 2800,
                            player.posY - trumpImages[weaponIndex].getHeight() * 100);
                }
                player.bombTimer = 0;
            }
            // A bomb lasts 14 ticks: bombTimer runs from 1 to 14, and the tick that reaches 15
            // ends it.
            if (player.bombing) {
                player.bombTimer++;
                if (player.bombTimer == 15) {
                    player.bombing = false;
                    player.bombTimer = 0;
                }
                // On bomb ticks 3, 4 and 5, every visible enemy loses health by player.index: 600,
                // 300 or 150 for index 0, 1 or 2, and nothing for other values. That is three hits
                // in all, for example 1800 for index 0. Every enemy shot is also removed on these
                // ticks.
                if (player.bombTimer > 2 && player.bombTimer < 6) {
                    for (int i = 0; i < enemies.length; i++) {
                        if (enemies[i].visible) {
                            switch (player.index) {
                                case 0:
                                    enemies[i].health -= 600;
                                    break;
                                case 1:
                                    enemies[i].health -= 300;
                                    break;
                                case 2:
                                    enemies[i].health -= 150;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    for (int i = 0; i < enemyShots.length; i++) {
                        if (enemyShots[i].visible) {
                            enemyShots[i].visible = false;
                        }
                    }
                }
            }
            // Clamps in units: the player stays between 0 and the screen size minus its frame, for
            // example posY ≤ 20800 − frameHeight·100.
            if (player.posY < 0) {
                player.posY = 0;
            }
            if (player.posY > scaledHeight - player.frameHeight * 100) {
                player.posY = (short) (scaledHeight - player.frameHeight * 100);
            }
            if (player.posX < 0) {
                player.posX = 0;
            }
            if (player.posX > scaledWidth - player.frameWidth * 100) {
                player.posX = (short) (scaledWidth - player.frameWidth * 100);
            }
            // No shots are fired while bombing. The side shot fires every 20·(powerLevel/3) ticks:
            // every 20 at power 3, 40 at 6 and 60 at 9. powerLevel must be at least 3 here,
            // because the modulus is otherwise 0.
            if (!player.bombing) {
                if (!fireLocked) {
                    firePlayerShots(shotType);
                }
                if (tickCount % (20 * (powerLevel / 3)) == 0) {
                    firePlayerShots((byte) 6);
                }
            }
            player.update();
        }
    }

    /**
     * Spawns one volley for the given shot type into free slots of playerShots. Each search starts
     * at slot 0, and a shot is skipped when no slot is free. Types 1 and 5 are rate-limited by
     * tickCount and blocked while firing is set.
     */
    private void firePlayerShots(byte type) {
        switch (type) {
            case 0:
                // Type 0 forms a column of four segments that stay alive. A new set spawns only
                // when fired is false, which updatePlayerShots clears when it hides the segments
                // for a bomb or fireLocked.
                if (!fired) {
                    player.firing = false;
                }
                if (!player.firing) {
                    player.firing = true;
                    fired = true;
                    byte count = 0;
                    for (int i = 0; i < playerShots.length; i++) {
                        if (!playerShots[i].visible) {
                            playerShots[i].init(type, 0, 0,
                                    playerShotImages[type].getWidth() / 6,
                                    playerShotImages[type].getHeight(), 22);
                            // velY holds the segment's ordinal, 0 to 3, rather than a speed;
                            // updatePlayerShots turns it into a height above the player.
                            playerShots[i].velY = (short) count;
                            count++;
                            if (count == 4) break;
                        }
                    }
                    break;
                } else {
                    break;
                }
            case 1:
                // Every 5 ticks this fires one straight shot and two angled ones. The straight
                // shot's image is 1 + powerLevel/5: image 1 at power 3 and image 2 at 6 and 9. Its
                // x offset, 1200 − 500·(powerLevel/5), is 1200 at power 3 and 700 at 6 or 9.
                if (!player.firing && tickCount % 5 == 0) {
                    for (int i = 0; i < playerShots.length; i++) {
                        if (!playerShots[i].visible) {
                            playerShots[i].init(//
                                    type + (powerLevel / 5), player.posX + 1200 - ((powerLevel / 5) * 500),//
                                    player.posY + 300,//
                                    playerShotImages[type + (powerLevel / 5)].getWidth() / 3,//
                                    playerShotImages[type + (powerLevel / 5)].getHeight(), 22);
                            playerShots[i].velY = -1200;
                            playerShots[i].column = 0;
                            break;
                        }
                    }
                    // first spread shot
                    int i = 0;
                    while (i < playerShots.length) {
                        if (playerShots[i].visible) { i++; continue; }
                        // The angled shots change only at power 9. Their image, 1 + powerLevel/7,
                        // is 1 at power 3 and 6 and 2 at 9, and the left shot's offset, 700 −
                        // 500·(powerLevel/7), drops from 700 to 200 at power 9.
                        playerShots[i].init(//
                                type + (powerLevel / 7), player.posX + 700 - ((powerLevel / 7) * 500),//
                                player.posY + 300,//
                                playerShotImages[type + (powerLevel / 7)].getWidth() / 3,//
                                playerShotImages[type + (powerLevel / 7)].getHeight(), 22);
                        playerShots[i].velY = -1000;
                        playerShots[i].velX = -500;
                        playerShots[i].column = 1;
                        break;
                    }
                    // second spread shot
                    int j = 0;
                    while (j < playerShots.length) {
                        if (playerShots[j].visible) { j++; continue; }
                        // The right shot starts at 1700 − 600·(powerLevel/7), that is 1700, or
                        // 1100 at power 9. It drifts right at 500 while the left one drifts left.
                        playerShots[j].init(//
                                type + (powerLevel / 7), player.posX + 1700 - ((powerLevel / 7) * 600),//
                                player.posY + 300,//
                                playerShotImages[type + (powerLevel / 7)].getWidth() / 3,//
                                playerShotImages[type + (powerLevel / 7)].getHeight(), 22);
                        playerShots[j].velY = -1000;
                        playerShots[j].velX = 500;
                        playerShots[j].column = 2;
                        break;
                    }
                    break;
                } else {
                    break;
                }
            case 5:
                // Every 4 ticks this fires one to three straight shots by power. At 3, one shot at
                // +1400. At 6 or 7, two at +1900 and +900, since the +500 shift applies only
                // there. At 9, three at +1400, +400 and +2400.
                if (!player.firing && tickCount % 4 == 0) {
                    if (powerLevel > 2) {
                        int j = 0;
                        while (j < playerShots.length) {
                            if (playerShots[j].visible) { j++; continue; }
                            // These shots use the full image width as their frame.
                            playerShots[j].init(type,
                                    player.posX + 1400 + ((powerLevel <= 5 || powerLevel >= 8) ? 0 : 500),
                                    player.posY - 300,
                                    playerShotImages[type].getWidth(),
                                    playerShotImages[type].getHeight(), 22);
                            playerShots[j].velY = -1000;
                            break;
                        }
                    }
                    if (powerLevel > 5) {
                        int j = 0;
                        while (j < playerShots.length) {
                            if (playerShots[j].visible) { j++; continue; }
                            playerShots[j].init(type,
                                    player.posX + 400 + ((powerLevel <= 5 || powerLevel >= 8) ? 0 : 500),
                                    player.posY - 300,
                                    playerShotImages[type].getWidth(),
                                    playerShotImages[type].getHeight(), 22);
                            playerShots[j].velY = -1000;
                            break;
                        }
                    }
                    if (powerLevel > 8) {
                        int j = 0;
                        while (j < playerShots.length) {
                            if (playerShots[j].visible) { j++; continue; }
                            playerShots[j].init(type, player.posX + 2400, player.posY - 300,
                                    playerShotImages[type].getWidth(), playerShotImages[type].getHeight(), 22);
                            playerShots[j].velY = -1000;
                            break;
                        }
                    }
                    break;
                } else {
                    break;
                }
            case 6:
                // Fires two side shots at +600 and +2300 that start moving outward at 400 units
                // per tick; updatePlayerShots then slows them and sends them upward. Their frame
                // is half the image width, and their timer is 11.
                int j = 0;
                while (j < playerShots.length) {
                    if (playerShots[j].visible) { j++; continue; }
                    playerShots[j].init(type, player.posX + 600, player.posY - 300,
                            playerShotImages[type].getWidth() / 2,
                            playerShotImages[type].getHeight(), 11);
                    playerShots[j].velY = 0;
                    playerShots[j].velX = -400;
                    break;
                }
                j = 0;
                while (j < playerShots.length) {
                    if (playerShots[j].visible) { j++; continue; }
                    playerShots[j].init(type, player.posX + 2300, player.posY - 300,
                            playerShotImages[type].getWidth() / 2,
                            playerShotImages[type].getHeight(), 11);
                    playerShots[j].velY = 0;
                    playerShots[j].velX = 400;
                    break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves each visible shot by its type's rule, then counts its timer down and calls its update.
     */
    private void updatePlayerShots() {
        int i = 0;
        while (i < playerShots.length) {
            if (playerShots[i].visible) {
                switch (playerShots[i].index) {
                    case 0:
                        // Type-0 segments follow the player, 6 px to its right. With velY as the
                        // ordinal, they sit 40, 100, 160 or 220 pixels above it (4000 +
                        // ordinal·6000 units).
                        playerShots[i].posX = (short) (player.posX + 600 + playerShots[i].velX);
                        playerShots[i].posY = (short) (player.posY - (playerShots[i].velY * 6000) - 4000);
                        // A two-frame flicker plus a power band. 2·(powerLevel/4) is 0 at power 3,
                        // 2 at 6 and 4 at 9, choosing frames 0–1, 2–3 or 4–5 of the image that
                        // firePlayerShots slices into sixths.
                        playerShots[i].column = (byte)(
                                (state == 10 ? frameCounter : tickCount) % 2 + 2 * (powerLevel / 4));
                        if (player.bombing || fireLocked) {
                            playerShots[i].visible = false;
                            // Clearing fired lets firePlayerShots spawn a fresh column once the
                            // bomb or the lock ends.
                            fired = false;
                            break;
                        }
                        break;
                    case 1:
                    case 2:
                        // These shots start with timer 22 and are removed once it drops below 0,
                        // after 23 updates.
                        if (player.bombing | playerShots[i].timer < 0) {
                            playerShots[i].visible = false;
                        }
                        break;
                    case 5:
                        // Type-5 shots also start with timer 22, so they follow the same lifetime
                        // as types 1 and 2.
                        if (player.bombing | playerShots[i].timer < 0) {
                            playerShots[i].visible = false;
                        }
                        playerShots[i].column = 0;
                        break;
                    case 6:
                        // Side shots slow by 50 or 100 per tick, depending on tickCount parity,
                        // until |velX| is under 100; then they climb 100 units per tick faster
                        // each tick. From 400 on an even tick, velX goes 350, 250, 200, 100, 50,
                        // and then the climb begins.
                        if (Math.abs(playerShots[i].velX) >= 100) {
                            if (playerShots[i].velX > 0) {
                                playerShots[i].velX -= (tickCount % 2 + 1) * 50;
                            } else {
                                playerShots[i].velX += (tickCount % 2 + 1) * 50;
                            }
                        } else {
                            playerShots[i].velY -= 100;
                        }
                        playerShots[i].column = (byte)(tickCount % 2);
                        // Removed once above the top edge or when a bomb starts; their timer is
                        // not checked.
                        if (player.bombing | playerShots[i].posY < 0) {
                            playerShots[i].visible = false;
                        }
                        break;
                    default:
                        break;
                }
                // The timer falls for every visible shot, including one hidden in this same step.
                playerShots[i].timer--;
                playerShots[i].update();
            }
            i++;
        }
    }

    // Spawns the stage boss at the end of the map and enemies from map rows as they scroll in
    private void spawnEnemies() {
        // The boss appears when both map counters are 0. The loop below then consumes row 0 and
        // leaves row at −1, so this cannot fire again on later ticks. It is centred horizontally
        // at x = 8800 − w·50, 50 pixels above the top, with 5000, 8000 or 10000 health for stages
        // 1, 2 and 3 (types 8, 7 and 9).
        if (map.row == 0 && map.scrollRow == 0) {
            if (stage == 1) {
                for (int i = 0; i < enemies.length; i++) {
                    if (!enemies[i].visible) {
                        int type = 8;
                        enemies[i].init(type, scaledWidth / 2 - enemyImages[type].getWidth() * 100 / 2, -5000,
                                enemyImages[type].getWidth(), enemyImages[type].getHeight(), 0);
                        enemies[i].health = 5000;
                        break;
                    }
                }
            } else if (stage == 2) {
                for (int i = 0; i < enemies.length; i++) {
                    if (!enemies[i].visible) {
                        int type = 7;
                        enemies[i].init(type, scaledWidth / 2 - enemyImages[type].getWidth() * 100 / 2, -5000,
                                enemyImages[type].getWidth(), enemyImages[type].getHeight(), 0);
                        enemies[i].health = 8000;
                        break;
                    }
                }
            } else if (stage == 3) {
                for (int i = 0; i < enemies.length; i++) {
                    if (!enemies[i].visible) {
                        int type = 9;
                        enemies[i].init(type, scaledWidth / 2 - enemyImages[type].getWidth() * 100 / 2, -5000,
                                enemyImages[type].getWidth(), enemyImages[type].getHeight(), 0);
                        enemies[i].health = 10000;
                        break;
                    }
                }
            }
        }
        // Walks the map rows from row down to |scrollRow|, decrementing row, so each row is read
        // once. For each column it takes the first free enemy slot. Map values 59 to 65 spawn
        // enemy types 0 to 6 there, and any other value spawns nothing.
        while (map.row >= Math.abs(map.scrollRow)) {
            for (int col = 0; col < map.mapData.length; col++) {
                int idx = 0;
                while (idx < enemies.length) {
                    if (enemies[idx].visible) { idx++; continue; }
                    switch (map.mapData[col][map.row]) {
                        case 59: {
                            int type = 0;
                            // Tile-placed enemies enter at the column's left edge (col·tileWidth
                            // pixels), 30 pixels above the screen.
                            enemies[idx].init(type, col * 100 * map.tileWidth, -3000,
                                    enemyImages[type].getWidth(), enemyImages[type].getHeight(), 0);
                            enemies[idx].health = 150;
                            break;
                        }
                        case 60: {
                            int type = 1;
                            enemies[idx].init(type, col * 100 * map.tileWidth, -3000,
                                    enemyImages[type].getWidth(), enemyImages[type].getHeight(), 0);
                            enemies[idx].health = 400;
                            break;
                        }
                        case 61: {
                            int type = 2;
                            enemies[idx].init(type, col * 100 * map.tileWidth, -3000,
                                    enemyImages[type].getWidth(), enemyImages[type].getHeight(), 0);
                            enemies[idx].health = 650;
                            break;
                        }
                        case 62: {
                            int type = 3;
                            enemies[idx].init(type, col * 100 * map.tileWidth, -3000,
                                    enemyImages[type].getWidth() / 2, enemyImages[type].getHeight(), 0);
                            enemies[idx].health = 700;
                            break;
                        }
                        case 63: {
                            int type = 4;
                            enemies[idx].init(type, col * 100 * map.tileWidth, -3000,
                                    enemyImages[type].getWidth() / 8, enemyImages[type].getHeight(), 0);
                            // Turrets start on frame 0, with a frame an eighth of the image wide.
                            enemies[idx].column = 0;
                            enemies[idx].health = 400;
                            break;
                        }
                        case 64: {
                            int type = 5;
                            // Type 5 enters 30 pixels past the right edge, 10 pixels down per
                            // column, moving left. Type 6 mirrors it from 30 pixels left of the
                            // screen, moving right.
                            enemies[idx].init(type, scaledWidth + 3000, col * 1000,
                                    enemyImages[type].getWidth() / 2, enemyImages[type].getHeight(), 0);
                            enemies[idx].velX = -500;
                            enemies[idx].velY = -200;
                            enemies[idx].health = 750;
                            break;
                        }
                        case 65: {
                            int type = 6;
                            enemies[idx].init(type, -3000, col * 1000,
                                    enemyImages[type].getWidth() / 2, enemyImages[type].getHeight(), 0);
                            enemies[idx].velX = 500;
                            enemies[idx].velY = 200;
                            enemies[idx].health = 750;
                            break;
                        }
                        default:
                            break;
                    }
                    // Stops after the first free slot whether or not the tile spawned anything;
                    // with no free slot, the tile's enemy is lost.
                    break;
                }
            }
            map.row--;
        }
    }

    private void updateEnemies() {
        // An enemy's timer is its age in ticks. The movement and firing phases are timed
        // from it.
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].visible) {
                switch (enemies[i].index) {
                    // Type 0 falls ever faster, with velY growing by 40 each tick, and is removed
                    // below the screen.
                    case 0:
                        enemies[i].velY += 40;
                        enemies[i].update();
                        if (enemies[i].posY > scaledHeight) {
                            enemies[i].visible = false;
                        }
                        break;
                    case 1:
                        // Type 1 descends 3 px per tick for 15 ticks. Between ticks 21 and 99 it
                        // zigzags 3 px per tick, switching direction every 10 ticks, and drops a
                        // pattern-6 shot at ticks 38, 57, 76 and 95. After tick 100 it falls with
                        // growing speed. At ticks 15 to 20 and at tick 100 it holds still.
                        if (enemies[i].timer < 15) {
                            enemies[i].posY += 300;
                        } else if (enemies[i].timer > 20 && enemies[i].timer < 100) {
                            if (enemies[i].timer / 10 % 2 == 0) {
                                enemies[i].posX += 300;
                            } else {
                                enemies[i].posX -= 300;
                            }
                            if (enemies[i].timer % 19 == 0) {
                                spawnEnemyPattern(6, enemies[i].posX + enemies[i].frameWidth * 50,
                                        enemies[i].posY + enemies[i].frameHeight * 90);
                            }
                        } else if (enemies[i].timer > 100) {
                            enemies[i].velY += 50;
                            enemies[i].posY += enemies[i].velY;
                            if (enemies[i].posY > scaledHeight) {
                                enemies[i].visible = false;
                            }
                        }
                        enemies[i].timer++;
                        break;
                    // Type 2 enters at 5 px per tick. Between ticks 21 and 149 it sways 2 px per
                    // tick, turning every 16 ticks, and bobs 1 px with the bob shifted by 8 ticks.
                    // It fires pattern 1 on even ticks whose timer/6 is a multiple of 3, for
                    // example 36, 38 and 40. After tick 150 it rises faster each tick and is
                    // removed above −5000.
                    case 2:
                        if (enemies[i].timer < 15) {
                            enemies[i].posY += 500;
                        } else if (enemies[i].timer > 20 && enemies[i].timer < 150) {
                            if (enemies[i].timer / 16 % 2 == 0) {
                                enemies[i].posX += 200;
                            } else {
                                enemies[i].posX -= 200;
                            }
                            if ((enemies[i].timer + 8) / 16 % 2 == 0) {
                                enemies[i].posY += 100;
                            } else {
                                enemies[i].posY -= 100;
                            }
                            if ((enemies[i].timer / 6 % 3 == 0) & (enemies[i].timer % 2 == 0)) {
                                spawnEnemyPattern(1, enemies[i].posX + enemies[i].frameWidth * 50,
                                        enemies[i].posY + enemies[i].frameHeight * 50);
                            }
                        } else if (enemies[i].timer > 150) {
                            enemies[i].velY += 60;
                            enemies[i].posY -= enemies[i].velY;
                            if (enemies[i].posY < -5000) {
                                enemies[i].visible = false;
                            }
                        }
                        enemies[i].timer++;
                        break;
                    // Type 3 animates two frames and enters for 15 ticks, then sways every 32
                    // ticks and bobs. Its two fire tests hold together only at multiples of 16,
                    // where it drops a pattern-11 shot.
                    case 3:
                        enemies[i].column = (byte) (tickCount % 2);
                        if (enemies[i].timer < 15) {
                            enemies[i].posY += 500;
                        } else {
                            if (enemies[i].timer / 32 % 2 == 0) {
                                enemies[i].posX += 200;
                            } else {
                                enemies[i].posX -= 200;
                            }
                            if ((enemies[i].timer + 32) / 16 % 2 == 0) {
                                enemies[i].posY += 100;
                            } else {
                                enemies[i].posY -= 100;
                            }
                            if ((enemies[i].timer / 4 % 4 == 0) & (enemies[i].timer % 8 == 0)) {
                                spawnEnemyPattern(11, enemies[i].posX + enemies[i].frameWidth * 50,
                                        enemies[i].posY + enemies[i].frameHeight * 90);
                            }
                        }
                        enemies[i].timer++;
                        break;
                    // Eight region tests map the player's position to a facing frame from 0 to 7.
                    // Each matching test fires an aimed pattern-0 shot every 40 ticks from a
                    // muzzle point for that facing. The tests are not exclusive: when several
                    // hold, the last one sets the frame.
                    case 4:
                        // turret: pick the facing frame by the player's position and fire at it
                        if (enemies[i].posX > player.posX + player.frameWidth * 100
                                && enemies[i].posY > player.posY + player.frameHeight * 100) {
                            enemies[i].column = 5;
                            if (tickCount % 40 == 0) {
                                spawnEnemyPattern(0, enemies[i].posX + 1000, enemies[i].posY + 800);
                            }
                        }
                        if (enemies[i].posX > player.posX + player.frameWidth * 100
                                && enemies[i].posY + enemies[i].frameHeight * 100 < player.posY) {
                            enemies[i].column = 7;
                            if (tickCount % 40 == 0) {
                                spawnEnemyPattern(0, enemies[i].posX + 600,
                                        enemies[i].posY + enemies[i].frameHeight * 100 - 1600);
                            }
                        }
                        if (enemies[i].posX > player.posX + player.frameWidth * 10
                                && enemies[i].posY < player.posY + player.frameHeight * 100
                                && enemies[i].posY + enemies[i].frameHeight * 100 > player.posY) {
                            enemies[i].column = 6;
                            if (tickCount % 40 == 0) {
                                spawnEnemyPattern(0, enemies[i].posX, enemies[i].posY + 2300);
                            }
                        }
                        if (enemies[i].posX + enemies[i].frameWidth * 100 < player.posX
                                && enemies[i].posY < player.posY + player.frameHeight * 100
                                && enemies[i].posY + enemies[i].frameHeight * 100 > player.posY) {
                            enemies[i].column = 2;
                            if (tickCount % 40 == 0) {
                                spawnEnemyPattern(0, enemies[i].posX + enemies[i].frameWidth * 100 - 1000,
                                        enemies[i].posY + 2300);
                            }
                        }
                        if (enemies[i].posX + enemies[i].frameWidth * 100 < player.posX
                                && enemies[i].posY > player.posY + player.frameHeight * 100) {
                            enemies[i].column = 3;
                            if (tickCount % 40 == 0) {
                                spawnEnemyPattern(0, enemies[i].posX + enemies[i].frameWidth * 100 - 1000,
                                        enemies[i].posY + 800);
                            }
                        }
                        if (enemies[i].posX + enemies[i].frameWidth * 100 < player.posX
                                && enemies[i].posY + enemies[i].frameHeight * 100 < player.posY) {
                            enemies[i].column = 1;
                            if (tickCount % 40 == 0) {
                                spawnEnemyPattern(0, enemies[i].posX + enemies[i].frameWidth * 100 - 1500,
                                        enemies[i].posY + enemies[i].frameHeight * 100 - 1500);
                            }
                        }
                        if (enemies[i].posX < player.posX + player.frameWidth * 100
                                && enemies[i].posY > player.posY + player.frameHeight * 100
                                && enemies[i].posX + enemies[i].frameWidth * 100 > player.posX) {
                            enemies[i].column = 4;
                            if (tickCount % 40 == 0) {
                                spawnEnemyPattern(0, enemies[i].posX + enemies[i].frameWidth * 50 - 400,
                                        enemies[i].posY);
                            }
                        }
                        if (enemies[i].posX < player.posX + player.frameWidth * 100
                                && enemies[i].posY + enemies[i].frameHeight * 100 < player.posY
                                && enemies[i].posX + enemies[i].frameWidth * 100 > player.posX) {
                            enemies[i].column = 0;
                            if (tickCount % 40 == 0) {
                                spawnEnemyPattern(0, enemies[i].posX + enemies[i].frameWidth * 50 - 400,
                                        enemies[i].posY + enemies[i].frameHeight * 85);
                            }
                        }
                        // Turrets scroll down 2 px per tick and are removed below the screen.
                        enemies[i].posY += 200;
                        if (enemies[i].posY > scaledHeight) {
                            enemies[i].visible = false;
                        }
                        enemies[i].timer++;
                        break;
                    // Type 5 flies left at its velX. After 15 ticks it switches to frame 1 and
                    // also moves by velY, and it is removed once it is fully past the top or left
                    // edge.
                    case 5:
                        enemies[i].timer++;
                        enemies[i].column = 0;
                        enemies[i].posX += enemies[i].velX;
                        if (enemies[i].timer > 15) {
                            enemies[i].column = 1;
                            enemies[i].posY += enemies[i].velY;
                        }
                        if (enemies[i].posY + enemies[i].frameHeight * 100 >= 0
                                && enemies[i].posX + enemies[i].frameWidth * 100 >= 0) {
                            break;
                        }
                        enemies[i].visible = false;
                        break;
                    // Type 6 mirrors type 5: it moves right, then also down, with frame 1 then 0,
                    // and is removed past the bottom or right edge.
                    case 6:
                        enemies[i].timer++;
                        enemies[i].column = 1;
                        enemies[i].posX += enemies[i].velX;
                        if (enemies[i].timer > 15) {
                            enemies[i].column = 0;
                            enemies[i].posY += enemies[i].velY;
                        }
                        if (enemies[i].posY <= scaledHeight && enemies[i].posX <= scaledWidth) {
                            break;
                        }
                        enemies[i].visible = false;
                        break;
                    // Type 7, the stage-2 boss, enters for 10 ticks, then sways 1 px per tick
                    // every 30 ticks with a bob shifted by 15. Its attacks repeat every 200 ticks:
                    // pattern 5 every 4 ticks during 0–39, a mirrored pair of ring bullets each
                    // tick during 56–87, and aimed pattern 8 every 4 ticks during 101–169.
                    case 7:
                        if (enemies[i].timer < 10) {
                            enemies[i].posY += 500;
                        } else {
                            if (enemies[i].timer / 30 % 2 == 0) {
                                enemies[i].posX += 100;
                            } else {
                                enemies[i].posX -= 100;
                            }
                            if ((enemies[i].timer + 15) / 30 % 2 == 0) {
                                enemies[i].posY += 50;
                            } else {
                                enemies[i].posY -= 50;
                            }
                            if (enemies[i].timer % 200 < 40) {
                                if (enemies[i].timer % 4 == 0) {
                                    spawnEnemyPattern(5, enemies[i].posX + enemies[i].frameWidth * 50,
                                            enemies[i].posY + enemies[i].frameHeight * 50);
                                }
                            } else if (enemies[i].timer % 200 > 55 && enemies[i].timer % 200 < 88) {
                                // step runs from 0 to 31 over the ring phase. The pair fires at
                                // (offsetX, offsetY)·80 and its mirror in x. For example, step 0
                                // gives (800, 0) and (−800, 0), and step 8 gives (0, −800) twice.
                                int step = enemies[i].timer % 200 - 56;
                                spawnEnemyBullet(5, enemies[i].posX + enemies[i].frameWidth * 50,
                                        enemies[i].posY + enemies[i].frameHeight * 50,
                                        offsetX[step] * 80, offsetY[step] * 80);
                                spawnEnemyBullet(5, enemies[i].posX + enemies[i].frameWidth * 50,
                                        enemies[i].posY + enemies[i].frameHeight * 50,
                                        -offsetX[step] * 80, offsetY[step] * 80);
                            } else if (enemies[i].timer % 200 > 100 && enemies[i].timer % 200 < 170
                                    && enemies[i].timer % 4 == 0) {
                                spawnEnemyPattern(8, enemies[i].posX + enemies[i].frameWidth * 50,
                                        enemies[i].posY + enemies[i].frameHeight * 50);
                            }
                        }
                        enemies[i].timer++;
                        break;
                    // Type 8, the stage-1 boss, enters, then sways 2 px per tick. Every 100 ticks:
                    // during 0–19, every third tick, pattern-5 volleys from 20% and 80% of its
                    // width; at 35, 40 and 45, a row of eight pattern-10 shots; during 61–79,
                    // every third tick, aimed pattern-0 shots.
                    case 8:
                        if (enemies[i].timer < 10) {
                            enemies[i].posY += 500;
                        } else {
                            if (enemies[i].timer / 30 % 2 == 0) {
                                enemies[i].posX += 200;
                            } else {
                                enemies[i].posX -= 200;
                            }
                            if ((enemies[i].timer + 15) / 30 % 2 == 0) {
                                enemies[i].posY += 50;
                            } else {
                                enemies[i].posY -= 50;
                            }
                            if (enemies[i].timer % 100 < 20) {
                                if (enemies[i].timer % 3 == 0) {
                                    spawnEnemyPattern(5, enemies[i].posX + enemies[i].frameWidth * 20,
                                            enemies[i].posY + enemies[i].frameHeight * 50);
                                    spawnEnemyPattern(5, enemies[i].posX + enemies[i].frameWidth * 80,
                                            enemies[i].posY + enemies[i].frameHeight * 50);
                                }
                            } else if (enemies[i].timer % 100 > 30 && enemies[i].timer % 100 < 50) {
                                if (enemies[i].timer % 5 == 0) {
                                    // Shot k starts at x = posX + frameWidth·80·k/6 units, from
                                    // the left edge at k = 0 to about 93% of the width at k = 7.
                                    // It starts 450·|3 − k| units above 80% of the height, so the
                                    // row arches with k = 3 lowest.
                                    for (int k = 0; k < 8; k++) {
                                        spawnEnemyPattern(10, enemies[i].posX + enemies[i].frameWidth * 80 * k / 6,
                                                enemies[i].posY + enemies[i].frameHeight * 80 - Math.abs(3 - k) * 450);
                                    }
                                }
                            } else if (enemies[i].timer % 100 > 60 && enemies[i].timer % 100 < 80
                                    && enemies[i].timer % 3 == 0) {
                                // Over k = 0 and 1 this fires four aimed shots per firing tick,
                                // from about 0%, 13%, 80% and 93% of the width, 1350 or 900 units
                                // above 80% of the height.
                                for (int k = 0; k < 2; k++) {
                                    spawnEnemyPattern(0, enemies[i].posX + enemies[i].frameWidth * 80 * k / 6
                                            + enemies[i].frameWidth * 80,
                                            enemies[i].posY + enemies[i].frameHeight * 80 - Math.abs(3 - k) * 450);
                                    spawnEnemyPattern(0, enemies[i].posX + enemies[i].frameWidth * 80 * k / 6,
                                            enemies[i].posY + enemies[i].frameHeight * 80 - Math.abs(3 - k) * 450);
                                }
                            }
                        }
                        enemies[i].timer++;
                        break;
                    // Type 9, the stage-3 boss, repeats every 200 ticks. It fires pattern 5 every
                    // third tick during 0–9, mirrored pattern-8 pairs from both sides every third
                    // tick during 16–29, and an eight-way burst each tick during 56–64. During
                    // 101–179 it fires aimed pattern-9 pairs every third tick, one of them 20 px
                    // higher.
                    case 9:
                        if (enemies[i].timer < 15) {
                            enemies[i].posY += 500;
                        } else {
                            if (enemies[i].timer / 30 % 2 == 0) {
                                enemies[i].posX += 100;
                            } else {
                                enemies[i].posX -= 100;
                            }
                            if ((enemies[i].timer + 15) / 30 % 2 == 0) {
                                enemies[i].posY += 50;
                            } else {
                                enemies[i].posY -= 50;
                            }
                            if (enemies[i].timer % 200 < 10) {
                                if (enemies[i].timer % 3 == 0) {
                                    spawnEnemyPattern(5, enemies[i].posX + enemies[i].frameWidth * 50,
                                            enemies[i].posY + enemies[i].frameHeight * 50);
                                }
                            } else if (enemies[i].timer % 200 > 15 && enemies[i].timer % 200 < 30) {
                                if (enemies[i].timer % 3 == 0) {
                                    for (int k = 0; k < 2; k++) {
                                        spawnEnemyPattern(8, enemies[i].posX + enemies[i].frameWidth * 80 * k / 6,
                                                enemies[i].posY + enemies[i].frameHeight * 80 - Math.abs(3 - k) * 450);
                                        spawnEnemyPattern(8, enemies[i].posX + enemies[i].frameWidth * 100
                                                - enemies[i].frameWidth * 80 * k / 6,
                                                enemies[i].posY + enemies[i].frameHeight * 80 - Math.abs(3 - k) * 450);
                                    }
                                }
                            } else if (enemies[i].timer % 200 > 55 && enemies[i].timer % 200 < 65) {
                                // step runs from 0 to 8. At step 0 the burst fires straight up,
                                // down, left and right at 600 and along the four diagonals at
                                // (±600, ±600). As step grows, the straight shots tilt by 100 per
                                // step and the diagonals by 70, turning the burst.
                                int step = enemies[i].timer % 200 - 56;
                                int centerX = enemies[i].posX + enemies[i].frameWidth * 50;
                                int centerY = enemies[i].posY + enemies[i].frameHeight * 50;
                                spawnEnemyBullet(5, centerX, centerY, -step * 100, -600);
                                spawnEnemyBullet(5, centerX, centerY, step * 100, 600);
                                spawnEnemyBullet(5, centerX, centerY, -600, step * 100);
                                spawnEnemyBullet(5, centerX, centerY, 600, -step * 100);
                                spawnEnemyBullet(5, centerX, centerY, -600 - step * 70, -600 + step * 70);
                                spawnEnemyBullet(5, centerX, centerY, -600 + step * 70, 600 + step * 70);
                                spawnEnemyBullet(5, centerX, centerY, 600 - step * 70, -600 - step * 70);
                                spawnEnemyBullet(5, centerX, centerY, 600 + step * 70, 600 - step * 70);
                            } else if (enemies[i].timer % 200 > 100 && enemies[i].timer % 200 < 180
                                    && enemies[i].timer % 3 == 0) {
                                spawnEnemyPattern(9, enemies[i].posX + enemies[i].frameWidth * 50,
                                        enemies[i].posY + enemies[i].frameHeight * 50 - 2000);
                                spawnEnemyPattern(9, enemies[i].posX + enemies[i].frameWidth * 50,
                                        enemies[i].posY + enemies[i].frameHeight * 50);
                            }
                        }
                        enemies[i].timer++;
                        break;
                    // Type 10 enters at 2 px per tick for 10 ticks, then sways 1 px per tick every
                    // 60 ticks. It fires pattern 3 when random.nextInt() % 18 is 0, about one tick
                    // in 18, since the remainder can be negative.
                    case 10:
                        if (enemies[i].timer < 10) {
                            enemies[i].posY += 200;
                        } else if (enemies[i].timer / 60 % 2 == 0) {
                            enemies[i].posX += 100;
                        } else {
                            enemies[i].posX -= 100;
                        }
                        if (random.nextInt() % 18 == 0) {
                            spawnEnemyPattern(3, enemies[i].posX + enemies[i].frameWidth * 50,
                                    enemies[i].posY + enemies[i].frameHeight * 50);
                        }
                        enemies[i].column = (byte) (tickCount / 2 % 2);
                        enemies[i].timer++;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Fires one bullet of the given image in the first free slot, with a 50-tick timer and a frame
     * the full image width. Velocities are truncated to short, and with no free slot nothing is
     * fired.
     */
    protected void spawnEnemyBullet(int imageIdx, int posX, int posY, int velX, int velY) {
        for (int idx = 0; idx < enemyShots.length; idx++) {
            if (!enemyShots[idx].visible) {
                enemyShots[idx].init(imageIdx, posX, posY,
                        enemyShotImages[imageIdx].getWidth(),
                        enemyShotImages[imageIdx].getHeight(), 50);
                enemyShots[idx].velX = (short) velX;
                enemyShots[idx].velY = (short) velY;
                return;
            }
        }
    }

    /**
     * Fires a bullet pattern from an origin given in units. Aimed patterns use computeAimVelocity
     * toward the centre of the player's frame. Each shot takes the first free slot and is dropped
     * when none is free.
     */
    private void spawnEnemyPattern(int pattern, int originX, int originY) {
        switch (pattern) {
            case 0: {
                for (int idx = 0; idx < enemyShots.length; idx++) {
                    if (!enemyShots[idx].visible) {
                        int image = 0;
                        enemyShots[idx].init(image, originX, originY,
                                enemyShotImages[image].getWidth() / 3, enemyShotImages[image].getHeight(), 50);
                        // Aimed at the player's centre with speed scale 6, so the dominant axis
                        // moves 540 units per tick.
                        short[] velocity = computeAimVelocity(originX, originY,
                                player.posX + player.frameWidth * 50, player.posY + player.frameHeight * 50, 6);
                        enemyShots[idx].velX = velocity[0];
                        enemyShots[idx].velY = velocity[1];
                        break;
                    }
                }
                break;
            }
            // Three shots: one aimed at scale 6, and two at scale 5 pushed 300 units per tick to
            // the right and to the left.
            case 1: {
                for (int idx = 0; idx < enemyShots.length; idx++) {
                    if (!enemyShots[idx].visible) {
                        int image = 0;
                        enemyShots[idx].init(image, originX, originY,
                                enemyShotImages[image].getWidth() / 3, enemyShotImages[image].getHeight(), 50);
                        short[] velocity = computeAimVelocity(originX, originY,
                                player.posX + player.frameWidth * 50, player.posY + player.frameHeight * 50, 6);
                        enemyShots[idx].velX = velocity[0];
                        enemyShots[idx].velY = velocity[1];
                        break;
                    }
                }
                for (int idx = 0; idx < enemyShots.length; idx++) {
                    if (!enemyShots[idx].visible) {
                        int image = 0;
                        enemyShots[idx].init(image, originX, originY,
                                enemyShotImages[image].getWidth() / 3, enemyShotImages[image].getHeight(), 50);
                        short[] velocity = computeAimVelocity(originX, originY,
                                player.posX + player.frameWidth * 50, player.posY + player.frameHeight * 50, 5);
                        enemyShots[idx].velX = (short) (velocity[0] + 300);
                        enemyShots[idx].velY = velocity[1];
                        break;
                    }
                }
                for (int idx = 0; idx < enemyShots.length; idx++) {
                    if (!enemyShots[idx].visible) {
                        int image = 0;
                        enemyShots[idx].init(image, originX, originY,
                                enemyShotImages[image].getWidth() / 3, enemyShotImages[image].getHeight(), 50);
                        short[] velocity = computeAimVelocity(originX, originY,
                                player.posX + player.frameWidth * 50, player.posY + player.frameHeight * 50, 5);
                        enemyShots[idx].velX = (short) (velocity[0] - 300);
                        enemyShots[idx].velY = velocity[1];
                        break;
                    }
                }
                break;
            }
            case 2: {
                for (int idx = 0; idx < enemyShots.length; idx++) {
                    if (!enemyShots[idx].visible) {
                        int image = 1;
                        enemyShots[idx].init(image, originX, originY,
                                enemyShotImages[image].getWidth() / 2, enemyShotImages[image].getHeight(), 50);
                        // Image 1 with a half-width frame, falling straight down at 700.
                        enemyShots[idx].velY = 700;
                        break;
                    }
                }
                break;
            }
            case 3: {
                // From right of 80 px the spray goes left, otherwise right. velY is 0 to 190 in
                // steps of 10. The x speed is (r % 40 + 20)·10 for a signed r, which ranges from
                // −190 to 590 and is negated on the left branch.
                if (originX > 8000) {
                    for (int idx = 0; idx < enemyShots.length; idx++) {
                        if (!enemyShots[idx].visible) {
                            int image = 2;
                            enemyShots[idx].init(image, originX, originY,
                                    enemyShotImages[image].getWidth() / 2, enemyShotImages[image].getHeight(), 50);
                            enemyShots[idx].velY = (short) ((random.nextInt() >>> 1) % 20 * 10);
                            enemyShots[idx].velX = (short) (-(random.nextInt() % 40 + 20) * 10);
                            break;
                        }
                    }
                    break;
                }
                for (int idx = 0; idx < enemyShots.length; idx++) {
                    if (!enemyShots[idx].visible) {
                        int image = 2;
                        enemyShots[idx].init(image, originX, originY,
                                enemyShotImages[image].getWidth() / 2, enemyShotImages[image].getHeight(), 50);
                        enemyShots[idx].velY = (short) ((random.nextInt() >>> 1) % 20 * 10);
                        enemyShots[idx].velX = (short) ((random.nextInt() % 40 + 20) * 10);
                        break;
                    }
                }
                break;
            }
            case 4: {
                for (int idx = 0; idx < enemyShots.length; idx++) {
                    if (!enemyShots[idx].visible) {
                        int image = 3;
                        enemyShots[idx].init(image, originX, originY,
                                enemyShotImages[image].getWidth() / 3, enemyShotImages[image].getHeight(), 50);
                        short[] velocity = computeAimVelocity(originX, originY,
                                player.posX + player.frameWidth * 50, player.posY + player.frameHeight * 50, 6);
                        enemyShots[idx].velX = velocity[0];
                        enemyShots[idx].velY = velocity[1];
                        break;
                    }
                }
                break;
            }
            case 5: {
                // three shots; the search index carries over between them
                int idx = 0;
                // Image 4: one shot straight down at 800, and two shots 3 px to each side angled
                // outward at 300 per tick and falling at 700.
                int image = 4;
                for (; idx < enemyShots.length; idx++) {
                    if (!enemyShots[idx].visible) {
                        enemyShots[idx].init(image, originX, originY,
                                enemyShotImages[image].getWidth(), enemyShotImages[image].getHeight(), 50);
                        enemyShots[idx].velY = 800;
                        break;
                    }
                }
                for (; idx < enemyShots.length; idx++) {
                    if (!enemyShots[idx].visible) {
                        enemyShots[idx].init(image, originX - 300, originY,
                                enemyShotImages[image].getWidth(), enemyShotImages[image].getHeight(), 50);
                        enemyShots[idx].velY = 700;
                        enemyShots[idx].velX = -300;
                        break;
                    }
                }
                for (; idx < enemyShots.length; idx++) {
                    if (!enemyShots[idx].visible) {
                        enemyShots[idx].init(image, originX + 300, originY,
                                enemyShotImages[image].getWidth(), enemyShotImages[image].getHeight(), 50);
                        enemyShots[idx].velY = 700;
                        enemyShots[idx].velX = 300;
                        break;
                    }
                }
                break;
            }
            case 6: {
                for (int idx = 0; idx < enemyShots.length; idx++) {
                    if (!enemyShots[idx].visible) {
                        int image = 3;
                        enemyShots[idx].init(image, originX, originY,
                                enemyShotImages[image].getWidth(), enemyShotImages[image].getHeight(), 50);
                        // Dropped with a small downward speed; updateEnemyBullets adds 60 per tick
                        // for this image, so it falls faster.
                        enemyShots[idx].velY = 200;
                        break;
                    }
                }
                break;
            }
            case 7: {
                // Nine shots fanning out. For count 0 to 8, velX = (count − 4)²·80 with the sign
                // of count − 4, and velY = 800 − 100·|4 − count|. Count 0 gives (−1280, 400), 4
                // gives (0, 800) and 8 gives (1280, 400). Fewer shots go out if the pool runs
                // short.
                int count = 0;
                int idx = 0;
                while (true) {
                    if (idx >= enemyShots.length) {
                        break;
                    }
                    if (!enemyShots[idx].visible) {
                        int image = 0;
                        enemyShots[idx].init(image, originX, originY,
                                enemyShotImages[image].getWidth() / 3, enemyShotImages[image].getHeight(), 50);
                        if (count > 4) {
                            enemyShots[idx].velX = (short) ((count - 4) * (count - 4) * 80);
                        } else {
                            enemyShots[idx].velX = (short) (-(count - 4) * (count - 4) * 80);
                        }
                        enemyShots[idx].velY = (short) (800 - Math.abs(4 - count) * 100);
                        count++;
                    }
                    if (count == 9) {
                        break;
                    }
                    idx++;
                }
                break;
            }
            case 8: {
                for (int idx = 0; idx < enemyShots.length; idx++) {
                    if (!enemyShots[idx].visible) {
                        int image = 1;
                        enemyShots[idx].init(image, originX, originY,
                                enemyShotImages[image].getWidth(), enemyShotImages[image].getHeight(), 50);
                        short[] velocity = computeAimVelocity(originX, originY,
                                player.posX + player.frameWidth * 50, player.posY + player.frameHeight * 50, 6);
                        enemyShots[idx].velX = velocity[0];
                        enemyShots[idx].velY = velocity[1];
                        break;
                    }
                }
                break;
            }
            case 9: {
                for (int idx = 0; idx < enemyShots.length; idx++) {
                    if (!enemyShots[idx].visible) {
                        int image = 5;
                        enemyShots[idx].init(image, originX, originY,
                                enemyShotImages[image].getWidth(), enemyShotImages[image].getHeight(), 50);
                        short[] velocity = computeAimVelocity(originX, originY,
                                player.posX + player.frameWidth * 50, player.posY + player.frameHeight * 50, 6);
                        enemyShots[idx].velX = velocity[0];
                        enemyShots[idx].velY = velocity[1];
                        break;
                    }
                }
                break;
            }
            case 10: {
                for (int idx = 0; idx < enemyShots.length; idx++) {
                    if (!enemyShots[idx].visible) {
                        int image = 5;
                        enemyShots[idx].init(image, originX, originY,
                                enemyShotImages[image].getWidth(), enemyShotImages[image].getHeight(), 50);
                        // Random spray: r % 3 ranges from −2 to 2, so velX is −600, −200, 200, 600
                        // or 1000, and velY is 300, 500 or 700.
                        enemyShots[idx].velX = (short) (random.nextInt() % 3 * 400 + 200);
                        enemyShots[idx].velY = (short) (Math.abs(random.nextInt() % 3) * 200 + 300);
                        break;
                    }
                }
                break;
            }
            case 11: {
                for (int idx = 0; idx < enemyShots.length; idx++) {
                    if (!enemyShots[idx].visible) {
                        int image = 6;
                        enemyShots[idx].init(image, originX, originY,
                                enemyShotImages[image].getWidth(), enemyShotImages[image].getHeight(), 50);
                        // Image 6 gains 50 per tick of fall speed in updateEnemyBullets.
                        enemyShots[idx].velY = 500;
                        break;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Removes visible bullets past the screen edges, then moves each by its image index. Image 0
     * moves itself and animates three frames, images 1, 4 and 5 just update, and images 2, 3 and 6
     * gain downward speed each tick.
     */
    private void updateEnemyBullets() {
        for (int i = 0; i < enemyShots.length; i++) {
            if (enemyShots[i].visible) {
                // A bullet hidden here still goes through the move step below in this tick.
                if (enemyShots[i].posX + enemyShots[i].frameWidth * 100 < 0 || enemyShots[i].posX > scaledWidth
                        || enemyShots[i].posY + enemyShots[i].frameHeight < 0 || enemyShots[i].posY > scaledHeight) {
                    enemyShots[i].visible = false;
                }
                switch (enemyShots[i].index) {
                    case 0:
                        enemyShots[i].posX += enemyShots[i].velX;
                        enemyShots[i].posY += enemyShots[i].velY;
                        enemyShots[i].column = (byte) (tickCount % 3);
                        // Image-0 shots may go up to 30 pixels beyond the top and left edges; they
                        // are removed past the bottom or right edge.
                        if (enemyShots[i].posY <= scaledHeight && enemyShots[i].posX <= scaledWidth
                                && enemyShots[i].posX >= -3000 && enemyShots[i].posY >= -3000) {
                            break;
                        }
                        enemyShots[i].visible = false;
                        break;
                    case 1:
                        enemyShots[i].update();
                        if (enemyShots[i].posY > scaledHeight) {
                            enemyShots[i].visible = false;
                        }
                        break;
                    case 2:
                        enemyShots[i].column = (byte) (enemyShots[i].timer % 2);
                        // Leftward image-2 shots speed up leftward by 10 per tick, and all of them
                        // fall faster by 60.
                        if (enemyShots[i].velX < 0) {
                            enemyShots[i].velX -= 10;
                        }
                        enemyShots[i].velY += 60;
                        enemyShots[i].update();
                        if (enemyShots[i].posY > scaledHeight) {
                            enemyShots[i].visible = false;
                        }
                        break;
                    case 3:
                        enemyShots[i].velY += 60;
                        enemyShots[i].update();
                        if (enemyShots[i].posY > scaledHeight) {
                            enemyShots[i].visible = false;
                        }
                        break;
                    case 4:
                        enemyShots[i].update();
                        if (enemyShots[i].posY > scaledHeight) {
                            enemyShots[i].visible = false;
                        }
                        break;
                    case 5:
                        enemyShots[i].update();
                        if (enemyShots[i].posY > scaledHeight) {
                            enemyShots[i].visible = false;
                        }
                        break;
                    case 6:
                        enemyShots[i].velY += 50;
                        enemyShots[i].update();
                        if (enemyShots[i].posY > scaledHeight) {
                            enemyShots[i].visible = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Checks in this order: player shots against enemies, enemies against the player, enemy
     * bullets against the player, pick-ups, player death, then destroyed enemies. Kills from this
     * tick's hits are therefore handled in the same tick.
     */
    private void checkCollisions() {
        // player shots against enemies
        for (int i = 0; i < playerShots.length; i++) {
            if (playerShots[i].visible) {
                for (int j = 0; j < enemies.length; j++) {
                    if (enemies[j].visible) {
                        boolean hit;
                        // In both branches the enemy's hit box is its middle half, inset by a
                        // quarter of the frame on each side.
                        switch (enemies[j].index) {
                            case 7:
                            case 8:
                            case 9:
                                hit = rectsOverlap(playerShots[i].posX, playerShots[i].posY,
                                        playerShots[i].frameWidth, playerShots[i].frameHeight,
                                        enemies[j].posX + enemies[j].frameWidth * 25,
                                        enemies[j].posY + enemies[j].frameHeight * 25,
                                        enemies[j].frameWidth / 2, enemies[j].frameHeight / 2);
                                break;
                            default:
                                hit = rectsOverlap(playerShots[i].posX, playerShots[i].posY,
                                        playerShots[i].frameWidth, playerShots[i].frameHeight,
                                        enemies[j].posX + enemies[j].frameWidth * 25,
                                        enemies[j].posY + enemies[j].frameHeight * 25,
                                        enemies[j].frameWidth / 2, enemies[j].frameHeight / 2);
                                break;
                        }
                        if (hit) {
                            switch (playerShots[i].index) {
                                // Type-0 segments are not removed on a hit. They damage every
                                // enemy they overlap each tick, by 12, 13 or 14 at power 3, 6 or
                                // 9, and the continue statements move on to the next enemy.
                                case 0:
                                    spawnDetonation(2, (byte) 0, playerShots[i].posX, playerShots[i].posY);
                                    switch (powerLevel) {
                                        case 3:
                                            enemies[j].health -= 12;
                                            continue;
                                        case 6:
                                            enemies[j].health -= 13;
                                            continue;
                                        case 9:
                                            enemies[j].health -= 14;
                                            continue;
                                        default:
                                            continue;
                                    }
                                // Other shots are hidden on a hit. The enemy loop does not recheck
                                // visible, so the same shot is still tested against the remaining
                                // enemies in this pass.
                                case 1:
                                    enemies[j].health -= 30;
                                    playerShots[i].visible = false;
                                    spawnDetonation(2, (byte) 0, playerShots[i].posX, playerShots[i].posY);
                                    break;
                                case 2:
                                    enemies[j].health -= 80;
                                    playerShots[i].visible = false;
                                    spawnDetonation(2, (byte) 0, playerShots[i].posX, playerShots[i].posY);
                                    break;
                                case 5:
                                    enemies[j].health -= 60;
                                    playerShots[i].visible = false;
                                    spawnDetonation(2, (byte) 0, playerShots[i].posX, playerShots[i].posY);
                                    break;
                                case 6:
                                    enemies[j].health -= 120;
                                    playerShots[i].visible = false;
                                    spawnDetonation(2, (byte) 0, playerShots[i].posX, playerShots[i].posY);
                                    break;
                                case 8:
                                    enemies[j].health -= 160;
                                    if (playerShots[i].posY < 0) {
                                        playerShots[i].visible = false;
                                    }
                                    spawnDetonation(2, (byte) 0, playerShots[i].posX + 1800, playerShots[i].posY);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
        // enemies against the player
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].visible && player.visible) {
                switch (enemies[i].index) {
                    default:
                        // Contact uses a 17×20-pixel box starting 8 px into the player, tested
                        // against the enemy's middle third. Each overlapping tick costs 2 health
                        // and, while health stays above 2, shows a hit effect at the player.
                        if (rectsOverlap(player.posX + 800, player.posY, 17, 20,
                                enemies[i].posX + enemies[i].frameWidth * 100 / 3,
                                enemies[i].posY + enemies[i].frameHeight * 100 / 3,
                                enemies[i].frameWidth / 3, enemies[i].frameHeight / 3)) {
                            player.health -= 2;
                            if (player.health > 2) {
                                spawnSpecial(0, (byte) 0, player.posX, player.posY);
                            }
                        }
                        break;
                }
            }
        }
        // enemy bullets against the player
        for (int i = 0; i < enemyShots.length; i++) {
            // Bullets use a narrower 11×20 box starting 11 px into the player. A hit removes the
            // bullet and costs 1 health for images 0 to 2, 2 for image 3 and 3 for images 4 to 6.
            if (enemyShots[i].visible && player.visible
                    && rectsOverlap(player.posX + 1100, player.posY, 11, 20, enemyShots[i].posX,
                    enemyShots[i].posY, enemyShots[i].frameWidth, enemyShots[i].frameHeight)) {
                enemyShots[i].visible = false;
                spawnDetonation(2, (byte) 0, enemyShots[i].posX, enemyShots[i].posY);
                switch (enemyShots[i].index) {
                    case 0:
                        player.health--;
                        break;
                    case 1:
                        player.health--;
                        break;
                    case 2:
                        player.health--;
                        break;
                    case 3:
                        player.health -= 2;
                        break;
                    case 4:
                        player.health -= 3;
                        break;
                    case 5:
                        player.health -= 3;
                        break;
                    case 6:
                        player.health -= 3;
                        break;
                    default:
                        break;
                }
            }
        }
        // pick-ups
        for (int i = 0; i < pickups.length; i++) {
            // Pick-ups use a 21×20 box. Kind 0 adds 3 power while power is below 9 (3 → 6 → 9),
            // and kind 1 adds a bomb while there are fewer than 3.
            if (pickups[i].visible && player.visible
                    && rectsOverlap(player.posX + 800, player.posY, 21, 20, pickups[i].posX,
                    pickups[i].posY, pickups[i].frameWidth, pickups[i].frameHeight)) {
                pickups[i].visible = false;
                switch (pickups[i].column) {
                    case 0:
                        if (powerLevel < 9) {
                            powerLevel += 3;
                        }
                        break;
                    case 1:
                        if (player.bombCount < 3) {
                            player.bombCount++;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // At 0 health the player explodes once, since the visible test stops repeats. It loses a
        // life through respawnTimer and every shot is removed; updatePlayer re-creates it next
        // tick if lives remain.
        if (player.health <= 0) {
            player.health = 0;
            if (player.visible) {
                spawnSpecial(1, (byte) 0, player.posX - specialImages[1].getWidth() * 8 + 1000,
                        player.posY - specialImages[1].getHeight() * 8);
                player.column = 100;
                player.visible = false;
                player.respawnTimer--;
                player.firing = false;
                for (int i = 0; i < playerShots.length; i++) {
                    playerShots[i].visible = false;
                }
            }
        }
        // destroyed enemies
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].visible && enemies[i].health <= 0) {
                // A destroyed enemy drops a pick-up when a non-negative random value is divisible
                // by 4, about one time in four, with a random kind of 0 or 1.
                if ((random.nextInt() >>> 1) % 4 == 0) {
                    spawnPickup((random.nextInt() >>> 1) % 2, enemies[i].posX, enemies[i].posY);
                }
                enemies[i].visible = false;
                // Ordinary enemies get a small detonation centred on them; the bosses, types 7 to
                // 9, start the stage-end sequence in renderGame.
                if (enemies[i].index != 7 && enemies[i].index != 8 && enemies[i].index != 9) {
                    spawnDetonation(0, (byte) 0,
                            enemies[i].posX + enemies[i].frameWidth * 50 - detonateImages[0].getWidth() / 2 * 50,
                            enemies[i].posY + enemies[i].frameHeight * 50 - detonateImages[0].getHeight() / 8 * 50);
                } else {
                    // explosionTimer restarts at 0 for renderGame's burst schedule.
                    explosionActive = true;
                    explosionTimer = 0;
                    spawnDetonation(1, (byte) 0,
                            enemies[i].posX + enemies[i].frameWidth * 50 - detonateImages[1].getWidth() / 2 * 50,
                            enemies[i].posY + enemies[i].frameHeight * 50 - detonateImages[1].getHeight() / 6 * 50);
                }
            }
        }
    }

    // Loads the level map and images; level 1 loads the player set, level 2 also the game set
    private void loadLevel(int levelId) {
        try {
            // Drops every image reference, the menu's included, and runs System.gc before loading.
            // The arrays themselves must already exist, because their entries are nulled here.
            menuImage = null;
            arrowImage = null;
            titleImage = null;
            for (int i = 0; i < playerImages.length; i++) {
                playerImages[i] = null;
            }
            for (int i = 0; i < playerShotImages.length; i++) {
                playerShotImages[i] = null;
            }
            for (int i = 0; i < enemyImages.length; i++) {
                enemyImages[i] = null;
            }
            for (int i = 0; i < enemyShotImages.length; i++) {
                enemyShotImages[i] = null;
            }
            for (int i = 0; i < detonateImages.length; i++) {
                detonateImages[i] = null;
            }
            for (int i = 0; i < trumpImages.length; i++) {
                trumpImages[i] = null;
            }
            for (int i = 0; i < specialImages.length; i++) {
                specialImages[i] = null;
            }
            gunImage = null;
            TileMap.tileImage = null;
            gameIcon = null;
            lifeIcon = null;
            abilityImage = null;
            selectKImage = null;
            System.gc();
            // A resume (paused) keeps this stage's map and its scroll position. A hide during a
            // load also sets paused, so a missing map or the last stage's is still replaced.
            if (!paused || map == null || !map.mapName.equals("level" + stage)) {
                map = new TileMap("level" + stage + ".map");
                // Initial values for a map 100 rows tall with 16-unit tiles: scrollY = −100·16·10
                // + 2080 = −13920, row = 85 and scrollRow = 870.
                map.scrollY = -map.mapData[0].length * map.tileHeight * 10 + scaledHeight / 10;
                map.row = map.mapData[0].length - 15;
                map.scrollRow = Math.abs(map.scrollY / 16);
            }
            // Keeps tileIndex within the bounds of tileSet.
            if (map.tileIndex > map.tileSet.length - 1) {
                map.tileIndex = map.tileSet.length - 1;
            }
            graphics.setClip(0, 0, scaledWidth / 100, scaledHeight / 100);
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, scaledWidth / 100, scaledHeight / 100);
            graphics.setColor(16711680);
            int segmentW = 2;
            int barX = 40;
            int barY = 100;
            int barH = 10;
            int progress = 0;
            // Every load repeats the player set: 3 player images, 9 shot images, the ability strip
            // and the selection frame, which advance the bar 17 steps.
            if (levelId >= 1) {
                for (int i = 0; i < playerImages.length; i++) {
                    playerImages[i] = Image.createImage("/player" + i + ".png");
                    progress = updateLoadBar(progress, barX, barY, segmentW, barH);
                }
                for (int i = 0; i < playerShotImages.length; i++) {
                    playerShotImages[i] = Image.createImage("/playerShotImage" + i + ".png");
                    progress = updateLoadBar(progress, barX, barY, segmentW, barH);
                }
                progress = updateLoadBar(updateLoadBar(progress, barX, barY, segmentW, barH),
                        barX, barY, segmentW, barH);
                abilityImage = Image.createImage("/ability.png");
                progress = updateLoadBar(updateLoadBar(progress, barX, barY, segmentW, barH),
                        barX, barY, segmentW, barH);
                selectKImage = Image.createImage("/selectK.png");
                progress = updateLoadBar(progress, barX, barY, segmentW, barH);
                // A level-1 load ends at character select.
                if (levelId == 1) {
                    state = 10;
                }
            }
            // The game set adds 30 steps, for 47 in all, exactly the bar's 47 segments of 2
            // pixels. It loads 11 enemy, 7 enemy-shot, 3 detonation, 3 bomb and 2 special images,
            // then the gun, the stage's map image and the two HUD icons.
            if (levelId >= 2) {
                for (int i = 0; i < enemyImages.length; i++) {
                    enemyImages[i] = Image.createImage("/enemyImage" + i + ".png");
                    progress = updateLoadBar(progress, barX, barY, segmentW, barH);
                }
                for (int i = 0; i < enemyShotImages.length; i++) {
                    enemyShotImages[i] = Image.createImage("/enemyShotImage" + i + ".png");
                    progress = updateLoadBar(progress, barX, barY, segmentW, barH);
                }
                for (int i = 0; i < detonateImages.length; i++) {
                    detonateImages[i] = Image.createImage("/detonateImage" + i + ".png");
                    progress = updateLoadBar(progress, barX, barY, segmentW, barH);
                }
                for (int i = 0; i < trumpImages.length; i++) {
                    trumpImages[i] = Image.createImage("/trumpImage" + i + ".png");
                    progress = updateLoadBar(progress, barX, barY, segmentW, barH);
                }
                for (int i = 0; i < specialImages.length; i++) {
                    specialImages[i] = Image.createImage("/specialImage" + i + ".png");
                    progress = updateLoadBar(progress, barX, barY, segmentW, barH);
                }
                gunImage = Image.createImage("/gun.png");
                progress = updateLoadBar(progress, barX, barY, segmentW, barH);
                TileMap.tileImage = Image.createImage("/map" + stage + ".png");
                progress = updateLoadBar(progress, barX, barY, segmentW, barH);
                gameIcon = Image.createImage("/gameIcon.png");
                progress = updateLoadBar(progress, barX, barY, segmentW, barH);
                lifeIcon = Image.createImage("/gameIcon1.png");
                updateLoadBar(progress, barX, barY, segmentW, barH);
                // A resumed game goes back to play and clears paused; a fresh one goes through
                // state 5.
                if (paused) {
                    state = 3;
                    paused = false;
                } else {
                    state = 5;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // keyReleasedFlag is cleared on every exit, whether the load succeeded or failed.
        keyReleasedFlag = false;
    }

    /**
     * Draws one step of the loading bar and returns progress + 1, capped at 47. The screen is
     * cleared, the frame redrawn, and the fill clipped to next·segmentW pixels: 2 px per step and
     * 94 px when full. serviceRepaints shows each step while the loop thread is busy loading.
     */
    private int updateLoadBar(int progress, int barX, int barY, int segmentW, int barH) {
        int next = progress + 1;
        if (next >= 47) {
            next = 47;
        }
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(16776960);
        graphics.fillRect(barX - 1, barY - 1, 98, barH + 2);
        graphics.setColor(16711680);
        graphics.setClip(barX, barY, next * segmentW, barH);
        graphics.fillRect(barX, barY, segmentW * 47, barH);
        repaint();
        serviceRepaints();
        return next;
    }

    // ── Key event handlers ───────────────────────────────────
    protected void keyPressed(int keyCode) {
        // Runs on the event thread and only sets flags. The default table maps codes −1 to −4 to
        // up, down, left and right, and −5 or 53 ('5') to ok. It maps 50, 52, 54 and 56 ('2', '4',
        // '6', '8') to directions, −6 to back, −7 to menu, 35 ('#') to bomb, and 42 ('*') and 48
        // ('0') to their own flags.
        if (!altKeys) {
            switch (keyCode) {
                case -7:
                    menuPressed = true;
                    return;
                case -6:
                    backPressed = true;
                    return;
                case -5:
                case 53:
                    okPressed = true;
                    return;
                case -4:
                case 54:
                    RIGHT = true;
                    return;
                case -3:
                case 52:
                    LEFT = true;
                    return;
                case -2:
                case 56:
                    DOWN = true;
                    return;
                case -1:
                case 50:
                    UP = true;
                    return;
                case 35:
                    bombPressed = true;
                    return;
                case 42:
                    starPressed = true;
                    return;
                case 48:
                    key0Pressed = true;
                    return;
                default:
                    return;
            }
        } else {
            // The alternative table also accepts the positive forms of its codes. It uses −20/20
            // for ok, −21/21 for menu and −22/22 for back, and moves down, right, left and up to
            // −6, −5, −2 and −1.
            switch (keyCode) {
                case -22:
                case 22:
                    backPressed = true;
                    return;
                case -21:
                case 21:
                    menuPressed = true;
                    return;
                case -20:
                case 20:
                case 53:
                    okPressed = true;
                    return;
                case -6:
                case 6:
                case 56:
                    DOWN = true;
                    return;
                case -5:
                case 5:
                case 54:
                    RIGHT = true;
                    return;
                case -2:
                case 2:
                case 52:
                    LEFT = true;
                    return;
                case -1:
                case 1:
                case 50:
                    UP = true;
                    return;
                case 35:
                    bombPressed = true;
                    return;
                case 42:
                    starPressed = true;
                    return;
                case 48:
                    key0Pressed = true;
                    return;
                default:
                    return;
            }
        }
    }

    protected void keyReleased(int keyCode) {
        // Clears the flag set by the matching press. Only in the default table does releasing ok
        // or star also set keyReleasedFlag and clear fireLocked.
        if (!altKeys) {
            switch (keyCode) {
                case -7:
                    menuPressed = false;
                    return;
                case -6:
                    backPressed = false;
                    return;
                case -5:
                case 53:
                    okPressed = false;
                    keyReleasedFlag = true;
                    fireLocked = false;
                    return;
                case -4:
                case 54:
                    RIGHT = false;
                    return;
                case -3:
                case 52:
                    LEFT = false;
                    return;
                case -2:
                case 56:
                    DOWN = false;
                    return;
                case -1:
                case 50:
                    UP = false;
                    return;
                case 35:
                    bombPressed = false;
                    return;
                case 42:
                    starPressed = false;
                    keyReleasedFlag = true;
                    fireLocked = false;
                    return;
                case 48:
                    key0Pressed = false;
                    return;
                default:
                    return;
            }
        } else {
            switch (keyCode) {
                case -22:
                case 22:
                    backPressed = false;
                    return;
                case -21:
                case 21:
                    menuPressed = false;
                    return;
                case -20:
                case 20:
                case 53:
                    okPressed = false;
                    return;
                case -6:
                case 6:
                case 56:
                    DOWN = false;
                    return;
                case -5:
                case 5:
                case 54:
                    RIGHT = false;
                    return;
                case -2:
                case 2:
                case 52:
                    LEFT = false;
                    return;
                case -1:
                case 1:
                case 50:
                    UP = false;
                    return;
                case 35:
                    bombPressed = false;
                    return;
                case 42:
                    starPressed = false;
                    return;
                case 48:
                    key0Pressed = false;
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Only copies the back buffer; all drawing happens on the loop thread.
     */
    protected void paint(Graphics g) {
        g.drawImage(backBuffer, 0, 0, 0);
    }

    /**
     * Clears every key flag, so keys held when the app is hidden do not stay pressed. Once a game
     * has been started (resumeMode 1), hiding pauses it, and the music stops.
     */
    public void hideNotify() {
        UP = DOWN = LEFT = RIGHT = 
                okPressed = backPressed = menuPressed = key0Pressed = starPressed = //
                bombPressed = false;
        if (resumeMode == 1) {
            paused = true;
        } else if (resumeMode == 0) {
            paused = false;
        }
        // music stays null until the splash creates it; the catch covers that case and a failed
        // stop.
        try {
            music.stop();
        } catch (Exception ex) {
            System.out.println("music is err");
        }
    }

    /**
     * On return outside active play (not the first show, at the splash), music is marked as muted.
     */
    public void showNotify() {
        if (state != 3 && state != 0) {
            musicMuted = true;
        }
    }

    // ── Splash screen ─────────────────────────────────────────
    private void showSplash() {
        // Shows two splash images for about a second each, then starts the music; a missing image
        // leaves its variable null.
        Image splashLogo = null;
        Image splashBg = null;
        int delay = 0;
        try {
            splashLogo  = Image.createImage("/net.png");
            splashBg = Image.createImage("/sp.png");
        } catch (Exception ex) {
        }
        graphics.setColor(0xffffff);
        graphics.setClip(0, 0, scaledWidth / 100, scaledHeight / 100);
        graphics.fillRect(0, 0, scaledWidth / 100, scaledHeight / 100);
        // Anchor 3 is HCENTER|VCENTER, which centres the image on the screen.
        graphics.drawImage(splashLogo, scaledWidth / 200, scaledHeight/200, 3);
        repaint();
        // 21 sleeps of 50 ms, about 1.05 s.
        do {
            delay++;
            try {
                Thread.sleep(50);
            } catch (Exception ex) {
            }
        } while (delay <= 20);
        int fadeCount = 0;
        graphics.setClip(0, 0, scaledWidth / 100, scaledHeight / 100);
        graphics.fillRect(0, 0, scaledWidth / 100, scaledHeight / 100);
        graphics.drawImage(splashBg, scaledWidth / 200, scaledHeight/200 , 3);
        repaint();
        // 300 ms plus 51 sleeps of 20 ms, about 1.3 s in all.
        try {
            Thread.sleep(300);
        } catch (Exception ex) {
        }
        do {
            fadeCount++;
            try {
                Thread.sleep(20);
            } catch (Exception ex) {
            }
        } while (fadeCount <= 50);
        try {
            music = Manager.createPlayer(getClass().getResourceAsStream("/1.mid"), "audio/midi");
            // setLoopCount(−1) repeats the music indefinitely.
            music.setLoopCount(-1);
            music.start();
        } catch (Exception ex) {
            System.out.println("music2 is err");
        }
        System.gc();
    }

    // ── Game-over screen ──────────────────────────────────────
    private void showGameOver() {
        // Redraws every 100 ms until back is pressed, then returns to the menu; other keys are
        // ignored.
        while (true) {
            if (backPressed == true) {
                backPressed = false;
                state = 1;
                return;
            }
            graphics.setClip(0, 0, scaledWidth / 100, scaledHeight / 100);
            graphics.setColor(0);
            graphics.fillRect(0, 0, scaledWidth / 100, scaledHeight / 100);
            graphics.setColor(0);
            // The return label has a one-pixel shadow drawn first.
            graphics.drawString("\u8fd4\u56de", 2, scaledHeight / 100 - 22 + 1, 0);
            graphics.setColor(0xffffff);
            graphics.drawString("\u8fd4\u56de", 1, scaledHeight / 100 - 22, 0);
            graphics.drawString("\u6e38\u620f\u7ed3\u675f", scaledWidth/ 200 , scaledHeight/ 200, 17);
            repaint();
            try {
                Thread.sleep(100);
            } catch (Exception ex) {
            }
        }
    }

    // ── Title / menu screen ───────────────────────────────────
    private void showMenu() {
        // On the first menu the image arrays are still null, so the first loop throws and the
        // empty catch ends this block. On later visits it drops the game images.
        try {
            for (int i = 0; i < playerImages.length; i++) {
                playerImages[i] = null;
            }
            for (int i = 0; i < playerShotImages.length; i++) {
                playerShotImages[i] = null;
            }
            for (int i = 0; i < enemyImages.length; i++) {
                enemyImages[i] = null;
            }
            for (int i = 0; i < enemyShotImages.length; i++) {
                enemyShotImages[i] = null;
            }
            for (int i = 0; i < detonateImages.length; i++) {
                detonateImages[i] = null;
            }
            for (int i = 0; i < trumpImages.length; i++) {
                trumpImages[i] = null;
            }
            for (int i = 0; i < specialImages.length; i++) {
                specialImages[i] = null;
            }
            gunImage = null;
            TileMap.tileImage = null;
            gameIcon = null;
            lifeIcon = null;
            abilityImage = null;
            selectKImage = null;
        } catch (Exception ex) {
        }
        // Items: 0 continue, 1 new game, 2 controls, 3 about, 4 music on/off, 5 exit.
        int selectedItem = 0;
        int menuX = 52;
        int menuY = 160;
        int blinkCounter = 0;
        int lastSelected = 0;
        try {
            menuImage = Image.createImage("/menu.png");
            arrowImage = Image.createImage("/imgjt.png");
            titleImage = Image.createImage("/title.png");
        } catch (Exception ex) {
            System.out.println("menu pic is err");
        }
        boolean hasContinue; // continue option available?
        // Continue exists only while a game is paused. Otherwise the cursor starts on new game and
        // wraps over items 1 to 5.
        if (paused) {
            hasContinue = true;
        } else {
            hasContinue = false;
            selectedItem = 1;
        }
        while (true) {
            // UP or LEFT steps back and wins over DOWN or RIGHT, which step forward, and each
            // press is consumed. With continue available, forward from 5 wraps to 0 and back from
            // 0 wraps to 5.
            if (UP == false && LEFT == false) {
                if (DOWN == true || RIGHT == true) {
                    DOWN = false;
                    RIGHT = false;
                    selectedItem++;
                    if (hasContinue && selectedItem > 5) {
                        selectedItem = 0;
                    }
                    if (!hasContinue && selectedItem > 5) {
                        selectedItem = 1;
                    }
                }
            } else {
                UP = false;
                LEFT = false;
                selectedItem--;
                if ((hasContinue && selectedItem < 0) || (!hasContinue && selectedItem < 1)) {
                    selectedItem = 5;
                }
            }
            // Ok and back both choose the current item.
            if (okPressed || backPressed) {
                okPressed = false;
                backPressed = false;
                switch (selectedItem) {
                    // Continue keeps paused set, so state 2 skips the reset and loadLevel resumes
                    // play on the same map.
                    case 0:
                        state = 2;
                        break;
                    case 1:
                        // A new game starts with 20 lives, 0 bombs and stage 1. loadPhase 0 makes
                        // state 2 build fresh pools and then open character select.
                        resumeMode = 1;
                        levelStarted = false;
                        player = new PlayerSprite();
                        player.respawnTimer = 20;
                        stage = 1;
                        player.bombing = false;
                        player.bombTimer = 0;
                        player.bombCount = 0;
                        paused = false;
                        loadPhase = 0;
                        state = 2;
                        break;
                    case 2:
                        state = 9;
                        break;
                    case 3:
                        state = 8;
                        break;
                    case 4:
                        // Toggles the music and stays on the menu; this is the only item that does
                        // not leave it.
                        if (musicMuted) {
                            try {
                                music.start();
                            } catch (Exception ex) {
                                System.out.println("music4 is err");
                            }
                        } else {
                            try {
                                music.stop();
                            } catch (Exception ex) {
                                System.out.println("music5 is err");
                            }
                        }
                        musicMuted = !musicMuted;
                        break;
                    case 5:
                        try {
                            music.stop();
                        } catch (Exception ex) {
                        }
                        // Ends the loop and asks the midlet to shut down.
                        running = false;
                        midlet.destroyApp(false);
                        break;
                    default:
                        break;
                }
                // Leaving the menu drops its images and runs System.gc.
                if (selectedItem != 4) {
                    titleImage = null;
                    menuImage = null;
                    arrowImage = null;
                    System.gc();
                    return;
                }
            }
            graphics.setClip(0, 0, scaledWidth / 100, scaledHeight / 100);
            graphics.drawImage(titleImage, 0, 0, 0);
            graphics.setColor(0);
            graphics.setColor(0xffffff);
            // menuImage holds the labels as 13-pixel rows, and the clip window shows one row at
            // (62, 160). Item 1 shows row 0, item 2 row 1 and item 3 row 2. Item 4 shows row 3
            // with music on or row 4 when muted, item 5 row 5, and item 0 row 6.
            switch (selectedItem) {
                case 0:
                    if (hasContinue) {
                        graphics.setClip(menuX + 10, menuY, 53, 13);
                        graphics.drawImage(menuImage, menuX + 10, menuY - 78, 0);
                    }
                    break;
                case 1:
                    graphics.setClip(menuX + 10, menuY, 53, 13);
                    graphics.drawImage(menuImage, menuX + 10, menuY, 0);
                    break;
                case 2:
                    graphics.setClip(menuX + 10, menuY, 53, 13);
                    graphics.drawImage(menuImage, menuX + 10, menuY - 13, 0);
                    break;
                case 3:
                    graphics.setClip(menuX + 10, menuY, 53, 13);
                    graphics.drawImage(menuImage, menuX + 10, menuY - 26, 0);
                    break;
                case 4:
                    if (!musicMuted) {
                        graphics.setClip(menuX + 10, menuY, 53, 13);
                        graphics.drawImage(menuImage, menuX + 10, menuY - 39, 0);
                    } else {
                        graphics.setClip(menuX + 10, menuY, 53, 13);
                        graphics.drawImage(menuImage, menuX + 10, menuY - 52, 0);
                    }
                    break;
                case 5:
                    graphics.setClip(menuX + 10, menuY, 53, 13);
                    graphics.drawImage(menuImage, menuX + 10, menuY - 65, 0);
                    break;
                default:
                    break;
            }
            // The arrows blink two frames on and two off, each frame about 100 ms. The right arrow
            // is clipped to an 8-pixel window at x 117 with the image drawn at 109, which shows
            // its second 8-pixel frame.
            if ((blinkCounter / 2) % 2 != 0) {
                graphics.setClip(menuX, menuY, 8, 13);
                graphics.drawImage(arrowImage, menuX, menuY, 0);
                graphics.setClip(menuX + 65, menuY, 8, 13);
                graphics.drawImage(arrowImage, menuX + 65 - 8, menuY, 0);
            }
            repaint();
            try {
                Thread.sleep(100);
            } catch (Exception ex) {
            }
            blinkCounter++;
        }
    }

    // ── Utility helpers ───────────────────────────────────────

    private boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Positions are in units and sizes in pixels, scaled by 100 here. The tests are strict, so
        // touching edges do not count: a 10-pixel box at x 0 ends at 1000 and does not hit one
        // starting at 1000.
        if ((x1 + w1 * 100 > x2) && (x2 + w2 * 100 > x1)
                && (y1 + h1 * 100 > y2) && (y2 + h2 * 100 > y1)) {
            return true;
        }
        return false;
    }

    /**
     * Gives the dominant axis 90 units and the other axis its proportional share, then multiplies
     * both by speedScale; the target is first nudged by (14, 15) units. For example, dx 3000 and
     * dy 6000 give vy 90 and vx 3000·90/6000 = 45, so (270, 540) at scale 6. Each division uses
     * the larger difference as divisor, so it is never zero. Equal differences, including both
     * zero, give ±90 on both axes.
     */
    private short[] computeAimVelocity(int fromX, int fromY, int toX, int toY, int speedScale) {
        short[] velocity = new short[2];
        int magnitude = 90;
        toX += 14;
        toY += 15;
        int vx, vy;
        if (Math.abs(fromX - toX) > Math.abs(fromY - toY)) {
            if (toX < fromX) {
                vx = -magnitude;
            } else {
                vx = magnitude;
            }
            if (toY < fromY) {
                vy = -(Math.abs(fromY - toY) * magnitude / Math.abs(fromX - toX));
            } else {
                vy = Math.abs(fromY - toY) * magnitude / Math.abs(fromX - toX);
            }
        } else if (Math.abs(fromX - toX) < Math.abs(fromY - toY)) {
            if (toY < fromY) {
                vy = -magnitude;
            } else {
                vy = magnitude;
            }
            if (toX < fromX) {
                vx = -(Math.abs(fromX - toX) * magnitude / Math.abs(fromY - toY));
            } else {
                vx = Math.abs(fromX - toX) * magnitude / Math.abs(fromY - toY);
            }
        } else {
            if (toY < fromY) {
                vy = -magnitude;
            } else {
                vy = magnitude;
            }
            if (toX < fromX) {
                vx = -magnitude;
            } else {
                vx = magnitude;
            }
        }
        velocity[0] = (short) (vx * speedScale);
        velocity[1] = (short) (vy * speedScale);
        return velocity;
    }

    // Player sprite with lives, bomb and firing state
    private class PlayerSprite extends Sprite {
        /**
         * Remaining lives. Each death decrements it, and at 0 or below updatePlayer counts down to
         * game over. A new game from the menu starts it at 20.
         */
        protected byte respawnTimer;
        protected boolean spawned = true;
        protected boolean hurt;
        /**
         * Blocks new volleys of shot types 1 and 5; for type 0 it marks that a column is already
         * out.
         */
        protected boolean firing = false;
        protected boolean invincible = false;
        protected boolean bombing = false;
        /**
         * Ticks since the current bomb started, or 0 when there is none.
         */
        protected int bombTimer = 0;
        /**
         * A new game from the menu starts with none; pick-ups never raise the count above 3.
         */
        protected int bombCount = 3;
        protected int dying = 0;

        PlayerSprite() {
            // Passes the enclosing canvas to Sprite, as the pool sprites do.
            super(GameCanvas.this, null);
            spawned = true;
            hurt = false;
            column = 0;
        }
    }
}
