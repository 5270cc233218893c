package com.mbridge.msdk.foundation.same.report.metrics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the metrics of each load, by the local request id of its campaigns.
 */
public final class MetricsManager {

    private static final MetricsManager INSTANCE = new MetricsManager();

    private final Map<String, ReportMetrics> metricsMap = new ConcurrentHashMap<>();

    private MetricsManager() {
    }

    public static MetricsManager getInstance() {
        return INSTANCE;
    }

    public Map<String, ReportMetrics> getMetricsMap() {
        return metricsMap;
    }
}
