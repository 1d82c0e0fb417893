package dev.pritaria.libs.adventure.key;

import org.jetbrains.annotations.NotNull;

/**
 * An object that is associated with a given namespace name.
 * <p>
 * Unlike {@link Key}, the namespace does not include a value.
 */
public interface Namespaced {

  /**
   * Gets the namespace name associated with the implementation.
   *
   * @return the associated namespace
   */
  @KeyPattern.Namespace
  @NotNull
  String namespace();

}
