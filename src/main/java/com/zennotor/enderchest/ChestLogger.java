/*
 * Records item movements in a player's chest pages by comparing content snapshots, and stores and
 * reads the results either as JSON lines in per-owner files or in a MySQL table. onInteract,
 * onLeave and clear update the Tracker held by each EnderChestHolder, crediting each difference to
 * the previous actor in its pending map. onLeave then turns pending changes into Entry records.
 * Storage setup, writes, purges and queries all run as tasks on one daemon thread, in submission
 * order. Nothing is logged until reload has run, since enabled starts false and mysql and logTable
 * are set only there.
 */
package com.zennotor.enderchest;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Records who moves items in and out of a player's chest.
 *
 * The difference is measured by comparing snapshots of the chest's contents
 * taken whenever someone interacts with it or leaves it. Each difference is
 * credited to the player who interacted with the chest last before it.
 *
 * Entries are written and queries are read on a single background thread -
 * the server thread is never blocked.
 */
final class ChestLogger {

    /** What happened to an item. */
    enum Action { PUT, TAKE, CLEAR }

    /**
     * One entry. Each close produces at most one entry per actor and item, the
     * quantity already netted out - that keeps the data small.
     */
    record Entry(long time, UUID owner, int page, UUID actor, String actorName,
                 Action action, int amount, String material, String itemName) {}

    /** Result of a query: the found entries plus how many matched in total. */
    record Result(List<Entry> entries, int total) {}

    /** Running observation for one open inventory. */
    static final class Tracker {
        /**
         * Cloned contents at the last observation; null until the first attribute call, and
         * onLeave returns early while it is null.
         */
        private ItemStack[] snapshot;
        /**
         * Player credited with the changes found by the next attribute call.
         */
        private UUID lastActor;
        private final Map<UUID, String> actorNames = new HashMap<>();
        /**
         * Net unwritten changes per actor; insertion order is kept, so the last viewer's flush
         * writes actors in the order they first changed something.
         */
        private final Map<UUID, List<Counted>> pending = new LinkedHashMap<>();
    }

    /** An item with its change in the current session. */
    private static final class Counted {
        private final ItemStack proto;
        /**
         * Signed net count: positive means put in, negative taken out. proto always has amount 1
         * and only serves as the item identity for isSimilar.
         */
        private int amount;

        private Counted(ItemStack proto, int amount) {
            this.proto = proto;
            this.amount = amount;
        }
    }

    private final EnderChest plugin;
    private final Gson gson = new Gson();
    private final File folder;

    /**
     * A single thread runs tasks in submission order, so table or folder creation from reload runs
     * before any later write; daemon so it cannot keep the JVM alive.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "EnderChest-Log");
        t.setDaemon(true);
        return t;
    });

    /**
     * volatile because reload sets these on the calling thread while queued tasks read them on the
     * log thread.
     */
    private volatile boolean enabled;
    private volatile boolean logOwner;
    private volatile int retentionDays;
    private volatile boolean mysql;
    private volatile String logTable;

    ChestLogger(EnderChest plugin) {
        this.plugin = plugin;
        this.folder = new File(plugin.getDataFolder(), "logs");
    }

    /** Reads the config and prepares the storage. */
    void reload() {
        // Defaults: logging on, the owner's own changes logged, 30 days retention.
        enabled = plugin.getConfig().getBoolean("logging.enabled", true);
        logOwner = plugin.getConfig().getBoolean("logging.log-own-chest", true);
        retentionDays = plugin.getConfig().getInt("logging.retention-days", 30);
        mysql = "mysql".equalsIgnoreCase(plugin.getStorageTypeName());
        logTable = plugin.getTableName() + "_log";

        // When disabled, no storage is prepared and no purge runs.
        if (!enabled) {
            return;
        }
        // Setup and purge share one task, so the purge only runs once the table or folder exists.
        submit(() -> {
            if (mysql) {
                createTable();
            } else if (!folder.exists()) {
                folder.mkdirs();
            }
            purgeExpired();
        });
    }

    /** Whether logging is switched on at all. */
    boolean isEnabled() {
        return enabled;
    }

