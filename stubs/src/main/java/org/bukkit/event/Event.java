// Stand-in for the Paper API.
package org.bukkit.event;

/**
 * The stand-in keeps the cancelled state here for every event; only those that implement
 * Cancellable use it, as in Paper.
 */
public abstract class Event {

    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
