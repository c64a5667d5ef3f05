package com.vellara.model.finding;

/**
 * A field of a class.
 */
public class JField extends Location {

    /**
     * Only the name is held here; the class and line are in Location. It is written as a field
     * element.
     */
    private final String name;

    /**
     * @param className the binary name of the class
     * @param name the field name
     * @param line the line number, 0 when unknown
     */
    public JField(String className, String name, int line) {
        super(className, line);
        this.name = name;
    }

    /**
     * @return the field name
     */
    public String getName() {
        return name;
    }
}
