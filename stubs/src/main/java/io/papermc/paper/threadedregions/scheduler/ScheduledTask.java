// Stand-in for Paper's ScheduledTask API (called members only).
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

public interface ScheduledTask {
    enum CancelledState { CANCELLED_BY_CALLER, CANCELLED_ALREADY, RUNNING, ALREADY_EXECUTED, NEXT_RUNS_CANCELLED, NEXT_RUNS_CANCELLED_ALREADY }
    enum ExecutionState { IDLE, RUNNING, FINISHED, CANCELLED, CANCELLED_RUNNING }

    Plugin getOwningPlugin();
    boolean isRepeatingTask();
    CancelledState cancel();
    ExecutionState getExecutionState();
    default boolean isCancelled() {
        ExecutionState s = getExecutionState();
        return s == ExecutionState.CANCELLED || s == ExecutionState.CANCELLED_RUNNING;
    }
}
