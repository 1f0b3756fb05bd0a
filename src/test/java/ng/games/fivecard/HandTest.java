/*
 * Plays whole hands on the emulated phone against one opponent and checks the pot, chips, menus
 * and saved record as play moves on. playAgainstOne sets the phone and table fields that every
 * helper and test reads. It opens the opponent picker, empties four of the five slots so the hand
 * has two seats, and waits for play to start. playToThePrompt then answers each of the human's
 * turns from the live menu until the CONTINUE? prompt, and close shuts the MIDlet after each test.
 */
package ng.games.fivecard;

import java.io.DataInputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import static ng.games.fivecard.Phone.*;
import static org.junit.Assert.*;

public class HandTest {
    private Phone phone;
    private Table table;

    @After
    public void close() {
        // Runs after every test, so each test must have set phone before it fails.
        phone.midlet.destroyApp(true);
    }

    /** NEW GAME with the first opponent alone, then play. */
    private void playAgainstOne() throws Exception {
        phone = Phone.start();
        table = phone.table();
        // FIRE on the first main-menu entry leads to state 7, where the arrow keys edit
        // table.seatOrder.
        phone.press(FIRE);
        phone.await(7);
        // Each RIGHT moves to the next slot and each UP empties it, so slots 1 to 4 end as -1 and
        // only the opponent in slot 0 stays.
        phone.press(RIGHT, UP, RIGHT, UP, RIGHT, UP, RIGHT, UP);
        // Keys are handled on the emulator's own thread, so the test waits for the last slot to
        // empty before it confirms with FIRE.
        phone.until("one opponent", () -> table.seatOrder[4] == -1);
        phone.press(FIRE);
        phone.await(9);
    }

    private boolean playersTurn() throws Exception {
        // The human's turn means state 11, a current seat of kind 5 (the kind seatPlayers gives
        // seat 0) and no flash animation running.
        return phone.state() == 11 && table.currentSeat.kind == 5 && !phone.midlet.animating;
    }

    /** Plays the human's turns with the first of the wanted actions on offer until the CONTINUE? prompt. */
    private void playToThePrompt(String... wanted) throws Exception {
        while (phone.state() != 15) {
            if (playersTurn()) {
                // Only the first menuCount labels belong to the current menu.
                List<String> labels = Arrays.asList(phone.midlet.menuLabels).subList(0, phone.midlet.menuCount);
                int choice = 0;
                // Scans from the last wanted label to the first, so the earliest one on offer
                // wins. For example, with CHECK absent, CALL at 1 and BRING IN at 0, choice ends
                // at 1. If none is offered, choice stays 0.
                for (int i = wanted.length - 1; i >= 0; i--) {
                    choice = labels.contains(wanted[i]) ? labels.indexOf(wanted[i]) : choice;
                }
                // Moves down choice entries from the top, then waits until menuCursor matches
                // before firing.
                for (int i = 0; i < choice; i++) {
                    phone.press(DOWN);
                }
                final int cursor = choice;
                phone.until("the choice", () -> phone.midlet.menuCursor == cursor);
                phone.press(FIRE);
                // Waiting for the flash stops the loop from seeing the same turn again and
                // pressing twice before the action is applied.
                phone.until("the flash", () -> phone.midlet.animating);
            }
            Thread.sleep(20);
        }
    }

