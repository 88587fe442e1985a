package eu.raldelin.justRTP.handlers.hooks;

import eu.raldelin.justRTP.JustRTP;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/** Vault's economy from the services manager; none while {@code economy.enabled} is false. */
public class VaultHook {

    private final JustRTP plugin;

    public VaultHook(JustRTP plugin) {
        this.plugin = plugin;
    }

    private Economy economy() {
        if (!plugin.getConfig().getBoolean("economy.enabled", false)) return null;
        RegisteredServiceProvider<Economy> rsp = plugin.getServer().getServicesManager().getRegistration(Economy.class);
        return rsp == null ? null : rsp.getProvider();
    }

    public boolean hasEconomy() {
        return economy() != null;
    }

    public double getBalance(Player player) {
        Economy eco = economy();
        return eco == null ? 0.0 : eco.getBalance(player);
    }

    public boolean withdrawPlayer(Player player, double amount) {
        Economy eco = economy();
        return eco != null && eco.withdrawPlayer(player, amount).transactionSuccess();
    }

    public boolean depositPlayer(Player player, double amount) {
        Economy eco = economy();
        return eco != null && eco.depositPlayer(player, amount).transactionSuccess();
    }
}
