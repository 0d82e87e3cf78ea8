package com.prisarel.antibot;

public interface LineWriter
extends Supplier2 {
    public boolean isValid(String value);

    /**
     * Writes the first line, then the rest in order.
     */
    default public void writeLines(String line, String ... lines) {
        ((LineWriter) this).writeLine(line);
        for (String l : lines) {
            ((LineWriter) this).writeLine(l);
        }
    }

    public void writeLine(String line);
}
