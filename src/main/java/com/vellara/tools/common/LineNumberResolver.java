package com.vellara.tools.common;

import com.vellara.model.finding.Location;

/**
 * Finds the source line of a location.
 */
public interface LineNumberResolver {

    /**
     * @param location the location
     * @return its line number
     */
    int lookup(Location location);
}
