/*
 * Single-method callback interface that receives any object through accept.
 */
package com.prisarel.antibot;

public interface ChatTypes {

    void accept(Object object);

}
