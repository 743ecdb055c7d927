// Stand-in for the host platform: only the members that the parts call.
package org.selveno.services.sites;

public class SelvenoSite {

    private final String siteKey;

    public SelvenoSite(String siteKey) {
        this.siteKey = siteKey;
    }

    public String getSiteKey() {
        return siteKey;
    }
}
