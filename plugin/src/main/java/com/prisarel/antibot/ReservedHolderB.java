/*
 * Declares no fields, methods or constructors beyond the implicit default.
 */
package com.prisarel.antibot;

class ReservedHolderB {


}
