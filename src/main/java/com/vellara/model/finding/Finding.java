package com.vellara.model.finding;

import java.util.List;

/**
 * A finding of the analyser: the rule that it breaks and where.
 */
public class Finding {

    /**
     * type is a rule id. locations is held as given; the reader builds a new list for each
     * finding.
     */
    private final String type;
    private final List<Location> locations;

    /**
     * @param type the id of the rule
     * @param locations where the rule is broken
     */
    public Finding(String type, List<Location> locations) {
        this.type = type;
        this.locations = locations;
    }

    /**
     * @return the id of the rule
     */
    public String getType() {
        return type;
    }

    /**
     * @return where the rule is broken
     */
    public List<Location> getLocations() {
        return locations;
    }
}
