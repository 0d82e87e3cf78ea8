/*
 * Holds an AddressKeys handler and an optional label, and builds its toString text from three
 * pieces resolved at run time. The static initializer sizes a plaintext cache and an
 * encoded-string table, then fills the table through catalog decoder calls. Each linkString method
 * links, once, a call site whose bootstrap c binds it to a(), which decrypts one table entry with
 * a DES key derived from a seed and caches the result. CallSiteLinkage keeps each linked site, the
 * bootstrap handle, or a linkage failure in a shared four-slot atomic array, so later calls reuse
 * it.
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
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PendingAddress {
    /**
     * Plaintext per table index; a null slot means a() has not decrypted that index yet.
     */
    private static String[] decryptedCache;
    /**
     * Base64 text per index, written only by initStrings and read by a().
     */
    private static String[] encryptedStrings;
    private static long keyBits;

    /**
     * Seed values passed to the call sites from toString; the last piece receives maskLow ^
     * maskHigh rather than a single field.
     */
    private static long seedLow = Long.reverse(-6330231769057982653L);
    private static long seedHigh = Long.reverse(-6330231769057982653L);
    private static long maskLow = Long.reverse(3469601020100216643L);
    private static long maskHigh = Long.reverse(-7493989779944505344L);
    /**
     * Array lengths are computed from shifts and rotations of constants at class initialization,
     * before the static block below reads them.
     */
    private static int cacheSize = (1572864 >>> 115 | 1572864 << -115) & ~0;
    private static int stringTableSize = (0x18000 >>> 143 | 0x18000 << ~143 + 1);
    private static int shiftKey = (0 >>> 20 | 0 << 32 - 20);
    private static int flagKey = Integer.reverse(Integer.MIN_VALUE);
    private static int flagBits = Integer.reverse(0x40000000);

    static {
        // These allocations must precede initStrings, which writes into encryptedStrings.
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[stringTableSize];
        initStrings();
    }

    /**
     * Printed by toString through getHandler.
     */
    final AddressKeys handler;

    /**
     * May be null; string concatenation in toString then shows it as the text null.
     */
    @Nullable
    final String label;

    public PendingAddress(AddressKeys handler, @Nullable String label) {
        this.handler = handler;
        this.label = label;
    }

    /**
     * Runs once from the static block and fills encryptedStrings; anything it throws escapes class
     * initialization.
     */
    private static void initStrings() {
        try {
            keyBits = -4404495295010937844L;
            // Derives the 64-bit value whose eight bytes form the DES key.
            long procKey = keyBits ^ 0xbf089b87c2d41210L;
            Cipher cipher = Cipher.getInstance(
                    new String(new byte[] { 52 + 16, 45 + 24, 56 + 27, 20 + 27, 13 + 54, 45 + 21, 61 + 6, 32 + 15, 80, 25 + 50, 25 + 42, 27 + 56, 53, 68 + 12, 89 + 8, 22 + 78, 35 + 65, 76 + 29, 71 + 39, 18 + 85 }, StandardCharsets.UTF_8));
            SecretKeyFactory kf = SecretKeyFactory.getInstance(new String(new byte[] { 32 + 36, 48 + 21, 83 }, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits procKey big-endian, so byte i is bits 63-8i down to 56-8i; for
            // 0x0102030405060708 the bytes are 01 through 08.
            keyBytes[0] = (byte) (procKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (procKey << (i * 8) >>> 56);
            }
            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey key = kf.generateSecret(spec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is a fresh array of eight zero bytes.
            cipher.init(2, key, iv);
            // Only index 0 is visited, and its case writes table slots 0 to 2 from the catalog
            // decoders.
            for (int idx = 0, limit = 1; idx < limit; idx++) {
                switch (idx) {
                    case 0:
                        encryptedStrings[0] = MessageCatalogO.C("\u051b\u0542\u0537\u0515\u052f\u0557\u0566\u0526\u055f\u0527\u0522\u0528\u0566\u055f\u0527\u056d\u0551\u054a\u054a\u0542\u0534\u052c\u0546\u0551\u0542\u0550\u0577\u0554\u0565\u0578\u0569\u053c\u057f\u0561\u0583\u057e\u0543\u0572\u053e\u0545\u055c\u0589\u0576\u0578\u0563\u0565\u0557\u0580\u054e\u0572\u055f\u058d\u0574\u056d\u055a\u055b", (byte) 0x66, 67);
                        encryptedStrings[1] = StringDecoderEleven.E("\u0567\u0586\u057b\u0598\u057e\u055d\u057c\u0590\u0581\u0560\u0576\u0579\u0567\u0572\u0577\u0563\u0587\u0581\u0579\u0578\u056d\u0578\u0575\u0576",
                                (byte) 0x66, 69);
                        encryptedStrings[2] = MessageCatalogS.C("\u054a\u0529\u054c\u0520\u054d\u051d\u052f\u0519\u0554\u0526\u0536\u052f", (byte) 0x66, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = MessageCatalogG.F("\u0556\u057d\u0572\u0550\u056a\u0592\u05a1\u0561\u059a\u0562\u055d\u0563\u05a1\u059a\u0562\u05a8\u058c\u0585\u0585\u057d\u056f\u0567\u0581\u058c\u057d\u058b\u05b2\u058f\u05a0\u05b3\u05a4\u0577\u05ba\u059c\u05be\u05b9\u057e\u05ad\u0579\u0580\u0597\u05c4\u05b1\u0582\u0584\u0595\u0585\u05b9\u0583\u05ac\u05cd\u059a\u05bf\u05a8\u0595\u0596", (byte) 0x66, 70);
                        encryptedStrings[1] = MessageCatalogU.D("\u052c\u054b\u0540\u055d\u0543\u0522\u0541\u0555\u0546\u0525\u053d\u0544\u0539\u0569\u0569\u054d\u0551\u055d\u0562\u0564\u0526\u0573\u053a\u053b", (byte) 0x66, 68);
                        encryptedStrings[2] = MessageCatalogB.B("\u017c\u01c0\u019c\u017e\u01a1\u0193\u019a\u01a6\u0197\u01bd\u0196\u0193", (byte) 0x66, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder08.B("\u01b7\u019c\u01b5\u019e\u017f\u01b4\u01c6\u0187\u01bf\u01bd\u018e\u01b0\u019b\u01c4\u01c5\u019c\u01cb\u0190\u0192\u01ad\u01b1\u01c7\u019e\u019f", (byte) 0x66, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = MessageCatalogE.C("\u0536\u055f\u0560\u0556\u054f\u053e\u0547\u0519\u055b\u053a\u0566\u0523\u0538\u0540\u054e\u053a\u055d\u0571\u0567\u0530\u0562\u0563\u053a\u053b", (byte) 0x66, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Throws the original throwable unchanged instead of wrapping it, even if it is
            // checked.
            throw rethrow(t);
        }
    }

    @Nullable
    public String getLabel() {
        return label;
    }

    // Looked up by name from c() as the call site target
    private static String a(int poolIdx, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Folds the call-site seed with two constants; the key bytes below are cut from this value
        // the same way initStrings does.
        long procKey = seed ^ 0x19L ^ 0xbf089b87c2d41210L;
        if (decryptedCache[poolIdx] == null) {
            SecretKeyFactory kf;
            Cipher cipher;
            try {
                cipher = Cipher.getInstance(
                        new String(new byte[] { 32 + 36, 35 + 34, 71 + 12, 34 + 13, 3 + 64, 63 + 3, 26 + 41, 30 + 17, 72 + 8, 34 + 41, 23 + 44, 71 + 12, 50 + 3, 54 + 26, 79 + 18, 38 + 62, 5 + 95, 13 + 92, 110, 103 }, StandardCharsets.UTF_8));
                kf = SecretKeyFactory.getInstance(new String(new byte[] { 68, 50 + 19, 40 + 43 }, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to obtain the cipher or key factory becomes an unchecked exception,
                // so the caller sees no checked lookup error.
                throw new RuntimeException(MessageCatalogS.B("\u00e8\u00f5\u00f4\u00b7\u00f7\u00f3\u00ee\u00f7\u0102\u00f1\u00be\u00f1\u00ff\u0106\u00fc\u00f6\u0104\u010a\u00c6\u0451\u0442\u042d\u043e\u043c\u0459\u0450\u045a", (byte) 0x3, 66));
            }
            byte[] decKeyBytes = new byte[8];
            decKeyBytes[0] = (byte) (procKey >>> 56);
            for (int i = 1; i < 8; i++) {
                decKeyBytes[i] = (byte) (procKey << (i * 8) >>> 56);
            }
            DESKeySpec spec = new DESKeySpec(decKeyBytes);
            SecretKey secretKey = kf.generateSecret(spec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, iv);
            // Base64-decodes the stored entry, decrypts it and reads the bytes as UTF-8; a bad key
            // or corrupt entry surfaces as BadPaddingException or IllegalBlockSizeException.
            decryptedCache[poolIdx] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[poolIdx])), StandardCharsets.UTF_8);
        }
        return decryptedCache[poolIdx];
    }

    /**
     * Bootstrap for the three call sites: finds the static method named by the byte array, with
     * the descriptor from the decoded catalog string, and adapts it to the requested type with
     * asType. The name argument is used only in the error message.
     */
    private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(PendingAddress.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(
                    MessageCatalogB.E("\u0506\u0528\u052a\u050a\u052e\u054d\u0545\u055b\u0547\u0516\u0554\u054a\u0558\u0552\u051b\u0540\u0562\u0561\u0559\u055f\u0559\u052e", (byte) 0x22, 69), PendingAddress.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // The message carries the requested name and type, with the original exception as
            // cause.
            throw new RuntimeException(StringDecoder09.C("\u047e\u048b\u048a\u044d\u048d\u0489\u0484\u048d\u0498\u0487\u0454\u0487\u0495\u049c\u0492\u048c\u049a\u04a0\u045c\u07e7\u07d8\u07c3\u07d4\u07d2\u07ef\u07e6\u07f0\u0470", (byte) 0x22, 67) + name + MessageCatalogS.B("\u00fd", (byte) 0x22, 66) + type.toString(), e);
        }
    }

    @Override
    public String toString() {
        // Each linkString call decrypts its piece on first use through a(); the three pieces
        // surround the handler and label text.
        return linkString0(shiftKey, seedLow) + getHandler() + linkString1(flagKey, seedHigh) + getLabel() + linkString2(flagBits, maskLow ^ maskHigh);
    }

    public AddressKeys getHandler() {
        return handler;
    }

    /**
     * Generic throw: the cast is erased, so any throwable, checked or not, leaves unchanged; the
     * return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Uses cell 0. On the first call it runs the bootstrap through CallSiteLinkage.site and stores
     * either the call site or the LinkageError, so a failed link is rethrown on every later call
     * instead of being retried.
     */
    private static String linkString0(int variant, long seed) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(0);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(0, (CallSiteLinkage.site(PendingAddress.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", PendingAddress.stringCallType())), null);
            } catch (LinkageError t) {
                cached = CallSiteLinkage.keep(0, null, t);
            }
        }
        try {
            // invokeExact needs the static types int, long and String to match the target exactly;
            // site has already checked that the target type equals stringCallType.
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(variant, seed);
        } catch (Throwable tw) {
            throw CallSiteLinkage.pass(tw);
        }
    }

    /**
     * Uses cell 1 to cache the handle to c. A reflective lookup failure is turned into the
     * matching LinkageError and cached like any other failure.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(1);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PendingAddress.class, "c", PendingAddress.bootstrapType()), null);
            } catch (ReflectiveOperationException rx) {
                cached = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(rx));
            } catch (LinkageError t) {
                cached = CallSiteLinkage.keep(1, null, t);
            }
        }
        return (MethodHandle) cached.get();
    }

    /**
     * Matches the signature of c: Lookup, String and MethodType returning Object.
     */
    private static MethodType bootstrapType() {
        Class[] types = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, types);
    }

    /**
     * The (int, long) -> String type every linked call site must have.
     */
    private static MethodType stringCallType() {
        Class[] types = { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, types);
    }

    /**
     * Same linking and caching as linkString0, using cell 2 and its own name.
     */
    private static String linkString1(int variant, long seed) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(2);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(2, (CallSiteLinkage.site(PendingAddress.bootstrapHandle(), MethodHandles.lookup(), "\u3e83", PendingAddress.stringCallType())), null);
            } catch (LinkageError t) {
                cached = CallSiteLinkage.keep(2, null, t);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(variant, seed);
        } catch (Throwable tw) {
            throw CallSiteLinkage.pass(tw);
        }
    }

    /**
     * Same as linkString0, using cell 3; its seed comes from maskLow ^ maskHigh.
     */
    private static String linkString2(int variant, long seed) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(3);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(3, (CallSiteLinkage.site(PendingAddress.bootstrapHandle(), MethodHandles.lookup(), "\u3e86", PendingAddress.stringCallType())), null);
            } catch (LinkageError t) {
                cached = CallSiteLinkage.keep(3, null, t);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(variant, seed);
        } catch (Throwable tw) {
            throw CallSiteLinkage.pass(tw);
        }
    }

    /**
     * Stores a linked value or the error from linking it; cells 0, 2 and 3 hold the call sites and
     * cell 1 the bootstrap handle.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(4);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first store to a cell takes effect; threads that race all get back the same
         * stored entry, the winner's value or error.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * Throws the stored error each time, so failures stay sticky.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * argv is lookup, name and type, in that order; argv[2] must be the MethodType, because
         * the target's type is compared against it.
         */
        static Object site(MethodHandle bootstrap, Object... argv) {
            try {
                Object result = bootstrap.invokeWithArguments(argv);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(argv[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is Lookup, invokes it, and
         * converts the result to the class in argv[2] through an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object... argv) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(Integer.reverse(0x0)) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) argv[2]).invoke(bootstrap.invokeWithArguments(argv));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError: access, method and field
         * failures get their Error counterparts, and anything else becomes
         * IncompatibleClassChangeError. A cause that is already a LinkageError is returned
         * directly.
         */
        static LinkageError failure(ReflectiveOperationException rx) {
            if (rx.getCause() instanceof LinkageError) {
                return (LinkageError) rx.getCause();
            }
            LinkageError ex = new IncompatibleClassChangeError(rx.getMessage());
            if (rx instanceof IllegalAccessException) {
                ex = new IllegalAccessError(rx.getMessage());
            }
            if (rx instanceof NoSuchMethodException) {
                ex = new NoSuchMethodError(rx.getMessage());
            }
            if (rx instanceof NoSuchFieldException) {
                ex = new NoSuchFieldError(rx.getMessage());
            }
            // Keeps the underlying cause, or the exception itself if it has none.
            ex.initCause(rx.getCause() == null ? rx : rx.getCause());
            return ex;
        }

        /**
         * Same erased-cast rethrow as rethrow, so stored errors and invocation failures propagate
         * unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
