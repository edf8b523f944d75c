/*
 * Checks that DataRecord.loadFromFile replaces the in-memory entries with the file's contents. A
 * missing file returns false and leaves no entry. A shorter write after a longer one still loads.
 * An empty file returns true and leaves no entry.
 */
package mirifen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataRecordTest {
    private static UserData zone(String timezone) {
        UserData data = new UserData();
        data.timezone = timezone;
        return data;
    }

    @Test
    void missingOrEmptyFileLoadsEmptyAndShorterWriteLeavesNoOldBytes(@TempDir Path dir) throws Exception {
        DataRecord<String, UserData> record = new DataRecord<>(dir.resolve("users.json"), String.class, UserData.class);
        record.set("1", zone("UTC"));
        assertFalse(record.loadFromFile());
        assertNull(record.get("1"));

        record.set("1", zone("America/Los_Angeles"));
        record.writeToFile();
        // America/Los_Angeles is longer than UTC, so any tail bytes kept from the first write
        // would spoil the second load.
        record.set("1", zone("UTC"));
        record.writeToFile();
        assertTrue(record.loadFromFile());
        assertEquals("UTC", record.get("1").timezone);

        Files.writeString(dir.resolve("users.json"), "");
        assertTrue(record.loadFromFile());
        assertNull(record.get("1"));
    }
}
