/*
 * Tests the pause menu reached in the middle of a hand with all five opponents seated, and the
 * longer menu shown after quitting that hand. pauseAfterTheAnte leaves the phone in state 12 with
 * the antes in the pot. quit walks pauseCursor to its third entry and fires it. chips takes a
 * snapshot of every seat so the tests can compare balances before and after.
 */
package ng.games.fivecard;

import org.junit.After;
import org.junit.Test;

import static ng.games.fivecard.Phone.*;
import static org.junit.Assert.*;

public class PauseTest {
    private Phone phone;
    private Table table;

    @After
    public void close() {
        phone.midlet.destroyApp(true);
    }

    /** Starts a hand with all five opponents and pauses it once the ante is in the pot. */
    private void pauseAfterTheAnte() throws Exception {
        phone = Phone.start();
        table = phone.table();
        phone.press(FIRE);
        phone.await(7);
        phone.press(FIRE);
        // Pauses at state 9, subState 2, which is reached only after the antes are in.
        phone.until("the first card", () -> phone.state() == 9 && phone.midlet.subState == 2);
        phone.press(RIGHT_SOFT);
        phone.await(12);
    }

    private void quit() throws Exception {
        // After each DOWN, waits for the cursor to move, so no press is sent before the previous
        // one is handled.
        while (phone.midlet.pauseCursor != 2) {
            final int cursor = phone.midlet.pauseCursor;
            phone.press(DOWN);
            phone.until("the next entry", () -> phone.midlet.pauseCursor != cursor);
        }
        phone.press(FIRE);
        phone.await(1);
    }

    private int[] chips() {
        int[] chips = new int[6];
        for (int i = 0; i < 6; i++) {
            chips[i] = table.seats[i].chips;
        }
        return chips;
    }

    @Test
    public void pauseMenuResumesShowsHelpAndQuits() throws Exception {
        pauseAfterTheAnte();
        phone.press(FIRE);
        phone.await(9);
        phone.press(RIGHT_SOFT);
        phone.await(12);
        phone.press(DOWN, FIRE);
        phone.await(5);
        assertSame(phone.midlet.rulesLines, phone.midlet.pageLines);
        phone.press(RIGHT_SOFT);
        phone.await(12);
        // Six seats each ante 1, so the pot is 6 after resuming from help.
        assertEquals(6, table.pot);
        int[] before = chips();
        quit();
        int[] after = chips();
        // Quitting leaves the human's chips as they were and gives the 6-chip pot to exactly one
        // opponent.
        assertEquals(before[0], after[0]);
        int winners = 0;
        for (int i = 1; i < 6; i++) {
            if (after[i] != before[i]) {
                assertEquals(before[i] + 6, after[i]);
                winners++;
            }
        }
        assertEquals(1, winners);
    }

    @Test
    public void newGameFromTheLongMenuAsksThenResets() throws Exception {
        pauseAfterTheAnte();
        quit();
        // The second entry asks for confirmation in state 14. RIGHT_SOFT declines and keeps the
        // game, while FIRE confirms and resets it.
        phone.press(DOWN, FIRE);
        phone.await(14);
        phone.press(RIGHT_SOFT);
        phone.await(1);
        assertTrue(phone.midlet.gameInProgress);
        phone.press(FIRE);
        phone.await(14);
        phone.press(FIRE);
        phone.await(7);
        assertFalse(phone.midlet.gameInProgress);
        assertArrayEquals(new int[] {0, 1, 2, 3, 4}, table.seatOrder);
        assertArrayEquals(new int[] {500, 500, 500, 500, 500, 500}, chips());
    }

    @Test
    public void continueFromTheLongMenuKeepsTheChips() throws Exception {
        pauseAfterTheAnte();
        quit();
        int[] chips = chips();
        // The human has lost only the 1-chip ante.
        assertEquals(499, chips[0]);
        phone.press(FIRE);
        phone.await(7);
        assertArrayEquals(chips, chips());
    }
}
