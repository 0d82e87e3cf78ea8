/*
 * Callback that signals either success or failure, with no data.
 */
package com.prisarel.antibot;

public interface StatusListener
{
    void onSuccess();
    
    void onFailure();
}
