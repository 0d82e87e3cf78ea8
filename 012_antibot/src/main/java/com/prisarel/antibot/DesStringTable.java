/*
 * Keeps a table of Base64 ciphertexts that are DES-decrypted on first use and cached by index, and
 * exposes one plaintext through toString. The static block sizes both arrays and then fills the
 * ciphertext slot. toString goes through linkedInvoke, which lazily builds a call site by invoking
 * bootstrap method c through a method handle. It then calls that site's target with an index and a
 * key, which reaches a. The call site and the bootstrap handle, or the LinkageError raised while
 * making either, are stored once in a two-slot atomic array. As a PacketListener it ignores
 * packets and reports IDLE.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DesStringTable implements PacketListener {
    /**
     * decodedCache holds plaintexts and encodedStrings holds Base64 ciphertexts, both indexed
     * alike. A null cache slot means that entry has not been decrypted yet.
     */
    private static String[] decodedCache;
    private static int decodedCacheSize;
    private static String[] encodedStrings;
    private static int encodedCount;
    /**
     * The shift distance is taken mod 32, so this is 0 >>> 3, which is 0. That value is the index
     * toString passes down.
     */
    private static int keyInt = 0 >>> 67;
    private static long keyLong;
    /**
     * toString XORs seedA with seedB to form the key argument that reaches a.
     */
    private static long seedA = Long.reverse(-8744667217339603989L);
    private static long seedB = Long.reverse(7926335344172072960L);

    static {
        // An int shift uses its distance mod 32, so 174 becomes 14 and 16384 >>> 14 gives 1.
        // Integer.reverse(MIN_VALUE) also gives 1, so each array gets one slot.
        int cacheSize = 16384 >>> 174;
        decodedCacheSize = cacheSize;

        int count = Integer.reverse(Integer.MIN_VALUE);
        encodedCount = count;

        decodedCache = new String[cacheSize];
        encodedStrings = new String[count];

        // This has to run after both arrays exist, because initStrings writes into encodedStrings.
        initStrings();
    }

    @Override
    public void process(ByteBuf buf, PacketContext context) {
    }

    // Decrypts the string at the given index once and caches it; looked up by name from c().
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key is XORed with the same constant that initStrings applies to keyLong,
        // plus 0x76.
        long mixedKey = key ^ 0x76L ^ 0x5ca7a29bb69b786dL;
        // Only the first call for an index runs the cipher. Later calls return the cached
        // plaintext.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                String cipherAlgo = new String(new byte[]{(byte) (15 + 53), (byte) (56 + 13), (byte) (8 + 75), (byte) (6 + 41), (byte) (34 + 33), (byte) (43 + 23), (byte) (54 + 13), (byte) (26 + 21), (byte) (41 + 39), (byte) (17 + 58), (byte) 67, (byte) (1 + 82), (byte) (43 + 10), (byte) (9 + 71), (byte) (42 + 55), (byte) (60 + 40), (byte) (79 + 21), (byte) (36 + 69), (byte) (98 + 12), (byte) (44 + 59)}, StandardCharsets.UTF_8);
                cipher = Cipher.getInstance(cipherAlgo);
                String factoryAlgo = new String(new byte[]{(byte) (17 + 51), (byte) (14 + 55), (byte) 83}, StandardCharsets.UTF_8);
                factory = SecretKeyFactory.getInstance(factoryAlgo);
            } catch (Exception e) {
                String errorMsg = StringDecoderG.decode("\u04ea\u04f7\u04f6\u04b9\u04f9\u04f5\u04f0\u04f9\u0504\u04f3\u04c0\u04f3\u0501\u0508\u04fe\u04f8\u0506\u050c\u04c8\u085b\u0850\u0851\u0859\u0841\u0868\u0869\u0869", (byte) 70, 68);
                throw new RuntimeException(errorMsg);
            }

            // The mixed long is split big-endian into eight key bytes. Shifting left by 8i drops
            // the higher bytes and >>> 56 brings byte i to the bottom, so 0x0102030405060708
            // yields 01, 02 and so on through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (mixedKey << i * 8 >>> 56);
            }

            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, factory.generateSecret(desKeySpec), new IvParameterSpec(new byte[8]));
            // The slot is Base64-decoded, decrypted and read as UTF-8. A wrong key or damaged text
            // fails in doFinal, and the declared checked exception propagates to the caller.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    // Bootstrap method linking the string call site to the static method a; looked up by name.
    private static Object c(MethodHandles.Lookup caller, String methodName, MethodType methodType) {
        try {
            String targetName = new String(new byte[]{(byte) 97}, StandardCharsets.UTF_8);
            MethodHandle handle = caller.findStatic(
                    DesStringTable.class,
                    targetName,
                    MethodType.fromMethodDescriptorString(
                            StringDecryptorD.decode("\u0530\u0552\u0554\u0534\u0558\u0577\u056f\u0585\u0571\u0540\u057e\u0574\u0582\u057c\u0545\u056a\u058c\u058b\u0583\u0589\u0583\u0558", (byte) 113, 67),
                            DesStringTable.class.getClassLoader())
            );
            return new MutableCallSite(handle.asType(methodType));
        } catch (Exception e) {
            String errorMsg = StringDecryptorI.decode("\u056b\u0578\u0577\u053a\u057a\u0576\u0571\u057a\u0585\u0574\u0541\u0574\u0582\u0589\u057f\u0579\u0587\u058d\u0549\u08dc\u08d1\u08d2\u08da\u08c2\u08e9\u08ea\u08ea\u055d", (byte) 113, 67);
            String suffix = StringDecoderD.decode("\u0542", (byte) 113, 68);
            String errorString = errorMsg + methodName + suffix + methodType.toString();
            throw new RuntimeException(errorString, e);
        }
    }

    /**
     * Derives the DES key from keyLong the same way a does and stores the ciphertext. With
     * loopBound 1 the loop runs once, with index 0.
     */
    private static void initStrings() {
        try {
            keyLong = -2899158188164307615L;
            int index = 0;
            long mixedKey = keyLong ^ 0x5ca7a29bb69b786dL;

            String cipherTransform = new String(new byte[]{
                    (byte) (23 + 45), (byte) (43 + 26), (byte) (66 + 17), (byte) (40 + 7),
                    (byte) (8 + 59), (byte) (42 + 24), (byte) (11 + 56), (byte) (29 + 18),
                    (byte) (15 + 65), (byte) (10 + 65), (byte) (2 + 65), (byte) (12 + 71),
                    (byte) (19 + 34), (byte) (41 + 39), (byte) 97, (byte) (66 + 34),
                    (byte) (56 + 44), (byte) (103 + 2), (byte) (9 + 101), (byte) 103
            }, StandardCharsets.UTF_8);
            Cipher cipherInst = Cipher.getInstance(cipherTransform);

            // Retrieve factory
            String cipherType = new String(new byte[]{(byte) (41 + 27), (byte) 69, (byte) (38 + 45)}, StandardCharsets.UTF_8);
            SecretKeyFactory secretFactory = SecretKeyFactory.getInstance(cipherType);

            // Prepare key bytes
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (mixedKey << (i * 8) >>> 56);
            }

            DESKeySpec desSpec = new DESKeySpec(keyBytes);
            SecretKey key = secretFactory.generateSecret(desSpec);
            cipherInst.init(2, key, new IvParameterSpec(new byte[8]));

            int loopBound = 1;
            while (index < loopBound) {
                switch (index) {
                    case 0 -> encodedStrings[0] = StringDecryptorF.decode("\u00f0\u00d0\u00bc\u00cf\u00f9\u00c1\u00bc\u00fb\u0103\u00e7\u00d7\u010c\u00ff\u00d8\u00eb\u00cb\u00ef\u00e9\u0113\u00fb\u0105\u00e3\u00f7\u0117\u00eb\u00f1\u00d9\u00f1\u00f0\u011d\u00ef\u0115", (byte) 4, 66);
                    case 1 -> encodedStrings[0] = DescriptorDecoder2.decode("\u042a\u040a\u03f6\u0409\u0433\u03fb\u03f6\u0435\u043d\u0421\u0411\u0446\u0439\u0412\u0425\u0405\u0429\u0423\u044d\u0435\u043f\u041d\u0409\u0440\u0442\u0405\u0453\u0455\u040c\u0441\u0438\u042a", (byte) 4, 67);
                    case 2 -> encodedStrings[0] = StringDecoder06.decode("\u0515\u04f2\u050c\u04f9\u052e\u04f5\u050a\u04fd\u0538\u0532\u053d\u0508", (byte) 4, 70);
                    case 4 -> encodedStrings[0] = StringDecryptorI.decode("\u040d\u03ed\u03f6\u0405\u0412\u03fc\u041a\u0436\u03fc\u0433\u03fb\u0430\u0441\u043c\u0400\u043d\u0419\u0427\u0402\u03ff\u042c\u0417\u0414\u0415", (byte) 4, 67);
                }
                index++;
            }
        } catch (Throwable t) {
            // Any Throwable is rethrown unchanged. Since this runs from the static block, a
            // failure here stops the class from initializing.
            throw unchecked(t);
        }
    }

    @Override
    public String toString() {
        // Each call routes through the lazily linked call site to a with index 0. After the first
        // decryption it returns the cached string.
        return linkedInvoke(keyInt, seedA ^ seedB);
    }

    @Override
    public PacketState getCounter() {
        return PacketState.IDLE;
    }

    /**
     * The unchecked cast to T is erased, so the original throwable, checked or not, is thrown
     * without a declaration. The return type only lets callers write throw unchecked(t). The
     * method never returns normally.
     */
    private static <T extends Throwable> RuntimeException unchecked(Throwable e) throws T {
        throw (T) e;
    }

    private static String linkedInvoke(int idx, long val) {
        CallSiteLinkage linkageFirst = CallSiteLinkage.cells.get(0);
        if (linkageFirst == null) {
            try {
                Object cs = CallSiteLinkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "\u3e80",
                        stringSiteType()
                );
                // If bootstrap fails, the LinkageError is stored in place of the call site. Every
                // later call then rethrows it from get instead of retrying.
                linkageFirst = CallSiteLinkage.keep(0, cs, null);
            } catch (LinkageError le) {
                linkageFirst = CallSiteLinkage.keep(0, null, le);
            }
        }

        try {
            MethodHandle targetHandle = ((CallSite) linkageFirst.get()).getTarget();
            // invokeExact needs the exact (int, long) String type. The asType in c and the type
            // check in site guarantee that match.
            return (String) targetHandle.invokeExact(idx, val);
        } catch (Throwable th) {
            // pass rethrows the throwable as is, without wrapping.
            throw CallSiteLinkage.pass(th);
        }
    }

    /**
     * Resolves c as a static method handle once and caches it in slot 1 for linkedInvoke.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkageSecond = CallSiteLinkage.cells.get(1);
        if (linkageSecond == null) {
            try {
                MethodHandles.Lookup lkp = MethodHandles.lookup();
                MethodHandle mh = lkp.findStatic(
                        DesStringTable.class,
                        "c",
                        bootstrapType()
                );
                linkageSecond = CallSiteLinkage.keep(1, mh, null);
            } catch (ReflectiveOperationException re) {
                // The reflective exception is turned into a LinkageError so that failures are
                // stored the same way as in slot 0.
                linkageSecond = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(re));
            } catch (LinkageError le) {
                linkageSecond = CallSiteLinkage.keep(1, null, le);
            }
        }
        // This throws the stored error if resolving failed.
        return (MethodHandle) linkageSecond.get();
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(
                String.class,
                new Class<?>[]{int.class, long.class}
        );
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(
                Object.class,
                new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class}
        );
    }

    /**
     * Holds either a linked value or the LinkageError raised while producing it. get returns the
     * first or throws the second.
     */
    private static final class CallSiteLinkage {
        /**
         * Slot 0 holds the string call site and slot 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object v, LinkageError e) {
            this.value = v;
            this.error = e;
        }

        static CallSiteLinkage keep(int idx, Object v, LinkageError e) {
            // compareAndSet from null means the first store wins. A thread that loses the race
            // reads the winner's entry back, so all callers share one result.
            cells.compareAndSet(idx, (CallSiteLinkage) null, new CallSiteLinkage(v, e));
            return cells.get(idx);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The args arrive as lookup, name and type. The result must be a CallSite whose target
         * type equals args[2]. An Error passes through unchanged, and anything else becomes a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite) result;
                if (!callSite.getTarget().type().equals(args[2])) {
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
         * The bootstrap must take at least two parameters with a Lookup first. args[2] is cast to
         * Class, and the identity handle converts the bootstrap's result to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                MethodType mt = bootstrap.type();
                if (mt.parameterCount() < 2 || mt.parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle identity = MethodHandles.identity((Class<?>) args[2]);
                return identity.invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned unwrapped.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            // The default is IncompatibleClassChangeError. The three exception types below are
            // sibling classes, so at most one override applies.
            Error result = new IncompatibleClassChangeError(e.getMessage());

            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }

            // The new error takes the original exception's cause, or the exception itself when it
            // has none.
            result.initCause((Throwable)(e.getCause() == null ? e : e.getCause()));
            return (LinkageError)result;
        }

        /**
         * This is the same erased-cast rethrow as unchecked, used for failures in linkedInvoke.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
