package dev.pritaria.config;

import java.util.List;

/** A configured playtime milestone and its reward hooks. */
public record MilestoneDefinition(long hours, boolean announce, List<String> commands) {
}
