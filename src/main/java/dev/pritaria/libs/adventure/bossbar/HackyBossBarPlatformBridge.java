/*
 * Empty, deprecated, package-private abstract class marked as internal platform API.
 */
package dev.pritaria.libs.adventure.bossbar;

import dev.pritaria.libs.adventure.util.PlatformAPI;

import org.jetbrains.annotations.ApiStatus;

@Deprecated
@PlatformAPI
@ApiStatus.Internal
abstract class HackyBossBarPlatformBridge {
}
