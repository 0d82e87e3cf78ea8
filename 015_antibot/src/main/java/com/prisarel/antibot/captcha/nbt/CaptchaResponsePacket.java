/*
 * Supplies an NbtTag whose prefix text is recovered at run time: a Base64 string is DES-decrypted
 * with a key built from a long, then cached by index. getPrefix reaches the decryptor through a
 * call site linked on first use: bootstrapHandle looks up a static bootstrap of bootstrapType,
 * Linkage.site runs it to get a MutableCallSite, and callDecryptString invokes that site's target
 * with an int index and a long seed. Static setup runs in order: counts are set, the two arrays
 * are sized, then initConstants fills the encrypted slot. Linkage cells keep each resolved object,
 * or the LinkageError that resolving it raised, so later calls reuse it or throw the same error.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringCrypt;
import com.prisarel.antibot.DigestStringHelper;
import com.prisarel.antibot.ExceptionMessages;
import com.prisarel.antibot.ArrayStringHelper;
import com.prisarel.antibot.StringDecoder22;
import com.prisarel.antibot.DecryptionErrors;
import com.prisarel.antibot.StringDecoder13;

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

final class CaptchaResponsePacket extends NbtTag {

    /**
     * Integer.reverse(0) is 0, so getPrefix always asks for slot 0, the only slot the arrays have.
     */
    private static int intKey = Integer.reverse(0);
    private static long longKey = Long.reverse(-5280350948077934840L);
    /**
     * Both shifts act on 0, so the type id is 0 whatever the shift counts are.
     */
    private static int packetId = 0 >>> 85 | 0 << -85;
    /**
     * Integer.reverse(Integer.MIN_VALUE) moves the lone top bit to bit 0, giving 1, so isValid
     * returns true.
     */
    private static int enabled = Integer.reverse(Integer.MIN_VALUE);
    private static long desKeyBits;
    private static String[] encryptedStrings5;
    private static String[] decryptedCache;
    /**
     * Both counts come out as 1 by the same reversal; they are declared above the static block, so
     * they hold 1, not 0, when the arrays are sized.
     */
    private static int encryptedCount = Integer.reverse(Integer.MIN_VALUE);
    private static int decryptedCount = Integer.reverse(Integer.MIN_VALUE);

    static {
        // The arrays must exist before initConstants writes slot 0 and before a reads it; the
        // cache starts all null, which a treats as not yet decrypted.
        decryptedCache = new String[decryptedCount];
        encryptedStrings5 = new String[encryptedCount];
        initConstants();
    }

    @Override
    public String getPrefix() {
        return callDecryptString(intKey, longKey);
    }

    @Override
    public void write(DataOutputStream dataOutputStream) throws IOException {
        write2(dataOutputStream);
    }

    @Override
    public int getType() {
        return packetId;
    }

    @Override
    public boolean isValid() {
        return enabled != 0;
    }

    // Looked up by name from the call site bootstrap; decrypts and caches the string at index n.
    private static String a(int n, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is XORed with 112 and a fixed mask, so the DES key depends on the caller's long
        // as well as on this class's constants.
        long masked = seed ^ 112L ^ 0xfbc996a0d9fe732aL;
        // Decryption runs only while the slot is null; after that the cached string is returned
        // without touching the cipher.
        if (decryptedCache[n] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                // Any failure to obtain the cipher or key factory becomes an unchecked exception,
                // so callers see no checked lookup error.
                throw new RuntimeException(StringDecoder13.decode("", (byte) 94, 68));
            }
            // The key bytes are the long's eight bytes in big-endian order: for i of 1 the shift
            // left by 8 drops the top byte and the shift right by 56 leaves what was bits 48 to
            // 55.
            byte[] des = new byte[8];
            des[0] = (byte) (masked >>> 56);
            int i = 1;
            while (i < 8) {
                des[i] = (byte) (masked << i * 8 >>> 56);
                ++i;
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, so the same key and input
            // always yield the same text.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(des)), new IvParameterSpec(new byte[8]));
            decryptedCache[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings5[n])), StandardCharsets.UTF_8);
        }
        return decryptedCache[n];
    }

    private static Object bootstrapStatic(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // asType adapts the found handle to the type the caller asked for, and site later
            // checks that the target type equals that requested type exactly.
            return new MutableCallSite(caller.findStatic(CaptchaResponsePacket.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DigestStringHelper.decode("", (byte) 49, 68), CaptchaResponsePacket.class.getClassLoader())).asType(type));
        }
        catch (Exception exception) {
            // The message names the requested name and type, and the original exception is kept as
            // the cause.
            throw new RuntimeException(DecryptionErrors.decodeE("", (byte) 49, 69) + name + ArrayStringHelper.decode("", (byte) 49, 68) + type.toString(), exception);
        }
    }

    private static void initConstants() {
        try {
            block9:
            {
                desKeyBits = 1218037127220436253L;
                // The stored bits are unmasked with the same constant a uses, so the key here
                // matches a only when a's seed, after its own XOR, gives the same value.
                long desKey = desKeyBits ^ 0xfbc996a0d9fe732aL;
                Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                byte[] des = new byte[8];
                des[0] = (byte) (desKey >>> 56);
                int shift = 1;
                while (true) {
                    if (shift >= 8) {
                        cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(des)), new IvParameterSpec(new byte[8]));
                        // With n of 1 the loop runs once with i of 0, which fills the one
                        // encrypted slot that a later decodes.
                        int n = 1;
                        int i = 0;
                        while (i < n) {
                            switch (i) {
                                case 0: {
                                    encryptedStrings5[0] = ArrayStringHelper.decodeString("", (byte) 52, 69);
                                    break;
                                }
                                case 4: {
                                    encryptedStrings5[0] = StringCrypt.decode("", (byte) 52, 67);
                                    break;
                                }
                                case 2: {
                                    encryptedStrings5[0] = ExceptionMessages.decode("", (byte) 52, 65);
                                    break;
                                }
                                case 1: {
                                    encryptedStrings5[0] = StringDecoder22.decode("", (byte) 52, 68);
                                }
                            }
                            ++i;
                        }
                        break block9;
                    }
                    des[shift] = (byte) (desKey << shift * 8 >>> 56);
                    ++shift;
                }
            }
        }
        catch (Throwable throwable) {
            // rethrow lets a checked crypto exception leave the static initializer unchanged,
            // without wrapping.
            throw CaptchaResponsePacket.rethrow(throwable);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
        throw (T) exception;
    }

    private static String callDecryptString(int number, long seed) {
        // Cell 0 holds the call site, built once; if linking fails, the LinkageError is stored
        // instead, so every later call throws that same error.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptStringType()), null);
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the (int, long) to String type exactly, which site has checked
            // against decryptStringType.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(number, seed);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // Cell 1 caches the bootstrap handle; a reflective failure is turned into a
                // LinkageError by failure before it is stored.
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(CaptchaResponsePacket.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType decryptStringType() {
        return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE });
    }

    private static final class Linkage {

        /**
         * Slot 0 holds the call site and slot 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int n, Object object, LinkageError error) {
            // compareAndSet keeps whichever Linkage is stored first, and returning the cell's
            // content makes threads that race here share that one result.
            cells.compareAndSet(n, null, new Linkage(object, error));
            return cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * The arguments are the lookup, the name and the call type; a result that is not a
         * CallSite, or whose target type differs from the third argument, is rejected.
         */
        static Object site(MethodHandle method, Object ... object) {
            Object object2;
            try {
                object2 = method.invokeWithArguments(object);
                if (!(object2 instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) object2).getTarget().type().equals(object[2])) {
                    throw new WrongMethodTypeException();
                }
                return object2;
            }
            catch (Error error) {
                // Errors pass through unchanged, while any other Throwable is wrapped in a
                // BootstrapMethodError.
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                // A handle with fewer than two parameters, or without a Lookup first, cannot be a
                // bootstrap and is refused up front.
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for the class in args[2] passes the bootstrap result
                // through, with invoke casting it to that class.
                return ((MethodHandle) MethodHandles.identity((Class) args[2])).invoke(handle.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            Object error;
            // A LinkageError cause is reused as is; otherwise the reflective exception maps to its
            // matching error, with IncompatibleClassChangeError for any other kind.
            if (exception.getCause() instanceof LinkageError) {
                error = (LinkageError) exception.getCause();
            } else {
                error = new IncompatibleClassChangeError(exception.getMessage());
                if (exception instanceof IllegalAccessException) {
                    error = new IllegalAccessError(exception.getMessage());
                }
                if (exception instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(exception.getMessage());
                }
                if (exception instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(exception.getMessage());
                }
                ((LinkageError) error).initCause(exception.getCause() == null ? exception : exception.getCause());
            }
            return (LinkageError) error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
            throw (T) exception;
        }
    }
}
