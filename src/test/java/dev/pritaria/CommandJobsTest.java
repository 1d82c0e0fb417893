package dev.pritaria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandJobsTest {

    @TempDir
    Path dir;

    @Test
    void ownCardAndAnotherPlayersCard() throws Exception {
        try (TestServer t = TestServer.start(dir, Map.of())) {
            t.join("Steve", "Alex").ticks(60);
            t.run("as Steve /playtime", "as Alex /playtime Steve").ticks(2);
            System.out.println(t.transcript());
            assertTrue(t.sent("Steve").contains("--- Playtime of Steve ---"));
            assertTrue(t.sent("Alex").contains("--- Playtime of Steve ---"));
            assertTrue(t.sent("Steve").contains("Total: 3s"));
        }
    }
}
