/*
 * Plays each job of the game from start to end in MicroEmulator through Phone. Each test first
 * boots or starts the MIDlet, or calls play, which also picks the first character and waits for
 * the player. It then drives the game with key events and checks the canvas's fields and drawn
 * pixels by reflection. The game runs on its own thread, so each check that follows a key either
 * comes after Phone.press's fixed hold and pause or polls with Phone.until or waitState, which
 * fail the test on timeout. Every test assigns phone first, so GameOnPhone can stop that game
 * afterwards.
 */
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** One test a job of the game, each played from the MIDlet's start through the phone's keys. */
public class JobsTest extends GameOnPhone {
    @Test
    public void startShowsBothSplashesThenTheMenuWithLoopingMusic() throws Exception {
        // boot rather than start, so that the screens shown before the menu can still be watched.
        phone = Phone.boot();
        Set<Integer> shown = new HashSet<>();
        // Samples one pixel every 5 ms for as long as the state is 0 and collects each colour
        // seen, so that a splash shown only briefly is still caught.
        while (phone.state() == 0) {
            shown.add(phone.pixel(88, 104));
            Thread.sleep(5);
        }
        // Both placeholder splash colours must have been drawn at that point before the state
        // changed.
        assertTrue(shown.contains(Phone.colour("net")));
        assertTrue(shown.contains(Phone.colour("sp")));
        phone.waitState(Phone.MENU, 5000);
        assertEquals(Phone.colour("title"), phone.pixel(5, 5));
        // In MMAPI, a loop count of -1 makes the player repeat without end.
        assertEquals(Player.STARTED, phone.musicState());
        assertTrue(phone.musicPlaying());
        assertEquals(-1, phone.num(phone.get("music"), "iLoopCount"));
    }

