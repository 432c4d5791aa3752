/*
 * Holds one player report: the reporter's UUID, the reported player's name, a reason, the creation
 * time, the resolution state and the world position. New reports get a fresh random id and the
 * current time. The deserialization constructors take the stored id and timestamp instead. Both
 * paths end in one full constructor, and any missing coordinates become 0,0,0 in "world". Equality
 * and hashing use only the id, and the formatting helpers build the strings used for display.
 */
package com.mitetec.ReportCheckView;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.UUID;

public class Report {

    /**
     * The only field used by equals and hashCode, so two reports with the same id are treated as
     * the same report even if their other fields differ.
     */
    private final UUID id;
    private final UUID reporter;
    private final String reported;
    private String reason;
    private final Date timestamp;
    /**
     * Resolution state is spread over resolved, resolver and resolverTimestamp, and each has its
     * own setter; nothing here keeps them consistent, so callers must update them together.
     */
    private boolean resolved;
    private UUID resolver;
    private Date resolverTimestamp;
    /**
     * Starts as null on new reports and is filled in later through the setter.
     */
    private String reporterName;
    private String resolverName;

    // ── Координаты положения репортера на момент создания ──
    private final double locationX;
    private final double locationY;
    private final double locationZ;
    /**
     * Never null: both full constructors replace a null world with "world".
     */
    private final String world;

    /** Конструктор для новых репортов без координат — 0,0,0 / world */
    public Report(UUID reporter, String reported, String reason) {
        // Delegates so that id generation, the null checks and the world default live in one
        // place.
        this(reporter, reported, reason, 0, 0, 0, "world");
    }

    /** Конструктор для новых репортов с явными координатами */
    public Report(UUID reporter, String reported, String reason,
                  double x, double y, double z, String world) {
        // A new report always gets a random id and the current time; only the storage constructors
        // accept existing values.
        this.id = UUID.randomUUID();
        this.reporter = Objects.requireNonNull(reporter, "Reporter UUID cannot be null");
        this.reported = Objects.requireNonNull(reported, "Reported player name cannot be null");
        this.reason = Objects.requireNonNull(reason, "Reason cannot be null");
        this.timestamp = new Date();
        this.resolved = false;
        this.reporterName = null;
        this.resolverName = null;
        this.locationX = x;
        this.locationY = y;
        this.locationZ = z;
        this.world = world != null ? world : "world";
    }

    /** Конструктор для десериализации из хранилища (без координат) */
    public Report(UUID id, UUID reporter, String reported, String reason, Date timestamp,
                  boolean resolved, UUID resolver, Date resolverTimestamp,
                  String reporterName, String resolverName) {
        // Used for stored data without coordinates: position falls back to 0,0,0 in "world", as
        // for new reports.
        this(id, reporter, reported, reason, timestamp, resolved,
             resolver, resolverTimestamp, reporterName, resolverName,
             0, 0, 0, "world");
    }

    /** Полный конструктор для десериализации (с координатами) */
    public Report(UUID id, UUID reporter, String reported, String reason, Date timestamp,
                  boolean resolved, UUID resolver, Date resolverTimestamp,
                  String reporterName, String resolverName,
                  double x, double y, double z, String world) {
        this.id = Objects.requireNonNull(id, "ID cannot be null");
        this.reporter = Objects.requireNonNull(reporter, "Reporter UUID cannot be null");
        this.reported = Objects.requireNonNull(reported, "Reported player name cannot be null");
        this.reason = Objects.requireNonNull(reason, "Reason cannot be null");
        // Required because isRecent, getFormattedTimestamp and toString dereference the timestamp
        // without a null check.
        this.timestamp = Objects.requireNonNull(timestamp, "Timestamp cannot be null");
        this.resolved = resolved;
        this.resolver = resolver;
        this.resolverTimestamp = resolverTimestamp;
        this.reporterName = reporterName;
        this.resolverName = resolverName;
        this.locationX = x;
        this.locationY = y;
        this.locationZ = z;
        this.world = world != null ? world : "world";
    }

    // ── Getters ──────────────────────────────────────────────────────────────

    public UUID getId() { return id; }
    public UUID getReporter() { return reporter; }
    public String getReported() { return reported; }
    public String getReason() { return reason; }
    public void setReason(String reason) { this.reason = Objects.requireNonNull(reason, "Reason cannot be null"); }
    public Date getTimestamp() { return timestamp; }
    public boolean isResolved() { return resolved; }
    public void setResolved(boolean resolved) { this.resolved = resolved; }
    public UUID getResolver() { return resolver; }
    public void setResolver(UUID resolver) { this.resolver = resolver; }
    public Date getResolverTimestamp() { return resolverTimestamp; }
    public void setResolverTimestamp(Date resolverTimestamp) { this.resolverTimestamp = resolverTimestamp; }
    public String getReporterName() { return reporterName; }
    public void setReporterName(String reporterName) { this.reporterName = reporterName; }
    public String getResolverName() { return resolverName; }
    public void setResolverName(String resolverName) { this.resolverName = resolverName; }

    public double getLocationX() { return locationX; }
    public double getLocationY() { return locationY; }
    public double getLocationZ() { return locationZ; }
    public String getWorld() { return world; }

    /** Читаемые координаты: "X: 100 Y: 64 Z: -250 (world_nether)" */
    public String getFormattedLocation() {
        // The int casts truncate toward zero, so x = -250.7 prints as -250 and y = 63.9 prints as
        // 63.
        return String.format("X: %d Y: %d Z: %d (%s)",
                (int) locationX, (int) locationY, (int) locationZ, world);
    }

    /**
     * True only if the report was created strictly after the moment 24 hours before now, measured
     * by the local clock.
     */
    public boolean isRecent() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR, -24);
        return timestamp.after(calendar.getTime());
    }

    public String getFormattedTimestamp() {
        // Gives day.month.year hour:minute using the 24-hour clock and the default time zone.
        return String.format("%1$td.%1$tm.%1$tY %1$tH:%1$tM", timestamp);
    }

    public String getFormattedResolverTimestamp() {
        // Returns null instead of throwing when no resolution time is set, so callers must handle
        // null.
        if (resolverTimestamp == null) return null;
        return String.format("%1$td.%1$tm.%1$tY %1$tH:%1$tM", resolverTimestamp);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // Report.
        if (o == null || getClass() != o.getClass()) return false;
        Report report = (Report) o;
        return Objects.equals(id, report.id);
    }

    @Override
    public int hashCode() { return Objects.hash(id); }

    @Override
    public String toString() {
        // The location appears in truncated form, because it comes from getFormattedLocation.
        return String.format(
            "Report{id=%s, reporter=%s, reported='%s', reason='%s', timestamp=%s, resolved=%s, location=%s}",
            id, reporter, reported, reason, timestamp, resolved, getFormattedLocation());
    }
}
