package eu.raldelin.justapi.gui;

import java.util.function.Consumer;

/**
 * Binds an {@link Icon} to an optional click handler. A button with a {@code null} action
 * is a non-interactive display tile (handy for filler rows, headers, etc.).
 */
public final class Button {

    private final Icon icon;
    private final Consumer<ClickContext> action;
    /**
     * Cue name looked up through Sounds on click; an empty cue is passed to Sounds as it is.
     */
    private String soundCue = "click";

    private Button(Icon icon, Consumer<ClickContext> action) {
        this.icon = icon;
        this.action = action;
    }

    /** Build an interactive button. The action receives the click context. */
    public static Button of(Icon icon, Consumer<ClickContext> action) {
        return new Button(icon, action);
    }

    /** Build a non-interactive display button — clicks are ignored. */
    public static Button display(Icon icon) {
        return new Button(icon, null);
    }

    /** Override the sound cue played on click. {@code null} is stored as {@code ""}. */
    public Button sound(String cue) {
        this.soundCue = cue == null ? "" : cue;
        return this;
    }

    /** @return the underlying icon. */
    public Icon icon() {
        return icon;
    }

    /** @return whether this button carries an action and should accept clicks. */
    public boolean hasAction() {
        return action != null;
    }

    /** @return the configured sound cue (resolved against {@link Sounds}). */
    String soundCue() {
        return soundCue;
    }

    /** Invoked internally when the slot is clicked. */
    void click(ClickContext ctx) {
        // Display buttons neither play a sound nor act.
        if (action != null) {
            // Sound plays before the action, so it still plays if the action opens another menu or
            // throws.
            Sounds.play(ctx.player(), soundCue);
            action.accept(ctx);
        }
    }
}
