/*
 * Color contract that adds an alpha channel, kept in 0 to 255, to RGB.
 */
package dev.galvotra.staff.libs.kyori.adventure.util;

import org.jetbrains.annotations.Range;

public interface ARGBLike extends RGBLike {
    @Range(from = 0, to = 0xFF) int alpha();
}
