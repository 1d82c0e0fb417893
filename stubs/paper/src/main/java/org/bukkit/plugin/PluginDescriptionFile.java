// Stand-in for the Bukkit/Paper API type of this name (no registry here serves it): only the members that are called.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** plugin.yml, read as Bukkit reads it. */
public final class PluginDescriptionFile {
    private final Map<String, Object> raw;

    public PluginDescriptionFile(InputStream stream) {
        this.raw = new Yaml().load(stream);
    }

    public String getName() { return (String) raw.get("name"); }
    public String getVersion() { return String.valueOf(raw.get("version")); }
    public String getMain() { return (String) raw.get("main"); }
    public List<String> getDepend() { return list("depend"); }
    public List<String> getSoftDepend() { return list("softdepend"); }

    /** Command name to its attributes (aliases, usage, permission). */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        return (Map<String, Map<String, Object>>) raw.getOrDefault("commands", Map.of());
    }

    /** Permission name to its attributes (default, description). */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getPermissions() {
        return (Map<String, Map<String, Object>>) raw.getOrDefault("permissions", Map.of());
    }

    @SuppressWarnings("unchecked")
    private List<String> list(String key) {
        return (List<String>) raw.getOrDefault(key, List.of());
    }
}
