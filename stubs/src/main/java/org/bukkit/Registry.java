// Stand-in for Bukkit's Registry API (called members only): particle types and sounds by key.
package org.bukkit;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface Registry<T extends Keyed> extends Iterable<T> {
    T get(NamespacedKey key);

    Registry<Particle> PARTICLE_TYPE = new Simple<>(List.of(Particle.values()));
    Registry<Sound> SOUNDS = new Simple<>(Sound.ALL);

    /** Fixed registry over a list of entries. */
    final class Simple<T extends Keyed> implements Registry<T> {
        private final Map<NamespacedKey, T> byKey = new LinkedHashMap<>();
        public Simple(List<T> entries) { for (T t : entries) byKey.put(t.getKey(), t); }
        @Override public T get(NamespacedKey key) { return byKey.get(key); }
        @Override public Iterator<T> iterator() { return byKey.values().iterator(); }
    }
}
