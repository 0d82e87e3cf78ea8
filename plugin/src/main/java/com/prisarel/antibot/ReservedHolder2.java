package com.prisarel.antibot;

/**
 * Declares no fields or methods, so it holds no state.
 */
class ReservedHolder2 {
}
