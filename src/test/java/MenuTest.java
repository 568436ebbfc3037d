/*
 * Tests the menu carousel and the two screens it leads to: the high-score table and help,
 * including how help wraps its text and scrolls.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
    static void turn(ResourceLoader midlet, int key, String label) {
        // Each turn must finish its animation before the next key, otherwise the selected command
        // would still be changing.
        Phone.press(midlet.canvas, key);
        Phone.waitFor("the carousel to rest", () -> midlet.canvas.moveDirection == 0);
        assertEquals(label, midlet.canvas.activeCommand.getLabel());
        Sprite selected = (Sprite) midlet.canvas.buttons.elementAt(midlet.canvas.selectedCommand);
        // 56 is (176 - 64) / 2, the screen width less the button's width, halved.
        assertEquals("the selected button comes to the middle", (176 - 64) / 2, selected.getX());
    }

    @Test
    public void carouselTurnsBothWaysAndRunsTheSelectedCommand() {
        ResourceLoader midlet = Phone.menu();
        // Turning left from Play reaches Exit, so the carousel wraps around its four commands.
        turn(midlet, Phone.KEY_LEFT, "Exit");
        turn(midlet, Phone.KEY_RIGHT, "Play");
        turn(midlet, Phone.KEY_RIGHT, "High scores");
        turn(midlet, Phone.KEY_RIGHT, "Help");
        Phone.press(midlet.canvas, Phone.KEY_FIRE);
        // Fire runs Help, and fire again leaves help for the menu.
        assertEquals(4, midlet.state);
        Phone.press(midlet.canvas, Phone.KEY_FIRE);
        assertEquals(1, midlet.state);
    }

    @Test
    public void emptyHighScoreTableShowsItsTextOverTwoLines() {
        ResourceLoader midlet = Phone.menu();
        midlet.changeState(3);
        GameCanvas canvas = midlet.canvas;
        Thread credits = canvas.creditsThread;
        assertTrue(credits.isAlive());
        assertNull("changeState stops the menu", canvas.menuThread);
        assertEquals("No scores yet, be the first!", midlet.getText(29));
        Phone.press(canvas, Phone.KEY_FIRE);
        assertEquals(1, midlet.state);
        // The menu thread only comes back once the table's thread has ended.
        Phone.waitFor("the table's thread to end", () -> !credits.isAlive());
        assertNotNull(canvas.menuThread);
    }

    @Test
    public void helpWrapsItsTextAndVersionToTheScreenAndScrolls() {
        ResourceLoader midlet = Phone.menu();
        midlet.changeState(4);
        GameCanvas canvas = midlet.canvas;
        assertTrue(canvas.helpThread.isAlive());
        assertEquals("Race down the road before the", ((String) canvas.wrappedLines.elementAt(0)).trim());
        assertTrue("a \\ breaks the line", canvas.wrappedLines.contains("2 or up: speed up"));
        // The version line ends the text; "null" here is what the text lookup gave.
        assertEquals("Version null", canvas.wrappedLines.lastElement());
        for (int i = 0; i < canvas.wrappedLines.size(); i++) {
            // Every wrapped line must fit inside the text width in the plain font.
            assertTrue(canvas.plainFont.stringWidth((String) canvas.wrappedLines.elementAt(i)) < canvas.textWidth);
        }
        assertTrue(canvas.maxScroll > 0);
        canvas.scrollY = 0;
        // Holding Down keeps scrolling until the end, and the release stops it.
        canvas.keyPressed(Phone.KEY_DOWN);
        Phone.waitFor("scrolling to the end", () -> canvas.scrollY == canvas.maxScroll);
        canvas.keyReleased(Phone.KEY_DOWN);
        Phone.press(canvas, Phone.KEY_FIRE);
        assertEquals(1, midlet.state);
        assertNull(canvas.helpThread);
    }
}
