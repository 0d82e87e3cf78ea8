/*
 * Pairs an Owner with an int count as an immutable value fixed at construction and exposed only
 * through getters.
 */
package com.prisarel.antibot;

public class CountedOwner implements BotCheck {

    private final Owner owner;
    private final int count;

    public CountedOwner(Owner owner, int count) {
        this.owner = owner;
        this.count = count;
    }

    public Owner getOwner() {
        return owner;
    }

    public int getCount() {
        return count;
    }
}
