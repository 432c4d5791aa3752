package com.mitetec.ReportCheckView;

import java.util.Date;
import java.util.Objects;
import java.util.UUID;

/**
 * A player report. Id, reporter, reported player, reason and creation time are fixed once built;
 * only the resolved flag and the resolver change later.
 */
public class Report {
    private final UUID id;
    private final UUID reporter;
    private final UUID reported;
    private final String reason;
    private final Date timestamp;
    private boolean resolved;
    private UUID resolver;

    /**
     * All three arguments must be non-null, or a NullPointerException with the given message is
     * thrown. The id is random and the timestamp is the construction time.
     */
    public Report(UUID reporter, UUID reported, String reason) {
        this.id = UUID.randomUUID();
        this.reporter = Objects.requireNonNull(reporter, "Reporter UUID cannot be null");
        this.reported = Objects.requireNonNull(reported, "Reported UUID cannot be null");
        this.reason = Objects.requireNonNull(reason, "Reason cannot be null");
        this.timestamp = new Date();
        this.resolved = false;
    }

    public UUID getId() {
        return id;
    }

    public UUID getReporter() {
        return reporter;
    }

    public UUID getReported() {
        return reported;
    }

    public String getReason() {
        return reason;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public boolean isResolved() {
        return resolved;
    }

    public void setResolved(boolean resolved) {
        this.resolved = resolved;
    }

    /**
     * Null until setResolver is called with a player id.
     */
    public UUID getResolver() {
        return resolver;
    }

    public void setResolver(UUID resolver) {
        this.resolver = resolver;
    }
}
