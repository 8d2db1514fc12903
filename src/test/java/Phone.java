import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * Starts the real GameMidlet in MicroEmulator's headless mode with the phone's device profile, in
 * a class loader of its own, so that every start begins with fresh statics. Starts with the same
 * id share their record stores, as a phone restarted would.
 */
final class Phone implements AutoCloseable {

    /**
     * Key codes as the device profile sends them to keyPressed; the digit keys are passed as their
     * characters.
     */
    static final int LEFT_SOFT = -1, RIGHT_SOFT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26;
    /**
     * The values of GameCanvas.screenState for each screen.
     */
    static final int MAINMENU = 113, LEVEL = 112, OPTIONS = 115, HIGHSCORES = 116, INPUTNAME = 117,
            HELP = 118, ABOUT = 114, MESSAGEPAGE = 123, LEVELENDPAGE = 128;

    private final ThreadGroup threads;
    private final ClassLoader loader;
    final String id;

    Phone(String id) throws Exception {
        this(id, false);
    }

    /**
     * With systemLoader, the game runs from target/classes on MicroEmulator's system class loader,
     * whose resource streams, unlike its MIDlet class loader's, may skip fewer bytes than asked.
     */
    Phone(String id, boolean systemLoader) throws Exception {
        this.id = id;
        final List<URL> urls = new ArrayList<>();
        final String classes = new File("target/classes").getAbsolutePath();
        for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
            // Only the jars. The directories, target/classes among them, are left out, so the game
            // is loaded by the emulator alone.
            if (path.endsWith(".jar")) { // the emulator and its libraries; the game is loaded as a MIDlet
                urls.add(new File(path).toURI().toURL());
            }
        }
        urls.add(new File("stubs").toURI().toURL());
        if (systemLoader) {
            urls.add(new File(classes).toURI().toURL());
        }
        final ClassLoader emulator = new URLClassLoader(urls.toArray(new URL[0]),
                ClassLoader.getSystemClassLoader().getParent());
        threads = new ThreadGroup(id);
        final Method main = emulator.loadClass("org.microemu.app.Headless").getMethod("main", String[].class);
        final String[] args = {"--quiet", "--rms", "file", "--id", id, "--device", "phone/device.xml",
            systemLoader ? "--appclassloader" : "--appclasspath", systemLoader ? "system" : classes, "GameMidlet"};
        final Thread start = new Thread(threads, () -> {
            try {
                main.invoke(null, (Object) args);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        start.setContextClassLoader(emulator);
        start.start();
        // Waits for main to return. The emulator's threads stay in the group, where close finds
        // them.
        start.join();
        // The loader that holds the game's classes, through which every field and method below is
        // reached.
        loader = systemLoader ? emulator : (ClassLoader) emulator.loadClass("org.microemu.app.util.MIDletResourceLoader")
                .getField("classLoader").get(null);
    }

    static Phone fresh(String name) throws Exception {
        // The time makes each id new, so no record store is carried over from an earlier run.
        final String id = name + "-" + System.nanoTime();
        return new Phone(id);
    }

    /**
     * Starts the game and waits for its main menu, after the splashes and the loading.
     */
    static Phone atMenu(String name) throws Exception {
        return fresh(name).toMenu();
    }

    Phone restart() throws Exception {
        // The old threads are stopped first. The same id keeps the record stores, as a restarted
        // phone would.
        close();
        return new Phone(id).toMenu();
    }

    Phone toMenu() {
        // Both the menu and no pending change of screen, since screenState may already read
        // MAINMENU while a change is still under way.
        waitFor(() -> num("screenState") == MAINMENU && num("nextScreen") == 0, 20000);
        return this;
    }

    private Field field(String name) throws Exception {
        // The class comes from this phone's loader, so the statics read are this game's and not
        // another start's.
        final Field field = loader.loadClass("GameCanvas").getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    Object get(String name) {
        try {
            return field(name).get(null);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    int num(String name) {
        return ((Number) get(name)).intValue();
    }

    boolean is(String name) {
        return (Boolean) get(name);
    }

    void set(String name, Object value) {
        try {
            field(name).set(null, value);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    Object canvas() {
        return get("instance");
    }

    Object midletClass(String name) throws Exception {
        final Field field = loader.loadClass("GameMidlet").getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private void call(String method, int keyCode) {
        try {
            canvas().getClass().getMethod(method, int.class).invoke(canvas(), keyCode);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    void hold(int keyCode) {
        call("keyPressed", keyCode);
    }

    void release(int keyCode) {
        call("keyReleased", keyCode);
    }

    /**
     * Presses and releases a key, then waits for the paint that takes it.
     */
    void press(int keyCode) {
        hold(keyCode);
        release(keyCode);
        // 150 ms lets a paint take the key before the next step.
        pause(150);
    }

    void holdFor(int keyCode, int millis) {
        hold(keyCode);
        pause(millis);
        release(keyCode);
    }

    int gameAction(int keyCode) {
        try {
            return (Integer) canvas().getClass().getMethod("getGameAction", int.class).invoke(canvas(), keyCode);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Opens the screen of main menu entry n, as the cursor keys and the left soft key would.
     */
    void openEntry(int entry) {
        while (num("menuCursor") != entry) {
            press(num("menuCursor") < entry ? DOWN : UP);
        }
        press(LEFT_SOFT);
    }

    /**
     * Starts a new game from the main menu and waits until level 0 plays.
     */
    void newGame() {
        openEntry(1);
        waitFor(() -> num("screenState") == LEVEL && num("nextScreen") == 0 && num("pendingAction") == 0, 15000);
    }

    /**
     * Loads level n as the end of the level before would, and waits until it plays.
     */
    void goToLevel(int level) {
        synchronized (canvas()) {
            set("levelIndex", level - 1);
            run("advanceLevel");
        }
        waitFor(() -> num("levelIndex") == level && num("screenState") == LEVEL && num("nextScreen") == 0
                && num("pendingAction") == 0, 15000);
    }

    /**
     * Calls a static method of GameCanvas that takes ints, under the lock its paint holds.
     */
    Object run(String method, int... args) {
        // Java locks are reentrant, so callers already holding this lock can call run.
        synchronized (canvas()) {
            try {
                final Class<?>[] types = new Class<?>[args.length];
                final Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    types[i] = int.class;
                    values[i] = args[i];
                }
                final Method m = loader.loadClass("GameCanvas").getDeclaredMethod(method, types);
                m.setAccessible(true);
                return m.invoke(null, values);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Puts the player's feet at x, y, as the level's own moves do.
     */
    void place(int x, int y) {
        synchronized (canvas()) {
            run("setPlayerY", y);
            run("setPlayerX", x);
            // the camera comes along, as on a respawn, so the objects there are updated
            set("cameraX", x - 66);
        }
    }

    /**
     * The index of the first object of this kind in the level, or -1.
     */
    int find(int kind) {
        final byte[] kinds = (byte[]) get("objKind");
        for (int i = 0; i < kinds.length; i++) {
            if (kinds[i] == kind) {
                return i;
            }
        }
        return -1;
    }

    int objX(int obj) {
        return ((short[]) get("objX"))[obj];
    }

    File record(String name) {
        // Where the file record store of this id keeps store name.
        return new File(System.getProperty("user.home"), ".microemulator/" + id + "/suite-null/" + name + ".rs");
    }

    static void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    static void waitFor(BooleanSupplier condition, int millis) {
        // Twice the given time before the assert fails.
        final long end = System.currentTimeMillis() + 2L * millis; // room for a busy machine
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            pause(20);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void close() {
        // The 10 spare places leave room for threads started after activeCount. enumerate drops
        // any beyond the array.
        final Thread[] all = new Thread[threads.activeCount() + 10];
        final int count = threads.enumerate(all);
        for (int i = 0; i < count; i++) {
            // Stops every thread of this phone's group, so its game no longer runs while the next
            // test starts.
            all[i].stop();
        }
    }
}
