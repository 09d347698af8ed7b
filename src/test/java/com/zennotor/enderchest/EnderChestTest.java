package com.zennotor.enderchest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The jobs, run as the stand-in server joins the plug-in: console lines in, messages and log files out. */
class EnderChestTest extends StandInServerTest {

    @Test
    void startSavesConfigAndStopWritesTheMovesStillQueued() throws Exception {
        // Without a config the default config.yml is copied from the resources, and the file after
        // stop holds the three moves of MOVES.
        run(null, MOVES);
        assertTrue(new File(root, "plugins/EnderChest/config.yml").isFile());
        assertEquals(MOVES_LOGGED, logged());
    }

    @Test
    void viewersShareAPageAndEachChangeGoesToWhoClickedLastBeforeIt() throws Exception {
        // The second open finds the holder made by the first, so both viewers see one inventory
        // and one tracker.
        run(null, "join Owner", "join Visitor", "Owner /enderchest", "Visitor /enderchest Owner",
                "Owner put 0 STONE 10", "Visitor take 0 3", "Visitor close", "Owner close");
        // Visitor, leaving first, writes only their own change; Owner, the last, writes the rest.
        assertEquals("[Visitor TAKE 3 Stone 1, Owner PUT 10 Stone 1]", logged());
    }

    @Test
    void movesThatCancelOutWithinAnOpeningWriteNothing() throws Exception {
        // Visitor takes 2 and puts 2 back in one opening, so slot 0 ends as it began and only the
        // three entries of MOVES are written.
        run(null, concat(MOVES, "Visitor /enderchest Owner", "Visitor take 0 2", "Visitor put 0 STONE 2",
                "Visitor close"));
        assertEquals(MOVES_LOGGED, logged());
    }

    @Test
    void ownMovesAreLeftOutWhenLogOwnChestIsOff() throws Exception {
        // Owner's put of 10 stone into their own chest is dropped; Visitor's two moves stay.
        run("logging:\n  log-own-chest: false\n", MOVES);
        assertEquals("[Visitor TAKE 6 Stone 1, Visitor PUT 1 Dirt 1]", logged());
    }

    @Test
    void nothingIsLoggedWhenLoggingIsOff() throws Exception {
        run("logging:\n  enabled: false\n", MOVES);
        assertEquals("[]", logged());
    }

    @Test
    void aDisplayNameWinsOverTheMaterialName() throws Exception {
        // The named sword is logged as Blade; the unnamed one falls back to Diamond Sword, made
        // from DIAMOND_SWORD.
        run(null, "join Owner", "Owner /enderchest", "Owner put 0 DIAMOND_SWORD 1 Blade", "Owner put 1 DIAMOND_SWORD 1",
                "Owner close");
        assertEquals("[Owner PUT 1 Blade 1, Owner PUT 1 Diamond Sword 1]", logged());
    }

    @Test
    void aBadPageOrTheConsoleOpeningAChestGetsTheUsage() throws Exception {
        // Page 0 and page x each send Owner the usage; the console gets it for opening and for log
        // without a player. The last line fails since Owner has nothing open.
        String out = run(null, "join Owner", "Owner /enderchest Owner 0", "Owner /enderchest Owner x", "/enderchest",
                "/enderchest log", "Owner put 0 STONE 1");
        assertEquals(2, out.split("\\[Owner] Usage").length - 1);
        assertEquals(2, out.split("\\[CONSOLE] Usage").length - 1);
        assertTrue(out.contains("Owner has no inventory open"));
    }

    @Test
    void clearEmptiesPagesAndIsLoggedWithoutCreditingTheItemsToAnyone() throws Exception {
        // After page 1 is cleared, Visitor adds 2 dirt and then every page is cleared; the log
        // lists six entries newest first, the clear of every page shown as page 0.
        String out = run(null, concat(MOVES, "/enderchest clear Owner 1", "Visitor /enderchest Owner",
                "Visitor put 0 DIRT 2", "Visitor close", "/enderchest clear Owner", "/enderchest log Owner"));
        assertTrue(out.endsWith("""
                [CONSOLE] Owner's log, page 1, 6 entries:
                [CONSOLE] CONSOLE CLEAR (page 0)
                [CONSOLE] Visitor PUT 2 Dirt (page 1)
                [CONSOLE] CONSOLE CLEAR (page 1)
                [CONSOLE] Visitor PUT 1 Dirt (page 1)
                [CONSOLE] Visitor TAKE 6 Stone (page 1)
                [CONSOLE] Owner PUT 10 Stone (page 1)
                """), out);
    }

    @Test
    void logPagesSkipBrokenLinesAndThePurgeDropsExpiredEntries() throws Exception {
        // Owner's file has a broken first line and 12 entries, P0 to P11 with rising times; at 10
        // a page, page 2 holds the two oldest, P1 then P0, and page 3 is empty.
        long now = System.currentTimeMillis();
        // 31 days back, older than the purge keeps: other is left with its fresh entry only, and
        // gone's file, with nothing left, is deleted.
        long expired = now - TimeUnit.DAYS.toMillis(31);
        UUID other = UUID.randomUUID();
        UUID gone = UUID.randomUUID();
        List<String> lines = new ArrayList<>(List.of("{broken"));
        for (int i = 0; i < 12; i++) {
            lines.add(entry(OWNER, now - 12 + i, "P" + i));
        }
        logFile(OWNER).getParentFile().mkdirs();
        Files.write(logFile(OWNER).toPath(), lines);
        Files.write(logFile(other).toPath(), List.of(entry(other, expired, "Old"), entry(other, now, "New")));
        Files.write(logFile(gone).toPath(), List.of(entry(gone, expired, "Old")));

        String out = run(null, "/enderchest log Owner 2", "/enderchest log Owner 3");
        assertEquals("""
                [CONSOLE] Owner's log, page 2, 12 entries:
                [CONSOLE] P1 PUT 1 Stone (page 1)
                [CONSOLE] P0 PUT 1 Stone (page 1)
                [CONSOLE] No entries on page 3 of Owner's log.
                """, out);
        assertEquals(List.of(entry(other, now, "New")), Files.readAllLines(logFile(other).toPath()));
        assertFalse(logFile(gone).exists());
    }

    private static String entry(UUID owner, long time, String actor) {
        // One PUT of a single stone in the owner's chest, with actor as the actor's name, written
        // as one JSON line.
        return new Gson().toJson(new ChestLogger.Entry(time, owner, 1, owner, actor,
                ChestLogger.Action.PUT, 1, "STONE", "Stone"));
    }
}
