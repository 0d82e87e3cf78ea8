/*
 * A StringVault entry that also carries a label string, which getLabel returns.
 */
package com.prisarel.antibot;

public class BotMode extends StringVault {

    /**
     * Integer.reverse(0) is 0, so DEFAULT has internal id zero and null name and label.
     */
    static final BotMode DEFAULT = new BotMode(null, Integer.reverse(0), null);

    final String label;

    public BotMode(String name, int internalId, String label) {
        super(name, internalId);
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
