/*
 * Parses /enderchest arguments into a subcommand, an owner UUID and a page, then opens a 54-slot
 * inventory, empties pages through ChestLogger, or prints one page of the owner's log. Inventories
 * exist only in the holders map, made on the first open of each owner and page, so clearing
 * reaches only pages opened since the server started.
 */
package com.zennotor.enderchest;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /enderchest [player] [page] opens a chest page; "clear" empties pages and "log" shows a page of
 * the log.
 */
final class EnderChestCommand implements CommandExecutor {

    private static final String USAGE =
            "Usage: /enderchest [player] [page] | /enderchest clear|log <player> [page] (page: 1, 2, ...)";
    private static final int SLOTS = 54;
    private static final int LOG_PAGE_SIZE = 10;
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    private final EnderChest plugin;
    private final ChestLogger chestLogger;
    /** Owner and page to holder, kept while the server runs, so every viewer of a page shares it. */
    private final Map<UUID, Map<Integer, EnderChestHolder>> holders = new HashMap<>();

    EnderChestCommand(EnderChest plugin, ChestLogger chestLogger) {
        this.plugin = plugin;
        this.chestLogger = chestLogger;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Any first word other than clear or log, such as a player name, means open: /enderchest
        // Owner 2 gives rest [Owner, 2] and page 2.
        String sub = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "";
        boolean open = !sub.equals("clear") && !sub.equals("log");
        // The player and the page follow the subcommand; opening has none.
        List<String> rest = Arrays.asList(args).subList(open ? 0 : 1, args.length);
        // 0 stands for no page given; parsePage gives -1 for a bad one, which the check below
        // turns into the usage.
        int page = rest.size() > 1 ? parsePage(rest.get(1)) : 0;
        // Usage when more than two words remain, the page is bad, the console tries to open a
        // chest, or clear or log lacks a player name.
        if (rest.size() > 2 || page < 0 || (open ? !(sender instanceof Player) : rest.isEmpty())) {
            sender.sendMessage(USAGE);
            return true;
        }
        // The name is not checked: getOfflinePlayer gives a UUID for any name, so a mistyped name
        // just gets its own empty chest.
        UUID owner = rest.isEmpty()
                ? ((Player) sender).getUniqueId()
                : Bukkit.getOfflinePlayer(rest.get(0)).getUniqueId();
        // Open and log treat an absent page as 1; clear keeps 0, which means every page.
        if (open) {
            ((Player) sender).openInventory(holder(owner, Math.max(page, 1)).getInventory());
        } else if (sub.equals("clear")) {
            clear(sender, owner, rest.get(0), page);
        } else {
            showLog(sender, owner, rest.get(0), Math.max(page, 1));
        }
        return true;
    }

    /** The page, or -1 when it is not a whole number from 1. */
    private static int parsePage(String arg) {
        try {
            int page = Integer.parseInt(arg);
            return page >= 1 ? page : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private EnderChestHolder holder(UUID owner, int page) {
        // The holder is made first and then given its inventory, because createInventory takes the
        // holder as owner; the nested computeIfAbsent keeps one holder per owner and page.
        return holders.computeIfAbsent(owner, k -> new HashMap<>()).computeIfAbsent(page, k -> {
            EnderChestHolder holder = new EnderChestHolder(owner, page);
            holder.setInventory(Bukkit.createInventory(holder, SLOTS));
            return holder;
        });
    }

    /** Page 0 clears every page. */
    private void clear(CommandSender sender, UUID owner, String name, int page) {
        // An owner with no opened page gives an empty map, so nothing is emptied, but the clear is
        // still logged below.
        for (EnderChestHolder holder : holders.getOrDefault(owner, Map.of()).values()) {
            if (page == 0 || holder.getPage() == page) {
                chestLogger.clear(holder);
            }
        }
        // A null page stands for every page, and a console sender has no UUID, so only its name
        // identifies it.
        chestLogger.logClear(owner, page == 0 ? null : page,
                sender instanceof Player player ? player.getUniqueId() : null, sender.getName());
        sender.sendMessage("Cleared " + (page == 0 ? "every page" : "page " + page) + " of " + name + "'s chest.");
    }

    private void showLog(CommandSender sender, UUID owner, String name, int page) {
        // Page 2 asks for 10 entries from offset 10, the 11th to the 20th.
        chestLogger.query(owner, (page - 1) * LOG_PAGE_SIZE, LOG_PAGE_SIZE, result ->
                // The callback runs on the logger thread; messages go out from the server thread.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (result.entries().isEmpty()) {
                        sender.sendMessage("No entries on page " + page + " of " + name + "'s log.");
                        return;
                    }
                    sender.sendMessage(name + "'s log, page " + page + ", " + result.total() + " entries:");
                    for (ChestLogger.Entry e : result.entries()) {
                        // CLEAR lines carry no amount or item, as in CONSOLE CLEAR (page 1);
                        // others read like Visitor PUT 1 Dirt (page 1), behind a time in the
                        // server's zone.
                        sender.sendMessage(TIME.format(Instant.ofEpochMilli(e.time())) + " " + e.actorName() + " "
                                + e.action() + (e.action() == ChestLogger.Action.CLEAR ? "" : " " + e.amount() + " "
                                + e.itemName()) + " (page " + e.page() + ")");
                    }
                }));
    }
}
