package dev.pritaria.libs.adventure.identity;

import org.jetbrains.annotations.NotNull;

/**
 * Something that features an {@link dev.pritaria.libs.adventure.identity.Identity}.
 * <p>
 * Note that this does not imply equality (or inequality) to the identity, as
 * in many implementations the 'identity' will be a small object that represents
 * part of the object featuring it, not all of it.
 */
public interface Identified {
  /**
   * Gets the identity of the object.
   *
   * @return the identity
   */
  @NotNull
  Identity identity();
}
