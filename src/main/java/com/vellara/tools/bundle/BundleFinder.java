package com.vellara.tools.bundle;

/**
 * Finds bundles.
 */
public interface BundleFinder {

    /**
     * @param filter selects the bundles wanted
     * @return the bundles that the filter matches
     */
    BundleSet find(BundleFilter filter);
}
