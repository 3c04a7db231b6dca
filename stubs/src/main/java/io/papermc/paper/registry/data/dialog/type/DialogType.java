// Stand-in for the Paper API.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;

public interface DialogType {

    static NoticeType notice(ActionButton action) {
        return new Notice(action);
    }
}

record Notice(ActionButton action) implements NoticeType {
}
