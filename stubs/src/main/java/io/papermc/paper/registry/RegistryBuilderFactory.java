// Stand-in for the Paper API.
package io.papermc.paper.registry;

public interface RegistryBuilderFactory<T, B> {

    B empty();
}
