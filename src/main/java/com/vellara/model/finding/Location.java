package com.vellara.model.finding;

/**
 * A place in the analysed code: a class and a line in its source, 0 when unknown.
 */
public abstract class Location {

    private final String className;
    /**
     * The line is the only field that is not final, so setLine can replace it after construction.
     * The class name never changes.
     */
    private int line;

    /**
     * @param className the binary name of the class
     * @param line the line number, 0 when unknown
     */
    protected Location(String className, int line) {
        this.className = className;
        this.line = line;
    }

    /**
     * @return the binary name of the class
     */
    public String getClassName() {
        return className;
    }

    /**
     * @return the line number, 0 when unknown
     */
    public int getLine() {
        return line;
    }

    /**
     * @param line the line number, 0 when unknown
     */
    public void setLine(int line) {
        this.line = line;
    }
}
