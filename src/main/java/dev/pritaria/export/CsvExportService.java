/*
 * Writes every record from Storage.allRecords into a new CSV file under an exports subfolder of
 * the data folder and returns that file. exportBlocking reads storage and writes the file on the
 * calling thread. The header's column order matches the order of values joined on each row. Only
 * the username goes through escape, because every other field is a UUID or a number and cannot
 * contain a comma or quote.
 */
package dev.pritaria.export;

import dev.pritaria.storage.PlayerTimeRecord;
import dev.pritaria.storage.Storage;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

public final class CsvExportService {
    private final Storage storage;
    private final File dataFolder;

    public CsvExportService(Storage storage, File dataFolder) {
        this.storage = storage;
        this.dataFolder = dataFolder;
    }

    public File exportBlocking() throws IOException {
        File exportsDir = new File(dataFolder, "exports");
        if (!exportsDir.exists()) {
            exportsDir.mkdirs();
        }
        // The epoch-millisecond stamp gives each export its own file name instead of reusing one
        // fixed name.
        File file = new File(exportsDir, "playtime-export-" + System.currentTimeMillis() + ".csv");
        // Records are fetched before the writer opens, so a storage failure throws before any file
        // is created.
        List<PlayerTimeRecord> records = storage.allRecords();
        // Try-with-resources closes the writer even if a write throws, and the file is always
        // UTF-8 whatever the platform default is.
        try (Writer writer = new FileWriter(file, StandardCharsets.UTF_8)) {
            writer.write("uuid,username,total_active_seconds,total_afk_seconds,today_active_seconds,week_active_seconds,month_active_seconds,current_streak_days,longest_streak_days,last_seen_epoch_millis\n");
            for (PlayerTimeRecord r : records) {
                writer.write(String.join(",",
                        r.uuid().toString(),
                        escape(r.username()),
                        String.valueOf(r.totalActiveSeconds()),
                        String.valueOf(r.totalAfkSeconds()),
                        String.valueOf(r.todayActiveSeconds()),
                        String.valueOf(r.weekActiveSeconds()),
                        String.valueOf(r.monthActiveSeconds()),
                        String.valueOf(r.currentStreakDays()),
                        String.valueOf(r.longestStreakDays()),
                        String.valueOf(r.lastSeenEpochMillis())));
                writer.write("\n");
            }
        }
        return file;
    }

    /**
     * Null becomes an empty field. A value containing a comma or double quote is wrapped in quotes
     * with each inner quote doubled, so a"b,c is written as "a""b,c".
     */
    private String escape(String value) {
        if (value == null) {
            return "";
        }
        if (value.contains(",") || value.contains("\"")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }
}
