import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * The online ranking through the game's own RaceStatsClient, against the stand-in server
 * (stubs/ranking) on the port that /adc names. MicroEmulator's Connector needs no emulator
 * context: outside the emulator it opens plain java.net HTTP connections.
 */
public class RaceStatsClientTest {
    /**
     * This must match the port in src/main/resources/adc.
     */
    private static final int PORT = 8765; // the port in src/main/resources/adc

    /**
     * Stopping after every test frees the port even when a test fails, so the next test can start
     * a new server on it.
     */
    @After
    public void stopServer() {
        RankingServer.stop();
    }

    @Test
    public void registersSubmitsAndRanksThePlayer() throws Exception {
        RankingServer.start(PORT);
        assertTrue(RaceStatsClient.load());
        assertTrue(RaceStatsClient.ready);
        // two other players, one faster and one slower
        assertNotNull(RaceStatsClient.register("ANNA"));
        RaceStatsClient.postBestRaceStats(50000);
        assertNotNull(RaceStatsClient.register("BOB"));
        RaceStatsClient.postBestRaceStats(70000);
        // GameCanvas.fetchRanking: a new profile registers, then submits its best time, then lists
        String token = RaceStatsClient.register("PLAYER");
        assertNotNull(token);
        RaceStatsClient.postBestRaceStats(60000);
        // The worse time must not replace PLAYER's 60000.
        RaceStatsClient.postBestRaceStats(65000); // worse: one best per player is kept
        Vector rows = new Vector();
        RaceStatsClient.getRaceStats(rows, 14);
        // Four values per player: place, name, time, and 1 on the registering player's own row.
        assertRows(new Object[] {0, "ANNA", 50000, 0, 1, "PLAYER", 60000, 1, 2, "BOB", 70000, 0}, rows);
        // a later visit checks the saved token; beyond the top rows the own row follows them
        assertEquals(200, RaceStatsClient.login(token));
        rows.removeAllElements();
        // With a limit of 1, only ANNA is a top row, and PLAYER's own row is appended after it.
        RaceStatsClient.getRaceStats(rows, 1);
        assertRows(new Object[] {0, "ANNA", 50000, 0, 1, "PLAYER", 60000, 1}, rows);
        // an unknown token gets 401, on which GameCanvas registers anew
        assertEquals(401, RaceStatsClient.login("unknown"));
    }

    @Test
    public void unreachableServerIsAFailure() throws Exception {
        RankingServer.start(PORT);
        assertTrue(RaceStatsClient.load());
        String token = RaceStatsClient.register("PLAYER");
        assertNotNull(token);
        // register returns null and login anything but 200 once nothing listens.
        RankingServer.stop();
        // GameCanvas shows the connection failure unless register gives a token or login gives 200
        assertNull(RaceStatsClient.register("PLAYER"));
        assertNotEquals(200, RaceStatsClient.login(token));
        Vector rows = new Vector();
        RaceStatsClient.getRaceStats(rows, 14);
        assertEquals(0, rows.size());
    }

    private static void assertRows(Object[] expected, Vector rows) {
        Object[] actual = new Object[rows.size()];
        rows.copyInto(actual);
        assertArrayEquals(expected, actual);
    }
}
