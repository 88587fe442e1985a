// Stand-in for a Vault economy provider: balances kept in memory, registered as a service by the stand-in server.
package standin;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.OfflinePlayer;

public class StandInEconomy implements Economy {
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    public double balance(UUID player) { return balances.getOrDefault(player, 0.0); }
    public void setBalance(UUID player, double amount) { balances.put(player, amount); }

    @Override public boolean isEnabled() { return true; }
    @Override public String getName() { return "StandInEconomy"; }
    @Override public String format(double amount) { return String.format(Locale.ROOT, "$%,.2f", amount); }
    @Override public String currencyNamePlural() { return "dollars"; }
    @Override public String currencyNameSingular() { return "dollar"; }
    @Override public boolean hasAccount(OfflinePlayer p) { return true; }
    @Override public double getBalance(OfflinePlayer p) { return balance(p.getUniqueId()); }
    @Override public boolean has(OfflinePlayer p, double amount) { return balance(p.getUniqueId()) >= amount; }

    @Override public synchronized EconomyResponse withdrawPlayer(OfflinePlayer p, double amount) {
        double bal = balance(p.getUniqueId());
        if (amount < 0) return new EconomyResponse(0, bal, EconomyResponse.ResponseType.FAILURE, "Cannot withdraw negative funds");
        if (bal < amount) return new EconomyResponse(0, bal, EconomyResponse.ResponseType.FAILURE, "Insufficient funds");
        setBalance(p.getUniqueId(), bal - amount);
        return new EconomyResponse(amount, bal - amount, EconomyResponse.ResponseType.SUCCESS, null);
    }

    @Override public synchronized EconomyResponse depositPlayer(OfflinePlayer p, double amount) {
        double bal = balance(p.getUniqueId());
        if (amount < 0) return new EconomyResponse(0, bal, EconomyResponse.ResponseType.FAILURE, "Cannot deposit negative funds");
        setBalance(p.getUniqueId(), bal + amount);
        return new EconomyResponse(amount, bal + amount, EconomyResponse.ResponseType.SUCCESS, null);
    }
}
