/*
 * Produces a packet's display name through a call site that is linked on first use. getDisplayName
 * passes index 0 and a seed to callSite. On first use, callSite runs bootstrap through
 * CallSiteLinkage to build a MutableCallSite aimed at method a, then invokes that call site.
 * Method a turns the seed into an 8-byte DES key, Base64-decodes and decrypts the stored string
 * for that index, and caches the plain text. The static block must run before any of this, since
 * it sizes both string arrays and fills the encrypted slot that a reads.
 */
package com.prisarel.antibot.captcha.tag;

import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.StringDecoderK;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoderC2;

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

final class CaptchaNbtEncryptedTag extends Packet {

    // Looked up by name ("a") in bootstrap()
    private static String a(int index, long key)
            throws InvalidAlgorithmParameterException,
            InvalidKeyException,
            InvalidKeySpecException,
            BadPaddingException,
            IllegalBlockSizeException {
        byte[] keyBlock;
        // Only the result of XORing the caller's seed with these constants is used as key
        // material.
        key ^= 9L ^ 0xb2239165c7646620L;
        // Decrypts at most once per index and later calls return the cached text; both arrays have
        // length 1, so only index 0 is in range.
        if (decryptedStrings2[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String("".getBytes(), StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String("".getBytes(), StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(StringDecoderA2.decodeMessage("", (byte) 58, 70));
            }
            // Splits the long into bytes, most significant first: byte n is (key << 8n) >>> 56, so
            // 0x0102030405060708 yields 01, 02, … 08.
            keyBlock = new byte[8];
            keyBlock[0] = (byte)(key >>> 56);
            int n = 1;
            while (n < 8) {
                keyBlock[n] = (byte)(key << n * 8 >>> 56);
                ++n;
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, one DES block.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBlock)), new IvParameterSpec(new byte[8]));
            // A wrong key or corrupt entry surfaces from doFinal as BadPaddingException or
            // IllegalBlockSizeException, which this method declares rather than catches.
            decryptedStrings2[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings2[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings2[index];
    }

    private static void initEncryptedStrings() {
        try {
            keySeed = 3893221692261299274L;
            // The key is built from keySeed the same way as in a, with bytes taken high to low.
            long decryptKey = keySeed ^ 0xb2239165c7646620L;
            Cipher cipher = Cipher.getInstance(new String("".getBytes(), StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String("".getBytes(), StandardCharsets.UTF_8));
            byte[] keyBlock = new byte[8];
            keyBlock[0] = (byte)(decryptKey >>> 56);
            int n = 1;
            while (n < 8) {
                keyBlock[n] = (byte)(decryptKey << n * 8 >>> 56);
                ++n;
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBlock)), new IvParameterSpec(new byte[8]));
            // With count at 1, the loop body runs only for index 0, which stores the encrypted
            // entry in slot 0.
            int count = 1;
            int index = 0;
            while (index < count) {
                switch (index) {
                    case 0: {
                        encryptedStrings2[0] = StringDecoderH.decodeEntry("", (byte) 100, 68);
                        break;
                    }
                    case 1: {
                        encryptedStrings2[0] = StringDecoderK.decodeEntry("", (byte) 100, 66);
                        break;
                    }
                    case 2: {
                        encryptedStrings2[0] = StringDecoderA2.decodeEntry("", (byte) 100, 67);
                        break;
                    }
                    case 4: {
                        encryptedStrings2[0] = StringDecoderD2.decodeEntry("", (byte) 100, 69);
                    }
                }
                ++index;
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves unchanged, so class initialization fails with
            // the original exception.
            throw rethrow(thrown);
        }
    }

    /**
     * Throws its argument as it is; the unchecked cast to T lets a checked exception escape
     * undeclared, and the return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // Runs before initEncryptedStrings, whose cipher setup and array writes need these fields
        // assigned.
        siteSeed = Long.reverse(-4454577910019137428L);
        flags = 0;
        // Integer.reverse moves the sign bit to bit 0, giving 1, so isCompressed returns true.
        enabled = Integer.reverse(Integer.MIN_VALUE);
        // The shift counts are masked to 5 bits: 130 & 31 = 2 and -130 & 31 = 30, so this is 4 >>>
        // 2 | 4 << 30 = 1 | 0 = 1, since 4 << 30 overflows out of the int.
        decryptedCacheSize = 4 >>> 130 | 4 << -130;
        encryptedCacheSize = Integer.reverse(Integer.MIN_VALUE);
        // Both arrays must exist before initEncryptedStrings writes slot 0 and before a reads or
        // caches it.
        decryptedStrings2 = new String[CaptchaNbtEncryptedTag.decryptedCacheSize];
        encryptedStrings2 = new String[CaptchaNbtEncryptedTag.encryptedCacheSize];
        initEncryptedStrings();
    }

    @Override
    public int getPacketId() {
        // flags stays 0 after the static block, so the id is 0.
        return flags;
    }

    @Override
    public void write(DataOutputStream stream) throws IOException {
        // Serialization is delegated to the inherited writeContents.
        this.writeContents(stream);
    }

    @Override
    public boolean isCompressed() {
        return enabled != 0;
    }

    @Override
    public String getDisplayName() {
        // 0 & -1 = 0, which selects the only cache slot.
        return CaptchaNbtEncryptedTag.callSite(siteIndex2 & siteMask2, siteSeed);
    }
    /**
     * This initializer follows the static block in textual order, but the field is only read when
     * getDisplayName runs.
     */
    private static int siteIndex2 = Integer.reverse(0);
    /**
     * -1 >>> 14 is 0x0003FFFF, and ~14 + 1 = -14 shifts left by 18 to 0xFFFC0000; their OR is -1,
     * so the mask keeps every bit.
     */
    private static int siteMask2 = (-1 >>> 14 | -1 << ~14 + 1) & ~0;
    private static String[] encryptedStrings2;
    private static String[] decryptedStrings2;
    private static long keySeed;
    private static int enabled;
    private static int decryptedCacheSize;
    private static int encryptedCacheSize;
    private static long siteSeed;
    private static int flags;

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {

            // Resolves static method a from a descriptor. asType adapts it to the requested type
            // and throws if the two types cannot be converted.
            MutableCallSite callSite = new MutableCallSite(lookup.findStatic(CaptchaNbtEncryptedTag.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderD2.decodeDescriptor("", (byte) 39, 65), CaptchaNbtEncryptedTag.class.getClassLoader())).asType(type));
            return callSite;

        } catch (Exception e) {
            // Any lookup failure is rethrown with the requested name and type in the message.
            throw new RuntimeException(StringDecoderD2.decodeMessage("", (byte) 39, 67) + name + StringDecoderC2.decodeMessage("", (byte) 39, 67) + type.toString(), e);
        }
    }

    private static String callSite(int p0, long p1) {
        // Cell 0 holds either the linked CallSite or the error that linking raised, so linking
        // runs at most once per outcome.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(methodHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(0, null, failure);
            }
        }
        try {
            // invokeExact needs the target to be exactly (int, long)String; site has already
            // checked this against decryptType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle methodHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                // Cell 1 caches the bootstrap handle, or its failure, across calls.
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(CaptchaNbtEncryptedTag.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
            } catch (LinkageError failure) {
                linked = CallSiteLinkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class[] classes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classes);
    }

