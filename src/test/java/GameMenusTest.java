/*
 * Boots the game in MicroEmulator's headless runner on its own thread, then drives it with key
 * events while reading and writing the canvas's private fields through reflection. The tests run
 * in name order and share one running MIDlet, so each one starts where the previous one left off,
 * mostly on the main menu, and returns there. await polls screenState, and keys waits until the
 * canvas has taken each press and its release. The results of earlier tests carry over: the slot
 * names and token set earlier are checked later.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The MIDlet as MicroEmulator runs it (headless, RMS in memory), driven by key presses;
// the tests follow each other from the main menu.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenusTest {

    static final int FIRE = 53, BACK = 8;
    static GameCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                        "--resizableDevice", "320", "240", "--device", "emulator/device.xml", "App" });
            }
        }).start();
        // This polls up to 300 times at 100 ms, 30 s in all, until the MIDlet has created its
        // canvas. If that never happens, canvas stays null and the later tests fail.
        for (int i = 0; i < 300 && canvas == null; i++) {
            Thread.sleep(100);
            if (App.instance != null) canvas = (GameCanvas) get(App.instance, "canvas");
        }
    }

    static Object get(Object owner, String name) throws Exception {
        // A Class owner means a static field read with a null receiver; any other owner means an
        // instance field declared in that object's own class.
        Field f = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    static void set(String name, Object value) throws Exception {
        // set and call always work on members declared in GameCanvas, applied to the one shared
        // canvas.
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(canvas, value);
    }

    static Object call(String name) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(canvas);
    }

    static int state() throws Exception {
        return ((Integer) get(canvas, "screenState")).intValue();
    }

    static void await(int state) throws Exception {
        for (int i = 0; i < 300 && state() != state; i++) Thread.sleep(100);
        // Asserting after the loop turns a 30 s timeout into a failure that names the expected
        // state. The sleep that follows delays the caller's next key.
        assertEquals(state, state());
        Thread.sleep(700);
    }

    static void keys(int... codes) throws Exception {
        // through the emulator's event queue, which also paints, so a frame never starts mid-press;
        // each press and each release waits for a frame to take it
        for (int code : codes) {
            org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
            release(code);
        }
    }

    static void release(int code) throws Exception {
        // Waits up to 2 s until keyCode shows this code and keyDown is cleared, then sends the
        // release and waits up to 2 s more for keyCode to change.
        for (int i = 0; i < 200 && (GameCanvas.keyCode != code || GameCanvas.keyDown); i++) Thread.sleep(10);
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        for (int i = 0; i < 200 && GameCanvas.keyCode == code; i++) Thread.sleep(10);
    }

    // a press taken on the frame where the one-second pause between taps runs out
    static void keyAsTapPauseEnds(final int code) throws Exception {
        // callSerially runs this on the emulator's event thread, so the backdated lastTick and the
        // press arrive together between frames. With elapsed at 5000, lastTick becomes 3999, a gap
        // of 1001 ms.
        javax.microedition.lcdui.Display.getDisplay(App.instance).callSerially(new Runnable() {
            public void run() {
                try {
                    Field f = TextEntryScreen.class.getDeclaredField("lastTick");
                    f.setAccessible(true);
                    f.setInt(null, ((Integer) get(TextEntryScreen.class, "elapsed")).intValue() - 1001);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                // The press goes straight to the canvas here rather than through the display, and
                // release() still waits on the same keyCode check.
                canvas.keyPressed(code);
            }
        });
        release(code);
    }

    // selects an item of one of the canvas's menus and presses fire
    static void pick(String menu, int item) throws Exception {
        ((TextEntryScreen) get(canvas, menu)).selectedItem = item;
        keys(FIRE);
    }

    static Profile slot() throws Exception {
        return (Profile) get(GameCanvas.class, "currentSlot");
    }

    @Test
    public void a_startLeadsThroughLanguageAndNameToTheMainMenu() throws Exception {
        await(24);
        keys(FIRE);
        await(17);
        keys(55, 55, 55, 55, 10);
        await(5);
        assertEquals("S", slot().name);
        assertEquals("Main menu", ResourceLoader.getText(103));
    }

    @Test
    public void b_nameEntryClearsTheDefaultRefusesEmptyAndDeletes() throws Exception {
        pick("mainMenu", 1);
        await(13);
        pick("slotNameMenu", 1);
        await(17);
        keys(BACK, 10);
        Thread.sleep(500);
        // After BACK removes the only character, confirming must leave the name screen open.
        assertEquals("an empty name is not accepted", 17, state());
        keyAsTapPauseEnds(50);
        keys(50);
        // The 1200 ms sleep is longer than the one-second tap pause, so the next key starts a new
        // character; the whole sequence must produce BE.
        Thread.sleep(1200);
        keys(51, BACK, 51, 51, 10);
        await(5);
        assertEquals("BE", slot().name);
        // Choosing the second item of slotNameMenu made slot 1 current.
        assertEquals(1, ((Integer) get(canvas, "slotIndex")).intValue());
    }

    @Test
    public void c_profilesAndSettingsSurviveTheRecordStore() throws Exception {
        // This saves, changes two profiles in memory, then reloads; the loaded values must be the
        // saved ones, and currentSlot must point at the newly loaded slots[1].
        canvas.saveRecords();
        Profile[] slots = (Profile[]) get(canvas, "slots");
        slots[0].name = "changed";
        slots[1].laps = 5;
        call("loadSettings");
        slots = (Profile[]) get(canvas, "slots");
        assertEquals("S", slots[0].name);
        assertEquals("BE", slots[1].name);
        assertEquals(3, slots[1].laps);
        // Slot 2 was never named, so it loads with an empty name.
        assertEquals("", slots[2].name);
        assertSame(slots[1], slot());
        // selectedIndex is 0 here and is checked again as 1 after the language change in a later
        // test.
        assertEquals(0, ((Integer) get(canvas, "selectedIndex")).intValue());
    }

    @Test
    public void d_localRecordsKeepTheBestTimesUntilReset() throws Exception {
        // Two rankings are added from the current slot's careerTime; the list then holds 14
        // entries, with the faster 80000 before 90000.
        slot().careerTime = 90000;
        call("addRanking");
        slot().careerTime = 80000;
        call("addRanking");
        Vector entries = (Vector) get(canvas, "rankingEntries");
        assertEquals(14, entries.size());
        assertEquals(new Integer(80000), ((Object[]) entries.elementAt(0))[1]);
        assertEquals(new Integer(90000), ((Object[]) entries.elementAt(1))[1]);
        pick("mainMenu", 2);
        await(19);
        pick("recordsMenu", 2);
        await(30);
        pick("confirmMenu", 0);
        await(20);
        // entries is the Vector fetched before the reset, so this check passes only if the reset
        // changes it in place, leaving -1 as the first time.
        assertEquals(new Integer(-1), ((Object[]) entries.elementAt(0))[1]);
        keys(BACK);
        await(19);
        keys(BACK);
        await(5);
    }

    @Test
    public void e_zeroKeySwitchesTheMusic() throws Exception {
        // Key 48 toggles the music; pressing it twice restores the starting setting for the later
        // tests.
        boolean on = GameCanvas.midi.enabled;
        keys(48);
        assertEquals(!on, GameCanvas.midi.enabled);
        keys(48);
        assertEquals(on, GameCanvas.midi.enabled);
    }

    @Test
    public void f_languageChangeAsksAndReloadsEveryText() throws Exception {
        pick("mainMenu", 3);
        await(22);
        pick("optionsMenu", 1);
        await(24);
        pick("languageMenu", 1);
        await(25);
        pick("languageConfirmMenu", 1);
        await(5);
        // After choosing the second language, text 103 reads in German, and selectedIndex follows
        // it to 1.
        assertEquals("Hauptmenü", ResourceLoader.getText(103));
        assertEquals(1, ((Integer) get(canvas, "selectedIndex")).intValue());
    }

    @Test
    public void g_helpShowsThreePages() throws Exception {
        pick("mainMenu", 4);
        await(32);
        pick("helpMenu", 0);
        await(11);
        keys(FIRE, FIRE);
        // Two FIREs move from the first help page to tab 2, the third page; one more FIRE leaves
        // help.
        assertEquals(2, ((Integer) get(GameCanvas.class, "tabIndex")).intValue());
        keys(FIRE);
        await(32);
        keys(BACK);
        await(5);
    }

    // from the main menu to Career, then the race of the given stage ends with the player first in 61 s
    static void winCareerStage(int stage, int careerTime) throws Exception {
        pick("mainMenu", 0);
        await(15);
        pick("playMenu", 1);
        await(16);
        // Stage and time are set after entering career. The result list is then built by hand: the
        // player first at 61000 ms, one CPU second at 65000 ms.
        slot().careerStage = stage;
        slot().careerTime = careerTime;
        Race.sorted.removeAllElements();
        Race.player.finishTime = 61000;
        Race.sorted.addElement(Race.player);
        Race.sorted.addElement(Race.cpus[0]);
        Race.cpus[0].finishTime = 65000;
        TextEntryScreen results = new TextEntryScreen("");
        set("careerResultMenu", results);
        set("pauseMenu", results);
        Method change = GameCanvas.class.getDeclaredMethod("changeState", int.class);
        change.setAccessible(true);
        change.invoke(canvas, 28);
    }

    @Test
    public void h_wonCareerRaceMovesToTheNextStage() throws Exception {
        winCareerStage(0, 0);
        assertEquals(1, slot().careerStage);
        // careerTime adds the race's 61000 ms to the 0 passed in, and careerStage moves from 0 to
        // 1.
        assertEquals(61000, slot().careerTime);
        keys(BACK);
        Thread.sleep(500);
        assertNotNull("the win picture", get(canvas, "resultImage"));
        keys(BACK);
        await(16);
        // After backing out, the career screen shows the next stage, whose track comes from row 1
        // of careerStages.
        assertEquals(GameData.careerStages[1][1], slot().careerTrack());
        keys(BACK);
        await(15);
        keys(BACK);
        await(5);
    }

    @Test
    public void hb_completedCareerSubmitsItsBestTime() throws Exception {
        // The server runs only inside this test and stops in finally, so a failed assertion does
        // not leave the port bound for later tests.
        RankingServer.start(8765); // the port in src/main/resources/adc
        try {
            winCareerStage(5, 300000);
            // Winning stage 5 completes the career: 300000 plus 61000 gives a best time of 361000.
            assertEquals(361000, slot().bestTime);
            keys(BACK);
            Thread.sleep(500);
            keys(BACK);
            await(29); // the completion screen
            pick("resultMenu", 1); // Submit score
            await(21);
            // A background fetch fills rankingRows, so this polls up to 5 s. The rows come in
            // groups of four (rank, name, time, own flag), so elements 1 and 2 are the first row's
            // name and time.
            for (int i = 0; i < 50 && ((Vector) get(canvas, "rankingRows")).isEmpty(); i++) Thread.sleep(100);
            Vector rows = (Vector) get(canvas, "rankingRows");
            assertEquals(slot().name, rows.elementAt(1));
            assertEquals(new Integer(361000), rows.elementAt(2));
            assertTrue(slot().submitted);
            keys(BACK);
            await(19);
            keys(BACK);
            await(5);
        } finally {
            RankingServer.stop();
        }
    }

    @Test
    public void hc_rankingRegistersAnewOnAnUnknownTokenAndReportsNoConnection() throws Exception {
        String token = slot().token; // saved by the last visit; a restarted server no longer knows it
        assertNotNull(token);
        RankingServer.start(8765);
        try {
            pick("mainMenu", 2);
            await(19);
            pick("recordsMenu", 1); // Online ranking
            await(21);
            for (int i = 0; i < 50 && ((Vector) get(canvas, "rankingRows")).isEmpty(); i++) Thread.sleep(100);
            // The restarted server answers the saved token with 401, so the game registers anew,
            // getting a different token, and submitted reads false.
            assertNotEquals(token, slot().token);
            assertFalse(slot().submitted);
            assertEquals(slot().name, ((Vector) get(canvas, "rankingRows")).elementAt(1));
            keys(BACK);
            await(19);
        } finally {
            RankingServer.stop();
        }
        // With the server stopped, the fetch must fail: once loaderThread ends, fetched stays
        // false and no rows appear.
        pick("recordsMenu", 1);
        await(21);
        for (int i = 0; i < 50 && get(GameCanvas.class, "loaderThread") != null; i++) Thread.sleep(100);
        assertFalse((Boolean) get(canvas, "fetched"));
        assertTrue(((Vector) get(canvas, "rankingRows")).isEmpty());
        keys(BACK);
        await(19);
        keys(BACK);
        await(5);
    }

    @Test
    public void i_exitAsksThenQuits() throws Exception {
        pick("mainMenu", 5);
        await(14);
        assertTrue(App.active);
        pick("confirmMenu", 0);
        // Confirming exit must set App.active to false within 5 s; this test sorts last by name,
        // because the MIDlet does not come back afterwards.
        for (int i = 0; i < 50 && App.active; i++) Thread.sleep(100);
        assertFalse(App.active);
    }
}
