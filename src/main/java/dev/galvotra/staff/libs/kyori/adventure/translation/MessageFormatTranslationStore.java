/*
 * Translation store that parses each registered string into a MessageFormat for its locale, and
 * returns that format when looked up by key.
 */
package dev.galvotra.staff.libs.kyori.adventure.translation;

import dev.galvotra.staff.libs.kyori.adventure.key.Key;

import java.text.MessageFormat;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class MessageFormatTranslationStore extends AbstractTranslationStore.StringBased<MessageFormat> implements TranslationRegistry {
    MessageFormatTranslationStore(final Key name) {
        super(name);
    }

    @Override
    protected @NotNull MessageFormat parse(final @NotNull String string, final @NotNull Locale locale) {
        // Passing the locale makes number and date arguments format according to the locale the
        // string was registered under.
        return new MessageFormat(string, locale);
    }

    @Override
    public @Nullable MessageFormat translate(final @NotNull String key, final @NotNull Locale locale) {
        return this.translationValue(key, locale);
    }
}
