/*
 * A Netty byte-to-message decoder whose static setup fills VarIntFrameDecoder's constants and
 * string tables and then runs its initStrings. Its bootstrap method serves invokedynamic call
 * sites by binding each to one static method of VarIntFrameDecoder. The class's own static fields
 * are not written here.
 */
package com.prisarel.antibot;

import io.netty.handler.codec.ByteToMessageDecoder;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;

public class NettyFrameDecoder extends ByteToMessageDecoder {

    private static int kIndex;
    private static int cShift;
    private static long keyE;
    private static int jIndex;
    private static long keyF;
    private static long keyI;
    private static int gShift;
    private static long keyC;
    private static int aShift;
    private static int dMask;
    private static String[] tableA;
    private static int bShift;

    // sets up the constants and string tables held by VarIntFrameDecoder
    static {
        // Both shifts of 0 give 0, so baseIndex is 0.
        VarIntFrameDecoder.baseIndex = 0 >>> 86 | 0 << -86;
        // 128 >>> 5 is 4, and 128 << 27 overflows to 0, so shiftAmount is 4.
        VarIntFrameDecoder.shiftAmount = 128 >>> 5 | 128 << -5;
        // Bit 8 reversed lands on bit 23, giving 8388608.
        VarIntFrameDecoder.highBit = Integer.reverse(256);
        VarIntFrameDecoder.initialValue = Integer.reverse(0);
        VarIntFrameDecoder.primaryKey = Long.reverse(4197080900286569180L);
        VarIntFrameDecoder.primarySalt = Long.reverse(-5908722711110090752L);
        // 224 and -224 are both 0 mod 32, so each shift leaves 1 unchanged and increment is 1.
        VarIntFrameDecoder.increment = 1 >>> 224 | 1 << ~224 + 1;
        // The secondary key and salt come from the same literals as the primary pair, so the two
        // pairs hold equal values.
        VarIntFrameDecoder.secondaryKey = Long.reverse(4197080900286569180L);
        VarIntFrameDecoder.secondarySalt = Long.reverse(-5908722711110090752L);
        // Bit 30 reversed lands on bit 1, so stringCount and cacheCount are each 2.
        VarIntFrameDecoder.stringCount = Integer.reverse(1073741824);
        VarIntFrameDecoder.cacheCount = Integer.reverse(1073741824);
        VarIntFrameDecoder.stringTable = new String[VarIntFrameDecoder.stringCount];
        VarIntFrameDecoder.cacheTable = new String[VarIntFrameDecoder.cacheCount];
        // Runs last because it needs both tables already allocated at their sizes.
        VarIntFrameDecoder.initStrings();
    }

    // bootstrap for invokedynamic call sites, bound to a static method of VarIntFrameDecoder
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType descriptor) {
        try {
            // The method type is parsed against VarIntFrameDecoder's class loader, and asType
            // adapts the handle to the descriptor the call site asks for, so a mismatched
            // signature fails here. A MutableCallSite lets the target be replaced later.
            MutableCallSite site = new MutableCallSite(lookup.findStatic(VarIntFrameDecoder.class, new String(new byte[]{Byte.MAX_VALUE ^ 30}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderH.decode("", (byte)114, 65), VarIntFrameDecoder.class.getClassLoader())).asType(descriptor));
            return site;
        }
        catch (Exception e) {
            // Lookup or adaptation failures are rethrown unchecked, with the call-site name and
            // descriptor added to the message and the cause kept.
            throw new RuntimeException(StringDecoderE3.decode("", (byte)114, 70) + name + StringDecoderB2.decode("", (byte)114, 68) + descriptor.toString(), e);
        }
    }
}
