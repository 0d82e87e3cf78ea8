// Stand-in for the Velocity API (not served by any registry): only the members that the project calls.
package com.velocitypowered.api.event;

public interface ResultedEvent<R extends ResultedEvent.Result> {

    R getResult();

    void setResult(R result);

    interface Result {

        boolean isAllowed();
    }
}
