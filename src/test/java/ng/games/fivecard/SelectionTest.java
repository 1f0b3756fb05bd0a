/*
 * Drives the opponent picker with keys and then checks how the chosen opponents are seated. In
 * state 7, LEFT and RIGHT move table.slotIndex, UP empties a slot and DOWN steps through
 * candidates. After FIRE, each filled slot's opponent takes the next free seat after the human's
 * seat 0.
 */
package ng.games.fivecard;

import org.junit.After;
import org.junit.Test;

import static ng.games.fivecard.Phone.*;
import static org.junit.Assert.*;

public class SelectionTest {
    private Phone phone;

    @After
    public void close() {
        phone.midlet.destroyApp(true);
    }

    @Test
    public void chosenOpponentsAreSeatedAtTheTable() throws Exception {
        phone = Phone.start();
        phone.press(FIRE);
        phone.await(7);
        // Leaves the picker for the menu and enters it again before editing.
        phone.press(RIGHT_SOFT);
        phone.await(1);
        phone.press(FIRE);
        phone.await(7);
        final Table table = phone.table();
        // LEFT from slot 0 wraps to slot 4.
        phone.press(LEFT);
        phone.until("the last seat", () -> table.slotIndex == 4);
        phone.press(RIGHT, RIGHT, UP);
        phone.until("seat 2 empty", () -> table.seatOrder[1] == -1);
        // DOWN on slot 3 replaces its opponent with opponent 1, freed when slot 1 was emptied.
        phone.press(RIGHT, RIGHT, DOWN);
        phone.until("seat 4 to take the free opponent", () -> table.seatOrder[3] == 1);
        phone.press(DOWN, RIGHT, UP, RIGHT, UP);
        phone.until("seats 1, 4 and 5 empty", () -> table.seatOrder[0] == -1);
        assertArrayEquals(new int[] {-1, -1, 2, -1, -1}, table.seatOrder);
        phone.press(RIGHT, RIGHT);
        phone.until("seat 3", () -> table.slotIndex == 2);
        // Five DOWN presses cycle opponentIndex through 1, 2, 3, 4 and 0. Slot 2 holds the only
        // seated opponent, so no candidate may empty it.
        for (int i = 1; i <= 5; i++) {
            final int index = i % 5;
            phone.press(DOWN);
            phone.until("candidate " + index, () -> table.opponentIndex == index);
            assertNotEquals("the last opponent stays", -1, table.seatOrder[2]);
        }
        phone.press(LEFT, DOWN);
        phone.until("seat 2 to take the first opponent", () -> table.seatOrder[1] == 0);
        phone.press(FIRE);
        phone.await(9);
        // The final order {-1, 0, 2, -1, -1} gives seat 1 opponent 0 from slot 1 and seat 2
        // opponent 2 from slot 2. Seat 3 stays inactive, and seat 2's next link returns to the
        // human.
        assertEquals(5, table.seats[0].kind);
        assertEquals(0, table.seats[1].kind);
        assertEquals(1, table.seats[1].index);
        assertEquals(2, table.seats[2].kind);
        assertEquals(2, table.seats[2].index);
        assertFalse(table.seats[3].active);
        assertSame(table.seats[0], table.seats[2].next);
    }
}
