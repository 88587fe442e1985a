// Stand-in server's map views: renderers draw onto a 128x128 canvas, written out as a PNG by the console's map action.
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

public class StandInMapView implements MapView {
    private final int id;
    private final World world;
    private final List<MapRenderer> renderers = new CopyOnWriteArrayList<>();
    private final Canvas canvas = new Canvas();

    StandInMapView(int id, World world) {
        this.id = id; this.world = world;
        renderers.add(new TerrainRenderer());
    }

    @Override public int getId() { return id; }
    @Override public World getWorld() { return world; }
    @Override public List<MapRenderer> getRenderers() { return List.copyOf(renderers); }
    @Override public void addRenderer(MapRenderer r) { if (!renderers.contains(r)) { renderers.add(r); r.initialize(this); } }
    @Override public boolean removeRenderer(MapRenderer r) { return renderers.remove(r); }

    /** Runs every renderer, in order, for this player onto the view's 128x128 canvas, which keeps what earlier renders drew (as the game's does). */
    public BufferedImage render(Player player) {
        for (MapRenderer r : renderers) r.render(this, canvas, player);
        return canvas.image;
    }

    private final class Canvas implements MapCanvas {
        final BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        @Override public MapView getMapView() { return StandInMapView.this; }
        @Override public void setPixelColor(int x, int y, Color color) {
            if (x >= 0 && y >= 0 && x < 128 && y < 128) image.setRGB(x, y, color == null ? 0 : color.getRGB());
        }
        @Override public Color getPixelColor(int x, int y) {
            int argb = image.getRGB(x, y);
            return (argb >>> 24) == 0 ? null : new Color(argb, true);
        }
    }

    /** The default renderer: top blocks around 0,0, one block a pixel. */
    private static final class TerrainRenderer extends MapRenderer {
        @Override public void render(MapView map, MapCanvas canvas, Player player) {
            for (int px = 0; px < 128; px++) {
                for (int pz = 0; pz < 128; pz++) {
                    int x = px - 64, z = pz - 64;
                    Material m = map.getWorld().getHighestBlockAt(x, z).getType();
                    canvas.setPixelColor(px, pz, m == Material.WATER ? new Color(64, 64, 255) : m == Material.LAVA ? new Color(255, 90, 0)
                            : m == Material.SAND ? new Color(247, 233, 163) : new Color(127, 178, 56));
                }
            }
        }
    }
}
