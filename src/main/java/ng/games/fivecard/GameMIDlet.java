/*
 * Runs a Five Card Stud game as a MIDP MIDlet built around an integer screen state and, on the
 * table screen, an integer sub-state. A background thread takes a step about every 100 ms while
 * holding the object's lock, then asks the canvas to repaint. The canvas passes soft-key commands
 * to handleCommand and key presses to handleKey, and both change screens only through setState.
 * paintState draws only the parts whose bits are set in redrawFlags and clears each bit once
 * drawn. The sound option, seat order and chip counts are kept in a record store, written by
 * saveGame and read back during the splash. Text comes from bitmap font strips, measured with the
 * glyph width tables and the offsets built while loading.
 */
package ng.games.fivecard;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * The thread started in the constructor runs this object's run method, so the game loop and the
 * MIDlet callbacks share one instance and its lock.
 */
public class GameMIDlet extends MIDlet implements Runnable {

    // human player's action menu
    String[] menuLabels;
    /**
     * Y positions of the human's menu buttons, taken in setState(11) from the canvas table for
     * three, four or five buttons to match menuCount.
     */
    int[] menuLabelYs;
    /**
     * Index into menuLabels. The last index, menuCount - 1, is the TABLE entry, which returns to
     * the table view without taking an action.
     */
    int menuCursor;
    /**
     * For a human turn this is table.choiceCount plus one, the extra entry being TABLE.
     */
    int menuCount;
    /**
     * Set when the human confirms a choice. State 11 then counts animFrame up to 20 before the
     * turn ends, and the choice menu is no longer drawn or moved.
     */
    boolean animating;
    int animFrame;
    // state to go back to from the pause menu / paged text
    int returnState;
    /**
     * Screen that Back leads to from the rules pages: 1 when they were opened from the main menu,
     * 12 when opened from the pause menu. paintState also uses it to pick the rules background.
     */
    int nextState;
    // paged text
    String[] pageLines;
    boolean paged;
    /**
     * Zero-based page shown by states 5 and 6. Each page holds seven lines and the keys keep it
     * within 0..pageCount - 1 without wrapping.
     */
    int pageIndex;
    int pageCount;
    String[] rulesLines;
    String[] creditLines;
    String[] confirmLines;
    // system
    boolean gameInProgress;
    /**
     * -1 means the table waits for the player. Values 0 to 11 are the timed steps of a hand played
     * out by state 9.
     */
    int subState = -1;
    /**
     * Tick count within a sub-state. setSubState resets it to 0, and some callers then set it to
     * -10 to add ten lead-in ticks before the sub-state's own timing starts.
     */
    int frameCounter;
    /**
     * Timeline of a computer turn in state 11: the action is chosen at tick 15, its label flashes
     * through tick 39, and the turn ends at 40.
     */
    int stepCounter;
    /**
     * When true, the select key in state 9 goes back into state 11 and setState(9) shows the play
     * soft key. It is cleared whenever a betting round or a hand ends.
     */
    boolean actionReady;
    /**
     * State 10 counts this from 0 to 9. It also indexes FiveCardCanvas.slideXOffsets wherever the
     * opponent picture is drawn.
     */
    int slideStep = 10;
    /**
     * Grey level, 0 to 255, of the squares behind the blinking arrows. fade moves it by 16 per
     * tick, and any navigation key resets it to full brightness.
     */
    int fadeLevel = 255;
    boolean fadeDown = true;
    /**
     * Table view, cycled by left and right in state 9: 0 shows names, 1 money and 2 cards.
     */
    int viewMode;
    /**
     * Repaint requests read by paintState: 1 redraws the background and the whole screen, 2
     * redraws highlights and animated parts, 8 redraws the soft keys, and 4 is set when sound is
     * toggled but is only cleared. For example, 11 asks for bits 1, 2 and 8.
     */
    public int redrawFlags;
    /**
     * Image slots, reallocated with 20 entries on entering state 0. Slots are reused from screen
     * to screen, so slot 1 always holds the background of the current screen, and each loading
     * state fills or clears the slots it needs.
     */
    public Image[] images;
    /**
     * Pre-rendered labels for the opponent selection: index kind * 2 holds the name and kind * 2 +
     * 1 the money line. They are built in state 8 and dropped when state 7 is left.
     */
    public Image[] playerImages;
    /**
     * Pause menu cursor, wrapping over 0..2. prevPauseCursor keeps the old value so paintState can
     * erase its selector.
     */
    public int pauseCursor;
    public int prevPauseCursor;
    /**
     * 1 plays sounds and 0 is silent. It is saved as byte 0 and restored as that raw byte.
     */
    public int soundOn = 1;
    /**
     * Set by command 2 and cleared by command 4; while it is set, drawSoftKey draws the left key
     * from the pressed row of the button image.
     */
    private boolean leftPressed;
    private boolean rightPressed;
    private Table table;
    /**
     * Guards the one-time loading in states 0, 3, 8 and 13. setState clears it on entering 3, 8
     * and 13, and the loop sets it before it loads anything.
     */
    private boolean assetsLoaded;
    private long stateStart;
    /**
     * Time the splash was first actually shown. The assets load 2200 ms after this, and it is
     * stamped only once.
     */
    private long introStartTime;
    /**
     * Start x of each glyph in the big font strip, built from FiveCardCanvas.bigFontWidths by
     * buildOffsets.
     */
    private short[] bigFontOffsets;
    private short[] smallFontOffsets;
    /**
     * Main menu cursor, 0..3 or 0..4 depending on gameInProgress. prevButtonIndex is kept so the
     * old selector can be erased.
     */
    private int buttonIndex;
    private int prevButtonIndex;
    /**
     * Font used by drawText, textWidth, wrapText and makeTextImage: 0 is the big font, 1 the small
     * one. Callers set it before measuring, since a width taken with one font is wrong for the
     * other.
     */
    public int fontSet;
    private boolean started;

    // canvas
    private Display display;
    /**
     * The loop keeps going only while this refers to the running thread, so setting it to null in
     * shutdown ends the loop at its next check.
     */
    private Thread thread;
    private int state = -1;
    /**
     * True while setState runs. The loop skips its step and repaint while it is set, so a screen
     * half set up is never drawn.
     */
    private boolean switching;
    /**
     * Time the last step took, used to pad each frame to about 100 ms.
     */
    private int frameMillis;
    private FiveCardCanvas canvas;

    /**
     * The thread starts before startApp. Until startApp calls setState(0), state stays -1, which
     * no case in the step or in paintState handles, so the loop only idles.
     */
    public GameMIDlet() {
        display = Display.getDisplay(this);
        canvas = new FiveCardCanvas(this);
        // start the game thread:
        thread = new Thread(this);
        thread.start();
    }

    /**
     * The started flag makes a resume after pauseApp show the canvas only once, so the game does
     * not restart at the splash.
     */
    public final void startApp() {
        if (!started) {
            started = true;
            // set the display
            display.setCurrent(canvas);
            setState(0);
        }
    }

    public final void pauseApp() {}

    public final void destroyApp(boolean unconditional) {
        shutdown();
    }

    /**
     * Synchronized with the game step, so the thread is dropped between steps. The loop sees the
     * null thread and exits after its current frame.
     */
    private synchronized void shutdown() {
        canvas.pauseState();
        canvas.resetState();
        thread = null;
        notifyDestroyed();
    }

