/*
 * Holds one reading of server metrics and turns it into a JSON object string without a JSON
 * library. toJson asks the caller's filter about each metric group key in a fixed order and
 * appends only the fields of accepted groups, while the add helpers format numbers and quote and
 * escape keys and strings. Boxed fields that are null, and doubles that are not finite, are
 * written as JSON null so a missing reading still gives valid JSON.
 */
package dev.selrinex.model;

import java.util.Locale;
import java.util.StringJoiner;
import java.util.function.Predicate;

public record StatusSnapshot(
        double tps,
        Double mspt,
        Double cpuLoadPercent,
        Long trafficInBytes,
        Long trafficOutBytes,
        long ramUsedMb,
        long ramMaxMb,
        int onlinePlayers,
        int maxPlayers,
        long loadedChunks,
        long entities,
        long uptimeSeconds,
        String minecraftVersion,
        String platformName
) {
    /**
     * One group key such as "players" or "ram" can emit two fields, and a filter that rejects
     * every key gives "{}" from the joiner's prefix and suffix alone. For example, a filter that
     * accepts only "tps" while tps is NaN yields {"tps":null}.
     */
    public String toJson(Predicate<String> metricFilter) {
        StringJoiner json = new StringJoiner(",", "{", "}");
        if (metricFilter.test("players")) {
            addNumber(json, "onlinePlayers", onlinePlayers);
            addNumber(json, "maxPlayers", maxPlayers);
        }
        if (metricFilter.test("tps")) {
            // tps is a primitive double boxed on this call, so a NaN reading, which MonitorService
            // produces when no TPS source exists, becomes null rather than the invalid token NaN.
            addNullableDouble(json, "tps", tps);
        }
        if (metricFilter.test("mspt")) {
            addNullableDouble(json, "mspt", mspt);
        }
        if (metricFilter.test("cpu")) {
            addNullableDouble(json, "cpuLoadPercent", cpuLoadPercent);
        }
        if (metricFilter.test("traffic")) {
            addNullableNumber(json, "trafficInBytes", trafficInBytes);
            addNullableNumber(json, "trafficOutBytes", trafficOutBytes);
        }
        if (metricFilter.test("ram")) {
            addNumber(json, "ramUsedMb", ramUsedMb);
            addNumber(json, "ramMaxMb", ramMaxMb);
        }
        if (metricFilter.test("loaded-chunks")) {
            addNumber(json, "loadedChunks", loadedChunks);
        }
        if (metricFilter.test("entities")) {
            addNumber(json, "entities", entities);
        }
        if (metricFilter.test("uptime")) {
            addNumber(json, "uptimeSeconds", uptimeSeconds);
        }
        if (metricFilter.test("minecraft-version")) {
            addString(json, "minecraftVersion", minecraftVersion);
        }
        if (metricFilter.test("platform")) {
            addString(json, "platformName", platformName);
        }
        return json.toString();
    }

    private static void addNumber(StringJoiner json, String key, long value) {
        json.add(quote(key) + ":" + value);
    }

    private static void addNullableNumber(StringJoiner json, String key, Long value) {
        if (value == null) {
            json.add(quote(key) + ":null");
            return;
        }
        json.add(quote(key) + ":" + value);
    }

    /**
     * Finite values are rounded to two places with Locale.US so the decimal separator is always a
     * dot: 19.987 becomes 19.99 and 3.0 becomes 3.00.
     */
    private static void addNullableDouble(StringJoiner json, String key, Double value) {
        if (value == null || !Double.isFinite(value)) {
            json.add(quote(key) + ":null");
            return;
        }
        json.add(quote(key) + ":" + String.format(Locale.US, "%.2f", value));
    }

    private static void addString(StringJoiner json, String key, String value) {
        json.add(quote(key) + ":" + quote(value));
    }

    private static String quote(String value) {
        return "\"" + escape(value) + "\"";
    }

    private static String escape(String value) {
        StringBuilder escaped = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            switch (character) {
                case '"' -> escaped.append("\\\"");
                case '\\' -> escaped.append("\\\\");
                case '\b' -> escaped.append("\\b");
                case '\f' -> escaped.append("\\f");
                case '\n' -> escaped.append("\\n");
                case '\r' -> escaped.append("\\r");
                case '\t' -> escaped.append("\\t");
                default -> {
                    if (character < 0x20) {
                        escaped.append(String.format(Locale.US, "\\u%04x", (int) character));
                    } else {
                        escaped.append(character);
                    }
                }
            }
        }
        return escaped.toString();
    }
}
