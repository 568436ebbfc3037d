/*
 * Models one scrolling obstacle from a four-int spawn record (image index, world Y, X, speed). Per
 * frame, update moves it and maps world Y to a screen row, checkHit tests player overlap, and
 * applyPush or onImpact resolve contact; update clears the hitCount that checkHit raises.
 */
import javax.microedition.lcdui.Image;

public class Enemy {
    int health;
    public int imageIndex;
    public int posX;
    public int screenY;
    public int posY;
    public int spawnY;
    public int maxSpeed;
    public int speedY;
    public int speedX;
    public int width;
    public int height;
    public int state;
    public int weight;
    public int deadFrames;
    public int hitCount = 0;
    public int kind = 0;
    static final int TYPE_SMALL=1;
    static final int TYPE_LARGE=2;
    
    public void spawn(int type, int positionY, int positionX, int speed, GameCanvas canvas) {
        imageIndex = type;
        spawnY = positionY;
        posX = positionX;
        maxSpeed = speed;
        this.canvas = canvas;
        posY = spawnY;
        image = canvas.obstacleImages[type];
        screenY = -image.getHeight();
        speedY = speed;
        // Weight is eight times obstacle area over player area: 16x16 against 16x32 gives 2048/512
        // = 4, so health starts at 80.
        weight = ((image.getHeight() * image.getWidth()) << 3) / 
            (canvas.playerImage.getHeight() * canvas.playerImage.getWidth());
        width = image.getWidth();
        height = image.getHeight();
        state = Enemy.STATE_ALIVE;
        health = 20 * weight;
        deadFrames = 0;
        kind = kinds[type];
    }
    
    public Enemy(int[] spawnData,int offset, GameCanvas canvas) {
        // past the end of the table: an inactive entry that never scrolls in
        if (offset >= spawnData.length)
        {
            this.imageIndex = 0;
            this.spawnY = 999999999;
        }
        else
        {
            spawn(spawnData[offset], spawnData[offset+1],
                    spawnData[offset+2], spawnData[offset+3], canvas);
        }
    }
    
    Image image;
    GameCanvas canvas;
    static final int STATE_ALIVE = 10;
    static final int STATE_DYING = 11;
    /**
     * Kind per image index: 3 is small, 6 large, others 0; spawn types must stay below 7.
     */
    static final int [] kinds = {
        0,0,0,TYPE_SMALL, 0,0,TYPE_LARGE
    };
    
    
    
    public int checkHit(int playerX, int playerY, int playerWidth, int playerHeight, int deltaX)
    {
        if (playerX + playerWidth < posX || playerX > posX + width || playerY+ playerHeight < screenY || playerY > screenY + height)
            return 0;
        
        hitCount++;
        
        // Shifting the player back by deltaX shows whether the horizontal ranges already
        // overlapped before this frame's sideways move: 2 if so, else 1.
        if ((playerX + playerWidth - deltaX) >= posX && (playerX-deltaX) <= posX + width)
        {
            return 2;
        }
        
        return 1;
    }
    
    public boolean update(int distance)
    {
        hitCount = 0;
        posY += speedY;
        posX += speedX;
        if (speedX > 0)
            speedX-=1;
        if (speedX < 0)
            speedX+=1;
        if (maxSpeed < speedY)
            speedY-=1;
        // A tenth of the gap between distance and world Y, less 20: distance 1000 and posY 500
        // give row 30.
        screenY = (distance - posY)/10-20;
        if (this.state == STATE_DYING)
        {
            this.deadFrames++;
            // A dying obstacle lasts three updates.
            if (deadFrames == 3)
                return false;
        }
        if (screenY > canvas.getHeight()  + 10 + height)
        {
                return false;
        }
        
        return true;
    }
    
    public void applyPush(int targetSpeed)
    {
        // Blends target speed, weighted 8, with current speed, weighted by mass: target 10, speedY
        // 2, weight 8 gives (80+16)/16 = 6.
        speedY = ((targetSpeed << 3) + speedY * weight) / (8 + weight);
    }
    
    public void applyPushScaled(int targetSpeed, int scale)
    {
        speedY = ((targetSpeed << 3) + speedY * weight) / (8 + scale);
    }
    
    
    public void onImpact(int impactSpeed, int deltaMass)
    {
        // More than two overlaps since the last update kill it regardless of health.
        if (hitCount > 2)
        {
            this.state = STATE_DYING;
        }
        int impact = Math.abs((speedY - impactSpeed) * deltaMass);
        // Small impacts are ignored: speedY 5, impactSpeed 2, deltaMass 4 gives 12, which costs 12
        // health.
        if (impact > 10)
            health -= impact;
        if (health < 0)
        {
            this.state = STATE_DYING;
        }
    }
}
