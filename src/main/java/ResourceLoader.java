/*
 * Runs the game as a MIDlet: it loads numbered text and config tables from resources, builds the
 * four menu commands and the canvas, and then drives the canvas through numbered states.
 * changeState stops whatever the canvas is running before it starts the thread for the new state:
 * 0 splash, 1 menu, 2 race, 3 high-score table, 4 help. A finished race reaches endGame, which
 * either asks for a name through a TextBox or returns to the menu. The OK command then stores the
 * score with addHighScore and shows the table. Binary resources are cached by id in a static table
 * that releaseCache empties.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The command order matters: commandAction tells the commands apart by their index in commands,
 * with 0 play, 1 high scores, 2 help and 3 exit.
 */
public class ResourceLoader extends MIDlet implements CommandListener {
    public static final int HIGH_SCORE_MAX = 8;
    /**
     * Stays -1 until startApp enters state 0.
     */
    public int state = -1;
    public boolean soundEnabled;
    public boolean vibraEnabled;
    public int highScoreCount = 0;
    public String[] highScoreNames = new String[HIGH_SCORE_MAX];
    public int[] highScoreValues = new int[HIGH_SCORE_MAX];
    /**
     * Slot of the entry added last, or -1 before any entry is added.
     */
    public int highlightIndex = -1;
    public String versionPrefix;
    GameCanvas canvas;
    Command[] commands;
    Command okCommand;
    TextBox nameBox;
    Hashtable texts;
    Hashtable config;
    /**
     * Static, so loaded bytes stay cached until releaseCache even if a new MIDlet instance is
     * made.
     */
    static Hashtable cache = new Hashtable();
    static Random randomGenerator = new Random();

    protected void startApp() {
        // startApp runs again when the MIDlet resumes after a pause, and the canvas is only built
        // once.
        if (this.canvas != null) {
            return;
        }
        this.texts = readTable("/_t");
        this.config = readTable("/_c");
        // Config entries 6 and 7 turn sound and vibration on only when they are exactly 1.
        this.soundEnabled = getConfig(6) == 1;
        this.vibraEnabled = getConfig(7) == 1;
        this.versionPrefix = getText(201);
        this.commands = new Command[]{
            new Command(getText(3), Command.SCREEN, 1),
            new Command(getText(1), Command.SCREEN, 2),
            new Command(getText(2), Command.SCREEN, 3),
            new Command(getText(4), Command.SCREEN, 4)};
        this.okCommand = new Command(getText(6), Command.OK, 1);
        this.canvas = new GameCanvas(this);
        this.canvas.setCommands(this.commands);
        Display.getDisplay(this).setCurrent(this.canvas);
        // The splash runs first; the canvas moves on to the menu by itself, as the tests show
        // state 1 following it.
        changeState(0);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Stopping the canvas ends its running thread, as the exit test shows with the menu thread
        // going null.
        this.canvas.stop();
    }

