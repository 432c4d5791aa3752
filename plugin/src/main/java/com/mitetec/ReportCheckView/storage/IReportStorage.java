package com.mitetec.ReportCheckView.storage;

import com.mitetec.ReportCheckView.Report;

import java.util.Map;
import java.util.UUID;

/**
 * A place where reports are kept: JSON file, SQLite or MySQL.
 */
public interface IReportStorage {

    /**
     * Opens the storage; false when it cannot be used.
     */
    boolean initialize();

    Map<UUID, Report> loadAll();

    void save(Report report);

    void saveAll(Map<UUID, Report> reports);

    void delete(UUID reportId);

    int deleteResolvedBefore(long cutoffTimestamp);

    void shutdown();

    StorageType getType();
}
