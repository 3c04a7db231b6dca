// Stand-in for the Paper API.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

public interface DialogInput {

    String key();

    static TextDialogInput.Builder text(String key, Component label) {
        return new TextInputBuilder(key, label);
    }
}

final class TextInputBuilder implements TextDialogInput, TextDialogInput.Builder {

    private final String key;
    private final Component label;

    TextInputBuilder(String key, Component label) {
        this.key = key;
        this.label = label;
    }

    @Override
    public String key() {
        return key;
    }

    @Override
    public Component label() {
        return label;
    }

    /**
     * This stub ignores label visibility, width and maximum length, which Paper keeps on the built
     * input.
     */
    @Override
    public Builder labelVisible(boolean labelVisible) {
        return this;
    }

    @Override
    public Builder width(int width) {
        return this;
    }

    @Override
    public Builder maxLength(int maxLength) {
        return this;
    }

    @Override
    public TextDialogInput build() {
        return this;
    }
}
