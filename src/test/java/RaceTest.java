/*
 * Steps a race frame by frame on the test thread, after Phone.race stops the game thread. It
 * follows level one through its first checkpoint to the level's end, lets the clock run out to the
 * score, game-over and name-entry screens, and leaves the race with the left soft key.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class RaceTest {
    @Test
    public void levelOneRunsThroughItsCheckpointsToItsEnd() {
        ResourceLoader midlet = Phone.race();
        GameCanvas canvas = midlet.canvas;
        assertEquals(2, midlet.state);
        assertEquals("Get ready", canvas.message);
        assertEquals(21000, canvas.timeLeft);
        // Gives the canvas an Enemy with no spawn data as its current obstacle before the frames
        // run.
        canvas.currentObstacle = new Enemy(new int[0], 0, canvas);
        canvas.keyPressed(Phone.KEY_UP);
        int frames = 0;
        long before = 0;
        // Records timeLeft before each 100 ms frame, so the frame that reaches the checkpoint can
        // be checked; the 200-frame cap stops a runaway loop.
        while (canvas.segmentIndex == 1 && frames++ < 200) {
            before = canvas.timeLeft;
            canvas.updateGame(100);
        }
        assertEquals("Checkpoint 2", canvas.message);
        assertTrue("at the row of the first checkpoint", canvas.distance >= 1400 * 6);
        // 3/4 of 20 seconds is 15000 ms, and that frame's own 100 ms is spent as well.
        assertEquals("the checkpoint adds 3/4 of its 20 seconds", before + 15000 - 100, canvas.timeLeft);
        while (!canvas.levelEnded && frames++ < 1000) {
            canvas.updateGame(100);
        }
        assertTrue(canvas.levelEnded);
        assertFalse(canvas.finished);
        assertEquals(1, canvas.levelIndex);
        assertEquals("Level  1 complete", canvas.message);
        assertTrue(canvas.paused);
        int score = canvas.score;
        // The held Up is released first, and then a fresh press continues from the paused level
        // end.
        canvas.keyReleased(Phone.KEY_UP);
        Phone.press(canvas, Phone.KEY_UP);
        canvas.updateGame(100);
        assertEquals("the next level starts", 1, canvas.currentLevel);
        assertFalse(canvas.levelEnded);
        assertEquals(score, canvas.levelStartScore);
        assertEquals(21000, canvas.timeLeft);
    }

    @Test
    public void runningOutOfTimeShowsTheScoreThenGameOverThenTheNameEntry() {
        ResourceLoader midlet = Phone.race();
        GameCanvas canvas = midlet.canvas;
        Phone.press(canvas, Phone.KEY_DOWN);
        int frames = 0;
        while (!canvas.finished && frames++ < 40) {
            // One-second frames use up the 21 seconds within the 40-frame cap.
            canvas.updateGame(1000);
        }
        assertEquals(0, canvas.secondsLeft);
        assertEquals("Time up", canvas.message);
        assertEquals(4, canvas.gameState);
        while (canvas.overlayImage == null && frames++ < 40) {
            canvas.updateGame(100);
        }
        assertEquals(999, canvas.gameState);
        // 176, the full screen width, as StartTest shows.
        assertEquals(176, canvas.overlayImage.getWidth());
        while (Display.getDisplay(midlet).getCurrent() != midlet.nameBox && frames++ < 100) {
            canvas.updateGame(100);
            // Yields so the display change to the name box can happen while the loop runs.
            Thread.yield();
        }
        assertNotNull(midlet.nameBox);
        Phone.waitFor("the name entry", () -> Display.getDisplay(midlet).getCurrent() == midlet.nameBox);
    }

    @Test
    public void leftSoftKeyLeavesTheRaceForTheMenu() {
        ResourceLoader midlet = Phone.race();
        // -6 is the key code for the left soft key.
        Phone.press(midlet.canvas, -6);
        assertEquals(1, midlet.state);
        assertNotNull(midlet.canvas.menuThread);
        assertNull(midlet.canvas.gameThread);
    }
}
