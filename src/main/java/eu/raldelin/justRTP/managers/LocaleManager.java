package eu.raldelin.justRTP.managers;

import eu.raldelin.justRTP.JustRTP;
import eu.raldelin.justRTP.utils.YamlFile;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;

/** Sends the messages of messages.yml through MiniMessage, behind the configured prefix. */
public class LocaleManager {

    private final YamlFile messages;
    private final MiniMessage mm = MiniMessage.miniMessage();

    public LocaleManager(JustRTP plugin) {
        this.messages = new YamlFile(plugin, "messages.yml");
    }

    public void reload() {
        messages.reload();
    }

    /** Sends {@code key}; a missing key is sent as the key itself so it can be spotted. */
    public void sendMessage(CommandSender sender, String key, TagResolver... resolvers) {
        if (sender == null) return;
        String raw = messages.get().getString("messages." + key, key);
        // An empty message disables it.
        if (raw == null || raw.isEmpty()) return;
        TagResolver prefix = Placeholder.parsed("prefix", messages.get().getString("prefix", ""));
        sender.sendMessage(mm.deserialize("<prefix>" + raw, TagResolver.resolver(TagResolver.resolver(resolvers), prefix)));
    }
}
