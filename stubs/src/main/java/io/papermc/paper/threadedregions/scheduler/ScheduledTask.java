// Stand-in of Folia's API, written from the plug-in's calls.
package io.papermc.paper.threadedregions.scheduler;

/** A task of one of Folia's schedulers. */
public interface ScheduledTask {

    /** A cancelled task does not run again. */
    void cancel();
}
