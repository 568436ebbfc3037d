/*
 * Draws a grid of fixed-size tiles cut from one sheet, the map held row by row as unsigned bytes.
 * paintViewport adds the offset from setOffset, finds the first visible column and row, skips
 * whole cells outside the current clip and hands the visible block to drawTiles, which clips each
 * cell to the saved clip and shifts the sheet so the right tile lands there.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
   Graphics graphics;
   public Image image;
   byte tiles[];
   int offsetX;
   int offsetY;
   int mapColumns;
   int mapRows;
   int cellWidth;
   int cellHeight;
   int viewWidth;
   int viewHeight;
   int pixelWidth;
   int pixelHeight;
   int imageColumns;
   int imageRows;
   int cursorX;
   int cursorY;
   int flags;
   int tick;
   int borderX;
   int phase ;
   int lastX;
   int lastY;
   int originX;
   int clipCount;
   int clipLeft, clipTop, clipRight, clipBottom;
   boolean visible = true;

   public TileMap(int columns, int rows, Image tileImage, int tileWidth, int tileHeight, byte[] tileData, int viewportWidth, int viewportHeight) {
      this.image = tileImage;
      this.cellWidth = tileWidth;
      this.cellHeight = tileHeight;
      
      this.imageColumns = tileImage.getWidth() / tileWidth;
      this.imageRows = tileImage.getHeight() / tileHeight;
      this.mapColumns = columns;
      this.mapRows = rows;
      // Without tile data the map starts as all zeros, which draw as empty cells.
      if(tileData == null)
          tileData = new byte[rows * this.mapColumns];
      this.tiles = tileData;
      this.viewWidth = viewportWidth;
      this.viewHeight = viewportHeight;
      this.pixelHeight = tileHeight * rows;
      this.pixelWidth = tileWidth * columns;
   }
   public boolean isVisible()
   {
       return visible;
   }
   public int getOffsetX()
   {
       return offsetX;
   }
   public int getOffsetY()
   {
       return offsetY;
   }
   public int getPixelWidth()
   {
       return this.cellWidth * this.mapColumns;
   }
   public int getPixelHeight()
   {
       return this.cellHeight * this.mapRows;
   }
   
   
   public void paint(Graphics g)
   {
	    this.paintViewport(g, 0,0);
   
   }

   void drawTiles(Graphics g, int startX, int startY, int firstColumn, int firstRow, int columnCount, int rowCount) {
      int tile = 0;
      int col = 0;
      int index = firstRow * this.mapColumns + firstColumn;
      int row = 0;
      int left = startX;
      while(row < rowCount) {
         int cellX = left;
         for(col = 0; col < columnCount; ++col) {
            // stored tile values are 1-based; 0 marks an empty cell
            tile = (this.tiles[index] & 255) - 1;
            if (tile!=-1)
            {
            	// Each cell's clip is its rectangle clamped to the clip saved by paintViewport, so
            	// tiles never draw past it.
            	int clippedX=Math.max(clipLeft, Math.min(clipRight, cellX));
            	int clippedY=Math.max(clipTop, Math.min(clipBottom, startY));
            	g.setClip(clippedX,clippedY, Math.max(clipLeft, Math.min(clipRight, cellX+cellWidth))-clippedX, Math.max(clipTop, Math.min(clipBottom, startY+cellHeight))-clippedY);
	            g.drawImage(this.image, cellX - tile % this.imageColumns *this.cellWidth, startY - tile / this.imageColumns *this.cellHeight, 20);
            }
            cellX += this.cellWidth;
            ++index;
         }
         // Jumps to the first drawn column of the next map row.
         index += this.mapColumns - columnCount;
         startY += this.cellHeight;
         ++row;
      }

   }

   public void setOffset(int x, int y)
   {
       offsetX = x;
       offsetY = y;
   }
   public int getTotalPixelHeight()
   {
       return this.getPixelHeight();
   }

   
    public void paintViewport(Graphics g, int x, int y)
    {
        try
        {
            x += offsetX;
            y += offsetY;

            // With the map scrolled left, x = -50 and 16-pixel cells give first column 3, and the
            // remainder below leaves x at -2, the left edge of that column on screen.
            int columnStart = Math.max(0, -x / cellWidth);
            int rowStart = Math.max(0, -y / cellHeight);
            if (x < 0)
                x %= cellWidth;
            if (y < 0)
                y %= cellHeight;

            clipLeft = g.getClipX();
            clipTop = g.getClipY();
            clipRight = clipLeft + g.getClipWidth();
            clipBottom = clipTop + g.getClipHeight();

            // skip whole cells lying before the clip area
            int diff = (clipLeft - x) / cellWidth;
            // A clip starting at 40 with x = -2 skips 42/16 = 2 cells, moving x to 30 and the
            // first column to 5.
            if (diff > 0)
            {
                x += cellWidth * diff;
                columnStart += diff;
            }
            diff = (clipTop - y) / cellHeight;
            if (diff > 0)
            {
                y += cellHeight * diff;
                rowStart += diff;
            }
            // Enough cells to reach the nearer of clip edge and view edge, plus one for a partly
            // shown cell: with both at 176, (176 - 30 + 17)/16 = 10, capped by the columns left in
            // the map.
            int columns = Math.min(this.mapColumns - columnStart, 
                (Math.min(clipRight, viewWidth) - x + cellWidth + 1) / cellWidth);
            int rows = Math.min(this.mapRows - rowStart, 
                (Math.min(clipBottom, viewHeight) - y + cellHeight + 1)/ cellHeight);
            drawTiles(g, x, y, columnStart, rowStart, columns, rows);
            g.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        }
        catch (Exception ex)
        {
            // A drawing exception is printed and not rethrown.
            ex.printStackTrace();
        }
    }
}
