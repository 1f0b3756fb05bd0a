/*
 * Checks the main menu, its help, about and quit entries, saving and restoring through the record
 * store, and the text wrapper. Each test runs on a freshly launched emulated phone. Phone.start
 * deletes the record store first, so the only saved game a test can read is one it wrote itself.
 */
package ng.games.fivecard;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

import static ng.games.fivecard.Phone.*;
import static org.junit.Assert.*;

public class MenuTest {
    private Phone phone;

    @After
    public void close() {
        phone.midlet.destroyApp(true);
    }

    @Test
    public void splashLeadsToTheMainMenuWhoseCursorWraps() throws Exception {
        phone = Phone.start();
        assertNotNull(phone.midlet.rulesLines);
        // UP on the first of the four entries wraps to index 3, and DOWN from there wraps back to
        // 0.
        phone.press(UP);
        phone.until("wrap to QUIT", () -> phone.getInt("buttonIndex") == 3);
        phone.press(DOWN);
        phone.until("wrap to NEW GAME", () -> phone.getInt("buttonIndex") == 0);
    }

    @Test
    public void aSplashFirstShownLateStillLoadsTheGame() throws Exception {
        phone = Phone.launch();
        GameMIDlet midlet = phone.midlet;
        FiveCardCanvas canvas = (FiveCardCanvas) get(midlet, "canvas");
        // The splash is covered by a Form for 4.5 s and then shown again. The game must still
        // reach the main menu with the table and rules loaded.
        phone.until("the splash", canvas::isShown);
        Display.getDisplay(midlet).setCurrent(new Form("dialog"));
        Thread.sleep(4500);
        Display.getDisplay(midlet).setCurrent(canvas);
        phone.await(1);
        assertNotNull(phone.table());
        assertNotNull(midlet.rulesLines);
    }

    @Test
    public void helpPagesStayInRangeAndBackReturns() throws Exception {
        phone = Phone.start();
        // The second entry opens help in state 5.
        phone.press(DOWN, FIRE);
        phone.await(5);
        // Seven lines per page, rounded up: for example, 15 lines give (15 + 6) / 7 = 3 pages.
        int pages = (phone.midlet.rulesLines.length + 6) / 7;
        assertEquals(pages, phone.midlet.pageCount);
        // UP on the first page must stay there, because DOWN is then expected to land on page
        // index 1.
        phone.press(UP, DOWN);
        phone.until("page 2", () -> phone.midlet.pageIndex == 1);
        // More DOWN presses than there are pages must stop on the last page instead of wrapping.
        for (int i = 0; i < pages; i++) {
            phone.press(DOWN);
        }
        phone.press(RIGHT_SOFT);
        phone.await(1);
        assertEquals(pages - 1, phone.midlet.pageIndex);
    }

    @Test
    public void aboutShowsTheCreditsAndBackReturns() throws Exception {
        phone = Phone.start();
        // The third entry shows the credits in state 6.
        phone.press(DOWN, DOWN, FIRE);
        phone.await(6);
        assertSame(phone.midlet.creditLines, phone.midlet.pageLines);
        phone.press(RIGHT_SOFT);
        phone.await(1);
    }

    @Test
    public void quitSavesTheGameAndEnds() throws Exception {
        phone = Phone.start();
        phone.press(FIRE);
        phone.await(7);
        phone.press(UP);
        // In the picker, UP on slot 0 empties it.
        phone.until("slot 0 empty", () -> phone.table().seatOrder[0] == -1);
        phone.press(RIGHT_SOFT);
        phone.await(1);
        // Three DOWN presses reach QUIT, the fourth entry. The test then waits for the MIDlet's
        // thread field to become null.
        phone.press(DOWN, DOWN, DOWN, FIRE);
        phone.until("the game thread to end", () -> Phone.get(phone.midlet, "thread") == null);
        DataInputStream in = savedGame();
        // The whole record is 2 + 5 × 4 + 6 × 4 = 46 bytes: two bytes, the five seat-order ints,
        // then the six chip ints. The final check allows nothing after them.
        assertEquals(1, in.readByte());
        assertEquals(0, in.readByte());
        int[] order = {-1, 1, 2, 3, 4};
        for (int i = 0; i < 5; i++) {
            assertEquals(order[i], in.readInt());
        }
        for (int i = 0; i < 6; i++) {
            assertEquals(500, in.readInt());
        }
        assertEquals(0, in.available());
    }

    @Test
    public void startRestoresTheSavedGame() throws Exception {
        phone = Phone.start();
        int[] order = {3, -1, 0, -1, 4};
        // Chip values above 65535, zero and negative values must all come back unchanged after the
        // restart, as must the empty slots.
        int[] chips = {70000, 12, 0, -3, 500, 256};
        phone.midlet.soundOn = 0;
        phone.midlet.gameInProgress = true;
        System.arraycopy(order, 0, phone.table().seatOrder, 0, 5);
        for (int i = 0; i < 6; i++) {
            phone.table().seats[i].chips = chips[i];
        }
        phone.midlet.saveGame();
        phone.midlet.destroyApp(true);
        // restart does not delete the record store, so the new MIDlet loads what saveGame wrote.
        phone = Phone.restart();
        assertEquals(0, phone.midlet.soundOn);
        assertTrue(phone.midlet.gameInProgress);
        assertArrayEquals(order, phone.table().seatOrder);
        for (int i = 0; i < 6; i++) {
            assertEquals(chips[i], phone.table().seats[i].chips);
        }
    }

    @Test
    public void textWrapsAtSpacesAndLineMarks() throws Exception {
        phone = Phone.start();
        GameMIDlet midlet = phone.midlet;
        midlet.fontSet = 1;
        // "~" ends a line, so two in a row leave an empty line between "ab" and "cd".
        assertArrayEquals(new String[] {"ab", "", "cd"}, midlet.wrapText("ab~~cd", 156));
        String text = "Watch your opponents' exposed cards. Not only can you see when you are on a losing hand";
        String[] lines = midlet.wrapText(text, 156);
        assertTrue(lines.length > 2);
        StringBuilder joined = new StringBuilder();
        for (String line : lines) {
            // Each line is narrower than 156 and breaks at a space, and that space is dropped.
            // Joining the lines with single spaces therefore rebuilds the text.
            assertTrue(line, midlet.textWidth(line) < 156 && !line.startsWith(" "));
            joined.append(joined.length() > 0 ? " " : "").append(line);
        }
        assertEquals(text, joined.toString());
        // A single word wider than the limit is split inside the word into two pieces.
        String word = "Supercalifragilisticexpialidociousandevenlonger";
        lines = midlet.wrapText(word, 156);
        assertEquals(2, lines.length);
        assertEquals(word, lines[0] + lines[1]);
    }
}
