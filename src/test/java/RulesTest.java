/*
 * Checks the lower-level rules the job tests rely on: the map file format, enemy spawning from map
 * codes, when the boss appears, shot aiming, menu wrapping and the screen bounds. TileMap is built
 * straight from a file written to the root of the test class path. The other tests run the game
 * through Phone and change map cells, the scroll or the player's position by reflection, or call
 * computeAimVelocity directly.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** The rules that the jobs rest on: the map format, spawning, aiming, the menu and the screen. */
public class RulesTest extends GameOnPhone {
    @Test
    public void tileMapReadsSizesOver127AndKeepsItsTwoLayersApart() throws Exception {
        // 200 and 130 are both above 127, so (byte) stores them as -56 and -126, and the map must
        // read its sizes unsigned.
        int columns = 200;
        int rows = 130;
        byte[] data = new byte[4 + columns * rows * 2];
        data[0] = (byte) columns;
        data[1] = (byte) rows;
        // After a 4-byte header, each cell takes two bytes, a tile and then a thing, with cells
        // counted row by row: cell = row × columns + column.
        for (int cell = 0; cell < columns * rows; cell++) {
            data[4 + 2 * cell] = (byte) (cell % 100);
            data[5 + 2 * cell] = (byte) (100 + cell % 7);
        }
        // The file is written where the test classes load from, so the map finds it by name, and
        // it is deleted even if the constructor throws.
        File file = new File(new File(RulesTest.class.getResource("/").toURI()), "wide.map");
        TileMap map;
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        try {
            map = new TileMap("wide.map");
        } finally {
            file.delete();
        }
        assertEquals("wide", map.mapName);
        assertEquals(columns, map.mapColumns);
        assertEquals(rows, map.mapRows);
        assertEquals(columns, map.mapData.length);
        assertEquals(rows, map.mapData[0].length);
        int last = columns * rows - 1;
        assertEquals(1, map.mapData[1][0]);
        assertEquals(101, map.things[1][0]);
        // The last cell, 25999, gives tile 99 and thing 100 + 1 = 101.
        assertEquals(last % 100, map.mapData[columns - 1][rows - 1]);
        assertEquals(100 + last % 7, map.things[columns - 1][rows - 1]);
        // Cell (3, 1) is number 203, so its tile is 3.
        assertEquals((columns + 3) % 100, map.mapData[3][1]);
    }

    @Test
    public void mapCodes59To65PlaceEnemyTypes0To6WhichFireTheirPatterns() throws Exception {
        phone = Phone.play();
        Object map = phone.get("map");
        byte[][] cells = (byte[][]) Phone.get(map, "mapData");
        // Edits the row the map places next, so the codes take effect when it scrolls in.
        int row = phone.num(map, "row");
        // Codes 58 and 66 lie just outside the enemy range and must spawn nothing.
        cells[2][row] = 58;
        cells[3][row] = 66;
        for (int code = 59; code <= 65; code++) {
            // Codes 59 to 65 go into columns 4 to 10, the last column of an 11-wide map.
            cells[code - 55][row] = (byte) code;
        }
        Set<Integer> types = Phone.until("the row's enemies", 10000, () -> {
            Set<Integer> on = new TreeSet<>();
            for (Object enemy : phone.visible("enemies")) {
                on.add(phone.num(enemy, "index"));
            }
            return on.size() >= 7 ? on : null;
        });
        assertEquals(new TreeSet<>(Arrays.asList(0, 1, 2, 3, 4, 5, 6)), types);
        // Exactly seven visible enemies shows that the codes 58 and 66 added none.
        assertEquals(7, phone.visible("enemies").size());
        // type 1 drops image-3 shots, type 2 and the turret aim image-0 shots, type 3 image-6 ones
        Phone.until("the enemies' bullet patterns", 10000, () -> {
            Set<Integer> shots = new TreeSet<>();
            for (Object shot : phone.visible("enemyShots")) {
                shots.add(phone.num(shot, "index"));
            }
            return shots.containsAll(Arrays.asList(0, 3, 6));
        });
    }

