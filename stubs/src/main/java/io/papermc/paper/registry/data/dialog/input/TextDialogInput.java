// Stand-in for the Paper API.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

public interface TextDialogInput extends DialogInput {

    Component label();

    interface Builder {

        Builder labelVisible(boolean labelVisible);

        Builder width(int width);

        Builder maxLength(int maxLength);

        TextDialogInput build();
    }
}
