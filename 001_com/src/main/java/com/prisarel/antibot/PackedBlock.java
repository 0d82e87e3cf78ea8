/*
 * Holds four int values and a byte payload, all package-visible; the constructor stores the given
 * array reference itself, not a copy.
 */
package com.prisarel.antibot;

public class PackedBlock {
    int firstValue;
    int secondValue;
    int thirdValue;
    int fourthValue;
    byte[] payload;

    public PackedBlock(int first, int second, int third, int fourth, byte[] data) {
        this.firstValue = first;
        this.secondValue = second;
        this.thirdValue = third;
        this.fourthValue = fourth;
        this.payload = data;
    }
}
