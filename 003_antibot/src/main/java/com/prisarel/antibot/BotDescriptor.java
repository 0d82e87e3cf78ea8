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

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Lombok builds the constructor from the two final instance fields in declaration order, so
 * reordering owner and label swaps its parameters. Static fields are not included.
 */
@RequiredArgsConstructor
public class BotDescriptor {

    @Getter
    final IpAddress owner;
    /**
     * May be null. String concatenation in toString then prints "null".
     */
    @Getter
    @Nullable
    final String label;
    private static String[] decodedCache;
    private static String[] encodedStrings;
    private static long desKeySeed;
    private static long secondLongKeyB;
    private static int firstIntKey;
    private static long firstLongKey;
    private static int secondIntKey;
    private static long secondLongKeyA;
    private static int cacheSize;
    private static int encodedSize;
    private static long thirdLongKeyA;
    private static int fullMask;
    private static long thirdLongKeyB;
    private static int thirdIntKey;

    static {
        // Index and key arguments for the string lookups in toString()
        BotDescriptor.fullMask = Integer.reverse(-1);
        // Each (x >>> n | x << ~n + 1) rotates x right by n, with Java masking shift counts to
        // 0-31. Zero rotates to 0, giving index 0.
        BotDescriptor.firstIntKey = (0 >>> 99 | 0 << ~99 + 1) & ~0;
        BotDescriptor.firstLongKey = Long.reverse(-7454648199293171288L);
        // The shifts mask to 2 and 30, so 4 >>> 2 = 1 and 4 << 30 overflows to 0, giving index 1.
        BotDescriptor.secondIntKey = (4 >>> 2 | 4 << ~2 + 1) & ~0;
        BotDescriptor.secondLongKeyA = Long.reverse(-537119171652089432L);
        BotDescriptor.secondLongKeyB = Long.reverse(6917529027641081856L);
        // The shifts mask to 4 and 28, so 32 >>> 4 = 2 and 32 << 28 overflows to 0, giving index
        // 2.
        BotDescriptor.thirdIntKey = (32 >>> 196 | 32 << ~196 + 1) & ~0;
        // This is the same pair as the second key, so decodeSecond and decodeThird receive the
        // same XORed key.
        BotDescriptor.thirdLongKeyA = Long.reverse(-537119171652089432L);
        BotDescriptor.thirdLongKeyB = Long.reverse(6917529027641081856L);
        // The shifts mask to 9 and 23, so 1536 >>> 9 = 3 and 1536 << 23 overflows to 0, giving 3
        // slots.
        BotDescriptor.cacheSize = (1536 >>> 41 | 1536 << ~41 + 1) & ~0;
        // Reversing 0xC0000000 gives 3, matching cacheSize. Both arrays must cover the indices 0
        // to 2 used by toString.
        BotDescriptor.encodedSize = Integer.reverse(-1073741824);
        BotDescriptor.decodedCache = new String[cacheSize];
        BotDescriptor.encodedStrings = new String[encodedSize];
        // This must run after both arrays exist, since it writes into encodedStrings.
        BotDescriptor.initEncodedStrings();
    }

    private static void initEncodedStrings() {
        try {
            BotDescriptor.desKeySeed = 1553748269587484959L >>> 0;
            long key = BotDescriptor.desKeySeed ^ 0xe5ae9f38b7b0f3f6L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            int index = 1;
            while (index < 8) {
                // Byte k is (key << 8k) >>> 56, taken most significant first. For example,
                // 0x0102030405060708 gives 01 through 08.
                keyBytes[index] = (byte) (key << index * 8 >>> 56);
                ++index;
            }
            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));

