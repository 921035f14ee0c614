/*
 * Collects one metric's type, identifier and metadata through chained setters. track passes the
 * builder itself to MetricSessionHandler, which reads these values through the getters when it
 * writes the log line.
 */
package me.welretor.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

import me.welretor.WelreTorApplication;
import me.welretor.util.DDLog;

/**
 * Builds one analytics metric (type, identifier, metadata); track() hands it to the session
 * handler. Every setter returns the builder.
 */
public class MetricBuilder {

    private static final String TAG = "MetricBuilder";

    private String mMetricType;
    private String mIdentifier;
    /**
     * Insertion order is kept, so metadata is written in the order it was added; adding a key
     * again replaces its value in place.
     */
    private final Map<String, Object> mMetadata = new LinkedHashMap<>();

    public static MetricBuilder create() {
        return new MetricBuilder();
    }

    public MetricBuilder setMetricType(String metricType) {
        mMetricType = metricType;
        return this;
    }

    public MetricBuilder setIdentifier(String identifier) {
        mIdentifier = identifier;
        return this;
    }

    public MetricBuilder addMetadata(String key, Object value) {
        mMetadata.put(key, value);
        return this;
    }

    public String getMetricType() {
        return mMetricType;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * Returns the builder's own map, not a copy.
     */
    public Map<String, Object> getMetadata() {
        return mMetadata;
    }

    public void track() {
        WelreTorApplication app = WelreTorApplication.getInstance();
        // With no application instance the metric is only logged as dropped; it is never queued.
        if (app == null) {
            DDLog.w(TAG, "no application, metric dropped: " + mIdentifier);
            return;
        }
        MetricSessionHandler.getInstance(app).trackMetric(this);
    }
}
