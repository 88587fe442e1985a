// Stand-in for Bukkit's Color (called members only).
package org.bukkit;

public final class Color {
    private final int red, green, blue;

    private Color(int r, int g, int b) { red = r; green = g; blue = b; }

    public static Color fromRGB(int red, int green, int blue) {
        if ((red | green | blue) < 0 || red > 255 || green > 255 || blue > 255) throw new IllegalArgumentException("bad colour");
        return new Color(red, green, blue);
    }

    /**
     * Bits above the low 24 are masked away here, where Bukkit throws IllegalArgumentException
     * when they are set.
     */
    public static Color fromRGB(int rgb) { return fromRGB(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255); }
    public int getRed() { return red; }
    public int getGreen() { return green; }
    public int getBlue() { return blue; }
    public int asRGB() { return red << 16 | green << 8 | blue; }
    @Override public boolean equals(Object o) { return o instanceof Color c && c.asRGB() == asRGB(); }
    @Override public int hashCode() { return asRGB(); }
    @Override public String toString() { return "Color[" + red + "," + green + "," + blue + "]"; }
}
