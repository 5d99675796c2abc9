/*
 * Map-like lookup keyed by classes, with a builder that assembles instances. The with and without
 * methods are marked CheckReturnValue, so callers must keep the map those methods return rather
 * than rely on the receiver.
 */
package dev.galvotra.staff.libs.kyori.adventure.util;

import dev.galvotra.staff.libs.kyori.adventure.builder.AbstractBuilder;

import org.jetbrains.annotations.CheckReturnValue;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface InheritanceAwareMap<C, V> {
    @SuppressWarnings("unchecked")
    static <K, E> @NotNull InheritanceAwareMap<K, E> empty() {
        // Every call hands out the single EMPTY instance, cast unchecked to the caller's type
        // parameters.
        return (InheritanceAwareMap<K, E>) InheritanceAwareMapImpl.EMPTY;
    }

    static <K, E> @NotNull Builder<K, E> builder() {
        return new InheritanceAwareMapImpl.BuilderImpl<>();
    }

    static <K, E> @NotNull Builder<K, E> builder(final InheritanceAwareMap<? extends K, ? extends E> existing) {
        // Seeds a fresh builder with all entries of the existing map, so later puts and removes
        // start from those entries.
        return new InheritanceAwareMapImpl.BuilderImpl<K, E>()
            .putAll(existing);
    }

    boolean containsKey(final @NotNull Class<? extends C> key);

    @Nullable V get(final @NotNull Class<? extends C> key);

    // Map-like APIs

    @CheckReturnValue
    @NotNull InheritanceAwareMap<C, V> with(final @NotNull Class<? extends C> key, final @NotNull V value);

    /**
     * The returned map is the result; ignoring it loses the removal.
     */
    @CheckReturnValue
    @NotNull InheritanceAwareMap<C, V> without(final @NotNull Class<? extends C> key);

    interface Builder<C, V> extends AbstractBuilder<InheritanceAwareMap<C, V>> {
        @NotNull Builder<C, V> strict(final boolean strict);

        @NotNull Builder<C, V> put(final @NotNull Class<? extends C> key, final @NotNull V value);

        @NotNull Builder<C, V> remove(final @NotNull Class<? extends C> key);

        @NotNull Builder<C, V> putAll(final @NotNull InheritanceAwareMap<? extends C, ? extends V> other);
    }
}
