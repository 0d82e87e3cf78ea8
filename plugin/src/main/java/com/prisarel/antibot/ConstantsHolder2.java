package com.prisarel.antibot;

class ConstantsHolder2 {

    private static int keyOne;
    private static int keyTwo;
    static int[] lookupTable;
    private static int keyThree;
    private static int keyFour;
    private static int keyFive;
}
