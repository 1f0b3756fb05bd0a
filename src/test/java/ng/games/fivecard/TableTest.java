/*
 * Unit tests for Table's betting choices, actions, seating, dealing and winner logic. The tests
 * call its methods directly on a Table built with null arguments instead of pressing keys. deal
 * seats the human and the first opponents through seatPlayers and hands out cards. assertChoices
 * and act set the fields that buildChoices and applyAction read before calling them, and the
 * shared table carries state from one step of a test to the next.
 */
package ng.games.fivecard;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.*;

public class TableTest {
    private final Table table = new Table(null, null);

    /** Seats the human and the given opponents and hands each seat its cards. */
    private Seat[] deal(String... hands) {
        for (int i = 0; i < 5; i++) {
            // With n hands, slots 0 to n-2 get opponents 0 to n-2 and the rest are empty: three
            // hands give {0, 1, -1, -1, -1}.
            table.seatOrder[i] = i < hands.length - 1 ? i : -1;
        }
        table.seatPlayers();
        for (int i = 0; i < hands.length; i++) {
            SeatTest.addCards(table.seats[i], hands[i]);
        }
        return table.seats;
    }

    private void assertChoices(int round, int currentBet, boolean raised, int[] expected) {
        table.round = round;
        table.currentBet = currentBet;
        table.raised = raised;
        table.buildChoices();
        // Only the first choiceCount entries of choices are offered.
        assertArrayEquals("round " + round + " bet " + currentBet, expected, Arrays.copyOf(table.choices, table.choiceCount));
    }

    @Test
    public void choicesFollowTheRoundAndTheCaps() {
        table.currentSeat = deal("2c 3d", "4c 5d")[0];
        table.turnCount = 0;
        // Round 2's opening turn with no bet offers only actions 0 and 1. Once a bet exists, 2, 3
        // and 5 are offered.
        assertChoices(2, 0, false, new int[] {0, 1});
        table.turnCount = 1;
        assertChoices(2, 2, false, new int[] {2, 3, 5});
        // Action 5 is gone at a bet of 16 in round 2. In rounds 3 to 5 it is still offered at 28
        // and gone at 32.
        assertChoices(2, 16, false, new int[] {2, 3});
        for (int round = 3; round <= 5; round++) {
            assertChoices(round, 0, true, new int[] {2, 4, 1});
            assertChoices(round, 4, true, new int[] {2, 3, 5});
            assertChoices(round, 28, true, new int[] {2, 3, 5});
            assertChoices(round, 32, true, new int[] {2, 3});
        }
        // Round 3 without the raised flag drops action 5 at 16, as round 2 does.
        assertChoices(3, 16, false, new int[] {2, 3});
        // A seat of rank 1 on its first act in round 3 is also offered action 1. On its second
        // act, action 1 is gone.
        table.currentSeat.rank = 1;
        table.currentSeat.actCount = 1;
        assertChoices(3, 0, false, new int[] {2, 4, 1, 5});
        assertChoices(3, 4, false, new int[] {2, 3, 1, 5});
        table.currentSeat.actCount = 2;
        assertChoices(3, 4, false, new int[] {2, 3, 5});
    }

    private void act(Seat seat, int action) {
        table.currentSeat = seat;
        seat.action = action;
        // applyAction reads the current seat and its action field, so both are set first.
        table.applyAction();
    }

