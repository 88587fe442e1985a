// Stand-in for Paper's PluginMeta API (called members only).
package io.papermc.paper.plugin.configuration;

import java.util.List;

public interface PluginMeta {
    String getName();
    String getVersion();
    String getMainClass();
    String getDescription();
    List<String> getAuthors();
    default String getDisplayName() { return getName() + " v" + getVersion(); }
}
