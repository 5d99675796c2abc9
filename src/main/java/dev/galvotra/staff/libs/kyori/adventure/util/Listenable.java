package dev.galvotra.staff.libs.kyori.adventure.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * A class that exposes listeners.
 *
 * @param <L> the listener type
 */
public abstract class Listenable<L> {
  /**
   * Copy-on-write: iteration walks a snapshot, so a listener may add or remove listeners during
   * forEachListener without a ConcurrentModificationException.
   */
  private final List<L> listeners = new CopyOnWriteArrayList<>();

  /**
   * Calls the {@code consumer} with each listener.
   *
   * <p>Listeners are invoked in registry order.</p>
   *
   * @param consumer the consumer
   */
  protected final void forEachListener(final @NotNull Consumer<@NotNull L> consumer) {
    for (final L listener : this.listeners) {
      consumer.accept(listener);
    }
  }

  /**
   * Adds a listener.
   *
   * @param listener the listener
   */
  protected final void addListener0(final @NotNull L listener) {
    this.listeners.add(listener);
  }

  /**
   * Removes a listener.
   *
   * @param listener the listener
   */
  protected final void removeListener0(final @NotNull L listener) {
    // Removes only the first equal entry. A listener added twice stays registered once.
    this.listeners.remove(listener);
  }
}