    @Test
    public void markersMoveOnlyTheIncreaseIntoThePot() {
        Seat[] seats = deal("2c 3d", "4c 5d", "6c 7d");
        seats[0].rank = seats[1].rank = seats[2].rank = 0;
        act(seats[0], 0);
        assertEquals(2, table.currentBet);
        act(seats[1], 5);
        assertEquals(4, table.currentBet);
        act(seats[2], 5);
        assertEquals(8, table.currentBet);
        act(seats[0], 3);
        // Seat 0 matches the bet of 8 and pays it all: 500 - 8 = 492.
        assertEquals(8, seats[0].total);
        assertEquals(492, seats[0].chips);
        act(seats[1], 2);
        assertTrue(seats[1].folded);
        // The seat that folds keeps 496, having put in 4 with its earlier action 5.
        assertEquals(496, seats[1].chips);
        act(seats[2], 4);
        // The pot then holds all the money put in: 8 from seat 0, 4 from seat 1 and 8 from seat 2.
        assertEquals(20, table.pot);
        act(seats[2], 1);
        // Action 1 adds 4 here, from 8 to 12, and 8 once raised is set, from 12 to 20.
        assertEquals(12, table.currentBet);
        table.raised = true;
        act(seats[0], 1);
        assertEquals(20, table.currentBet);
        table.raised = false;
        seats[2].rank = 1;
        act(seats[2], 5);
        assertEquals(28, table.currentBet);
        assertTrue(table.raised);
        // Seat 2 has now put in 28 in total, and the pot is 20 from seat 0, 4 from seat 1 and 28
        // from seat 2.
        assertEquals(472, seats[2].chips);
        assertEquals(20 + 4 + 28, table.pot);
    }

    @Test
    public void computerPlayersPickOnlyOfferedActions() {
        String[] hands = {"2c 9d 5h 7s 8h", "Ac Ad 5h 7s 8h", "Ac Ad 5h 5s 8h", "Ac Ad As 5s 8h", "Ac Ad As Ah 8h", "2h 3h 4h 5h 6h"};
        // The loop reads i as a mixed-radix number over 4 rounds, 6 hands, 2 turn counts, 4 bets,
        // 2 raised flags and 2 act counts. That makes 768 combinations, each tried three times in
        // the 2304 steps.
        for (int i = 0; i < 2304; i++) {
            int round = 2 + i % 4;
            // substring(0, round * 3 - 1) keeps round cards: round 3 keeps 8 characters, three
            // cards. The human holds only Kc.
            Seat seat = deal("Kc", hands[i / 4 % 6].substring(0, round * 3 - 1))[1];
            table.round = round;
            table.turnCount = i / 24 % 2;
            table.currentBet = new int[] {0, 4, 16, 32}[i / 48 % 4];
            table.raised = i / 192 % 2 == 1;
            table.currentSeat = seat;
            seat.actCount = 1 + i / 384 % 2;
            seat.evaluate(false);
            table.buildChoices();
            int[] offered = Arrays.copyOf(table.choices, table.choiceCount);
            table.chooseAction();
            // Sorted so that binarySearch can find the chosen action.
            Arrays.sort(offered);
            assertTrue(Arrays.toString(offered) + " " + seat.action, Arrays.binarySearch(offered, seat.action) >= 0);
        }
    }

    @Test
    public void seatPlayersFillsTheChosenSeatsInARing() {
        // A stale active flag, folded flag and pot are placed in advance to show that seatPlayers
        // clears them.
        table.seatOrder = new int[] {2, -1, 0, 3, -1};
        table.seats[4].active = true;
        table.seats[1].folded = true;
        table.pot = 9;
        table.seatPlayers();
        Seat[] seats = table.seats;
        // Seat 0 is the human, with kind 5. Filled slots take seats 1 and up in order, with kind
        // set to the opponent and index to the slot, and next links the filled seats in a ring.
        assertEquals(5, seats[0].kind);
        assertEquals(2, seats[1].kind);
        assertEquals(0, seats[1].index);
        assertEquals(0, seats[2].kind);
        assertEquals(2, seats[2].index);
        assertEquals(3, seats[3].kind);
        assertEquals(3, seats[3].index);
        assertFalse(seats[4].active);
        assertFalse(seats[1].folded);
        assertEquals(0, table.pot);
        assertSame(seats[1], seats[0].next);
        assertSame(seats[2], seats[1].next);
        assertSame(seats[3], seats[2].next);
        assertSame(seats[0], seats[3].next);
    }

