/*
 * Drives an admin inventory menu for watching plugin and server load, running a safe-location
 * search benchmark and starting or stopping chunk pre-generation. The outer manager is a Bukkit
 * listener that holds per-player state: the last benchmark summary, a running-benchmark mark and a
 * pending chat prompt. Each open creates a PerformanceMenu whose redraw switches between the main,
 * pre-gen and history views. Numeric settings are typed in chat: beginInput stores the menu and
 * field and closes the inventory, then onChat takes the typed line and hands it to applyInput on
 * the player's scheduler, which clamps the value and reopens the same menu.
 */
package eu.raldelin.justRTP.managers;

import eu.raldelin.justRTP.JustRTP;
import eu.raldelin.justapi.gui.Button;
import eu.raldelin.justapi.gui.Icon;
import eu.raldelin.justapi.gui.Menu;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * The constructor registers this instance as a listener, so each construction adds its own chat
 * and quit handlers.
 */
public class PerformanceGuiManager implements Listener {

    /**
     * Upper bound for typed pre-gen radius and inner radius values, in blocks.
     */
    private static final int MAX_RADIUS_BLOCKS = 1_000_000;
    /**
     * Upper bound for the benchmark max radius; the benchmark min is held one below it.
     */
    private static final int MAX_BENCH_BLOCKS = 10_000_000;
    private final JustRTP plugin;

    /**
     * Fields a chat prompt can set; the label is put into the prompt message as the field
     * placeholder.
     */
    private enum InputField {
        BENCH_MIN("benchmark min radius"),
        BENCH_MAX("benchmark max radius"),
        PREGEN_RADIUS("pre-gen radius"),
        PREGEN_INNER("pre-gen inner radius");

        final String label;

        InputField(String label) {
            this.label = label;
        }
    }

    /**
     * Binds a waiting chat prompt to the exact menu instance it came from, so the typed value
     * updates that menu's own settings.
     */
    private record PendingInput(PerformanceMenu menu, InputField field) {
    }

    /**
     * Last benchmark summary per player, shown as lore lines on the benchmark button; concurrent
     * because benchmark callbacks and the quit handler may write it.
     */
    private final Map<UUID, String> lastBenchmark = new ConcurrentHashMap<>();
    /**
     * Players with a benchmark in progress; add returning false is what blocks a second run for
     * the same player.
     */
    private final Set<UUID> benchmarkRunning = ConcurrentHashMap.newKeySet();
    /**
     * At most one pending prompt per player, since put replaces any earlier one; it is read from
     * the async chat thread.
     */
    private final Map<UUID, PendingInput> pendingInput = new ConcurrentHashMap<>();

