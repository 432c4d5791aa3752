package com.mitetec.ReportCheckView.storage;

/**
 * The storage.type values. Anything unknown or missing is JSON.
 */
public enum StorageType {
    JSON, MYSQL, SQLITE;

    public static StorageType fromString(String name) {
        if (name != null) {
            for (StorageType type : values()) {
                if (type.name().equalsIgnoreCase(name.trim())) return type;
            }
        }
        return JSON;
    }
}
