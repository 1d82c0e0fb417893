/*
 * Exports stored playtime data to a CSV file under the plugin data folder through
 * CsvExportService. The sender gets a start message at once, then a finish or failure message when
 * the background task ends.
 */
package dev.pritaria.command;

import dev.pritaria.PritaRiaPlugin;
import dev.pritaria.export.CsvExportService;
import dev.pritaria.libs.adventure.text.minimessage.tag.resolver.Placeholder;

import java.io.File;

import org.bukkit.command.CommandSender;

/**
 * Exports all playtime data to a CSV file, running asynchronously.
 */
public final class ExportSubCommand implements SubCommand {

    private final PritaRiaPlugin plugin;

    public ExportSubCommand(PritaRiaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String name() {
        return "export";
    }

    @Override
    public String permission() {
        return "playtime.export";
    }

    @Override
    public String usage() {
        return "/playtime export";
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Sent before scheduling, so the sender has feedback while the export runs.
        plugin.messages().send(sender, "export.started");
        CsvExportService exportService = new CsvExportService(plugin.storage(), plugin.getDataFolder());
        plugin.foliaLib().getScheduler().runAsync(task -> {
            try {
                // The blocking export runs on the async task, which keeps file and storage work
                // off the calling thread.
                File file = exportService.exportBlocking();
                plugin.messages().send(sender, "export.finished",
                        Placeholder.unparsed("path", file.getPath()));
            } catch (Exception e) {
                // String.valueOf turns a null exception message into the text "null" instead of
                // passing null to the placeholder.
                plugin.messages().send(sender, "export.failed",
                        Placeholder.unparsed("reason", String.valueOf(e.getMessage())));
            }
        });
    }
}