    public PerformanceGuiManager(JustRTP plugin) {
        this.plugin = plugin;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Either permission is enough; every open and every state-changing click checks this again.
     */
    public boolean canManage(Player player) {
        return player.hasPermission("justrtp.command.performance") || player.hasPermission("justrtp.admin");
    }

    public void open(Player player) {
        open(player, null);
    }

    /**
     * A non-null parent makes the menu a child, which turns the bottom button into a Back arrow
     * instead of a Close barrier.
     */
    public void open(Player player, Menu parent) {
        if (!canManage(player)) {
            plugin.getLocaleManager().sendMessage(player, "command.no_permission");
            return;
        }
        PerformanceMenu menu = new PerformanceMenu(player, parent != null);
        if (parent != null) menu.openFrom(parent);
        else menu.open();
    }

    /** Drops any pending chat-input capture for the player. */
    public void clearPendingInput(UUID id) {
        pendingInput.remove(id);
    }

    /**
     * LOWEST priority runs this before other chat handlers, so a typed value is cancelled before
     * they act on it.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        // Removing before the null check makes each prompt consume exactly one chat message; later
        // messages pass through as normal chat.
        PendingInput pending = pendingInput.remove(player.getUniqueId());
        if (pending == null) return;
        // Cancelling keeps the typed value from being broadcast as a chat message.
        event.setCancelled(true);
        String input = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();
        // AsyncChatEvent is not on the player's thread, so the menu update is scheduled on the
        // player's entity scheduler; the input was already trimmed here.
        plugin.getFoliaScheduler().runAtEntity(player, () -> pending.menu().applyInput(pending.field(), input));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Drops all three per-player entries so nothing from the quitting player stays in the
        // maps.
        UUID id = event.getPlayer().getUniqueId();
        pendingInput.remove(id);
        benchmarkRunning.remove(id);
        lastBenchmark.remove(id);
    }

    /**
     * One menu per open call; its settings live only in this instance and survive a chat prompt
     * because PendingInput holds the instance.
     */
    private final class PerformanceMenu extends Menu {
        /**
         * Three rows of seven slots; with more than 21 records the rest are not shown.
         */
        private static final int[] HISTORY_SLOTS = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};

        private enum View {MAIN, PREGEN, HISTORY}

        /**
         * Current view; redraw reads it and show changes it.
         */
        private View view = View.MAIN;
        /**
         * Index into a fresh copy of Bukkit.getWorlds(), re-checked against the list size wherever
         * it is used, since worlds can load or unload between clicks.
         */
        private int worldIndex = 0;
        private PregenManager.Shape shape = PregenManager.Shape.SQUARE;
        private PregenManager.Mode mode = PregenManager.Mode.ADAPTIVE;
        /**
         * Pre-gen radii start at 3000 and 2000 blocks; applyInput keeps the inner radius below the
         * outer one.
         */
        private int radiusBlocks = 3000;
        private int innerRadiusBlocks = 2000;
        /**
         * -1 marks the benchmark band as unset; drawMain fills it from config on first draw.
         */
        private int benchMin = -1;
        private int benchMax = -1;
        private final boolean child;

        /**
         * The title uses MiniMessage gradient markup; 6 is passed as the menu size argument.
         */
        PerformanceMenu(Player viewer, boolean child) {
            super(PerformanceGuiManager.this.plugin, viewer, "<gradient:#20B2AA:#7FFFD4>JustRTP Performance</gradient>", 6);
            this.child = child;
            autoRefresh(40L);
        }

        @Override
        protected void redraw() {
            switch (view) {
                case MAIN -> drawMain();
                case PREGEN -> drawPregen();
                case HISTORY -> drawHistory();
            }
            fillEmpty();
        }

        /**
         * Every view change goes through here so the new view is drawn at once.
         */
        private void show(View next) {
            view = next;
            refresh();
        }

        private void drawMain() {
            JustRTP owner = PerformanceGuiManager.this.plugin;

            // Heap figures below are bytes divided by 1048576, giving whole MiB; used memory is
            // total minus free.
            double tps = currentTps();
            Runtime rt = Runtime.getRuntime();
            long usedMb = (rt.totalMemory() - rt.freeMemory()) / 1048576L;
            long maxMb = rt.maxMemory() / 1048576L;
            // Each manager may be null, in which case its count shows as 0 instead of failing the
            // draw.
            int cached = owner.getLocationCacheManager() != null ? owner.getLocationCacheManager().getTotalCachedLocations() : 0;
            int queue = owner.getTeleportQueueManager() != null ? owner.getTeleportQueueManager().getQueueSize() : 0;
            int processing = owner.getTeleportQueueManager() != null ? owner.getTeleportQueueManager().getProcessingCount() : 0;
            int zones = owner.getRtpZoneManager() != null ? owner.getRtpZoneManager().getAllZones().size() : 0;

            // Stat row: cache, server health, zones.
            set(2, Icon.of(Material.ENDER_PEARL).name("<aqua>RTP Cache</aqua>")
                    .lore(List.of("<gray>Cached locations: <white>" + cached,
                            "<gray>Queue size: <white>" + queue,
                            "<gray>Processing now: <white>" + processing))
                    .glow(cached > 0));
            set(4, Icon.of(Material.CLOCK).name("<gradient:#20B2AA:#7FFFD4>Server Health</gradient>")
                    .lore(List.of("<gray>TPS: " + tpsColor(tps) + String.format("%.1f", tps),
                            "<gray>Players: <white>" + Bukkit.getOnlinePlayers().size(),
                            "<gray>Memory: <white>" + usedMb + "<gray>/<white>" + maxMb + " MB")));
            set(6, Icon.of(Material.ENDER_EYE).name("<aqua>Zones and Displays</aqua>")
                    .lore(List.of("<gray>Active RTP zones: <white>" + zones)));

            // Benchmark band setup. The band is read from config defaults on first view,
            // then tuned by the player via chat prompts; nothing is persisted.
            if (benchMin < 0 || benchMax < 0) {
                // The band is read only while unset (-1). Afterwards only chat input changes it.
                benchMin = Math.max(0, owner.getConfigManager().getInt(viewer, viewer.getWorld(), "min_radius", 100));
                // The max is forced above the min: with config min 100 and max 50 the band becomes
                // 100 - 101.
                benchMax = Math.max(benchMin + 1, owner.getConfigManager().getInt(viewer, viewer.getWorld(), "max_radius", 5000));
            }
            // Shape is read straight from the plugin config for display only; the benchmark call
            // does not receive it.
            String shapeName = owner.getConfig().getString("rtp_settings.shape", "ROUND");
            set(20, Button.of(Icon.of(Material.LIGHT_BLUE_DYE)
                    .name("<aqua>Benchmark Min Radius: <white>" + benchMin)
                    .lore(List.of("<gray>The closest distance to test.",
                            "",
                            "<yellow>Click to type a value in chat")),
                    ctx -> beginInput(InputField.BENCH_MIN)));
            set(24, Button.of(Icon.of(Material.BLUE_DYE)
                    .name("<aqua>Benchmark Max Radius: <white>" + benchMax)
                    .lore(List.of("<gray>The furthest distance to test.",
                            "",
                            "<yellow>Click to type a value in chat")),
                    ctx -> beginInput(InputField.BENCH_MAX)));

            // Benchmark button.
            String bench = PerformanceGuiManager.this.lastBenchmark.get(viewer.getUniqueId());
            // Lore order: band line, blank, status or the stored summary split into lines, blank,
            // click hint.
            List<String> benchLore = new ArrayList<>();
            benchLore.add("<gray>Band: <white>" + benchMin + " - " + benchMax + " <dark_gray>| <gray>Shape: <white>" + shapeName);
            benchLore.add("");
            // A running benchmark takes precedence over showing the previous summary.
            if (PerformanceGuiManager.this.benchmarkRunning.contains(viewer.getUniqueId())) {
                benchLore.add("<yellow>Running benchmark...");
            } else if (bench != null) {
                for (String l : bench.split("\n")) benchLore.add("<gray>" + l);
            } else {
                benchLore.add("<gray>No benchmark run yet.");
            }
            benchLore.add("");
            benchLore.add("<yellow>Click <gray>to run a location-search benchmark");
            set(22, Button.of(Icon.of(Material.COMPARATOR)
                    .name("<gold>Search Benchmark</gold>")
                    .lore(benchLore)
                    .glow(true), ctx -> runBenchmark()));

            // Pre-generation overview.
            set(40, Button.of(Icon.of(Material.GRASS_BLOCK)
                    .name("<green>World Pre-Generation</green>")
                    .lore(List.of("<gray>Generate chunks ahead of time so",
                            "<gray>RTP never has to build terrain.",
                            "",
                            "<yellow>Click to open"))
                    .glow(true), ctx -> {
                // Navigation buttons re-check permission so a player who lost it mid-session gets
                // the inventory closed instead.
                if (denied()) return;
                show(View.PREGEN);
            }));

            // History shortcut.
            set(42, Button.of(Icon.of(Material.WRITABLE_BOOK)
                    .name("<aqua>Pre-Gen History</aqua>")
                    .lore(List.of("<gray>Review past pre-generation runs.",
                            "",
                            "<yellow>Click to open")), ctx -> {
                if (denied()) return;
                show(View.HISTORY);
            }));

            set(49, Button.of(Icon.of(child ? Material.ARROW : Material.BARRIER)
                    .name(child ? "<yellow>\u00ab Back" : "<red>Close"), ctx -> back()).sound("cancel"));
        }

        private void drawPregen() {
            JustRTP owner = PerformanceGuiManager.this.plugin;
            List<World> worlds = new ArrayList<>(Bukkit.getWorlds());
            // With no worlds loaded only the back button is drawn.
            if (worlds.isEmpty()) {
                set(49, backToMainButton());
                return;
            }
            // Resets the selection when the world list shrank since the last draw, e.g. index 2
            // with two worlds becomes 0.
            if (worldIndex >= worlds.size()) worldIndex = 0;
            World selected = worlds.get(worldIndex);
            // A task returned here is shown as progress only if it is still running; otherwise the
            // start button is drawn.
            PregenManager.PregenTask running = owner.getPregenManager().getTask(selected);

            // Run configuration selectors.
            set(10, Button.of(Icon.of(Material.MAP)
                    .name("<aqua>World: <white>" + selected.getName())
                    .lore(List.of("<gray>Environment: <white>" + selected.getEnvironment().name(),
                            "",
                            "<yellow>Click to cycle")), ctx -> {
                if (denied()) return;
                // Math.max(1, …) keeps the modulo from dividing by zero if no worlds exist at
                // click time.
                worldIndex = (worldIndex + 1) % Math.max(1, Bukkit.getWorlds().size());
                refresh();
            }));

            set(12, Button.of(Icon.of(Material.STRUCTURE_VOID)
                    .name("<aqua>Shape: <white>" + shape.name())
                    .lore(List.of("<gray>SQUARE fills a box, CIRCLE a disc,",
                            "<gray>RING only the outer band (skips the",
                            "<gray>inner area no one lands in).",
                            "",
                            "<yellow>Click to cycle")), ctx -> {
                if (denied()) return;
                PregenManager.Shape[] vals = PregenManager.Shape.values();
                // Cycles through every Shape value and wraps to the first after the last.
                shape = vals[(shape.ordinal() + 1) % vals.length];
                refresh();
            }));
            // The inner radius button exists only for RING; other shapes pass an inner radius of 0
            // when started.
            if (shape == PregenManager.Shape.RING) {
                set(15, Button.of(Icon.of(Material.SPYGLASS)
                        .name("<aqua>Inner Radius: <white>" + innerRadiusBlocks + " blocks")
                        .lore(List.of("<gray>Chunks closer than this are skipped.",
                                "",
                                "<yellow>Click to type a value in chat")), ctx -> beginInput(InputField.PREGEN_INNER)));
            }

            set(14, Button.of(Icon.of(Material.REDSTONE_TORCH)
                    .name("<aqua>Mode: <white>" + mode.name())
                    .lore(List.of("<gray>ADAPTIVE pauses when TPS drops,",
                            "<gray>STEADY keeps a constant rate.",
                            "",
                            "<yellow>Click to cycle")), ctx -> {
                if (denied()) return;
                // Toggles between the two modes used here.
                mode = mode == PregenManager.Mode.ADAPTIVE ? PregenManager.Mode.STEADY : PregenManager.Mode.ADAPTIVE;
                refresh();
            }));

            set(16, Button.of(Icon.of(Material.SPYGLASS)
                    .name("<aqua>Radius: <white>" + radiusBlocks + " blocks")
                    .lore(List.of("<gray>Half-extent from the world centre.",
                            "",
                            "<yellow>Click to type a value in chat")), ctx -> beginInput(InputField.PREGEN_RADIUS)));

            // Progress view: percent, completed/total, rate, ETA and pause state come from the
            // task on each refresh.
            if (running != null && running.isRunning()) {
                long eta = running.getEtaSeconds();
                set(31, Icon.of(Material.CLOCK)
                        .name("<green>Generating " + running.getWorld().getName() + "</green>")
                        .lore(List.of("<gray>Progress: <white>" + String.format("%.1f%%", running.getPercent())
                                        + " <dark_gray>(" + running.getCompleted() + "/" + running.getTotal() + ")",
                                "<gray>Rate: <white>" + String.format("%.0f", running.getChunksPerSecond()) + " <gray>chunks/s",
                                "<gray>ETA: <white>" + (eta < 0 ? "calculating" : formatSeconds(eta)),
                                running.isPaused() ? "<yellow>Paused (low TPS)" : "<green>Running"))
                        .glow(true));
                set(33, Button.of(Icon.of(Material.RED_CONCRETE).name("<red>Stop Generation"), ctx -> {
                    if (denied()) return;
                    List<World> current = new ArrayList<>(Bukkit.getWorlds());
                    // Stops the world at the current index in a fresh list, not the world captured
                    // at draw time.
                    if (worldIndex < current.size()) owner.getPregenManager().stop(current.get(worldIndex));
                    refresh();
                }));
                set(29, Button.of(Icon.of(Material.FILLED_MAP)
                        .name("<aqua>Get Progress Map</aqua>")
                        .lore(List.of("<gray>A live map coloured by which chunks",
                                "<gray>are already generated.",
                                "",
                                "<yellow>Click to receive it"))
                        .glow(true), ctx -> giveProgressMap()));
            } else {
                // Shifting right by 4 converts blocks to whole chunks, rounding down: 3000 blocks
                // gives 187 chunks.
                int radiusChunks = radiusBlocks >> 4;
                int innerChunks = shape == PregenManager.Shape.RING ? innerRadiusBlocks >> 4 : 0;
                long estimate;
                if (shape == PregenManager.Shape.SQUARE) {
                    // Square side is 2r+1 chunks: radius 187 gives 375 × 375 = 140625 chunks.
                    long outer = (2L * radiusChunks + 1) * (2L * radiusChunks + 1);
                    estimate = outer - (innerChunks > 0 ? (2L * innerChunks - 1) * (2L * innerChunks - 1) : 0);
                } else {
                    // Disc area in chunks, minus the inner disc for a ring.
                    long outer = Math.round(Math.PI * radiusChunks * radiusChunks);
                    // Circle and ring use πr²: radius 187 gives 109858; a ring with inner 2000
                    // blocks (125 chunks) subtracts 49087, giving 60771.
                    long inner = innerChunks > 0 ? Math.round(Math.PI * innerChunks * innerChunks) : 0;
                    estimate = outer - inner;
                }
                // The estimate shown is never below 1, even for a radius under one chunk.
                estimate = Math.max(1, estimate);
                set(31, Button.of(Icon.of(Material.LIME_CONCRETE)
                        .name("<green>Start Generation</green>")
                        .lore(List.of("<gray>Estimated chunks: <white>" + estimate,
                                "<gray>Already-generated chunks are skipped.",
                                "<gray>World: <white>" + selected.getName(),
                                "",
                                "<yellow>Click to start"))
                        .glow(true), ctx -> startPregen()));
            }

            set(49, backToMainButton());
        }

        private void drawHistory() {
            // Records are shown in the order getHistory returns them, one per slot.
            List<PregenManager.PregenRecord> records = PerformanceGuiManager.this.plugin.getPregenManager().getHistory();
            if (records.isEmpty()) {
                set(22, Icon.of(Material.PAPER)
                        .name("<gray>No pre-gen runs yet")
                        .lore(List.of("<gray>Finished and stopped runs will",
                                "<gray>be listed here.")));
            } else {
                long now = System.currentTimeMillis();
                // Stops at the shorter of the record list and the slot list.
                for (int i = 0; i < records.size() && i < HISTORY_SLOTS.length; i++) {
                    set(HISTORY_SLOTS[i], historyIcon(records.get(i), now));
                }
            }
            set(49, backToMainButton());
        }

        /**
         * Shared back button for the pre-gen and history views; it returns to MAIN within this
         * same menu.
         */
        private Button backToMainButton() {
            return Button.of(Icon.of(Material.ARROW).name("<yellow>Back"), ctx -> {
                if (denied()) return;
                show(View.MAIN);
            });
        }

        private Icon historyIcon(PregenManager.PregenRecord r, long now) {
            Material icon;
            String status;
            // Three known result strings get coloured icons; any other value is shown as gray with
            // its raw text.
            switch (r.result()) {
                case "COMPLETED" -> {
                    icon = Material.LIME_CONCRETE;
                    status = "<green>Completed";
                }
                case "STOPPED" -> {
                    icon = Material.ORANGE_CONCRETE;
                    status = "<gold>Stopped early";
                }
                case "STALLED" -> {
                    icon = Material.RED_CONCRETE;
                    status = "<red>Stalled";
                }
                default -> {
                    icon = Material.GRAY_CONCRETE;
                    status = "<gray>" + r.result();
                }
            }
            // Average rate as completed chunks per second, e.g. 12000 in 60 s is 200; a zero
            // duration shows 0.
            double rate = r.durationSeconds() > 0 ? (double) r.completed() / r.durationSeconds() : 0;
            // Age in whole seconds, clamped at 0 if finishedAt is ahead of the local clock.
            long ago = Math.max(0, (now - r.finishedAt()) / 1000);
            List<String> lore = new ArrayList<>();
            lore.add("<gray>Shape: <white>" + r.shape() + " <dark_gray>| <gray>Mode: <white>" + r.mode());
            // Shifting left by 4 turns chunks back into blocks, so 187 chunks shows as 2992
            // blocks.
            lore.add("<gray>Radius: <white>" + (r.radiusChunks() << 4) + " blocks"
                    + (r.innerChunks() > 0 ? " <dark_gray>(inner " + (r.innerChunks() << 4) + ")" : ""));
            lore.add("<gray>Chunks: <white>" + r.completed() + "<gray>/<white>" + r.total());
            lore.add("<gray>Time: <white>" + formatSeconds(r.durationSeconds())
                    + " <dark_gray>| <gray>Rate: <white>" + String.format("%.0f", rate) + " <gray>chunks/s");
            lore.add("<gray>Result: " + status);
            lore.add("<dark_gray>" + formatSeconds(ago) + " ago");
            return Icon.of(icon).name("<aqua>" + r.world() + "</aqua>").lore(lore);
        }

        // ----- numeric input (chat) -----

        private void beginInput(InputField field) {
            // Clearing the dashboard edit first keeps two chat prompts from competing for the same
            // message.
            if (denied()) return;
            JustRTP owner = PerformanceGuiManager.this.plugin;
            // Drop any pending dashboard edit so only this chat prompt is active.
            if (owner.getDashboardManager() != null) owner.getDashboardManager().clearPendingEdit(viewer.getUniqueId());
            // The prompt must be stored before the menu closes so the next chat message is caught.
            PerformanceGuiManager.this.pendingInput.put(viewer.getUniqueId(), new PendingInput(this, field));
            // The inventory closes so the player can type.
            close();
            owner.getLocaleManager().sendMessage(viewer, "performance.input_prompt",
                    Placeholder.unparsed("field", field.label));
        }

        private void applyInput(InputField field, String input) {
            // The player may have left or lost permission between typing and this task running;
            // then the input is dropped and no menu opens.
            if (!viewer.isOnline() || !PerformanceGuiManager.this.canManage(viewer)) return;
            JustRTP owner = PerformanceGuiManager.this.plugin;
            // Typing cancel, in any letter case, reopens the menu with every setting unchanged.
            if (input.equalsIgnoreCase("cancel")) {
                owner.getLocaleManager().sendMessage(viewer, "performance.input_cancelled");
                open();
                return;
            }
            // Invalid input reports what was typed and reopens the menu, so the player must click
            // the field again to retry.
            Integer parsed = parseNonNegativeInt(input);
            if (parsed == null) {
                owner.getLocaleManager().sendMessage(viewer, "performance.input_invalid",
                        Placeholder.unparsed("input", input));
                open();
                return;
            }
            int value = parsed;
            switch (field) {
                case BENCH_MIN -> {
                    // Min is held below MAX_BENCH_BLOCKS, and max is pushed just above it: min
                    // 6000 with max 5000 makes max 6001.
                    benchMin = Math.min(value, MAX_BENCH_BLOCKS - 1);
                    if (benchMax <= benchMin) benchMax = Math.min(MAX_BENCH_BLOCKS, benchMin + 1);
                }
                case BENCH_MAX -> {
                    // Max is clamped to 1..MAX_BENCH_BLOCKS and min pulled below it: typing 0 sets
                    // max 1 and min 0.
                    benchMax = Math.max(1, Math.min(value, MAX_BENCH_BLOCKS));
                    if (benchMin >= benchMax) benchMin = Math.max(0, benchMax - 1);
                }
                case PREGEN_RADIUS -> {
                    // Shrinking the radius below the inner radius pulls the inner one under it:
                    // radius 1500 with inner 2000 gives inner 1499.
                    radiusBlocks = Math.min(value, MAX_RADIUS_BLOCKS);
                    if (innerRadiusBlocks >= radiusBlocks) innerRadiusBlocks = Math.max(0, radiusBlocks - 1);
                }
                // Inner radius is capped one block under the outer radius: 5000 with radius 3000
                // gives 2999.
                case PREGEN_INNER -> innerRadiusBlocks = Math.min(value, Math.max(0, radiusBlocks - 1));
            }
            // Reopens this same instance so the updated value shows in the current view.
            open();
        }

        private Integer parseNonNegativeInt(String input) {
            try {
                // Parsing as long lets huge values be clamped instead of rejected: 99999999999
                // becomes Integer.MAX_VALUE, while -5 and text return null.
                long v = Long.parseLong(input.trim());
                if (v < 0) return null;
                return (int) Math.min(v, Integer.MAX_VALUE);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        private void startPregen() {
            if (denied()) return;
            JustRTP owner = PerformanceGuiManager.this.plugin;
            List<World> worlds = new ArrayList<>(Bukkit.getWorlds());
            // The world list may have shrunk since the button was drawn; then nothing starts.
            if (worldIndex >= worlds.size()) return;
            World world = worlds.get(worldIndex);
            // Centre is the world border centre when the border object exists, else the spawn
            // point.
            Location center = world.getWorldBorder() != null ? world.getWorldBorder().getCenter() : world.getSpawnLocation();
            // Inner radius is sent only for RING, so a value typed earlier does not carve a hole
            // in other shapes.
            int inner = shape == PregenManager.Shape.RING ? innerRadiusBlocks : 0;
            boolean started = owner.getPregenManager().start(world, shape, mode, radiusBlocks, inner,
                    center.getBlockX(), center.getBlockZ());
            // start returning false is reported as the world already having a run.
            if (started) {
                owner.getLocaleManager().sendMessage(viewer, "pregen.started",
                        Placeholder.unparsed("world", world.getName()));
                owner.getPregenManager().giveProgressMap(viewer, world);
            } else {
                owner.getLocaleManager().sendMessage(viewer, "pregen.already_running",
                        Placeholder.unparsed("world", world.getName()));
            }
            refresh();
        }

        private void giveProgressMap() {
            if (denied()) return;
            JustRTP owner = PerformanceGuiManager.this.plugin;
            List<World> worlds = new ArrayList<>(Bukkit.getWorlds());
            if (worldIndex < worlds.size()) {
                World world = worlds.get(worldIndex);
                // Hand out the map after the menu has closed.
                close();
                // The map is given on the player's entity scheduler after the inventory has
                // closed.
                owner.getFoliaScheduler().runAtEntity(viewer,
                        () -> owner.getPregenManager().giveProgressMap(viewer, world));
            }
        }

        private void runBenchmark() {
            if (denied()) return;
            JustRTP owner = PerformanceGuiManager.this.plugin;
            UUID id = viewer.getUniqueId();
            // Returns quietly when this player already has a run in progress.
            if (!PerformanceGuiManager.this.benchmarkRunning.add(id)) return;

            World world = viewer.getWorld();
            // Sample count comes from config, default 15, clamped to 3..50: a config of 100 runs
            // 50 searches.
            int samples = Math.max(3, Math.min(50, owner.getConfig().getInt("performance.benchmark_samples", 15)));
            // Synchronized and atomic holders because completion callbacks may run on other
            // threads.
            List<Long> durations = Collections.synchronizedList(new ArrayList<>());
            AtomicInteger success = new AtomicInteger();

            owner.getLocaleManager().sendMessage(viewer, "performance.benchmark_started",
                    Placeholder.unparsed("samples", String.valueOf(samples)));

            // Ensure a valid band with max above min.
            int min = Math.max(0, benchMin);
            // Re-checks the band so max stays above min even if the fields were changed oddly.
            int max = Math.max(min + 1, benchMax);
            // Searches run one after another: each completion starts the next step, so they never
            // overlap.
            benchmarkStep(viewer, world, samples, samples, min, max, durations, success);
            refresh();
        }

        private void benchmarkStep(Player player, World world, int total, int remaining, int min, int max,
                                   List<Long> durations, AtomicInteger success) {
            // The chain ends when the countdown reaches zero, then the summary is built.
            if (remaining <= 0) {
                finishBenchmark(player, world, total, durations, success);
                return;
            }

            // Each timing covers from just before the call to its completion, success or failure.
            long t0 = System.nanoTime();
            try {
                PerformanceGuiManager.this.plugin.getRtpService()
                        .findSafeLocation(player, world, 0, Optional.of(min), Optional.of(max))
                        .whenComplete((opt, err) -> {
                            // Any completion is timed; only a non-error, present result counts as
                            // found.
                            durations.add(System.nanoTime() - t0);
                            if (err == null && opt != null && opt.isPresent()) success.incrementAndGet();
                            // Recursion happens in the callback, so call depth does not grow on
                            // the caller's stack.
                            benchmarkStep(player, world, total, remaining - 1, min, max, durations, success);
                        });
            } catch (Throwable t) {
                // If the search call throws instead of returning a future, the running mark is
                // removed so another run can start; no summary is written for this run.
                PerformanceGuiManager.this.benchmarkRunning.remove(player.getUniqueId());
            }
        }

        private void finishBenchmark(Player player, World world, int total, List<Long> durations, AtomicInteger success) {
            // The mark is cleared before the stats so a failure below still lets a new run start.
            PerformanceGuiManager.this.benchmarkRunning.remove(player.getUniqueId());
            long min = Long.MAX_VALUE;
            long max = 0;
            long sum = 0;
            // Iterating a synchronizedList needs its lock held by the caller.
            synchronized (durations) {
                for (long d : durations) {
                    min = Math.min(min, d);
                    max = Math.max(max, d);
                    sum += d;
                }
            }
            // Without timings nothing is stored, so any earlier summary stays shown.
            if (durations.isEmpty()) return;
            // Nanoseconds to milliseconds: timings of 10, 20 and 30 ms give avg 20, min 10 and max
            // 30.
            double avgMs = (double) sum / durations.size() / 1_000_000.0;
            double minMs = min / 1_000_000.0;
            double maxMs = max / 1_000_000.0;

            String summary = String.format("World %s | avg %.0fms | min %.0fms | max %.0fms | %d/%d found",
                    world.getName(), avgMs, minMs, maxMs, success.get(), total);
            PerformanceGuiManager.this.lastBenchmark.put(player.getUniqueId(), summary);

            // Report the result on the player's scheduler.
            PerformanceGuiManager.this.plugin.getFoliaScheduler().runAtEntity(player, () -> {
                // The player may have quit while the searches ran; then the summary is still
                // stored but not sent.
                if (player.isOnline()) {
                    PerformanceGuiManager.this.plugin.getLocaleManager().sendMessage(player, "performance.benchmark_result",
                            Placeholder.unparsed("summary", summary));
                }
            });
        }

        // ----- helpers -----

        /**
         * Returns true (and closes the inventory) when the viewer can no longer manage performance.
         * Guards every state-changing action.
         */
        private boolean denied() {
            if (!PerformanceGuiManager.this.canManage(viewer)) {
                viewer.closeInventory();
                return true;
            }
            return false;
        }

        private String tpsColor(double tps) {
            // Thresholds: 19.5 shows green, 17 yellow, 15 red.
            if (tps >= 19.0) return "<green>";
            if (tps >= 16.0) return "<yellow>";
            return "<red>";
        }

        private String formatSeconds(long seconds) {
            // Under a minute shows seconds, under an hour minutes and seconds, else hours and
            // minutes: 125 gives 2m 5s, 3725 gives 1h 2m.
            if (seconds < 60) return seconds + "s";
            long m = seconds / 60;
            long s = seconds % 60;
            if (m < 60) return m + "m " + s + "s";
            long h = m / 60;
            m = m % 60;
            return h + "h " + m + "m";
        }

        private double currentTps() {
            try {
                double[] tps = Bukkit.getServer().getTPS();
                // Falls back to 20 when the array is missing, empty, or its first entry is not
                // positive, NaN included; values above 20 are capped at 20.
                if (tps == null || tps.length <= 0 || !(tps[0] > 0)) return 20.0;
                return Math.min(20.0, tps[0]);
            } catch (Throwable e) {
                return 20.0;
            }
        }
    }
}
