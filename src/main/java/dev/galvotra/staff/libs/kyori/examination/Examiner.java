package dev.galvotra.staff.libs.kyori.examination;

import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns any value into one result type R. The primitive overloads avoid boxing. Every array
 * overload accepts null, so implementations must handle a null array as well as an empty one. The
 * Object and String overloads also take null. Each overload returns a non-null result, even for
 * null input.
 */
public interface Examiner<R> {
  /**
   * Examines an {@link Examinable object} and returns a result.
   * 检查给定的{@link Examinable object}并返回结果。
   *
   * @param examinable the examinable            要检查对象
   * @return a result                            返回结果
   */
  default @NotNull R examine(final @NotNull Examinable examinable) {
    // Default path: the examinable supplies its own name and a fresh property stream on every
    // call, and both go to the name-and-properties overload. Implementing that overload is
    // therefore enough to support every Examinable. A Stream can be traversed only once, so that
    // overload must not iterate the properties twice. It must also not keep the stream for later
    // use.
    return this.examine(examinable.examinableName(), examinable.examinableProperties());
  }

  /**
   * Examines with regard to an instance of {@code name} and multiple {@link ExaminableProperty properties}, and returns a result.
   * 检查与给定{@code name}和多个{@link ExaminableProperty properties}实例有关的内容并返回结果。
   *
   * @param name the name                        检查名称
   * @param properties the properties            检查属性
   * @return a result                            返回结果
   */
  @NotNull R examine(final @NotNull String name, final @NotNull Stream<? extends ExaminableProperty> properties);

  /**
   * Examines an object and returns a result.
   * 检查对象并返回结果。
   *
   * @param object the object                    检查对象
   * @return a result                            返回结果
   */
  @NotNull R examine(final @Nullable Object object);

  /**
   * Examines a {@code boolean} value and returns a result.
   * 检查{@code boolean}的值并返回结果
   *
   * @param value the boolean value              要检查的bool值
   * @return a result                            返回结果
   */
  @NotNull R examine(final boolean value);

  /**
   * Examines a {@code boolean} array and returns a result.
   * 检查{@code boolean}数组并返回结果
   *
   * @param values the boolean values            要检查的布尔值
   * @return a result                            返回结果
   */
  @NotNull R examine(final boolean @Nullable [] values);

  /**
   * Examines a {@code byte} value and returns a result.
   * 检查{@code byte}的值并返回结果
   *
   * @param value the byte value                 要检查的字节值
   * @return a result                            返回结果
   */
  @NotNull R examine(final byte value);

  /**
   * Examines a {@code byte} array and returns a result.
   * 检查{@code byte}数组并返回结果
   *
   * @param values the byte values               要检查的字节值
   * @return a result                            返回结果
   */
  @NotNull R examine(final byte @Nullable [] values);

  /**
   * Examines a {@code char} value and returns a result.
   * 检查{@code char}的值并返回结果
   *
   * @param value the char value                 要检查的char值
   * @return a result                            返回结果
   */
  @NotNull R examine(final char value);

  /**
   * Examines a {@code char} array and returns a result.
   * 检查{@code char}数组并返回结果
   *
   * @param values the char values               要检查的char值
   * @return a result                            返回结果
   */
  @NotNull R examine(final char @Nullable [] values);

  /**
   * Examines a {@code double} value and returns a result.
   * 检查{@code double}的值并返回结果
   *
   * @param value the double value               要检查的double值
   * @return a result                            返回结果
   */
  @NotNull R examine(final double value);

  /**
   * Examines a {@code double} array and returns a result.
   * 检查{@code double}数组并返回结果
   *
   * @param values the double values             要检查的double值
   * @return a result                            返回结果
   */
  @NotNull R examine(final double @Nullable [] values);

  /**
   * Examines a {@code float} value and returns a result.
   * 检查{@code float}的值并返回结果
   *
   * @param value the float value               要检查的float值
   * @return a result                           返回结果
   */
  @NotNull R examine(final float value);

  /**
   * Examines a {@code float} array and returns a result.
   * 检查{@code float}数组并返回结果
   *
   * @param values the float values             要检查的float值
   * @return a result                           返回结果
   */
  @NotNull R examine(final float @Nullable [] values);

  /**
   * Examines a {@code int} value and returns a result.
   * 检查{@code int}的值并返回结果
   *
   * @param value the int value                 要检查的int值
   * @return a result                           返回结果
   */
  @NotNull R examine(final int value);

  /**
   * Examines a {@code int} array and returns a result.
   * 检查{@code int}数组并返回结果
   *
   * @param values the int values               要检查的int值
   * @return a result                           返回结果
   */
  @NotNull R examine(final int @Nullable [] values);

  /**
   * Examines a {@code long} value and returns a result.
   * 检查{@code long}的值并返回结果
   *
   * @param value the long value                要检查的long值
   * @return a result                           返回结果
   */
  @NotNull R examine(final long value);

  /**
   * Examines a {@code long} array and returns a result.
   * 检查{@code long}数组并返回结果
   *
   * @param values the long values              要检查的long值
   * @return a result                           返回结果
   */
  @NotNull R examine(final long @Nullable [] values);

  /**
   * Examines a {@code short} value and returns a result.
   * 检查{@code short}的值并返回结果
   *
   * @param value the short value               要检查的short值
   * @return a result                           返回结果
   */
  @NotNull R examine(final short value);

  /**
   * Examines a {@code short} array and returns a result.
   * 检查{@code short}数组并返回结果
   *
   * @param values the short values             要检查的short值
   * @return a result                           返回结果
   */
  @NotNull R examine(final short @Nullable [] values);

  /**
   * Examines a {@link String} value and returns a result.
   * 检查{@link String}值并返回结果
   *
   * @param value the string value              要检查的字符串值
   * @return a result                           返回结果
   */
  @NotNull R examine(final @Nullable String value);
}
