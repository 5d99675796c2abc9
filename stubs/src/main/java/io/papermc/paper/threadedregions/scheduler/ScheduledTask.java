// Stand-in for Folia's API: only compiled against, since the stand-in is not regionised.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {

    /**
     * Returns nothing here; Folia's cancel returns a CancelledState.
     */
    void cancel();
}
