/*
 * Default methods forward a page index and a BotGuardProxy delegate to whatever AntiBotBootstrap2
 * getTarget returns.
 */
package com.prisarel.antibot;

public interface DelegatingSink {

    AntiBotBootstrap2 getTarget();

    default void setPageIndex(int pageIndex) {
        getTarget().setPageIndex(pageIndex);
    }

    default void forward(BotGuardProxy target) {
        getTarget().setDelegate(target);
    }
}
