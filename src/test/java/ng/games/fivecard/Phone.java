package ng.games.fivecard;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Runs the real GameMIDlet in MicroEmulator's headless mode and presses keys through the emulator
 * as a player does. Record stores are files under the test JVM's user.home, so a restart reads
 * what the last run saved.
 */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final GameMIDlet midlet;

    /** Starts with no saved game and waits for the main menu. */
    static Phone start() throws Exception {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        return restart();
    }

    static Phone restart() throws Exception {
        Phone phone = launch();
        phone.await(1);
        return phone;
    }

    /** Starts the MIDlet and returns at once, during its splash. */
    static Phone launch() throws Exception {
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", GameMIDlet.class.getName()});
        return new Phone((GameMIDlet) MIDletBridge.getCurrentMIDlet());
    }

    private Phone(GameMIDlet midlet) {
        this.midlet = midlet;
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    void press(int... keys) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        for (int key : keys) {
            display.keyPressed(key);
            display.keyReleased(key);
        }
    }

    /** The record the game saved in "gamedata". */
    static DataInputStream savedGame() throws Exception {
        RecordStore store = RecordStore.openRecordStore("gamedata", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(record));
    }

    static Object get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    int getInt(String name) throws Exception {
        return ((Integer) get(midlet, name)).intValue();
    }

    /** The state once its entry code has run: setState holds the MIDlet's lock throughout. */
    int state() throws Exception {
        synchronized (midlet) {
            return getInt("state");
        }
    }

    Table table() throws Exception {
        return (Table) get(midlet, "table");
    }

    void until(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 120000;
        while (!condition.call().booleanValue()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " in state " + state());
            }
            Thread.sleep(20);
        }
    }

    void await(final int state) throws Exception {
        until("state " + state, () -> state() == state);
    }
}
