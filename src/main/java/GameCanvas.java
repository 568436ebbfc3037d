/*
 * Runs a vertical-scrolling driving game on a full-screen canvas, together with a splash screen, a
 * rotating icon menu, a high-score scroller and a scrolling help page. One Runnable serves five
 * threads: run picks the loop by comparing the current thread with the thread fields, and each
 * loop stops once its field is cleared or replaced. Key events are packed into the keyState
 * bitmask and routed through handleKeyAction to menu navigation, throttle and steering. gameLoop
 * calls updateGame, which moves the car, the obstacles and three stacked road images, tests bit
 * masks for road contact and draws into frameBuffer; paintFrame then copies that buffer to the
 * screen. loadGame must run before the game thread starts so the images, masks and level tables
 * exist, and setCommands must run before runMenu.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Always the most recently created layer vector; addLayer replaces it.
     */
    Vector currentGroup;
    public ResourceLoader resources;
    /**
     * Each element is a Vector holding one drawing layer; the index returned by addLayer is the
     * handle passed to addToLayer, removeFromLayer and drawLayer.
     */
    Vector layers = new Vector();
    /**
     * soundClips, soundIds and soundTypes are parallel lists: one index gives a cached Sound, the
     * id it was loaded from and the format reported when it was created.
     */
    Vector soundClips = new Vector();
    Vector soundIds = new Vector();
    Vector soundTypes = new Vector();
    private int maxPercent = 100;
    public Thread gameThread = null;
    /**
     * Target milliseconds per frame for gameLoop. It stays 0 until setFrameRate runs, and until
     * then the loop only sleeps its 5 ms minimum.
     */
    int frameDelayMs = 0;
    /**
     * When true, directional game actions set the ALT bits instead of the digit bits for 2, 4, 5,
     * 6 and 8.
     */
    public boolean altKeys = false;
    public byte[] sineTable;
    // Bits of keyState
    public static final int KEYBIT_NUM0 = 1;
    public static final int KEYBIT_NUM1 = 2;
    public static final int KEYBIT_NUM2 = 4;
    public static final int KEYBIT_NUM3 = 8;
    public static final int KEYBIT_NUM4 = 16;
    public static final int KEYBIT_NUM5 = 32;
    public static final int KEYBIT_NUM6 = 64;
    public static final int KEYBIT_NUM7 = 128;
    public static final int KEYBIT_NUM8 = 256;
    public static final int KEYBIT_NUM9 = 512;
    public static final int KEYBIT_STAR = 1024;
    public static final int KEYBIT_POUND = 2048;
    public static final int KEYBIT_12 = 4096;
    public static final int KEYBIT_13 = 8192;
    public static final int KEYBIT_EXTRA1 = 16384;
    public static final int KEYBIT_EXTRA2 = 32768;
    public static final int KEYBIT_16 = 65536;
    public static final int KEYBIT_17 = 131072;
    public static final int KEYBIT_18 = 262144;
    public static final int KEYBIT_19 = 524288;
    public static final int KEYBIT_20 = 1048576;
    public static final int KEYBIT_21 = 2097152;
    public static final int KEYBIT_ALT_LEFT = 4194304;
    public static final int KEYBIT_ALT_RIGHT = 8388608;
    public static final int KEYBIT_ALT_UP = 16777216;
    public static final int KEYBIT_ALT_DOWN = 33554432;
    public static final int KEYBIT_ALT_FIRE = 67108864;
    public static final int SOFT_KEY_COUNT = 2;
    /**
     * Key codes read from configuration entries 5000 and 5001 in loadResources; pressing either
     * one sets KEYBIT_EXTRA1 or KEYBIT_EXTRA2.
     */
    public int[] extraKeyCodes = new int[SOFT_KEY_COUNT];
    /**
     * Bitmask of held keys built from the KEYBIT constants; keyPressed ORs bits into it and
     * keyReleased clears it.
     */
    protected long keyState;
    public static final int OBSTACLE_KINDS = 7;
    public static final int SEGMENT_COOLDOWN = 20;
    public static final int MESSAGE_TICKS = 10;
    Thread menuThread = null;
    Thread creditsThread = null;
    Thread splashThread = null;
    Thread helpThread = null;
    /**
     * Percentage from 0 to 100 that paintSplash draws as a bar in state 1.
     */
    int splashProgress = 0;
    int selectedCommand = 0;
    /**
     * Holds Canvas.UP or Canvas.DOWN while a help scroll key is held; resetScroll sets it back to
     * 0 on release, and runHelp reads it on every tick.
     */
    int scrollDir = 0;
    Image menuBackground = null;
    Image titleImage = null;
    Image splashImage = null;
    Graphics offGraphics = null;
    Command[] commands;
    Command activeCommand;
    long frameCounter = 0L;
    long goStartTime = -1L;
    /**
     * Nonzero while the menu buttons slide. Canvas.RIGHT slides them right and any other nonzero
     * value slides them left; handleInput ignores keys until runMenu sets it back to 0.
     */
    int moveDirection = 0;
    int commandCount;
    /**
     * Set by the first key press in state 1; until then runMenu draws only the background image.
     */
    boolean ready = false;
    Font labelFont;
    Vector buttons;
    int[] startX;
    int minX;
    int maxX;
    int spacing;
    int commandLayer;
    int highlightColor = 0;
    int backgroundColor = 0;
    /**
     * These initializers call getWidth and getHeight while the canvas is being constructed, so the
     * help layout is fixed at that screen size.
     */
    int textWidth = getWidth() - 10;
    int panelHeight = getHeight() - 26;
    int lineWidth;
    int lineHeight;
    int drawY = 2;
    int textPos;
    int lineLength;
    int lineIndex;
    int spaceIndex;
    /**
     * Largest scrollY for the help text: total wrapped height plus one line, minus the visible
     * panel height. It is negative when the text is shorter than the panel.
     */
    int maxScroll = 0;
    Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    String fullText;
    String remainingText;
    String lineText;
    String titleText;
    Vector wrappedLines;
    int scrollY = 0;
    int helpOffset;
    static final int EDGE_TOP = 1;
    static final int EDGE_RIGHT = 2;
    static final int EDGE_BOTTOM = 4;
    static final int EDGE_LEFT = 8;
    /**
     * Obstacle records produced by generateObstacles and read four ints at a time by the Enemy
     * constructor.
     */
    int[] spawnData;
    boolean finished;
    boolean loading = false;
    boolean levelFlag;
    /**
     * State for nextRandom. It is never reset, so each generateObstacles call continues the
     * sequence and later levels or replays get different layouts.
     */
    int randomSeed = 22741;
    int levelStartScore = 0;
    int extraCounter = 0;
    Image frameBuffer;
    Image playerImage;
    /**
     * Number of obstacle types. It sizes obstacleImages and matches the lengths of killScores and
     * bumpScores.
     */
    int spriteCount = OBSTACLE_KINDS;
    int obstacleIndex = 0;
    Image[] obstacleImages = new Image[spriteCount];
    /**
     * Indexed as [enemy.kind][enemy.deadFrames] when a dying obstacle is drawn; loadGame fills it
     * from nine consecutive resource ids starting at 16.
     */
    Image[][] wreckImages = new Image[3][3];
    Vector obstacles = new Vector();
    long startTime;
    long elapsedBase;
    long pauseTime;
    /**
     * Race time left in milliseconds. updateGame subtracts the real frame time and adds checkpoint
     * bonuses, capped at maxTimeMs.
     */
    long timeLeft;
    int secondsLeft;
    int maxTimeMs = 59000;
    /**
     * Codes as the shown code uses them: 0 normal play, 1 start message, 2 "GO!", 3 checkpoint, 4
     * time up, 5 all levels done, 104 level complete (values above 100 pause play), 999
     * full-screen overlay before a restart.
     */
    int gameState;
    int stateTimer;
    /**
     * Index of the next checkpoint in checkpointRows and checkpointSeconds; index 0 belongs to the
     * level start, so counting begins at 1.
     */
    int segmentIndex = 1;
    int rowIndex;
    int steerStep;
    int carBottomMargin;
    int loadPercent = 0;
    int currentLevel = -1;
    int jitterTick = 1;
    /**
     * The lastAction value from the previous frame. Zero means the key was only just pressed,
     * which selects the smaller steering step.
     */
    long lastKey = 0L;
    boolean needsRedraw = false;
    boolean scoreFlash = false;
    boolean vibrateRequested = false;
    boolean canRepeat = true;
    boolean hudVisible = true;
    int[] jitterTable = null;
    String statusText;
    Sprite[] carSprites;
    int bounceSpeed = 200;
    String message = "";
    long lastAction = 0L;
    long lastTime = 0L;
    Image bannerImage;
    Image overlayImage;
    Image[] hudImages = new Image[5];
    int score = 0;
    /**
     * Both arrays are indexed by enemy.imageIndex. killScores is added once when an obstacle
     * becomes dying; bumpScores is added on a hard front or rear contact.
     */
    final int[] killScores = {400, 750, 700, 1500, 600, 2500, 5000};
    final int[] bumpScores = {100, 50, 70, 30, 120, 20, 10};
    /**
     * Per level, the number of obstacle types to pick from: level 0 draws types 0 to 2, and level
     * 4 draws types 0 to 6.
     */
    final int[] lanePeriods = {3, 4, 5, 6, 7};
    boolean pendingLevelStart = false;
    boolean pendingRestart;
    /**
     * Top-left corner of the player car on screen; loadGame recomputes carY from the car image
     * height.
     */
    int carX = 30;
    int carY = 30;
    /**
     * Distance driven in the current level, in tenths of a pixel: each frame adds speed to it,
     * while the road scrolls speed / 10 pixels.
     */
    int distance = 0;
    int prevDistance = 0;
    /**
     * Speed in distance units per frame. Accelerating caps it at 140 (70 in configuration variant
     * 2), and braking stops at -12.
     */
    int speed = 6;
    int carDeltaX = 0;
    int targetSpeed = 0;
    int steerDir = 0;
    int throttle = 0;
    int cooldown = 0;
    boolean firstRun = true;
    boolean paused = true;
    boolean levelEnded = false;
    boolean levelWon = false;
    Enemy currentObstacle;
    Font hudFont;
    int imageCount = 11;
    Image[] roadImages = new Image[imageCount];
    /**
     * One collision bit mask per road image, stored at the same index as roadImages, so one tile
     * number from roadSegments selects both.
     */
    Vector roadMasks = new Vector();
    /**
     * Index into roadSegments[levelIndex] of the tile drawn as topRoad; midRoad and bottomRoad
     * come from roadRow + 1 and roadRow + 2.
     */
    int roadRow;
    /**
     * Remainder of scrolled distance below one pixel, carried from frame to frame so slow speeds
     * still move the road.
     */
    int subPixel;
    boolean topVisible;
    boolean bottomVisible;
    Image topRoad;
    Image midRoad;
    Image bottomRoad;
    int topY;
    int midY;
    int bottomY;
    int levelIndex;
    int levelCount = 5;
    int segmentLength;
    // Lane bounds per road tile; values above 1000 pack two choices (value / 1000 and value % 1000)
    int[] minLanePos = {23, 23, 8, 23, 38, 38, 38, 23057, 8057, 23057, 38};
    int[] maxLanePos = {77, 62, 62, 62, 77, 92, 77, 43077, 43092, 43077, 62};
    /**
     * Distance units per row value. It is read from configuration entry 2 and multiplied by
     * checkpointRows entries to get segment thresholds.
     */
    int tickScale = 0;
    public int carLayer = -1;
    /**
     * Indexed by level (five levels loaded, plus a short filler at index 5). roadSegments lists
     * tile numbers in scroll order. checkpointRows holds cumulative row marks for each checkpoint.
     * checkpointSeconds holds the starting time at index 0, followed by the seconds awarded at
     * each checkpoint.
     */
    byte[][] roadSegments = new byte[6][];
    byte[][] checkpointRows = new byte[6][];
    byte[][] checkpointSeconds = new byte[6][];
    int collisionResult = 0;
    int rowStep;
    int tickCount = 0;

    public void setResources(ResourceLoader resourceLoader) {
        this.resources = resourceLoader;
    }

    /**
     * Appends a new empty layer and returns its index. Callers keep that index, because layers are
     * never removed, so the index stays valid.
     */
    public int addLayer() {
        this.currentGroup = new Vector();
        this.layers.addElement(this.currentGroup);
        return this.layers.size() - 1;
    }

    public void paint(Graphics graphics) {
        paintFrame(graphics);
    }

    public void playSoundEffect(int soundId) {
        playSound(soundId, false);
    }

    public void playSound(int soundId, boolean loop) {
        playSoundWithOptions(soundId, loop, true);
    }

    /**
     * Plays one sound at a time: everything cached is stopped first. The first request for an id
     * loads its bytes and caches the Sound under that id; later requests replay the cached clip.
     * The interrupt argument does not change the result.
     */
    public void playSoundWithOptions(int soundId, boolean loop, boolean interrupt) {
        if (!this.resources.soundEnabled) {
            return;
        }
        stopAllSounds();
        // Replays the cached clip. play gets 0 when looping is requested and 1 otherwise; playback
        // exceptions are swallowed so a sound failure never stops the caller.
        if (this.soundIds.indexOf(new Integer(soundId)) > -1) {
            try {
                ((Sound) this.soundClips.elementAt(this.soundIds.indexOf(new Integer(soundId)))).play(loop ? 0 : 1);
            } catch (Exception ignored) {
            }
        } else {
            byte[] data;
            try {
                // A null result or an exception while loading leaves the caches untouched, so a
                // later call with the same id tries to load again.
                data = ResourceLoader.loadBytes(soundId);
                if (data == null) {
                    return;
                }
            } catch (Exception ignored) {
                return;
            }
            // The format decides which type value goes to the Sound constructor. For any format
            // other than 2 or 4 the id and type are still recorded, but no clip is created.
            int format = this.resources.getSoundFormat();
            this.soundIds.addElement(new Integer(soundId));
            this.soundTypes.addElement(new Integer(format));
            if (format == 2) {
                Sound sound = new Sound(data, 1);
                try {
                    this.soundClips.addElement(sound);
                    sound.play(loop ? 0 : 1);
                } catch (Exception ignored) {
                }
            } else if (format == 4) {
                Sound sound2 = new Sound(data, 5);
                try {
                    this.soundClips.addElement(sound2);
                    sound2.play(loop ? 0 : 1);
                } catch (Exception ignored) {
                }
            }
        }
    }

    public void stopAllSounds() {
        for (int i = 0; i < this.soundClips.size(); i++) {
            ((Sound) this.soundClips.elementAt(i)).stop();
        }
    }

    public void addToLayer(int layer, Object obj) {
        ((Vector) this.layers.elementAt(layer)).addElement(obj);
    }

    public void removeFromLayer(int layer, Object obj) {
        ((Vector) this.layers.elementAt(layer)).removeElement(obj);
    }

    /**
     * An out-of-range index is ignored instead of throwing.
     */
    public void removeFromLayerAt(int layer, int index) {
        Vector vector = (Vector) this.layers.elementAt(layer);
        if (index < vector.size()) {
            vector.removeElementAt(index);
        }
    }

    /**
     * Walks the layer from its last element to its first, so elements added earlier are drawn
     * later and end up on top. Only Sprite and TileMap elements are drawn, each offset by x and y.
     */
    public void drawLayer(int layer, Graphics graphics, int x, int y) {
        Vector vector = (Vector) this.layers.elementAt(layer);
        for (int index = vector.size() - 1; index >= 0; index--) {
            Object element = vector.elementAt(index);
            if (element instanceof Sprite) {
                ((Sprite) element).paintAt(graphics, x, y);
            } else if (element instanceof TileMap) {
                ((TileMap) element).paintViewport(graphics, x, y);
            }
        }
    }

    /**
     * Vibrates at intensity 50 for the given number of milliseconds when the player enabled
     * vibration; exceptions from the device call are swallowed.
     */
    public void vibrate(long duration) {
        try {
            if (this.resources.vibraEnabled) {
                DeviceControl.startVibra(50, duration);
            }
        } catch (Exception ignored) {
        }
    }

    public void setActive(boolean active) {
    }

    public void loadResources(ResourceLoader resourceLoader) {
        setResources(resourceLoader);
        // Byte table indexed 0 to 255 that runMenu uses for the orbiting dots.
        this.sineTable = ResourceLoader.loadBytes(5);
        for (int i = 0; i < SOFT_KEY_COUNT; i++) {
            this.extraKeyCodes[i] = resourceLoader.getConfig(5000 + i);
            // Configuration values are unsigned 16-bit, so anything above 32767 is read back as a
            // negative key code; for example 65535 becomes -1.
            if (this.extraKeyCodes[i] > 32767) {
                this.extraKeyCodes[i] = this.extraKeyCodes[i] - 65536;
            }
        }
    }

    public void setFrameRate(int framesPerSecond) {
        // Integer division: 10 frames per second gives 100 ms. An argument of 0 throws
        // ArithmeticException.
        this.frameDelayMs = 1000 / framesPerSecond;
    }

    /**
     * Runs until stopThreads clears gameThread or another thread replaces it. Each pass measures
     * the real time since the previous frame and passes it to updateGame, so the race timer
     * follows the wall clock even when frames run late.
     */
    public void gameLoop() {
        long lastFrame = System.currentTimeMillis();
        while (Thread.currentThread() == this.gameThread && this.gameThread != null) {
            long frameStart = System.currentTimeMillis();
            long elapsed = frameStart - lastFrame;
            lastFrame = frameStart;
            updateGame(elapsed);
            repaint();
            serviceRepaints();
            try {
                // Sleeps for the rest of the frame budget, with a floor of 5 ms. For example, a
                // 100 ms budget with 30 ms of work sleeps 70 ms, and 120 ms of work still sleeps 5
                // ms.
                Thread.sleep(Math.max(5L, this.frameDelayMs - (System.currentTimeMillis() - frameStart)));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Digit keys (codes 48 to 57) set bits 0 to 9, '*' (42) sets 1024 and '#' (35) sets 2048.
     * Because the digits are tested first, a keypad digit never falls through to the game-action
     * mapping. Bits accumulate, so keys held together combine in keyState.
     */
    public void keyPressed(int keyCode) {
        int gameAction;
        if (keyCode == 48) {
            this.keyState |= 1;
        } else if (keyCode == 49) {
            this.keyState |= 2;
        } else if (keyCode == 50) {
            this.keyState |= 4;
        } else if (keyCode == 51) {
            this.keyState |= 8;
        } else if (keyCode == 52) {
            this.keyState |= 16;
        } else if (keyCode == 53) {
            this.keyState |= 32;
        } else if (keyCode == 54) {
            this.keyState |= 64;
        } else if (keyCode == 55) {
            this.keyState |= 128;
        } else if (keyCode == 56) {
            this.keyState |= 256;
        } else if (keyCode == 57) {
            this.keyState |= 512;
        } else if (keyCode == 35) {
            this.keyState |= 2048;
        } else if (keyCode == 42) {
            this.keyState |= 1024;
        } else if (keyCode == this.extraKeyCodes[0]) {
            this.keyState |= 16384;
        } else if (keyCode == this.extraKeyCodes[1]) {
            this.keyState |= 32768;
        } else {
            // getGameAction values 2, 5, 1, 6 and 8 are the Canvas LEFT, RIGHT, UP, DOWN and FIRE
            // actions; they map onto digit bits 4, 6, 2, 8 and 5, or onto the ALT bits when
            // altKeys is set.
            try {
                gameAction = getGameAction(keyCode);
            } catch (Exception ignored) {
                gameAction = 0;
            }
            if (gameAction == 2) {
                if (this.altKeys) {
                    this.keyState |= 4194304;
                } else {
                    this.keyState |= 16;
                }
            } else if (gameAction == 5) {
                if (this.altKeys) {
                    this.keyState |= 8388608;
                } else {
                    this.keyState |= 64;
                }
            } else if (gameAction == 1) {
                if (this.altKeys) {
                    this.keyState |= 16777216;
                } else {
                    this.keyState |= 4;
                }
            } else if (gameAction == 6) {
                if (this.altKeys) {
                    this.keyState |= 33554432;
                } else {
                    this.keyState |= 256;
                }
            } else if (gameAction == 8) {
                if (this.altKeys) {
                    this.keyState |= 67108864;
                } else {
                    this.keyState |= 32;
                }
            }
        }
        // handleKeyAction runs once per press, with the combined mask of every key currently
        // recorded.
        if (this.keyState != 0) {
            handleKeyAction(this.keyState);
        }
    }

    /**
     * Any key release clears the whole mask, so releaseKeys always receives 0. That ends throttle,
     * steering and help scrolling even if another key is still down.
     */
    public final void keyReleased(int keyCode) {
        int gameAction;
        this.keyState = 0;
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception ignored) {
            gameAction = 0;
        }
        if (gameAction == 2) {
            if (this.altKeys) {
                this.keyState &= -4194305;
            } else {
                this.keyState &= -17;
            }
        } else if (gameAction == 5) {
            if (this.altKeys) {
                this.keyState &= -8388609;
            } else {
                this.keyState &= -65;
            }
        } else if (gameAction == 1) {
            if (this.altKeys) {
                this.keyState &= -16777217;
            } else {
                this.keyState &= -5;
            }
        } else if (gameAction == 6) {
            if (this.altKeys) {
                this.keyState &= -33554433;
            } else {
                this.keyState &= -257;
            }
        } else if (gameAction == 8) {
            if (this.altKeys) {
                this.keyState &= -67108865;
            } else {
                this.keyState &= -33;
            }
        }
        if (keyCode == 48) {
            this.keyState &= -2;
        } else if (keyCode == 49) {
            this.keyState &= -3;
        } else if (keyCode == 50) {
            this.keyState &= -5;
        } else if (keyCode == 51) {
            this.keyState &= -9;
        } else if (keyCode == 52) {
            this.keyState &= -17;
        } else if (keyCode == 53) {
            this.keyState &= -33;
        } else if (keyCode == 54) {
            this.keyState &= -65;
        } else if (keyCode == 55) {
            this.keyState &= -129;
        } else if (keyCode == 56) {
            this.keyState &= -257;
        } else if (keyCode == 57) {
            this.keyState &= -513;
        } else if (keyCode == 35) {
            this.keyState &= -2049;
        } else if (keyCode == 42) {
            this.keyState &= -1025;
        } else if (keyCode == this.extraKeyCodes[0]) {
            this.keyState &= -16385;
        } else if (keyCode == this.extraKeyCodes[1]) {
            this.keyState &= -32769;
        }
        releaseKeys(this.keyState);
    }

    public void init(ResourceLoader resourceLoader) {
        loadResources(resourceLoader);
    }

    /**
     * Builds one button sprite for each non-null command, up to the first null, and places them in
     * a row that wraps around. The first command starts selected, so selectedCommand must be a
     * valid index when this runs.
     */
    public void setCommands(Command[] commandArr) {
        this.commands = commandArr;
        this.commandLayer = addLayer();
        this.buttons = new Vector();
        int x = 0;
        this.commandCount = 0;
        while (this.commandCount < commandArr.length && commandArr[this.commandCount] != null) {
            // Button image ids are offset from 6 by each command's priority. Frames are squares of
            // the image's smaller side, which setButtonState switches between frames 0 and 1.
            Image image = this.resources.loadImage(6 + commandArr[this.commandCount].getPriority());
            Sprite sprite = new Sprite(image, Math.min(image.getWidth(), image.getHeight()), Math.min(image.getWidth(), image.getHeight()));
            this.buttons.addElement(sprite);
            // x and spacing are recomputed inside the loop, so the last loaded image decides the
            // centre position and the gap between buttons, which is twice its width.
            x = (getWidth() - image.getWidth()) / 2;
            this.spacing = image.getWidth() * 2;
            addToLayer(this.commandLayer, sprite);
            this.commandCount++;
        }
        // Bounds of the row, with the centre slot at x. Example with 4 buttons, x = 50 and spacing
        // 40: minX = 50 - 2*40 = -30 and maxX = 50 + (3 - 2)*40 = 90, so the buttons start at 50,
        // 90, -30 and 10.
        this.minX = x - ((this.commandCount / 2) * this.spacing);
        this.maxX = x + ((((this.commandCount - 1) - (this.commandCount / 2)) * this.spacing));
        for (int i = 0; i < this.commandCount; i++) {
            ((Sprite) this.buttons.elementAt(i)).setPosition(x, this.resources.getConfig(5002));
            x += this.spacing;
            if (x > this.maxX) {
                x = this.minX;
            }
        }
        // Packs three configuration bytes into 0xRRGGBB. For example, 255, 128 and 0 give
        // 0xFF8000.
        this.highlightColor = (this.resources.getConfig(5003) << 16) + (this.resources.getConfig(5004) << 8) + this.resources.getConfig(5005);
        this.backgroundColor = (this.resources.getConfig(5006) << 16) + (this.resources.getConfig(5007) << 8) + this.resources.getConfig(5008);
        this.activeCommand = commandArr[this.selectedCommand];
    }

    void setButtonState(int index, boolean selected) {
        ((Sprite) this.buttons.elementAt(index)).setFrame(selected ? 1 : 0);
    }

    public void startGameThread() {
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    public void stopThreads() {
        this.helpThread = null;
        this.creditsThread = null;
        this.gameThread = null;
        this.splashThread = null;
        this.menuThread = null;
    }

    /**
     * Every start method passes this same object to a new Thread, so the running loop is chosen by
     * which thread field matches. A thread started after its field was replaced matches nothing
     * and ends at once.
     */
    public void run() {
        Thread currentThread = Thread.currentThread();
        if (currentThread == this.splashThread) {
            runSplash();
        } else if (currentThread == this.menuThread) {
            runMenu();
        } else if (currentThread == this.gameThread) {
            gameLoop();
        } else if (currentThread == this.creditsThread) {
            runCredits();
        } else if (currentThread == this.helpThread) {
            runHelp();
        }
    }

    public void startSplashThread() {
        this.splashThread = new Thread(this);
        this.splashThread.start();
    }

    /**
     * Shows resource image 0 for two seconds if it loads, then always clears it and switches the
     * loader to state 1. The load and the wait are wrapped so a missing image only skips the
     * pause.
     */
    public void runSplash() {
        try {
            this.splashImage = this.resources.loadImage(0);
            if (this.splashImage != null) {
                repaint();
                serviceRepaints();
                try {
                    Thread.sleep(2000L);
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        this.splashImage = null;
        this.resources.changeState(1);
    }

    public void startMenuThread() {
        this.menuThread = new Thread(this);
        this.menuThread.start();
    }

    /**
     * Redraws the menu into an offscreen image every 50 ms until menuThread is cleared. It
     * animates the button slide and the orbiting dots and draws the selected command's label; the
     * screen shows the image through paintSplash.
     */
    public void runMenu() {
        int width = getWidth();
        int height = getHeight();
        int centerX = getWidth() / 2;
        // The dots orbit the middle of the button row, at a radius of a quarter of the smaller
        // screen side.
        int centerY = this.resources.getConfig(5002) + ((Sprite) this.buttons.elementAt(0)).getFrameHeight() / 2;
        int radius = Math.min(width, height) / 4;
        this.frameCounter = 0L;
        // The offscreen buffer is created once and stored in splashImage, which paintSplash draws
        // in state 1. Later menu runs reuse the buffer because menuBackground is already set.
        if (this.menuBackground == null) {
            this.menuBackground = this.resources.loadImage(2);
            this.splashImage = Image.createImage(getWidth(), getHeight());
            this.offGraphics = this.splashImage.getGraphics();
        }
        this.labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        while (this.menuThread != null) {
            this.offGraphics.drawImage(this.menuBackground, 0, 0, 20);
            if (this.ready) {
                if (this.moveDirection != 0) {
                    int direction = -1;
                    if (this.moveDirection == RIGHT) {
                        direction = 1;
                    }
                    // One step every 20 ms, so a slide takes 200 ms. Each button sits at its start
                    // x plus direction * spacing * step / 10; with spacing 40, step 5 is 20 pixels
                    // along.
                    int step = (int) ((System.currentTimeMillis() - this.goStartTime) / 20L);
                    if (step <= 10) {
                        for (int i = 0; i < this.commandCount; i++) {
                            Sprite sprite = (Sprite) this.buttons.elementAt(i);
                            sprite.setPosition(this.startX[i] + direction * this.spacing * step / 10, sprite.getY());
                        }
                    } else {
                        // When the slide ends, buttons that went past minX or maxX jump to the
                        // opposite end and the rest snap exactly one spacing along, which closes
                        // the ring.
                        for (int i = 0; i < this.commandCount; i++) {
                            Sprite sprite = (Sprite) this.buttons.elementAt(i);
                            if (sprite.getX() < this.minX) {
                                sprite.setPosition(this.maxX, sprite.getY());
                            } else if (sprite.getX() > this.maxX) {
                                sprite.setPosition(this.minX, sprite.getY());
                            } else {
                                sprite.setPosition(this.startX[i] + direction * this.spacing, sprite.getY());
                            }
                        }
                        this.moveDirection = 0;
                    }
                }
                drawLayer(this.commandLayer, this.offGraphics, 0, 0);
                // Two groups of five dots orbiting around the selected button
                int angle = (int) ((this.frameCounter * 4L) % 256L);
                int baseAngle = angle;
                for (int group = 0; group < 2; group++) {
                    for (int dot = 0; dot < 5; dot++) {
                        // Brightness runs 127, 159, 191, 223, 255 across the five dots, and each
                        // dot is also 1 pixel larger than the last, from 2 to 6 pixels.
                        this.offGraphics.setColor(((127 + dot * 32) << 16) + ((127 + dot * 32) << 8) + (127 + dot * 32));
                        int cosAngle = (angle + 64) % 256;
                        // Reading the table 64 units ahead (a quarter of the cycle) gives the x
                        // offset and reading at the angle gives the y offset; each signed byte is
                        // scaled by radius / 127. The dot is centred by shifting it back by half
                        // its growth.
                        this.offGraphics.fillArc(this.sineTable[cosAngle] * radius / 127 + centerX - 1 - dot / 2, this.sineTable[angle] * radius / 127 + centerY - 1 - dot / 2, 2 + dot, 2 + dot, 0, 360);
                        angle = (angle + 10) % 256;
                    }
                    // The second group starts half a circle, 128 units, away from the first.
                    angle = (baseAngle + 128) % 256;
                }
                // The label band sits on the bottom line of the screen and is cleared with the
                // background colour before the selected label is drawn centred in the highlight
                // colour.
                int labelY = (getHeight() - this.labelFont.getHeight()) - 1;
                this.offGraphics.setFont(this.labelFont);
                String label = this.commands[this.selectedCommand].getLabel();
                this.offGraphics.setColor(this.backgroundColor);
                this.offGraphics.fillRect(0, labelY - 1, getWidth(), this.labelFont.getHeight());
                this.offGraphics.setColor(this.highlightColor);
                this.offGraphics.drawString(label, width / 2, labelY, 17);
            }
            repaint();
            this.frameCounter++;
            try {
                Thread.sleep(50L);
            } catch (Exception ignored) {
            }
        }
    }

    public void startCreditsThread() {
        this.creditsThread = new Thread(this);
        this.creditsThread.start();
    }

    /**
     * Builds the score lines once, then redraws them every 100 ms into the shared offscreen buffer
     * until creditsThread is cleared. runMenu must already have created offGraphics.
     */
    public void runCredits() {
        this.labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        int width = getWidth();
        int height = getHeight();
        int fontHeight = this.labelFont.getHeight();
        int lastLineY = 10000;
        this.offGraphics.setFont(this.labelFont);
        int count = 0;
        // Holds the title plus three lines per score (rank, name, value). 25 entries fit eight
        // scores; the no-score branch uses three.
        String[] lines = new String[25];
        lines[count++] = this.resources.getText(1);
        if (this.resources.highScoreCount != 0) {
            for (int i = 0; i < this.resources.highScoreCount; i++) {
                lines[count++] = String.valueOf(i + 1);
                // Names longer than 12 characters are cut to their first 10 characters plus "..".
                if (this.resources.highScoreNames[i].length() > 12) {
                    lines[count++] = new StringBuffer().append(this.resources.highScoreNames[i].substring(0, 10)).append("..").toString();
                } else {
                    lines[count++] = this.resources.highScoreNames[i];
                }
                lines[count++] = String.valueOf(this.resources.highScoreValues[i]);
            }
        } else {
            String text = this.resources.getText(29);
            // Splits the message at the first space at or after its middle. For "ab cd ef" (length
            // 8) the search starts at index 3, finds the space at 5 and gives "ab cd" and "ef";
            // with no such space the whole text goes on one line.
            int indexOf = text.indexOf(' ', (text.length() / 2) - 1);
            if (indexOf != -1) {
                lines[count++] = text.substring(0, indexOf);
                lines[count++] = text.substring(indexOf + 1);
            } else {
                lines[count++] = text;
                lines[count++] = "";
            }
        }
        int highlightIndex = this.resources.highlightIndex;
        this.frameCounter = 0L;
        int scroll = 0;
        int left = 5;
        int clipWidth = width - 10;
        int top = 10;
        int clipHeight = height - 20;
        while (this.creditsThread != null) {
            this.offGraphics.setColor(this.backgroundColor);
            this.offGraphics.fillRect(0, 0, getWidth(), getHeight());
            this.offGraphics.setClip(left, top, clipWidth, clipHeight);
            this.offGraphics.setColor(this.highlightColor);
            int line = 0;
            // Scrolling starts only when scores exist and after 50 frames, about five seconds, so
            // the top of the list stays readable first.
            if (this.resources.highScoreCount > 0 && this.frameCounter > 50L) {
                // Once scroll passes the lowest position recorded for the last line plus the
                // screen height and top margin, it resets to minus the clip height, so the list
                // re-enters from the bottom of the clip.
                if (scroll < lastLineY + height + top) {
                    scroll++;
                } else {
                    scroll = -clipHeight;
                }
            }
            // Every line is drawn relative to the scroll offset; the clip set above hides anything
            // outside the inner rectangle.
            int y = top + fontHeight - scroll;
            this.offGraphics.drawString(lines[line++], getWidth() / 2, y, 65);
            y += fontHeight;
            if (this.resources.highScoreCount != 0) {
                for (int i = 0; i < this.resources.highScoreCount; i++) {
                    this.offGraphics.setColor(this.highlightColor);
                    this.offGraphics.drawString(lines[line++], left + 10, y, 72);
                    this.offGraphics.drawString(lines[line++], left + 20, y, 68);
                    y += fontHeight;
                    this.offGraphics.drawString(lines[line++], left + clipWidth, y, 72);
                    y += fontHeight;
                }
            } else {
                this.offGraphics.drawString(lines[line++], width / 2, y, 65);
                y += fontHeight;
                this.offGraphics.drawString(lines[line++], width / 2, y, 65);
            }
            if (y < lastLineY) {
                lastLineY = y;
            }
            this.offGraphics.setClip(0, 0, width, height);
            repaint();
            this.frameCounter++;
            try {
                Thread.sleep(100L);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Builds the help text, word-wraps it into wrappedLines for the textWidth column, computes
     * maxScroll and starts the help thread. It relies on this.resources also being the MIDlet, for
     * the version property.
     */
    public void prepareHelp() {
        this.wrappedLines = new Vector();
        this.fullText = new StringBuffer().append(this.resources.getText(200)).append(this.resources.versionPrefix).append(((MIDlet) this.resources).getAppProperty("MIDlet-Version")).toString();
        this.titleText = this.resources.getText(2);
        this.lineHeight = this.plainFont.getHeight();
        // Backslashes in the text resource act as line breaks.
        this.fullText = this.fullText.replace('\\', '\n');
        this.textPos = 0;
        while (this.textPos < this.fullText.length()) {
            this.lineWidth = 0;
            this.remainingText = this.fullText.substring(this.textPos);
            // Case 1: the next newline comes before the width limit. The line ends there, and
            // lineLength gains one so the newline itself is consumed. This width test uses the
            // bold font even though lines are drawn in the plain font.
            if ((this.lineIndex = this.remainingText.indexOf('\n')) != -1 && (this.lineWidth = this.boldFont.stringWidth(this.remainingText.substring(0, this.lineIndex))) < this.textWidth) {
                this.lineLength = this.lineIndex;
                this.lineText = this.remainingText.substring(0, this.lineLength);
                this.lineLength++;
            } else if (((this.lineIndex = this.remainingText.indexOf(' ')) != -1) && this.plainFont.stringWidth(this.remainingText.substring(0, this.lineIndex)) < this.textWidth) {
                do {
                    this.lineLength = this.lineIndex;
                    if (this.lineIndex >= this.remainingText.length() || (this.spaceIndex = this.remainingText.substring(this.lineIndex).indexOf(' ')) == -1) {
                        this.lineIndex = this.remainingText.length();
                    } else {
                        this.lineIndex += this.spaceIndex + 1;
                    }
                } while (this.lineLength < this.remainingText.length() && this.plainFont.stringWidth(this.remainingText.substring(0, this.lineIndex)) < this.textWidth);
                this.lineText = this.remainingText.substring(0, this.lineLength);
            } else {
                // Case 3: no break fits, so the line grows one character at a time until it
                // reaches the width, then drops the last character if it overflowed.
                this.lineLength = 0;
                do {
                    this.lineLength++;
                } while (this.lineLength < this.remainingText.length() && this.plainFont.stringWidth(this.remainingText.substring(0, this.lineLength)) < this.textWidth);
                if (this.plainFont.stringWidth(this.remainingText.substring(0, this.lineLength)) >= this.textWidth) {
                    this.lineLength--;
                }
                this.lineText = this.remainingText.substring(0, this.lineLength);
            }
            this.wrappedLines.addElement(this.lineText);
            this.textPos += this.lineLength;
        }
        // The extra line of height leaves a blank line after the last text line when scrolled to
        // the end.
        this.maxScroll = ((this.wrappedLines.size() + 1) * this.lineHeight) - this.panelHeight;
        this.helpThread = new Thread(this);
        this.helpThread.start();
    }

    /**
     * Redraws the help page every 50 ms while this thread is still helpThread. It draws a title
     * bar, a scrollbar and the visible slice of wrappedLines, and scrolls 8 pixels per tick while
     * scrollDir is set.
     */
    public void runHelp() {
        while (this.helpThread == Thread.currentThread()) {
            this.offGraphics.setColor(this.backgroundColor);
            this.offGraphics.fillRect(0, 0, getWidth(), getHeight());
            if (this.scrollDir == UP) {
                this.scrollY = Math.max(0, this.scrollY - 8);
            } else if (this.scrollDir == DOWN) {
                this.scrollY = Math.min(this.maxScroll, this.scrollY + 8);
            }
            this.offGraphics.setColor(this.highlightColor);
            this.offGraphics.setFont(this.boldFont);
            this.offGraphics.setClip(0, 0, getWidth(), getHeight());
            this.offGraphics.fillRect(0, 0, getWidth(), this.boldFont.getHeight() + 1);
            this.offGraphics.setColor(this.backgroundColor);
            this.offGraphics.drawString(this.titleText, 2, 2, 20);
            this.offGraphics.setColor(this.highlightColor);
            this.offGraphics.drawRect(getWidth() - 6, 16, 4, this.panelHeight);
            // Thumb position = 16 + scrollY * (panelHeight - 16) / maxScroll. For panelHeight 182,
            // maxScroll 300 and scrollY 150 that is 16 + 83 = 99. Math.max guards against a zero
            // or negative maxScroll.
            this.offGraphics.fillRect(getWidth() - 6, 16 + ((this.scrollY * (this.panelHeight - 16)) / Math.max(1, this.maxScroll)), 4, 16);
            this.offGraphics.setClip(2, 16, this.textWidth, this.panelHeight);
            this.drawY = 16;
            // The first drawn line is scrollY / lineHeight, and lines always start at y 16, so the
            // text moves in whole lines even though scrollY changes by 8.
            this.lineIndex = this.scrollY / this.lineHeight;
            this.offGraphics.setFont(this.plainFont);
            try {
                while (this.drawY < 16 + this.panelHeight && this.lineIndex < this.wrappedLines.size()) {
                    this.offGraphics.drawString((String) this.wrappedLines.elementAt(this.lineIndex), 2, this.drawY, 20);
                    this.lineIndex++;
                    this.drawY += this.lineHeight;
                }
                this.offGraphics.setClip(0, 0, getWidth(), getHeight());
                repaint();
            } catch (Exception ignored) {
            }
            try {
                Thread.sleep(50L);
            } catch (Exception ignored) {
            }
        }
    }

    public void setSplashProgress(int progress) {
        this.splashProgress = progress;
        repaint();
        serviceRepaints();
    }

    /**
     * Draws every screen except the game. In state 1 it draws the menu buffer, plus a progress bar
     * over the label band; in states 0, 3 and 4 it draws splashImage centred on black.
     */
    public void paintSplash(Graphics graphics) {
        int state = this.resources.state;
        graphics.setClip(0, 0, getWidth(), getHeight());
        if (state == 1 && this.splashImage != null) {
            graphics.drawImage(this.splashImage, 0, 0, 0);
            int height = (getHeight() - this.labelFont.getHeight()) - 1;
            if (this.splashProgress > 0) {
                graphics.setColor(this.backgroundColor);
                graphics.fillRect(0, height - 1, getWidth(), this.labelFont.getHeight());
            }
            graphics.setColor(this.highlightColor);
            graphics.fillRect(0, height - 1, (getWidth() * this.splashProgress) / 100, this.labelFont.getHeight());
        } else if ((state == 3 || state == 4 || state == 0) && this.splashImage != null) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.drawImage(this.splashImage, (getWidth() - this.splashImage.getWidth()) / 2, (getHeight() - this.splashImage.getHeight()) / 2, 0);
        }
    }

    /**
     * Menu and help navigation, run for each key press before the driving controls. Left-type keys
     * (4, 2, alt left) select the previous command and right-type keys (6, 8, alt right) the next,
     * wrapping at both ends; in state 4 they scroll the help page instead. The fire-type keys (5,
     * alt fire, both extras) then run the active command or leave credits or help.
     */
    public void handleInput(long keys) {
        // The first press in state 1 only makes the menu visible and is otherwise consumed.
        if (!this.ready && this.resources.state == 1) {
            this.ready = true;
            return;
        }
        if (this.moveDirection != 0) {
            return;
        }
        // EXTRA1 during play (state 2) returns to the menu. keyReleased(0) clears the key mask so
        // the same press is not seen again.
        if ((keys & KEYBIT_EXTRA1) > 0 && this.resources.state == 2) {
            this.resources.changeState(1);
            keyReleased(0);
            return;
        }
        if (this.resources.state == 2) {
            return;
        }
        if ((keys & KEYBIT_NUM4) <= 0 && (keys & KEYBIT_NUM2) <= 0 && (keys & KEYBIT_ALT_LEFT) <= 0) {
            if ((keys & KEYBIT_NUM6) > 0 || (keys & KEYBIT_NUM8) > 0 || (keys & KEYBIT_ALT_RIGHT) > 0) {
                if (this.resources.state == 1) {
                    this.moveDirection = LEFT;
                    if (this.selectedCommand == this.commandCount - 1) {
                        this.selectedCommand = 0;
                    } else {
                        this.selectedCommand++;
                    }
                } else if (this.resources.state == 4) {
                    this.scrollDir = DOWN;
                }
                // Clearing keys here means a right-type press can never also count as fire below.
                keys = 0;
            }
        } else if (this.resources.state == 1) {
            this.moveDirection = RIGHT;
            if (this.selectedCommand == 0) {
                this.selectedCommand = this.commandCount - 1;
            } else {
                this.selectedCommand--;
            }
        } else if (this.resources.state == 4) {
            this.scrollDir = UP;
        }
        // Records where each button starts the slide and the time it started; runMenu interpolates
        // from these values.
        if (this.moveDirection > 0) {
            this.activeCommand = this.commands[this.selectedCommand];
            this.startX = new int[this.commandCount];
            this.goStartTime = System.currentTimeMillis();
            for (int i = 0; i < this.commandCount; i++) {
                this.startX[i] = ((Sprite) this.buttons.elementAt(i)).getX();
            }
        }
        if ((keys & KEYBIT_NUM5) <= 0 && (keys & KEYBIT_ALT_FIRE) <= 0 && (keys & KEYBIT_EXTRA1) <= 0 && (keys & KEYBIT_EXTRA2) <= 0) {
            return;
        }
        // Outside credits and help, the selected command goes to the loader, but only once the
        // splash thread has ended. Inside credits or help, fire returns to the menu state.
        if (this.creditsThread == null && this.helpThread == null) {
            if (this.splashThread == null) {
                this.resources.commandAction(this.activeCommand, this);
                keyReleased(0);
            }
        } else {
            this.resources.changeState(1);
            keyReleased(0);
        }
    }

    public void resetScroll(long keys) {
        this.scrollDir = 0;
    }

    public void vibrateIfEnabled(long duration) {
        if (this.resources.vibraEnabled) {
            vibrate(duration);
        }
    }

    public void playSoundIfEnabled(int soundId) {
        if (this.resources.soundEnabled) {
            playSoundEffect(soundId);
        }
    }

    public GameCanvas(ResourceLoader resourceLoader) {
        init(resourceLoader);
        this.hudFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    /**
     * Loads the game assets and level tables on the first call only, reporting progress through
     * the splash bar, then resets to level 0 on every call. Loading exceptions are swallowed, so a
     * failed resource leaves the fields that depend on it null.
     */
    public void loadGame() {
        if (this.firstRun) {
            // Configuration entry 1 selects one of three variants (1, 2 or 3). It changes lane
            // tables, HUD images, car sprites, the checkpoint time scale and the mask scaling in
            // isPixelSet.
            this.tickScale = this.resources.getConfig(2);
            // Replacement lane bounds for variant 1, in the same packed form as the defaults:
            // 40099 allows either 40 to 75 or 99 to 134 with the matching maximum 75134.
            if (this.resources.getConfig(1) == 1) {
                this.minLanePos[3] = 40;
                this.minLanePos[1] = 40;
                this.minLanePos[0] = 40;
                this.minLanePos[10] = 66;
                this.minLanePos[6] = 66;
                this.minLanePos[5] = 66;
                this.minLanePos[4] = 66;
                this.minLanePos[2] = 14;
                this.minLanePos[7] = 40099;
                this.minLanePos[8] = 14099;
                this.minLanePos[9] = 40099;
                this.maxLanePos[6] = 134;
                this.maxLanePos[4] = 134;
                this.maxLanePos[0] = 134;
                this.maxLanePos[10] = 108;
                this.maxLanePos[3] = 108;
                this.maxLanePos[2] = 108;
                this.maxLanePos[1] = 108;
                this.maxLanePos[5] = 161;
                this.maxLanePos[7] = 75134;
                this.maxLanePos[8] = 75161;
                this.maxLanePos[9] = 75134;
            }
            if (this.resources.getConfig(1) == 3) {
                this.minLanePos[3] = 27;
                this.minLanePos[1] = 27;
                this.minLanePos[0] = 27;
                this.minLanePos[10] = 45;
                this.minLanePos[6] = 45;
                this.minLanePos[5] = 45;
                this.minLanePos[4] = 45;
                this.minLanePos[2] = 9;
                this.minLanePos[7] = 27068;
                this.minLanePos[8] = 9068;
                this.minLanePos[9] = 27068;
                this.maxLanePos[6] = 92;
                this.maxLanePos[4] = 92;
                this.maxLanePos[0] = 92;
                this.maxLanePos[10] = 74;
                this.maxLanePos[3] = 74;
                this.maxLanePos[2] = 74;
                this.maxLanePos[1] = 74;
                this.maxLanePos[5] = 110;
                this.maxLanePos[7] = 51092;
                this.maxLanePos[8] = 51110;
                this.maxLanePos[9] = 51092;
            }
            try {
                setFrameRate(10);
                this.carLayer = addLayer();
                this.frameBuffer = Image.createImage(getWidth(), getHeight());
                this.levelIndex = 0;
                if (this.resources.getConfig(1) != 3) {
                    for (int i = 0; i < 5; i++) {
                        this.hudImages[i] = this.resources.loadImage(49 + i);
                    }
                    System.gc();
                }
                // The reads must follow the resource's layout: five road lists, then five
                // checkpoint row lists, then five seconds lists. Each level's row and seconds
                // lists have the same length, which updateGame relies on when it indexes both with
                // segmentIndex.
                InputStream stream = ResourceLoader.openResource(96);
                this.roadSegments[0] = readBytes(stream, 42);
                this.roadSegments[1] = readBytes(stream, 47);
                this.roadSegments[2] = readBytes(stream, 63);
                this.roadSegments[3] = readBytes(stream, 68);
                this.roadSegments[4] = readBytes(stream, 67);
                this.roadSegments[5] = new byte[]{0, 0};
                this.checkpointRows[0] = readBytes(stream, 7);
                this.checkpointRows[1] = readBytes(stream, 8);
                this.checkpointRows[2] = readBytes(stream, 8);
                // The second row mark of level 1 is raised by one after reading.
                this.checkpointRows[1][1]++;
                this.checkpointRows[3] = readBytes(stream, 7);
                this.checkpointRows[4] = readBytes(stream, 10);
                this.checkpointRows[5] = new byte[]{0, 100};
                this.checkpointSeconds[0] = readBytes(stream, 7);
                this.checkpointSeconds[1] = readBytes(stream, 8);
                this.checkpointSeconds[2] = readBytes(stream, 8);
                this.checkpointSeconds[3] = readBytes(stream, 7);
                this.checkpointSeconds[4] = readBytes(stream, 10);
                this.checkpointSeconds[5] = new byte[]{0, 10};
                // Variants 1 and 3 cut every checkpoint time to three quarters with integer
                // division: 20 becomes 15 and 7 becomes 5.
                if (this.resources.getConfig(1) == 1) {
                    for (int i = 0; i < 7; i++) {
                        this.checkpointSeconds[0][i] = (byte) (this.checkpointSeconds[0][i] * 3 / 4);
                    }
                    for (int i = 0; i < 8; i++) {
                        this.checkpointSeconds[1][i] = (byte) (this.checkpointSeconds[1][i] * 3 / 4);
                    }
                    for (int i = 0; i < 8; i++) {
                        this.checkpointSeconds[2][i] = (byte) (this.checkpointSeconds[2][i] * 3 / 4);
                    }
                    for (int i = 0; i < 7; i++) {
                        this.checkpointSeconds[3][i] = (byte) (this.checkpointSeconds[3][i] * 3 / 4);
                    }
                    for (int i = 0; i < 10; i++) {
                        this.checkpointSeconds[4][i] = (byte) (this.checkpointSeconds[4][i] * 3 / 4);
                    }
                }
                if (this.resources.getConfig(1) == 3) {
                    for (int i = 0; i < 7; i++) {
                        this.checkpointSeconds[0][i] = (byte) (this.checkpointSeconds[0][i] * 3 / 4);
                    }
                    for (int i = 0; i < 8; i++) {
                        this.checkpointSeconds[1][i] = (byte) (this.checkpointSeconds[1][i] * 3 / 4);
                    }
                    for (int i = 0; i < 8; i++) {
                        this.checkpointSeconds[2][i] = (byte) (this.checkpointSeconds[2][i] * 3 / 4);
                    }
                    for (int i = 0; i < 7; i++) {
                        this.checkpointSeconds[3][i] = (byte) (this.checkpointSeconds[3][i] * 3 / 4);
                    }
                    for (int i = 0; i < 10; i++) {
                        this.checkpointSeconds[4][i] = (byte) (this.checkpointSeconds[4][i] * 3 / 4);
                    }
                }
                stream.close();
                System.gc();
                this.loading = true;
                setSplashProgress(1);
                this.playerImage = this.resources.loadImage(42);
                // Variant 2 draws the car as one of three sprites (straight, left, right); the
                // other variants draw playerImage directly.
                if (this.resources.getConfig(1) == 2) {
                    this.carSprites = new Sprite[3];
                    this.carSprites[0] = new Sprite(this.playerImage, this.playerImage.getWidth(), this.playerImage.getHeight());
                    this.carSprites[1] = new Sprite(this.resources.loadImage(45), this.playerImage.getWidth(), this.playerImage.getHeight());
                    this.carSprites[2] = new Sprite(this.resources.loadImage(43), this.playerImage.getWidth(), this.playerImage.getHeight());
                }
                setSplashProgress(5);
                for (int i = 0; i < this.spriteCount; i++) {
                    this.obstacleImages[i] = this.resources.loadImage(32 + i);
                }
                setSplashProgress(15);
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 3; col++) {
                        this.wreckImages[row][col] = this.resources.loadImage(16 + (row * 3) + col);
                    }
                }
                System.gc();
                // Masks come from ids 64 upward, one per road image, so they line up index by
                // index with roadImages.
                for (int i = 0; i < this.imageCount; i++) {
                    byte[] mask = ResourceLoader.loadBytes(64 + i);
                    this.roadMasks.addElement(mask);
                }
                ResourceLoader.releaseCache();
                System.gc();
            } catch (Exception ignored) {
            }
            // Places the car so that 10 pixels are left below it at the bottom of the screen.
            this.carBottomMargin = this.playerImage.getHeight() + 10;
            this.carY = getHeight() - this.carBottomMargin;
            setSplashProgress(30);
            this.loading = false;
            repaint();
        }
        resetLevel();
    }

    /**
     * Schedules level 0 with a zero score. updateGame performs the actual startLevel on the game
     * thread at the start of its next frame.
     */
    public void resetLevel() {
        this.pendingLevelStart = true;
        this.levelIndex = 0;
        this.score = 0;
    }

    /**
     * Stores the percentage, repaints at once and pauses 50 ms so the bar is visible; eleven road
     * images therefore add at least 550 ms to a level change.
     */
    public void updateLoadProgress(int percent) {
        this.loadPercent = percent;
        repaint();
        serviceRepaints();
        try {
            Thread.sleep(50L);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns a buffer of exactly length bytes, filled by a single read call. Consecutive calls
     * walk through the stream in order.
     */
    private byte[] readBytes(InputStream inputStream, int length) throws IOException {
        byte[] buffer = new byte[length];
        inputStream.read(buffer);
        return buffer;
    }

    /**
     * Dropping the cached banner and overlay makes paintFrame and drawGame load them again the
     * next time they are needed.
     */
    public void reinitGraphics() {
        this.bannerImage = null;
        this.overlayImage = null;
        this.frameBuffer.getGraphics().setFont(this.hudFont);
        resetLevel();
    }

    public void start() {
        startGameThread();
    }

    /**
     * Clearing the thread fields makes every running loop exit after its current pass; the game
     * also stays paused until a key is pressed.
     */
    public void stop() {
        stopThreads();
        this.paused = true;
        if (this.resources.getConfig(1) == 2) {
            stopAllSounds();
        }
    }

    /**
     * Score can drop below zero while reversing, because each frame adds the signed speed, so it
     * is clamped here.
     */
    public int getScore() {
        if (this.score < 0) {
            this.score = 0;
        }
        return this.score;
    }

    /**
     * Advances one frame. It first handles pending level starts, restarts, vibration and cooldown.
     * It then runs movement, checkpoints, collisions, obstacles and road scrolling while play is
     * active, draws the frame and charges the elapsed time. Any exception ends the frame silently,
     * so gameLoop keeps running.
     */
    public void updateGame(long elapsed) {
        try {
            // Level setup runs here, on the game thread, so it never overlaps with a frame that is
            // being drawn.
            if (this.pendingLevelStart) {
                startLevel(this.levelIndex);
                this.pendingLevelStart = false;
            }
            if (this.pendingRestart) {
                this.pendingRestart = false;
                this.overlayImage = null;
                System.gc();
                this.resources.endGame();
                this.gameState = 0;
            }
            if (this.vibrateRequested) {
                vibrateIfEnabled(20L);
                this.vibrateRequested = false;
            }
            // The score flash clears only once the checkpoint cooldown has run out.
            if (this.scoreFlash && this.canRepeat && this.cooldown == 0) {
                this.scoreFlash = false;
            }
            if (this.cooldown > 0) {
                this.cooldown--;
            }
            // Movement is frozen once the race is finished, while paused, and in states 4 and
            // above (time up, all levels done, level complete, overlay).
            if (!this.finished && !this.paused && this.gameState < 4) {
                if (this.resources.getConfig(1) == 2 && this.tickCount == 3) {
                    stopAllSounds();
                }
                // During the start message (state 1), score, steering and throttle are skipped;
                // distance still advances by speed, which startLevel set to 0.
                if (this.gameState != 1) {
                    // Score grows by the signed speed each frame, so driving backwards lowers it.
                    this.score += this.speed;
                    this.carDeltaX = 0;
                    // Steering works only while moving forward. A fresh press moves 2 pixels (4 in
                    // variant 1) and a held key moves 4 (8 in variant 1); carDeltaX keeps this
                    // frame's move so collision handling can undo it.
                    if (LEFT == this.steerDir) {
                        if (this.speed > 0) {
                            if (this.resources.getConfig(1) == 1) {
                                if (this.lastKey == 0L) {
                                    this.steerStep = 4;
                                } else {
                                    this.steerStep = 8;
                                }
                            } else if (this.lastKey == 0L) {
                                this.steerStep = 2;
                            } else {
                                this.steerStep = 4;
                            }
                            this.carX -= this.steerStep;
                            this.carDeltaX = -this.steerStep;
                        }
                    } else if (RIGHT == this.steerDir && this.speed > 0) {
                        if (this.resources.getConfig(1) == 1) {
                            if (this.lastKey == 0L) {
                                this.steerStep = 4;
                            } else {
                                this.steerStep = 8;
                            }
                        } else if (this.lastKey == 0L) {
                            this.steerStep = 2;
                        } else {
                            this.steerStep = 4;
                        }
                        this.carX += this.steerStep;
                        this.carDeltaX = this.steerStep;
                    }
                    // Acceleration shrinks as speed rises: 6 - speed / 50 per frame, so from 50
                    // the step is 5. Once speed reaches 136 it is set to the 140 cap. Variant 2
                    // uses 3 - speed / 50, with 68 and 70.
                    if (UP == this.throttle) {
                        if (this.resources.getConfig(1) == 2) {
                            if (this.speed < 68) {
                                this.speed += 3 - (this.speed / 50);
                            } else {
                                this.speed = 70;
                            }
                        } else if (this.speed < 136) {
                            this.speed += 6 - (this.speed / 50);
                        } else {
                            this.speed = 140;
                        }
                    } else if (DOWN == this.throttle && this.speed > -10) {
                        // Braking removes 3 per frame while speed is above -10, so from 0 it goes
                        // -3, -6, -9, -12 and stops there.
                        this.speed -= 3;
                    }
                }
                // Copied before input changes lastAction, so next frame can tell a held key from a
                // new one.
                this.lastKey = this.lastAction;
                this.prevDistance = this.distance;
                this.distance += this.speed;
                // segmentLength is a cumulative threshold, because distance is not reset at
                // checkpoints.
                if (this.distance >= this.segmentLength) {
                    // Seconds are taken for the checkpoint just reached, before segmentIndex moves
                    // on; the total is capped at maxTimeMs, so 50 s left plus a 15 s bonus gives
                    // 59 s.
                    this.timeLeft += this.checkpointSeconds[this.levelIndex][this.segmentIndex] * 1000;
                    if (this.timeLeft > this.maxTimeMs) {
                        this.timeLeft = this.maxTimeMs;
                    }
                    this.segmentIndex++;
                    this.cooldown = SEGMENT_COOLDOWN;
                    // Last checkpoint reached: the milliseconds left are added to the score
                    // (12,500 ms adds 12500), and segmentLength jumps by 100000 so no further
                    // crossing triggers. After the final level the score gains 100000 and state 5
                    // is shown; otherwise state 104 pauses play and levelIndex * 10000 is added.
                    if (this.segmentIndex == this.checkpointRows[this.levelIndex].length) {
                        this.score = (int) (this.score + this.timeLeft);
                        this.segmentLength += 100000;
                        this.levelIndex++;
                        this.roadRow = 0;
                        this.levelEnded = true;
                        this.segmentIndex = 1;
                        this.rowIndex = 0;
                        playSoundIfEnabled(82);
                        if (this.levelIndex == this.levelCount) {
                            this.score += 100000;
                            this.finished = true;
                            showMessage(this.resources.getText(205), 5);
                        } else {
                            showMessage(new StringBuffer().append(this.resources.getText(203)).append(" ").append(this.levelIndex).append(" ").append(this.resources.getText(206)).toString(), 104);
                            this.score += this.levelIndex * 10000;
                        }
                    } else {
                        showMessage(new StringBuffer().append(this.resources.getText(207)).append(" ").append(this.segmentIndex).toString(), 3);
                        playSoundIfEnabled(84);
                        this.tickCount = 0;
                        // The next threshold is tickScale times the row mark of the new
                        // checkpoint. The tick counter restarts so variant 2 stops sounds three
                        // frames later.
                        this.segmentLength = this.tickScale * this.checkpointRows[this.levelIndex][this.segmentIndex];
                    }
                }
                if (!this.levelEnded) {
                    // Tests the car's corners against the road mask, with the sideways move of
                    // this frame included.
                    this.collisionResult = collisionCheck(this.carX, this.carY, this.playerImage.getWidth(), this.playerImage.getHeight(), this.carDeltaX);
                    if (this.collisionResult != 0) {
                        this.vibrateRequested = true;
                        // Both top corners blocked: the car stops, and the distance gained this
                        // frame is taken back.
                        if (this.collisionResult == 1) {
                            if (this.speed > 0) {
                                this.distance -= this.speed;
                                this.speed = 0;
                            }
                            this.carX -= this.carDeltaX;
                            this.carDeltaX = 0;
                        } else if ((this.collisionResult & 14) == this.collisionResult) {
                            this.speed = (this.speed * 9) / 10;
                            this.carX -= this.carDeltaX;
                            this.carDeltaX = 0;
                        } else if (this.collisionResult == 9) {
                            this.speed = (this.speed << 3) / 10;
                            this.carX += this.speed / 10;
                            this.carDeltaX = this.speed / 10;
                        } else if (this.collisionResult == 5) {
                            this.speed = (this.speed << 3) / 10;
                            this.carX -= this.speed / 10;
                            this.carDeltaX = (-this.speed) / 10;
                        }
                    }
                    updateObstacles();
                    // Integer seconds for the HUD. Reaching zero ends the race with the state 4
                    // message, whose countdown in drawGame leads to the overlay.
                    this.secondsLeft = ((int) this.timeLeft) / 1000;
                    if (this.secondsLeft <= 0 && !this.finished) {
                        this.secondsLeft = 0;
                        this.finished = true;
                        showMessage(this.resources.getText(202), 4);
                        playSoundIfEnabled(83);
                        this.cooldown = SEGMENT_COOLDOWN;
                    }
                    // Road scroll in whole pixels, keeping the remainder. With subPixel 0 and
                    // speed 23 the road moves 2 pixels and keeps 3; next frame 3 + 23 = 26 moves 2
                    // and keeps 6.
                    this.subPixel += this.speed;
                    this.rowStep = this.subPixel / 10;
                    this.subPixel -= this.rowStep * 10;
                    this.topY += this.rowStep;
                    if (this.topVisible) {
                        this.midY += this.rowStep;
                    }
                    if (this.bottomVisible) {
                        this.bottomY += this.rowStep;
                    }
                    // topRoad's top edge has gone below the screen, so the stack shifts down by
                    // one image. A new tile is fetched for bottomRoad, and both visibility flags
                    // are cleared so the positions are rebuilt below.
                    if (this.topY >= getHeight()) {
                        this.topRoad = this.midRoad;
                        this.midRoad = this.bottomRoad;
                        this.topY = this.midY;
                        this.roadRow++;
                        // The road list loops. With 42 tiles, roadRow wraps when it reaches 40, so
                        // the highest tile index used is 41.
                        if (this.roadRow + 2 >= this.roadSegments[this.levelIndex].length) {
                            this.roadRow = 0;
                        }
                        this.bottomRoad = this.roadImages[this.roadSegments[this.levelIndex][this.roadRow + 2]];
                        this.topVisible = false;
                        this.bottomVisible = false;
                    }
                    // midY and bottomY are rebuilt from image heights, which keeps each image
                    // flush against the one below it.
                    if (!this.topVisible && this.topY > 0) {
                        this.topVisible = true;
                        this.midY = this.topY - this.midRoad.getHeight();
                    }
                    if (!this.bottomVisible && this.midY > 0) {
                        this.bottomVisible = true;
                        this.bottomY = this.midY - this.bottomRoad.getHeight();
                    }
                }
            }
            // Drawing runs every frame, even while paused or finished, so messages and the timer
            // stay on screen.
            drawGame();
            // The clock does not run during the start message or while paused.
            if (this.gameState != 1 && !this.paused) {
                this.timeLeft -= elapsed;
            }
            this.tickCount++;
        } catch (Exception ignored) {
        }
    }

    /**
     * Composes one frame in frameBuffer: road images, the next checkpoint line, obstacles, the
     * car, speed, timer, score and any state message or overlay. Message countdowns also advance
     * here, so state changes are tied to drawn frames.
     */
    public void drawGame() {
        Graphics graphics = this.frameBuffer.getGraphics();
        graphics.setFont(this.hudFont);
        // Each road image is drawn at its own y with a top-left anchor.
        graphics.drawImage(this.topRoad, 0, this.topY, 20);
        if (this.topVisible) {
            graphics.drawImage(this.midRoad, 0, this.midY, 20);
        }
        if (this.bottomVisible) {
            graphics.drawImage(this.bottomRoad, 0, this.bottomY, 20);
        }
        if (!this.levelEnded) {
            // Pixels between the car and the next checkpoint row: (tickScale * row - distance) /
            // 10. With tickScale 100, row 30 and distance 2500 the line is 50 pixels above the
            // car. Once the line reaches the bottom of the screen, rowIndex moves to the next
            // mark.
            int lineOffset = (this.tickScale * this.checkpointRows[this.levelIndex][this.rowIndex] - this.distance) / 10;
            if (this.carY - lineOffset > 0) {
                graphics.drawLine(this.resources.getConfig(3), this.carY - lineOffset, this.resources.getConfig(4), this.carY - lineOffset);
                if (this.carY - lineOffset >= getHeight()) {
                    this.rowIndex++;
                }
            }
        }
        for (int i = 0; i < this.obstacles.size(); i++) {
            Enemy enemy = (Enemy) this.obstacles.elementAt(i);
            // Dying obstacles show a wreck frame chosen by their kind and death frame, and live
            // ones their type image.
            if (enemy.state == Enemy.STATE_DYING) {
                graphics.drawImage(this.wreckImages[enemy.kind][enemy.deadFrames], enemy.posX, enemy.screenY, 20);
            } else {
                graphics.drawImage(this.obstacleImages[enemy.imageIndex], enemy.posX, enemy.screenY, 20);
            }
        }
        graphics.setColor(0, 0, 0);
        // The chosen sprite is added to carLayer only for this draw and then removed, so the layer
        // never holds more than one car sprite.
        if (this.resources.getConfig(1) == 2) {
            if (this.steerDir == LEFT) {
                addToLayer(this.carLayer, this.carSprites[1]);
                drawLayer(this.carLayer, graphics, this.carX, this.carY);
                removeFromLayer(this.carLayer, this.carSprites[1]);
            } else if (this.steerDir == RIGHT) {
                addToLayer(this.carLayer, this.carSprites[2]);
                drawLayer(this.carLayer, graphics, this.carX, this.carY);
                removeFromLayer(this.carLayer, this.carSprites[2]);
            } else {
                addToLayer(this.carLayer, this.carSprites[0]);
                drawLayer(this.carLayer, graphics, this.carX, this.carY);
                removeFromLayer(this.carLayer, this.carSprites[0]);
            }
            // Displayed speed is the internal value times 3 in variant 2, and times 3/2 otherwise,
            // drawn at the bottom-right corner.
            graphics.drawString(String.valueOf(this.speed * 3), getWidth(), getHeight(), 8 | 64);
        } else {
            graphics.drawImage(this.playerImage, this.carX, this.carY, 20);
            graphics.drawString(String.valueOf((this.speed * 3) / 2), getWidth(), getHeight(), 8 | 64);
        }
        String padding;
        // Seconds are zero-padded, so 65 seconds shows as "1:05".
        if (this.secondsLeft % 60 < 10) {
            padding = "0";
        } else {
            padding = "";
        }
        graphics.drawString(new StringBuffer().append(this.secondsLeft / 60).append(":").append(padding).append(this.secondsLeft % 60).toString(), getWidth(), 0, 8 | 16);
        if (this.gameState > 0) {
            // The overlay replaces the banner image, loads once and shows for 30 frames before
            // updateGame performs the restart.
            if (this.gameState == 999) {
                this.stateTimer++;
                if (this.overlayImage == null) {
                    this.bannerImage = null;
                    try {
                        this.overlayImage = this.resources.loadImage(80);
                    } catch (Exception ignored) {
                    }
                }
                graphics.drawImage(this.overlayImage, 0, 0, 20);
                if (this.stateTimer > 30) {
                    this.pendingRestart = true;
                }
            } else if (this.gameState > 100) {
                // Paused messages (state above 100) sit in a white box, taller once the race is
                // finished.
                graphics.setColor(255, 255, 255);
                int barHeight = 15;
                if (this.finished) {
                    barHeight = 25;
                }
                graphics.fillRect(0, (getHeight() - barHeight) / 2, getWidth(), barHeight);
                graphics.setColor(0, 0, 0);
                graphics.drawRect(0, (getHeight() - barHeight) / 2, getWidth(), barHeight);
                graphics.drawString(this.message, getWidth() / 2, (getHeight() - barHeight) / 2 + 12, 1 | 64);
            } else {
                // Short messages blink on even frames until the timer reaches 30, then the state
                // returns to 0. Time up (state 4) switches to the overlay at frame 15, and state 5
                // ends the game at frame 20.
                this.stateTimer++;
                if (this.stateTimer % 2 == 0 && this.stateTimer < 30) {
                    graphics.drawString(this.message, getWidth() / 2, getHeight() / 2, 1 | 64);
                    this.startTime = System.currentTimeMillis();
                }
                if (this.stateTimer == 30) {
                    this.gameState = 0;
                }
                if (this.stateTimer == 15 && this.gameState == 4) {
                    this.gameState = 999;
                    this.stateTimer = 0;
                }
                if (this.stateTimer == 20 && this.gameState == 5) {
                    this.gameState = 0;
                    this.resources.endGame();
                }
            }
        }
        if (!this.finished) {
            graphics.drawString(String.valueOf(this.score), 0, 0, 4 | 16);
        }
        if (this.gameState == 4) {
            graphics.drawString(new StringBuffer().append(this.resources.getText(208)).append(": ").append(this.score).toString(), getWidth() / 2, (getHeight() / 2) + 12, 1 | 64);
        }
        repaint();
    }

    /**
     * Shows a message and restarts its countdown; any state above 100 also pauses play until the
     * next key press.
     */
    private void showMessage(String text, int state) {
        this.message = text;
        this.stateTimer = 0;
        this.gameState = state;
        if (this.gameState > 100) {
            this.paused = true;
        }
    }

    /**
     * Resets the car, the clock and the checkpoint counters for a level, loads road images only
     * when the level differs from the last one loaded, generates the obstacle plan and stacks the
     * first three road tiles. It leaves the game paused on the start message; the first key press
     * releases it.
     */
    public void startLevel(int level) {
        this.loading = true;
        this.levelEnded = false;
        updateLoadProgress(10);
        this.topRoad = null;
        this.midRoad = null;
        this.bottomRoad = null;
        // Centres the car horizontally.
        this.carX = (getWidth() - this.playerImage.getWidth()) / 2;
        this.distance = 0;
        this.speed = 0;
        this.segmentIndex = 1;
        this.rowIndex = 0;
        this.obstacleIndex = 0;
        this.levelStartScore = this.score;
        // Entry 0 of the level's seconds list is its starting time.
        this.secondsLeft = this.checkpointSeconds[level][0];
        this.timeLeft = this.checkpointSeconds[level][0] * 1000;
        this.elapsedBase = 0L;
        System.gc();
        if (this.currentLevel != level) {
            loadRoadImages(level);
            this.currentLevel = level;
            if (this.resources.getConfig(1) == 2) {
                stopAllSounds();
            }
        }
        this.firstRun = false;
        this.startTime = System.currentTimeMillis();
        generateObstacles(level);
        if (this.resources.getConfig(1) == 2) {
            stopAllSounds();
        }
        System.gc();
        this.obstacles.removeAllElements();
        // The first obstacle to wait for is built from record 0 of the new plan.
        this.currentObstacle = new Enemy(this.spawnData, 0, this);
        showMessage(this.resources.getText(204), 1);
        this.segmentLength = this.tickScale * this.checkpointRows[level][this.segmentIndex];
        // showMessage zeroed the timer; starting at MESSAGE_TICKS makes the start message blink
        // for 20 frames instead of 30.
        this.stateTimer = MESSAGE_TICKS;
        updateLoadProgress(95);
        this.finished = false;
        this.roadRow = 0;
        this.topVisible = false;
        // Tiles 0, 1 and 2 fill the stack. topRoad's bottom edge lines up with the screen bottom,
        // midRoad sits directly above it, and bottomRoad is placed once midY goes positive.
        this.topRoad = this.roadImages[this.roadSegments[level][this.roadRow]];
        this.midRoad = this.roadImages[this.roadSegments[level][this.roadRow + 1]];
        this.bottomRoad = this.roadImages[this.roadSegments[level][this.roadRow + 2]];
        this.topY = getHeight() - this.topRoad.getHeight();
        this.midY = this.topY - this.midRoad.getHeight();
        this.subPixel = 0;
        this.topVisible = true;
        this.bottomVisible = false;
        if (this.resources.getConfig(1) == 2) {
            stopAllSounds();
        }
        this.paused = true;
        System.gc();
        stopAllSounds();
        this.loading = false;
    }

    /**
     * Loads the images named "/_s0.png" to "/_s10.png" into roadImages, reporting progress from 10
     * % up to 91 % (10 + 10*90/11). Any failure stops the loop and leaves the remaining entries as
     * they were.
     */
    void loadRoadImages(int level) {
        try {
            int fileIndex = 0;
            System.gc();
            for (int i = 0; i < this.imageCount; i++) {
                this.roadImages[i] = Image.createImage(new StringBuffer().append("/_s").append(fileIndex).append(".png").toString());
                updateLoadProgress(10 + ((i * 90) / this.imageCount));
                if (this.resources.getConfig(1) == 2 && i / 3 == 0) {
                    stopAllSounds();
                }
                fileIndex++;
            }
            System.gc();
        } catch (Exception ignored) {
        }
    }

    /**
     * Deterministic generator. The seed grows by range + 1 on each call, and the result is (18 *
     * seed + 17 * value) mod range. For example, value 0 with range 3 always yields 0, because 18
     * * seed is a multiple of 3. A range of 0 throws ArithmeticException.
     */
    public int nextRandom(int value, int range) {
        this.randomSeed += range + 1;
        return (((value + this.randomSeed) * 17) + this.randomSeed) % range;
    }

    // Each obstacle takes four entries: type, spawn distance, x position, extra value
    public void generateObstacles(int level) {
        // More obstacles on later levels and longer roads: level 0 with 42 tiles gives 5 * 42 / 4
        // = 52 obstacles.
        int count = (5 + level) * this.roadSegments[level].length / 4;
        // Spawn points are spread evenly over the road length minus 1000 units, starting at 500.
        // With tickScale 100 and 52 obstacles, step = (4200 - 1000) / 52 = 61.
        int step = (this.roadSegments[level].length * this.tickScale - 1000) / count;
        int position = 500;
        this.spawnData = null;
        this.spawnData = new int[count * 4];
        for (int i = 0; i < this.spawnData.length / 4; i++) {
            // Obstacle type is drawn from 0 up to the level's lanePeriods value minus one, which
            // keeps it a valid index into obstacleImages and the score tables.
            this.spawnData[i * 4] = nextRandom(i, this.lanePeriods[level]);
            this.spawnData[i * 4 + 1] = position + nextRandom(i, 400);
            // Spawn distance divided by tickScale gives the road tile under the obstacle, so its
            // lane limits come from that tile.
            int row = this.spawnData[i * 4 + 1] / this.tickScale;
            byte tile = this.roadSegments[level][row];
            int laneMin = this.minLanePos[tile];
            int laneMax = this.maxLanePos[tile];
            // Packed bounds offer two lanes. For 23057 and 43077 the choice is either 23 to 43 or
            // 57 to 77, picked by nextRandom.
            if (laneMin > 1000) {
                if (nextRandom(position, 2) == 1) {
                    laneMin /= 1000;
                    laneMax /= 1000;
                } else {
                    laneMin %= 1000;
                    laneMax %= 1000;
                }
            }
            // x lands between laneMin and laneMax minus the image width, so the obstacle fits
            // inside the lane. With 23, 77 and width 20 it falls in 23 to 56.
            this.spawnData[i * 4 + 2] = laneMin + nextRandom(position, laneMax - laneMin - this.obstacleImages[this.spawnData[i * 4]].getWidth());
            // The fourth value falls between 5 and 19.
            this.spawnData[i * 4 + 3] = nextRandom(position, 15) + 5;
            position += step;
        }
    }

    /**
     * In state 2 the game's frameBuffer is shown. While a level loads, the banner, the level
     * number and a progress bar are drawn into it first. Every other state goes to paintSplash.
     */
    public void paintFrame(Graphics graphics) {
        if (this.resources.state == 2) {
            if (this.loading) {
                Graphics bufferGraphics = this.frameBuffer.getGraphics();
                if (this.bannerImage == null) {
                    this.overlayImage = null;
                    try {
                        this.bannerImage = this.resources.loadImage(2);
                    } catch (Exception ignored) {
                    }
                }
                bufferGraphics.drawImage(this.bannerImage, 0, 0, 20);
                // The level number shown is min(levelIndex, 4) + 1, so it stays between 1 and 5
                // even after the last level raises levelIndex to 5.
                if (this.resources.getConfig(1) == 1) {
                    bufferGraphics.drawString(new StringBuffer().append(this.resources.getText(203)).append(Math.min(this.levelIndex, 4) + 1).toString(), getWidth() / 2, (getHeight() / 2) - 4, 1 | 64);
                } else {
                    bufferGraphics.drawString(new StringBuffer().append(this.resources.getText(203)).append(Math.min(this.levelIndex, 4) + 1).toString(), getWidth() / 2, (getHeight() / 2) - 6, 1 | 64);
                }
                bufferGraphics.setColor(255, 255, 255);
                bufferGraphics.fillRect(24, 0, getWidth() - 48, 4);
                bufferGraphics.setColor(0, 0, 0);
                // Progress bar over the top 4 rows, inset 24 pixels on each side. On a 176-pixel
                // screen it is 128 pixels long, and 50 % fills 64.
                bufferGraphics.fillRect(24, 0, ((getWidth() - 48) * this.loadPercent) / 100, 4);
                graphics.drawImage(this.frameBuffer, 0, 0, 20);
            } else {
                graphics.drawImage(this.frameBuffer, 0, 0, 20);
            }
        } else {
            paintSplash(graphics);
        }
    }

    /**
     * Clears every driving input. keyReleased calls this on any release, so all motion stops until
     * the next press.
     */
    public void releaseKeys(long keys) {
        resetScroll(keys);
        this.throttle = 0;
        this.steerDir = 0;
        this.lastAction = 0;
    }

    /**
     * Runs menu input first (except during the overlay), then driving input. A press while paused
     * resumes play, and schedules the next level if the last one ended. gameState is then set to 0
     * before the key is mapped to throttle and steering.
     */
    public void handleKeyAction(long keyState) {
        if (this.gameState != 999) {
            handleInput(keyState);
        }
        try {
            if (this.finished) {
                return;
            }
            // Resuming needs lastAction to be 0, that is a press after a release, so a key still
            // recorded from before cannot unpause repeatedly.
            if (this.lastAction == 0 && this.paused) {
                this.paused = false;
                if (this.levelEnded) {
                    this.pendingLevelStart = true;
                }
                if (this.gameState == 1) {
                    this.gameState = 2;
                    this.message = "GO!";
                    this.stateTimer = MESSAGE_TICKS;
                }
            }
            this.gameState = 0;
            if (this.gameState == 999) {
                this.pendingRestart = true;
            }
            // The mapping tests for exact equality, so only a single digit selects a direction: 1,
            // 3, 7 and 9 combine throttle with steering. A mask of several keys leaves throttle
            // and steering as they were.
            this.lastAction = keyState;
            if (this.lastAction == KEYBIT_NUM1) {
                this.throttle = UP;
                this.steerDir = LEFT;
            } else if (this.lastAction == KEYBIT_NUM3) {
                this.throttle = UP;
                this.steerDir = RIGHT;
            } else if (this.lastAction == KEYBIT_NUM7) {
                this.throttle = DOWN;
                this.steerDir = LEFT;
            } else if (this.lastAction == KEYBIT_NUM9) {
                this.throttle = DOWN;
                this.steerDir = RIGHT;
            } else if (this.lastAction == KEYBIT_NUM4) {
                this.steerDir = LEFT;
            } else if (this.lastAction == KEYBIT_NUM6) {
                this.steerDir = RIGHT;
            } else if (this.lastAction == KEYBIT_NUM2) {
                this.throttle = UP;
            } else if (this.lastAction == KEYBIT_NUM8 || this.lastAction == KEYBIT_NUM5) {
                this.throttle = DOWN;
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("key ").append(e).toString());
        }
    }

    /**
     * Probes the corners of a box against the road mask and returns a code. 1 means both top
     * corners are blocked, 8 the top-left and bottom-left, 9 the top-left only, 4 the top-right
     * and bottom-right, and 5 the top-right only. 6 is the bottom-right while moving right, 10 the
     * bottom-left while moving left, and 0 means clear. Bottom corners are tested only in those
     * branches.
     */
    int collisionCheck(int x, int y, int w, int h, int deltaX) {
        if (probePixel(x, y)) {
            if (probePixel(x + w, y)) {
                return 1;
            } else if (probePixel(x, y + h)) {
                return 8;
            } else {
                return 9;
            }
        } else if (probePixel(x + w, y)) {
            if (probePixel(x + w, y + h)) {
                return 4;
            } else {
                return 5;
            }
        } else if (deltaX > 0 && probePixel(x + w, y + h)) {
            return 6;
        } else {
            if (deltaX >= 0 || !probePixel(x, y + h)) {
                return 0;
            }
            return 10;
        }
    }

    /**
     * Chooses the road tile containing worldY by comparing it with each image's top edge, then
     * halves both coordinates into mask space relative to that tile's top. For example, worldX 41
     * at topY + 31 checks the topRoad mask at 20, 15.
     */
    boolean probePixel(int worldX, int worldY) {
        System.out.println();
        if (worldY > this.topY) {
            return isPixelSet((byte[]) this.roadMasks.elementAt(this.roadSegments[this.levelIndex][this.roadRow]), worldX >> 1, (worldY - this.topY) >> 1);
        } else if (worldY > this.midY) {
            return isPixelSet((byte[]) this.roadMasks.elementAt(this.roadSegments[this.levelIndex][this.roadRow + 1]), worldX >> 1, (worldY - this.midY) >> 1);
        } else {
            return isPixelSet((byte[]) this.roadMasks.elementAt(this.roadSegments[this.levelIndex][this.roadRow + 2]), worldX >> 1, (worldY - this.bottomY) >> 1);
        }
    }

    // Collision masks hold one bit per pixel, 6 bytes per row
    boolean isPixelSet(byte[] mask, int worldX, int worldY) {
        // Mask coordinates are scaled per variant: by 4/7 in variant 1, by 5/6 in variant 3,
        // unchanged in variant 2; any other value tests position 0, 0. Bits are read most
        // significant first. Variant 1 with 35, 14 gives x 20 and y 8, so byte 8 * 6 + 2 = 50, and
        // the test lands on bit 0x08 after shifting by 20 % 8 = 4.
        int x = 0;
        int y = 0;
        if (this.resources.getConfig(1) == 1) {
            x = (worldX * 4) / 7;
            y = (worldY * 4) / 7;
        }
        if (this.resources.getConfig(1) == 2) {
            x = worldX;
            y = worldY;
        }
        if (this.resources.getConfig(1) == 3) {
            x = (worldX * 5) / 6;
            y = (worldY * 5) / 6;
        }
        // Only bytes 0 to 239 (40 rows of 6) are read; anything outside counts as free road.
        int i = (y * 6) + (x / 8);
        if (i >= 0 && i <= 239) {
            return (((mask[i] & 0xff) << (x % 8)) & 0x80) == 128;
        }
        return false;
    }

    /**
     * Returns 100 offsets, each 4 less than a value from ResourceLoader.random(8).
     */
    public int[] generateJitter() {
        int[] jitter = new int[100];
        for (int i = 0; i < 100; i++) {
            jitter[i] = ResourceLoader.random(8) - 4;
        }
        return jitter;
    }

    /**
     * Spawns the next planned obstacle once the car's distance passes it. Then, for each active
     * obstacle, it applies sideways drift, checks road edges, contact with the car and contact
     * with later obstacles, and scores obstacles as they start dying.
     */
    public void updateObstacles() {
        // Each spawned obstacle advances the read position in spawnData by one four-int record.
        if (this.distance > this.currentObstacle.spawnY) {
            this.obstacles.addElement(this.currentObstacle);
            this.obstacleIndex++;
            this.currentObstacle = new Enemy(this.spawnData, this.obstacleIndex * 4, this);
        }
        // A new offset table is made every eighth call: jitterTick runs 1 to 8, is reset to 0 at 8
        // and incremented at the end.
        if (this.jitterTick == 1) {
            this.jitterTable = null;
            this.jitterTable = generateJitter();
        }
        if (this.jitterTick == 8) {
            this.jitterTick = 0;
        }
        // Offsets are taken by list position, so an obstacle's drift changes when obstacles ahead
        // of it in the list are removed.
        for (int i = 0; i < this.obstacles.size(); i++) {
            Enemy enemy = (Enemy) this.obstacles.elementAt(i);
            if (!enemy.update(this.distance)) {
                this.obstacles.removeElementAt(i);
            }
            // A live obstacle drifts sideways by its offset only when its shifted box touches no
            // road edge.
            if (enemy.state == Enemy.STATE_ALIVE) {
                if (collisionCheck(enemy.posX + this.jitterTable[i], enemy.screenY, this.playerImage.getWidth(), this.playerImage.getHeight(), this.carDeltaX) == 0) {
                    enemy.posX += this.jitterTable[i];
                    // If the drift runs into the car, the drift is undone and the car is nudged
                    // the same way (when the road allows). The car keeps 90 % of its speed and the
                    // obstacle takes the car's sideways motion.
                    if (enemy.checkHit(this.carX, this.carY, this.playerImage.getWidth(), this.playerImage.getHeight(), this.carDeltaX) == 2) {
                        enemy.posX -= this.jitterTable[i];
                        if (collisionCheck(this.carX + this.jitterTable[i], this.carY, this.playerImage.getWidth(), this.playerImage.getHeight(), this.carDeltaX) == 0) {
                            this.carX += this.jitterTable[i];
                        }
                        this.speed = (this.speed * 9) / 10;
                        enemy.speedX = this.carDeltaX;
                        this.vibrateRequested = true;
                    }
                }
            }
            if (enemy.state != Enemy.STATE_DYING) {
                // An obstacle partly above the screen is tested only over its visible part,
                // starting at y 0 with height height + screenY. Any road contact sends it to the
                // else branch, which marks it dying.
                if ((enemy.screenY >= 0 || collisionCheck(enemy.posX, 0, enemy.width, enemy.height + enemy.screenY, enemy.speedX) <= 0)
                        && (enemy.screenY < 0 || collisionCheck(enemy.posX, enemy.screenY, enemy.width, enemy.height, enemy.speedX) <= 0)) {
                    // checkHit returns 2 for contact from ahead or behind and 1 for side contact
                    // with the car.
                    int checkHit = enemy.checkHit(this.carX, this.carY, this.playerImage.getWidth(), this.playerImage.getHeight(), this.carDeltaX);
                    if (checkHit == 2) {
                        if (Math.abs(this.speed - enemy.speedY) > 10) {
                            this.vibrateRequested = true;
                            this.score += this.bumpScores[enemy.imageIndex];
                        }
                        // The car's top after this frame's move is compared with the obstacle's
                        // middle. If the car is the higher of the two, it is only raised to the
                        // obstacle's speed; otherwise it has hit the obstacle from behind.
                        if (this.carY + (this.speed / 10) < enemy.screenY + (enemy.height / 2)) {
                            if (this.speed < enemy.speedY) {
                                this.speed = enemy.speedY;
                            }
                        } else {
                            if (this.speed > enemy.speedY) {
                                enemy.applyPush(this.speed);
                            }
                            // After a hit from behind, the car drops to the average of the
                            // obstacle's maxSpeed and speedY. The overlap in pixels, times 10 to
                            // convert it to distance units, moves the obstacle's spawnY forward;
                            // screenY 100, height 30 and carY 120 give 10 pixels, so spawnY grows
                            // by 100.
                            this.speed = (enemy.maxSpeed + enemy.speedY) >> 1;
                            enemy.spawnY += (enemy.screenY + enemy.height - this.carY) * 10;
                            enemy.onImpact(this.speed, this.bounceSpeed);
                        }
                    }
                    // Side contact splits the car's sideways move: the obstacle moves by half, the
                    // car moves back by half and loses 10 % of its speed.
                    if (checkHit == 1) {
                        enemy.posX += this.carDeltaX / 2;
                        this.carX -= this.carDeltaX / 2;
                        this.speed = (this.speed * 9) / 10;
                        enemy.speedX = this.carDeltaX;
                        this.vibrateRequested = true;
                    }
                    // Each pair of obstacles is checked once, from the earlier list position
                    // against every later one.
                    for (int j = i + 1; j < this.obstacles.size(); j++) {
                        Enemy other = (Enemy) this.obstacles.elementAt(j);
                        int otherHit = enemy.checkHit(other.posX, other.screenY, other.width, other.height, this.carDeltaX);
                        if (otherHit == 1) {
                            enemy.posX += other.speedX / 2;
                            other.posX -= other.speedX / 2;
                            enemy.speedX = other.speedX / 2;
                            other.speedX /= 2;
                        }
                        // Front or rear contact between obstacles calls onImpact on both. Unless
                        // the OR of their two states equals STATE_DYING, the first is pushed by
                        // the second and the second takes the first's speed.
                        if (otherHit == 2) {
                            enemy.onImpact(other.maxSpeed, other.weight);
                            other.onImpact(enemy.maxSpeed, enemy.weight);
                            if ((other.state | enemy.state) != Enemy.STATE_DYING) {
                                enemy.applyPushScaled(other.maxSpeed, other.weight);
                                other.speedY = enemy.speedY;
                            }
                        }
                    }
                } else {
                    enemy.state = Enemy.STATE_DYING;
                }
                // The body of the outer check runs only for obstacles that were not already dying,
                // so the kill score is added once, in the frame the obstacle starts dying.
                if (enemy.state == Enemy.STATE_DYING) {
                    this.score += this.killScores[enemy.imageIndex];
                    this.scoreFlash = true;
                }
            }
        }
        this.jitterTick++;
    }
}
