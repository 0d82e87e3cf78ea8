/*
 * An unchecked exception type with no added state, usable without a throws clause.
 */
package com.prisarel.antibot;

public class AntibotException extends RuntimeException {

}