            // Only the first case runs; the loop stops after index 0
            for (int stringIndex = 0; stringIndex < 1; ++stringIndex) {
                String base64Encoded;
                switch(stringIndex) {
                    case 0:
                        base64Encoded = "\u00d6\u0100\u00d5\u00d3\u00d7\u010a\u00c4\u00e0\u00e7\u010c\u00ff\u00ca\u00ec\u0112\u0110\u00ef\u00ea\u00df\u00d6\u00eb\u0109\u00e2\u010e\u0103\u00d7\u0113\u00ee\u011a\u0119\u010f\u0119\u00fa\u0115\u0112\u00f1\u0126\u00f6\u011b\u00e7\u011c\u00f5\u0127\u00f9\u011d\u00e7\u0111\u010f\u0101\u00f1\u0125\u00ed\u0102\u00f1\u0101\u00fe\u00ff";
                        // Only indices 0 to 2 are written. A fourth entry would fall outside the
                        // three-slot array.
                        encodedStrings[0] = ChannelStringsB.decode(base64Encoded, (byte) 6, 66);
                        base64Encoded = "\u00fa\u00f4\u00d6\u00f9\u0102\u0100\u00c0\u00d8\u00c2\u00e6\u00da\u00df\u010f\u00d9\u00ce\u00f1\u00eb\u00f3\u00ed\u00f0\u00f6\u00f1\u00de\u00df";
                        encodedStrings[1] = ChannelStringsC.decode(base64Encoded, (byte) 6, 66);
                        base64Encoded = "\u00f6\u00e2\u00e3\u00c4\u00c7\u00d6\u00f2\u00d3\u00d6\u00e9\u00e2\u00d3";
                        encodedStrings[2] = ChannelStringsD.decode(base64Encoded, (byte) 6, 66);
                        break;
                    case 1:
                        base64Encoded = "\u050d\u0537\u050c\u050a\u050e\u0541\u04fb\u0517\u051e\u0543\u0536\u0501\u0523\u0549\u0547\u0526\u0521\u0516\u050d\u0522\u0540\u0519\u0545\u053a\u050e\u054a\u0525\u0551\u0550\u0546\u0550\u0531\u054c\u0549\u0528\u055d\u052d\u0552\u051e\u0553\u052c\u055e\u0530\u0526\u0521\u0553\u056a\u055f\u0553\u0558\u055d\u056f\u0544\u0548\u0535\u0536";
                        encodedStrings[0] = ChannelStringsE.decode(base64Encoded, (byte) 6, 69);
                        base64Encoded = "\u0436\u0430\u0412\u0435\u043e\u043c\u03fc\u0414\u03fe\u0422\u0419\u0449\u0438\u0441\u040b\u0445\u042d\u0403\u0426\u0442\u0452\u042d\u041a\u041b";
                        encodedStrings[1] = TextCodec.decode(base64Encoded, (byte) 6, 68);
                        base64Encoded = "\u042c\u0400\u0421\u040e\u0432\u0444\u0444\u0412\u0412\u0444\u041a\u040f";
                        encodedStrings[2] = ChannelStringsB.unscramble(base64Encoded, (byte) 6, 67);
                        break;
                    case 2:
                        base64Encoded = "\u0429\u042e\u03f8\u040e\u0435\u0410\u043e\u0403\u041d\u041b\u0403\u0408\u0419\u0441\u0439\u042d\u041c\u0452\u0441\u040c\u0440\u041d\u041a\u041b";
                        encodedStrings[0] = ChannelStringsE.unscramble(base64Encoded, (byte) 6, 67);
                        break;
                    case 4:
                        base64Encoded = "\u0537\u0512\u0505\u0537\u050a\u0521\u0512\u0531\u051e\u0521\u0505\u053b\u0532\u0505\u0514\u0547\u0520\u054c\u04ff\u051b\u0550\u0528\u0515\u0516";
                        encodedStrings[0] = LiteralCodec.decode(base64Encoded, (byte) 6, 69);
                        break;
                }
            }

        } catch (Throwable t) {
            // This rethrows the original throwable unwrapped. From the static initializer, a
            // non-Error surfaces as ExceptionInInitializerError.
            throw rethrow(t);
        }
    }

    @Override
    public String toString() {
        // The index arguments are 0, 1 and 2. Because fullMask is -1, the AND leaves firstIntKey
        // unchanged.
        return decodeFirst(BotDescriptor.firstIntKey & BotDescriptor.fullMask, BotDescriptor.firstLongKey) + getOwner() + decodeSecond(BotDescriptor.secondIntKey, BotDescriptor.secondLongKeyA ^ BotDescriptor.secondLongKeyB) + getLabel() + decodeThird(BotDescriptor.thirdIntKey, BotDescriptor.thirdLongKeyA ^ BotDescriptor.thirdLongKeyB);
    }

    // Decrypts the stored string at the given index once and caches it
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is XORed with 6 and then with the same constant initEncodedStrings uses, before
        // it becomes the DES key.
        seed = seed ^ 6L;
        int keyLength = 8;
        seed = seed ^ 0xe5ae9f38b7b0f3f6L;
        // Decryption happens only on the first request for an index. Later calls return the cached
        // string.
        if (BotDescriptor.decodedCache[index] == null) {
            SecretKeyFactory secretKeyFactory;
            Cipher cipher;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // A failure to obtain the cipher or key factory becomes an unchecked exception
                // that carries no cause.
                throw new RuntimeException(MessageCodec.decode("\u0478\u0485\u0484\u0447\u0487\u0483\u047e\u0487\u0492\u0481\u044e\u0481\u048f\u0496\u048c\u0486\u0494\u049a\u0456\u07e1\u07d2\u07bd\u07ce\u07cc\u07e9\u07e0\u07ea", (byte) 32, 68));
            }
            byte[] dataKey = new byte[keyLength];
            dataKey[0] = (byte) (seed >>> 56);
            int k = 1;
            while (k < keyLength) {
                // This uses the same most-significant-first byte split as initEncodedStrings.
                dataKey[k] = (byte) (seed << k * 8 >>> 56);
                ++k;
            }
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(dataKey));
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            // The stored entry is Base64-decoded, decrypted and read as UTF-8. A null entry or bad
            // padding throws here, and nothing is cached.
            BotDescriptor.decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(BotDescriptor.encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return BotDescriptor.decodedCache[index];
    }

    // Bootstrap for the call sites below; links every site to a(int, long)
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The name argument only appears in the failure message. asType adapts the handle to
            // the requested type, which callers pass as (int, long)String.
            return new MutableCallSite(lookup.findStatic(BotDescriptor.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(ChannelStringsC.unscramble("\u0151\u0173\u0175\u0155\u0179\u0198\u0190\u01a6\u0192\u0161\u019f\u0195\u01a3\u019d\u0166\u018b\u01ad\u01ac\u01a4\u01aa\u01a4\u0179", (byte) 85, 65),
                            BotDescriptor.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorTextCodec.decode("\u018c\u0199\u0198\u015b\u019b\u0197\u0192\u019b\u01a6\u0195\u0162\u0195\u01a3\u01aa\u01a0\u019a\u01a8\u01ae\u016a\u04f5\u04e6\u04d1\u04e2\u04e0\u04fd\u04f4\u04fe\u017e", (byte) 85, 66)
                    + name + SymbolCodec.decode("\u054b", (byte) 85, 70) + type.toString(), e);
        }
    }

    /**
     * T is inferred as an unchecked type at the call site, so a checked throwable passes without a
     * throws clause. The method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String decodeFirst(int index, long key) {
        int cell = 0;
        // Cell 0 holds this site's linkage. It is built on first use and kept even when linking
        // failed, so the failure is rethrown on later calls rather than retried.
        BotDescriptor.CallSiteLinkage callSiteLinkage = BotDescriptor.CallSiteLinkage.cells.get(cell);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = BotDescriptor.CallSiteLinkage.keep(cell, BotDescriptor.CallSiteLinkage.site(BotDescriptor.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", BotDescriptor.decodeType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = BotDescriptor.CallSiteLinkage.keep(cell, null, linkageError);
            }
        }
        try {
            // invokeExact needs the static types to match decodeType exactly: int, long, and the
            // String cast on the result.
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw BotDescriptor.CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        int cell = 1;
        BotDescriptor.CallSiteLinkage callSiteLinkage = BotDescriptor.CallSiteLinkage.cells.get(cell);
        if (callSiteLinkage == null) {
            try {
                // Cell 1 caches the handle to c that all three decode sites share.
                callSiteLinkage = BotDescriptor.CallSiteLinkage.keep(cell, MethodHandles.lookup().findStatic(BotDescriptor.class, "c", BotDescriptor.bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflective failures become the matching LinkageError so the cell can store them.
                callSiteLinkage = BotDescriptor.CallSiteLinkage.keep(cell, null, BotDescriptor.CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                callSiteLinkage = BotDescriptor.CallSiteLinkage.keep(cell, null, linkageError);
            }
        }
        return (MethodHandle) callSiteLinkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static MethodType decodeType() {
        Class<?>[] parameterTypes = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameterTypes);
    }

    private static String decodeSecond(int index, long key) {
        int cell = 2;
        BotDescriptor.CallSiteLinkage callSiteLinkage = BotDescriptor.CallSiteLinkage.cells.get(cell);
        if (callSiteLinkage == null) {
            try {
                // Cell 2 follows the same linking rules as decodeFirst.
                callSiteLinkage = BotDescriptor.CallSiteLinkage.keep(cell, BotDescriptor.CallSiteLinkage.site(BotDescriptor.bootstrapHandle(), MethodHandles.lookup(), "\u3e83", BotDescriptor.decodeType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = BotDescriptor.CallSiteLinkage.keep(cell, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw BotDescriptor.CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeThird(int index, long key) {
        int cell = 3;
        BotDescriptor.CallSiteLinkage callSiteLinkage = BotDescriptor.CallSiteLinkage.cells.get(cell);
        if (callSiteLinkage == null) {
            try {
                // Cell 3 follows the same linking rules as decodeFirst.
                callSiteLinkage = BotDescriptor.CallSiteLinkage.keep(cell, BotDescriptor.CallSiteLinkage.site(BotDescriptor.bootstrapHandle(), MethodHandles.lookup(), "\u3e86", BotDescriptor.decodeType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = BotDescriptor.CallSiteLinkage.keep(cell, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw BotDescriptor.CallSiteLinkage.pass(throwable);
        }
    }

    private static final class CallSiteLinkage {

        final Object value;

        final LinkageError error;

        /**
         * Slot 0 is decodeFirst, 1 the bootstrap handle, 2 decodeSecond and 3 decodeThird.
         */
        final static AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(4);

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int i, Object value, LinkageError error) {
            // The first writer wins. A losing thread gets the stored entry, so all callers see one
            // linkage per slot.
            BotDescriptor.CallSiteLinkage.cells.compareAndSet(i, null, new CallSiteLinkage(value, error));
            return BotDescriptor.CallSiteLinkage.cells.get(i);
        }

        Object get() {
            if (this.error != null) {
                // A stored error is thrown again on every call.
                throw this.error;
            }
            Object object = this.value;
            return object;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            Object callSite = null;
            try {
                callSite = bootstrap.invokeWithArguments(args);
                if (!CallSite.class.isInstance(callSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the MethodType passed by the caller. A target of any other type would
                // fail the later invokeExact.
                if (!((CallSite) CallSite.class.cast(callSite)).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                // Errors pass through unchanged, while anything else is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
            return callSite;
        }

        static Object constant(MethodHandle mtd, Object... args) {
            Object c = null;
            Class lookupClass;
            try {
                if ((mtd.type().parameterCount() < 2) || (lookupClass = (Class) MethodHandles.Lookup.class) != mtd.type().parameterType(0)) {
                    throw new BootstrapMethodError();
                }
                MethodHandle methodHandle = MethodHandles.identity((Class) args[2]);
                c = methodHandle.invoke(mtd.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
            return c;
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as is. Otherwise the checks run in order, and the
            // last match decides the error type.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // This keeps the underlying cause when there is one, else the reflective exception
            // itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * This is the same unchecked rethrow as BotDescriptor.rethrow.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
