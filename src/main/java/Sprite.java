/*
 * Draws one frame of a sprite sheet by clipping to a frame-sized rectangle at the sprite's
 * position and offsetting the whole sheet so the chosen frame falls inside it. Frames are numbered
 * row by row across the sheet; setFrame and setPosition only store values that paintAt reads.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
    public Image image;
    public int   boundsX;
    public int   boundsY;
    public int   boundsWidth;
    public int boundsHeight;
    boolean[] frameMask;
    int          x;
    int          y;
    int         sequenceIndex;
    int         frameCount;
    int tickCount;
    int         frameIndex;
    int         frameWidth;
    int         frameHeight;
    int          framesPerRow;
    int   framesPerColumn;
    byte[][] frameData;
    short[][] frameOffsets;
    boolean visible = true;
    public Sprite(Image image, int width, int height)
    {
        this.image = image;
        frameWidth = width;
        frameHeight = height;
        framesPerRow =image.getWidth() / width;
        framesPerColumn =image.getHeight() / height;
        boundsY = 0;
        boundsX = 0;
        boundsWidth = width;
        boundsHeight = height;
    }

    public Sprite(Sprite otherSprite)
    {
        image = otherSprite.image;
        frameWidth = otherSprite.frameWidth;
        frameHeight = otherSprite.frameHeight;
        framesPerRow = otherSprite.framesPerRow;
        framesPerColumn = otherSprite.framesPerColumn;
        // The copy shares the source's image and arrays; its position, frame and bounds start at
        // zero.
        frameMask = otherSprite.frameMask;
        frameData = otherSprite.frameData;
        frameOffsets = otherSprite.frameOffsets;
    }

    public void setFrame(int f)
    {
        frameIndex = f;
    }

    public void setPosition(int newX, int newY) {
       x = newX;
       y = newY;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public int getFrameHeight()
    {
        return frameHeight;
    }
        public int getX()
        {
            return x;
        }
        public int getY()
        {
            return y;
        }
    public void paint(Graphics g)
    {
        paintAt(g, 0, 0);
    }

    public void paintAt(Graphics g, int dx, int dy)
    {
       if(!visible) 
           return;
       int cx = g.getClipX();
       int cy = g.getClipY();
       int cw = g.getClipWidth();
       int ch = g.getClipHeight();
       // clip to one frame and shift the sheet so the current frame lands there
       g.setClip( x + dx, y + dy, frameWidth, frameHeight);
       // Frame 6 with four frames per row of width 16 is column 2, row 1, so the sheet is drawn 32
       // pixels left and one frame height up; anchor 20 is top-left.
       g.drawImage(this.image, x + dx - frameIndex % framesPerRow * this.frameWidth, y + dy -frameIndex / framesPerRow * this.frameHeight, 20);
       // Restores the caller's clip saved above so later drawing is not confined to this frame.
       g.setClip( cx,cy, cw, ch);
    }
}
