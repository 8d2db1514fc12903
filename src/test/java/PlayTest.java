/*
 * Checks the player's moves in the running game: a new game's intro and starting values, level
 * loading through a stream that skips short, walking, jumping, ducking, walls and fall damage,
 * dropping through a thin platform, and attacking, blocking and throwing a weapon. actor scans the
 * game's actor kinds as Phone.find scans objects; EnemyTest uses it too.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PlayTest {

    private static final int GROUND = 192;

    @Test
    public void newGameShowsTheIntroThenStartsLevelZero() throws Exception {
        try (Phone phone = Phone.atMenu("newgame")) {
            final long start = System.currentTimeMillis();
            phone.newGame();
            // At least 3.5 s from the menu to play shows the intro ran before level 0.
            assertTrue(System.currentTimeMillis() - start >= 3500);
            assertEquals(0, phone.num("levelIndex"));
            assertEquals(100, phone.num("health"));
            assertEquals(3, phone.num("lives"));
            assertEquals(0, phone.num("score"));
            assertEquals(GROUND, phone.num("playerY"));
        }
    }

    @Test
    public void levelsLoadWhereTheResourceStreamSkipsShort() throws Exception {
        // the system class loader's file stream skips no further than its 8 KB buffer holds
        try (Phone phone = new Phone("skip-" + System.nanoTime(), true).toMenu()) {
            phone.newGame();
            // Level 15 must load with its width of 32 and the last boss, kind 58, in place.
            phone.goToLevel(15);
            assertEquals(32, phone.num("levelWidth"));
            assertTrue("the last boss is there", phone.find(58) >= 0);
        }
    }

    @Test
    public void walkRunJumpDuckDropWallsAndFalls() throws Exception {
        try (Phone phone = Phone.atMenu("walk")) {
            phone.newGame();
            phone.goToLevel(1);
            final int x = phone.num("playerX");
            final int camera = phone.num("cameraX");
            phone.holdFor(Phone.RIGHT, 1500);
            assertTrue(phone.num("playerX") > x + 30);
            // Holding right for 1.5 s reaches speed 4, held in jumpSpeed.
            assertEquals("holding runs at full speed", 4, phone.num("jumpSpeed"));
            assertTrue("the camera follows", phone.num("cameraX") > camera);
            phone.holdFor(Phone.LEFT, 500);
            assertTrue(phone.is("playerFacingLeft"));

            phone.hold(Phone.UP);
            // Holding up jumps: mode 2, with the feet more than 30 px above the ground.
            Phone.waitFor(() -> phone.num("movementMode") == 2 && phone.num("playerY") < GROUND - 30, 2000);
            phone.release(Phone.UP);
            // Released, the player lands in mode 0 at y 192.
            Phone.waitFor(() -> phone.num("movementMode") == 0 && phone.num("playerY") == GROUND, 3000);
            final int before = phone.num("playerX");
            phone.hold('3'); // jumps right
            Phone.waitFor(() -> phone.num("movementMode") == 2, 2000);
            phone.release('3');
            Phone.waitFor(() -> phone.num("movementMode") == 0, 3000);
            assertTrue(phone.num("playerX") > before);

            phone.press(Phone.DOWN);
            // Down ducks, mode 1.
            Phone.waitFor(() -> phone.num("movementMode") == 1, 1000);
            phone.press(Phone.DOWN); // solid ground: no drop
            Phone.pause(300);
            // On solid ground a second down leaves the player ducking at the same height.
            assertEquals(1, phone.num("movementMode"));
            assertEquals(GROUND, phone.num("playerY"));
            phone.press(Phone.UP);
            // Up stands again.
            Phone.waitFor(() -> phone.num("movementMode") == 0, 1000);

            // the wall at column 16 stops the player's right edge at its left side
            phone.place(220, GROUND);
            phone.holdFor(Phone.RIGHT, 1500);
            // Column 16's left side is at 16 × 16 = 256, and the feet stop 12 px short of it, at
            // 244.
            assertEquals(256 - 12, phone.num("playerX"));

            // a fall of over 96 px costs 20 health once the shields are gone
            synchronized (phone.canvas()) {
                phone.set("shieldHits", 0);
                phone.set("movementMode", 3);
                // Feet at y 60 fall 132 px to 192, more than 96, so health goes from 100 to 80.
                phone.place(150, 60);
            }
            Phone.waitFor(() -> phone.num("movementMode") <= 1 && phone.num("playerY") == GROUND, 3000);
            assertEquals(80, phone.num("health"));
        }
    }

    @Test
    public void dropThroughAThinPlatform() throws Exception {
        try (Phone phone = Phone.atMenu("drop")) {
            phone.newGame();
            // level 0's thin platform spans columns 20 to 22 in row 9
            synchronized (phone.canvas()) {
                phone.set("movementMode", 3);
                // x 344 is the middle of column 21, 21 × 16 + 8; falling from y 100, the player
                // lands on row 9's top, 9 × 16 = 144.
                phone.place(344, 100);
            }
            Phone.waitFor(() -> phone.num("movementMode") <= 1 && phone.num("playerY") == 144, 3000);
            // One down press ducks; a second drops through the platform to the ground.
            phone.press(Phone.DOWN);
            Phone.waitFor(() -> phone.num("movementMode") == 1, 1000);
            phone.press(Phone.DOWN);
            Phone.waitFor(() -> phone.num("playerY") == GROUND && phone.num("movementMode") <= 1, 3000);
        }
    }

    @Test
    public void attacksChainBlockAndThrow() throws Exception {
        try (Phone phone = Phone.atMenu("attack")) {
            phone.newGame();
            // Key '5' attacks, animation 25.
            phone.holdFor('5', 200);
            Phone.waitFor(() -> phone.num("playerAnim") == 25, 1000);
            // Waits until the animation has ended, frame below 0, and the cooldown has run out.
            Phone.waitFor(() -> phone.num("playerAnimFrame") < 0 && phone.num("fireCooldown") <= 0, 2000);
            phone.holdFor(Phone.FIRE, 200); // again within 10 frames: power level 1
            Phone.waitFor(() -> phone.num("playerAnim") == 28, 1000);
            assertEquals(1, phone.num("powerLevel"));
            Phone.waitFor(() -> phone.num("playerAnimFrame") < 0, 2000);

            phone.hold('0');
            // Key '0' blocks while held.
            Phone.waitFor(() -> phone.is("blocking"), 1000);
            phone.release('0');
            Phone.waitFor(() -> !phone.is("blocking"), 1000);

            // level 6 starts with the marker that gives weapon 2
            phone.goToLevel(6);
            // Standing on the marker opens page 52 and sets weapon 2.
            phone.place(phone.objX(phone.find(90)), GROUND);
            Phone.waitFor(() -> phone.num("screenState") == Phone.MESSAGEPAGE, 2000);
            assertEquals(2, phone.num("weaponType"));
            assertEquals(52, phone.num("pageText"));
            phone.press(Phone.RIGHT_SOFT);
            Phone.waitFor(() -> phone.num("screenState") == Phone.LEVEL, 2000);
            phone.hold('9');
            // Key '9' throws: animation 31, the weapon goes to 0 and a kind 4 actor appears.
            Phone.waitFor(() -> phone.num("playerAnim") == 31, 1000);
            phone.release('9');
            Phone.waitFor(() -> phone.num("weaponType") == 0, 2000);
            final int thrown = actor(phone, 4);
            assertTrue(thrown >= 0);
            // it flies until it hits something, drops, and is picked up again
            Phone.waitFor(() -> ((byte[]) phone.get("actorSubtype"))[thrown] == -2, 5000);
            // Standing at the actor's x picks it up, so weapon 2 returns and the actor is gone.
            phone.place(((short[]) phone.get("actorX"))[thrown], GROUND);
            Phone.waitFor(() -> phone.num("weaponType") == 2, 2000);
            assertFalse(actor(phone, 4) >= 0);
        }
    }

    /**
     * Index of the first actor of this kind, or −1; actorKind is read again on each call.
     */
    static int actor(Phone phone, int kind) {
        final byte[] kinds = (byte[]) phone.get("actorKind");
        for (int i = 0; i < kinds.length; i++) {
            if (kinds[i] == kind) {
                return i;
            }
        }
        return -1;
    }
}
