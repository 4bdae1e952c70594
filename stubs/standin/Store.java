/*
 * Part of the stand-in host (not shipped with the plug-ins): the records behind
 * HRBaseServiceHelper, kept in memory and loaded from and written back to a JSON file of entity
 * number -> list of records. A JSON object is a DynamicObject, an array an entry collection, a
 * whole number a long, a "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss" string a date.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final String DATE = "yyyy-MM-dd";
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final Map<String, List<DynamicObject>> TABLES = new LinkedHashMap<>();
    private static long lastId;

    private Store() {
    }

    /** Empties the store, then reads the file if there is one. */
    public static void load(Path file) throws IOException {
        TABLES.clear();
        lastId = 0;
        if (Files.exists(file)) {
            JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
            root.entrySet().forEach(table -> TABLES.put(table.getKey(), (DynamicObjectCollection) fromJson(table.getValue())));
        }
    }

    public static void save(Path file) throws IOException {
        Files.write(file, format(TABLES).getBytes(StandardCharsets.UTF_8));
    }

    public static String format(Object value) {
        return GSON.toJson(toJson(value));
    }

    public static Object fromJson(JsonElement json) {
        if (json.isJsonNull()) {
            return null;
        }
        if (json.isJsonObject()) {
            DynamicObject record = new DynamicObject();
            json.getAsJsonObject().entrySet().forEach(field -> record.set(field.getKey(), fromJson(field.getValue())));
            lastId = Math.max(lastId, record.getLong("id"));
            return record;
        }
        if (json.isJsonArray()) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            json.getAsJsonArray().forEach(row -> rows.add((DynamicObject) fromJson(row)));
            return rows;
        }
        JsonPrimitive value = json.getAsJsonPrimitive();
        if (value.isBoolean()) {
            return value.getAsBoolean();
        }
        if (value.isNumber()) {
            BigDecimal number = value.getAsBigDecimal();
            return number.stripTrailingZeros().scale() <= 0 ? (Object) number.longValueExact() : number;
        }
        String text = value.getAsString();
        try {
            if (text.matches("\\d{4}-\\d{2}-\\d{2}")) {
                return new SimpleDateFormat(DATE).parse(text);
            }
            if (text.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
                return new SimpleDateFormat(DATE_TIME).parse(text);
            }
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
        return text;
    }

    private static JsonElement toJson(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof Map) {
            JsonObject json = new JsonObject();
            ((Map<?, ?>) value).forEach((name, field) -> json.add(String.valueOf(name), toJson(field)));
            return json;
        }
        if (value instanceof DynamicObject) {
            return toJson(((DynamicObject) value).getValues());
        }
        if (value instanceof Collection) {
            JsonArray json = new JsonArray();
            ((Collection<?>) value).forEach(row -> json.add(toJson(row)));
            return json;
        }
        if (value instanceof Date) {
            return new JsonPrimitive(new SimpleDateFormat(DATE_TIME).format((Date) value));
        }
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        return new JsonPrimitive(String.valueOf(value));
    }

    public static DynamicObject copy(DynamicObject record) {
        return (DynamicObject) fromJson(toJson(record));
    }

    /**
     * The stored records of the entity that meet every filter (not copies). On the platform the
     * rows of batch bills (talp_bentryexitpool) are records of talp_entryexitpoolbase too, so a
     * search of talp_entryexitpoolbase also goes through them.
     */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> records = new ArrayList<>(TABLES.getOrDefault(entity, new ArrayList<>()));
        if ("talp_entryexitpoolbase".equals(entity)) {
            TABLES.getOrDefault("talp_bentryexitpool", new ArrayList<>()).forEach(bill -> records.addAll(bill.getDynamicObjectCollection("entryentity")));
        }
        return records.stream()
                .filter(record -> Arrays.stream(filters).allMatch(filter -> matches(record, filter.getProperty(), filter)))
                .collect(Collectors.toList());
    }

    /** Writes copies of the records, replacing those of the same id; new records and rows get new ids. */
    public static void write(String entity, DynamicObject[] records) {
        List<DynamicObject> table = TABLES.computeIfAbsent(entity, key -> new ArrayList<>());
        for (DynamicObject record : records) {
            assignIds(record);
            long id = record.getLong("id");
            DynamicObject stored = copy(record);
            int at = IntStream.range(0, table.size()).filter(i -> table.get(i).getLong("id") == id).findFirst().orElse(-1);
            if (at < 0) {
                table.add(stored);
            } else {
                table.set(at, stored);
            }
        }
    }

    private static void assignIds(DynamicObject record) {
        if (record.getLong("id") == 0) {
            record.set("id", ++lastId);
        }
        record.getValues().values().stream().filter(value -> value instanceof DynamicObjectCollection)
                .forEach(rows -> ((DynamicObjectCollection) rows).forEach(Store::assignIds));
    }

    /**
     * A dotted property walks references ("employee.id") and matches a record when any row of an
     * entry collection on the way matches ("entryentity.recommendid").
     */
    private static boolean matches(DynamicObject record, String property, QFilter filter) {
        int dot = property.indexOf('.');
        Object value = record.get(dot > 0 ? property.substring(0, dot) : property);
        if (dot > 0 && value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).stream().anyMatch(row -> matches(row, property.substring(dot + 1), filter));
        }
        Object key = key(dot > 0 ? record.get(property) : value);
        switch (filter.getCP()) {
            case "=":
                return key.equals(key(filter.getValue()));
            case "!=":
                return !key.equals(key(filter.getValue()));
            case "in":
                return ((Collection<?>) filter.getValue()).stream().map(Store::key).anyMatch(key::equals);
            case "not in":
                return ((Collection<?>) filter.getValue()).stream().map(Store::key).noneMatch(key::equals);
            default:
                throw new IllegalArgumentException("unknown compare type " + filter.getCP());
        }
    }

    /** A reference compares by its id, a number as a long; an empty value as 0, as the platform stores it. */
    private static Object key(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return 0L;
        }
        return value instanceof Number ? (Object) ((Number) value).longValue() : value;
    }
}
