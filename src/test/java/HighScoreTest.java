/*
 * Drives endGame, the name box and the OK command directly to test when a score earns a place in
 * the high-score table and how the table keeps its order. The MIDlet is shared across tests, so
 * the table can hold entries from earlier runs.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class HighScoreTest {
    /**
     * Returns false when the score did not qualify; endGame then builds no new box, so the box
     * stays the same object.
     */
    static boolean finishRace(ResourceLoader midlet, int score, String name) {
        TextBox before = midlet.nameBox;
        midlet.canvas.score = score;
        midlet.endGame();
        if (midlet.nameBox == before) {
            return false;
        }
        Phone.waitFor("the name entry", () -> Display.getDisplay(midlet).getCurrent() == midlet.nameBox);
        midlet.nameBox.setString(name);
        midlet.commandAction(midlet.okCommand, midlet.nameBox);
        Phone.waitFor("the table", () -> Display.getDisplay(midlet).getCurrent() == midlet.canvas);
        return true;
    }

    @Test
    public void aScoreThatMakesTheTableAsksForTheNameAndShowsTheTable() {
        ResourceLoader midlet = Phone.menu();
        assertTrue(finishRace(midlet, 1000000, "Ann"));
        assertEquals(3, midlet.state);
        assertTrue(midlet.canvas.creditsThread.isAlive());
        assertEquals(0, midlet.highlightIndex);
        assertEquals("Ann", midlet.highScoreNames[0]);
        assertEquals(1000000, midlet.highScoreValues[0]);
    }

    @Test
    public void tableKeepsItsEightBestInScoreOrder() {
        ResourceLoader midlet = Phone.menu();
        // Emptying the count makes every score qualify, and the eight scores fill slots in falling
        // order whatever the arrays held before.
        midlet.highScoreCount = 0;
        int[] scores = {500, 900, 100, 700, 300, 800, 200, 600};
        for (int i = 0; i < scores.length; i++) {
            assertTrue(finishRace(midlet, scores[i], "P" + scores[i]));
        }
        // 400 beats the lowest entry, 100, and lands between 500 and 300.
        assertTrue("beats the lowest", finishRace(midlet, 400, "late"));
        assertEquals(5, midlet.highlightIndex);
        // 200 only ties the new last place, so no name is asked for.
        assertFalse("does not beat the lowest", finishRace(midlet, 200, "slow"));
        assertEquals("back to the menu", 1, midlet.state);
        assertSame(midlet.canvas, Display.getDisplay(midlet).getCurrent());
        assertEquals(8, midlet.highScoreCount);
        int[] expected = {900, 800, 700, 600, 500, 400, 300, 200};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], midlet.highScoreValues[i]);
        }
        assertEquals("late", midlet.highScoreNames[5]);
        assertEquals("P200", midlet.highScoreNames[7]);
    }
}
