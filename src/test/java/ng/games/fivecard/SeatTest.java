/*
 * Unit tests for Seat's hand evaluation. Cards written as text are added to a bare Seat, and
 * evaluate must set rank to the hand's category and kicker to a tie-break value that orders hands
 * within the same category. Hands of two to five cards are covered, as is ignoring the first, hole
 * card when evaluate is given false and the seat is not revealed.
 */
package ng.games.fivecard;

import org.junit.Test;

import static org.junit.Assert.*;

public class SeatTest {
    /** Cards as "Ah 2c ...": ranks 2 to A are 0 to 12, suits c d h s are 0 to 3. */
    static Seat addCards(Seat seat, String cards) {
        for (String card : cards.split(" ")) {
            // The ranks string maps K to 11 and the suits string maps h to 2.
            seat.addCard("23456789TJQKA".indexOf(card.charAt(0)), "cdhs".indexOf(card.charAt(1)));
        }
        return seat;
    }

    static Seat seat(String cards) {
        Seat seat = new Seat(null);
        // reset prepares the new seat before any card is added.
        seat.reset();
        return addCards(seat, cards);
    }

    static Seat evaluated(String cards) {
        Seat seat = seat(cards);
        seat.evaluate(true);
        return seat;
    }

    private static void assertRanks(int rank, String... hands) {
        for (String hand : hands) {
            assertEquals(hand, rank, evaluated(hand).rank);
        }
    }

    /** The first hand beats the second within the same category. */
    private static void assertBeats(String better, String worse) {
        Seat a = evaluated(better);
        Seat b = evaluated(worse);
        assertEquals(a.rank, b.rank);
        assertTrue(better + " over " + worse, a.kicker > b.kicker);
    }

    @Test
    public void fiveCardsRankInEveryCategory() {
        // Categories run from 0 to 8, and A-2-3-4-6 stays at 0: the ace counts low only in
        // A-2-3-4-5.
        assertRanks(0, "2c 5d 9h Js Kc", "Ac 2d 3h 4s 6c");
        assertRanks(1, "2c 9d 9h Js Kc");
        assertRanks(2, "2c 2d 9h 9s Kc", "2c 9d 9h Ks Kc");
        assertRanks(3, "2c 2d 2h Js Kc", "2c Jd Jh Js Kc", "2c 5d Kh Ks Kc");
        assertRanks(4, "5c 6d 7h 8s 9c", "Tc Jd Qh Ks Ac", "Ac 2d 3h 4s 5c");
        assertRanks(5, "2c 5c 9c Jc Kc");
        assertRanks(6, "2c 2d 2h Ks Kc", "2c 2d Kh Ks Kc");
        assertRanks(7, "2c 2d 2h 2s Kc", "2c Kd Kh Ks Kc");
        assertRanks(8, "5h 6h 7h 8h 9h", "Ah 2h 3h 4h 5h");
    }

    @Test
    public void tieBreaksPackTheDecidingCardsFirst() {
        // For 5c Jd, the jack (rank 9) is stored as 10 shifted left by 16 and the five (rank 3) as
        // 4 in the low bits, so each card is stored as its rank plus one, highest first.
        assertEquals(10 << 16 | 4, evaluated("5c Jd").kicker);
        assertBeats("2c 4d 6h 8s Kc", "3c 5d 7h 9s Qc");
        // A pair of kings beats a pair of queens even though the queens hold an ace.
        assertBeats("2c 3d 4h Ks Kc", "Qc Qd Ah Ks Jc");
        assertBeats("Kc Kd 9h 3s 2c", "Kh Ks 8h 7s 6c");
        assertBeats("2c 2d Kh Ks 3c", "Qc Qd Jh Js Ac");
        // With the top pairs equal, the second pair decides before the kicker.
        assertBeats("3c 3d Kh Ks 2c", "2c 2d Kh Ks Ac");
        assertBeats("Ac 3c 3d Kh Ks", "Qc 3h 3s Kd Kc");
        assertBeats("3c 3d 3h 2s 4c", "2c 2d 2h As Kc");
        // A-2-3-4-5 is the lowest straight.
        assertBeats("3c 4d 5h 6s 7c", "Ac 2d 3h 4s 5c");
        assertBeats("2c 3c 4c 5c Kc", "2d 3d 4d 6d Qd");
        // In a full house the three of a kind decides: aces over twos beat kings over aces.
        assertBeats("2c 2d Ah As Ac", "Kc Kd Kh As Ac");
        assertBeats("Ac Ad Ah 2s 2c", "Kc Kd Kh As Ac");
        assertBeats("2c Ac Ad Ah As", "Kc Kd Kh Ks Ac");
        assertBeats("6h 7h 8h 9h Th", "Ah 2h 3h 4h 5h");
    }

    @Test
    public void shorterHandsRankTheirCards() {
        // Two, three and four cards are ranked as they stand, without completing five.
        assertRanks(0, "2c 9d", "2c 9d Kh", "2c 9d Kh 4s");
        assertRanks(1, "9c 9d", "9c 9d Kh", "2c 9d 9h", "2c 9d 9h Ks");
        assertRanks(2, "2c 2d 9h 9s");
        assertRanks(3, "9c 9d 9h", "9c 9d 9h Ks", "2c 9d 9h 9s");
        assertRanks(7, "9c 9d 9h 9s");
        assertBeats("Kc Kd 2h", "Qc Qd Ah");
        assertBeats("Kc Kd 2h 3s", "Qc Qd Ah Ks");
        assertBeats("Kc Kd 9h 9s", "Qc Qd Jh Js");
        assertBeats("2c 3d Ah", "Kc Jd Qh");
    }

    @Test
    public void theHoleCardCountsOnlyWhenAllOrRevealed() {
        Seat seat = seat("Ac Ad");
        // With false, the first card is left out: Ac Ad keeps one card and gets rank -1, and Kc Kd
        // 2h counts as Kd 2h, a high card.
        seat.evaluate(false);
        assertEquals(-1, seat.rank);
        seat = seat("Kc Kd 2h");
        seat.evaluate(false);
        assertEquals(0, seat.rank);
        seat = seat("Ac 2d 3h 4s 5c");
        seat.evaluate(false);
        assertEquals(0, seat.rank);
        // Once the seat is revealed, the same call counts all five cards, and the wheel ranks as a
        // straight.
        seat.revealed = true;
        seat.evaluate(false);
        assertEquals(4, seat.rank);
    }
}
