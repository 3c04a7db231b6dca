// Stand-in for the Paper API.
package io.papermc.paper.dialog;

import io.papermc.paper.registry.RegistryBuilderFactory;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.function.Consumer;

import net.kyori.adventure.dialog.DialogLike;

public interface Dialog extends DialogLike {

    static Dialog create(Consumer<RegistryBuilderFactory<Dialog, ? extends DialogRegistryEntry.Builder>> value) {
        // Unlike Paper, the returned dialog is the builder itself, and empty() gives that same
        // builder on every call.
        DialogEntry entry = new DialogEntry();
        value.accept(() -> entry);
        return entry;
    }
}

/**
 * A dialog that is also its own registry entry, so the stand-in server can read what it shows.
 */
final class DialogEntry implements Dialog, DialogRegistryEntry.Builder {

    private DialogBase base;
    private DialogType type;

    @Override
    public DialogBase base() {
        return base;
    }

    @Override
    public DialogType type() {
        return type;
    }

    @Override
    public DialogRegistryEntry.Builder base(DialogBase dialogBase) {
        base = dialogBase;
        return this;
    }

    @Override
    public DialogRegistryEntry.Builder type(DialogType dialogType) {
        type = dialogType;
        return this;
    }
}
