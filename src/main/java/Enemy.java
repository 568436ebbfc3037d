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
    
    public void spawn(int paramArrIdx, int positionY, int positionX, int speed, GameCanvas p) {
        imageIndex = paramArrIdx;
        spawnY = positionY;
        posX = positionX;
        maxSpeed = speed;
        p_canvas = p;
        posY = spawnY;
        image = p.obstacleImages[paramArrIdx];
        screenY = -image.getHeight();
        speedY = speed;
        weight = ((image.getHeight() * image.getWidth()) << 3) / 
            (p.playerImage.getHeight() * p.playerImage.getWidth());
        width = image.getWidth();
        height = image.getHeight();
        state = Enemy.STATE_ALIVE;
        health = 20 * weight;
        deadFrames = 0;
        kind = kinds[paramArrIdx];
    }
    
    public Enemy(int[] obstaclesPositions,int initShift, GameCanvas p) {
        // past the end of the table: an inactive entry that never scrolls in
        if (initShift >= obstaclesPositions.length)
        {
            this.imageIndex = 0;
            this.spawnY = 999999999;
        }
        else
        {
            spawn(obstaclesPositions[initShift], obstaclesPositions[initShift+1],
                    obstaclesPositions[initShift+2], obstaclesPositions[initShift+3], p);
        }
    }
    
    Image image;
    GameCanvas p_canvas;
    static final int STATE_ALIVE = 10;
    static final int STATE_DYING = 11;
    static final int [] kinds = {
        0,0,0,TYPE_SMALL, 0,0,TYPE_LARGE
    };
    
    
    
    public int checkHit(int playerX, int playerY, int playerWidth, int playerHeight, int dist)
    {
        if (playerX + playerWidth < posX || playerX > posX + width || playerY+ playerHeight < screenY || playerY > screenY + height)
            return 0;
        
        hitCount++;
        
        if ((playerX + playerWidth - dist) >= posX && (playerX-dist) <= posX + width)
        {
            return 2;
        }
        
        return 1;
    }
    
    public boolean update(int levelShift)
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
        screenY = (levelShift - posY)/10-20;
        if (this.state == STATE_DYING)
        {
            this.deadFrames++;
            if (deadFrames == 3)
                return false;
        }
        if (screenY > p_canvas.getHeight()  + 10 + height)
        {
                return false;
        }
        
        return true;
    }
    
    public void applyGravity(int targetSpeed)
    {
        speedY = ((targetSpeed << 3) + speedY * weight) / (8 + weight);
    }
    
    public void applyGravityScaled(int targetSpeed, int scale)
    {
        speedY = ((targetSpeed << 3) + speedY * weight) / (8 + scale);
    }
    
    
    public void onImpact(int PlayerImpactSpeed, int deltaMass)
    {
        if (hitCount > 2)
        {
            this.state = STATE_DYING;
        }
        int impact = Math.abs((speedY - PlayerImpactSpeed) * deltaMass);
        if (impact > 10)
            health -= impact;
        if (health < 0)
        {
            this.state = STATE_DYING;
        }
    }
}
