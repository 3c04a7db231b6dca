// Stand-in for the Paper API.
package io.papermc.paper.connection;

public interface PlayerCommonConnection {
}
