/*
 * Translation store whose registered values are whole components. It resolves a translatable
 * component by looking up that component's key for the locale, then appending the original's
 * children to the value it finds.
 */
package dev.galvotra.staff.libs.kyori.adventure.translation;

import dev.galvotra.staff.libs.kyori.adventure.key.Key;
import dev.galvotra.staff.libs.kyori.adventure.text.Component;
import dev.galvotra.staff.libs.kyori.adventure.text.TranslatableComponent;

import java.text.MessageFormat;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ComponentTranslationStore extends AbstractTranslationStore<Component> {
    ComponentTranslationStore(final @NotNull Key name) {
        super(name);
    }

    @Override
    public @Nullable MessageFormat translate(final @NotNull String key, final @NotNull Locale locale) {
        // Components are not message formats, so string-keyed lookups here return null
        // unconditionally.
        return null;
    }

    @Override
    public @Nullable Component translate(final @NotNull TranslatableComponent component, final @NotNull Locale locale) {
        final @Nullable Component translatedComponent = this.translationValue(component.key(), locale);

        if (translatedComponent == null) {
            return null;
        }

        // Appending the children keeps nested content. For example, a found value whose original
        // component had two children ends with those two added after its own content.
        return translatedComponent.append(component.children());
    }
}
