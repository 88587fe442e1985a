// Stand-in for Bukkit's Display entity API (called members only).
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public interface Display extends Entity {
    enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    /** Block and sky light levels. */
    final class Brightness {
        /**
         * Brightness has no equals or hashCode here, so two with the same levels are not equal,
         * unlike Bukkit's, which compares the levels.
         */
        private final int blockLight, skyLight;
        public Brightness(int blockLight, int skyLight) {
            if (blockLight < 0 || blockLight > 15 || skyLight < 0 || skyLight > 15) throw new IllegalArgumentException("light 0..15");
            this.blockLight = blockLight; this.skyLight = skyLight;
        }
        public int getBlockLight() { return blockLight; }
        public int getSkyLight() { return skyLight; }
    }

    Transformation getTransformation();
    void setTransformation(Transformation transformation);
    Billboard getBillboard();
    void setBillboard(Billboard billboard);
    float getViewRange();
    void setViewRange(float range);
    int getInterpolationDelay();
    void setInterpolationDelay(int ticks);
    int getInterpolationDuration();
    void setInterpolationDuration(int ticks);
    int getTeleportDuration();
    void setTeleportDuration(int ticks);
    Brightness getBrightness();
    void setBrightness(Brightness brightness);
}
