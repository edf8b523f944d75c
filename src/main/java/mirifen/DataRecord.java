/*
 * Keeps an in-memory map from IDs to records and fills it from, and writes it back to, one JSON
 * file with Gson. Call loadFromFile before reading so that saved records appear. set changes only
 * memory until writeToFile rewrites the whole file from the current map.
 */
package mirifen;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;

public class DataRecord<IdType, DataType> {
    private final Path path;
    private HashMap<IdType, DataType> data;
    private final Gson gson = new Gson();
    private final Class<IdType> idClass;
    private final Class<DataType> typeClass;

    public DataRecord(Path path, Class<IdType> idClass, Class<DataType> typeClass) {
        this.path = path;
        this.idClass = idClass;
        this.typeClass = typeClass;
        data = new HashMap<>();
    }
    public boolean loadFromFile() {
        String contents = DataManager.readAsString(path);
        if(contents != null) {
            // The key and value classes are passed in because erased generics leave Gson no other
            // way to know which types to build for the map.
            Type type = TypeToken.getParameterized(HashMap.class, idClass, typeClass).getType();
            data = gson.fromJson(contents, type);
            // Gson reads an empty file as null, which holds no records.
            if(data == null) data = new HashMap<>();
            return true;
        } else {
            // A missing or unreadable file starts an empty store and returns false, so a first run
            // needs no file.
            data = new HashMap<>();
            return false;
        }
    }

    public DataType get(IdType id) { return data.get(id); }
    /**
     * A key stored with a null value returns null here, not the fallback, because containsKey is
     * checked rather than the value.
     */
    public DataType getOr(IdType id, DataType fallback) {
        if(data.containsKey(id)) return data.get(id);
        return fallback;
    }
    public void set(IdType id, DataType object) {
        data.put(id, object);
    }

    /**
     * Returns false when the file could not be written.
     */
    public boolean writeToFile() {
        try {
            // TRUNCATE_EXISTING drops the old contents, so a shorter map leaves no stale tail.
            Files.write(this.path, gson.toJson(data).getBytes("UTF-8"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
            return true;
        } catch (UnsupportedEncodingException e) {
            // Write errors are printed and the caller gets false.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
