/*
 * Checks the start-up sequence on the full 176 x 220 screen: the splash gives way to the menu
 * thread by itself, and the first key press only reveals the carousel without moving the
 * selection.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashMovesOnToTheMenuAndTheFirstKeyShowsTheCarousel() {
        ResourceLoader midlet = Phone.start();
        GameCanvas canvas = midlet.canvas;
        assertEquals(0, midlet.state);
        assertNotNull(canvas.splashThread);
        assertEquals(176, canvas.getWidth());
        assertEquals(220, canvas.getHeight());
        Phone.waitFor("the menu", () -> midlet.state == 1 && canvas.offGraphics != null);
        assertNull(canvas.splashThread);
        assertNotNull(canvas.menuThread);
        assertFalse(canvas.ready);
        Phone.press(canvas, Phone.KEY_RIGHT);
        assertTrue(canvas.ready);
        assertEquals("the first key only shows the carousel", 0, canvas.selectedCommand);
    }
}
