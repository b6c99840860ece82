package kd.fi.pa.example;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.OrmStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Loads a data file into the stand-in host: the entity definitions it registers, then its rows.
 * Format (README, "Data files"):
 * {@code {"entities": [<definition>...], "rows": {"<entity>": [{"id": 1, "field": value,
 * "<entry>": [{...}], "<mulbasedata>": [pk, ...]}, ...]}}}; entities are filled in the order they
 * appear under "rows"; a row whose id is already stored replaces it.
 */
public final class DataFileLoader {

    private DataFileLoader() {
    }

    /**
     * Reads the whole file as UTF-8 text and loads it. A read failure becomes an
     * IllegalArgumentException that names the file.
     */
    public static void load(File file) {
        try {
            loadJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + file + ": " + e.getMessage(), e);
        }
    }

    public static void load(InputStream in) {
        // The stream is closed here, whether loading succeeds or fails, so the caller gives up the
        // stream on this call.
        try (InputStream input = in) {
            loadJson(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read data file: " + e.getMessage(), e);
        }
    }

    /** Loads a data file given as JSON text. */
    public static void loadJson(String json) {
        // OrderedField keeps the key order of the text. Entities under "rows" are therefore saved
        // in file order, and each row's fields are set in the order written.
        JSONObject data = JSON.parseObject(json, Feature.OrderedField);
        List<?> entities = data.getJSONArray("entities");
        // A missing "entities" array registers nothing. All definitions are registered and their
        // tables ensured before any row is built, so a row may use an entity defined in the same
        // file.
        for (Object definition : entities == null ? List.of() : entities) {
            OrmStore.ensureTables(EntityMetadataCache.register(asMap(definition)));
        }
        JSONObject rows = data.getJSONObject("rows");
        if (rows == null) {
            return;
        }
        for (Map.Entry<String, Object> entity : rows.entrySet()) {
            List<DynamicObject> objs = new ArrayList<>();
            // Each entity's rows are saved in one batch. An empty list saves an empty array. A
            // value that is not an array fails with ClassCastException.
            for (Object row : (List<?>) entity.getValue()) {
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity.getKey());
                fill(obj, asMap(row));
                objs.add(obj);
            }
            SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
        }
    }

    /** Empties the store: drops all tables and forgets all entity definitions (for tests). */
    public static void reset() {
        OrmStore.reset();
    }

    /**
     * Sets one row's fields by property kind. A key with no matching property falls to the plain
     * set.
     */
    private static void fill(DynamicObject obj, Map<String, Object> row) {
        for (Map.Entry<String, Object> field : row.entrySet()) {
            IDataEntityProperty p = obj.getDataEntityType().getProperty(field.getKey());
            if (p instanceof MulBasedataProp) {
                for (Object pk : (List<?>) field.getValue()) {
                    // One sub-row per primary key, holding the key in fbasedataid. For example,
                    // [3, 5] adds two sub-rows.
                    obj.getDynamicObjectCollection(field.getKey()).addNew().set("fbasedataid", pk);
                }
            } else if (p instanceof EntryProp) {
                for (Object entryRow : (List<?>) field.getValue()) {
                    // Entry rows are filled recursively, so entries may nest further entries.
                    fill(obj.getDynamicObjectCollection(field.getKey()).addNew(), asMap(entryRow));
                }
            } else {
                obj.set(field.getKey(), field.getValue());
            }
        }
    }

    /**
     * A JSON object parses to a JSONObject, which is a Map. Any other element fails with
     * ClassCastException here.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        return (Map<String, Object>) value;
    }
}
