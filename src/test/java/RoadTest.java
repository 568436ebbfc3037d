/*
 * Tests the road's geometry: which corners of a car's box are off the road for a given row layout,
 * that the road starts over after its last row, and that every generated car of all five levels
 * starts inside the road of its tile.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RoadTest {
    // Level 2's road: rows 0-4 are tile 0 (one lane, 40-134), rows 5-8 tile 7 (two lanes, 40-75 and 99-134)
    static GameCanvas carAcross(int roadRow) {
        GameCanvas canvas = Phone.race().canvas;
        canvas.levelIndex = 1;
        canvas.roadRow = roadRow;
        // The topY and midY values put the car box, from y 80 to 112, across two road rows, as the
        // notes on the cases state.
        canvas.topY = 100;
        canvas.midY = -40;
        return canvas;
    }

    @Test
    public void collisionCheckTellsWhichCornersAreOffTheRoad() {
        GameCanvas canvas = carAcross(4);
        // the car's top (y 80) on tile 7, its bottom (y 112) on tile 0
        assertEquals("on the road", 0, canvas.collisionCheck(45, 80, 20, 32, 0));
        // The results add up from bits as the cases show: 1 top, 2 bottom, 4 right, 8 left. So
        // top-left off is 8 + 1 = 9 and top-right off is 4 + 1 = 5.
        assertEquals("both top corners off", 1, canvas.collisionCheck(0, 80, 20, 32, 0));
        assertEquals("left side off", 8, canvas.collisionCheck(30, 80, 20, 32, 0));
        // x 90 to 110: the top-left corner falls in the gap between lanes 75 and 99, while the
        // bottom row's single lane holds both corners.
        assertEquals("top left off", 9, canvas.collisionCheck(90, 80, 20, 32, 0));
        assertEquals("top right off", 5, canvas.collisionCheck(70, 80, 20, 32, 0));
        assertEquals("right side off", 4, canvas.collisionCheck(120, 80, 20, 32, 0));
        canvas = carAcross(8);
        // the car's top on tile 0, its bottom on tile 7
        assertEquals("bottom right off, steering right", 6, canvas.collisionCheck(70, 80, 20, 32, 4));
        // The bottom corners count only when steering towards the side that is off, so steering
        // the other way or going straight gives 0.
        assertEquals("bottom right off, steering left", 0, canvas.collisionCheck(70, 80, 20, 32, -4));
        assertEquals("bottom left off, steering left", 10, canvas.collisionCheck(90, 80, 20, 32, -4));
        assertEquals("bottom left off, straight on", 0, canvas.collisionCheck(90, 80, 20, 32, 0));
    }

    @Test
    public void theRoadStartsOverAfterItsLastRow() {
        GameCanvas canvas = Phone.race().canvas;
        byte[] road = canvas.roadSegments[0];
        canvas.paused = false;
        canvas.currentObstacle = new Enemy(new int[0], 0, canvas);
        // Three rows before the end, with topY at the screen's last line, one 10 ms frame at speed
        // 100 wraps the row to 0.
        canvas.roadRow = road.length - 3;
        canvas.topY = canvas.getHeight() - 1;
        canvas.speed = 100;
        canvas.updateGame(10);
        assertEquals(0, canvas.roadRow);
        // After the wrap the bottom road image comes from the road's start again.
        assertSame(canvas.roadImages[road[2]], canvas.bottomRoad);
    }

    @Test
    public void generatedCarsStartOnTheRoadOfTheirTile() {
        GameCanvas canvas = Phone.race().canvas;
        for (int level = 0; level < 5; level++) {
            canvas.generateObstacles(level);
            int[] data = canvas.spawnData;
            assertTrue(data.length > 0);
            // Spawn records are four ints long; the tile is found from the position divided by
            // tickScale.
            for (int i = 0; i < data.length; i += 4) {
                int tile = canvas.roadSegments[level][data[i + 1] / canvas.tickScale];
                int x = data[i + 2];
                int right = x + canvas.obstacleImages[data[i]].getWidth();
                assertTrue("level " + (level + 1) + " car " + i / 4 + " at " + x, x >= 0 && right < canvas.getWidth());
                byte[] mask = (byte[]) canvas.roadMasks.elementAt(tile);
                for (int px = x; px <= right; px++) {
                    // The mask is read at half horizontal resolution (px >> 1) on row 0, and every
                    // pixel across the car must be clear there.
                    assertFalse("level " + (level + 1) + " car " + i / 4 + " off the road on tile " + tile, canvas.isPixelSet(mask, px >> 1, 0));
                }
            }
        }
    }
}
