// Stand-in of Folia's API: present to plug-ins only when the server runs with --folia.
package io.papermc.paper.threadedregions;

/** Its presence tells plug-ins that the server is Folia. */
public final class RegionizedServer {

    private RegionizedServer() {
    }
}
