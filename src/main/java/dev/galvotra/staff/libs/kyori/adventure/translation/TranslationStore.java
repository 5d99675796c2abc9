/*
 * Translator that keeps per-locale values under string keys. Static factories build either a
 * component-valued store or a MessageFormat-valued store. The StringBased subtype adds bulk
 * loading from a path or a resource bundle.
 */
package dev.galvotra.staff.libs.kyori.adventure.translation;

import dev.galvotra.staff.libs.kyori.adventure.key.Key;
import dev.galvotra.staff.libs.kyori.adventure.text.Component;

import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

public interface TranslationStore<T> extends Translator {
  static @NotNull TranslationStore<Component> component(final @NotNull Key name) {
    // Both factories reject a null name at once with a NullPointerException labelled "name",
    // before any store is built.
    return new ComponentTranslationStore(Objects.requireNonNull(name, "name"));
  }

  static @NotNull StringBased<MessageFormat> messageFormat(final @NotNull Key name) {
    return new MessageFormatTranslationStore(Objects.requireNonNull(name, "name"));
  }

  boolean contains(final @NotNull String key);

  boolean contains(final @NotNull String key, final @NotNull Locale locale);

  @Override
  default boolean canTranslate(final @NotNull String key, final @NotNull Locale locale) {
    // Simply delegates to the inherited Translator default, so behaviour matches Translator
    // exactly.
    return Translator.super.canTranslate(key, locale);
  }

  void defaultLocale(final @NotNull Locale locale);

  void register(final @NotNull String key, final @NotNull Locale locale, final T value);

  void registerAll(final @NotNull Locale locale, final @NotNull Map<String, T> values);

  void registerAll(final @NotNull Locale locale, final @NotNull Set<String> keys, Function<String, T> messageFormat);

  void unregister(final @NotNull String key);

  /**
   * Variant whose values come from strings, which lets them be registered in bulk from a path or a
   * resource bundle.
   */
  interface StringBased<T> extends TranslationStore<T> {
    void registerAll(final @NotNull Locale locale, final @NotNull Path path, final boolean escapeSingleQuotes);

    void registerAll(final @NotNull Locale locale, final @NotNull ResourceBundle bundle, final boolean escapeSingleQuotes);
  }
}
