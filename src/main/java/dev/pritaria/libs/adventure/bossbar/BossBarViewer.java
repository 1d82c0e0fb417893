package dev.pritaria.libs.adventure.bossbar;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.UnmodifiableView;

/**
 * Something that is capable of viewing a boss bar.
 */
public interface BossBarViewer {
  /**
   * Get an {@link Iterable} of all boss bars this viewer is currently viewing.
   *
   * @return all boss bars
   */
  @NotNull
  @UnmodifiableView Iterable<? extends BossBar> activeBossBars();
}