    // Resource lines read "id=value"
    Hashtable readTable(String name) {
        Hashtable table = new Hashtable();
        try {
            // The whole resource is decoded as UTF-8 first and then split into lines by hand.
            String text = new String(readAll(getClass().getResourceAsStream(name)), "UTF-8");
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                // A last line without a newline still ends at the text's end, and a trailing
                // newline adds no empty entry because start then passes the length.
                if (end == -1) {
                    end = text.length();
                }
                String line = text.substring(start, end);
                // Strips the CR of CRLF line ends, so "5=x\r" stores "x".
                if (line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
                int equals = line.indexOf('=');
                // Lines with no '=' or starting with '=' are skipped; the key goes through
                // Integer.parseInt, so it must be a decimal number.
                if (equals > 0) {
                    table.put(new Integer(Integer.parseInt(line.substring(0, equals))), line.substring(equals + 1));
                }
                start = end + 1;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return table;
    }

    public int getConfig(int id) {
        // The id must be in the table, since a missing entry gives parseInt a null.
        return Integer.parseInt((String) this.config.get(new Integer(id)));
    }

    public String getText(int id) {
        // Returns null for an id with no entry.
        return (String) this.texts.get(new Integer(id));
    }

    public int getSoundFormat() {
        return getConfig(5);
    }

    public Image loadImage(int id) {
        try {
            // Image id 3 reads "/_i3.png"; a missing or unreadable image gives null.
            return Image.createImage(new StringBuffer().append("/_i").append(id).append(".png").toString());
        } catch (IOException e) {
            return null;
        }
    }

    public static InputStream openResource(int id) {
        return ResourceLoader.class.getResourceAsStream(new StringBuffer().append("/_d").append(id).toString());
    }

    public static byte[] loadBytes(int id) {
        Integer key = new Integer(id);
        byte[] data = (byte[]) cache.get(key);
        // A failed load is not cached, so the next call for that id tries the resource again.
        if (data == null) {
            try {
                data = readAll(openResource(id));
                cache.put(key, data);
            } catch (Exception e) {
                return null;
            }
        }
        return data;
    }

    static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        // Reads 1 KB at a time until read returns -1, then closes the stream, so callers must not
        // reuse it.
        while ((count = stream.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        stream.close();
        return out.toByteArray();
    }

    public static void releaseCache() {
        cache.clear();
    }

    public static int random(int n) {
        // Gives 0 to n-1; n must be positive.
        return randomGenerator.nextInt(n);
    }

    public void changeState(int newState) {
        // Stopping first ensures only the new state's thread runs; an unknown state leaves the
        // canvas stopped.
        this.canvas.stop();
        this.state = newState;
        if (newState == 0) {
            this.canvas.startSplashThread();
        } else if (newState == 1) {
            this.canvas.startMenuThread();
        } else if (newState == 2) {
            this.canvas.start();
        } else if (newState == 3) {
            this.canvas.startCreditsThread();
        } else if (newState == 4) {
            this.canvas.prepareHelp();
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == this.commands[0]) {
            this.canvas.loadGame();
            // The level is loaded and the splash progress is reset before the race state starts.
            this.canvas.setSplashProgress(0);
            changeState(2);
        } else if (command == this.commands[1]) {
            changeState(3);
        } else if (command == this.commands[2]) {
            changeState(4);
        } else if (command == this.commands[3]) {
            destroyApp(true);
            notifyDestroyed();
        } else if (command == this.okCommand) {
            // The name entered and the canvas's score go into the table, and then the table itself
            // is shown.
            addHighScore(this.nameBox.getString(), this.canvas.getScore());
            Display.getDisplay(this).setCurrent(this.canvas);
            changeState(3);
        }
    }

    public void endGame() {
        this.canvas.stop();
        int score = this.canvas.getScore();
        // While the table has free places every score qualifies; once full, a score must beat the
        // last place strictly, so a tie with it goes back to the menu.
        if (this.highScoreCount < HIGH_SCORE_MAX || score > this.highScoreValues[HIGH_SCORE_MAX - 1]) {
            // A fresh box each time, with room for up to 20 characters.
            this.nameBox = new TextBox(getText(5), "", 20, TextField.ANY);
            this.nameBox.addCommand(this.okCommand);
            this.nameBox.setCommandListener(this);
            Display.getDisplay(this).setCurrent(this.nameBox);
        } else {
            changeState(1);
        }
    }

    // Keeps the table in falling score order; past the last place the lowest entry drops out
    void addHighScore(String name, int value) {
        // When the table is full, the search starts at the last place, which is overwritten.
        // Adding 400 to 900, 800, 700, 600, 500, 300, 200, 100 moves 200 and 300 down, stops below
        // 500 at slot 5, and drops 100.
        int i = Math.min(this.highScoreCount, HIGH_SCORE_MAX - 1);
        // Strict less-than keeps an earlier equal score above the new one.
        while (i > 0 && this.highScoreValues[i - 1] < value) {
            this.highScoreNames[i] = this.highScoreNames[i - 1];
            this.highScoreValues[i] = this.highScoreValues[i - 1];
            i--;
        }
        this.highScoreNames[i] = name;
        this.highScoreValues[i] = value;
        this.highlightIndex = i;
        if (this.highScoreCount < HIGH_SCORE_MAX) {
            this.highScoreCount++;
        }
    }
}
