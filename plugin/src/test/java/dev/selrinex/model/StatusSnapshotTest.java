package dev.selrinex.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import org.junit.jupiter.api.Test;

final class StatusSnapshotTest {
    @Test
    void jsonKeepsEnabledMetricsEscapesTextAndWritesNullsWithTwoDecimals() {
        StatusSnapshot snapshot = new StatusSnapshot(Double.NaN, null, 19.987, null, 7L,
                1, 2, 3, 4, 5, 6, 7, "1.21 \"pre\"\\\n", "a\tb\u0001");
        Set<String> disabled = Set.of("players", "ram", "loaded-chunks", "entities", "uptime");
        assertEquals("{\"tps\":null,\"mspt\":null,\"cpuLoadPercent\":19.99,\"trafficInBytes\":null,"
                + "\"trafficOutBytes\":7,\"minecraftVersion\":\"1.21 \\\"pre\\\"\\\\\\n\","
                + "\"platformName\":\"a\\tb\\u0001\"}", snapshot.toJson(metric -> !disabled.contains(metric)));
    }
}
