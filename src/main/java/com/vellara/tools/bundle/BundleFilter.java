package com.vellara.tools.bundle;

/**
 * Selects bundles.
 */
public interface BundleFilter {

    /**
     * @param bundle a bundle
     * @return true if the bundle is selected
     */
    boolean matches(BundleFile bundle);
}