    @Test
    public void menuMovesWithTheArrowsAndChoosesWithOkOrTheLeftSoftKey() throws Exception {
        phone = Phone.start();
        // Down, down, up leaves the cursor on the second item, which OK opens as the controls
        // screen.
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.UP);
        phone.press(Phone.OK);
        phone.waitState(Phone.CONTROLS, 3000);
        Thread.sleep(600); // the screen reads no key for its first half second
        phone.press(Phone.LEFT_SOFT);
        phone.waitState(Phone.MENU, 3000);
        // The right arrow steps through the items like down. Two steps must reach the item that
        // down, down, OK opens in aboutScreenLeavesOnAnyKey, so the cursor is back on the first
        // item after the controls screen.
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.LEFT_SOFT);
        phone.waitState(Phone.ABOUT, 3000);
    }

    @Test
    public void newGameLoadsThenSelectsEitherCharacterWithAShotPreview() throws Exception {
        phone = Phone.start();
        // OK is held with keyPressed instead of press, so the loop below can watch the loading
        // screen (state 2) while it lasts. The bar counts as seen if pixel (40, 105) is pure red
        // in any sample.
        phone.display.keyPressed(Phone.OK);
        boolean bar = false;
        while (phone.state() != Phone.SELECT) {
            bar |= phone.state() == 2 && phone.pixel(40, 105) == 0xFF0000;
            Thread.sleep(2);
        }
        phone.display.keyReleased(Phone.OK);
        assertTrue("the loading bar", bar);
        phone.waitState(Phone.SELECT, 5000);
        // The first character's preview uses shot type 5.
        assertEquals(5, phone.num(phone.canvas, "shotType"));
        // shotsOfType needs at least one visible player shot, and all of them of type 5.
        Phone.until("a preview of shot 5", 3000, () -> shotsOfType(5));
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.num(phone.canvas, "selectedPlayer"));
        assertEquals(1, phone.num(phone.canvas, "shotType"));
        // For shot type 1, the preview shows sprites of index 2, which the message calls full
        // power.
        Phone.until("a preview of shot 1 at full power", 3000, () -> shotsOfType(2));
        phone.press(Phone.LEFT);
        assertEquals(0, phone.num(phone.canvas, "selectedPlayer"));
        // With two characters, left from 0 wraps round to 1.
        phone.press(Phone.LEFT);
        assertEquals(1, phone.num(phone.canvas, "selectedPlayer"));
        phone.press(Phone.OK);
        phone.waitState(Phone.PLAYING, 5000);
        assertEquals(1, phone.num(phone.canvas, "weaponIndex"));
        assertEquals(3, phone.num(phone.canvas, "powerLevel"));
        // mapData's first index is the column, as RulesTest checks, so the stage map is 11 columns
        // wide.
        assertEquals(11, ((byte[][]) Phone.get(phone.get("map"), "mapData")).length);
        assertEquals(20, phone.num(phone.get("player"), "respawnTimer")); // the menu's new player
        assertEquals(0, phone.num(phone.get("player"), "bombCount"));
    }

    /**
     * True only when at least one player shot is visible and all of them have the index. An empty
     * pool or a mix, such as shots 5 and 6, gives false, so Phone.until keeps polling.
     */
    private boolean shotsOfType(int type) throws Exception {
        List<Object> shots = phone.visible("playerShots");
        for (Object shot : shots) {
            if (phone.num(shot, "index") != type) {
                return false;
            }
        }
        return !shots.isEmpty();
    }

    @Test
    public void playMovesFiresMeetsMapEnemiesAndShowsHealthOnTheHud() throws Exception {
        phone = Phone.play();
        Object player = phone.get("player");
        // Puts three bombs in stock, since a new player starts with none.
        Phone.set(player, "bombCount", 3);
        int x = phone.num(player, "posX");
        phone.press(Phone.LEFT);
        assertTrue(phone.num(player, "posX") < x);
        x = phone.num(player, "posX");
        // The keypad digit '6' moves right like the right arrow.
        phone.press('6');
        assertTrue(phone.num(player, "posX") > x);
        // No key is held while this waits, and both a main shot (index 5) and a side shot (index
        // 6) must be visible at once.
        Phone.until("main and side shots", 3000, () -> hasIndex("playerShots", 5) && hasIndex("playerShots", 6));
        Object enemy = Phone.until("an enemy from the map", 10000, () -> first("enemies"));
        assertEquals(0, phone.num(enemy, "index"));
        // The enemy keeps moving, so each poll moves it back onto the player until contact has
        // taken health below 100.
        Phone.until("contact to cost health", 3000, () -> {
            Phone.set(enemy, "posX", phone.num(player, "posX"));
            Phone.set(enemy, "posY", phone.num(player, "posY"));
            return phone.num(player, "health") < 100;
        });
        phone.press(Phone.RIGHT_SOFT); // pause, so that the last frame stays
        Thread.sleep(200);
        // The health bar starts at x 21 and adds 7 pixels per 10 health, with integer division.
        // For example, health 95 gives 21 + 665 / 10 = 87, so pixel 86 is red and pixel 87 shows
        // the unfilled colour.
        int bar = 21 + 7 * phone.num(player, "health") / 10;
        assertEquals(0xFF0000, phone.pixel(bar - 1, 9));
        assertEquals(10775660, phone.pixel(bar, 9));
        assertEquals(Phone.colour("gameIcon1"), phone.pixel(147, 7));
    }

    /**
     * True if any visible sprite of the pool has the index, whatever the others are.
     */
    private boolean hasIndex(String pool, int index) throws Exception {
        for (Object sprite : phone.visible(pool)) {
            if (phone.num(sprite, "index") == index) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first visible sprite in the pool's array order. It gives null while none is visible, so
     * Phone.until keeps polling.
     */
    private Object first(String pool) throws Exception {
        List<Object> on = phone.visible(pool);
        return on.isEmpty() ? null : on.get(0);
    }

    @Test
    public void bombFlashesHurtsEveryEnemyAndClearsBulletsOnlyWhileInStock() throws Exception {
        phone = Phone.play();
        Object player = phone.get("player");
        Phone.set(player, "bombCount", 3);
        Object enemy = Phone.until("an enemy from the map", 10000, () -> first("enemies"));
        // High health lets the enemy survive the bomb so its damage can be measured, and no
        // vertical speed keeps it in place.
        Phone.set(enemy, "health", 5000);
        Phone.set(enemy, "velY", 0);
        // Calls the canvas's own method to put an enemy shot of index 4 on screen, and the next
        // line checks that it is visible.
        phone.call("spawnEnemyBullet", 4, 8000, 5000, 0, 0);
        assertTrue(hasIndex("enemyShots", 4));
        // POUND is key code 35, the '#' character. It is held down until the flash is seen.
        phone.display.keyPressed(Phone.POUND);
        Phone.until("the flash", 2000, () -> phone.pixel(100, 150) == 0xFFFFFF);
        phone.display.keyReleased(Phone.POUND);
        Phone.until("the bomb to end", 3000, () -> !phone.is(player, "bombing"));
        assertEquals(2, phone.num(player, "bombCount"));
        // The bomb must have hurt the enemy by at least 3 × 600, bringing it to 3200 or less.
        assertTrue(phone.num(enemy, "health") <= 5000 - 3 * 600);
        assertFalse(hasIndex("enemyShots", 4));

        // With an empty stock, '#' held through 60 polls of 5 ms must never start a bomb, and the
        // count must not go below 0.
        Phone.set(player, "bombCount", 0);
        phone.display.keyPressed(Phone.POUND);
        for (int i = 0; i < 60; i++) {
            assertFalse(phone.is(player, "bombing"));
            Thread.sleep(5);
        }
        phone.display.keyReleased(Phone.POUND);
        assertEquals(0, phone.num(player, "bombCount"));
    }

    @Test
    public void destroyedEnemiesDropPowerAndBombsUpToTheirCaps() throws Exception {
        phone = Phone.play();
        Object player = phone.get("player");
        // Bombs start at 3, so the bomb pickup later must leave the count at 3.
        Phone.set(player, "bombCount", 3);
        // Polls until at least two enemies are visible and returns the list from that moment.
        List<Object> two = Phone.until("two enemies", 10000,
                () -> phone.visible("enemies").size() >= 2 ? phone.visible("enemies") : null);
        // Parks the second enemy at the top without vertical speed, so it is still there when the
        // first drop has been taken.
        Phone.set(two.get(1), "posY", 0);
        Phone.set(two.get(1), "velY", 0);
        // After the swap, every nextInt() on the canvas's Random returns 0, so the game's draws no
        // longer vary.
        Phone.set(phone.canvas, "random", drawing(0, 0)); // a drop, of power
        destroyOnPlayer(two.get(0));
        // Play starts with power 3 for the first character, so a single power pickup must bring it
        // to 6.
        Phone.until("power to rise by 3", 2000, () -> phone.num(phone.canvas, "powerLevel") == 6);
        // nextInt() now returns 0, 2, 0, 2 and so on.
        Phone.set(phone.canvas, "random", drawing(0, 2)); // a drop, of a bomb
        destroyOnPlayer(two.get(1));
        Object drop = Phone.until("a bomb drop", 2000, () -> first("pickups"));
        assertEquals(1, phone.num(drop, "column"));
        Phone.until("the drop to be picked up", 2000, () -> !phone.is(drop, "visible"));
        // The drop must have been picked up above 20800, the lowest player position plus height
        // used in RulesTest's screen bounds.
        assertTrue(phone.num(drop, "posY") < 20800);
        // Already at 3, so picking up the bomb leaves the count unchanged.
        assertEquals(3, phone.num(player, "bombCount"));
    }

    /** A Random whose nextInt() gives the values in turn, again and again. */
    private static Random drawing(final int... values) {
        // Only nextInt() is overridden; the other Random methods keep their normal output. next++
        // modulo the length cycles through the values, so (0, 2) gives 0, 2, 0, 2.
        return new Random() {
            private int next;

            @Override
            public int nextInt() {
                return values[next++ % values.length];
            }
        };
    }

    /**
     * Kills the enemy on top of the player, so any drop appears where the player can take it at
     * once. It returns only once the enemy is no longer visible.
     */
    private void destroyOnPlayer(Object enemy) throws Exception {
        Object player = phone.get("player");
        Phone.set(enemy, "posX", phone.num(player, "posX"));
        Phone.set(enemy, "posY", phone.num(player, "posY"));
        Phone.set(enemy, "health", 0);
        Phone.until("the enemy to be destroyed", 2000, () -> !phone.is(enemy, "visible"));
    }

    @Test
    public void rightSoftKeyPausesAndResumesAndTheMenuContinuesTheGame() throws Exception {
        phone = Phone.play();
        Object player = phone.get("player");
        phone.press(Phone.RIGHT_SOFT);
        assertTrue(phone.is(phone.canvas, "paused"));
        // While paused, tickCount must not move for 300 ms, and pixel (2, 100) must be black.
        int ticks = phone.num(phone.canvas, "tickCount");
        Thread.sleep(300);
        assertEquals(ticks, phone.num(phone.canvas, "tickCount"));
        assertEquals(0, phone.pixel(2, 100));
        phone.press(Phone.RIGHT_SOFT);
        assertFalse(phone.is(phone.canvas, "paused"));
        // press's 500 ms of hold and pause is enough for at least one tick after resuming.
        assertTrue(phone.num(phone.canvas, "tickCount") > ticks);
        // The left soft key during play opens the menu and leaves the game paused.
        phone.press(Phone.LEFT_SOFT);
        phone.waitState(Phone.MENU, 3000);
        assertTrue(phone.is(phone.canvas, "paused"));
        Object map = phone.get("map");
        phone.press(Phone.OK); // "continue" is the first choice while paused
        phone.waitState(Phone.PLAYING, 5000);
        assertFalse(phone.is(phone.canvas, "paused"));
        // Continuing keeps the same player and map objects rather than building new ones.
        assertSame(player, phone.get("player"));
        assertSame(map, phone.get("map"));
    }

    @Test
    public void bossDeathExplodesClearsTheStageAndStageThreeEndsTheGame() throws Exception {
        phone = Phone.play();
        Object map = phone.get("map");
        Phone.set(map, "scrollY", -200); // skip the scroll to the map's last row
        // Type 8 is the first stage's boss.
        Object boss = Phone.until("the stage 1 boss", 5000, () -> enemyOfType(8));
        Phone.set(boss, "health", 0);
        // A visible detonation of index 1 is the boss's explosion.
        Object blast = Phone.until("the boss's explosion", 2000, () -> {
            for (Object d : phone.visible("detonations")) {
                if (phone.num(d, "index") == 1) {
                    return d;
                }
            }
            return null;
        });
        // The offset is fixed. With the boss at posX 1000, the blast must be at 1000 + 3200 - 800
        // = 3400, and in Y the offset is 2400 - 100 = 2300.
        assertEquals(phone.num(boss, "posX") + 64 * 50 - 16 * 50, phone.num(blast, "posX"));
        assertEquals(phone.num(boss, "posY") + 48 * 50 - 2 * 50, phone.num(blast, "posY"));
        phone.waitState(Phone.STAGE_CLEAR, 10000);
        phone.press(Phone.OK);
        phone.waitState(Phone.PLAYING, 5000);
        assertEquals(2, phone.num(phone.canvas, "stage"));
        // Stage 2 loads a new map object.
        assertNotSame(map, phone.get("map"));

        // Jumps straight to stage 3, where the boss is type 9, to reach the final clear.
        Phone.set(phone.canvas, "stage", 3);
        Phone.set(phone.get("map"), "scrollY", -200);
        Phone.set(Phone.until("the stage 3 boss", 5000, () -> enemyOfType(9)), "health", 0);
        phone.waitState(Phone.ALL_CLEAR, 10000);
        phone.press(Phone.OK);
        phone.waitState(Phone.MENU, 3000);
        // Going back to the menu after the game is won resets the stage to 1.
        assertEquals(1, phone.num(phone.canvas, "stage"));
    }

    /**
     * The first visible enemy whose index is exactly type, or null so that Phone.until keeps
     * polling.
     */
    private Object enemyOfType(int type) throws Exception {
        for (Object enemy : phone.visible("enemies")) {
            if (phone.num(enemy, "index") == type) {
                return enemy;
            }
        }
        return null;
    }

    @Test
    public void noHealthDestroysThePlayerThenGameOverLeavesOnTheLeftSoftKey() throws Exception {
        phone = Phone.play();
        Object player = phone.get("player");
        Phone.set(player, "health", 0);
        // respawnTimer is 20 for a new player. Reading 19 here is taken as one life lost, and
        // setting it to 1 below makes the next death the last.
        Phone.until("a death to cost a life", 2000, () -> phone.num(player, "respawnTimer") == 19);
        Phone.until("a respawn while lives are left", 2000, () -> phone.is(player, "visible"));
        Phone.set(player, "respawnTimer", 1);
        Phone.set(player, "health", 0);
        Phone.until("the last life to be lost", 2000, () -> !phone.is(player, "visible"));
        phone.waitState(Phone.GAME_OVER, 10000);
        // OK must not leave the game-over screen; only the left soft key does.
        phone.press(Phone.OK);
        assertEquals(Phone.GAME_OVER, phone.state());
        phone.press(Phone.LEFT_SOFT);
        phone.waitState(Phone.MENU, 3000);
        // Unlike reaching the menu with the left soft key during play, the menu after game over is
        // not paused.
        assertFalse(phone.is(phone.canvas, "paused"));
    }

    @Test
    public void controlsScreenStaysUntilBackOrTheMenuKey() throws Exception {
        phone = Phone.start();
        phone.press(Phone.DOWN);
        phone.press(Phone.OK);
        phone.waitState(Phone.CONTROLS, 3000);
        // Waits past the half second during which the screen reads no keys.
        Thread.sleep(600);
        // Neither OK nor an arrow may leave the controls screen.
        phone.press(Phone.OK);
        phone.press(Phone.UP);
        assertEquals(Phone.CONTROLS, phone.state());
        phone.press(Phone.RIGHT_SOFT);
        phone.waitState(Phone.MENU, 3000);
    }

    @Test
    public void aboutScreenLeavesOnAnyKey() throws Exception {
        phone = Phone.start();
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.OK);
        phone.waitState(Phone.ABOUT, 3000);
        Thread.sleep(600);
        // Any key leaves, even an arrow.
        phone.press(Phone.LEFT);
        phone.waitState(Phone.MENU, 3000);
    }

    @Test
    public void musicItemStopsAndStartsTheMidiPlayer() throws Exception {
        phone = Phone.start();
        // Up twice from the first item wraps to the music item, as RulesTest checks.
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.OK);
        // Stopping an MMAPI player that was started takes it back to PREFETCHED, and the MIDI
        // sequencer must really stop too.
        assertEquals(Player.PREFETCHED, phone.musicState());
        assertFalse(phone.musicPlaying());
        phone.press(Phone.OK);
        assertEquals(Player.STARTED, phone.musicState());
        assertTrue(phone.musicPlaying());
        assertEquals(Phone.MENU, phone.state());
    }

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        phone = Phone.start();
        // The player is fetched before exit so that its state can still be checked afterwards.
        Object music = phone.get("music");
        // Up once from the first item wraps to exit.
        phone.press(Phone.UP);
        phone.press(Phone.OK);
        Phone.until("the MIDlet to be destroyed", 3000, () -> MIDletBridge.getMIDletContext(phone.midlet) == null);
        // The game loop's flag must be off and the music player closed.
        assertFalse(phone.is(phone.canvas, "running"));
        assertEquals(Player.CLOSED, ((Player) music).getState());
    }

    @Test
    public void hidingThePhoneClearsKeysStopsMusicAndReturnsPaused() throws Exception {
        phone = Phone.play();
        // LEFT is pressed without release so that the canvas still thinks it is held when the
        // screen changes.
        phone.display.keyPressed(Phone.LEFT);
        Phone.until("left held", 1000, () -> phone.is(phone.canvas, "LEFT"));
        // Making a Form current hides the canvas, as an incoming call would.
        phone.display.setCurrent(new Form("call"));
        // The canvas's key flag must be cleared even though LEFT was never released.
        Phone.until("keys cleared", 2000, () -> !phone.is(phone.canvas, "LEFT"));
        Phone.until("music stopped", 2000, () -> phone.musicState() == Player.PREFETCHED);
        assertFalse(phone.musicPlaying());
        // LEFT is released before the canvas comes back, so no key is held on return.
        phone.display.keyReleased(Phone.LEFT);
        phone.display.setCurrent(phone.canvas);
        Thread.sleep(300);
        // The game returns paused, with tickCount frozen, until the right soft key resumes it and
        // restarts the music.
        assertTrue(phone.is(phone.canvas, "paused"));
        int ticks = phone.num(phone.canvas, "tickCount");
        Thread.sleep(300);
        assertEquals(ticks, phone.num(phone.canvas, "tickCount"));
        phone.press(Phone.RIGHT_SOFT);
        assertFalse(phone.is(phone.canvas, "paused"));
        assertTrue(phone.num(phone.canvas, "tickCount") > ticks);
        assertEquals(Player.STARTED, phone.musicState());
        assertTrue(phone.musicPlaying());
    }
}
