package com.vellara.tools.qdox;

import com.thoughtworks.qdox.JavaDocBuilder;
import com.vellara.model.finding.Location;
import com.vellara.tools.common.SourceResolver;

import java.net.URL;

/**
 * Finds a location's source file in a QDox model.
 */
public class QDoxSourceResolver implements SourceResolver {

    private final JavaDocBuilder qdox;

    /**
     * @param qdox the model of the sources
     */
    public QDoxSourceResolver(JavaDocBuilder qdox) {
        this.qdox = qdox;
    }

    /**
     * @param location the location
     * @return the source file that holds the location's class, or null if no source does
     */
    @Override
    public URL getSource(Location location) {
        // Null when the class does not come from an added source tree. CommentSuppressionFilter
        // reads that as no source.
        return qdox.getClassByName(location.getClassName()).getSource().getURL();
    }
}
