/*
 * Checks what the player gets from a level's objects: coins, a life, health taken only while
 * ducking, a hazard, pickups, and markers that give weapons, refill the shield or open hint pages.
 * take stands the player's feet on the first object of a kind and waits for its kind byte to
 * become 0, which marks it used up. Because a used object reads kind 0, each take of kind 90 in
 * hint reaches the next marker.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ItemsTest {

    private static final int GROUND = 192;

    /**
     * Walks onto the first object of this kind and waits until it is taken.
     */
    private static int take(Phone phone, int kind) {
        final int obj = phone.find(kind);
        phone.place(phone.objX(obj), GROUND);
        // Fails after 2000 ms, 4 s with waitFor's doubling, if the object is never taken.
        Phone.waitFor(() -> ((byte[]) phone.get("objKind"))[obj] == 0, 2000);
        return obj;
    }

    /**
     * Takes the next marker, whose hint page must open, and goes back to the level.
     */
    private static void hint(Phone phone, int page) {
        take(phone, 90);
        Phone.waitFor(() -> phone.num("screenState") == Phone.MESSAGEPAGE, 2000);
        assertEquals(page, phone.num("pageText"));
        // The right soft key closes the page.
        phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> phone.num("screenState") == Phone.LEVEL, 2000);
    }

    @Test
    public void coinsLifeHealthHazardsAndPickups() throws Exception {
        try (Phone phone = Phone.atMenu("items")) {
            phone.newGame();
            phone.goToLevel(1);
            final int coins = phone.num("coinCount");
            take(phone, 5);
            assertEquals(coins - 1, phone.num("coinCount"));
            // A coin scores 10 from a new game's 0.
            assertEquals(10, phone.num("score"));
            take(phone, 1);
            // Kind 1 adds a life to a new game's 3 and 50 points, taking the score from 10 to 60.
            assertEquals(4, phone.num("lives"));
            assertEquals(60, phone.num("score"));

            phone.goToLevel(4);
            // Shield emptied and health lowered, so both gains and losses show in health.
            phone.set("shieldHits", 0);
            phone.set("health", 50);
            final int health = phone.find(2);
            phone.place(phone.objX(health), GROUND);
            Phone.pause(300);
            assertEquals("taken only while ducking", 2, ((byte[]) phone.get("objKind"))[health]);
            // Holding down for 200 ms ducks; the health object then adds 10, from 50 to 60.
            phone.holdFor(Phone.DOWN, 200);
            Phone.waitFor(() -> phone.num("health") == 60, 2000);
            phone.place(phone.objX(phone.find(3)), GROUND); // the hazard, still ducking
            // Still ducking, the hazard takes the 10 back.
            Phone.waitFor(() -> phone.num("health") == 50, 2000);
            phone.holdFor(Phone.UP, 200);
            take(phone, 4);
            // Kind 4 then lifts health from 50 to 70.
            assertEquals(70, phone.num("health"));

            phone.goToLevel(3);
            final int pickups = phone.num("pickupCount");
            take(phone, 6);
            take(phone, 7);
            // Kinds 6 and 7 each lower pickupCount by one.
            assertEquals(pickups - 2, phone.num("pickupCount"));
        }
    }

    @Test
    public void markersGiveWeaponsShieldsAndHints() throws Exception {
        try (Phone phone = Phone.atMenu("markers")) {
            phone.newGame();
            hint(phone, 47); // the tutorial's first
            // With tutorialOn off, the next marker is still taken, but no page opens.
            phone.set("tutorialOn", false);
            take(phone, 90);
            Phone.pause(300);
            assertEquals("the tutorial option hides the hints", Phone.LEVEL, phone.num("screenState"));

            phone.goToLevel(2);
            hint(phone, 51);
            // Level 2's marker gives weapon 1 along with page 51.
            assertEquals(1, phone.num("weaponType"));

            phone.goToLevel(11);
            // The shield is full when level 11 starts.
            assertEquals(2, phone.num("shieldHits"));
            take(phone, 90);
            Phone.pause(300);
            assertEquals("a full shield shows no hint", Phone.LEVEL, phone.num("screenState"));
            phone.goToLevel(15);
            phone.set("shieldHits", 1);
            hint(phone, 53);
            // Level 15's marker refills a shield of 1 to 2 and shows page 53.
            assertEquals(2, phone.num("shieldHits"));

            // on level 5 the shield marker with a full shield ends the level
            phone.goToLevel(5);
            take(phone, 90);
            // Instead of a page, level 6 loads.
            Phone.waitFor(() -> phone.num("levelIndex") == 6, 3000);
            assertEquals(2, phone.num("shieldHits"));
        }
    }
}
