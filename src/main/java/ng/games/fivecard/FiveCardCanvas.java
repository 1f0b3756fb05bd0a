/*
 * Full-screen MIDP canvas that hands all drawing and input to the GameMIDlet. paint calls
 * paintState only while the canvas is visible, key presses and releases become numbered
 * handleCommand calls or handleKey calls, and hiding or showing the canvas sends commands 0 and 1.
 * It also holds the static layout, font-width, menu and soft-key tables. setSelectArmed decides
 * whether FIRE acts like the left soft key, and both the press and the release must see it armed.
 */
package ng.games.fivecard;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

public class FiveCardCanvas extends Canvas {
    /**
     * Ordered from the weakest hand to the strongest, so index 0 is High Card and index 8 is
     * Straight Flush.
     */
    static final String[] handNames = {"High Card", "One Pair", "Two Pairs", "3 Of A Kind", "Straight", "Flush", "Full House", "4 Of A Kind", "Straight Flush"};
    static final String[] buttonLabels = {"BRING IN", "BET", "FOLD", "CALL", "CHECK", "RAISE"};
    static final int[] threeButtonYs = {80, 110, 161};
    static final int[] fourButtonYs = {60, 90, 120, 161};
    static final int[] fiveButtonYs = {61, 86, 111, 136, 161};
    /**
     * The steps between entries shrink (104, 18, 15, 12, 10, 8, 6, 4, 2), so a slide moving
     * through these offsets eases to a stop at -179.
     */
    static final int[] slideXOffsets = {0, -104, -122, -137, -149, -159, -167, -173, -177, -179};
    static final int[] pictureXs = {180, 170, 180, 179, 178};
    static final int[] pictureYs = {21, 13, 25, 21, 0};

    /**
     * Each of the six-entry Dx and Dy tables below matches these two arrays, one entry per seat
     * index 0 to 5.
     */
    public static final int[] seatXs = {87, 23, 23, 85, 153, 153};
    public static final int[] seatYs = {188, 150, 59, 19, 56, 151};
    public static final int[] labelDxs = {0, 0, 0, 0, 0, 0};
    public static final int[] labelDys = {-5, -5, -5, -5, -5, -5};
    public static final int[] chipDxs = {-3, 17, 16, 1, -23, -24};
    public static final int[] chipDys = {-24, -9, 5, 21, 8, -7};
    public static final int[] cardDxs = {-32, -10, -10, -25, -56, -56};
    public static final int[] cardDys = {-6, -6, -8, -10, -5, -7};
    public static final int[] moneyDxs = {0, 0, 0, 0, 0, 0};
    public static final int[] markDys = {-5, -21, -22, -4, 14, 13};
    public static final int[] markDxs = {12, 18, -24, -18, -25, 18};
    /**
     * The slot and select tables have five entries each and are indexed together.
     */
    public static final int[] slotXs = {148, 121, 52, 24, 51};
    public static final int[] slotYs = {69, 99, 99, 69, 38};
    public static final int[] selectDxs = {16, 10, -13, -19, -16};
    public static final int[] selectDys = {-3, 10, 10, -3, -13};

    /**
     * The third argument is the priority.
     */
    public static final Command selectCommand = new Command("select", Command.OK, 1);
    public static final Command backCommand = new Command("back", Command.BACK, 2);
    public static final Command okCommand = new Command("ok", Command.OK, 3);
    public static final Command menuCommand = new Command("menu", Command.OK, 4);
    public static final Command nextCommand = new Command("next", Command.OK, 5);
    public static final Command continueCommand = new Command("continue", Command.OK, 7);
    public static final Command playCommand = new Command("play", Command.OK, 8);
    public static final Command tableCommand = new Command("table", Command.OK, 9);
    public static final Command menuBackCommand = new Command("menu", Command.BACK, 10);
    public static final Command playersCommand = new Command("players", Command.OK, 11);
    public static final Command yesCommand = new Command("yes", Command.OK, 12);
    public static final Command noCommand = new Command("no", Command.BACK, 13);

