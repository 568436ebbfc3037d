/*
 * Tests Enemy collisions and damage on one car placed at a fixed screen row: how checkHit tells
 * misses from bumps and side hits, how onImpact wears a car down, and how updateObstacles pushes,
 * wrecks, scores and finally removes cars.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EnemyTest {
    // A car of kind 0 (18 x 30) at x 60, on screen at y 100
    static Enemy car(GameCanvas canvas, int x, int speed) {
        // The four ints follow the spawn record layout RoadTest reads as kind, road position and
        // x, followed here by speed.
        Enemy enemy = new Enemy(new int[]{0, 0, x, speed}, 0, canvas);
        // Fixing screenY lets the checks use plain screen coordinates against the car's 18 x 30
        // box at (60, 100).
        enemy.screenY = 100;
        return enemy;
    }

    @Test
    public void checkHitTellsMissesFromBumpsAndSideHits() {
        GameCanvas canvas = Phone.race().canvas;
        Enemy enemy = car(canvas, 60, 10);
        // The player box is 20 x 32; at x 100 it starts past the car's right edge at 78.
        assertEquals("apart", 0, enemy.checkHit(100, 120, 20, 32, 0));
        // The car covers y 100 to 130, so a box starting at 131 only touches it.
        assertEquals("below it", 0, enemy.checkHit(60, 131, 20, 32, 0));
        assertEquals(0, enemy.hitCount);
        // Only the three hits count towards hitCount; the misses leave it at 0.
        assertEquals("from behind", 2, enemy.checkHit(62, 120, 20, 32, 0));
        // Side hits depend on the steering sign: moving right into its left side and moving left
        // into its right side.
        assertEquals("steered into its side", 1, enemy.checkHit(40, 120, 20, 32, 4));
        assertEquals("steered into its other side", 1, enemy.checkHit(78, 120, 20, 32, -4));
        assertEquals(3, enemy.hitCount);
    }

    @Test
    public void onImpactWearsTheCarDownUntilItIsWrecked() {
        GameCanvas canvas = Phone.race().canvas;
        Enemy enemy = car(canvas, 60, 10);
        // 18 x 30 against the player's 20 x 32: weight 8 * 540 / 640
        assertEquals(6, enemy.weight);
        // 8 * 540 / 640 is 6.75, cut to 6 by integer division, and health is 20 times that, 120.
        assertEquals(20 * 6, enemy.health);
        enemy.onImpact(12, 5);
        assertEquals("a soft touch does no harm", 120, enemy.health);
        enemy.onImpact(25, 6);
        // A speed 25 against the car's 10 is 15 faster, times weight 6, so 90 is lost and 30 is
        // left.
        assertEquals("a car of the same weight 15 faster", 120 - 15 * 6, enemy.health);
        assertEquals(Enemy.STATE_ALIVE, enemy.state);
        // The same hit again costs another 90, more than the 30 left.
        enemy.onImpact(25, 6);
        assertEquals(Enemy.STATE_DYING, enemy.state);
        Enemy pushed = car(canvas, 60, 10);
        pushed.speedY = 30;
        pushed.applyPushScaled(10, 6);
        // (30 * 6 + 10 * 8) / 14 = 260 / 14, cut to 18.
        assertEquals("the mean of 30 and 10, weighted 6 and 8", 18, pushed.speedY);
        Enemy crowded = car(canvas, 60, 10);
        crowded.hitCount = 3;
        // Three hits in one frame are enough to wreck the car, even with a weak impact.
        crowded.onImpact(10, 0);
        assertEquals("hit three times in a frame", Enemy.STATE_DYING, crowded.state);
    }

    @Test
    public void bumpingACarPushesAndWrecksItAndACarOnTheVergeIsWreckedAndScores() {
        GameCanvas canvas = Phone.race().canvas;
        canvas.currentObstacle = new Enemy(new int[0], 0, canvas);
        canvas.score = 0;
        canvas.speed = 100;
        Enemy ahead = car(canvas, canvas.carX + 1, 10);
        ahead.posY = canvas.distance - (canvas.carY - 28 + 20) * 10 - ahead.speedY;
        canvas.obstacles.addElement(ahead);
        canvas.updateObstacles();
        // (90 * 8 + 10 * 6) / 14 = 780 / 14, cut to 55.
        assertEquals("pushed to the mean of 90 (slowed by the brush) and 10, weighted 8 and 6", 55, ahead.speedY);
        assertEquals("the player slows to the car's pace", (ahead.maxSpeed + ahead.speedY) >> 1, canvas.speed);
        assertEquals("wrecked by the bump", Enemy.STATE_DYING, ahead.state);
        // The bump and the wreck both score, each taken from slot 0 of its score table.
        assertEquals(canvas.bumpScores[0] + canvas.killScores[0], canvas.score);
        canvas.obstacles.removeAllElements();
        canvas.score = 0;
        // x 0 puts the car on the verge, off the road.
        Enemy verge = car(canvas, 0, 10);
        verge.posY = canvas.distance - 1200 - verge.speedY;
        canvas.obstacles.addElement(verge);
        canvas.updateObstacles();
        assertEquals(Enemy.STATE_DYING, verge.state);
        assertEquals(canvas.killScores[0], canvas.score);
        // The wreck stays in the list for three more updates, counted by deadFrames, without
        // scoring again.
        for (int frame = 1; frame <= 3; frame++) {
            assertFalse(canvas.obstacles.isEmpty());
            canvas.updateObstacles();
            assertEquals(frame, verge.deadFrames);
        }
        assertEquals("scored once", canvas.killScores[0], canvas.score);
        assertTrue("gone after its wreck frames", canvas.obstacles.isEmpty());
    }
}
