package com.vellara.model.finding;

/**
 * A method of a class.
 */
public class JMethod extends Location {

    /**
     * Only the name is held here; the class and line are in Location. It is written as a method
     * element.
     */
    private final String name;

    /**
     * @param className the binary name of the class
     * @param name the method name
     * @param line the line number, 0 when unknown
     */
    public JMethod(String className, String name, int line) {
        super(className, line);
        this.name = name;
    }

    /**
     * @return the method name
     */
    public String getName() {
        return name;
    }
}
