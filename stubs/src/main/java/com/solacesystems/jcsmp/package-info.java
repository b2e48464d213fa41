// Stand-in written for this project: it replaces the maker's client API, which can't be used here.
/**
 * Stand-in, written for this project, for the maker's client API (which can't be used here), holding
 * only the members this project calls.
 *
 * <p>Queues are last-value queues kept in memory for the whole JVM: a queue holds only its last
 * message (a copy of the sent map), a send replaces it, and a browser returns it without removing it.
 * Each send also writes the queue's map to one file per queue under the directory named by the
 * system property {@code jcsmp.stub.dir} (default {@code ~/.jcsmp-stub}); a queue is read back from its file on first access, so a restarted program
 * finds its checkpoint. Sessions connect without a network; closing is idempotent.
 */
package com.solacesystems.jcsmp;
