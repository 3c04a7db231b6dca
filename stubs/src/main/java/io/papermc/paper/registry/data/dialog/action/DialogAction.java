// Stand-in for the Paper API.
package io.papermc.paper.registry.data.dialog.action;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.nbt.api.BinaryTagHolder;

public interface DialogAction {

    static CustomClickAction customClick(Key id, BinaryTagHolder additions) {
        return new CustomClick(id, additions);
    }

    interface CustomClickAction extends DialogAction {

        Key id();

        BinaryTagHolder additions();
    }
}

record CustomClick(Key id, BinaryTagHolder additions) implements DialogAction.CustomClickAction {
}
