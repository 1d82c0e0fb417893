/**
 * Flags the whole internal package as internal, outside the supported API.
 */
@ApiStatus.Internal
package dev.pritaria.libs.adventure.internal;

import org.jetbrains.annotations.ApiStatus;
