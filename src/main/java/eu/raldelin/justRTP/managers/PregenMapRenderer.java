package eu.raldelin.justRTP.managers;

import java.awt.Color;
import java.lang.ref.WeakReference;

import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

/**
 * Live progress map for pre-generation. A 128x128 grid covers the pre-gen area around the
 * centre: cells not yet started are dark grey, cells in progress fill in progressively
 * (orange to green), and completed cells are solid green.
 *
 * Repaints are throttled while the job runs, and once the job finishes a final frame is drawn
 * and no further repaints happen.
 */
public class PregenMapRenderer extends MapRenderer {

    private static final Color BORDER = new Color(21, 24, 33);       // dark navy frame
    private static final Color PENDING = new Color(46, 51, 63);      // not started
    private static final Color DONE = new Color(82, 208, 112);       // generated

    // Minimum gap between repaints while generating.
    private static final long MIN_REPAINT_MS = 150;

    /**
     * A weak reference keeps the map from holding a finished task alive. Once it is collected, the
     * map shows solid green.
     */
    private final WeakReference<PregenManager.PregenTask> taskRef;
    private volatile long lastCompleted = -1;
    private volatile long lastRenderMillis = 0;
    private volatile boolean drawnFinal = false;

    public PregenMapRenderer(PregenManager.PregenTask task) {
        super(false); // not contextual: the same canvas is shown to every player
        this.taskRef = new WeakReference<>(task);
    }

    @Override
    public void render(MapView map, MapCanvas canvas, Player player) {
        PregenManager.PregenTask task = taskRef.get();
        if (task == null) {
            if (!drawnFinal) { drawnFinal = true; paintSolid(canvas, DONE); }
            return;
        }

        long done = task.getCompleted();
        // Nothing new since the last painted frame and no final frame pending -> already up to date.
        if (done == lastCompleted && (task.isRunning() || drawnFinal)) return;

        long now = System.currentTimeMillis();
        // Throttle mid-generation repaints; always paint immediately for the first frame and the final one.
        if (task.isRunning() && lastCompleted >= 0 && now - lastRenderMillis < MIN_REPAINT_MS) return;
        lastRenderMillis = now;
        lastCompleted = done;

        // Once this is set and the count stays unchanged, the check above returns early forever.
        if (!task.isRunning()) drawnFinal = true;   // this is the last paint

        final int g = PregenManager.PregenTask.GRID;
        final int span = 2 * task.radiusChunks + 1;
        for (int py = 0; py < g; py++) {
            for (int px = 0; px < g; px++) {
                Color c;
                // The outer one-pixel frame hides grid cells 0 and 127, so the clamped edge chunks
                // are not visible.
                if (px == 0 || py == 0 || px == g - 1 || py == g - 1) {
                    c = BORDER; // keep a clean frame so the grid reads as a map, not noise
                } else {
                    // A span of fewer chunks than the grid has cells keeps each chunk in one cell;
                    // every pixel the chunk covers shows that cell.
                    int idx = span >= g ? py * g + px
                            : task.cellIndex(task.centerChunkX - task.radiusChunks + px * span / g,
                                    task.centerChunkZ - task.radiusChunks + py * span / g);
                    int total = task.cellTotal.get(idx);
                    int cellDone = task.cellDone.get(idx);
                    if (total == 0) {
                        c = PENDING;                  // not started
                    } else if (cellDone >= total) {
                        c = DONE;                     // fully generated
                    } else {
                        // In progress: blend orange -> green by completion fraction.
                        double f = cellDone / (double) total;
                        // Interpolates each channel linearly from orange toward the DONE green. At
                        // f = 0.5, red is 235 - 153*0.5 = 158.
                        int r = clamp((int) (0xEB - (0xEB - DONE.getRed()) * f));
                        int gr = clamp((int) (0xAA + (DONE.getGreen() - 0xAA) * f));
                        int b = clamp((int) (0x3C + (DONE.getBlue() - 0x3C) * f));
                        c = new Color(r, gr, b);
                    }
                }
                try {
                    canvas.setPixelColor(px, py, c);
                } catch (Throwable ignored) {
                    // A failed pixel write is skipped.
                }
            }
        }
    }

    private void paintSolid(MapCanvas canvas, Color color) {
        final int g = PregenManager.PregenTask.GRID;
        for (int py = 0; py < g; py++) {
            for (int px = 0; px < g; px++) {
                try {
                    canvas.setPixelColor(px, py, (px == 0 || py == 0 || px == g - 1 || py == g - 1) ? BORDER : color);
                } catch (Throwable ignored) {}
            }
        }
    }

    private int clamp(int v) { return Math.max(0, Math.min(255, v)); }
}
