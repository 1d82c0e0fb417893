package dev.pritaria.config;

import java.util.List;

/** A configured day-streak milestone and its reward hooks. */
public record StreakMilestoneDefinition(int days, boolean announce, List<String> commands) {
}
