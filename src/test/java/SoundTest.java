/*
 * Follows the menu music through menu, options, a level, pause and the sound option. It checks
 * that the music starts at the menu, is not queued again after options, is held during a level,
 * restarts in the same player and stops when sound is turned off. States are read by reflection
 * from the MIDP player inside the game's player.
 */
import java.lang.reflect.Field;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

public class SoundTest {

    /**
     * The values that MIDP's Player.getState returns for these two states.
     */
    private static final int PREFETCHED = 300, STARTED = 400;

    /**
     * The state of the MIDP player behind the phone's player that GameCanvas holds.
     */
    private static int musicState(Phone phone) throws Exception {
        final Object player = phone.get("midiPlayer");
        // The media stub keeps the MIDP player in a private field named player, so it is read by
        // reflection.
        final Field inner = player.getClass().getDeclaredField("player");
        inner.setAccessible(true);
        final Object midp = inner.get(player);
        // Player is looked up through the MIDP object's own class loader, so getState resolves in
        // the loader the object came from.
        return (Integer) Class.forName("javax.microedition.media.Player", false, midp.getClass().getClassLoader())
                .getMethod("getState").invoke(midp);
    }

    @Test
    public void menuMusicStartsStopsForALevelAndForSoundOff() throws Exception {
        try (Phone phone = Phone.atMenu("sound")) {
            Phone.waitFor(() -> phone.num("currentMidi") == 0 && phone.num("pendingMidi") == -1, 2000);
            assertEquals(STARTED, musicState(phone));
            final Object player = phone.get("midiPlayer");

            // back from options the music is not queued again
            phone.openEntry(3);
            Phone.waitFor(() -> phone.num("screenState") == Phone.OPTIONS, 2000);
            phone.press(Phone.RIGHT_SOFT);
            phone.toMenu();
            assertFalse(phone.is("menuNeedsInit"));
            assertEquals(-1, phone.num("pendingMidi"));

            phone.newGame();
            // Starting a level stops the music, and MIDP's stop leaves a player prefetched.
            assertEquals(PREFETCHED, musicState(phone));
            phone.press(Phone.LEFT_SOFT); // pause, then to the main menu
            phone.press(Phone.RIGHT_SOFT);
            phone.toMenu();
            Phone.waitFor(() -> phone.num("pendingMidi") == -1, 2000);
            assertEquals(STARTED, musicState(phone));
            assertSame("the same file restarts in its player", player, phone.get("midiPlayer"));

            phone.openEntry(3);
            Phone.waitFor(() -> phone.num("screenState") == Phone.OPTIONS, 2000);
            phone.press(Phone.DOWN);
            phone.press(Phone.LEFT_SOFT);
            assertFalse(phone.is("soundEnabled"));
            assertEquals(PREFETCHED, musicState(phone));
        }
    }
}
