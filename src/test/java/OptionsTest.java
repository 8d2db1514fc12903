/*
 * Checks that the left soft key changes difficulty, sound, vibration and the tutorial on the
 * options screen, that the "o" record is written only when something changed, and that a restart
 * on the same id reads the values back. The restarted phone has fresh statics from its own class
 * loader, so its values can only come from that record.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class OptionsTest {

    @Test
    public void optionsChangeAreSavedOnlyWhenChangedAndReadBackOnTheNextStart() throws Exception {
        // Kept outside the try so its id is still there for restart after the first block closes
        // it.
        final Phone phone = Phone.atMenu("options");
        try (Phone first = phone) {
            phone.openEntry(3);
            Phone.waitFor(() -> phone.num("screenState") == Phone.OPTIONS, 2000);
            phone.press(Phone.RIGHT_SOFT);
            phone.toMenu();
            assertFalse("leaving without a change saves nothing", phone.record("o").exists());

            phone.openEntry(3);
            Phone.waitFor(() -> phone.num("screenState") == Phone.OPTIONS, 2000);
            assertEquals(1, phone.num("difficultySetting"));
            // Each press steps the difficulty 1, 2, 0, wrapping after 2.
            phone.press(Phone.LEFT_SOFT);
            assertEquals(2, phone.num("difficultySetting"));
            phone.press(Phone.LEFT_SOFT);
            assertEquals("difficulty cycles through three values", 0, phone.num("difficultySetting"));
            // Down moves to the next row: sound, vibration, then tutorial.
            phone.press(Phone.DOWN);
            phone.press(Phone.LEFT_SOFT);
            assertFalse(phone.is("soundEnabled"));
            phone.press(Phone.DOWN);
            phone.press(Phone.LEFT_SOFT);
            assertFalse(phone.is("vibrationEnabled"));
            phone.press(Phone.DOWN);
            phone.press(Phone.LEFT_SOFT);
            assertFalse(phone.is("tutorialOn"));
            phone.press(Phone.LEFT_SOFT);
            assertTrue(phone.is("tutorialOn"));
            // A third press leaves the tutorial off.
            phone.press(Phone.LEFT_SOFT);
            phone.press(Phone.RIGHT_SOFT);
            phone.toMenu();
            assertTrue(phone.record("o").exists());
        }
        try (Phone again = phone.restart()) {
            assertEquals(0, again.num("difficultySetting"));
            assertFalse(again.is("soundEnabled"));
            assertFalse(again.is("vibrationEnabled"));
            assertFalse(again.is("tutorialOn"));
        }
    }
}
