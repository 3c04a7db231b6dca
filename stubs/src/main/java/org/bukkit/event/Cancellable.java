// Stand-in for the Paper API.
package org.bukkit.event;

public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