    public final void run() {
        // Each pass is one frame: a guarded step of the state machine, a repaint request, then a
        // sleep that fills the frame to 100 ms.
        while (Thread.currentThread() == thread) {
            long start = System.currentTimeMillis();

            // Skipped while setState is running on the key-handling thread. The step and the
            // repaint then wait for the next frame.
            if (!switching) {
                // The step holds the lock of setState and the key handlers, so a key never acts
                // halfway through it.
                synchronized (this) {
                switch (state) {

                    case 0: // preloader
                        // Timing starts only once the canvas is visible, so a slow start does not
                        // eat into the splash.
                        if (canvas.isShown()) {
                            if (introStartTime == 0L) {
                                introStartTime = System.currentTimeMillis();
                            }
                            // The one-time load runs on the first frame at least 2200 ms after the
                            // splash appeared. The splash itself stays until 4000 ms after
                            // setState(0).
                            if (!assetsLoaded && (System.currentTimeMillis() - introStartTime >= 2200L)) {
                                // load assets states, images, etc. here:
                                assetsLoaded = true;
                                // Table keeps the shared images array, so images loaded into it
                                // later can be seen through the same array.
                                table = new Table(this, images);
                                // Five slots, enough for the largest menu, which has five entries.
                                menuLabels = new String[5];
                                canvas.resumeState();
                                // load saved options data:
                                byte[] buffer = null;
                                // Any record store error leaves buffer null, so the defaults stay:
                                // sound on, no game in progress, and whatever Table set up.
                                try {
                                    RecordStore store = RecordStore.openRecordStore("gamedata", true);
                                    if (store.getNumRecords() > 0) {
                                        buffer = store.getRecord(1);
                                    }
                                    store.closeRecordStore();
                                }
                                catch (Exception ignore) {}

                                // The layout must mirror saveGame. Byte 0 is the sound flag and
                                // byte 1 gameInProgress. Five big-endian seatOrder ints follow from
                                // offset 2, then six chip ints from offset 22, for 46 bytes in
                                // all.
                                if (buffer != null) {
                                    // restore game data from buffer:
                                    int offset = 0;
                                    // Offsets advance in the same order saveGame writes them: two
                                    // flag bytes, then the five seatOrder ints, then the six chip
                                    // ints.
                                    soundOn = buffer[offset++];
                                    gameInProgress = buffer[offset++] == 1;
                                    for (int i = 0; i < 5; i++) {
                                        table.seatOrder[i] = readInt(buffer, offset);
                                        offset += 4;
                                    }
                                    for (int i = 0; i < 6; i++) {
                                        table.seats[i].chips = readInt(buffer, offset);
                                        offset += 4;
                                    }
                                }

                                // load rest of the images
                                try {
                                    // A failed image load is ignored and leaves its slot null.
                                    images[1] = Image.createImage("/mmenu.png");
                                    images[2] = Image.createImage("/btn.png");
                                    images[3] = Image.createImage("/fbig.png");
                                    images[4] = Image.createImage("/fsmall.png");
                                    images[5] = Image.createImage("/sel.png");
                                    images[6] = Image.createImage("/arrows.png");
                                }
                                catch (Exception ignore) {}
                                // Offsets depend only on the width tables, so they are built once
                                // here and shared by every drawText call.
                                bigFontOffsets = buildOffsets(FiveCardCanvas.bigFontWidths);
                                smallFontOffsets = buildOffsets(FiveCardCanvas.smallFontWidths);
                                // Setting fontSet to 1 here also makes the wrapText calls that
                                // follow measure with the small font, at a 156-pixel border. A '~'
                                // in their text forces a break, and '~~' leaves a blank line.
                                fontSet = 1;
                                // unpack rules into lines:
                                rulesLines = wrapText("Five Card Stud is the original stud poker game. Its popularity was unsurpassed until the invention of Seven Card Stud early in the 20th Century. However, it is still a very popular game, especially among the purists at heart.~~Starting a Game~~To begin playing Five Card Stud, you must first place an ante on the table. The amount of the ante varies with the stakes of the game.~Each player is then dealt two cards; one face down and one face up. The player with the lowest face-up card by suit starts the betting with a bring-in bet that is half the lower full bet. Subsequent players may then either fold, call, or raise the amount to a full bet.~~~Second Round~~Another card is then dealt, face up, to all players at the table. Another round of betting begins. The player who has the highest combination of cards showing acts first and may either bet or check. If two players are showing equal cards, the one nearest the dealer's left acts first. If a player is showing a pair, any player may opt to bet at the higher limit in which case all subsequent calls and raises must be at the higher limit.~~~Third Round~~Another card is then dealt, face up, to all players at the table. Another round of betting begins with the player who has the highest combination of cards showing. Bets are at the higher limit.~~~Fourth Round~~With all the cards dealt, one down and four up to each active player, a final round of betting begins. When the betting is finished players show their hole cards and the highest five-card hand wins the pot.~~~Tips~~Watch your opponents' exposed cards. Not only can you see when you are on a losing hand and fold early, you can also see if any cards that you need are already taken by someone else.~Trying to make straights and flushes in 5 Card Stud can be very expensive and risky - it rarely ever happens. Staying with low connectors or low suited cards is usually a losing play.", 156);
                                // unpack credits into lines:
                                creditLines = wrapText("Developed and published by:~Acme Studio~~Copyright:~Acme Studio 2005~~Splash gfx:~Alex Doe~~Graphics:~Pixel Works~~Produced by:~Pixel Works", 156);
                                // unpack prompts into lines:
                                confirmLines = wrapText("Your previous winnings will be lost.~Are you sure you want to start a new game?", 156);
                            }
                        }
                        // The splash lasts 4000 ms from the moment setState(0) stamped stateStart,
                        // and until the assets are loaded.
                        if (assetsLoaded && System.currentTimeMillis() - stateStart >= 4000L) {
                            // Entering state 1 drops the splash logo from slot 0 and turns on all
                            // redraw bits for the main menu.
                            setState(1);
                        }
                        break;

                    case 3: // loading the table
                        // The 200 ms wait after entering lets at least one frame paint the loading
                        // text before the blocking image loads.
                        if (!assetsLoaded && (System.currentTimeMillis() - stateStart >= 200L)) {
                            // load game assets, states, images, etc. here:
                            assetsLoaded = true;
                            try {
                                // Slot 1 takes the table background in place of the menu picture;
                                // states 3, 8 and 13 all use slot 1 for their own background.
                                images[1] = Image.createImage("/table.png");
                                images[10] = Image.createImage("/ante.png");
                                images[11] = Image.createImage("/cards_small.png");
                                images[12] = Image.createImage("/cards_small_back.png");
                                images[13] = Image.createImage("/cards_big.png");
                                images[14] = Image.createImage("/cards_big_back.png");
                                images[15] = Image.createImage("/show_bg.png");
                                images[17] = Image.createImage("/btn_self.png");
                                images[19] = Image.createImage("/table_mark.png");
                            }
                            catch (Exception ignore) {}
                            table.seatPlayers();
                            actionReady = false;
                            // A hand opens on the names view with the welcome sub-state;
                            // setState(9) then turns on the full redraw.
                            viewMode = 0;
                            setSubState(0);
                            setState(9);
                        }
                        break;

                    case 7: // opponent selection
                        // The opponent selection only pulses its arrows here; the keys change the
                        // selection in handleKey.
                        fade();
                        redrawFlags |= 2;
                        break;

                    case 8: // loading the opponent selection
                        if (!assetsLoaded && (System.currentTimeMillis() - stateStart >= 200L)) {
                            assetsLoaded = true;
                            try {
                                images[1] = Image.createImage("/cp_bg.png");
                                images[7] = Image.createImage("/cp_mark.png");
                                images[8] = Image.createImage("/cp_small.png");
                                images[9] = Image.createImage("/cp_skills.png");
                                images[18] = Image.createImage("/cp_sel.png");
                                // Everything after the first failed image load is skipped, but
                                // setState(7) still runs.
                                table.prepareOpponents();
                                fontSet = 1;
                                // pre-render name and money labels of each opponent:
                                playerImages = new Image[10];
                                for (int i = 0; i < 5; i++) {
                                    playerImages[i * 2 + 0] = makeTextImage(Table.playerNames[i], 0);
                                    playerImages[i * 2 + 1] = makeTextImage("Money: " + table.seats[i + 1].chips, 0);
                                }
                            }
                            catch (Exception ignore) {}
                            setState(7);
                        }
                        break;

                    case 9: // table / next round
                        {
                            // True only while the table waits for the player, which is when the
                            // view arrows should pulse.
                            boolean waiting = false;
                            switch (subState) {

                                case -1: // waiting for the player
                                    redrawFlags |= 1;
                                    waiting = true;
                                    break;

                                case 0: // welcome
                                    // The welcome lasts 20 ticks. Setting frameCounter to -10
                                    // after setSubState(1) stretches the ante to 30 ticks, and the
                                    // ante is taken on the eleventh.
                                    if (++frameCounter == 20) {
                                        setSubState(1);
                                        frameCounter = -10;
                                        viewMode = 1;
                                        redrawFlags |= 3;
                                    }
                                    break;

                                case 1: // ante
                                    // The ante is taken once, when the counter passes 0. The ten
                                    // negative ticks before that come from the -10 lead-in.
                                    if (frameCounter == 0) {
                                        table.collectAnte();
                                        if (soundOn == 1) {
                                            canvas.playSound(0);
                                        }
                                    }
                                    if (++frameCounter == 20) {
                                        setSubState(2);
                                        // Each deal sub-state advances table.round with nextRound
                                        // before it starts. setSubState has already switched the
                                        // view to cards.
                                        table.nextRound();
                                        viewMode = 2;
                                    }
                                    redrawFlags |= 3;
                                    break;

                                case 2: // 1st deal
                                    if (frameCounter == 0 && soundOn == 1) {
                                        canvas.playSound(1);
                                    }
                                    if (++frameCounter == 20) {
                                        setSubState(3);
                                        table.nextRound();
                                        viewMode = 2;
                                    }
                                    redrawFlags |= 3;
                                    break;

                                case 3: // 2nd deal
                                    if (frameCounter == 0 && soundOn == 1) {
                                        canvas.playSound(1);
                                    }
                                    // The second deal is shorter, 15 ticks, and then the seat
                                    // chosen by selectLowestSeat opens the betting.
                                    if (++frameCounter == 15) {
                                        // select player to start
                                        setSubState(4);
                                        table.selectLowestSeat();
                                        viewMode = 2;
                                    }
                                    redrawFlags |= 3;
                                    break;

                                case 4: // start turn
                                    // After 20 ticks the current seat's picture slides in through
                                    // state 10. The break skips the redraw bits, since setState
                                    // sets its own.
                                    if (++frameCounter == 20) {
                                        setState(10);
                                        break;
                                    }
                                    redrawFlags |= 3;
                                    break;

                                case 5: // winner takes the pot
                                    if (frameCounter == 0 && soundOn == 1) {
                                        canvas.playSound(0);
                                    }
                                    // The pot is credited on tick 7. paintState animates the
                                    // payout chip only while frameCounter is below 8, so the chips
                                    // change as the chip arrives. The new totals are saved
                                    // straight away.
                                    if (frameCounter == 7) {
                                        table.dealerSeat.chips += table.pot;
                                        saveGame();
                                    }
                                    if (++frameCounter == 20) {
                                        // show won message
                                        setSubState(6);
                                        viewMode = 0;
                                        break;
                                    }
                                    redrawFlags |= 3;
                                    break;

                                case 6: // won message
                                    // The win message stays for 35 ticks, then the CONTINUE?
                                    // prompt of state 15 appears.
                                    if (++frameCounter == 35) {
                                        setState(15);
                                    }
                                    redrawFlags |= 3;
                                    break;

                                case 7:
                                case 8:
                                // Sub-states 7, 8 and 9 are the card dealt after betting rounds 2,
                                // 3 and 4. They then go to the start-turn sub-state with the seat
                                // that selectWinner leaves in table.currentSeat.
                                case 9: // next card dealt
                                    if (frameCounter == 0 && soundOn == 1) {
                                        canvas.playSound(1);
                                    }
                                    if (++frameCounter == 15) {
                                        setSubState(4);
                                        table.selectWinner();
                                        viewMode = 2;
                                    }
                                    redrawFlags |= 3;
                                    break;

                                case 10: // reveal
                                    // setState(9) is entered again here to reset the fade and soft
                                    // keys and request a full redraw for the showdown.
                                    if (++frameCounter == 20) {
                                        viewMode = 2;
                                        setSubState(11);
                                        setState(9);
                                        break;
                                    }
                                    redrawFlags |= 3;
                                    break;

                                case 11: // showdown
                                    if (++frameCounter == 20) {
                                        // Clearing shownTotal makes the money view show plain chip
                                        // counts, with no bet amount. The -10 lead-in gives the
                                        // payout ten extra ticks.
                                        viewMode = 1;
                                        table.dealerSeat.moving = true;
                                        int i = 0;
                                        // Loops like this one walk seats from index 0 and stop at
                                        // the first inactive seat, so they rely on the active
                                        // seats being packed at the front of table.seats.
                                        while (i < 6 && table.seats[i].active) {
                                            table.seats[i++].shownTotal = 0;
                                        }
                                        setSubState(5);
                                        frameCounter = -10;
                                        break;
                                    }
                                    redrawFlags |= 3;
                                    break;

                                default:
                                    break;
                            }
                            if (waiting) {
                                fade();
                                redrawFlags |= 2;
                            }
                            // Bit 8 is set on every table frame, so the soft keys are redrawn each
                            // tick.
                            redrawFlags |= 8;
                            break;
                        }

                    case 10: // slide in the current player
                        // The slide sound plays on the tick slideStep reaches 9. That tick ends
                        // the slide and starts the action state.
                        if (slideStep == 9 && soundOn == 1) {
                            canvas.playSound(2);
                        }
                        // slideStep rises by one per frame from 0 to 9, each value picking an
                        // entry in FiveCardCanvas.slideXOffsets. The slide takes nine frames.
                        if (slideStep < 9) {
                            redrawFlags |= 1;
                            slideStep++;
                            break;
                        }
                        stepCounter = 0;
                        setState(11);
                        break;

                    case 11: // action, AI is chosen here
                        {
                            boolean finished = false;
                            // Computer seats, every kind but 5, follow the stepCounter timeline.
                            // With 100 ms frames the choice shows after about 1.5 s and the turn
                            // ends after about 4 s.
                            if (table.currentSeat.kind != 5) {
                                if (stepCounter == 15) {
                                    table.chooseAction();
                                    redrawFlags |= 1;
                                }
                                if (stepCounter >= 15 && stepCounter < 40) {
                                    redrawFlags |= 0xa;
                                }
                                if (stepCounter >= 40) {
                                    finished = true;
                                }
                                stepCounter++;
                            }
                            else if (!animating) {
                                fade();
                                redrawFlags |= 2;
                            }
                            else if (++animFrame < 20) {
                                redrawFlags |= 0xa;
                            }
                            else {
                                finished = true;
                            }
                            // Each finished turn either ends the hand, ends the betting round, or
                            // passes the turn on.
                            if (finished) {
                                // did last player fold?
                                int foldCount = 0;
                                int activeCount = 0;
                                boolean allEven = true;
                                int total = -1;
                                int i = 0;
                                Seat winner = null;
                                // winner ends up as the last unfolded seat. allEven stays true
                                // only if every unfolded seat has the same total.
                                while (i < 6 && table.seats[i].active) {
                                    activeCount++;
                                    Seat seat = table.seats[i++];
                                    if (seat.folded) {
                                        foldCount++;
                                    }
                                    else {
                                        winner = seat;
                                        if (total == -1) {
                                            total = seat.total;
                                        }
                                        if (total != seat.total) {
                                            allEven = false;
                                        }
                                    }
                                }
                                // Exactly one seat left unfolded ends the hand at once: with 4
                                // active seats and 3 folded, the remaining seat becomes dealerSeat
                                // and the reveal sub-state is skipped.
                                if (foldCount == activeCount - 1) {
                                    // game over
                                    table.currentSeat = winner;
                                    table.dealerSeat = table.currentSeat;
                                    viewMode = 2;
                                    setSubState(11);
                                    actionReady = false;
                                    setState(9);
                                    break;
                                }
                                // A betting round ends when every unfolded seat has put in the
                                // same total and table.turnCount reaches table.activeCount - 1.
                                if (allEven && table.turnCount >= table.activeCount - 1) {
                                    // next round
                                    table.clearSeats();
                                    // The round just finished picks what follows: rounds 2 to 4
                                    // deal another card through sub-states 7 to 9, and round 5
                                    // turns up every hole card and goes to the reveal.
                                    switch (table.round) {
                                        case 2:
                                            setSubState(7);
                                            break;
                                        case 3:
                                            setSubState(8);
                                            break;
                                        case 4:
                                            setSubState(9);
                                            break;
                                        case 5:
                                            {
                                                // show all hole cards
                                                int j = 0;
                                                while (j < 6 && table.seats[j].active) {
                                                    table.seats[j++].revealed = true;
                                                }
                                                // selectWinner is read through table.currentSeat,
                                                // which becomes dealerSeat, the seat that sub-state
                                                // 5 later pays.
                                                table.selectWinner();
                                                table.dealerSeat = table.currentSeat;
                                                setSubState(10);
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                    // nextRound runs only while cards are still to be dealt, so
                                    // table.round stays at 5 through the reveal.
                                    if (table.round < 5) {
                                        table.nextRound();
                                    }
                                    viewMode = 2;
                                    actionReady = false;
                                    setState(9);
                                    break;
                                }
                                // The betting round goes on: the next seat is chosen and slides in
                                // through state 10.
                                table.advanceTurn();
                                setState(10);
                            }
                            break;
                        }

                    case 13: // back to the main menu
                        // Leaving the table frees every table image, including the opponent
                        // picture in slot 16, before the main menu background is loaded again.
                        if (!assetsLoaded && (System.currentTimeMillis() - stateStart >= 200L)) {
                            // release existing state assets:
                            assetsLoaded = true;
                            images[16] = null;
                            images[1] = null;
                            images[10] = null;
                            images[11] = null;
                            images[12] = null;
                            images[13] = null;
                            images[14] = null;
                            images[15] = null;
                            images[17] = null;
                            images[19] = null;
                            // load next state assets:
                            try {
                                images[1] = Image.createImage("/mmenu.png");
                            }
                            catch (Exception ignore) {}
                            setState(1);
                        }
                        break;

                    default:
                        break;
                }
                }
                // update screen
                canvas.refreshScreen();
            }
            // rest a while to avoid processor hogging
            frameMillis = (int) (System.currentTimeMillis() - start);
            // Pads the frame to 100 ms: a step and repaint that took 30 ms sleep for 70. A slower
            // frame starts the next one without sleeping.
            if (frameMillis < 100) {
                try {
                    Thread.sleep(100 - frameMillis);
                }
                catch (Exception ignore) {}
            }
        }
    }

    /**
     * Soft-key commands: 1 asks for a full redraw, 2 and 3 press the left and right keys, 4 and 5
     * release them and act. The result is 0 in every case.
     */
    public final synchronized int handleCommand(int action) {
        switch (action) {
            case 1:
                // redraw everything:
                redrawFlags |= 0xf;
                break;
            case 2:
                // A press only changes how the key is drawn. The command runs when the key is
                // released, through 4 or 5.
                leftPressed = true;
                redrawFlags |= 8;
                break;
            case 3:
                rightPressed = true;
                redrawFlags |= 8;
                break;
            case 4:
                leftPressed = false;
                redrawFlags |= 8;
                switch (state) {
                    case 1:
                        // The short menu has entries 0 to 3. A game in progress inserts index 1,
                        // the new-game prompt, and shifts the rest down by one.
                        if (!gameInProgress) {
                            // Without a game in progress the entries are play, rules, credits and
                            // exit; play goes to opponent selection through loading state 8.
                            switch (buttonIndex) {
                                case 0:
                                    setState(8);
                                    break;
                                case 1:
                                    nextState = 1;
                                    setState(5);
                                    break;
                                case 2:
                                    setState(6);
                                    break;
                                case 3:
                                    // The options are saved before the MIDlet is destroyed.
                                    saveGame();
                                    destroyApp(false);
                                    notifyDestroyed();
                                    break;
                                case 1000:
                                    soundOn = soundOn == 1 ? 0 : 1;
                                    redrawFlags |= 4;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        switch (buttonIndex) {
                            case 0:
                                setState(8);
                                break;
                            case 1:
                                // With a game in progress, the inserted entry asks to confirm a
                                // new game through state 14.
                                setState(14);
                                break;
                            case 2:
                                nextState = 1;
                                setState(5);
                                break;
                            case 3:
                                setState(6);
                                break;
                            case 4:
                                saveGame();
                                destroyApp(false);
                                notifyDestroyed();
                                break;
                            case 1000:
                                soundOn = soundOn == 1 ? 0 : 1;
                                redrawFlags |= 4;
                                break;
                            default:
                                break;
                        }
                        break;

                    case 7:
                        // Play leaves the opponent selection for state 3, which loads the table.
                        setState(3);
                        break;

                    case 9:
                        // Select in state 9 returns to the action state only after a turn was left
                        // for the table view.
                        if (actionReady) {
                            setState(11);
                        }
                        break;

                    case 11:
                        // for player only
                        if (table.currentSeat.kind == 5) {
                            // Pressing select during the flash drops to the table view.
                            // actionReady lets a later select come back to state 11.
                            if (animating) {
                                actionReady = true;
                                setSubState(-1);
                                setState(9);
                                break;
                            }
                            if (menuCursor == menuCount - 1) {
                                actionReady = true;
                                setSubState(-1);
                                setState(9);
                                break;
                            }
                            // action keeps the chosen index into
                            // FiveCardCanvas.buttonLabels for the flash drawn in state 11.
                            table.currentSeat.action = table.choices[menuCursor];
                            // applyAction is given the choice through currentSeat.action, stored
                            // just above.
                            table.applyAction();
                            // play animation
                            animating = true;
                            animFrame = 0;
                            redrawFlags |= 0xb;
                            // While the flash runs, the left key reads next, since the menu can no
                            // longer be moved.
                            canvas.setSoftKeys(FiveCardCanvas.nextCommand, FiveCardCanvas.menuBackCommand);
                            break;
                        }
                        // During a computer turn, select also switches to the table view.
                        // Returning through state 11 keeps stepCounter, so the computer's timeline
                        // goes on from where it stopped.
                        actionReady = true;
                        setSubState(-1);
                        setState(9);
                        break;

                    case 12:
                        switch (pauseCursor) {
                            case 0:
                                // Resuming state 11 from the pause menu keeps the existing choices
                                // and cursor, because setState rebuilds the menu only when the
                                // previous state was not 12.
                                setState(returnState);
                                break;
                            case 1:
                                // The rules are opened with nextState 12, so Back returns to this
                                // pause menu.
                                nextState = 12;
                                setState(5);
                                break;
                            // Quitting to the menu gives the pot to one unfolded computer seat. It
                            // is the seat whose position among those seats equals
                            // Table.randomInt(n).
                            case 2:
                                {
                                    // count active computer players:
                                    int n = 0;
                                    int i = 0;
                                    while (i < 6 && table.seats[i].active) {
                                        Seat seat = table.seats[i++];
                                        if (!seat.folded && seat.kind != 5) {
                                            n++;
                                        }
                                    }
                                    // select random player:
                                    n = Table.randomInt(n);
                                    // the chosen player takes the pot:
                                    int count = 0;
                                    i = 0;
                                    while (i < 6 && table.seats[i].active) {
                                        Seat seat = table.seats[i++];
                                        if (seat.folded || seat.kind == 5) {
                                            continue;
                                        }
                                        if (count == n) {
                                            seat.chips += table.pot;
                                            break;
                                        }
                                        count++;
                                    }
                                    // State 13 frees the table images and reloads the main menu.
                                    setState(13);
                                    break;
                                }
                            case 1000:
                                soundOn = soundOn == 1 ? 0 : 1;
                                redrawFlags |= 4;
                                break;
                            default:
                                break;
                        }
                        break;

                    case 14:
                        // new game: reset opponents and money
                        gameInProgress = false;
                        for (int i = 0; i < 5; i++) {
                            table.seatOrder[i] = i;
                        }
                        for (int i = 0; i < 6; i++) {
                            table.seats[i].chips = 500;
                        }
                        setState(8);
                        break;

                    case 15:
                        // get fresh deck:
                        table.clearRound();
                        setSubState(1);
                        frameCounter = -10;
                        viewMode = 1;
                        setState(9);
                        break;

                    default:
                        break;
                }
                break;
            case 5:
                // The right key releases to Back, No or Pause depending on the screen.
                rightPressed = false;
                redrawFlags |= 8;
                switch (state) {
                    case 5:
                        setState(nextState);
                        break;
                    case 6:
                        setState(1);
                        break;
                    case 7:
                        setState(13);
                        break;
                    case 9:
                        // pause menu:
                        returnState = 9;
                        setState(12);
                        break;
                    case 11:
                        // pause menu:
                        returnState = 11;
                        setState(12);
                        break;
                    case 14:
                        setState(1);
                        break;
                    case 15:
                        // No to CONTINUE? leaves the table through state 13.
                        setState(13);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return 0;
    }

    // handles events
    public final synchronized void handleKey(int event, int keycode) {
        // Key presses only move cursors and views; choices are confirmed by the soft keys in
        // handleCommand.
        int action = canvas.getGameAction(keycode);
        // number keys are not used as directions
        if (keycode == FiveCardCanvas.KEY_NUM2 || keycode == FiveCardCanvas.KEY_NUM4 ||
            keycode == FiveCardCanvas.KEY_NUM5 || keycode == FiveCardCanvas.KEY_NUM6 ||
            keycode == FiveCardCanvas.KEY_NUM8) {
          // On many MIDP devices getGameAction maps these digit keys to directions and fire, so
          // they are cleared here and only the navigation keys move cursors.
          action = 0;
        }
        switch (state) {

            case 1:
                if (event == 0) {
                    // The cursor wraps over 0..lastIndex, that is 0..3 or 0..4. This
                    // matches the four or five items paintState draws.
                    int lastIndex = gameInProgress ? 4 : 3;
                    if (action == FiveCardCanvas.UP) {
                        // The old index is kept so paintState can erase its selector; bits 2 and 8
                        // redraw only the highlight and the soft keys.
                        prevButtonIndex = buttonIndex;
                        if (buttonIndex == 0) {
                            buttonIndex = lastIndex;
                        }
                        else {
                            buttonIndex--;
                        }
                        redrawFlags |= 0xa;
                    }
                    if (action == FiveCardCanvas.DOWN) {
                        prevButtonIndex = buttonIndex;
                        if (buttonIndex == lastIndex) {
                            buttonIndex = 0;
                        }
                        else {
                            buttonIndex++;
                        }
                        redrawFlags |= 0xa;
                    }
                }
                break;

            case 5:
            case 6:
                if (event == 0) {
                    // Paging stops at the first and last page and does not wrap. Bits 1 and 8
                    // redraw the page and its soft keys.
                    if (action == FiveCardCanvas.DOWN && pageIndex < pageCount - 1) {
                        pageIndex++;
                        redrawFlags |= 9;
                    }
                    if (action == FiveCardCanvas.UP && pageIndex > 0) {
                        pageIndex--;
                        redrawFlags |= 9;
                    }
                }
                break;

            case 7:
                if (event == 0) {
                    // Any key resets the arrows to full brightness, so they do not blink mid-fade
                    // while the player navigates.
                    fadeLevel = 255;
                    fadeDown = true;
                    if (action == FiveCardCanvas.UP) {
                        // Up and down wrap through the opponentCount candidates and write the
                        // chosen kind into the selected slot. No redraw bit is set, since state 7
                        // sets bit 2 on every frame.
                        if (table.opponentIndex == 0) {
                            table.opponentIndex = table.opponentCount - 1;
                        }
                        else {
                            table.opponentIndex--;
                        }
                        table.seatOrder[table.slotIndex] = table.opponentKinds[table.opponentIndex];
                    }
                    if (action == FiveCardCanvas.DOWN) {
                        if (table.opponentIndex == table.opponentCount - 1) {
                            table.opponentIndex = 0;
                        }
                        else {
                            table.opponentIndex++;
                        }
                        table.seatOrder[table.slotIndex] = table.opponentKinds[table.opponentIndex];
                    }
                    if (action == FiveCardCanvas.RIGHT) {
                        // Right and left wrap the slot over 0..4 and call syncSelection; bits 1, 2
                        // and 8 redraw the whole screen.
                        if (table.slotIndex == 4) {
                            table.slotIndex = 0;
                        }
                        else {
                            table.slotIndex++;
                        }
                        table.syncSelection();
                        redrawFlags |= 0xb;
                    }
                    if (action == FiveCardCanvas.LEFT) {
                        if (table.slotIndex > 0) {
                            table.slotIndex--;
                        }
                        else {
                            table.slotIndex = 4;
                        }
                        table.syncSelection();
                        redrawFlags |= 0xb;
                    }
                }
                break;

            case 9:
                // Views can be changed only while the table waits for the player, not during the
                // timed steps of a hand.
                if (event == 0 && subState == -1) {
                    fadeLevel = 255;
                    fadeDown = true;
                    if (action == FiveCardCanvas.RIGHT) {
                        // Views cycle 0 to 2 in both directions, so right from cards goes back to
                        // names.
                        if (viewMode == 2) {
                            viewMode = 0;
                        }
                        else {
                            viewMode++;
                        }
                    }
                    if (action == FiveCardCanvas.LEFT) {
                        if (viewMode == 0) {
                            viewMode = 2;
                        }
                        else {
                            viewMode--;
                        }
                    }
                    redrawFlags |= 3;
                }
                break;

            case 11:
                // The choice menu wraps over all menuCount entries, the TABLE entry included, and
                // is locked once the flash starts.
                if (event == 0 && !animating) {
                    fadeLevel = 255;
                    fadeDown = true;
                    if (action == FiveCardCanvas.UP) {
                        if (menuCursor == 0) {
                            menuCursor = menuCount - 1;
                        }
                        else {
                            menuCursor--;
                        }
                        redrawFlags |= 2;
                    }
                    if (action == FiveCardCanvas.DOWN) {
                        if (menuCursor == menuCount - 1) {
                            menuCursor = 0;
                        }
                        else {
                            menuCursor++;
                        }
                        redrawFlags |= 2;
                    }
                }
                break;

            case 12:
                if (event == 0) {
                    if (action == FiveCardCanvas.UP) {
                        prevPauseCursor = pauseCursor;
                        if (pauseCursor == 0) {
                            // Three pause entries wrap over 0..2: resume, rules and quit to menu.
                            pauseCursor = 2;
                        }
                        else {
                            pauseCursor--;
                        }
                        redrawFlags |= 2;
                    }
                    if (action == FiveCardCanvas.DOWN) {
                        prevPauseCursor = pauseCursor;
                        if (pauseCursor == 2) {
                            pauseCursor = 0;
                        }
                        else {
                            pauseCursor++;
                        }
                        redrawFlags |= 2;
                    }
                }
                break;

            default:
                break;
        }
    }

    // paints the graphics:
    public final synchronized void paintState(Graphics p) {
        int x;
        int y;
        int value;
        String text;

        switch (state) {

            case 0:
                {
                    // splash screen
                    p.setColor(0x000000);
                    // The splash clears to black and centres the preloader logo.
                    p.fillRect(0, 0, 176, 220);
                    Image logo = images[0];
                    p.drawImage(logo, (176 - logo.getWidth()) / 2, (220 - logo.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                    break;
                }

            case 1:
                // Bit 1 redraws the menu background and every item in the big font. The selector
                // sits 17 pixels left of its item, 13 pixels of image plus a 4-pixel gap, and 2
                // pixels above it.
                if ((redrawFlags & 1) != 0) {
                    p.drawImage(images[1], 0, 0, Graphics.TOP | Graphics.LEFT);
                    if (gameInProgress) {
                        for (int i = 0; i < 5; i++) {
                            fontSet = 0;
                            drawText(p, FiveCardCanvas.gameMenuItems[i], FiveCardCanvas.gameMenuXs[i], FiveCardCanvas.gameMenuYs[i]);
                            if (i == buttonIndex) {
                                x = FiveCardCanvas.gameMenuXs[i] - 13 - 4;
                                y = FiveCardCanvas.gameMenuYs[i] - 2;
                                p.drawImage(images[5], x, y, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                    else {
                        for (int i = 0; i < 4; i++) {
                            fontSet = 0;
                            drawText(p, FiveCardCanvas.mainMenuItems[i], FiveCardCanvas.mainMenuXs[i], FiveCardCanvas.mainMenuYs[i]);
                            if (i == buttonIndex) {
                                x = FiveCardCanvas.mainMenuXs[i] - 13 - 4;
                                y = FiveCardCanvas.mainMenuYs[i] - 2;
                                p.drawImage(images[5], x, y, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                    redrawFlags &= ~1;
                }
                if ((redrawFlags & 2) != 0) {
                    // Bit 2 erases the old selector by redrawing the background clipped to the
                    // selector's 13-pixel box, then draws the new one.
                    int other = prevButtonIndex;
                    if (gameInProgress) {
                        x = FiveCardCanvas.gameMenuXs[other] - 13 - 4;
                        y = FiveCardCanvas.gameMenuYs[other] - 2;
                    }
                    else {
                        x = FiveCardCanvas.mainMenuXs[other] - 13 - 4;
                        y = FiveCardCanvas.mainMenuYs[other] - 2;
                    }
                    // un-highlight last button
                    p.setClip(x, y, 13, images[5].getHeight());
                    p.drawImage(images[1], 0, 0, Graphics.TOP | Graphics.LEFT);
                    p.setClip(0, 0, 176, 220);
                    other = buttonIndex;
                    if (gameInProgress) {
                        x = FiveCardCanvas.gameMenuXs[other] - 13 - 4;
                        y = FiveCardCanvas.gameMenuYs[other] - 2;
                    }
                    else {
                        x = FiveCardCanvas.mainMenuXs[other] - 13 - 4;
                        y = FiveCardCanvas.mainMenuYs[other] - 2;
                    }
                    // highlight selected button
                    p.drawImage(images[5], x, y, Graphics.TOP | Graphics.LEFT);
                    redrawFlags &= ~2;
                }
                if ((redrawFlags & 4) != 0) {
                    redrawFlags &= ~4;
                }
                if ((redrawFlags & 8) != 0) {
                    drawSoftKeys(p);
                    redrawFlags &= ~8;
                }
                break;

            case 3:
            case 8:
            case 13:
                // blank screen while loading...
                p.setColor(0x000000);
                p.fillRect(0, 0, 176, 220);
                fontSet = 1;
                drawText(p, FiveCardCanvas.loadingText, 61, 90);
                redrawFlags &= ~1;
                break;

            case 5:
            case 6:
                if ((redrawFlags & 1) != 0) {
                    // draw background:
                    Image image = images[nextState == 1 ? 1 : returnState == 9 ? 1 : 15];
                    // Rules opened from the pause menu reuse the paused screen's background:
                    // images[1] for the table when returnState is 9, images[15] for the action
                    // screen. From the main menu, and for credits, images[1] is the menu picture.
                    if (state == 6) {
                        image = images[1];
                    }
                    p.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
                    fontSet = 1;
                    // border:
                    p.setColor(0xFFFFFF);
                    p.drawRect(8, 46, 159, 99);
                    p.setColor(0x000000);
                    p.drawRect(58, 150, 60, 15);
                    drawText(p, "Page", 61, 152);
                    // page no.:
                    text = String.valueOf(pageIndex + 1) + "/" + String.valueOf(pageCount);
                    // The page number is right-aligned to end 3 pixels inside the box that ends at
                    // x 119. For example, "2/3" is drawn so its last pixel lands at x 116.
                    drawText(p, text, 119 - textWidth(text) - 3, 152);
                    p.setClip(0, 0, 176, 220);
                    // text
                    value = 7 * pageIndex;
                    // Full pages hold seven lines and the last page holds the rest: 17 lines make
                    // 3 pages, and the last shows 17 - 14 = 3 lines.
                    int max = pageIndex < pageCount - 1 ? 7 : pageLines.length - 7 * (pageCount - 1);
                    for (int i = 0; i < max; i++) {
                        // Lines are 13 pixels apart from y 51, so seven lines fit inside the
                        // 99-pixel border that starts at y 46.
                        drawText(p, pageLines[value + i], 14, 51 + i * 13);
                    }
                    p.setClip(0, 0, 176, 220);
                    redrawFlags &= ~1;
                }
                if ((redrawFlags & 8) != 0) {
                    drawSoftKeys(p);
                    redrawFlags &= ~8;
                }
                break;

            case 7:
                if ((redrawFlags & 1) != 0) {
                    p.drawImage(images[1], 0, 0, Graphics.TOP | Graphics.LEFT);
                    redrawFlags &= ~1;
                }
                if ((redrawFlags & 2) != 0) {
                    // blinking arrows
                    p.setColor((fadeLevel << 16) + (fadeLevel << 8) + fadeLevel);
                    p.fillRect(54, 65, 5, 9);
                    p.fillRect(117, 65, 5, 9);
                    p.fillRect(162, 123, 9, 5);
                    p.fillRect(162, 179, 9, 5);
                    p.setClip(54, 65, 5, 9);
                    // The arrow strip is shifted so each clip window shows a different arrow. The
                    // right arrow, drawn at 112 with its clip at 117, shows the strip from column
                    // 5; the up and down arrows show rows 9 and 14.
                    p.drawImage(images[6], 54, 65, Graphics.TOP | Graphics.LEFT);
                    p.setClip(117, 65, 5, 9);
                    p.drawImage(images[6], 112, 65, Graphics.TOP | Graphics.LEFT);
                    p.setClip(162, 123, 9, 5);
                    p.drawImage(images[6], 162, 114, Graphics.TOP | Graphics.LEFT);
                    p.setClip(162, 179, 9, 5);
                    p.drawImage(images[6], 162, 165, Graphics.TOP | Graphics.LEFT);
                    fontSet = 1;
                    // seat marks, empty seats are shifted
                    for (int i = 0; i < 5; i++) {
                        // Each seat mark is a 4-pixel window. Empty slots, seatOrder -1, shift the
                        // image 4 pixels left to show its second frame.
                        p.setClip(FiveCardCanvas.slotXs[i], 0, 4, 220);
                        p.drawImage(images[7], FiveCardCanvas.slotXs[i] - (table.seatOrder[i] == -1 ? 4 : 0), FiveCardCanvas.slotYs[i], Graphics.TOP | Graphics.LEFT);
                    }
                    int slot = table.slotIndex;
                    p.setClip(FiveCardCanvas.slotXs[slot] + FiveCardCanvas.selectDxs[slot], 0, 7, 220);
                    // The selection frame strip holds 7-pixel frames, one per slot. Drawing at
                    // -slot * 7 shows columns 14 to 20 for slot 2.
                    p.drawImage(images[18], FiveCardCanvas.slotXs[slot] + FiveCardCanvas.selectDxs[slot] - slot * 7, FiveCardCanvas.slotYs[slot] + FiveCardCanvas.selectDys[slot], Graphics.TOP | Graphics.LEFT);
                    p.setClip(0, 0, 176, 220);
                    p.setColor(0x000000);
                    p.fillRect(2, 120, 155, 67);
                    int opponent = table.seatOrder[table.slotIndex];
                    // An empty slot leaves the info area black. Otherwise the portrait is cut from
                    // a strip 50 pixels wide per kind, and the labels come from playerImages.
                    if (opponent != -1) {
                        // portrait, name, money and skills of the selected opponent
                        p.setClip(2, 0, 50, 220);
                        p.drawImage(images[8], 2 - 50 * opponent, 120, Graphics.TOP | Graphics.LEFT);
                        p.setClip(0, 0, 176, 220);
                        p.drawImage(playerImages[opponent * 2], 60, 125, Graphics.TOP | Graphics.LEFT);
                        p.drawImage(playerImages[opponent * 2 + 1], 60, 170, Graphics.TOP | Graphics.LEFT);
                        drawText(p, "Skill:", 60, 148);
                        drawSkill(p, Table.playerSkills[opponent]);
                        p.setClip(0, 0, 176, 220);
                    }
                    redrawFlags &= ~2;
                }
                if ((redrawFlags & 8) != 0) {
                    drawSoftKeys(p);
                    redrawFlags &= ~8;
                }
                break;

            case 9:
                if ((redrawFlags & 1) != 0) {
                    // draw background:
                    p.drawImage(images[1], 0, 0, Graphics.TOP | Graphics.LEFT);
                    // The view title area, a 40 by 20 box at (7, 7), is cleared by redrawing the
                    // background inside it.
                    p.setClip(7, 7, 40, 20);
                    p.drawImage(images[1], 0, 0, Graphics.TOP | Graphics.LEFT);
                    p.setClip(0, 0, 176, 220);
                    fontSet = 1;
                    text = null;
                    switch (viewMode) {

                        case 0:
                            // draw names:
                            fontSet = 1;
                            // Labels use seat.index, the seat's place at the table, to read the
                            // position tables, not the loop counter.
                            for (int i = 0; i < 6 && table.seats[i].active; i++) {
                                Seat seat = table.seats[i];
                                // The human seat, kind 5, has no name label.
                                if (seat.kind != 5) {
                                    String name = Table.playerNames[seat.kind];
                                    drawText(p, name, FiveCardCanvas.seatXs[seat.index] + FiveCardCanvas.labelDxs[seat.index] - (textWidth(name) >> 1),
                                            FiveCardCanvas.seatYs[seat.index] + FiveCardCanvas.labelDys[seat.index]);
                                }
                            }
                            text = "Names";
                            break;

                        case 1:
                            // draw money:
                            fontSet = 1;
                            for (int i = 0; i < 6 && table.seats[i].active; i++) {
                                Seat seat = table.seats[i];
                                // A seat with a bet this round shows chips and bet, such as
                                // "$480/$20", at the moneyDxs offset. Otherwise it shows just
                                // "$480", centred at the labelDxs offset.
                                String money = seat.shownTotal > 0 ? "$" + seat.chips + "/$" + seat.shownTotal : "$" + seat.chips;
                                drawText(p, money,
                                        FiveCardCanvas.seatXs[seat.index] + (seat.shownTotal == 0 ? FiveCardCanvas.labelDxs[seat.index] : FiveCardCanvas.moneyDxs[seat.index]) - (textWidth(money) >> 1),
                                        FiveCardCanvas.seatYs[seat.index] + FiveCardCanvas.labelDys[seat.index]);
                            }
                            if (subState == -1) {
                                // While waiting, the current seat's chip is shown with moveChip
                                // held at step 7 of 8 on its way to the pot at (84, 100), next to
                                // the pot total centred on x 147.
                                table.currentSeat.moveChip(p, 7, 8, FiveCardCanvas.seatXs[table.currentSeat.index] + FiveCardCanvas.chipDxs[table.currentSeat.index],
                                        FiveCardCanvas.seatYs[table.currentSeat.index] + FiveCardCanvas.chipDys[table.currentSeat.index], 84, 100);
                                fontSet = 1;
                                String pot = "$" + table.pot;
                                drawText(p, pot, 147 - (textWidth(pot) >> 1), 98);
                            }
                            text = "Money";
                            break;

                        case 2:
                            // discards
                            p.setClip(105, 0, 13, 220);
                            // The deck is cut from the card-back strip: the clip starts at x 105
                            // and the image at 53, so columns 52 to 64 show.
                            p.drawImage(images[12], 53, 97, Graphics.TOP | Graphics.LEFT);
                            p.setClip(0, 0, 176, 220);
                            for (int i = 0; i < 6 && table.seats[i].active; i++) {
                                Seat seat = table.seats[i];
                                if (seat.folded) {
                                    fontSet = 1;
                                    drawText(p, "FOLDED", FiveCardCanvas.seatXs[seat.index] + FiveCardCanvas.cardDxs[seat.index], FiveCardCanvas.seatYs[seat.index] + FiveCardCanvas.cardDys[seat.index]);
                                }
                                else {
                                    // Cards animate by frameCounter. The current seat is flagged
                                    // while its turn starts (sub-state 4) and during the showdown
                                    // (sub-state 11).
                                    seat.drawCards(p, frameCounter, 6, FiveCardCanvas.seatXs[seat.index] + FiveCardCanvas.cardDxs[seat.index], FiveCardCanvas.seatYs[seat.index] + FiveCardCanvas.cardDys[seat.index],
                                            (subState == 4 || subState == 11) && table.currentSeat == seat);
                                }
                            }
                            text = "Cards";
                            break;

                        default:
                            break;
                    }
                    if (subState == -1) {
                        // view title and current player mark
                        drawText(p, text, 7 + (40 - textWidth(text) >> 1), 7);
                        x = FiveCardCanvas.seatXs[table.currentSeat.index] + FiveCardCanvas.markDxs[table.currentSeat.index];
                        y = FiveCardCanvas.seatYs[table.currentSeat.index] + FiveCardCanvas.markDys[table.currentSeat.index];
                        // The turn mark strip holds an 11-pixel frame per seat index, chosen by
                        // shifting the image left by index * 11.
                        p.setClip(x, 0, 11, 220);
                        p.drawImage(images[19], x - table.currentSeat.index * 11, y, Graphics.TOP | Graphics.LEFT);
                        p.setClip(0, 0, 176, 220);
                    }
                    switch (subState) {
                        case 0:
                            // draw welcome:
                            drawText(p, "Welcome", 176 - textWidth("Welcome") >> 1, 100);
                            break;
                        case 1:
                            // chip move:
                            for (int i = 0; i < 6 && table.seats[i].active; i++) {
                                Seat seat = table.seats[i];
                                // During the ante every active seat's chip moves toward the pot at
                                // (84, 100), timed by frameCounter over 8 steps.
                                seat.moveChip(p, frameCounter, 8, FiveCardCanvas.seatXs[seat.index] + FiveCardCanvas.chipDxs[seat.index],
                                        FiveCardCanvas.seatYs[seat.index] + FiveCardCanvas.chipDys[seat.index], 84, 100);
                            }
                            // show pot total:
                            if (frameCounter >= 8) {
                                fontSet = 1;
                                text = "$" + table.pot;
                                drawText(p, text, 147 - (textWidth(text) >> 1), 98);
                            }
                            break;
                        case 5:
                            // chip move:
                            if (frameCounter < 8) {
                                table.dealerSeat.moveChip(p, frameCounter, 8, 84, 100,
                                        FiveCardCanvas.seatXs[table.dealerSeat.index] + FiveCardCanvas.chipDxs[table.dealerSeat.index],
                                        FiveCardCanvas.seatYs[table.dealerSeat.index] + FiveCardCanvas.chipDys[table.dealerSeat.index]);
                                // show pot total:
                                fontSet = 1;
                                text = "$" + table.pot;
                                drawText(p, text, 147 - (textWidth(text) >> 1), 98);
                            }
                            break;
                        case 6:
                            // show player name:
                            text = table.dealerSeat.kind == 5 ? "You're" : Table.playerNames[table.dealerSeat.kind];
                            drawText(p, text, 176 - textWidth(text) >> 1, 70);
                            // show won message:
                            text = table.dealerSeat.kind == 5 ? "winner!" : "wins!";
                            drawText(p, text, 176 - textWidth(text) >> 1, 90);
                            // show hand name:
                            if (table.dealerSeat.rank != -1) {
                                text = "- " + FiveCardCanvas.handNames[table.dealerSeat.rank] + " -";
                                drawText(p, text, 176 - textWidth(text) >> 1, 110);
                            }
                            break;
                        default:
                            break;
                    }
                    redrawFlags &= ~1;
                }
                if ((redrawFlags & 2) != 0) {
                    if (subState == -1) {
                        // blinking view arrows
                        p.setColor((fadeLevel << 16) + (fadeLevel << 8) + fadeLevel);
                        p.fillRect(2, 9, 5, 9);
                        p.fillRect(47, 9, 5, 9);
                        // left:
                        p.setClip(2, 9, 5, 9);
                        // The strip offsets pick the arrow frames: the left clip at x 2 with the
                        // image at -8 shows columns 10 to 14, and the right clip at 47 with the
                        // image at 32 shows columns 15 to 19.
                        p.drawImage(images[6], -8, 9, Graphics.TOP | Graphics.LEFT);
                        // right:
                        p.setClip(47, 9, 5, 9);
                        p.drawImage(images[6], 32, 9, Graphics.TOP | Graphics.LEFT);
                    }
                    redrawFlags &= ~2;
                }
                if ((redrawFlags & 8) != 0) {
                    drawSoftKeys(p);
                    redrawFlags &= ~8;
                }
                break;

            case 10:
                if ((redrawFlags & 1) != 0) {
                    p.drawImage(images[15], 0, 0, Graphics.TOP | Graphics.LEFT);
                    // x is the opponent's base from pictureXs plus the slide offset for
                    // slideStep. The human seat has no picture, so slot 16 is null then.
                    if (images[16] != null) {
                        // slide card:
                        x = FiveCardCanvas.pictureXs[table.currentSeat.kind] + FiveCardCanvas.slideXOffsets[slideStep];
                        y = FiveCardCanvas.pictureYs[table.currentSeat.kind];
                        p.drawImage(images[16], x, y, Graphics.TOP | Graphics.LEFT);
                    }
                    // show pot total:
                    fontSet = 1;
                    p.setColor(0xFF0000);
                    // The pot box is drawn the same way on the slide and action screens, so the
                    // action screen's full redraw matches what the slide left.
                    p.drawRect(124, 161, 47, 20);
                    text = "Pot+Bets";
                    drawText(p, text, 124 + (47 - textWidth(text) >> 1), 146);
                    text = "$" + table.pot;
                    drawText(p, text, 124 + (47 - textWidth(text) >> 1), 165);
                    redrawFlags &= ~1;
                }
                break;

            case 11:
                if ((redrawFlags & 1) != 0) {
                    // background
                    p.drawImage(images[15], 0, 0, Graphics.TOP | Graphics.LEFT);
                    if (images[16] != null) {
                        x = FiveCardCanvas.pictureXs[table.currentSeat.kind] + FiveCardCanvas.slideXOffsets[slideStep];
                        y = FiveCardCanvas.pictureYs[table.currentSeat.kind];
                        p.drawImage(images[16], x, y, Graphics.TOP | Graphics.LEFT);
                    }
                    // show pot total:
                    fontSet = 1;
                    p.setColor(0xFF0000);
                    p.drawRect(124, 161, 47, 20);
                    text = "Pot+Bets";
                    drawText(p, text, 124 + (47 - textWidth(text) >> 1), 146);
                    text = "$" + table.pot;
                    drawText(p, text, 124 + (47 - textWidth(text) >> 1), 165);
                    redrawFlags &= ~1;
                }
                if ((redrawFlags & 2) != 0) {
                    // A non-null images[16] marks a computer turn, because setState(10) loads no
                    // picture for the human seat.
                    if (images[16] != null) {
                        // computer player
                        table.currentSeat.drawHand(p, 66, 27);
                        fontSet = 1;
                        text = Table.playerNames[table.currentSeat.kind];
                        drawText(p, text, 66 + (108 - textWidth(text) >> 1), 8);
                        text = "$" + table.currentSeat.chips + "/$" + table.currentSeat.shownTotal;
                        drawText(p, text, 66 + (108 - textWidth(text) >> 1), 73);
                        // While the label flashes, the notification area is redrawn from the
                        // background and the picture, clipped, before the border and label are
                        // drawn again.
                        if (stepCounter >= 15 && stepCounter < 40) {
                            // clear previous notification:
                            p.setClip(5, 161, 64, 21);
                            p.drawImage(images[15], 0, 0, Graphics.TOP | Graphics.LEFT);
                            if (images[16] != null) {
                                x = FiveCardCanvas.pictureXs[table.currentSeat.kind] + FiveCardCanvas.slideXOffsets[slideStep];
                                y = FiveCardCanvas.pictureYs[table.currentSeat.kind];
                                p.drawImage(images[16], x, y, Graphics.TOP | Graphics.LEFT);
                            }
                            p.setClip(0, 0, 176, 220);
                            // flash red border around notification:
                            if (stepCounter % 8 < 4) {
                                p.setColor(0xFF0000);
                                p.drawRect(5, 161, 63, 20);
                                text = FiveCardCanvas.buttonLabels[table.currentSeat.action];
                                drawText(p, text, 5 + (63 - textWidth(text) >> 1), 165);
                            }
                        }
                    }
                    else {
                        // human player
                        table.currentSeat.drawHand(p, 34, 9);
                        fontSet = 1;
                        text = "$" + table.currentSeat.chips + "/$" + table.currentSeat.shownTotal;
                        drawText(p, text, 91 + (108 - textWidth(text) >> 1), 116);
                        if (!animating) {
                            // draw choices menu:
                            int height = images[17].getHeight();
                            for (int i = 0; i < menuCount; i++) {
                                // Each button's outline is sized from the width drawLabel returns;
                                // white marks the cursor and black the other entries.
                                int width = drawLabel(p, menuLabels[i], 19, menuLabelYs[i]);
                                // highlight active player option:
                                p.setColor(i == menuCursor ? 0xFFFFFF : 0x000000);
                                p.drawRect(18, menuLabelYs[i] - 1, width + 1, height + 1);
                            }
                            p.setColor((fadeLevel << 16) + (fadeLevel << 8) + fadeLevel);
                            p.fillRect(5, 52, 9, 5);
                            p.fillRect(5, 185, 9, 5);
                            // up:
                            p.setClip(5, 52, 9, 5);
                            p.drawImage(images[6], -5, 43, Graphics.TOP | Graphics.LEFT);
                            // down:
                            p.setClip(5, 185, 9, 5);
                            p.drawImage(images[6], -5, 171, Graphics.TOP | Graphics.LEFT);
                        }
                        else {
                            // only the selected option is shown:
                            p.setClip(56, 65, 64, 21);
                            p.drawImage(images[15], 0, 0, Graphics.TOP | Graphics.LEFT);
                            p.setClip(0, 0, 176, 220);
                            // flash red border and notification:
                            if (animFrame % 8 < 4) {
                                p.setColor(0xFF0000);
                                p.drawRect(56, 65, 63, 20);
                                text = FiveCardCanvas.buttonLabels[table.currentSeat.action];
                                drawText(p, text, 56 + (63 - textWidth(text) >> 1), 69);
                            }
                        }
                    }
                    redrawFlags &= ~2;
                }
                if ((redrawFlags & 8) != 0) {
                    drawSoftKeys(p);
                    redrawFlags &= ~8;
                }
                break;

            case 12:
                {
                    // pause menu
                    int background = returnState == 9 ? 1 : 15;
                    if ((redrawFlags & 1) != 0) {
                        p.drawImage(images[background], 0, 0, Graphics.TOP | Graphics.LEFT);
                        fontSet = 1;
                        for (int i = 0; i < 3; i++) {
                            if (i != 1000) {
                                drawText(p, FiveCardCanvas.pauseMenuItems[i], FiveCardCanvas.pauseMenuXs[i], FiveCardCanvas.pauseMenuYs[i]);
                            }
                        }
                        redrawFlags &= ~1;
                    }
                    if ((redrawFlags & 2) != 0) {
                        // clear last selected button:
                        p.setClip(FiveCardCanvas.pauseMenuXs[prevPauseCursor] - 13 - 4, FiveCardCanvas.pauseMenuYs[prevPauseCursor] - 2, 13, images[5].getHeight());
                        p.drawImage(images[background], 0, 0, Graphics.TOP | Graphics.LEFT);
                        p.setClip(0, 0, 176, 220);
                        // draw selected button:
                        x = FiveCardCanvas.pauseMenuXs[pauseCursor] - 13 - 4;
                        y = FiveCardCanvas.pauseMenuYs[pauseCursor] - 2;
                        p.drawImage(images[5], x, y, Graphics.TOP | Graphics.LEFT);
                        redrawFlags &= ~2;
                    }
                    if ((redrawFlags & 4) != 0) {
                        redrawFlags &= ~4;
                    }
                    if ((redrawFlags & 8) != 0) {
                        drawSoftKeys(p);
                        redrawFlags &= ~8;
                    }
                    break;
                }

            case 14:
                if ((redrawFlags & 1) != 0) {
                    p.drawImage(images[1], 0, 0, Graphics.TOP | Graphics.LEFT);
                    fontSet = 1;
                    for (int i = 0; i < confirmLines.length; i++) {
                        // Each confirmation line is centred, 13 pixels below the one before,
                        // starting at y 60.
                        drawText(p, confirmLines[i], 176 - textWidth(confirmLines[i]) >> 1, 60 + i * 13);
                    }
                    redrawFlags &= ~1;
                }
                if ((redrawFlags & 8) != 0) {
                    drawSoftKeys(p);
                    redrawFlags &= ~8;
                }
                break;

            case 15:
                if ((redrawFlags & 1) != 0) {
                    p.drawImage(images[1], 0, 0, Graphics.TOP | Graphics.LEFT);
                    fontSet = 1;
                    text = "CONTINUE?";
                    drawText(p, text, 176 - textWidth(text) >> 1, 70);
                    redrawFlags &= ~1;
                }
                if ((redrawFlags & 8) != 0) {
                    drawSoftKeys(p);
                    redrawFlags &= ~8;
                }
                break;

            default:
                break;
        }
    }

    // draws the three two-bit skill levels of an opponent
    private void drawSkill(Graphics p, int skill) {
        // Icons start 4 pixels after the "Skill:" label, measured in the current font, which
        // paintState has set to the small one.
        int x = 60 + textWidth("Skill:") + 4;
        for (int i = 0; i < 3; i++) {
            p.setClip(x, 0, 12, 220);
            // Skill holds three 2-bit fields, lowest first; the shift binds before the mask. For
            // skill 36 the fields read 0, 1 and 2, picking the first, second and third 12-pixel
            // icons. A field of 3 draws nothing.
            switch (skill >> i * 2 & 3) {
                case 0:
                    p.drawImage(images[9], x, 148, Graphics.TOP | Graphics.LEFT);
                    break;
                case 1:
                    p.drawImage(images[9], x - 12, 148, Graphics.TOP | Graphics.LEFT);
                    break;
                case 2:
                    p.drawImage(images[9], x - 24, 148, Graphics.TOP | Graphics.LEFT);
                    break;
                default:
                    break;
            }
            x += 12;
        }
    }

    /**
     * Releases the old state's assets, then sets up the new one: soft keys, timers, loading flags
     * and the starting redraw bits. It is synchronized with the step, so a change made from a key
     * handler never lands in the middle of a frame.
     */
    public final synchronized void setState(int newState) {
        // trigger state repainting at end of state handling
        switching = true;
        int oldState = state;
        // release assets of the old state
        switch (oldState) {
            case 7:
                // Leaving the opponent selection frees its background, strips and labels and asks
                // for garbage collection before the table images load.
                images[1] = null;
                images[7] = null;
                images[8] = null;
                images[9] = null;
                for (int i = 0; i < 10; i++) {
                    playerImages[i] = null;
                }
                System.gc();
                break;
            default:
                break;
        }
        // set the new state
        state = newState;
        switch (newState) {
            case 0:
                canvas.setSelectArmed(true);
                // Each image slot is used from here on. State 0 is entered only from the first
                // startApp, so the array is made once.
                images = new Image[20];
                stateStart = System.currentTimeMillis();
                // load icon before splash screen:
                try {
                    images[0] = Image.createImage("/preloader.png");
                }
                catch (Exception ignore) {}
                break;
            case 1:
                images[0] = null;
                canvas.setSoftKeys(FiveCardCanvas.selectCommand, null);
                redrawFlags = 15;
                break;
            case 3:
                images[1] = null;
                images[7] = null;
                images[8] = null;
                images[9] = null;
                // The selection frame in slot 18 is freed here on entering table loading, since
                // leaving state 7 does not free it.
                images[18] = null;
                // Clearing assetsLoaded makes the loop run this state's one-time load after its
                // 200 ms delay.
                assetsLoaded = false;
                stateStart = System.currentTimeMillis();
                redrawFlags = 1;
                break;
            case 5:
                canvas.setSoftKeys(null, FiveCardCanvas.backCommand);
                paged = true;
                pageLines = rulesLines;
                pageIndex = 0;
                // pageCount is rounded up, so 20 lines give 20 / 7 = 2, plus 1 for the 6 left
                // over, making 3 pages.
                pageCount = pageLines.length / 7;
                if (pageLines.length % 7 != 0) {
                    pageCount++;
                }
                redrawFlags = 11;
                break;
            case 6:
                canvas.setSoftKeys(null, FiveCardCanvas.backCommand);
                paged = true;
                pageLines = creditLines;
                pageIndex = 0;
                pageCount = pageLines.length / 7;
                if (pageLines.length % 7 != 0) {
                    pageCount++;
                }
                redrawFlags = 11;
                break;
            case 7:
                canvas.setSoftKeys(FiveCardCanvas.playCommand, FiveCardCanvas.backCommand);
                redrawFlags = 11;
                break;
            case 8:
                images[1] = null;
                assetsLoaded = false;
                stateStart = System.currentTimeMillis();
                redrawFlags = 1;
                break;
            case 9:
                fadeLevel = 255;
                fadeDown = true;
                // The play soft key is offered only when select would return to a turn in
                // progress.
                if (actionReady) {
                    canvas.setSoftKeys(FiveCardCanvas.playersCommand, FiveCardCanvas.menuBackCommand);
                }
                else {
                    canvas.setSoftKeys(null, FiveCardCanvas.menuBackCommand);
                }
                redrawFlags = 11;
                break;
            case 10:
                try {
                    // Each computer kind has its own picture file. The human seat gets null, which
                    // tells paintState which layout to draw.
                    images[16] = table.currentSeat.kind == 5 ? null : Image.createImage("/show_player" + table.currentSeat.kind + ".png");
                }
                catch (Exception ignore) {}
                // Starting slideStep at 0 starts the slide from its first offset. The flash state
                // from the previous turn is also reset.
                slideStep = 0;
                animating = false;
                animFrame = 0;
                canvas.setSoftKeys(null, null);
                redrawFlags = 9;
                break;
            case 11:
                // The choices and menu are rebuilt for each new turn, but not when coming back
                // from the pause menu, where the cursor is kept.
                if (oldState != 12) {
                    table.buildChoices();
                    // build menu:
                    if (table.currentSeat.kind == 5) {
                        // Choices fill labels 0..choiceCount - 1 from FiveCardCanvas.buttonLabels,
                        // and TABLE is added last.
                        menuCount = table.choiceCount + 1;
                        for (int i = 0; i < table.choiceCount; i++) {
                            menuLabels[i] = FiveCardCanvas.buttonLabels[table.choices[i]];
                        }
                        menuLabels[menuCount - 1] = "TABLE";
                        switch (menuCount) {
                        case 3:
                            menuLabelYs = FiveCardCanvas.threeButtonYs;
                            break;
                        case 4:
                            menuLabelYs = FiveCardCanvas.fourButtonYs;
                            break;
                        case 5:
                            menuLabelYs = FiveCardCanvas.fiveButtonYs;
                            break;
                        default:
                            break;
                        }
                        menuCursor = 0;
                    }
                }
                // The left key reads select while the human can still choose, and next during a
                // computer turn or the flash.
                canvas.setSoftKeys(table.currentSeat.kind == 5 && !animating ? FiveCardCanvas.selectCommand : FiveCardCanvas.nextCommand, FiveCardCanvas.menuBackCommand);
                redrawFlags = 11;
                break;
            case 12:
                canvas.setSoftKeys(FiveCardCanvas.selectCommand, null);
                stateStart = System.currentTimeMillis();
                canvas.setSelectArmed(true);
                redrawFlags = 15;
                break;
            case 13:
                assetsLoaded = false;
                stateStart = System.currentTimeMillis();
                redrawFlags = 1;
                break;
            case 14:
            case 15:
                // The new-game confirmation and the CONTINUE? prompt share yes and no keys; bits 1
                // and 8 draw the page and the keys.
                canvas.setSoftKeys(FiveCardCanvas.yesCommand, FiveCardCanvas.noCommand);
                redrawFlags = 9;
                break;
            default:
                break;
        }
        switching = false;
    }

    // text manipulation methods:

    public final void drawText(Graphics p, String s, int x, int y) {
        Image fontImage = null;
        byte[] fontWidths = null;
        short[] fontX = null;
        int w = 0;
        // Both fonts use a 5-pixel space. The font image, width table and offsets must all come
        // from the same font.
        switch (fontSet) {
            case 0:
                fontImage = images[3];
                fontWidths = FiveCardCanvas.bigFontWidths;
                fontX = bigFontOffsets;
                w = 5;
                break;
            case 1:
                fontImage = images[4];
                fontWidths = FiveCardCanvas.smallFontWidths;
                fontX = smallFontOffsets;
                w = 5;
                break;
            default:
                break;
        }
        char[] chars = s.toCharArray();
        int length = chars.length;
        // draw:
        int right = x;
        for (int i = 0; i < length; i++) {
            char c = chars[i];
            if (c != ' ') {
                // a character:
                int glyph = glyphIndex(c);
                p.setClip(right, 0, fontWidths[glyph], 220);
                // Shifting the strip left by the glyph's offset puts that glyph under the clip:
                // with offset 30 and width 6, the strip is drawn at right - 30 and only 6 columns
                // show.
                p.drawImage(fontImage, right - fontX[glyph], y, Graphics.TOP | Graphics.LEFT);
                right += fontWidths[glyph];
            }
            else {
                // a space:
                right += w;
            }
        }
        // Leaves the clip at the full screen, which later drawing in paintState expects.
        p.setClip(0, 0, 176, 220);
    }

    // creates font position reference table:
    public final short[] buildOffsets(byte[] widths) {
        short[] x = new short[widths.length];
        int total = 0;
        for (int i = 0; i < widths.length; i++) {
            // Offsets are running sums of the widths: widths {3, 5, 4} give {0, 3, 8}, the x where
            // each glyph starts in the strip.
            x[i] = (short) total;
            total += widths[i];
        }
        return x;
    }

    // splits text into lines no wider than border; '~' ends a line
    public final String[] wrapText(String text, int border) {
        byte[] fontWidths = null;
        int w = 0;
        switch (fontSet) {
            case 0:
                fontWidths = FiveCardCanvas.bigFontWidths;
                w = 5;
                break;
            case 1:
                fontWidths = FiveCardCanvas.smallFontWidths;
                w = 5;
                break;
            default:
                break;
        }

        // Lines are collected in a fixed buffer of 1000 entries, then copied into an array of the
        // exact size.
        String[] line = new String[1000];
        int count = 0;
        int i = 0;
        int start = 0;
        int length = text.length();
        boolean end = false;

        do {
            int current_x = 0;
            int nextWidth;
            while (true) {
                // The next character's width is looked ahead, so a line breaks before a character
                // would reach the border, not after it.
                nextWidth = i == length - 1 ? 0 : charWidth(text, i + 1, fontWidths, w);
                current_x += charWidth(text, i, fontWidths, w);

                // A line is scanned until the text ends, the next character would reach the
                // border, or a '~' is found. For example, "ab~cd" yields "ab" and "cd", and "a~~b"
                // yields "a", an empty line and "b".
                if (i == length - 1 || current_x + nextWidth >= border || text.charAt(i) == '~') {
                    break;
                }
                i++;
            }

            // end of string:
            if (i == length - 1) {
                // The last character ends the text, so everything from start on becomes the final
                // line.
                line[count++] = text.substring(start);
                end = true;
            }

            // we will run out of space:
            if (current_x + nextWidth >= border) {
                // break at the last space:
                int j;
                // The scan goes back from the stopping point to the nearest space, so the line can
                // break between words.
                for (j = i; j >= 0 && text.charAt(j) != ' '; j--) {}

                if (j > start) {
                    i = j;
                }

                line[count++] = text.substring(start, i);

                // After a break at a space, the next line starts just past it. With no usable
                // space, the line is cut at i and the next starts there.
                start = j > start ? j + 1 : i;
            }

            // line end character:
            if (text.charAt(i) == '~') {
                // A '~' ends the line without being kept. The next line starts after it, so two in
                // a row give an empty line.
                line[count++] = text.substring(start, i);
                i++;
                start = i;
            }
        } while (!end);

        // convert to array:
        String[] lines = new String[count];
        for (i = 0; i < count; i++) {
            lines[i] = line[i];
        }

        return lines;
    }

    // returns s[i] character width:
    private int charWidth(String s, int i, byte[] charset, int spaceWidth) {
        // '~' takes no width, so forced breaks do not shorten the line before them.
        char c = s.charAt(i);

        if (c == '~') {
            return 0;
        }
        if (c == ' ') {
            return spaceWidth;
        }
        return charset[glyphIndex(c)];
    }

    // returns index in character set for given char:
    private int glyphIndex(int c) {
        return c - 32;
    }

    // creates a fresh little image with the given text on it:
    public final Image makeTextImage(String text, int backing) {
        // The image height is the font strip's height, taken from whichever font fontSet selects.
        int backHeight = 0;
        switch (fontSet) {
            case 0:
                backHeight = images[3].getHeight();
                break;
            case 1:
                backHeight = images[4].getHeight();
                break;
            default:
                break;
        }

        if (text == null) {
            return null;
        }

        int width = textWidth(text);
        // Image.createImage rejects a zero width, so an empty label still gets a 1-pixel-wide
        // image.
        if (width == 0) {
            width = 1;
        }
        Image image = Image.createImage(width, backHeight);
        Graphics g = image.getGraphics();

        // backing color:
        g.setColor(backing);
        g.fillRect(0, 0, width, backHeight);

        // draw the text:
        drawText(g, text, 0, 0);

        return image;
    }

    // returns rendering width of given string in pixels:
    public final int textWidth(String text) {
        byte[] fontWidths = null;
        int w = 0;
        switch (fontSet) {
            case 0:
                fontWidths = FiveCardCanvas.bigFontWidths;
                w = 5;
                break;
            case 1:
                fontWidths = FiveCardCanvas.smallFontWidths;
                w = 5;
                break;
            default:
                break;
        }
        int width = 0;
        int length = text.length();
        // The width is the sum of the glyph and space widths, less one at the end: "ab" with
        // widths 6 and 5 measures 10.
        for (int i = 0; i < length; i++) {
            width += charWidth(text, i, fontWidths, w);
        }

        // remove last letter's superfluous padding:
        if (width > 0) {
            width--;
        }

        return width;
    }

    public final void saveGame() {
        try {
            // 46 bytes: two flag bytes, five seatOrder ints and six chip ints, four bytes each.
            // The layout must match the reader in state 0.
            byte[] buffer = new byte[2 + 6 * 4 + 5 * 4];
            int offset = 0;
            buffer[offset++] = (byte) soundOn;
            buffer[offset++] = (byte) (gameInProgress ? 1 : 0);
            for (int i = 0; i < 5; i++) {
                offset += writeInt(buffer, offset, table.seatOrder[i]);
            }
            for (int i = 0; i < 6; i++) {
                offset += writeInt(buffer, offset, table.seats[i].chips);
            }
            RecordStore store = RecordStore.openRecordStore("gamedata", true);
            try {
                // Writing record 1 fails with InvalidRecordIDException while the store is still
                // empty. Adding to an empty store then creates the record, and record IDs start at
                // 1.
                store.setRecord(1, buffer, 0, buffer.length);
            }
            catch (InvalidRecordIDException ignore) {
                // no record yet:
                store.addRecord(buffer, 0, buffer.length);
            }
            store.closeRecordStore();
        }
        catch (Exception e) {
            // A failed save is only logged; play goes on with the values in memory.
            e.printStackTrace();
        }
    }

    public final void drawSoftKeys(Graphics p) {
        // The left key shows the canvas's first command at x 2 and the right key its second; each
        // is raised while its pressed flag is set.
        if (canvas.firstCommand != null) {
            drawSoftKey(p, canvas.firstCommand.getLabel(), leftPressed, 0, 2);
        }
        if (canvas.secondCommand != null) {
            drawSoftKey(p, canvas.secondCommand.getLabel(), rightPressed, 1, 0);
        }
    }

    // align 0 draws at x on the left, align 1 at the right edge; a pressed key is drawn raised
    public final void drawSoftKey(Graphics p, String text, boolean pressed, int align, int x) {
        // The button is built from three clipped pieces of the button image around the text. y
        // moves up 12 for a pressed key, so the clip shows the image's lower row.
        fontSet = 1;
        int textWidth = textWidth(text);
        int y = 206 - (pressed ? 12 : 0);
        int w = 5 + 2;
        switch (align) {
            case 0:
                p.setClip(x, 206, w, 12);
                p.drawImage(images[2], x, y, Graphics.TOP | Graphics.LEFT);
                p.setClip(x + w, 206, textWidth, 12);
                p.drawImage(images[2], x, y, Graphics.TOP | Graphics.LEFT);
                p.setClip(x + w + textWidth, 206, w, 12);
                // The right cap's clip starts at x + 7 + textWidth and the image at x + textWidth
                // - 60, so image columns 67 to 73 show there.
                p.drawImage(images[2], x + textWidth - 60, y, Graphics.TOP | Graphics.LEFT);
                drawText(p, text, x + w, 205);
                break;
            case 1:
                // The right-aligned key ends at x 174. Its right cap shows columns 67 to 73, its
                // middle the columns ending at 59, and its left cap columns 0 to 6, placed left of
                // the text.
                p.setClip(167, 206, w, 12);
                p.drawImage(images[2], 100, y, Graphics.TOP | Graphics.LEFT);
                p.setClip(167 - textWidth, 206, textWidth, 12);
                p.drawImage(images[2], 107, y, Graphics.TOP | Graphics.LEFT);
                p.setClip(167 - textWidth - w, 206, w, 12);
                p.drawImage(images[2], 167 - textWidth - w, y, Graphics.TOP | Graphics.LEFT);
                drawText(p, text, 167 - textWidth, 205);
                break;
            default:
                break;
        }
    }

    // draws a menu button and returns its width
    public final int drawLabel(Graphics p, String text, int x, int y) {
        // Menu buttons use the big font and a 21-pixel-high image, with a 7-pixel cap at each end.
        // The right cap is drawn at x + textWidth - 91, so image columns 98 to 104 show.
        fontSet = 0;
        int textWidth = textWidth(text);
        p.setClip(x, y, 7, 21);
        p.drawImage(images[17], x, y, Graphics.TOP | Graphics.LEFT);
        p.setClip(x + 7, y, textWidth, 21);
        p.drawImage(images[17], x, y, Graphics.TOP | Graphics.LEFT);
        p.setClip(x + 7 + textWidth, y, 7, 21);
        p.drawImage(images[17], x + textWidth - 91, y, Graphics.TOP | Graphics.LEFT);
        drawText(p, text, x + 7, y + 4);
        return 7 + textWidth + 7;
    }

    // converts a value into a 4-byte number
    private int writeInt(byte[] buffer, int offset, int value) {
        // Writes the value big-endian, high byte first: 500, which is 0x000001F4, becomes 00 00 01
        // F4.
        buffer[offset + 3] = (byte) (value & 0xFF);
        buffer[offset + 2] = (byte) ((value >>>= 8) & 0xFF);
        buffer[offset + 1] = (byte) ((value >>>= 8) & 0xFF);
        buffer[offset + 0] = (byte) (value >>>= 8);
        return 4;
    }

    // reverses the writeInt method, reading a 32-bit number from a byte[]:
    private int readInt(byte[] encoded, int start) {
        // Masking each byte with 255 undoes Java's sign extension: the byte 0xF4 reads as -12, and
        // masking turns it back into 244.
        return ((encoded[0 + start] & 255) << 24) +
                ((encoded[1 + start] & 255) << 16) +
                ((encoded[2 + start] & 255) << 8) +
                ((encoded[3 + start] & 255));
    }

    // call every frame: pulses the arrow brightness
    private void fade() {
        // The level falls by 16 from 255 to 15, clamps at 0, then rises by 16 to 240 and clamps at
        // 255. One full pulse takes 32 ticks, about 3.2 seconds at 100 ms per frame.
        if (fadeDown) {
            fadeLevel -= 16;
            if (fadeLevel < 0) {
                fadeLevel = 0;
                fadeDown = false;
            }
        }
        else {
            fadeLevel += 16;
            if (fadeLevel > 255) {
                fadeLevel = 255;
                fadeDown = true;
            }
        }
    }

    /**
     * Sets the sub-state and resets frameCounter to 0. Callers that want a lead-in overwrite
     * frameCounter afterwards.
     */
    private final void setSubState(int subState) {
        switch (subState) {
            case 1:
                // Reaching the ante sets gameInProgress, which saveGame stores. From then on the
                // main menu shows its five-entry list.
                gameInProgress = true;
                break;
            case 2:
            case 3:
            case 7:
            case 8:
            case 9:
                // The deal sub-states force the card view, so the new cards are in sight as they
                // are dealt.
                viewMode = 2;
                break;
            default:
                break;
        }
        this.subState = subState;
        frameCounter = 0;
    }
}
