// Stand-in for Bukkit's ServicesManager API (called members only); implemented in standin.
package org.bukkit.plugin;

import java.util.Collection;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);
    <T> T load(Class<T> service);
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
    <T> Collection<RegisteredServiceProvider<T>> getRegistrations(Class<T> service);
    void unregister(Object provider);
    void unregister(Class<?> service, Object provider);
    void unregisterAll(Plugin plugin);
    <T> boolean isProvidedFor(Class<T> service);
}
