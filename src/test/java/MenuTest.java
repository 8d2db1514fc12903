/*
 * Checks the main menu: the cursor wraps over its entries and skips the one hidden at start,
 * entries 2 to 5 open their screens and come back with the cursor on the same entry, the high
 * score table holds its defaults, the help and about pages scroll between fixed bounds, and the
 * last entry ends the MIDlet. Screens are compared with Phone's screenState codes, and waits end
 * once nextScreen is 0, when no change of screen is pending.
 */
import java.lang.reflect.Field;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MenuTest {

    @Test
    public void cursorSkipsTheHiddenEntryAndEachScreenOpensAndReturns() throws Exception {
        try (Phone phone = Phone.atMenu("menu")) {
            // the arrows reach the game as the phone's codes, which getGameAction maps
            assertArrayEquals(new int[]{1, 6, 2, 5, 8}, new int[]{phone.gameAction(Phone.UP),
                phone.gameAction(Phone.DOWN), phone.gameAction(Phone.LEFT), phone.gameAction(Phone.RIGHT),
                phone.gameAction(Phone.FIRE)});
            phone.press(Phone.UP); // from new game up past the hidden continue to exit
            // The cursor starts on 1, new game; up wraps to 6 without stopping on 0.
            assertEquals(6, phone.num("menuCursor"));
            phone.press(Phone.DOWN);
            // Down wraps from 6 to 1, again skipping 0.
            assertEquals(1, phone.num("menuCursor"));
            phone.press('8');
            // Key '8' moves down like the down arrow and '2' moves up, so two presses go from 2 to
            // 1 and wrap to 6.
            assertEquals(2, phone.num("menuCursor"));
            phone.press('2');
            phone.press('2');
            assertEquals(6, phone.num("menuCursor"));

            // Indexed by entry; the zeros fill entries 0 and 1, which the loop skips.
            final int[] screens = {0, 0, Phone.HIGHSCORES, Phone.OPTIONS, Phone.HELP, Phone.ABOUT};
            for (int entry = 2; entry <= 5; entry++) {
                phone.openEntry(entry);
                Phone.waitFor(() -> phone.num("nextScreen") == 0, 2000);
                assertEquals(screens[entry], phone.num("screenState"));
                phone.press(Phone.RIGHT_SOFT);
                phone.toMenu();
                assertEquals("the cursor comes back to the entry", entry, phone.num("menuCursor"));
            }
        }
    }

    @Test
    public void highScoresHelpAndAboutAndExit() throws Exception {
        try (Phone phone = Phone.atMenu("pages")) {
            phone.openEntry(2);
            Phone.waitFor(() -> phone.num("screenState") == Phone.HIGHSCORES, 2000);
            // All 10 slots hold the defaults of a phone with no saved table: name length 6, score
            // 0, and slot 0's name byte at index 5.
            final byte[] lengths = (byte[]) phone.get("slotLengths");
            final int[] scores = (int[]) phone.get("slotScores");
            final byte[][] names = (byte[][]) phone.get("slotNames");
            for (int i = 0; i < 10; i++) {
                assertEquals(6, lengths[i]); // the default name, text 25
                assertEquals(0, scores[i]);
                assertEquals(names[0][5], names[i][5]);
            }
            phone.press(Phone.RIGHT_SOFT);
            phone.toMenu();

            for (int entry = 4; entry <= 5; entry++) {
                phone.openEntry(entry);
                // Waits until the screen has left the menu, since entries 4 and 5 open different
                // pages.
                Phone.waitFor(() -> phone.num("nextScreen") == 0 && phone.num("screenState") != Phone.MAINMENU, 2000);
                // the page wraps into more lines than the 19 that fit, so it scrolls
                assertEquals(19, phone.num("linesPerPage"));
                final int lines = phone.num("lineCount");
                assertTrue(lines > 19);
                // menuCount holds the largest top line, lines − 19, so 25 wrapped lines give 6;
                // menuCursor serves as the top line shown.
                assertEquals(lines - 19, phone.num("menuCount"));
                phone.holdFor(Phone.DOWN, 600);
                final int top = phone.num("menuCursor");
                assertTrue(top > 0);
                // Held for 4000 ms, the scroll reaches the bound and stays there.
                phone.holdFor(Phone.DOWN, 4000);
                assertEquals("stops at the last line", lines - 19, phone.num("menuCursor"));
                phone.holdFor(Phone.UP, 300);
                assertTrue(phone.num("menuCursor") < lines - 19);
                phone.press(Phone.RIGHT_SOFT);
                phone.toMenu();
            }

            // GameMidlet.midlet, set by the first startApp.
            final Object midlet = phone.midletClass("midlet");
            phone.openEntry(6);
            // Read from the emulator's MIDlet base class; the wait ends once it turns true after
            // entry 6, exit, is opened.
            final Field destroyed = midlet.getClass().getSuperclass().getDeclaredField("destroyed");
            destroyed.setAccessible(true);
            Phone.waitFor(() -> {
                try {
                    return destroyed.getBoolean(midlet);
                } catch (IllegalAccessException ex) {
                    throw new RuntimeException(ex);
                }
            }, 2000);
        }
    }
}
