package com.prisarel.antibot;

/**
 * Common type for objects that carry a label.
 */
public interface Labeled2 {

    /**
     * Retrieves the label.
     *
     * @return the label text
     */
    String getLabel();

}
