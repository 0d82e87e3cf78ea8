/*
 * Holds a private case-insensitive prefix check.
 */
package com.prisarel.antibot;

import java.util.Locale;

public class LowerCasePrefixUtil {
    
    private static int unitFlag;
    static {
        unitFlag = Integer.reverse(Integer.MIN_VALUE);
    }
    
    /**
     * Only str is lower-cased (English locale), so prefix must already be lower case to match.
     */
    private static boolean startsWithIgnoreCase(String prefix, String str) {
        return str.toLowerCase(java.util.Locale.ENGLISH).startsWith(prefix);
    }

}