    public static final byte[] bigFontWidths = {0, 3, 0, 12, 0, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 9, 8, 9, 9, 8, 8, 9, 9, 5, 7, 8, 8, 11, 9, 10, 8, 10, 9, 9, 9, 9, 9, 13, 9, 9, 8, 0, 0, 0, 0, 0};
    public static final byte[] smallFontWidths = {0, 2, 0, 10, 7, 6, 8, 3, 4, 4, 6, 6, 3, 5, 2, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 2, 0, 0, 0, 0, 5, 0, 7, 7, 8, 8, 6, 6, 8, 7, 4, 5, 7, 6, 8, 7, 8, 6, 8, 7, 7, 8, 7, 7, 10, 7, 8, 7, 0, 0, 0, 0, 0, 0, 6, 6, 6, 6, 6, 5, 6, 6, 2, 4, 6, 2, 10, 6, 6, 6, 6, 5, 5, 5, 6, 6, 8, 6, 6, 4, 0, 0, 0, 0, 0};
    /**
     * Unlike the layout tables, these texts are not final and can be reassigned at runtime.
     */
    public static String loadingText = "Loading...";
    /**
     * Each Xs and Ys pair has the same length as its items array, giving one screen position per
     * menu item.
     */
    public static final int[] pauseMenuXs = {60, 60, 60};
    public static final int[] pauseMenuYs = {64, 90, 116};
    public static String[] pauseMenuItems = {"RESUME", "HELP", "QUIT"};
    public static final int[] mainMenuXs = {60, 60, 60, 60};
    public static final int[] mainMenuYs = {48, 73, 98, 123};
    public static String[] mainMenuItems = {"NEW GAME", "HELP", "ABOUT", "QUIT"};
    public static final int[] gameMenuXs = {60, 60, 60, 60, 60};
    public static final int[] gameMenuYs = {38, 61, 84, 107, 130};
    public static String[] gameMenuItems = {"CONTINUE", "NEW GAME", "HELP", "ABOUT", "QUIT"};
    public static String soundOnText = "SOUND: ON";
    public static String soundOffText = "SOUND: OFF";
    /**
     * setSoftKeys only stores these; nothing in this class registers them with addCommand.
     */
    public Command firstCommand;
    public Command secondCommand;

    private final GameMIDlet midlet;
    private boolean selectArmed;
    private boolean wasSelectArmed;

    public FiveCardCanvas(GameMIDlet midlet) {
        // In full-screen mode the soft keys reach keyPressed and keyReleased as raw key codes
        // rather than as Command events.
        this.setFullScreenMode(true);
        this.midlet = midlet;
    }

    protected final void paint(Graphics g) {
        // The MIDlet is not asked to draw while another Displayable covers the canvas.
        if (this.isShown()) {
            this.midlet.paintState(g);
        }
    }

    protected final void keyPressed(int keyCode) {
        this.wasSelectArmed = this.selectArmed;
        // FIRE counts as the left soft key only while select is armed; the armed
        // state at press time is saved above so the matching release can check it.
        if (this.selectArmed && this.getGameAction(keyCode) == FIRE) {
            this.midlet.handleCommand(2);
            return;
        }

        // Raw codes -6 and -7 send commands 2 and 3 on press, and keyReleased sends 4 and 5 for
        // the same codes. Any other key goes to handleKey, with 0 marking a press.
        switch (keyCode) {
            case -6:
                this.midlet.handleCommand(2);
                break;

            case -7:
                this.midlet.handleCommand(3);
                break;

            default:
                this.midlet.handleKey(0, keyCode);
                break;
        }
    }

    protected final void keyReleased(int keyCode) {
        // FIRE counts as the soft key only when select was armed at the press and is still armed
        // now. If select is disarmed between the two, the release falls through to the switch and
        // usually reaches handleKey(1, keyCode).
        if (this.wasSelectArmed && this.selectArmed && this.getGameAction(keyCode) == FIRE) {
            this.midlet.handleCommand(4);
            return;
        }

        switch (keyCode) {
            case -6:
                this.midlet.handleCommand(4);
                break;

            case -7:
                this.midlet.handleCommand(5);
                break;

            default:
                this.midlet.handleKey(1, keyCode);
                break;
        }
    }

    protected final void hideNotify() {
        this.midlet.handleCommand(0);
    }

    protected final void showNotify() {
        this.midlet.handleCommand(1);
    }

    /**
     * serviceRepaints blocks until the queued paint has run, so the new frame is on screen before
     * this returns.
     */
    public final void refreshScreen() {
        this.repaint();
        this.serviceRepaints();
    }

    public final void setSoftKeys(Command firstCommand, Command secondCommand) {
        this.firstCommand = firstCommand;
        this.secondCommand = secondCommand;
    }
    
    public final void pauseState() {
    }

    public final void resumeState() {
    }

    public final void playSound(int sound) {
        // One short tone per sound: 0 chips, 1 a card, 2 the player's slide-in.
        try {
            // The note is 72, 76 or 80 for sounds 0, 1 and 2. Each tone lasts 100 ms at volume 80.
            // Any failure to play is swallowed, so sound problems never interrupt the game.
            Manager.playTone(72 + sound * 4, 100, 80);
        }
        catch (Exception ignore) {}
    }
    
    public final void resetState() {
    }
    
    /**
     * Read by keyPressed and keyReleased to decide how FIRE is handled.
     */
    public final void setSelectArmed(boolean selectArmed) {
        this.selectArmed = selectArmed;
    }
}
