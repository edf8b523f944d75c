/*
 * Reads whole files as UTF-8 text and holds the shared store that maps user ID strings to saved
 * user settings in run/user_data.json.
 */
package mirifen;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class DataManager {
    public static final String readAsString(String path) { return readAsString(Path.of(path)); }
    public static final String readAsString(Path path) {
        try {
            return Files.readString(path, Charsets.UTF_8);
        } catch (IOException e) {
            // Callers test for null to detect a missing or unreadable file.
            return null;
        }
    }

    public static final DataRecord<String, UserData> USERS = new DataRecord<>(Path.of("./run/user_data.json"), String.class, UserData.class);
}
