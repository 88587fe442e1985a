// Stand-in for Paper's ServerExceptionEvent (called members only).
package com.destroystokyo.paper.event.server;

import com.destroystokyo.paper.exception.ServerException;
import org.bukkit.event.Event;

public class ServerExceptionEvent extends Event {
    private final ServerException exception;

    /**
     * Unlike Paper, a null exception is accepted.
     */
    public ServerExceptionEvent(ServerException exception) { this.exception = exception; }

    public ServerException getException() { return exception; }
}
