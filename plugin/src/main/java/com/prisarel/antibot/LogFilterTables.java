package com.prisarel.antibot;

/**
 * Static holder. tableD is the only field visible elsewhere in the package.
 */
class LogFilterTables {

    private static int layerCount;
    private static int columnCount;
    private static int rowCount;
    static int[] tableD;

}
