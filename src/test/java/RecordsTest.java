/*
 * Drives the game through Phone in two sessions a test, checking that what the first session
 * stores comes back after restart. One test ends a game by advancing past the last level, types a
 * name in the entry grid and checks the first high-score slot before and after restart. The other
 * sets player state, plays to level 3 and checks that continue restores each value.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RecordsTest {

    private static byte[] bytes(Phone phone, String name) {
        return (byte[]) phone.get(name);
    }

    @Test
    public void nameEntryTakesANameAndTheHighScoreIsSavedAndReadBack() throws Exception {
        final Phone phone = Phone.atMenu("name");
        try (Phone first = phone) {
            phone.newGame();
            // The fields and the level advance change while holding the canvas's lock, so code
            // synchronized on the canvas cannot run between them.
            synchronized (phone.canvas()) {
                phone.set("score", 230);
                phone.set("levelIndex", 15);
                phone.run("advanceLevel"); // past the last level the game ends
            }
            Phone.waitFor(() -> phone.num("screenState") == Phone.INPUTNAME, 3000);
            phone.press(Phone.RIGHT);
            phone.press(Phone.DOWN);
            // From cell 0, one step right and one down give 9, so each row of the grid holds 8
            // cells.
            assertEquals(9, phone.num("selectedIndex"));
            phone.press(Phone.LEFT);
            phone.press(Phone.UP);
            assertEquals(0, phone.num("selectedIndex"));
            phone.press(Phone.LEFT_SOFT);
            assertEquals(1, phone.num("inputLength"));
            phone.press('#');
            assertEquals(0, phone.num("inputLength"));

            // The glyph code that cell 12 of the grid's text (text 23) adds to the name.
            final int[] codes = {bytes(phone, "textCodes")[((short[]) phone.get("textStarts"))[23] + 12]};
            for (int i = 0; i < 12; i++) {
                phone.press(Phone.RIGHT);
            }
            for (int i = 0; i < 9; i++) {
                phone.press(Phone.LEFT_SOFT);
            }
            assertEquals("a name wider than 58 px takes no more", 7, phone.num("inputLength"));
            assertEquals(codes[0], bytes(phone, "inputBuffer")[6]);
            // Starting from cell 12, each down-and-right pair adds 9: 12, 21, 30, 39, the last of
            // the 40 cells.
            while (phone.num("selectedIndex") < 39) {
                phone.press(Phone.DOWN);
                phone.press(Phone.RIGHT);
            }
            phone.press(Phone.LEFT_SOFT); // the last cell deletes
            assertEquals(6, phone.num("inputLength"));

            phone.press(Phone.RIGHT_SOFT);
            Phone.waitFor(() -> phone.num("screenState") == Phone.HIGHSCORES, 3000);
            assertEquals(230, ((int[]) phone.get("slotScores"))[0]);
            assertEquals(6, bytes(phone, "slotLengths")[0]);
            assertEquals(0, ((int[]) phone.get("slotScores"))[1]);
            assertTrue(phone.record("h").exists());
        }
        try (Phone again = phone.restart()) {
            assertEquals(230, ((int[]) again.get("slotScores"))[0]);
            assertEquals(6, bytes(again, "slotLengths")[0]);
        }
    }

    @Test
    public void eachLevelAfterTheFirstIsSavedAndContinueLoadsIt() throws Exception {
        final Phone phone = Phone.atMenu("save");
        try (Phone first = phone) {
            phone.newGame();
            // No level has been finished yet, so no record named s exists before goToLevel.
            assertFalse(phone.record("s").exists());
            synchronized (phone.canvas()) {
                phone.set("difficulty", 2);
                phone.set("lives", 5);
                phone.set("shieldHits", 1);
                phone.set("weaponType", 1);
                phone.set("score", 120);
            }
            phone.goToLevel(3);
            assertTrue(phone.record("s").exists());
        }
        try (Phone again = phone.restart()) {
            assertTrue(again.is("hasSave"));
            // Here -1, against 0 when there is no save, means no menu entry is hidden, so the
            // cursor starts on entry 0.
            assertEquals("continue is shown and chosen", -1, again.num("hiddenEntry"));
            assertEquals(0, again.num("menuCursor"));
            again.press(Phone.LEFT_SOFT);
            Phone.waitFor(() -> again.num("screenState") == Phone.LEVEL && again.num("pendingAction") == 0, 10000);
            assertEquals(3, again.num("levelIndex"));
            assertEquals(2, again.num("difficulty"));
            // Level index 3 lists enemies 52, 53 and 53++. The ++ one has difficulty mask 4, so
            // all three appear only at difficulty 2, and difficulty 0 or 1 would show 2.
            assertEquals("the enemy kept for difficulty 2 is there", 3, again.num("enemiesLeft"));
            assertEquals(5, again.num("lives"));
            assertEquals(1, again.num("shieldHits"));
            assertEquals(1, again.num("weaponType"));
            assertEquals(120, again.num("score"));
        }
    }
}
