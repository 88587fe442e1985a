// Stand-in for Bukkit's BlockData API (called members only).
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {
    Material getMaterial();
}
