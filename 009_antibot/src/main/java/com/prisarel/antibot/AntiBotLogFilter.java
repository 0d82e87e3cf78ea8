/*
 * A Log4j core filter that returns DENY for a log event when any filter from ErrorLogger.filters()
 * accepts the logger name, the formatted text and the parameters, and NEUTRAL otherwise; install()
 * attaches one instance to the root logger. Every public filter overload funnels into
 * filterMessage and then filterText. When a filter throws, the error is logged with a message text
 * fetched through a lazily linked method-handle call site whose target decrypts and caches an
 * entry of a static string table. After that first failure the instance stops filtering. The
 * static initializer sizes the tables and fills the encrypted entry before any call can reach the
 * decryptor.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.filter.AbstractFilter;
import org.apache.logging.log4j.message.Message;

public final class AntiBotLogFilter extends AbstractFilter {

    /**
     * Zero-length argument array (argCount evaluates to 0), shared so no overload passes a null
     * parameter array to a filter.
     */
    private static final Object[] emptyArgs;
    /**
     * Parallel tables indexed alike: encoded holds Base64 ciphertext and decoded caches its
     * plaintext; both have length 1 here.
     */
    private static String[] decoded, encoded;
    private static long cipherKey, maskKey, maskSeed;
    /**
     * siteSeed and denyResult are 0, so a failing filter counts as "no match"; denyMask evaluates
     * to 1, so the failure suspends filtering.
     */
    private static int siteSeed = Integer.reverse(0), denyResult, denyMask, decodedCount, encodedCount, argCount;
    private boolean suspended;

    static {
        maskSeed = Long.reverse(3559303824070153730L);
        maskKey = Long.reverse(1873497444986126336L);
        // Rotates 524288 (2^19) right by 51, which for an int shift is 19 (51 mod 32): the right
        // shift gives 1 and the left shift by 13 overflows to 0, so denyMask is 1.
        denyMask = (524288 >>> 51 | 524288 << ~51 + 1) & ~0;
        denyResult = Integer.reverse(0);
        // The same rotation trick: 64 rotated by 102 mod 32 = 6 gives 1, and 256 rotated by 136
        // mod 32 = 8 gives 1 on the next line, so each table has one slot.
        decodedCount = (64 >>> 102 | 64 << -102) & ~0;
        encodedCount = (256 >>> 136 | 256 << ~136 + 1) & ~0;
        argCount = (0 >>> 182 | 0 << -182) & ~0;
        decoded = new String[decodedCount];
        encoded = new String[encodedCount];
        // Must run after both arrays are allocated, because initTables writes into encoded[0].
        initTables();
        emptyArgs = new Object[argCount];
    }

    // Decrypts and caches one entry of the encrypted string table; linked by name from the call site bootstrap.
    private static String a(int decodedIndex, long nestNonceMask) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's nonce is XORed with a fixed constant to form the 64-bit key material, so
        // only the matching nonce yields a working key.
        long contextKey = nestNonceMask ^ (long) (0x58 ^ 0x1b161858b15bc07dL);
        // Decryption runs at most once per index while it succeeds; later calls return the cached
        // plaintext.
        if (decoded[decodedIndex] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte)(62+6), (byte)(54+15), (byte)(73+10), (byte)(36+11), (byte)(38+29), (byte)(36+30), (byte)(30+37), (byte)(40+7), (byte)(75+5), (byte)(39+36), (byte)(44+23), (byte)(56+27), (byte)(5+48), (byte)(56+24), (byte)(35+62), (byte)(35+65), (byte)(37+63), (byte)(23+82), (byte)(44+66), (byte)(12+91)}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)(52+16), (byte)(65+4), (byte)(83+0)}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorMessageDecoder.decode("\u0164\u0171\u0170\u0133\u0173\u016f\u016a\u0173\u017e\u016d\u013a\u016d\u017b\u0182\u0178\u0172\u0180\u0186\u0142\u04b4\u04d5\u04b1\u04df\u04ab\u04b4\u04e2\u04d2\u04b7", (byte) 65, 66));
            }
            // Unpacks contextKey big-endian: raw[0] is the top byte and raw[i] = (contextKey <<
            // 8i) >>> 56 is the i-th byte from the top, e.g. i = 1 keeps bits 55..48.
            byte[] raw = new byte[8];
            raw[0] = (byte) (contextKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                raw[i] = (byte) (contextKey << i * 8 >>> 56);
            }
            Key key = factory.generateSecret(new DESKeySpec(raw));
            // Uses an all-zero 8-byte IV, matching the one used in initTables.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
            decoded[decodedIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[decodedIndex])), StandardCharsets.UTF_8);
        }
        return decoded[decodedIndex];
    }

    // Bootstrap for the string call site: binds it to the table decryptor.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        MethodHandle target;
        try {
            // Resolves a static method of this class by a short encoded name and descriptor, then
            // uses asType so the handle matches exactly the type the call site requests, as
            // invokeExact in callSite() demands.
            target = lookup.findStatic(AntiBotLogFilter.class, new String(new byte[]{(byte)(15+82)}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ProtocolStrings.decode("\u010f\u0131\u0133\u0113\u0137\u0156\u014e\u0164\u0150\u011f\u015d\u0153\u0161\u015b\u0124\u0149\u016b\u016a\u0162\u0168\u0162\u0137", (byte) 52, 66), AntiBotLogFilter.class.getClassLoader())).asType(type);
        } catch (Exception e) {
            throw new RuntimeException(SharedStringDecoder.decode("\u014a\u0157\u0156\u0119\u0159\u0155\u0150\u0159\u0164\u0153\u0120\u0153\u0161\u0168\u015e\u0158\u0166\u016c\u0128\u049a\u04bb\u0497\u04c5\u0491\u049a\u04c8\u04b8\u049d\u013d", (byte) 52, 66) + name + ShortStringDecoder.decode("\u052a", (byte) 52, 70) + type.toString(), e);
        }
        // The returned site keeps this target; callSite() checks its type against the requested
        // one.
        return new MutableCallSite(target);
    }

    public Filter.Result filter(Logger logger, Level level, Marker marker, Message message, Throwable throwable) {
        // Only the formatted text is inspected; a Message passed directly is filtered with no
        // parameters.
        return this.filterMessage(logger.getName(), message, emptyArgs);
    }

    public Filter.Result filter(Logger logger, Level level, Marker marker, Object object, Throwable throwable) {
        if (object == null) {
            return Filter.Result.NEUTRAL;
        }
        // Arbitrary objects are reduced to their toString() text.
        return this.filterText(logger.getName(), object.toString(), emptyArgs);
    }

    public Filter.Result filter(LogEvent logEvent) {
        if (logEvent == null) {
            return Filter.Result.NEUTRAL;
        }
        Message message = logEvent.getMessage();
        if (message == null) {
            return Filter.Result.NEUTRAL;
        }
        // Unlike the Message overload, a full event forwards the message's own parameters.
        return this.filterMessage(logEvent.getLoggerName(), message, message.getParameters());
    }

    public static void install() {
        ((Logger) LogManager.getRootLogger()).addFilter(new AntiBotLogFilter());
    }

    private Filter.Result filterMessage(String string, Message message, Object[] objectArray) {
        return message != null ? this.filterText(string, message.getFormattedMessage(), objectArray) : Filter.Result.NEUTRAL;
    }

    private Filter.Result filterText(String string, String logMessage, Object[] objectArray) {
        // DENY needs non-null text, an unsuspended instance and at least one filter returning
        // true; anyMatch stops at the first true.
        return logMessage != null && !this.suspended && ErrorLogger.filters().stream().anyMatch(botLogEvent -> {
            try {
                return botLogEvent.filter(string, logMessage, objectArray == null ? emptyArgs : objectArray);
            } catch (Throwable error) {
                // The error message text comes from call-site slot 0, using seed 0 and a nonce
                // formed from maskSeed ^ maskKey.
                ErrorLogger.logError(AntiBotLogFilter.callSite(siteSeed, maskSeed ^ maskKey), error);
                // Once set, suspended is never cleared in this class, so every later event gets
                // NEUTRAL.
                this.suspended = denyMask != 0;
                // Evaluates to false, so the throwing filter does not by itself cause a DENY.
                return denyResult != 0;
            }
        }) ? Filter.Result.DENY : Filter.Result.NEUTRAL;
    }

    public Filter.Result filter(Logger logger, Level level, Marker marker, String string, Object ... objectArray) {
        // A null varargs array is replaced by emptyArgs inside filterText.
        return this.filterText(logger.getName(), string, objectArray);
    }

    private static void initTables() {
        try {
        cipherKey = 4641001790688765580L;
        // Derives the key material exactly as a() does, with cipherKey in place of the per-call
        // nonce.
        long contextKey = cipherKey ^ 0x1b161858b15bc07dL;
        Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte)(6+62), (byte)(64+5), (byte)(73+10), (byte)(31+16), (byte)(67+0), (byte)(44+22), (byte)(35+32), (byte)(36+11), (byte)(58+22), (byte)(72+3), (byte)(30+37), (byte)(14+69), (byte)(53+0), (byte)(79+1), (byte)(92+5), (byte)(98+2), (byte)(69+31), (byte)(40+65), (byte)(88+22), (byte)(88+15)}, StandardCharsets.UTF_8));
        SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)(32+36), (byte)(49+20), (byte)(63+20)}, StandardCharsets.UTF_8));
        byte[] raw = new byte[8];
        raw[0] = (byte) (contextKey >>> 56);
        for (int shift = 1; shift < 8; ++shift) {
            raw[shift] = (byte) (contextKey << shift * 8 >>> 56);
        }
        Key key = factory.generateSecret(new DESKeySpec(raw));
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
        // The loop runs once, with index 0, so only the first case stores a value into encoded[0].
        for (int index = 0; index < 1; ++index) {
            switch (index) {
                case 0:
                    encoded[0] = SharedStringDecoder.decodeEntry("\u0196\u0188\u01ad\u01b1\u01af\u01b1\u01ce\u01c6\u01cf\u01b6\u01cd\u01cc\u01b5\u018d\u018e\u0193\u019c\u01db\u01db\u01e0\u01e0\u019d\u01b3\u01bc\u01d7\u01cf\u01da\u01da\u01d6\u01d9\u019e\u01a5\u01de\u01ac\u01e4\u01ec\u01b1\u01df\u01ec\u01bf\u01e5\u01c7\u01e6\u01bd", (byte) 107, 65);
                    break;
                case 1:
                    encoded[0] = TableStringDecoder.decode("\u0196\u0188\u01ad\u01b1\u01af\u01b1\u01ce\u01c6\u01cf\u01b6\u01cd\u01cc\u01b5\u018d\u018e\u0193\u019c\u01db\u01db\u01e0\u01e0\u019d\u01b3\u01bc\u01d7\u01cf\u01da\u01da\u01d6\u01d9\u019e\u01a5\u01c9\u01aa\u01eb\u01dc\u01ba\u01e5\u01bc\u01c4\u01b6\u01e0\u01e6\u01bd", (byte) 107, 65);
                    break;
                case 2:
                    encoded[0] = ProtocolTextDecoder.decode("\u0185\u01be\u018a\u0189\u01a2\u01a7\u01c4\u01b0\u01a1\u0190\u01b2\u01b0\u01da\u01dc\u01da\u01cf\u01d1\u01a7\u01cd\u01d4\u01c2\u01d1\u01a8\u01a9", (byte) 107, 65);
                    break;
                case 4:
                    encoded[0] = SharedStringDecoder.unmaskEntry("\u0559\u056a\u055f\u0577\u055c\u05a6\u0596\u0599\u0571\u0597\u0592\u05ac\u058c\u059a\u0584\u057a\u057d\u057d\u05a0\u05a1\u05a7\u05b3\u057a\u057b", (byte) 107, 69);
                    break;
                default:
                    break;
            }
        }
        } catch (Throwable throwable) { throw AntiBotLogFilter.rethrow(throwable); }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Links call-site slot 0 on first use and caches either the CallSite or the LinkageError, so a
     * failed link is rethrown on each later call without retrying.
     */
    private static String callSite(int seed, long nonce) {
        CallSiteLinkage bootstrap = CallSiteLinkage.cells.get(0);
        if (bootstrap == null) {
            try {
                Object siteValue = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", AntiBotLogFilter.callSiteType());
                bootstrap = CallSiteLinkage.keep(0, siteValue, (LinkageError)null);
            } catch (LinkageError error) {
                bootstrap = CallSiteLinkage.keep(0, (Object)null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long)String, which
            // callSiteType() supplies and c() enforces via asType.
            return (String) ((CallSite) bootstrap.get()).getTarget().invokeExact(seed, nonce);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Caches a handle to c() in slot 1; a reflective lookup failure is converted to a matching
     * LinkageError and cached the same way.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(1);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(AntiBotLogFilter.class, "c", AntiBotLogFilter.bootstrapType()), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                cached = CallSiteLinkage.keep(1, (Object)null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(1, (Object)null, error);
            }
        }
        return (MethodHandle)cached.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType((Class)Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType callSiteType() {
        return MethodType.methodType((Class)String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    /**
     * Holds the outcome of one lazy link: either a value or the LinkageError thrown while
     * producing it.
     */
    private static final class CallSiteLinkage {
        /**
         * Slot 0 holds the string call site, slot 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object siteValue, LinkageError linkageError) {
            this.value = siteValue;
            this.error = linkageError;
        }

        static CallSiteLinkage keep(int cellIndex, Object siteValue, LinkageError linkageError) {
            // compareAndSet lets only the first result per slot win; a thread that loses the race
            // returns the winner's entry, so all threads see one outcome.
            cells.compareAndSet(cellIndex, null, new CallSiteLinkage(siteValue, linkageError));
            return cells.get(cellIndex);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Arguments are (lookup, name, type); the bootstrap must return a CallSite whose target
         * type equals the requested type at index 2.
         */
        static Object site(MethodHandle bootstrap, Object ... bootstrapArguments) {
            try {
                Object result = bootstrap.invokeWithArguments(bootstrapArguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite)result;
                if (!callSite.getTarget().type().equals(bootstrapArguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first, and casts its
         * result to the class given at index 2 through an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object ... bootstrapArguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object rawValue = bootstrap.invokeWithArguments(bootstrapArguments);
                return MethodHandles.identity((Class)bootstrapArguments[2]).invoke(rawValue);
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveException) {
            // A cause that is already a LinkageError is returned as is; otherwise the exception
            // type picks IllegalAccessError, NoSuchMethodError, NoSuchFieldError or, by default,
            // IncompatibleClassChangeError.
            if (reflectiveException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveException.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(reflectiveException.getMessage());
            if (reflectiveException instanceof IllegalAccessException) {
                result = new IllegalAccessError(reflectiveException.getMessage());
            }
            if (reflectiveException instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(reflectiveException.getMessage());
            }
            if (reflectiveException instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(reflectiveException.getMessage());
            }
            // The new error's cause is the original cause, or the reflective exception itself when
            // that has none.
            result.initCause(reflectiveException.getCause() == null ? reflectiveException : reflectiveException.getCause());
            return result;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
