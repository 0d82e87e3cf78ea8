/*
 * Formats byte counts as a scaled number plus a unit symbol, and assembles time and date format
 * strings from a PacketFactory. Every literal piece of text is held encrypted and recovered on
 * first use. At class initialisation a static block derives many small indices and keys by bit
 * operations, allocates the encrypted and decrypted string tables, fills the encrypted table, and
 * then decodes the byte unit, number pattern, unit symbols and default locale. Each decodeSite
 * method lazily links a MutableCallSite, through the bootstrap method and CallSiteLinkage, to the
 * static decrypting method that the bootstrap looks up, and then calls it with an index and a key.
 * CallSiteLinkage keeps one slot per site in a shared atomic array, so linking, and any linkage
 * failure, happens once and is replayed on later calls.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.DecimalFormat;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * All members are static and nothing here creates an instance; the static initialiser after the
 * field list must complete before any format method can return, because those methods read its
 * tables and decoded values.
 */
public class StringDecoder7 {

    /**
     * Returns the string for one index and key through call-site slot 0; the first call links the
     * site and every later call reuses it. decodeSite1 to decodeSite26 repeat this exact shape,
     * each using the slot one above its own number, because slot 1 belongs to the bootstrap
     * handle.
     */
    private static String decodeSite0(int i, long l) {
        // A null slot means no call has linked this site yet; a non-null slot holds either the
        // linked CallSite or the LinkageError from the first attempt.
        CallSiteLinkage builtObject = CallSiteLinkage.cells.get(0);
        if (builtObject == null) {
            try {
                // keep stores only while the slot is still empty, so when two threads link at once
                // both continue with whichever CallSiteLinkage was stored first; the bootstrap may
                // run more than once, but only one result survives.
                builtObject = CallSiteLinkage.keep(0, CallSiteLinkage.site(
                    StringDecoder7.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    StringDecoder7.decodeSiteType()
                ), null);
            } catch (LinkageError linkageError) {
                // The failure is cached rather than retried, so every later call on this site
                // throws the same LinkageError from get(). This also catches an error that
                // bootstrapHandle replays from slot 1, since that error is thrown while the
                // arguments for site are being built.
                builtObject = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the static call shape to equal the target type exactly, which is
            // why the result is cast to String and the arguments stay int and long; site has
            // already checked the target against decodeSiteType. The target is read on every call,
            // so a changed MutableCallSite target takes effect here.
            return (String) ((CallSite) builtObject.get()).getTarget().invokeExact(i, l);
        } catch (Throwable throwable) {
            // pass rethrows the original throwable unchanged, so checked exceptions raised while
            // decrypting reach the caller without wrapping, even though this method declares none.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Finds the static bootstrap handle once and caches it in slot 1, which every decodeSite
     * method shares, so the reflective search happens once per class load rather than once per
     * site.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage builtObject = CallSiteLinkage.cells.get(1);
        if (builtObject == null) {
            try {
                // The handle is looked up with bootstrapType, so it must match a method that takes
                // a Lookup, a String and a MethodType and returns Object.
                builtObject = CallSiteLinkage.keep(1, MethodHandles.lookup()
                    .findStatic(StringDecoder7.class,
                        "",
                        StringDecoder7.bootstrapType()
                    ), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflective exceptions are turned into the matching LinkageError by failure, so
                // slot 1 only ever holds a handle or a LinkageError, and get() can rethrow without
                // checked exceptions.
                builtObject = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                builtObject = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        // After a failed lookup, this throws the cached LinkageError on every call instead of
        // searching again.
        return (MethodHandle) builtObject.get();
    }

    /**
     * Builds (Lookup, String, MethodType)Object, the shape of the bootstrap method below; site
     * passes exactly these three arguments in this order.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class[]{
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class
        };
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * Builds (int, long)String, the type every decode site is linked to. site compares the
     * bootstrap result against it, so it must agree with the invokeExact calls and with the asType
     * adaptation in bootstrap.
     */
    private static MethodType decodeSiteType() {
        Class<?>[] parameterTypes = new Class[]{
            Integer.TYPE,
            Long.TYPE
        };
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Same linking steps as decodeSite0, on slot 2; its string becomes the pattern for sizeFormat
     * and is decoded once in the static block.
     */
    private static String decodeSite1(int i, long l) {
        CallSiteLinkage builtObject = CallSiteLinkage.cells.get(2);
        if (builtObject == null) {
            try {
                builtObject = CallSiteLinkage.keep(2, CallSiteLinkage.site(
                    StringDecoder7.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    StringDecoder7.decodeSiteType()
                ), null);
            } catch (LinkageError linkageError) {
                builtObject = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) builtObject.get()).getTarget().invokeExact(i, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 3; decodes the symbol written at firstUnitSlot of unitSymbols during class
     * initialisation.
     */
    private static String decodeSite2(int i, long l) {
        CallSiteLinkage builtObject = CallSiteLinkage.cells.get(3);
        if (builtObject == null) {
            try {
                builtObject = CallSiteLinkage.keep(3, CallSiteLinkage.site(
                    StringDecoder7.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    StringDecoder7.decodeSiteType()
                ), null);
            } catch (LinkageError linkageError) {
                builtObject = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) builtObject.get()).getTarget().invokeExact(i, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 4; decodes the symbol written at secondUnitSlot of unitSymbols during class
     * initialisation.
     */
    private static String decodeSite3(int i, long l) {
        CallSiteLinkage builtObject = CallSiteLinkage.cells.get(4);
        if (builtObject == null) {
            try {
                builtObject = CallSiteLinkage.keep(4, CallSiteLinkage.site(
                    StringDecoder7.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    StringDecoder7.decodeSiteType()
                ), null);
            } catch (LinkageError linkageError) {
                builtObject = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) builtObject.get()).getTarget().invokeExact(i, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 5; decodes the symbol written at thirdUnitSlot, using a masked key.
     */
    private static String decodeSite4(int i, long l) {
        CallSiteLinkage builtObject = CallSiteLinkage.cells.get(5);
        if (builtObject == null) {
            try {
                builtObject = CallSiteLinkage.keep(5, CallSiteLinkage.site(
                    StringDecoder7.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    StringDecoder7.decodeSiteType()
                ), null);
            } catch (LinkageError linkageError) {
                builtObject = CallSiteLinkage.keep(5, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) builtObject.get()).getTarget().invokeExact(i, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 6; decodes the symbol written at fourthUnitSlot, using a masked key.
     */
    private static String decodeSite5(int i, long l) {
        CallSiteLinkage builtObject = CallSiteLinkage.cells.get(6);
        if (builtObject == null) {
            try {
                builtObject = CallSiteLinkage.keep(6, CallSiteLinkage.site(
                    StringDecoder7.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    StringDecoder7.decodeSiteType()
                ), null);
            } catch (LinkageError linkageError) {
                builtObject = CallSiteLinkage.keep(6, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) builtObject.get()).getTarget().invokeExact(i, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 7; decodes the symbol written at fifthUnitSlot, using a masked key.
     */
    private static String decodeSite6(int i, long l) {
        CallSiteLinkage builtObject = CallSiteLinkage.cells.get(7);
        if (builtObject == null) {
            try {
                builtObject = CallSiteLinkage.keep(7, CallSiteLinkage.site(
                    StringDecoder7.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    StringDecoder7.decodeSiteType()
                ), null);
            } catch (LinkageError linkageError) {
                builtObject = CallSiteLinkage.keep(7, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) builtObject.get()).getTarget().invokeExact(i, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 8; decodes the language passed to the defaultLocale constructor.
     */
    private static String decodeSite7(int i, long l) {
        CallSiteLinkage builtObject = CallSiteLinkage.cells.get(8);
        if (builtObject == null) {
            try {
                builtObject = CallSiteLinkage.keep(8, CallSiteLinkage.site(
                    StringDecoder7.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    StringDecoder7.decodeSiteType()
                ), null);
            } catch (LinkageError linkageError) {
                builtObject = CallSiteLinkage.keep(8, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) builtObject.get()).getTarget().invokeExact(i, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 9; decodes the country passed to the defaultLocale constructor, using a masked key.
     */
    private static String decodeSite8(int i, long l) {
        CallSiteLinkage builtObject = CallSiteLinkage.cells.get(9);
        if (builtObject == null) {
            try {
                builtObject = CallSiteLinkage.keep(9, CallSiteLinkage.site(
                    StringDecoder7.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    StringDecoder7.decodeSiteType()
                ), null);
            } catch (LinkageError linkageError) {
                builtObject = CallSiteLinkage.keep(9, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) builtObject.get()).getTarget().invokeExact(i, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 10; supplies the joiner between the day and time formats in describeSize. It runs on
     * every call, but after the first call it costs only an atomic read, a target fetch and a
     * cache hit in the decrypting method.
     */
    private static String decodeSite9(int i, long l) {
        CallSiteLinkage builtObject = CallSiteLinkage.cells.get(10);
        if (builtObject == null) {
            try {
                builtObject = CallSiteLinkage.keep(10, CallSiteLinkage.site(
                    StringDecoder7.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    StringDecoder7.decodeSiteType()
                ), null);
            } catch (LinkageError linkageError) {
                builtObject = CallSiteLinkage.keep(10, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) builtObject.get()).getTarget().invokeExact(i, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 11; supplies the joiner between the time and date formats in describeSize.
     */
    private static String decodeSite10(int i, long l) {
        CallSiteLinkage builtObject = CallSiteLinkage.cells.get(11);
        if (builtObject == null) {
            try {
                builtObject = CallSiteLinkage.keep(11, CallSiteLinkage.site(
                    StringDecoder7.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    StringDecoder7.decodeSiteType()
                ), null);
            } catch (LinkageError linkageError) {
                builtObject = CallSiteLinkage.keep(11, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) builtObject.get()).getTarget().invokeExact(i, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 12; supplies the joiner between the hour and minute formats in the plain branch of
     * formatUnits.
     */
    private static String decodeSite11(int i, long l) {
        CallSiteLinkage builtObject = CallSiteLinkage.cells.get(12);
        if (builtObject == null) {
            try {
                builtObject = CallSiteLinkage.keep(12, CallSiteLinkage.site(
                    StringDecoder7.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    StringDecoder7.decodeSiteType()
                ), null);
            } catch (LinkageError linkageError) {
                builtObject = CallSiteLinkage.keep(12, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) builtObject.get()).getTarget().invokeExact(i, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 13; supplies the joiner between the minute and second formats in the plain branch of
     * formatUnits.
     */
    private static String decodeSite12(int i, long l) {
        CallSiteLinkage builtObject = CallSiteLinkage.cells.get(13);
        if (builtObject == null) {
            try {
                builtObject = CallSiteLinkage.keep(13, CallSiteLinkage.site(
                    StringDecoder7.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    StringDecoder7.decodeSiteType()
                ), null);
            } catch (LinkageError linkageError) {
                builtObject = CallSiteLinkage.keep(13, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) builtObject.get()).getTarget().invokeExact(i, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 14; supplies the joiner between the minute and hour formats in the non-plain branch of
     * formatUnits.
     */
    private static String decodeSite13(int i, long l) {
        CallSiteLinkage builtObject = CallSiteLinkage.cells.get(14);
        if (builtObject == null) {
            try {
                builtObject = CallSiteLinkage.keep(14, CallSiteLinkage.site(
                    StringDecoder7.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    StringDecoder7.decodeSiteType()
                ), null);
            } catch (LinkageError linkageError) {
                builtObject = CallSiteLinkage.keep(14, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) builtObject.get()).getTarget().invokeExact(i, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 15; supplies the joiner between the hour and second formats in the non-plain branch of
     * formatUnits.
     */
    private static String decodeSite14(int i, long l) {
        CallSiteLinkage builtObject = CallSiteLinkage.cells.get(15);
        if (builtObject == null) {
            try {
                builtObject = CallSiteLinkage.keep(15, CallSiteLinkage.site(
                    StringDecoder7.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    StringDecoder7.decodeSiteType()
                ), null);
            } catch (LinkageError linkageError) {
                builtObject = CallSiteLinkage.keep(15, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) builtObject.get()).getTarget().invokeExact(i, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 16; supplies the hour-to-minute joiner in the plain branch of formatDetailed.
     */
    private static String decodeSite15(int i, long l) {
        CallSiteLinkage builtObject = CallSiteLinkage.cells.get(16);
        if (builtObject == null) {
            try {
                builtObject = CallSiteLinkage.keep(16, CallSiteLinkage.site(
                    StringDecoder7.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    StringDecoder7.decodeSiteType()
                ), null);
            } catch (LinkageError linkageError) {
                builtObject = CallSiteLinkage.keep(16, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) builtObject.get()).getTarget().invokeExact(i, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 17; supplies the minute-to-second joiner in the plain branch of formatDetailed.
     */
    private static String decodeSite16(int i, long l) {
        CallSiteLinkage builtObject = CallSiteLinkage.cells.get(17);
        if (builtObject == null) {
            try {
                builtObject = CallSiteLinkage.keep(17, CallSiteLinkage.site(
                    StringDecoder7.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    StringDecoder7.decodeSiteType()
                ), null);
            } catch (LinkageError linkageError) {
                builtObject = CallSiteLinkage.keep(17, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) builtObject.get()).getTarget().invokeExact(i, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 18; supplies the second-to-day joiner in the plain branch of formatDetailed.
     */
    private static String decodeSite17(int i, long l) {
        CallSiteLinkage builtObject = CallSiteLinkage.cells.get(18);
        if (builtObject == null) {
            try {
                builtObject = CallSiteLinkage.keep(18, CallSiteLinkage.site(
                    StringDecoder7.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    StringDecoder7.decodeSiteType()
                ), null);
            } catch (LinkageError linkageError) {
                builtObject = CallSiteLinkage.keep(18, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) builtObject.get()).getTarget().invokeExact(i, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 19; supplies the day-to-time joiner in the plain branch of formatDetailed.
     */
    private static String decodeSite18(int i, long l) {
        CallSiteLinkage builtObject = CallSiteLinkage.cells.get(19);
        if (builtObject == null) {
            try {
                builtObject = CallSiteLinkage.keep(19, CallSiteLinkage.site(
                    StringDecoder7.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    StringDecoder7.decodeSiteType()
                ), null);
            } catch (LinkageError linkageError) {
                builtObject = CallSiteLinkage.keep(19, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) builtObject.get()).getTarget().invokeExact(i, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 20; supplies the time-to-date joiner in the plain branch of formatDetailed.
     */
    private static String decodeSite19(int i, long l) {
        CallSiteLinkage builtObject = CallSiteLinkage.cells.get(20);
        if (builtObject == null) {
            try {
                builtObject = CallSiteLinkage.keep(20, CallSiteLinkage.site(
                    StringDecoder7.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    StringDecoder7.decodeSiteType()
                ), null);
            } catch (LinkageError linkageError) {
                builtObject = CallSiteLinkage.keep(20, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) builtObject.get()).getTarget().invokeExact(i, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 21; supplies the minute-to-hour joiner in the non-plain branch of formatDetailed.
     */
    private static String decodeSite20(int i, long l) {
        CallSiteLinkage builtObject = CallSiteLinkage.cells.get(21);
        if (builtObject == null) {
            try {
                builtObject = CallSiteLinkage.keep(21, CallSiteLinkage.site(
                    StringDecoder7.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    StringDecoder7.decodeSiteType()
                ), null);
            } catch (LinkageError linkageError) {
                builtObject = CallSiteLinkage.keep(21, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) builtObject.get()).getTarget().invokeExact(i, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 22; supplies the hour-to-second joiner in the non-plain branch of formatDetailed.
     */
    private static String decodeSite21(int i, long l) {
        CallSiteLinkage builtObject = CallSiteLinkage.cells.get(22);
        if (builtObject == null) {
            try {
                builtObject = CallSiteLinkage.keep(22, CallSiteLinkage.site(
                    StringDecoder7.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    StringDecoder7.decodeSiteType()
                ), null);
            } catch (LinkageError linkageError) {
                builtObject = CallSiteLinkage.keep(22, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) builtObject.get()).getTarget().invokeExact(i, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 23; supplies the second-to-day joiner in the non-plain branch of formatDetailed.
     */
    private static String decodeSite22(int i, long l) {
        CallSiteLinkage builtObject = CallSiteLinkage.cells.get(23);
        if (builtObject == null) {
            try {
                builtObject = CallSiteLinkage.keep(23, CallSiteLinkage.site(
                    StringDecoder7.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    StringDecoder7.decodeSiteType()
                ), null);
            } catch (LinkageError linkageError) {
                builtObject = CallSiteLinkage.keep(23, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) builtObject.get()).getTarget().invokeExact(i, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 24; supplies the day-to-time joiner in the non-plain branch of formatDetailed.
     */
    private static String decodeSite23(int i, long l) {
        CallSiteLinkage builtObject = CallSiteLinkage.cells.get(24);
        if (builtObject == null) {
            try {
                builtObject = CallSiteLinkage.keep(24, CallSiteLinkage.site(
                    StringDecoder7.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    StringDecoder7.decodeSiteType()
                ), null);
            } catch (LinkageError linkageError) {
                builtObject = CallSiteLinkage.keep(24, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) builtObject.get()).getTarget().invokeExact(i, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 25; supplies the time-to-date joiner in the non-plain branch of formatDetailed.
     */
    private static String decodeSite24(int i, long l) {
        CallSiteLinkage builtObject = CallSiteLinkage.cells.get(25);
        if (builtObject == null) {
            try {
                builtObject = CallSiteLinkage.keep(25, CallSiteLinkage.site(
                    StringDecoder7.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    StringDecoder7.decodeSiteType()
                ), null);
            } catch (LinkageError linkageError) {
                builtObject = CallSiteLinkage.keep(25, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) builtObject.get()).getTarget().invokeExact(i, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 26; supplies the whole result of formatByteCount for sizes at or below zero.
     */
    private static String decodeSite25(int i, long l) {
        CallSiteLinkage builtObject = CallSiteLinkage.cells.get(26);
        if (builtObject == null) {
            try {
                builtObject = CallSiteLinkage.keep(26, CallSiteLinkage.site(
                    StringDecoder7.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    StringDecoder7.decodeSiteType()
                ), null);
            } catch (LinkageError linkageError) {
                builtObject = CallSiteLinkage.keep(26, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) builtObject.get()).getTarget().invokeExact(i, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Slot 27; supplies the separator between the scaled number and the unit symbol, and is called
     * for every positive size.
     */
    private static String decodeSite26(int i, long l) {
        CallSiteLinkage builtObject = CallSiteLinkage.cells.get(27);
        if (builtObject == null) {
            try {
                builtObject = CallSiteLinkage.keep(27, CallSiteLinkage.site(
                    StringDecoder7.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "",
                    StringDecoder7.decodeSiteType()
                ), null);
            } catch (LinkageError linkageError) {
                builtObject = CallSiteLinkage.keep(27, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) builtObject.get()).getTarget().invokeExact(i, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Holds the outcome of one lazy linking step, either a value or a LinkageError, and owns the
     * shared slot array that the decode sites and bootstrapHandle index into; once a slot is set,
     * it is never replaced.
     */
    private static final class CallSiteLinkage {
        /**
         * Has 28 slots: 0 for decodeSite0, 1 for the bootstrap handle, and 2 to 27 for decodeSite1
         * to decodeSite26. A new site needs a new slot and a larger array, otherwise the atomic
         * array throws IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(28);

        /**
         * The linked CallSite or MethodHandle; it is null when error is set.
         */
        final Object value;

        /**
         * Non-null only when linking failed; get() throws it in preference to returning value.
         */
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Publishes a result for the slot only if none is there yet, then reads the slot back. The
         * caller therefore always gets the first stored outcome, which may have been built by
         * another thread rather than by this call.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * Turns a cached failure back into a throw on every access, so callers never see the null
         * value that accompanies an error.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with the given lookup, name and type and checks the result the way an
         * invokedynamic bootstrap is checked: it must be a CallSite, and its target type must
         * equal args[2], the requested MethodType.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the MethodType passed by each decode site; a target of any other type
                // would fail invokeExact later, so the mismatch is caught here at link time
                // instead.
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                // Errors pass through as they are; every other throwable, including the
                // ClassCastException and WrongMethodTypeException above, is wrapped in
                // BootstrapMethodError, a LinkageError, which is the only type the decode sites
                // catch around linking.
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Resolves a constant through a bootstrap. The handle must take at least two parameters
         * with a Lookup first, and its result is passed through an identity handle for the class
         * in args[2]; that call casts the result to the class, and any mismatch ends up wrapped in
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective lookup failure to the LinkageError raised for the same problem at link
         * time. A LinkageError cause is returned as is; otherwise IllegalAccessException gives
         * IllegalAccessError, NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException
         * gives NoSuchFieldError, and anything else gives IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            // This is the default when no check below matches. Each later if replaces it, and the
            // three exception types are separate subclasses of ReflectiveOperationException, so at
            // most one applies.
            LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(error.getMessage());
            }
            // Keeps the deeper cause when there is one, so the stack trace points at where the
            // lookup failed; initCause is called only once, on an error created just above.
            linkageError.initCause(error.getCause() == null ? error : error.getCause());
            return linkageError;
        }

        /**
         * Throws any Throwable without wrapping it: the cast to T is erased at run time, so a
         * checked exception leaves as if unchecked. It never returns; the RuntimeException return
         * type lets callers write throw pass(e) so the compiler treats the branch as ending there.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    // Links each decode site to the static method "a" of this class.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Anything that goes wrong while finding or adapting the target becomes a
        // RuntimeException, which site then wraps in BootstrapMethodError.
        try {
            // The call site is mutable, and its target is the found handle adapted with asType to
            // the type the decode site requested; that adaptation is what lets it pass the type
            // equality check in site.
            return new MutableCallSite(lookup.findStatic(StringDecoder7.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(CipherMessageDecoder.B("", (byte) 47, 66),
                            StringDecoder7.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The message carries the requested name and type, surrounded by text from two other
            // decoders in the package, so it shows which site failed to link.
            throw new RuntimeException(StringDecoderTwo.F("", (byte) 47, 70) + name
                    + EncodedTextPool.B("", (byte) 47, 66) + type.toString(), e);
        }
    }

    /**
     * Holds Base64 ciphertext for each index; initStrings fills it and the decrypting method reads
     * it. It is package-private, so other classes in the package can reach it.
     */
    static String[] encryptedStrings;

    /**
     * Plain-text cache parallel to encryptedStrings; a null entry means that index has not been
     * decrypted yet.
     */
    private static String[] decodedStrings;

    /**
     * Sets the key seed, prepares a decrypting cipher from it and fills encryptedStrings. Both
     * string tables must be allocated before this runs, and no decode site may be called before it
     * returns.
     */
    private static void initStrings() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        stringKeySeed = 6784001693056185489L;
        // Mixes the seed with the same constant that the decrypting method applies to each call's
        // key.
        long key = stringKeySeed ^ 0x22e94a28e93c4074L;
        Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        // Splits the 64-bit key into eight bytes, most significant first. For 0x0102030405060708L
        // the first byte is key >>> 56 = 0x01; for i = 3, the left shift by 24 drops the top three
        // bytes, so >>> 56 leaves 0x04.
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (key >>> 56);
        for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (key << i * 8 >>> 56);
        }
        // Uses decrypt mode with a DES key built from those bytes and an IV of eight zero bytes,
        // the same setup the decrypting method builds for each string.
        cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        for (int i = 0; i < 1; i++) {
            switch (i) {
                case 0:
                    // Fills slots 0 to 26 of encryptedStrings, each from a call into another class
                    // of the package, with the same byte argument throughout. The order of these
                    // assignments decides which index a site must pass to get its string.
                    encryptedStrings[0] = StringDecoderFive.F("", (byte) 102, 70);
                    encryptedStrings[1] = StringDecoder1.D("", (byte) 102, 68);
                    encryptedStrings[2] = StringDecoderJ2.E("", (byte) 102, 69);
                    encryptedStrings[3] = StringDecoderJ2.D("", (byte) 102, 68);
                    encryptedStrings[4] = StringDecoderB.E("", (byte) 102, 69);
                    encryptedStrings[5] = StringDecoderF3.A("", (byte) 102, 65);
                    encryptedStrings[6] = StringDecoder1.F("", (byte) 102, 70);
                    encryptedStrings[7] = StringDecoder2.B("", (byte) 102, 66);
                    encryptedStrings[8] = StringDecoderD.F("", (byte) 102, 70);
                    encryptedStrings[9] = StringDecoderN2.F("", (byte) 102, 70);
                    encryptedStrings[10] = StringDecoderF3.B("", (byte) 102, 66);
                    encryptedStrings[11] = DecoderZeta.C("", (byte) 102, 67);
                    encryptedStrings[12] = ErrorStrings.D("", (byte) 102, 68);
                    encryptedStrings[13] = StringCipherF.F("", (byte) 102, 70);
                    encryptedStrings[14] = StringDecoderTwo.E("", (byte) 102, 69);
                    encryptedStrings[15] = StringDecoderH.D("", (byte) 102, 68);
                    encryptedStrings[16] = StringDecoderD2.F("", (byte) 102, 70);
                    encryptedStrings[17] = StringDecoder2.E("", (byte) 102, 69);
                    encryptedStrings[18] = StringDecryptor8.C("", (byte) 102, 67);
                    encryptedStrings[19] = StringDecoderB.D("", (byte) 102, 68);
                    encryptedStrings[20] = StringDecoderD.C("", (byte) 102, 67);
                    encryptedStrings[21] = StringDecoderF3.A("", (byte) 102, 65);
                    encryptedStrings[22] = CipherMessageDecoder.D("", (byte) 102, 68);
                    encryptedStrings[23] = StringDecoderH.E("", (byte) 102, 69);
                    encryptedStrings[24] = StringDecoderD.B("", (byte) 102, 66);
                    encryptedStrings[25] = StringDecoderB3.F("", (byte) 102, 70);
                    encryptedStrings[26] = StringDecoderC.E("", (byte) 102, 69);
                    break;
                case 1:
                    encryptedStrings[0] = StringDecoderB3.B("", (byte) 102, 66);
                    encryptedStrings[1] = EncodedTextSource.E("", (byte) 102, 69);
                    encryptedStrings[2] = StringDecoderB3.B("", (byte) 102, 66);
                    encryptedStrings[3] = EncodedTextPool.B("", (byte) 102, 66);
                    encryptedStrings[4] = StringDecoderC.A("", (byte) 102, 65);
                    encryptedStrings[5] = CipherTextStore.B("", (byte) 102, 66);
                    encryptedStrings[6] = CipherTextTable.F("", (byte) 102, 70);
                    encryptedStrings[7] = CipherMessageDecoder.A("", (byte) 102, 65);
                    encryptedStrings[8] = CipherTextTable.F("", (byte) 102, 70);
                    encryptedStrings[9] = CipherTextBank.F("", (byte) 102, 70);
                    encryptedStrings[10] = CipherTextVault.E("", (byte) 102, 69);
                    encryptedStrings[11] = CipherTextBank.F("", (byte) 102, 70);
                    encryptedStrings[12] = CipherTextVault.E("", (byte) 102, 69);
                    encryptedStrings[13] = EncodedTextArchive.D("", (byte) 102, 68);
                    encryptedStrings[14] = DecoderZeta.B("", (byte) 102, 66);
                    encryptedStrings[15] = StringDecoderFive.D("", (byte) 102, 68);
                    encryptedStrings[16] = EncodedTextRegistry.F("", (byte) 102, 70);
                    encryptedStrings[17] = StringDecoderN2.C("", (byte) 102, 67);
                    encryptedStrings[18] = StringDecoderB.A("", (byte) 102, 65);
                    encryptedStrings[19] = CipherTextRegistry.E("", (byte) 102, 69);
                    encryptedStrings[20] = StringDecoderC.A("", (byte) 102, 65);
                    encryptedStrings[21] = ErrorStrings.D("", (byte) 102, 68);
                    encryptedStrings[22] = StringDecoderFive.F("", (byte) 102, 70);
                    encryptedStrings[23] = StringDecoderTwo.A("", (byte) 102, 65);
                    encryptedStrings[24] = CipherTextArchive.F("", (byte) 102, 70);
                    encryptedStrings[25] = StringDecoderD2.C("", (byte) 102, 67);
                    encryptedStrings[26] = CipherTextBank.C("", (byte) 102, 67);
                    break;
                case 2:
                    encryptedStrings[0] = CipherTextArchive.F("", (byte) 102, 70);
                    break;
                case 4:
                    encryptedStrings[0] = CipherMessageDecoder.A("", (byte) 102, 65);
                    break;
                default:
                    break;
            }
        }
    }

    // Decrypts the string at the given index once and caches it; looked up by name in bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Undoes the per-call masking of the key: xoring with 0x1e and the constant also used in
        // initStrings turns the caller's long into the value whose bytes form the DES key.
        key ^= 0x1eL ^ 0x22e94a28e93c4074L;
        // Only the first call for an index decrypts; later calls return the cached text and do not
        // look at the key at all.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // Creates a fresh cipher and key factory for each decryption, so no cipher state
                // is shared between strings.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Lookup failures are replaced by a RuntimeException that has a decoded message
                // and no cause.
                throw new RuntimeException(StringDecoderD2.A("", (byte) 42, 65));
            }
            // Uses the same most-significant-first split as initStrings, traced there.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            SecretKey keySpec = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);
            // Base64-decodes the table entry, decrypts it in one doFinal call and reads it as
            // UTF-8. A wrong key can surface as BadPaddingException or IllegalBlockSizeException,
            // which the decode site rethrows unchanged through pass.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Uses the class-wide defaultLocale when plain is true and the JVM default locale otherwise;
     * duration is passed through unchanged.
     */
    public static PacketFactory createFormatter(long duration, boolean plain) {
        return new PacketFactory(duration, plain ? defaultLocale : Locale.getDefault());
    }

    /**
     * Joins the factory's day, time and date formats, in that fixed order, with the two decoded
     * joiners from the site 9 and site 10 methods.
     */
    public static String describeSize(PacketFactory formats) {
        return formats.getDayFormat() + decodeSite9(describeFirstIndex, describeFirstKey) + formats.getTimeFormat() + decodeSite10(describeSecondIndex, describeSecondKey ^ describeSecondKeyMask) + formats.getDateFormat();
    }

    /**
     * Builds an hour, minute, second sequence when plain is true and a minute, hour, second
     * sequence otherwise, each joined by two decoded strings. The branches use different sites, 11
     * and 12 or 13 and 14, so their joiners can differ.
     */
    public static String formatUnits(PacketFactory formats, boolean plain) {
        return plain
            ? formats.getHourFormat() + decodeSite11(unitsPlainFirstIndex & unitsPlainFirstIndexMask, unitsPlainFirstKey) + formats.getMinuteFormat() + decodeSite12(unitsPlainSecondIndex, unitsPlainSecondKey ^ unitsPlainSecondKeyMask) + formats.getSecondFormat()
            : formats.getMinuteFormat() + decodeSite13(unitsAltFirstIndex, unitsAltFirstKey ^ unitsAltFirstKeyMask) + formats.getHourFormat() + decodeSite14(unitsAltSecondIndex & unitsAltSecondIndexMask, unitsAltSecondKey) + formats.getSecondFormat();
    }

    /**
     * Extends the formatUnits ordering with the day, time and date formats. Plain gives hour,
     * minute, second, day, time, date, while the other branch starts with minute, hour; each
     * branch takes five decoded joiners, from sites 15 to 19 or 20 to 24.
     */
    public static String formatDetailed(PacketFactory formats, boolean plain) {
        return plain
            ? formats.getHourFormat()
                + decodeSite15(detailedPlainFirstIndex, detailedPlainFirstKey ^ detailedPlainFirstKeyMask)
                + formats.getMinuteFormat()
                + decodeSite16(detailedPlainSecondIndex, detailedPlainSecondKey)
                + formats.getSecondFormat()
                + decodeSite17(detailedPlainThirdIndex, detailedPlainThirdKey ^ detailedPlainThirdKeyMask)
                + formats.getDayFormat()
                + decodeSite18(detailedPlainFourthIndex, detailedPlainFourthKey ^ detailedPlainFourthKeyMask)
                + formats.getTimeFormat()
                + decodeSite19(detailedPlainFifthIndex & detailedPlainFifthIndexMask, detailedPlainFifthKey)
                + formats.getDateFormat()
            : formats.getMinuteFormat()
                + decodeSite20(detailedAltFirstIndex, detailedAltFirstKey ^ detailedAltFirstKeyMask)
                + formats.getHourFormat()
                + decodeSite21(detailedAltSecondIndex, detailedAltSecondKey)
                + formats.getSecondFormat()
                + decodeSite22(detailedAltThirdIndex & detailedAltThirdIndexMask, detailedAltThirdKey)
                + formats.getDayFormat()
                + decodeSite23(detailedAltFourthIndex & detailedAltFourthIndexMask, detailedAltFourthKey)
                + formats.getTimeFormat()
                + decodeSite24(detailedAltFifthIndex, detailedAltFifthKey ^ detailedAltFifthKeyMask)
                + formats.getDateFormat();
    }

    /**
     * Passes the same plain flag to both calls, so the locale chosen by createFormatter and the
     * ordering chosen by formatDetailed agree; size is handed over as the formatter's duration.
     */
    public static String formatSize(long size, boolean plain) {
        PacketFactory formats = StringDecoder7.createFormatter(size, plain);
        return StringDecoder7.formatDetailed(formats, plain);
    }

    /**
     * Picks the largest unit whose power does not exceed size, scales size down to that unit, and
     * appends a decoded separator and the unit's symbol.
     */
    public static String formatByteCount(long size) {
        // Zero and negative sizes have no logarithm, so they return a fixed decoded string instead
        // of being scaled.
        if (size <= 0L) {
            return decodeSite25(reservedIndex, reservedKey ^ reservedKeyMask);
        }
        // log10(size) / log10Base is the logarithm of size in the unit base, and the int cast
        // truncates it, so with base b any size from b^2 up to just under b^3 gives index 2. The
        // index must stay below unitSymbols.length, which bounds the largest size this can format.
        int index = (int) (Math.log10(size) / log10Base);
        // unitPowers[index] is powerBase to the index, and powerBase comes from the same bit
        // pattern as logBase, so scaled lands in [1, base) apart from floating-point rounding.
        double scaled = (double) size / unitPowers[index];
        // sizeFormat fixes how many digits the scaled number shows; a symbol slot that was never
        // assigned in the static block prints as the text null.
        return sizeFormat.format(scaled) + decodeSite26(reservedIndexAlt, reservedKeyAlt ^ reservedKeyMaskAlt) + unitSymbols[index];
    }

    /**
     * Index and key halves for site 25. The key actually passed is reservedKey ^ reservedKeyMask,
     * so neither field alone is the key the decrypting method receives.
     */
    private static int reservedIndex;

    private static long reservedKey;

    private static long reservedKeyMask;

    /**
     * Same arrangement for site 26, the separator between number and unit.
     */
    private static int reservedIndexAlt;

    private static long reservedKeyAlt;

    private static long reservedKeyMaskAlt;

    /**
     * The detailedPlain fields feed the plain branch of formatDetailed. Each joiner has an index
     * and a key, plus either a key mask xored into the key or an index mask anded into the index,
     * depending on the site.
     */
    private static int detailedPlainFirstIndex;

    private static long detailedPlainFirstKey;

    private static long detailedPlainFirstKeyMask;

    private static int detailedPlainSecondIndex;

    private static long detailedPlainSecondKey;

    private static int detailedPlainThirdIndex;

    private static long detailedPlainThirdKey;

    private static long detailedPlainThirdKeyMask;

    private static int detailedPlainFourthIndex;

    private static long detailedPlainFourthKey;

    private static long detailedPlainFourthKeyMask;

    private static int detailedPlainFifthIndex;

    private static int detailedPlainFifthIndexMask;

    private static long detailedPlainFifthKey;

    /**
     * Counterparts for the non-plain branch of formatDetailed, built the same way.
     */
    private static int detailedAltFirstIndex;

    private static long detailedAltFirstKey;

    private static long detailedAltFirstKeyMask;

    private static int detailedAltSecondIndex;

    private static long detailedAltSecondKey;

    private static int detailedAltThirdIndex;

    private static int detailedAltThirdIndexMask;

    private static long detailedAltThirdKey;

    private static int detailedAltFourthIndex;

    private static int detailedAltFourthIndexMask;

    private static long detailedAltFourthKey;

    private static int detailedAltFifthIndex;

    private static long detailedAltFifthKey;

    private static long detailedAltFifthKeyMask;

    /**
     * Index, mask and key values for the two joiners in the plain branch of formatUnits.
     */
    private static int unitsPlainFirstIndex;

    private static int unitsPlainFirstIndexMask;

    private static long unitsPlainFirstKey;

    private static int unitsPlainSecondIndex;

    private static long unitsPlainSecondKey;

    private static long unitsPlainSecondKeyMask;

    /**
     * Index, mask and key values for the two joiners in the non-plain branch of formatUnits.
     */
    private static int unitsAltFirstIndex;

    private static long unitsAltFirstKey;

    private static long unitsAltFirstKeyMask;

    private static int unitsAltSecondIndex;

    private static int unitsAltSecondIndexMask;

    private static long unitsAltSecondKey;

    /**
     * Index and key pairs for the two joiners of describeSize; only the second key is masked.
     */
    private static int describeFirstIndex;

    private static long describeFirstKey;

    private static int describeSecondIndex;

    private static long describeSecondKey;

    private static long describeSecondKeyMask;

    /**
     * Length of decodedStrings; every index passed to the decrypting method must be below it.
     */
    private static int decodedCacheSize;

    /**
     * Length of encryptedStrings, which initStrings fills from index 0 upward.
     */
    private static int encodedTableSize;

    /**
     * Inputs for bytesUnit, decoded through site 0.
     */
    private static int bytesUnitIndex;

    private static int bytesUnitIndexMask;

    private static long bytesUnitKey;

    /**
     * Inputs for the DecimalFormat pattern, decoded through site 1.
     */
    private static int sizePatternIndex;

    private static long sizePatternKey;

    private static long sizePatternKeyMask;

    /**
     * Length of unitSymbols, and therefore of unitPowers, so it caps the index formatByteCount can
     * reach.
     */
    private static int unitCount;

    /**
     * Each Slot field is the position in unitSymbols that the matching decoded symbol is written
     * to; positions no slot names stay null.
     */
    private static int firstUnitSlot;

    private static int firstUnitIndex;

    private static int firstUnitIndexMask;

    private static long firstUnitKey;

    private static int secondUnitSlot;

    private static int secondUnitIndex;

    private static int secondUnitIndexMask;

    private static long secondUnitKey;

    private static int thirdUnitSlot;

    private static int thirdUnitIndex;

    private static long thirdUnitKey;

    private static long thirdUnitKeyMask;

    private static int fourthUnitSlot;

    private static int fourthUnitIndex;

    private static long fourthUnitKey;

    private static long fourthUnitKeyMask;

    private static int fifthUnitSlot;

    private static int fifthUnitIndex;

    private static long fifthUnitKey;

    private static long fifthUnitKeyMask;

    /**
     * A double read from a fixed bit pattern; its base-10 logarithm, log10Base, is the divisor in
     * formatByteCount.
     */
    private static double logBase;

    /**
     * Inputs for the language and country of defaultLocale, decoded through sites 7 and 8.
     */
    private static int languageIndex;

    private static long languageKey;

    private static int countryIndex;

    private static long countryKey;

    private static long countryKeyMask;

    /**
     * First exponent filled into unitPowers; any entry below it would keep 0.0.
     */
    private static int powerStart;

    /**
     * Base raised to each exponent in unitPowers; it comes from the same bit pattern as logBase.
     */
    private static double powerBase;

    /**
     * Set by initStrings just before it derives the cipher key.
     */
    private static long stringKeySeed;

    /**
     * Decoded through site 0 during class initialisation.
     */
    private static final String bytesUnit;

    /**
     * Built once from a decoded pattern and shared by every formatByteCount call.
     */
    private static final DecimalFormat sizeFormat;

    private static String[] unitSymbols;

    /**
     * Base-10 logarithm of logBase, computed once so that formatByteCount needs only one division
     * per call.
     */
    private static final double log10Base;

    /**
     * Locale built from a decoded language and country; createFormatter uses it when plain is
     * true.
     */
    private static final Locale defaultLocale;

    /**
     * unitPowers[k] holds powerBase to the k, and the array has the same length as unitSymbols.
     */
    private static final double[] unitPowers;

    static {
        // Every value below is fixed at class load by reversing or rotating a literal.
        // Integer.reverse and Long.reverse flip the bit order, so reversing 1 gives the sign bit
        // and reversing 0 gives 0.
        reservedIndex = Integer.reverse(0);
        reservedKey = Long.reverse(-8562254948979858310L);
        reservedKeyMask = Long.reverse(8646911284551352320L);
        // x >>> n | x << -n rotates x right by n. Because int shifts use only the low five bits of
        // n, rotating 8 by 34 is the same as rotating by 2 and gives 2.
        reservedIndexAlt = 4 >>> 130 | 4 << -130;
        reservedKeyAlt = Long.reverse(-8562254948979858310L);
        reservedKeyMaskAlt = Long.reverse(8646911284551352320L);
        detailedPlainFirstIndex = Integer.reverse(1073741824);
        detailedPlainFirstKey = Long.reverse(-8562254948979858310L);
        detailedPlainFirstKeyMask = Long.reverse(8646911284551352320L);
        // ~n + 1 equals -n in two's complement, so this is the same rotation written differently,
        // and & ~0 keeps every bit.
        detailedPlainSecondIndex = (12582912 >>> 118 | 12582912 << ~118 + 1) & ~0;
        detailedPlainSecondKey = Long.reverse(-1068265169035352966L);
        detailedPlainThirdIndex = 4096 >>> 106 | 4096 << -106;
        detailedPlainThirdKey = Long.reverse(-8562254948979858310L);
        detailedPlainThirdKeyMask = Long.reverse(8646911284551352320L);
        detailedPlainFourthIndex = Integer.reverse(-1610612736);
        detailedPlainFourthKey = Long.reverse(-8562254948979858310L);
        detailedPlainFourthKeyMask = Long.reverse(8646911284551352320L);
        detailedPlainFifthIndex = 25165824 >>> 214 | 25165824 << -214;
        // Reversing -1 gives -1, so this index mask is all ones and the and in formatDetailed
        // leaves the index unchanged.
        detailedPlainFifthIndexMask = Integer.reverse(-1);
        detailedPlainFifthKey = Long.reverse(-1068265169035352966L);
        detailedAltFirstIndex = 28672 >>> 236 | 28672 << -236;
        detailedAltFirstKey = Long.reverse(-8562254948979858310L);
        detailedAltFirstKeyMask = Long.reverse(8646911284551352320L);
        detailedAltSecondIndex = Integer.reverse(268435456);
        detailedAltSecondKey = Long.reverse(-1068265169035352966L);
        detailedAltThirdIndex = Integer.reverse(-1879048192);
        detailedAltThirdIndexMask = Integer.reverse(-1);
        detailedAltThirdKey = Long.reverse(-1068265169035352966L);
        detailedAltFourthIndex = 163840 >>> 206 | 163840 << -206;
        // Rotating -1 by any distance still gives -1, so this mask, like the other rotated -1
        // masks, keeps all bits.
        detailedAltFourthIndexMask = -1 >>> 227 | -1 << -227;
        detailedAltFourthKey = Long.reverse(-1068265169035352966L);
        detailedAltFifthIndex = 1441792 >>> 209 | 1441792 << -209;
        detailedAltFifthKey = Long.reverse(-8562254948979858310L);
        detailedAltFifthKeyMask = Long.reverse(8646911284551352320L);
        unitsPlainFirstIndex = (1536 >>> 39 | 1536 << ~39 + 1) & ~0;
        unitsPlainFirstIndexMask = -1 >>> 192 | -1 << -192;
        unitsPlainFirstKey = Long.reverse(-1068265169035352966L);
        unitsPlainSecondIndex = (3328 >>> 40 | 3328 << -40) & ~0;
        unitsPlainSecondKey = Long.reverse(-8562254948979858310L);
        unitsPlainSecondKeyMask = Long.reverse(8646911284551352320L);
        unitsAltFirstIndex = (-2147483645 >>> 254 | -2147483645 << -254) & ~0;
        unitsAltFirstKey = Long.reverse(-8562254948979858310L);
        unitsAltFirstKeyMask = Long.reverse(8646911284551352320L);
        unitsAltSecondIndex = Integer.reverse(-268435456);
        unitsAltSecondIndexMask = Integer.reverse(-1);
        unitsAltSecondKey = Long.reverse(-1068265169035352966L);
        describeFirstIndex = (65536 >>> 140 | 65536 << ~140 + 1) & ~0;
        describeFirstKey = Long.reverse(-1068265169035352966L);
        describeSecondIndex = Integer.reverse(-2013265920);
        describeSecondKey = Long.reverse(-8562254948979858310L);
        describeSecondKeyMask = Long.reverse(8646911284551352320L);
        decodedCacheSize = Integer.reverse(-671088640);
        encodedTableSize = 1610612739 >>> 221 | 1610612739 << ~221 + 1;
        bytesUnitIndex = Integer.reverse(1207959552);
        bytesUnitIndexMask = Integer.reverse(-1);
        bytesUnitKey = Long.reverse(-1068265169035352966L);
        sizePatternIndex = Integer.reverse(-939524096);
        sizePatternKey = Long.reverse(-8562254948979858310L);
        sizePatternKeyMask = Long.reverse(8646911284551352320L);
        unitCount = 20 >>> 130 | 20 << ~130 + 1;
        firstUnitSlot = 0 >>> 176 | 0 << ~176 + 1;
        firstUnitIndex = 10 >>> 223 | 10 << ~223 + 1;
        firstUnitIndexMask = (-1 >>> 169 | -1 << -169) & ~0;
        firstUnitKey = Long.reverse(-1068265169035352966L);
        secondUnitSlot = Integer.reverse(Integer.MIN_VALUE);
        secondUnitIndex = 2688 >>> 167 | 2688 << -167;
        secondUnitIndexMask = (-1 >>> 109 | -1 << ~109 + 1) & ~0;
        secondUnitKey = Long.reverse(-1068265169035352966L);
        thirdUnitSlot = Integer.reverse(1073741824);
        thirdUnitIndex = Integer.reverse(1744830464);
        thirdUnitKey = Long.reverse(-8562254948979858310L);
        thirdUnitKeyMask = Long.reverse(8646911284551352320L);
        fourthUnitSlot = (6 >>> 97 | 6 << ~97 + 1) & ~0;
        fourthUnitIndex = Integer.reverse(-402653184);
        fourthUnitKey = Long.reverse(-8562254948979858310L);
        fourthUnitKeyMask = Long.reverse(8646911284551352320L);
        fifthUnitSlot = Integer.reverse(536870912);
        fifthUnitIndex = Integer.reverse(402653184);
        fifthUnitKey = Long.reverse(-8562254948979858310L);
        fifthUnitKeyMask = Long.reverse(8646911284551352320L);
        // logBase and powerBase come from the same bit pattern, which keeps the logarithm divisor
        // and the powers in unitPowers on one base.
        logBase = Double.longBitsToDouble(Long.reverse(2306L));
        languageIndex = (100 >>> 98 | 100 << ~98 + 1) & ~0;
        languageKey = Long.reverse(-1068265169035352966L);
        countryIndex = (13312 >>> 73 | 13312 << ~73 + 1) & ~0;
        countryKey = Long.reverse(-8562254948979858310L);
        countryKeyMask = Long.reverse(8646911284551352320L);
        powerStart = 0 >>> 74 | 0 << ~74 + 1;
        powerBase = Double.longBitsToDouble(Long.reverse(2306L));
        // The tables must exist before initStrings writes encryptedStrings and before any decode
        // site reaches the decrypting method.
        decodedStrings = new String[decodedCacheSize];
        encryptedStrings = new String[encodedTableSize];
        try {
            // Must finish before the first decode site below, since decryption reads the table
            // this fills.
            initStrings();
        } catch (GeneralSecurityException e) {
            // Rethrown unchanged, as if unchecked.
            throw CallSiteLinkage.pass(e);
        }
        // From here the decode sites run in order, and each first call also links its site, so any
        // linkage or decryption failure here makes class initialisation fail.
        bytesUnit = decodeSite0(bytesUnitIndex & bytesUnitIndexMask, bytesUnitKey);
        // The decoded pattern decides how formatByteCount prints the scaled number.
        sizeFormat = new DecimalFormat(decodeSite1(sizePatternIndex, sizePatternKey ^ sizePatternKeyMask));
        // The array has unitCount entries and five assignments follow; entries they do not reach
        // stay null.
        String[] symbols = new String[unitCount];
        symbols[firstUnitSlot] = decodeSite2(firstUnitIndex & firstUnitIndexMask, firstUnitKey);
        symbols[secondUnitSlot] = decodeSite3(secondUnitIndex & secondUnitIndexMask, secondUnitKey);
        symbols[thirdUnitSlot] = decodeSite4(thirdUnitIndex, thirdUnitKey ^ thirdUnitKeyMask);
        symbols[fourthUnitSlot] = decodeSite5(fourthUnitIndex, fourthUnitKey ^ fourthUnitKeyMask);
        symbols[fifthUnitSlot] = decodeSite6(fifthUnitIndex, fifthUnitKey ^ fifthUnitKeyMask);
        // The array is published only after all five symbols have been written.
        unitSymbols = symbols;
        // Depends on logBase having been set earlier in this block.
        log10Base = Math.log10(logBase);
        // Language comes from site 7 and country from site 8; createFormatter reads the result.
        defaultLocale = new Locale(decodeSite7(languageIndex, languageKey),
                decodeSite8(countryIndex, countryKey ^ countryKeyMask));
        // Sized from unitSymbols so that every index with a symbol also has a power.
        unitPowers = new double[unitSymbols.length];
        // The loop starts at powerStart, which is a rotation of zero and so is zero; every entry
        // is therefore filled with powerBase to its own index.
        for (int power = powerStart; power < unitPowers.length; power++) {
            unitPowers[power] = Math.pow(powerBase, power);
        }
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String A(String text, int key, int mode) {
        // Neither key nor mode is read, so the result is the very reference passed in, null
        // included.
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decipher(String text, int key, int mode) {
        // Has the same (String, int, int) shape as the decoder calls in initStrings, where the
        // byte argument widens to int.
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decode(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decodeBeta(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decodeEntry(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decodeF(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decodeFirst(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decodeGamma(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decodeSixth(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decodeText(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decodeZeta(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decrypt(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String restore(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String reveal(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String unmask(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String unpack(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String unwrap(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String unscramble(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String unshuffle(String text, int key, int mode) {
        return text;
    }
}