    @Test
    public void handIsDealtBetAndWon() throws Exception {
        playAgainstOne();
        // While the test holds the MIDlet's monitor for 300 ms, frameCounter must not move, so
        // frame steps need the same monitor that key handling and Phone.state take.
        synchronized (phone.midlet) {
            int frame = phone.midlet.frameCounter;
            Thread.sleep(300);
            assertEquals("a frame stepped while a key was handled", frame, phone.midlet.frameCounter);
        }
        phone.await(10);
        Seat[] seats = table.seats;
        // Both seats ante 1, so the pot is 2, and each seat has two cards after the first deal.
        assertEquals(2, table.pot);
        assertEquals(2, seats[1].cardCount);
        // The seat whose second card has the lower cardValue acts first.
        assertSame(seats[0].cardValue(1) < seats[1].cardValue(1) ? seats[0] : seats[1], table.currentSeat);
        phone.until("the player's turn", this::playersTurn);
        // TABLE follows the action entries, whose labels come from table.choices through
        // buttonLabels.
        assertEquals("TABLE", phone.midlet.menuLabels[phone.midlet.menuCount - 1]);
        for (int i = 0; i < table.choiceCount; i++) {
            assertEquals(FiveCardCanvas.buttonLabels[table.choices[i]], phone.midlet.menuLabels[i]);
        }
        // Prefers the passive actions and falls back to entry 0 when none of them is offered.
        playToThePrompt("CHECK", "CALL", "BRING IN");
        // At the prompt, dealerSeat is checked as the hand's winner. It must hold more than the
        // 500 chips each seat starts with.
        Seat winner = table.dealerSeat;
        // The hand ended either after round 5 or by a fold.
        assertTrue(table.round == 5 || seats[0].folded || seats[1].folded);
        // No chips are created or lost: the two seats started with 500 each.
        assertEquals(1000, seats[0].chips + seats[1].chips);
        assertTrue(winner.chips > 500);
        DataInputStream in = savedGame();
        // The record begins with two bytes and five seat-order ints, 2 + 20 = 22 bytes, so the
        // next two ints are the chips of seats 0 and 1.
        in.skipBytes(22);
        assertEquals(seats[0].chips, in.readInt());
        assertEquals(seats[1].chips, in.readInt());
    }

    @Test
    public void tableViewCyclesAndReturnsToTheTurn() throws Exception {
        playAgainstOne();
        phone.until("the player's turn", this::playersTurn);
        int entries = phone.midlet.menuCount;
        phone.press(UP, FIRE);
        phone.await(9);
        assertEquals(-1, phone.midlet.subState);
        assertSame(FiveCardCanvas.playersCommand, ((FiveCardCanvas) get(phone.midlet, "canvas")).firstCommand);
        phone.press(RIGHT);
        phone.until("names", () -> phone.midlet.viewMode == 0);
        phone.press(RIGHT);
        phone.until("money", () -> phone.midlet.viewMode == 1);
        phone.press(LEFT, LEFT);
        phone.until("cards", () -> phone.midlet.viewMode == 2);
        phone.press(LEFT_SOFT);
        phone.until("the player's turn", this::playersTurn);
        assertEquals(entries, phone.midlet.menuCount);
    }

    @Test
    public void theShowdownAfterATableViewKeepsTheTable() throws Exception {
        playAgainstOne();
        while (!playersTurn() || !"FOLD".equals(phone.midlet.menuLabels[0])) {
            if (playersTurn() || phone.state() == 15) {
                phone.press(FIRE);
                phone.until("the next step", () -> phone.midlet.animating || phone.state() == 9);
            }
            Thread.sleep(20);
        }
        phone.press(UP, FIRE);
        phone.await(9);
        phone.press(LEFT_SOFT);
        phone.until("the player's turn", this::playersTurn);
        phone.press(FIRE);
        phone.until("the showdown", () -> phone.state() == 9 && phone.midlet.subState == 11);
        phone.press(LEFT_SOFT);
        phone.until("the prompt", () -> {
            assertNotEquals(11, phone.state());
            return phone.state() == 15;
        });
        assertEquals(1000, table.seats[0].chips + table.seats[1].chips);
    }

    @Test
    public void continuePromptDealsAFreshHandOrReturnsToTheMenu() throws Exception {
        playAgainstOne();
        playToThePrompt("FOLD");
        int[] chips = {table.seats[0].chips, table.seats[1].chips};
        phone.press(FIRE);
        phone.await(9);
        assertEquals(1, phone.midlet.subState);
        assertEquals(0, table.round);
        assertEquals(0, table.seats[0].cardCount);
        for (int i = 0; i < 52; i++) {
            assertFalse(table.cardUsed[i]);
        }
        phone.until("the ante", () -> table.pot == 2);
        assertEquals(chips[0] - 1, table.seats[0].chips);
        assertEquals(chips[1] - 1, table.seats[1].chips);
        playToThePrompt("FOLD");
        phone.press(RIGHT_SOFT);
        phone.await(1);
        phone.press(UP);
        phone.until("the fifth entry", () -> phone.getInt("buttonIndex") == 4);
    }
}