    @Test
    public void bossComesOnlyOnceTheMapIsUsedUp() throws Exception {
        phone = Phone.play();
        Object map = phone.get("map");
        Phone.set(map, "scrollY", -400); // skip the scroll to two rows before the map's end
        // row counts down as rows are placed. There must be no boss while row 1 is still ahead,
        // and it may come only after row 0 leaves row at -1.
        Phone.until("row 1 next", 5000, () -> phone.num(map, "row") == 1);
        assertNull(boss());
        Phone.until("row 0 placed", 5000, () -> phone.num(map, "row") == -1);
        Object boss = Phone.until("the boss", 5000, this::boss);
        assertEquals(0, phone.num(map, "scrollRow"));
        // Half a second later, the same boss must still be the only enemy of index 7 or more.
        Thread.sleep(500);
        int bosses = 0;
        for (Object enemy : phone.visible("enemies")) {
            bosses += phone.num(enemy, "index") >= 7 ? 1 : 0;
        }
        assertEquals(1, bosses);
        assertSame(boss, boss());
    }

    /**
     * Indexes 7 and up count as bosses; the stages use 8 and 9.
     */
    private Object boss() throws Exception {
        for (Object enemy : phone.visible("enemies")) {
            if (phone.num(enemy, "index") >= 7) {
                return enemy;
            }
        }
        return null;
    }

    @Test
    public void aimVelocityGivesTheLongerAxisTheFullSpeed() throws Exception {
        phone = Phone.start();
        // the aim point is shifted 14 right and 15 down, so these targets are 4000 x 2000 etc.
        assertArrayEquals(new short[] {540, 270}, aim(0, 0, 4000 - 14, 2000 - 15, 6));
        // Full speed is 90 per unit of scale, 540 for 6 and 450 for 5. The shorter axis gets about
        // its share: 1000 / 4000 of 450 would be 112.5, and the method gives 110.
        assertArrayEquals(new short[] {-110, -450}, aim(0, 0, -1000 - 14, -4000 - 15, 5));
        assertArrayEquals(new short[] {-540, 540}, aim(0, 0, -2000 - 14, 2000 - 15, 6));
        // A target that lands on the start after the shift gives full speed on both axes.
        assertArrayEquals(new short[] {540, 540}, aim(7, 7, 7 - 14, 7 - 15, 6));
    }

    /**
     * The canvas method is matched by name and argument count only, and the ints are boxed.
     */
    private short[] aim(int fromX, int fromY, int toX, int toY, int scale) throws Exception {
        return (short[]) phone.call("computeAimVelocity", fromX, fromY, toX, toY, scale);
    }

    @Test
    public void menuWrapsOverItsItemsWithAndWithoutContinue() throws Exception {
        phone = Phone.start();
        // The starting mute state is read first, so that the toggle can be checked either way.
        boolean muted = phone.is(phone.canvas, "musicMuted");
        phone.press(Phone.UP); // new game wraps to exit
        phone.press(Phone.UP);
        phone.press(Phone.OK);
        assertEquals(!muted, phone.is(phone.canvas, "musicMuted"));
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN); // exit wraps to new game
        phone.press(Phone.OK);
        phone.waitState(Phone.SELECT, 5000);
        phone.press(Phone.OK);
        phone.waitState(Phone.PLAYING, 5000);
        Object player = phone.get("player");
        phone.press(Phone.LEFT_SOFT);
        phone.waitState(Phone.MENU, 3000);
        // With a game paused, continue is an extra first item, and the wrap covers it too.
        phone.press(Phone.UP); // continue wraps to exit
        phone.press(Phone.DOWN); // exit wraps to continue
        phone.press(Phone.OK);
        phone.waitState(Phone.PLAYING, 5000);
        assertSame(player, phone.get("player"));
    }

    @Test
    public void playerIsKeptInsideTheScreen() throws Exception {
        phone = Phone.play();
        Object player = phone.get("player");
        Phone.set(player, "posX", 300);
        Phone.set(player, "posY", 300);
        // From 300 units, half a second of moving up and left must stop at exactly 0 on both axes.
        phone.hold(500, Phone.LEFT, Phone.UP);
        Thread.sleep(200);
        assertEquals(0, phone.num(player, "posX"));
        assertEquals(0, phone.num(player, "posY"));
        Phone.set(player, "posX", 14000);
        Phone.set(player, "posY", 18000);
        phone.hold(500, Phone.RIGHT, Phone.DOWN);
        Thread.sleep(200);
        // The right limit is 17600 minus 32 × 100, which is 14400, and the bottom limit is 20800
        // minus 24 × 100, which is 18400.
        assertEquals(17600 - 32 * 100, phone.num(player, "posX"));
        assertEquals(20800 - 24 * 100, phone.num(player, "posY"));
    }
}
