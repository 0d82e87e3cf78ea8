/*
 * Public int flag constants, each computed once at class load from fixed literals using shifts or
 * Integer.reverse. Java reduces shift distances such as 44 or 243 modulo 32, and the masks with ~0
 * leave the result unchanged.
 */
package com.prisarel.antibot;

public class ProtocolConstants8 {

    public static final int FLAG_ENABLED = (3461120 >>> 44 | 3461120 << -44) & ~0;
    public static final int FLAG_STRICT = Integer.reverse(2059403264);
    public static final int FLAG_REQUIRED = 4718592 >>> 243 | 4718592 << -243;
    public static final int FLAG_HIDDEN = Integer.reverse(1073741824);
    public static final int FLAG_SILENT = 32768 >>> 173 | 32768 << -173;
    public static final int FLAG_ADVANCED = 11008 >>> 168 | 11008 << -168;
    public static final int FLAG_LOCKED = (100663296 >>> 89 | 100663296 << ~89 + 1) & ~0;
    public static final int FLAG_DEFAULT = Integer.reverse(1610612736);
    public static final int FLAG_VISIBLE = Integer.reverse(-1073741824);
    public static final int FLAG_BASIC = 104 >>> 162 | 104 << ~162 + 1;
    public static final int FLAG_EXTENDED = Integer.reverse(-520093696);
    public static final int FLAG_INITIAL = Integer.reverse(Integer.MIN_VALUE);

}