    /** Waits briefly for the last entries. Call only when disabling. */
    void shutdown() {
        writer.shutdown();
        try {
            // Queued tasks still run after shutdown(); anything not done within five seconds is
            // not waited for.
            if (!writer.awaitTermination(5, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("[Log] Not every log entry could be written before shutdown.");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Observes an inventory in which a player just clicked. Changes since the
     * last snapshot go to the previous actor, then this player becomes the
     * current actor.
     */
    void onInteract(Player actor, Inventory inv) {
        EnderChestHolder holder = holderOf(inv);
        if (!enabled || holder == null) {
            return;
        }
        Tracker tracker = holder.getLogTracker();
        synchronized (tracker) {
            // Changes since the previous snapshot go to the previous actor first; only changes
            // found from the next call on are credited to this player.
            attribute(tracker, inv.getContents());
            tracker.lastActor = actor.getUniqueId();
            tracker.actorNames.put(actor.getUniqueId(), actor.getName());
        }
    }

    /**
     * Someone just stopped looking at the inventory. This player's pending
     * changes are written; the last viewer writes everything that is still
     * pending.
     */
    void onLeave(Player actor, Inventory inv) {
        EnderChestHolder holder = holderOf(inv);
        if (!enabled || holder == null) {
            return;
        }

        Tracker tracker = holder.getLogTracker();
        List<Entry> entries = new ArrayList<>();
        synchronized (tracker) {
            // No observation was ever made for this chest, so there is nothing to compare or
            // flush.
            if (tracker.snapshot == null) {
                return;
            }
            attribute(tracker, inv.getContents());

            // One viewer or fewer counts as the last viewer: then every actor's pending changes
            // are flushed, otherwise only this player's.
            boolean lastViewer = inv.getViewers().size() <= 1;
            List<UUID> actors = lastViewer
                    ? new ArrayList<>(tracker.pending.keySet())
                    : List.of(actor.getUniqueId());

            long now = System.currentTimeMillis();
            for (UUID actorId : actors) {
                // remove drops the pending list, so each change is written at most once; actors
                // with nothing pending are skipped.
                List<Counted> changes = tracker.pending.remove(actorId);
                if (changes == null) {
                    continue;
                }
                // With log-own-chest off, the owner's changes are still removed from pending but
                // never written.
                if (!logOwner && actorId.equals(holder.getOwnerId())) {
                    continue;
                }
                String name = tracker.actorNames.getOrDefault(actorId, "Unknown");
                for (Counted c : changes) {
                    // An item put in and later taken back nets to zero across the session and
                    // leaves no entry, e.g. +5 then -5.
                    if (c.amount == 0) {
                        continue;
                    }
                    // Example: 10 stone in the snapshot and 3 now gives amount -7, logged as TAKE
                    // with amount 7 and material STONE.
                    entries.add(new Entry(now, holder.getOwnerId(), holder.getPage(),
                            actorId, name,
                            c.amount > 0 ? Action.PUT : Action.TAKE,
                            Math.abs(c.amount), c.proto.getType().name(), describe(c.proto)));
                }
            }
        }
        // Written outside the lock; an empty list queues nothing.
        write(entries);
    }

    /** Logs that a chest was emptied. */
    void logClear(UUID owner, Integer page, UUID actor, String actorName) {
        if (!enabled) {
            return;
        }
        // A null page is stored as 0; CLEAR entries carry amount 0 and empty material and item
        // name.
        write(List.of(new Entry(System.currentTimeMillis(), owner,
                page == null ? 0 : page, actor, actorName, Action.CLEAR, 0, "", "")));
    }

    /**
     * Empties a page. Changes up to now still go to the last actor; the emptied items go to nobody,
     * since logClear records the clear.
     */
    void clear(EnderChestHolder holder) {
        Tracker tracker = holder.getLogTracker();
        synchronized (tracker) {
            // Credits changes up to now, then swaps in an empty snapshot of the same size so the
            // removed items do not appear as a TAKE at the next comparison.
            if (tracker.snapshot != null) {
                attribute(tracker, holder.getInventory().getContents());
                tracker.snapshot = new ItemStack[tracker.snapshot.length];
            }
            // Clearing inside the lock sets the empty snapshot and the empty contents together.
            holder.getInventory().clear();
        }
    }

    /**
     * Works off the difference between the last snapshot and the current
     * state and credits it to the current actor.
     */
    private void attribute(Tracker tracker, ItemStack[] current) {
        // Without a snapshot or an actor nothing is credited, but the snapshot below is still
        // taken as the baseline for later calls.
        if (tracker.snapshot != null && tracker.lastActor != null) {
            List<Counted> diff = new ArrayList<>();
            // Old contents count negative and current positive, summed per similar item regardless
            // of slot, so moving a stack between slots nets to zero. Example: old 64 dirt, new 32
            // plus 16 dirt gives -64 + 48 = -16.
            addAll(diff, tracker.snapshot, -1);
            addAll(diff, current, +1);
            diff.removeIf(c -> c.amount == 0);

            if (!diff.isEmpty()) {
                List<Counted> session = tracker.pending.computeIfAbsent(
                        tracker.lastActor, k -> new ArrayList<>());
                for (Counted c : diff) {
                    add(session, c.proto, c.amount);
                }
            }
        }
        // Cloned so later changes to the live stacks cannot alter the baseline.
        tracker.snapshot = copy(current);
    }

    private static void addAll(List<Counted> target, ItemStack[] items, int sign) {
        for (ItemStack item : items) {
            // Empty slots, air and stacks with no positive amount add nothing.
            if (item == null || item.getType() == Material.AIR || item.getAmount() <= 0) {
                continue;
            }
            add(target, item, sign * item.getAmount());
        }
    }

    private static void add(List<Counted> target, ItemStack item, int amount) {
        for (Counted c : target) {
            // isSimilar compares everything but the amount, so stacks that differ in name or other
            // meta are counted as separate items.
            if (c.proto.isSimilar(item)) {
                c.amount += amount;
                return;
            }
        }
        // The first stack seen becomes the prototype, cloned with amount 1 so later changes to the
        // source stack do not affect it.
        ItemStack proto = item.clone();
        proto.setAmount(1);
        target.add(new Counted(proto, amount));
    }

    private static ItemStack[] copy(ItemStack[] items) {
        ItemStack[] out = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) {
            out[i] = items[i] == null ? null : items[i].clone();
        }
        return out;
    }

    private static EnderChestHolder holderOf(Inventory inv) {
        if (inv == null) {
            return null;
        }
        // Any holder other than an EnderChestHolder, or none, yields null and the inventory is not
        // tracked.
        return inv.getHolder() instanceof EnderChestHolder holder ? holder : null;
    }

    /** The item's custom name, or its material prettified. */
    static String describe(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        // A custom name is flattened to plain text, dropping colours and formatting.
        if (meta != null && meta.hasDisplayName() && meta.displayName() != null) {
            return PlainTextComponentSerializer.plainText().serialize(meta.displayName());
        }
        return prettyMaterial(item.getType().name());
    }

    static String prettyMaterial(String material) {
        if (material == null || material.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Example: DIAMOND_SWORD becomes Diamond Sword; empty parts from doubled underscores are
        // skipped.
        for (String part : material.toLowerCase(Locale.ROOT).split("_")) {
            if (part.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return sb.toString();
    }

    //
    // Storage
    //

    private void write(List<Entry> entries) {
        if (entries.isEmpty()) {
            return;
        }
        submit(() -> {
            // mysql is read when the task runs, not when it is submitted.
            if (mysql) {
                writeMySql(entries);
            } else {
                writeFiles(entries);
            }
        });
    }

    /**
     * Loads one page of a player's log. Newest entries first. The callback
     * runs on the logger thread - anything Bukkit must be scheduled to the
     * server thread.
     */
    void query(UUID owner, int offset, int limit, Consumer<Result> callback) {
        submit(() -> {
            Result result;
            try {
                // A failed read still reaches the callback, with an empty result and total 0.
                result = mysql ? queryMySql(owner, offset, limit) : queryFile(owner, offset, limit);
            } catch (Exception e) {
                plugin.getLogger().warning("[Log] Could not read the log of " + owner + ": " + e.getMessage());
                result = new Result(List.of(), 0);
            }
            callback.accept(result);
        });
    }

    private void submit(Runnable task) {
        try {
            // Exceptions are caught inside the task and logged with their message only.
            writer.execute(() -> {
                try {
                    task.run();
                } catch (Exception e) {
                    plugin.getLogger().warning("[Log] " + e.getMessage());
                }
            });
        } catch (RejectedExecutionException ignored) {
            // Already shut down - the task is dropped.
        }
    }

    /** Oldest timestamp that is still shown. Older entries count as expired. */
    private long cutoff() {
        // Retention of zero or less gives cutoff 0, which keeps every entry and skips purging.
        // Example: 30 days gives now minus 2,592,000,000 ms.
        return retentionDays <= 0 ? 0 : System.currentTimeMillis() - TimeUnit.DAYS.toMillis(retentionDays);
    }

    private File fileFor(UUID owner) {
        // One file per owner, named after the owner's UUID.
        return new File(folder, owner + ".log");
    }

    private void writeFiles(List<Entry> entries) {
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // Grouping by owner lets each file be opened once per batch.
        Map<UUID, List<Entry>> byOwner = new LinkedHashMap<>();
        for (Entry e : entries) {
            byOwner.computeIfAbsent(e.owner(), k -> new ArrayList<>()).add(e);
        }
        for (Map.Entry<UUID, List<Entry>> group : byOwner.entrySet()) {
            // CREATE and APPEND add one JSON object per line at the end; if one file fails, it is
            // logged and the other owners are still written.
            try (BufferedWriter out = Files.newBufferedWriter(fileFor(group.getKey()).toPath(),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                for (Entry e : group.getValue()) {
                    out.write(gson.toJson(e));
                    out.newLine();
                }
            } catch (IOException ex) {
                plugin.getLogger().warning("[Log] Could not write "
                        + fileFor(group.getKey()).getName() + ": " + ex.getMessage());
            }
        }
    }

    private List<Entry> readFile(File file) throws IOException {
        List<Entry> entries = new ArrayList<>();
        if (!file.exists()) {
            return entries;
        }
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.isBlank()) {
                continue;
            }
            try {
                Entry e = gson.fromJson(line, Entry.class);
                // Lines that parse to null or lack an action are skipped.
                if (e != null && e.action() != null) {
                    entries.add(e);
                }
            } catch (JsonSyntaxException ignored) {
                // A broken line is skipped instead of failing the whole log.
            }
        }
        return entries;
    }

    private Result queryFile(UUID owner, int offset, int limit) throws IOException {
        long cutoff = cutoff();
        List<Entry> all = readFile(fileFor(owner));
        // Lines are in write order, so reversing puts the newest first; total counts only
        // unexpired entries.
        all.removeIf(e -> e.time() < cutoff);
        Collections.reverse(all); // newest first
        // Offsets past the end give an empty page. Example: 25 entries, offset 20, limit 10 gives
        // from 20 and to 25, so five entries.
        int from = Math.min(offset, all.size());
        int to = Math.min(from + limit, all.size());
        return new Result(new ArrayList<>(all.subList(from, to)), all.size());
    }

    /** Removes expired entries so the files do not grow forever. */
    private void purgeExpired() {
        long cutoff = cutoff();
        // No retention limit, so nothing is deleted.
        if (cutoff <= 0) {
            return;
        }
        if (mysql) {
            try (Connection conn = plugin.getSQLConnection();
                 PreparedStatement ps = conn.prepareStatement("DELETE FROM " + logTable + " WHERE created < ?")) {
                ps.setLong(1, cutoff);
                ps.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().warning("[Log] Could not remove old log entries: " + e.getMessage());
            }
            return;
        }
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".log"));
        if (files == null) {
            return;
        }
        for (File file : files) {
            try {
                List<Entry> entries = readFile(file);
                int before = entries.size();
                entries.removeIf(e -> e.time() < cutoff);
                // Files with nothing expired are not rewritten.
                if (entries.size() == before) {
                    continue;
                }
                if (entries.isEmpty()) {
                    Files.deleteIfExists(file.toPath());
                } else {
                    List<String> lines = new ArrayList<>(entries.size());
                    for (Entry e : entries) {
                        lines.add(gson.toJson(e));
                    }
                    // Writing to a temporary file and then moving it over the log means a failed
                    // write leaves the old file intact.
                    File tmp = new File(folder, file.getName() + ".tmp");
                    Files.write(tmp.toPath(), lines, StandardCharsets.UTF_8);
                    Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException e) {
                plugin.getLogger().warning("[Log] Could not clean up " + file.getName() + ": " + e.getMessage());
            }
        }
    }

    private void createTable() {
        try (Connection conn = plugin.getSQLConnection(); Statement stmt = conn.createStatement()) {
            // The index on owner and created matches the per-owner, time-filtered count and page
            // queries.
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS " + logTable + " ("
                    + "id BIGINT AUTO_INCREMENT PRIMARY KEY, "
                    + "owner VARCHAR(36) NOT NULL, "
                    + "page INT NOT NULL, "
                    + "actor VARCHAR(36), "
                    + "actor_name VARCHAR(32), "
                    + "action VARCHAR(8) NOT NULL, "
                    + "amount INT NOT NULL, "
                    + "material VARCHAR(64), "
                    + "item_name VARCHAR(128), "
                    + "created BIGINT NOT NULL, "
                    + "INDEX idx_owner_created (owner, created)"
                    + ")");
        } catch (SQLException e) {
            plugin.getLogger().warning("[Log] Could not create the log table: " + e.getMessage());
        }
    }

    private void writeMySql(List<Entry> entries) {
        try (Connection conn = plugin.getSQLConnection();
             PreparedStatement ps = conn.prepareStatement("INSERT INTO " + logTable
                     + " (owner, page, actor, actor_name, action, amount, material, item_name, created)"
                     + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            for (Entry e : entries) {
                // UUIDs are stored as strings; text values are cut to the column widths declared
                // in createTable.
                ps.setString(1, e.owner().toString());
                ps.setInt(2, e.page());
                ps.setString(3, e.actor() == null ? null : e.actor().toString());
                ps.setString(4, truncate(e.actorName(), 32));
                ps.setString(5, e.action().name());
                ps.setInt(6, e.amount());
                ps.setString(7, truncate(e.material(), 64));
                ps.setString(8, truncate(e.itemName(), 128));
                ps.setLong(9, e.time());
                ps.addBatch();
            }
            // All entries go in one batch; if it fails, the failure is logged with the number of
            // entries.
            ps.executeBatch();
        } catch (SQLException ex) {
            plugin.getLogger().warning("[Log] Could not write " + entries.size() + " log entries: "
                    + ex.getMessage());
        }
    }

    private Result queryMySql(UUID owner, int offset, int limit) throws SQLException {
        long cutoff = cutoff();
        try (Connection conn = plugin.getSQLConnection()) {
            int total = 0;
            // Counted separately so paging knows the full number of matches while only limit rows
            // are fetched.
            try (PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM " + logTable
                    + " WHERE owner=? AND created >= ?")) {
                ps.setString(1, owner.toString());
                ps.setLong(2, cutoff);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        total = rs.getInt(1);
                    }
                }
            }

            List<Entry> entries = new ArrayList<>();
            try (PreparedStatement ps = conn.prepareStatement("SELECT page, actor, actor_name, action, amount,"
                    + " material, item_name, created FROM " + logTable
                    + " WHERE owner=? AND created >= ? ORDER BY created DESC, id DESC LIMIT ? OFFSET ?")) {
                ps.setString(1, owner.toString());
                ps.setLong(2, cutoff);
                ps.setInt(3, limit);
                ps.setInt(4, offset);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        Action action;
                        try {
                            // Rows whose action name this enum does not know are skipped, so a
                            // page can hold fewer than limit entries while total still counts
                            // them.
                            action = Action.valueOf(rs.getString("action"));
                        } catch (IllegalArgumentException ignored) {
                            continue; // unknown action
                        }
                        String actor = rs.getString("actor");
                        UUID actorId = null;
                        try {
                            // A malformed actor id becomes null instead of dropping the row.
                            actorId = actor == null ? null : UUID.fromString(actor);
                        } catch (IllegalArgumentException ignored) {
                            // invalid actor id - the entry still carries the actor's name
                        }
                        entries.add(new Entry(rs.getLong("created"), owner, rs.getInt("page"),
                                actorId, rs.getString("actor_name"), action,
                                rs.getInt("amount"), rs.getString("material"), rs.getString("item_name")));
                    }
                }
            }
            return new Result(entries, total);
        }
    }

    /**
     * Null stays null. Example: a 40-character name with max 32 keeps its first 32 characters.
     */
    private static String truncate(String value, int max) {
        if (value == null) {
            return null;
        }
        return value.length() <= max ? value : value.substring(0, max);
    }
}
