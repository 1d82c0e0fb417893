package dev.pritaria.libs.adventure.key;

import org.jetbrains.annotations.NotNull;

/**
 * An object that is associated with a given key.
 */
public interface Keyed {
  /**
   * Gets the key associated with the implementation.
   *
   * @return the associated key
   */
  @NotNull
  Key key();
}
