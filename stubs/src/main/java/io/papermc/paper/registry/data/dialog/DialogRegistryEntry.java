// Stand-in for the Paper API.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.type.DialogType;

public interface DialogRegistryEntry {

    DialogBase base();

    DialogType type();

    interface Builder extends DialogRegistryEntry {

        Builder base(DialogBase dialogBase);

        Builder type(DialogType dialogType);
    }
}
