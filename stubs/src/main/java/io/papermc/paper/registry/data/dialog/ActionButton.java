// Stand-in for the Paper API.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.action.DialogAction;

import net.kyori.adventure.text.Component;

public interface ActionButton {

    Component label();

    DialogAction action();

    static Builder builder(Component label) {
        return new ActionButtonBuilder(label);
    }

    interface Builder {

        Builder width(int width);

        Builder action(DialogAction action);

        ActionButton build();
    }
}

final class ActionButtonBuilder implements ActionButton, ActionButton.Builder {

    private final Component label;
    private DialogAction action;

    ActionButtonBuilder(Component label) {
        this.label = label;
    }

    @Override
    public Component label() {
        return label;
    }

    @Override
    public DialogAction action() {
        return action;
    }

    /**
     * Width is ignored in this stub; Paper keeps it on the built button.
     */
    @Override
    public Builder width(int width) {
        return this;
    }

    @Override
    public Builder action(DialogAction action) {
        this.action = action;
        return this;
    }

    @Override
    public ActionButton build() {
        return this;
    }
}
