/*
 * Drives the running game through Phone to check how enemies behave: a patrolling one is struck,
 * knocked back, swings at the player's shield, is stomped and turns into a pickup; a shooter fires
 * and a charger charges; two bosses end their levels. strike and stomp repeat their move until the
 * target's health drops, and fail the test if it never does. Every test starts its own emulated
 * phone and reaches each level through goToLevel rather than by play.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class EnemyTest {

    /**
     * The y of the player's feet on the floor of the levels used here; PlayTest sees a new game
     * start at this height.
     */
    private static final int GROUND = 192;

    private static byte[] bytes(Phone phone, String name) {
        return (byte[]) phone.get(name);
    }

    /**
     * Stands the player this far left of the enemy, facing it, and attacks until its health drops.
     */
    private static void strike(Phone phone, int obj, int distance) {
        // Health is read again from the game's own array on every check, so the loops stop as soon
        // as a hit lands.
        final int health = bytes(phone, "objHealth")[obj];
        // At most 10 tries; the enemy's x is read again on each try because it may have moved, and
        // the player is turned to face right, toward it.
        for (int i = 0; i < 10 && bytes(phone, "objHealth")[obj] == health; i++) {
            phone.set("playerFacingLeft", false);
            phone.place(phone.objX(obj) - distance, GROUND);
            phone.hold(Phone.FIRE);
            // Waits up to 30 × 20 ms, about 600 ms, for the held attack to land before releasing
            // it and trying again.
            for (int wait = 0; wait < 30 && bytes(phone, "objHealth")[obj] == health; wait++) {
                Phone.pause(20);
            }
            phone.release(Phone.FIRE);
        }
        assertTrue(bytes(phone, "objHealth")[obj] < health);
    }

    /**
     * Drops the player onto the enemy's head, its height above the ground, until it is hurt.
     */
    private static void stomp(Phone phone, int obj, int height) {
        final int health = bytes(phone, "objHealth")[obj];
        for (int i = 0; i < 30 && bytes(phone, "objHealth")[obj] == health; i++) {
            // Mode, speed and position are set under the lock the game's paint holds, so no frame
            // runs with only some of them changed.
            synchronized (phone.canvas()) {
                phone.set("movementMode", 3);
                phone.set("velocityY", 0);
                // Feet go 2 px above the enemy's top: for a 40 px enemy, y = 192 − 40 − 2 = 150,
                // and mode 3 with no vertical speed lets the player fall from there onto its head.
                phone.place(phone.objX(obj), GROUND - height - 2);
            }
            // Up to 30 drops, 100 ms apart.
            Phone.pause(100);
        }
        assertTrue(bytes(phone, "objHealth")[obj] < health);
    }

    @Test
    public void enemiesPatrolSeeSwingAreKnockedBackStompedAndLeaveACoin() throws Exception {
        try (Phone phone = Phone.atMenu("enemy")) {
            phone.newGame();
            phone.goToLevel(1);
            // The first object of kind 50 on level 1; its index stays valid while its state and
            // kind change.
            final int enemy = phone.find(50);
            phone.place(300, GROUND); // unseen behind the wall
            final int x = phone.objX(enemy);
            // Its x changing while the player is out of sight shows that it patrols; waitFor
            // doubles the 3000 ms.
            Phone.waitFor(() -> phone.objX(enemy) != x, 3000);

            strike(phone, enemy, 20);
            assertEquals("knocked back", 4, bytes(phone, "objState")[enemy]);
            // A single strike takes 6 of its 12 health.
            assertEquals(12 - 6, bytes(phone, "objHealth")[enemy]);

            // it turns to the player it saw and swings; the shield takes the hits first
            phone.set("playerFacingLeft", true);
            phone.place(phone.objX(enemy) - 25, GROUND);
            // A landed swing lowers shieldHits from 2, while health stays at 100.
            Phone.waitFor(() -> phone.num("shieldHits") < 2, 5000);
            assertEquals(100, phone.num("health"));

            // a falling player landing on its head stomps it, bounces and kills it
            final int score = phone.num("score");
            stomp(phone, enemy, 40);
            // The bounce lifts the feet above the drop point's base, 192 − 40 = 152.
            assertTrue("bounced", phone.num("playerY") < GROUND - 40);
            assertEquals(3, bytes(phone, "objState")[enemy]);
            // A stomp kill scores 10.
            assertEquals(score + 10, phone.num("score"));
            // Its kind falls below 50 once the dead enemy turns into what it leaves behind.
            Phone.waitFor(() -> bytes(phone, "objKind")[enemy] < 50, 5000);
            // Kinds 5 and 4 are the ones ItemsTest takes as a coin and for health.
            assertTrue(bytes(phone, "objKind")[enemy] == 5 || bytes(phone, "objKind")[enemy] == 4);
            assertEquals(0, phone.num("enemiesLeft"));
        }
    }

    @Test
    public void rangedEnemiesShootAndChargersCharge() throws Exception {
        try (Phone phone = Phone.atMenu("ranged")) {
            phone.newGame();
            phone.goToLevel(5);
            final int shooter = phone.find(55);
            phone.place(phone.objX(shooter) - 60, GROUND);
            // PlayTest.actor finding a kind 3 actor shows a shot was fired; the test then waits
            // for a hit on the shield.
            Phone.waitFor(() -> PlayTest.actor(phone, 3) >= 0, 5000);
            Phone.waitFor(() -> phone.num("shieldHits") < 2, 5000);

            phone.goToLevel(6);
            final int charger = phone.find(59);
            phone.place(phone.objX(charger) - 50, GROUND);
            // State 5 is the charge; waitFor allows up to 16 s.
            Phone.waitFor(() -> bytes(phone, "objState")[charger] == 5, 8000);
        }
    }

    @Test
    public void bossesEndTheirLevelsAndTheLastOneCannotBeStomped() throws Exception {
        try (Phone phone = Phone.atMenu("boss")) {
            phone.newGame();
            phone.goToLevel(7);
            // the giant is stomped at its own height, 51 px
            final int giant = phone.find(57);
            // get hands back the game's own array, so this write sets the giant's health to 1 and
            // one stomp kills it.
            bytes(phone, "objHealth")[giant] = 1;
            // Feet start at 192 − 51 − 2 = 139.
            stomp(phone, giant, 51);
            Phone.waitFor(() -> phone.num("screenState") == Phone.LEVELENDPAGE, 5000);
            assertEquals(57, phone.num("pageText"));
            phone.press(Phone.RIGHT_SOFT);
            // After the right soft key leaves the page, level 8 must load and play with no screen
            // change or action pending.
            Phone.waitFor(() -> phone.num("levelIndex") == 8 && phone.num("screenState") == Phone.LEVEL
                    && phone.num("nextScreen") == 0 && phone.num("pendingAction") == 0, 10000);

            phone.goToLevel(15);
            final int knight = phone.find(58);
            final int health = bytes(phone, "objHealth")[knight];
            synchronized (phone.canvas()) {
                phone.set("movementMode", 3);
                phone.set("velocityY", 0);
                // The same start height as the giant's stomp, 139; this time the knight's health
                // must be unchanged after the landing.
                phone.place(phone.objX(knight), GROUND - 53);
            }
            // Mode 0 or 1 means the player has landed.
            Phone.waitFor(() -> phone.num("movementMode") <= 1, 3000);
            assertEquals(health, bytes(phone, "objHealth")[knight]);
            // the knight is 36 px wide, so a strike 35 px away reaches its near side
            bytes(phone, "objHealth")[knight] = 1;
            strike(phone, knight, 35);
            Phone.waitFor(() -> phone.num("screenState") == Phone.LEVELENDPAGE, 5000);
            assertEquals(65, phone.num("pageText"));
            phone.press(Phone.RIGHT_SOFT);
            // after the last level the game ends in the name entry
            Phone.waitFor(() -> phone.num("screenState") == Phone.INPUTNAME, 5000);
            // The game ends with the score it earned still set.
            assertNotEquals(0, phone.num("score"));
        }
    }
}
