package dev.pritaria.libs.adventure.audience;

import org.jetbrains.annotations.ApiStatus;

/**
 * A message type.
 *
 * @deprecated for legacy usages only
 */
@Deprecated
@ApiStatus.ScheduledForRemoval(inVersion = "5.0.0")
public enum MessageType {
  /**
   * Chat messages.
   */
  @Deprecated
  @ApiStatus.ScheduledForRemoval(inVersion = "5.0.0")
  CHAT,

  /**
   * System messages.
   */
  @Deprecated
  @ApiStatus.ScheduledForRemoval(inVersion = "5.0.0")
  SYSTEM,
}
