/*
 * Checks three ways a level stops or ends: its exit, kind 8, stays shut with a message until the
 * level's rule is met; the left soft key pauses, and the right one leaves for the main menu, whose
 * first entry then resumes the same game; and losing all health costs a life, while losing the
 * last deletes the save record and ends in the name entry. unmetExit asserts the exit's refusal,
 * with its 16 px push back, and returns to the level.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LevelEndTest {

    private static final int GROUND = 192;

    /**
     * Walks onto the exit: with its rule unmet the message opens and the player stands 16 px left.
     */
    private static void unmetExit(Phone phone, int message) {
        // The exit's x is read before placing, so the push back can be checked against it: an exit
        // at x = 400 leaves the player at 384.
        final int exit = phone.objX(phone.find(8));
        phone.place(exit, GROUND);
        Phone.waitFor(() -> phone.num("screenState") == Phone.MESSAGEPAGE, 2000);
        assertEquals(message, phone.num("pageText"));
        assertEquals(exit - 16, phone.num("playerX"));
        phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> phone.num("screenState") == Phone.LEVEL, 2000);
    }

    @Test
    public void exitRulesHoldTheDoorUntilMet() throws Exception {
        try (Phone phone = Phone.atMenu("exit")) {
            phone.newGame();
            phone.goToLevel(1);
            unmetExit(phone, 66);
            // find runs again after each take; taken coins read kind 0, so the loop ends when it
            // returns −1.
            for (int coin = phone.find(5); coin >= 0; coin = phone.find(5)) {
                final int taken = coin;
                phone.place(phone.objX(coin), GROUND);
                Phone.waitFor(() -> ((byte[]) phone.get("objKind"))[taken] == 0, 2000);
            }
            // With every coin gone, the same exit loads level 2; waitFor allows up to 20 s.
            phone.place(phone.objX(phone.find(8)), GROUND);
            Phone.waitFor(() -> phone.num("levelIndex") == 2 && phone.num("screenState") == Phone.LEVEL
                    && phone.num("pendingAction") == 0 && phone.num("nextScreen") == 0, 10000);
            assertEquals("at difficulty 1 the third enemy is there too", 3, phone.num("enemiesLeft"));
            // Level 2's exit refuses with page 68 while its 3 enemies remain, and level 3's with
            // page 67.
            unmetExit(phone, 68);
            phone.goToLevel(3);
            unmetExit(phone, 67);
        }
    }

    @Test
    public void pauseResumesOrLeavesForTheMenuWhoseFirstEntryResumes() throws Exception {
        try (Phone phone = Phone.atMenu("pause")) {
            phone.newGame();
            // The left soft key toggles paused.
            phone.press(Phone.LEFT_SOFT);
            assertTrue(phone.is("paused"));
            final int frame = phone.num("frameCounter");
            Phone.pause(300);
            // No frame is counted during 300 ms of pause.
            assertEquals("the level stands still", frame, phone.num("frameCounter"));
            phone.press(Phone.LEFT_SOFT);
            assertFalse(phone.is("paused"));
            // Once resumed, frameCounter moves again.
            Phone.waitFor(() -> phone.num("frameCounter") > frame, 1000);

            // Walks right so the resumed position can be told apart from the level's start.
            phone.holdFor(Phone.RIGHT, 500);
            final int x = phone.num("playerX");
            phone.press(Phone.LEFT_SOFT);
            // Pauses, then the right soft key leaves for the main menu.
            phone.press(Phone.RIGHT_SOFT);
            phone.toMenu();
            // With a game under way, no entry is hidden, and the cursor stands on entry 0, which
            // the left soft key opens.
            assertEquals(-1, phone.num("hiddenEntry"));
            assertEquals(0, phone.num("menuCursor"));
            phone.press(Phone.LEFT_SOFT);
            Phone.waitFor(() -> phone.num("screenState") == Phone.LEVEL, 2000);
            // The game resumes where the player stood.
            assertEquals(x, phone.num("playerX"));
        }
    }

    @Test
    public void deathCostsALifeAndTheLastEndsTheGameInTheNameEntry() throws Exception {
        try (Phone phone = Phone.atMenu("death")) {
            phone.newGame();
            phone.goToLevel(2);
            // The record "s" exists once level 2 plays, before the test changes anything.
            assertTrue(phone.record("s").exists());
            synchronized (phone.canvas()) {
                phone.set("shieldHits", 0);
                // Shield emptied so the hazard lowers health directly.
                phone.set("health", 10);
            }
            // the hazard tiles at column 31 hurt the feet in them
            phone.place(31 * 16 + 8, GROUND);
            Phone.waitFor(() -> phone.num("health") < 10, 2000);
            // Animation 24 follows the health running out.
            Phone.waitFor(() -> phone.num("playerAnim") == 24, 3000);
            // One of 3 lives is lost and health is full again.
            Phone.waitFor(() -> phone.num("lives") == 2 && phone.num("health") == 100, 5000);
            assertEquals("respawned at the start", 56, phone.num("playerX"));

            synchronized (phone.canvas()) {
                phone.set("lives", 1);
                phone.set("health", 5);
                // One life and 5 health left, so the next hazard ends the game.
                phone.set("score", 40);
            }
            phone.place(31 * 16 + 8, GROUND);
            Phone.waitFor(() -> phone.num("screenState") == Phone.INPUTNAME, 8000);
            assertFalse("the save is deleted", phone.record("s").exists());
        }
    }
}
