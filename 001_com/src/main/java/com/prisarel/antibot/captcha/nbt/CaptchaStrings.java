/*
 * Supplies an NBT tag whose name is kept as Base64 ciphertext and decrypted only when first asked
 * for. getTagName passes an index and a seed to callSite. callSite links a MutableCallSite once,
 * through handle and bootstrap, and that call site reaches method a. Method a derives a DES key
 * from the seed, decrypts the slot and caches the plain text. The static arrays, the seeds and the
 * two CallSiteLinkage cells are shared by every call, and the static initializer fills the arrays
 * before any lookup.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.MessageDecoder;
import com.prisarel.antibot.ErrorStrings;
import com.prisarel.antibot.StringDecoder12;
import com.prisarel.antibot.ChunkStringDecoder;
import com.prisarel.antibot.MessageStrings;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.CipherErrorTextDecoder;

import java.io.DataOutputStream;
import java.io.IOException;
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

final class CaptchaStrings extends NbtTag {
    /**
     * Base64 ciphertext for each index. It is filled by initTables and read by a only when that
     * slot's cached text is still null.
     */
    private static String[] encodedStrings5;
    /**
     * Plain-text cache, parallel to encodedStrings5. A slot stays null until its first decryption
     * and is then returned as is.
     */
    private static String[] decodedStrings7;

    private static long seedHigh;
    private static long seedLow;
    private static long keyMaterial;
    private static int priority;

    private static int decodedCount;
    private static int encodedCount;
    private static int enabledFlag;
    /**
     * Index used by getTagName. Integer.reverse(0) is 0, so it selects slot 0.
     */
    private static int selector = Integer.reverse(0);

    static {
        seedHigh = Long.reverse(-4919699933257968187L);
        seedLow = Long.reverse(-3746994889972252672L);
        priority = Integer.reverse(0);

        // Java takes int shift distances mod 32, so each of these three expressions rotates its
        // constant. Here 130 mod 32 is 2, and 4 >>> 2 is 1 while 4 << 30 overflows to 0, giving 1.
        enabledFlag = (4 >>> 130 | 4 << -130) & -1;
        // 234 mod 32 is 10, so 1024 >>> 10 is 1 and the left shift by 22 overflows to 0. Both
        // arrays therefore get length 1, as the next line also does with 8192.
        decodedCount = (1024 >>> 234 | 1024 << ~234 + 1) & -1;
        encodedCount = (8192 >>> 45 | 8192 << ~45 + 1) & -1;

        decodedStrings7 = new String[decodedCount];
        encodedStrings5 = new String[encodedCount];

        // Must follow the array allocations, because initTables writes encodedStrings5[0].
        initTables();
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        // Serialization is handed to write2 unchanged.
        this.write2(out);
    }

    @Override
    public boolean hasFlagR() {
        // Reports true while the rotated flag from the static block is nonzero.
        return enabledFlag != 0;
    }

    /**
     * Builds the call site by looking up a static method of this class by a name built from bytes.
     * It adapts that method to the requested type with asType, so the caller can invoke it
     * exactly. Any failure is wrapped in a RuntimeException that carries the requested name and
     * type.
     */
    private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(CaptchaStrings.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    java.lang.invoke.MethodType.fromMethodDescriptorString(StringDecoder2.decode("", (byte) 124, 65), CaptchaStrings.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(MessageStrings.decode("", (byte) 124, 70) + name
                    + ChunkStringDecoder.decode("", (byte) 124, 70) + type.toString(), ex);
        }
    }

    @Override
    public String getTagName() {
        // Decrypts slot selector, using the XOR of the two reversed seeds as the key seed.
        return callSite(selector, seedHigh ^ seedLow);
    }

    @Override
    public int getId() {
        return priority;
    }

    private static void initTables() {
        try {
            keyMaterial = -6653323875529679395L;
            // The long key is split into eight bytes in big-endian order.
            long key = keyMaterial ^ 0xf37550672e73ac4aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                // Shifting left by i*8 and then right by 56 isolates byte i. For i = 1 this gives
                // bits 55..48 of key.
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            int initMode = 1;
            // With initMode set to 1, only case 0 runs, so slot 0 is the only one filled.
            for (int i = 0; i < initMode; i++) {
                switch (i) {
                    case 0:
                        encodedStrings5[0] = StringDecoder12.decode("", (byte) 7, 69);
                        break;
                    case 1:
                        encodedStrings5[0] = StringDecoderC.decode("", (byte) 7, 70);
                        break;
                    case 2:
                        encodedStrings5[0] = CipherErrorTextDecoder.decode("", (byte) 7, 69);
                        break;
                    case 4:
                        encodedStrings5[0] = MessageDecoder.decode("", (byte) 7, 67);
                }
            }
        } catch (Throwable t) {
            // Rethrows the original throwable without wrapping, even when it is checked.
            throw rethrow(t);
        }
    }

    // Looked up by name through the bootstrap method.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is mixed with two constants before key derivation, so only the matching seed
        // yields readable text.
        long key = seed ^ 51L ^ 0xf37550672e73ac4aL;
        // The first call per index decrypts and stores the result, and later calls return the
        // cached string.
        if (decodedStrings7[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(ErrorStrings.decode("", (byte) 84, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // Base64 decoding comes first, then cipher decryption. A wrong key normally surfaces
            // as BadPaddingException, which is declared to the caller.
            decodedStrings7[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings5[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings7[index];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String callSite(int index, long seed) {
        // Cell 0 holds the linked call site, or the error from linking it, so linking happens at
        // most once.
        CallSiteLinkage cs = CallSiteLinkage.cells.get(0);
        if (cs == null) {
            try {
                // Invokes the bootstrap handle with a lookup, a name and the (int, long) -> String
                // type, which site checks against the target.
                cs = CallSiteLinkage.keep(0, CallSiteLinkage.site(handle(),
                        MethodHandles.lookup(), "", intLongType()), null);
            } catch (LinkageError le) {
                cs = CallSiteLinkage.keep(0, null, le);
            }
        }
        try {
            // invokeExact requires the static types int, long and String to match the target
            // exactly, which bootstrap guarantees through asType.
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t2) {
            throw CallSiteLinkage.pass(t2);
        }
    }

    private static MethodHandle handle() {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(1);
        if (cs == null) {
            try {
                // Cell 1 caches the bootstrap handle. A reflective failure is turned into a
                // LinkageError and cached as well.
                cs = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(
                        CaptchaStrings.class, "", lookupType()), null);
            } catch (ReflectiveOperationException e2) {
                cs = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e2));
            } catch (LinkageError le) {
                cs = CallSiteLinkage.keep(1, null, le);
            }
        }
        return (MethodHandle) cs.get();
    }

    private static MethodType lookupType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType intLongType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static final class CallSiteLinkage {
        /**
         * Slot 0 holds the call site and slot 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);
        final Object v;
        final LinkageError e;

        CallSiteLinkage(Object v, LinkageError e) {
            this.v = v;
            this.e = e;
        }

        static CallSiteLinkage keep(int i, Object v, LinkageError e) {
            // compareAndSet lets only the first thread store a value. Every caller then reads back
            // that same stored cell, so racing threads agree.
            cells.compareAndSet(i, null, new CallSiteLinkage(v, e));
            return cells.get(i);
        }

        Object get() {
            // A cached linkage failure is thrown again on every use, so a failed link fails the
            // same way each time.
            if (e != null) throw e;
            return v;
        }

        static Object site(MethodHandle b, Object... a) {
            try {
                Object s = b.invokeWithArguments(a);
                if (!(s instanceof CallSite)) throw new ClassCastException();
                // The target's type must equal the requested type passed as the third argument,
                // otherwise WrongMethodTypeException is raised and wrapped.
                if (!((CallSite) s).getTarget().type().equals(a[2])) throw new WrongMethodTypeException();
                return s;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle b, Object... a) {
            try {
                if (b.type().parameterCount() < 2 || b.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) a[2]).invoke(b.invokeWithArguments(a));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // An existing LinkageError cause is reused directly.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError le = new IncompatibleClassChangeError(e.getMessage());
            // Later checks override the IncompatibleClassChangeError default, so each reflective
            // exception maps to its matching error type.
            if (e instanceof IllegalAccessException) le = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) le = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) le = new NoSuchFieldError(e.getMessage());
            le.initCause(e.getCause() == null ? e : e.getCause());
            return le;
        }

        /**
         * The same unchecked-rethrow pattern as rethrow, used so callSite can pass invocation
         * errors through unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
