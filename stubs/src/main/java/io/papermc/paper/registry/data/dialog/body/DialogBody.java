// Stand-in for the Paper API.
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

public interface DialogBody {

    /**
     * Unlike Paper, this body keeps and checks no width.
     */
    static PlainMessageDialogBody plainMessage(Component contents) {
        return new PlainMessage(contents);
    }
}

record PlainMessage(Component contents) implements PlainMessageDialogBody {
}
