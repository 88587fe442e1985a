// Stand-in for Bukkit's ServicePriority enum, lowest first.
package org.bukkit.plugin;

public enum ServicePriority { Lowest, Low, Normal, High, Highest }
