package com.vellara.tools.common;

import com.vellara.model.finding.Location;

import java.net.URL;

/**
 * Finds the source file of a location.
 */
public interface SourceResolver {

    /**
     * @param location the location
     * @return the source file of the location's class, or null if there is none
     */
    URL getSource(Location location);
}