    @Test
    public void turnsStartAtTheLowestUpCardAndSkipFoldedSeats() {
        // The second cards are 5d, 5c, 9h and 5h. Three fives tie, and the club goes first, so
        // suit breaks the tie.
        Seat[] seats = deal("Ac 5d", "2c 5c", "3c 9h", "4c 5h");
        table.selectLowestSeat();
        assertSame(seats[1], table.currentSeat);
        seats[2].folded = true;
        // Folded seat 2 is skipped, the ring wraps back to seat 0, and each advance adds one to
        // turnCount.
        table.advanceTurn();
        assertSame(seats[3], table.currentSeat);
        table.advanceTurn();
        assertSame(seats[0], table.currentSeat);
        assertEquals(2, table.turnCount);
    }

    @Test
    public void nextRoundDealsUniqueCardsToSeatsStillIn() {
        Seat[] seats = deal("Ac", "2c", "3c");
        seats[1].folded = true;
        table.round = 3;
        table.currentBet = 8;
        // Only the seats still in get a card. The round goes from 3 to 4, the bet resets to 0,
        // raised becomes true and activeCount counts the two unfolded seats.
        table.nextRound();
        assertEquals(2, seats[0].cardCount);
        assertEquals(1, seats[1].cardCount);
        assertEquals(4, table.round);
        assertTrue(table.raised);
        assertEquals(0, table.currentBet);
        assertEquals(2, table.activeCount);
        for (int i = 0; i < 20; i++) {
            table.nextRound();
            // Resetting the counts lets each of 20 further rounds deal to two seats. used must be
            // 2 + 40, so every dealt card was still unused.
            seats[0].cardCount = seats[2].cardCount = 1;
        }
        int used = 0;
        for (int i = 0; i < 52; i++) {
            used += table.cardUsed[i] ? 1 : 0;
        }
        assertEquals(2 + 2 * 20, used);
    }

    @Test
    public void winnerHasTheBestShownHandWithFoldedSeatsSkipped() {
        Seat[] seats = deal("Kc Kd 2h 3s 4c", "Ks Kh 2c 3d 5h", "Ac Ad As 6h 7h", "2s Qc Qd 3h 4d");
        seats[2].folded = true;
        // In round 2, selectWinner leaves the current seat in place.
        table.round = 2;
        table.currentSeat = seats[0];
        table.selectWinner();
        assertSame(seats[0], table.currentSeat);
        table.round = 5;
        table.selectWinner();
        // In round 5 with first cards hidden, seat 3 shows Qc Qd and beats the others' high cards.
        // Seat 2's trips are skipped because it folded.
        assertSame(seats[3], table.currentSeat);
        for (int i = 0; i < 4; i++) {
            seats[i].revealed = true;
        }
        table.selectWinner();
        // Once all hands are revealed, seat 1's K K 5 3 2 beats seat 0's K K 4 3 2.
        assertSame(seats[1], table.currentSeat);
        // Lowering seat 1's fifth rank from 3 to 2 ties the two hands, and seat 0 is chosen.
        seats[1].ranks[4] = 2;
        table.selectWinner();
        assertSame(seats[0], table.currentSeat);
    }

    @Test
    public void selectionOffersTheSeatedThenTheFreeThenEmpty() {
        table.seatOrder = new int[] {0, -1, 2, 3, 4};
        table.currentSeat = table.seats[1];
        // prepareOpponents clears currentSeat and lists slot 0's candidates: its own opponent 0,
        // the free opponent 1, then empty.
        table.prepareOpponents();
        assertNull(table.currentSeat);
        assertCandidates(0, 1, -1);
        table.slotIndex = 1;
        table.syncSelection();
        // An empty slot lists empty first, then the free opponent.
        assertCandidates(-1, 1);
        table.seatOrder = new int[] {-1, -1, 2, -1, -1};
        table.slotIndex = 2;
        table.syncSelection();
        // Slot 2 holds the only seated opponent, so its list has no empty entry.
        assertCandidates(2, 0, 1, 3, 4);
    }

    private void assertCandidates(int... kinds) {
        // Each listing puts opponentIndex back at 0.
        assertEquals(0, table.opponentIndex);
        assertArrayEquals(kinds, Arrays.copyOf(table.opponentKinds, table.opponentCount));
    }
}
