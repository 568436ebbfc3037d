/*
 * Builds a 2 x 2 TileMap from two 8 x 8 tiles, red and blue, adds it to a new canvas layer, and
 * draws the layer at offset (4, 4) into a white 32 x 32 image to check each cell's pixels.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TileMapTest {
    @Test
    public void mapIsDrawnThroughTheCanvasLayers() {
        GameCanvas canvas = Phone.menu().canvas;
        Image tileImage = Image.createImage(16, 8);
        Graphics g = tileImage.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, 8, 8);
        g.setColor(0x0000ff);
        g.fillRect(8, 0, 8, 8);
        // In the map data, 0 is an empty cell, 1 the red tile and 2 the blue one, as the pixel
        // checks show.
        TileMap map = new TileMap(2, 2, tileImage, 8, 8, new byte[]{1, 2, 0, 2}, 32, 32);
        int layer = canvas.addLayer();
        canvas.addToLayer(layer, map);
        Image target = Image.createImage(32, 32);
        canvas.drawLayer(layer, target.getGraphics(), 4, 4);
        int[] rgb = new int[32 * 32];
        target.getRGB(rgb, 0, 32, 0, 0, 32, 32);
        // rgb is read as y * 32 + x; the map spans 4 to 19 on each axis, so (2, 2) and (21, 21)
        // fall outside it.
        assertEquals("before the map", 0xffffff, rgb[2 * 32 + 2] & 0xffffff);
        assertEquals("first tile", 0xff0000, rgb[5 * 32 + 5] & 0xffffff);
        assertEquals("second tile", 0x0000ff, rgb[5 * 32 + 13] & 0xffffff);
        // Cell (0, 1) holds 0, so the white background shows through at (5, 13).
        assertEquals("an empty cell", 0xffffff, rgb[13 * 32 + 5] & 0xffffff);
        assertEquals("second row", 0x0000ff, rgb[13 * 32 + 13] & 0xffffff);
        assertEquals("past the map", 0xffffff, rgb[21 * 32 + 21] & 0xffffff);
    }
}
