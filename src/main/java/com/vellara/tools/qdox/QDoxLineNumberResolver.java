package com.vellara.tools.qdox;

import com.thoughtworks.qdox.JavaDocBuilder;
import com.thoughtworks.qdox.model.AbstractJavaEntity;
import com.thoughtworks.qdox.model.JavaClass;
import com.thoughtworks.qdox.model.JavaMethod;
import com.vellara.model.finding.JField;
import com.vellara.model.finding.JMethod;
import com.vellara.model.finding.Location;
import com.vellara.tools.common.LineNumberResolver;

/**
 * Finds the source line of a field or method in a QDox model.
 */
public class QDoxLineNumberResolver implements LineNumberResolver {

    private final JavaDocBuilder qdox;

    /**
     * @param qdox the model of the sources
     */
    public QDoxLineNumberResolver(JavaDocBuilder qdox) {
        this.qdox = qdox;
    }

    /**
     * @param location a field or method location
     * @return the line of the member (the first of that name) in its class's source, or the
     *         location's own line if the source does not hold it
     */
    @Override
    public int lookup(Location location) {
        // The result is used without a null check, so the model must give a class for any name,
        // even one it does not know.
        JavaClass javaClass = qdox.getClassByName(location.getClassName());
        AbstractJavaEntity member = null;
        // a class without a source URL is binary or unknown: its members have no lines
        if (javaClass.getSource().getURL() != null) {
            if (location instanceof JField) {
                member = javaClass.getFieldByName(((JField) location).getName());
            } else if (location instanceof JMethod) {
                // Overloads share a name, so every overload gets the line of the first one
                // declared.
                member = firstMethod(javaClass, ((JMethod) location).getName());
            }
        }
        // If the member is not found, or the class has no source, the location's own line is kept.
        // That line may be 0.
        return member == null ? location.getLine() : member.getLineNumber();
    }

    /**
     * Returns the first method declared with this name, or null if there is none.
     */
    private static JavaMethod firstMethod(JavaClass javaClass, String name) {
        for (JavaMethod method : javaClass.getMethods()) {
            if (method.getName().equals(name)) {
                return method;
            }
        }
        return null;
    }
}