    private static MethodType decryptType() {
        Class[] classes = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, classes);
    }

    /**
     * Holds each linkage result, either a value or a LinkageError, in a shared slot that can be
     * set only once.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(2);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first stored result, so racing threads all read back the
            // winner's result instead of their own.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown on every access, so a failed link is never retried.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error problem) {
                throw problem;
            } catch (Throwable problem) {
                throw new BootstrapMethodError(problem);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Accepts only bootstraps with at least two parameters and a Lookup first. The
                // result passes through identity for the class in arguments[2], which checks and
                // adapts its type.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error problem) {
                throw problem;
            } catch (Throwable problem) {
                throw new BootstrapMethodError(problem);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveFailure) {
            // A cause that is already a LinkageError is returned as it is instead of being
            // wrapped.
            if (reflectiveFailure.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveFailure.getCause();
            } else {
                LinkageError linkageFailure = new IncompatibleClassChangeError(reflectiveFailure.getMessage());
                if (reflectiveFailure instanceof IllegalAccessException) {
                    linkageFailure = new IllegalAccessError(reflectiveFailure.getMessage());
                }

                if (reflectiveFailure instanceof NoSuchMethodException) {
                    linkageFailure = new NoSuchMethodError(reflectiveFailure.getMessage());
                }

                if (reflectiveFailure instanceof NoSuchFieldException) {
                    linkageFailure = new NoSuchFieldError(reflectiveFailure.getMessage());
                }

                // The cause is the reflective exception's own cause when it has one, otherwise the
                // exception itself.
                linkageFailure.initCause(reflectiveFailure.getCause() == null ? reflectiveFailure : reflectiveFailure.getCause());
                return linkageFailure;
            }
        }

        static <X extends Throwable> RuntimeException pass(Throwable failure) throws X {
            // Uses the same unchecked cast as rethrow, so callers can throw any Throwable without
            // declaring it.
            throw (X) failure;
        }
    }
}
