/*
 * Runs the MOVES scenario on MySQL storage with table ectest, whose rows the SQL here finds in
 * ectest_log, then plants a row 31 days old and starts the plug-in again so the purge should
 * remove it.
 */
package com.zennotor.enderchest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The jobs on MySQL storage, against the MariaDB server that .ci/run starts on localhost with the
 * database and user below. Fails when that server can't be reached.
 */
class MySqlStorageTest extends StandInServerTest {

    private static final String CONFIG = """
            storage:
              type: mysql
              host: localhost
              port: 3306
              database: enderchest
              user: enderchest
              password: enderchest
              table: ectest
            """;

    private static Connection connect() throws Exception {
        return DriverManager.getConnection("jdbc:mysql://localhost:3306/enderchest", "enderchest", "enderchest");
    }

    @Test
    void movesClearLogAndPurgeRunOnTheLogTable() throws Exception {
        try (Connection conn = connect()) {
            // A fresh table makes the final count depend on this run alone.
            conn.createStatement().executeUpdate("DROP TABLE IF EXISTS ectest_log");
        }
        String out = run(CONFIG, concat(MOVES, "/enderchest clear Owner 1", "/enderchest log Owner"));
        assertTrue(out.endsWith("""
                [CONSOLE] Owner's log, page 1, 4 entries:
                [CONSOLE] CONSOLE CLEAR (page 1)
                [CONSOLE] Visitor PUT 1 Dirt (page 1)
                [CONSOLE] Visitor TAKE 6 Stone (page 1)
                [CONSOLE] Owner PUT 10 Stone (page 1)
                """), out);

        // Only the columns written here are filled; the row is stamped 31 days back.
        try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement("INSERT INTO ectest_log"
                + " (owner, page, action, amount, created) VALUES (?, 1, 'PUT', 1, ?)")) {
            ps.setString(1, OWNER.toString());
            ps.setLong(2, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31));
            ps.executeUpdate();
        }
        // No config is passed, but config.yml from the first run is still in the shared temp
        // folder, so this start uses MySQL again.
        run(null);
        try (Connection conn = connect();
             ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM ectest_log")) {
            rs.next();
            // Three moves plus the clear make four; the planted row has been purged.
            assertEquals(4, rs.getInt(1));
        }
    }
}
