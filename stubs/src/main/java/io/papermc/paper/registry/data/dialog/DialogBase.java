// Stand-in for the Paper API.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;

import java.util.List;

import net.kyori.adventure.text.Component;

public interface DialogBase {

    Component title();

    List<DialogBody> body();

    List<DialogInput> inputs();

    static Builder builder(Component title) {
        return new DialogBaseBuilder(title);
    }

    enum DialogAfterAction {
        CLOSE, NONE, WAIT_FOR_RESPONSE
    }

    interface Builder {

        Builder body(List<? extends DialogBody> body);

        Builder inputs(List<? extends DialogInput> inputs);

        Builder afterAction(DialogAfterAction afterAction);

        DialogBase build();
    }
}

final class DialogBaseBuilder implements DialogBase, DialogBase.Builder {

    private final Component title;
    private List<DialogBody> body = List.of();
    private List<DialogInput> inputs = List.of();

    DialogBaseBuilder(Component title) {
        this.title = title;
    }

    @Override
    public Component title() {
        return title;
    }

    @Override
    public List<DialogBody> body() {
        return body;
    }

    @Override
    public List<DialogInput> inputs() {
        return inputs;
    }

    @Override
    public Builder body(List<? extends DialogBody> body) {
        this.body = List.copyOf(body);
        return this;
    }

    @Override
    public Builder inputs(List<? extends DialogInput> inputs) {
        this.inputs = List.copyOf(inputs);
        return this;
    }

    /**
     * The after-action is ignored in this stub; Paper keeps it on the built dialog base.
     */
    @Override
    public Builder afterAction(DialogAfterAction afterAction) {
        return this;
    }

    @Override
    public DialogBase build() {
        return this;
    }
}
