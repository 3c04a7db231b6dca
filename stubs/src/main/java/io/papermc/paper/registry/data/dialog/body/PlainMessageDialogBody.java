// Stand-in for the Paper API.
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

public interface PlainMessageDialogBody extends DialogBody {

    Component contents();
}
