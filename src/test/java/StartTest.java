import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest {

    @Test
    public void midletShowsSplashesLoadsAndOpensTheMainMenu() throws Exception {
        try (Phone phone = Phone.fresh("start")) {
            Phone.waitFor(() -> phone.canvas() != null, 5000);
            assertNotNull(phone.midletClass("midlet"));
            // the first splash paints, then the loading bar fills over 11 steps
            Phone.waitFor(() -> phone.num("loadingStep") > 0, 10000);
            assertTrue(phone.is("assetsLoaded"));
            phone.toMenu();
            assertEquals(12, phone.num("loadingStep"));
            // 132 by 176 is the screen size that ResourceMaker's level cells assume.
            assertEquals(132, phone.canvas().getClass().getMethod("getWidth").invoke(phone.canvas()));
            assertEquals(176, phone.canvas().getClass().getMethod("getHeight").invoke(phone.canvas()));
            // no saved game: continue is hidden and the cursor starts on new game
            assertEquals(0, phone.num("hiddenEntry"));
            assertEquals(1, phone.num("menuCursor"));
            assertFalse(phone.is("hasSave"));
        }
    }
}
