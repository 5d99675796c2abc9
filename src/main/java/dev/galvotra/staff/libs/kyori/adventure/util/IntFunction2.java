package dev.galvotra.staff.libs.kyori.adventure.util;

/**
 * A variant of {@link java.util.function.IntFunction} that takes 2 input values.
 *
 * @param <R> the result type
 */
@FunctionalInterface
public interface IntFunction2<R> {

  /**
   * Applies this function to the given arguments.
   *
   * @param value1 the first function argument
   * @param value2 the second function argument
   * @return the function result
   */
  R apply(final int value1, final int value2);
}
