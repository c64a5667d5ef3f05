package com.vellara.tools.bundle;

import java.util.List;

/**
 * The bundles that a finder found.
 */
public class BundleSet {

    /**
     * Held as given; get returns this same list.
     */
    private final List<BundleFile> bundles;

    /**
     * @param bundles the bundles, in the order they were found
     */
    public BundleSet(List<BundleFile> bundles) {
        this.bundles = bundles;
    }

    /**
     * @return the bundles, in the order they were found
     */
    public List<BundleFile> get() {
        return bundles;
    }
}
