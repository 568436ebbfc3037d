/*
 * Checks that turning the menu carousel left from Play to Exit and pressing fire ends the menu
 * thread and leaves the MIDlet no longer current.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() {
        ResourceLoader midlet = Phone.menu();
        Phone.press(midlet.canvas, Phone.KEY_LEFT);
        Phone.waitFor("the carousel to rest", () -> midlet.canvas.moveDirection == 0);
        Phone.press(midlet.canvas, Phone.KEY_FIRE);
        assertNull(midlet.canvas.menuThread);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
