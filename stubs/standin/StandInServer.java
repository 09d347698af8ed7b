// Stand-in for the Paper server: loads the plug-in of plugin.yml, reads console lines, delivers
// events and commands, and runs scheduled tasks on its main thread; its players and inventories.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager, BukkitScheduler {
    private final PrintStream out;
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Map<String, StandInPlayer> players = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final JavaPlugin plugin;
    private boolean stopped;

    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            out.println("[CONSOLE] " + message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    /** Enables the plug-in with its data folder in root/plugins. */
    public StandInServer(File root, PrintStream out) throws ReflectiveOperationException {
        this.out = out;
        Bukkit.setServer(this);
        Map<String, Object> description = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getConstructor().newInstance();
        plugin.init(new File(root, "plugins/" + description.get("name")),
                ((Map<String, ?>) description.get("commands")).keySet());
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out);
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
                    String read = line;
                    server.tasks.add(() -> server.line(read));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            server.tasks.add(() -> server.line("stop"));
        });
        console.start();
        while (!server.stopped) {
            server.tasks.take().run();
        }
    }

    /** Handles one console line. */
    public void line(String line) {
        String[] words = line.trim().split(" +");
        try {
            if (words[0].equals("stop")) {
                plugin.onDisable();
                stopped = true;
                // Tasks scheduled before the end still run.
                for (Runnable task; (task = tasks.poll()) != null; ) {
                    task.run();
                }
            } else if (words[0].equals("join")) {
                players.put(words[1], new StandInPlayer(words[1], out));
            } else if (words[0].startsWith("/")) {
                command(console, words);
            } else {
                StandInPlayer player = players.get(words[0]);
                if (player == null) {
                    throw new IllegalArgumentException(words[0] + " has not joined");
                }
                String[] rest = Arrays.copyOfRange(words, 1, words.length);
                if (rest[0].startsWith("/")) {
                    command(player, rest);
                } else if (rest[0].equals("close")) {
                    player.closeInventory();
                } else {
                    click(player, rest);
                }
            }
        } catch (RuntimeException e) {
            out.println("Not done (" + e.getMessage() + "); lines: see README.md");
        }
    }

    private void command(CommandSender sender, String[] words) {
        String label = words[0].substring(1);
        PluginCommand command = plugin.getCommand(label);
        if (command == null) {
            throw new IllegalArgumentException("unknown command " + label);
        }
        command.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
    }

    /** A put or take in the open inventory: the click event goes out first, then the slot changes. */
    private void click(StandInPlayer player, String[] words) {
        Inventory inventory = player.open;
        if (inventory == null) {
            throw new IllegalStateException(player.getName() + " has no inventory open");
        }
        int slot = Integer.parseInt(words[1]);
        ItemStack item = inventory.getItem(slot);
        ItemStack result;
        if (words[0].equals("put")) {
            result = new ItemStack(Material.valueOf(words[2]), Integer.parseInt(words[3]));
            if (words.length > 4) {
                ItemMeta meta = result.getItemMeta();
                meta.displayName(Component.text(String.join(" ", Arrays.copyOfRange(words, 4, words.length))));
                result.setItemMeta(meta);
            }
            if (item != null && !item.isSimilar(result)) {
                throw new IllegalStateException("slot " + slot + " holds another item");
            }
            result.setAmount(result.getAmount() + (item == null ? 0 : item.getAmount()));
        } else if (words[0].equals("take") && item != null) {
            result = item.clone();
            result.setAmount(item.getAmount() - Integer.parseInt(words[2]));
        } else {
            throw new IllegalArgumentException("cannot " + words[0] + " at slot " + slot);
        }
        // The click event cannot be cancelled, so the slot always changes after it; on Paper a
        // cancelled click leaves the slot unchanged.
        callEvent(new InventoryClickEvent(inventory, player));
        inventory.setItem(slot, result.getAmount() > 0 ? result : null);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // The plug-in argument is ignored; Paper rejects listeners of a plug-in that is not
        // enabled.
        listeners.add(listener);
    }

    /** Calls each @EventHandler method whose parameter takes the event. */
    @Override
    public void callEvent(Event event) {
        // Handlers run in registration order with no priorities, and an exception in one is
        // wrapped and thrown to the caller, ending the console line, where Paper logs it and goes
        // on to the other handlers.
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.setAccessible(true);
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        // Queued for the main loop, or, when lines are fed through line() alone as in the tests,
        // kept for the drain at stop; Paper runs it on the next tick. The returned task never
        // reports a cancel.
        tasks.add(task);
        return () -> false;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        // Any name, joined or not, gives a player with the offline-mode UUID, as Paper does in
        // offline mode; an online-mode Paper server may look the name up instead.
        return players.getOrDefault(name, new StandInPlayer(name, out));
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size) {
        // Any size is accepted; Paper's createInventory needs a multiple of 9 from 9 to 54.
        return new StandInInventory(owner, size);
    }

    private static final class StandInPlayer implements Player {
        private final String name;
        private final PrintStream out;
        Inventory open;

        StandInPlayer(String name, PrintStream out) {
            this.name = name;
            this.out = out;
        }

        @Override
        public String getName() {
            return name;
        }

        /** The offline-mode rule: the same name gives the same UUID on every start. */
        @Override
        public UUID getUniqueId() {
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void sendMessage(String message) {
            out.println("[" + name + "] " + message);
        }

        @Override
        public InventoryView openInventory(Inventory inventory) {
            closeInventory();
            open = inventory;
            inventory.getViewers().add(this);
            return () -> inventory;
        }

        /** As on the real server, the player is still a viewer while the close event is delivered. */
        void closeInventory() {
            if (open != null) {
                Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(open, this));
                open.getViewers().remove(this);
                open = null;
            }
        }
    }

    private static final class StandInInventory implements Inventory {
        private final InventoryHolder holder;
        private final ItemStack[] items;
        private final List<HumanEntity> viewers = new ArrayList<>();

        StandInInventory(InventoryHolder holder, int size) {
            this.holder = holder;
            this.items = new ItemStack[size];
        }

        @Override
        public InventoryHolder getHolder() {
            return holder;
        }

        @Override
        public ItemStack[] getContents() {
            return items.clone();
        }

        @Override
        public List<HumanEntity> getViewers() {
            return viewers;
        }

        @Override
        public ItemStack getItem(int index) {
            return items[index];
        }

        @Override
        public void setItem(int index, ItemStack item) {
            items[index] = item;
        }

        @Override
        public void clear() {
            Arrays.fill(items, null);
        }
    }
}
