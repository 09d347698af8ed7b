/*
 * Base for the tests: run builds a new StandInServer over the @TempDir folder, feeds it console
 * lines, always ends with stop and returns the output without timestamps, while logFile and logged
 * read Owner's log straight from that folder.
 */
package com.zennotor.enderchest;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Runs console lines through the stand-in server, which enables the plug-in in a new folder. */
abstract class StandInServerTest {

    static final UUID OWNER = UUID.nameUUIDFromBytes("OfflinePlayer:Owner".getBytes(StandardCharsets.UTF_8));
    /** Owner puts 10 stone into page 1; Visitor takes 6 of them and puts 1 dirt. */
    static final String[] MOVES = {"join Owner", "join Visitor", "Owner /enderchest", "Owner put 0 STONE 10",
        "Owner close", "Visitor /enderchest Owner", "Visitor take 0 6", "Visitor put 1 DIRT 1", "Visitor close"};
    /**
     * What logged() gives for MOVES: actor, action, amount, item name and page of each line, in
     * file order.
     */
    static final String MOVES_LOGGED = "[Owner PUT 10 Stone 1, Visitor TAKE 6 Stone 1, Visitor PUT 1 Dirt 1]";

    @TempDir
    File root;

    /** Writes config.yml, if given, runs the lines and stop, and returns what was printed, times left out. */
    String run(String config, String... lines) throws Exception {
        if (config != null) {
            File file = new File(root, "plugins/EnderChest/config.yml");
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), config);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The constructor sets itself as Bukkit's server and enables a new plug-in instance, so
        // runs in one test share only the folder.
        StandInServer server = new StandInServer(root, new PrintStream(out, true));
        for (String line : lines) {
            server.line(line);
        }
        server.line("stop");
        // Strips the yyyy-MM-dd HH:mm:ss stamps that showLog prints, so expected text does not
        // depend on the clock.
        return out.toString().replaceAll("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d ", "");
    }

    static String[] concat(String[] first, String... more) {
        return Stream.concat(Stream.of(first), Stream.of(more)).toArray(String[]::new);
    }

    File logFile(UUID owner) {
        return new File(root, "plugins/EnderChest/logs/" + owner + ".log");
    }

    /** Owner's log file, an entry a line as "actor action amount item page". */
    String logged() throws Exception {
        List<String> entries = new ArrayList<>();
        // A missing file gives no entries, so the result is [].
        for (String line : logFile(OWNER).exists() ? Files.readAllLines(logFile(OWNER).toPath()) : List.<String>of()) {
            ChestLogger.Entry e = new Gson().fromJson(line, ChestLogger.Entry.class);
            entries.add(e.actorName() + " " + e.action() + " " + e.amount() + " " + e.itemName() + " " + e.page());
        }
        return entries.toString();
    }
}
