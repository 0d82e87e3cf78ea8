package com.prisarel.antibot;

public interface LineWriter
extends Supplier2 {
    public boolean isValid(String value);

    /**
     * Writes the first line, then the rest in order. This only works when the implementation is
     * DefaultLineWriter; otherwise it throws ClassCastException.
     */
    default public void writeLines(String line, String ... lines) {
        ((DefaultLineWriter) this).writeLine(line);
        for (String l : lines) {
            ((DefaultLineWriter) this).writeLine(l);
        }
    }

    public void writeLine(String line);
}
