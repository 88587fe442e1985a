package eu.raldelin.justapi.gui;

import org.bukkit.Material;

/**
 * Shared visual language for every JustAPI menu: one accent palette, one page header, one
 * filler pane, and the Back/Close/paging buttons.
 */
public final class Design {

    /** Signature accent gradient (title bars, primary actions). */
    public static final String ACCENT = "<gradient:#00AEEF:#3645A5>";
    /** Softer secondary gradient for metadata/context parts of a title. */
    public static final String ACCENT_SOFT = "<gradient:#38bdf8:#6366f1>";
    public static final String POSITIVE = "<gradient:#11998e:#38ef7d>";
    public static final String DANGER = "<gradient:#ff512f:#dd2476>";
    public static final String WARM = "<gradient:#f7971e:#ffd200>";
    public static final String SPECIAL = "<gradient:#a569bd:#8e44ad>";
    public static final String SUBTLE = "<gradient:#8e9eab:#2c3e50>";
    public static final String MUTED = "<#7C7C7C>";
    /** Prefix used on every interactive lore line. */
    public static final String ACTION = "<yellow>» <white>";

    private Design() {
    }

    /** Pane type used by {@link #filler()}. */
    private static Material fillerMaterial = Material.BLACK_STAINED_GLASS_PANE;

    /** Set the global filler pane material; {@code null} is ignored. */
    public static void fillerMaterial(Material material) {
        if (material != null) {
            fillerMaterial = material;
        }
    }

    /**
     * A gradient title bar. {@code title} is the accent section name; {@code context} is an
     * optional detail joined with a separator.
     */
    public static String title(String title, String context) {
        String base = ACCENT + title + "</gradient>";
        if (context == null || context.isEmpty()) {
            return base;
        }
        return base + " <dark_gray>» <white>" + context;
    }

    /** A neutral, name-less filler pane. */
    public static Icon filler() {
        // A single space is used because an empty name would fall back to the item's default name.
        return Icon.of(fillerMaterial).name(" ");
    }

    /** Standard back button returning to the invoking menu. */
    public static Button backButton(Menu menu) {
        // The menu argument is not used; the action goes through ClickContext::back.
        return Button.of(Icon.of(Material.ARROW).name("<gray>« Back")
                        .addLore("<dark_gray>Return to the previous menu"),
                ClickContext::back).sound("cancel");
    }

    /** Standard close button. */
    public static Button closeButton() {
        return Button.of(Icon.of(Material.BARRIER).name("<red>Close"),
                ctx -> ctx.menu().close()).sound("cancel");
    }

    /** Previous-page button around {@code onClick}. */
    public static Button previousPage(Runnable onClick) {
        return Button.of(Icon.of(Material.ARROW).name("<gray>« Previous"),
                ctx -> onClick.run()).sound("page");
    }

    /** Next-page button around {@code onClick}. */
    public static Button nextPage(Runnable onClick) {
        return Button.of(Icon.of(Material.ARROW).name("<gray>Next »"),
                ctx -> onClick.run()).sound("page");
    }

    /** Fill the perimeter of a menu with filler panes, leaving the interior free. */
    public static void border(Menu menu) {
        int size = menu.size();
        int rows = menu.rows();
        Icon f = filler();
        // Top row and bottom row; for a one-row menu both point at the same nine slots.
        for (int c = 0; c < 9 && c < size; c++) {
            menu.set(c, f);
            menu.set(size - 9 + c, f);
        }
        // Left and right columns of the middle rows only, since the first and last rows are
        // already filled.
        for (int r = 1; r < rows - 1; r++) {
            menu.set(r * 9, f);
            menu.set(r * 9 + 8, f);
        }
    }
}
