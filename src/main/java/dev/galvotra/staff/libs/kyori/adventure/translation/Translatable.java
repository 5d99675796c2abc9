/*
 * Contract for objects that expose a key used to look up translations.
 */
package dev.galvotra.staff.libs.kyori.adventure.translation;

import org.jetbrains.annotations.NotNull;

public interface Translatable {
  @NotNull String translationKey();
}
