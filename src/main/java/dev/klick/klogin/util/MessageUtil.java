package dev.klick.klogin.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Turns lang texts into components: placeholders are filled first, then &#RRGGBB colours and
 * &-codes are read.
 */
public final class MessageUtil {

    private static final LegacyComponentSerializer SERIALIZER = LegacyComponentSerializer.builder()
        .character('&')
        .hexColors()
        .build();

    private MessageUtil() {}

    /**
     * Replacements come in pairs, a placeholder and then its value. A null text, such as a key
     * missing from lang.yml, gives an empty component.
     */
    public static Component parse(String text, String... replacements) {
        if (text == null) {
            return Component.empty();
        }
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            text = text.replace(replacements[i], String.valueOf(replacements[i + 1]));
        }
        return SERIALIZER.deserialize(text);
    }
}
