/*
 * Singleton TextFormat value held in its only constant, INSTANCE.
 */
package dev.galvotra.staff.libs.kyori.adventure.text.serializer.legacy;

import dev.galvotra.staff.libs.kyori.adventure.text.format.TextFormat;

public enum Reset implements TextFormat {
  INSTANCE;
}
