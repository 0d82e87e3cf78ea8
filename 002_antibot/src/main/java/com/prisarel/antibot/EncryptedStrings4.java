/*
 * Hands back the primary handler from HandlerChain only when selectHandler gets the very packet
 * wrapper it was built with; otherwise it throws an IllegalStateException whose text comes from
 * strings decrypted at run time. Class init fills encryptedStrings with Base64 text. Then a(index,
 * key) decrypts one entry with a DES key spec built from the long key and keeps the plain text in
 * decryptedCache. decryptFirst and decryptSecond reach a only through a MutableCallSite made by
 * bootstrap, and each linkage result, or its failure, is stored once in a slot of
 * CallSiteLinkage.cells.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptedStrings4 extends HandlerChain {
    // Looked up by name from bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key is XORed with 13 and then with the same constant initTables applies,
        // before its bytes are taken.
        key = key ^ 13L;
        key = key ^ 0x33c0913a44fc2dedL;
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ChatStrings.decodeText("", (byte)66, 68));
            }
            // Bytes go most significant first: keyBytes[i] holds bits 63-8i down to 56-8i, so a
            // key of 0x0102030405060708 yields 01 02 03 04 05 06 07 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            // Mode 2 is Cipher.DECRYPT_MODE with an IV of eight zero bytes; the stored text is
            // Base64-decoded before doFinal and the result is read as UTF-8.
            cipher.init(2, factory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * Remembers the wrapper that selectHandler later compares by reference.
     */
    public EncryptedStrings4(EncodedPacket packetHandler, PacketBufferType packetWrapper) {
        super(packetHandler, null, null);
        this.owner = packetWrapper;
    }

    private final PacketBufferType owner;
    private static String[] decryptedCache;
    private static String[] encryptedStrings;
    /**
     * Integer.reverse moves bit 30 to bit 1, so this is 2, the number of encrypted entries.
     */
    private static int encryptedCount = Integer.reverse(1073741824);
    /**
     * Shift counts use only their low five bits, so this rotates 2^22 right by 21 and gives 2,
     * matching encryptedCount.
     */
    private static int cacheSize = 4194304 >>> 149 | 4194304 << ~149+1;
    private static int baseIndex = Integer.reverse(0);
    /**
     * Shifting -1 by 16 each way covers complementary halves, so the mask is -1 and baseIndex &
     * indexMask stays 0.
     */
    private static int indexMask = -1 >>> 144 | -1 << ~144+1;
    private static long desKey;

    /**
     * Runs once from the static block; with count set to 1 the loop takes only case 0, which
     * stores both Base64 entries that a reads.
     */
    private static void initTables() {
        desKey = -4872629439771846723L;
        long tempKey = desKey ^ 0x33c0913a44fc2dedL;
        int count = 1;
        int index = 0;
        try {
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(tempKey >>> 56));
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(tempKey << i * 8 >>> 56));
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            while (index < count) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = HexStringDecoder.decode("", (byte)109, 65);
                        encryptedStrings[1] = StringDecoderB.decodeText("", (byte)109, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = Base64TextDecoder.decode("", (byte)109, 65);
                        encryptedStrings[1] = DescriptorDecoder.decode("", (byte)109, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderG.decodeEntry("", (byte)109, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = HexStringDecoder.decodeBlock("", (byte)109, 66);
                }
                ++index;
            }
        } catch (Throwable thrown) {
            // rethrow lets a checked exception leave this method without being declared or wrapped
            // here.
            throw rethrow(thrown);
        }
    }

    /**
     * The wrapper is compared by reference, so an equal but distinct wrapper still throws. The
     * message joins the first decrypted string, the given wrapper, the second decrypted string and
     * the owner.
     */
    @Override
    @Nullable
    public EncodedPacket selectHandler(PacketBufferType packetWrapper) {
        if (packetWrapper != this.owner) {
            throw new IllegalStateException(decryptFirst(baseIndex & indexMask, seedOne) + packetWrapper + decryptSecond(mixInt, seedTwo) + this.owner);
        } else {
            return super.primaryHandler;
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, so a slot that failed once
     * fails the same way on every later call.
     */
    private static final class CallSiteLinkage {
        final Object value;
        final LinkageError error;
        /**
         * Slot 0 is the call site for decryptFirst, slot 1 the bootstrap method handle, slot 2 the
         * call site for decryptSecond.
         */
        static final AtomicReferenceArray<EncryptedStrings4.CallSiteLinkage> cells;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first entry stored for a slot; a thread that loses the race
         * gets the winner's entry back from get rather than its own.
         */
        static EncryptedStrings4.CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new EncryptedStrings4.CallSiteLinkage(value, error));
            return (EncryptedStrings4.CallSiteLinkage)cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Runs the bootstrap with lookup, name and type. It accepts the result only if it is a
         * CallSite whose target type equals args[2], the requested MethodType. Errors pass
         * through, and other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            Object result;
            try {
                result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }

            return result;
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Uses the cause directly if it already is a LinkageError. Otherwise it picks the matching
         * subtype (NoSuchMethodException becomes NoSuchMethodError), falls back to
         * IncompatibleClassChangeError, and attaches the cause, or the exception itself when there
         * is none.
         */
        static LinkageError failure(ReflectiveOperationException problem) {
            if (problem.getCause() instanceof LinkageError) {
                return (LinkageError)problem.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(problem.getMessage());
                if (problem instanceof IllegalAccessException) {
                    error = new IllegalAccessError(problem.getMessage());
                }

                if (problem instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(problem.getMessage());
                }

                if (problem instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(problem.getMessage());
                }

                ((LinkageError)error).initCause(problem.getCause() == null ? problem : problem.getCause());
                return (LinkageError)error;
            }
        }

        /**
         * Same unchecked throw as rethrow, so invokeExact failures leave decryptFirst and
         * decryptSecond unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

        static {
            cells = new AtomicReferenceArray(3);
        }
    }

    /**
     * seedOne and seedTwo reverse the same number, so both decrypt calls pass the same key.
     */
    private static long seedOne = Long.reverse(1003055883242899005L);
    /**
     * Integer.reverse moves the sign bit to bit 0, so mixInt is 1, the index decryptSecond asks
     * for.
     */
    private static int mixInt = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Finds a static method of this class with the shape from bootstrapType and caches it in slot
     * 1. On failure it caches a LinkageError instead, so get rethrows it each time.
     */
    private static MethodHandle bootstrapHandle() {
        EncryptedStrings4.CallSiteLinkage linked = (EncryptedStrings4.CallSiteLinkage)EncryptedStrings4.CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = EncryptedStrings4.CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(EncryptedStrings4.class, "", bootstrapType()), (LinkageError)null);
            } catch (ReflectiveOperationException problem) {
                linked = EncryptedStrings4.CallSiteLinkage.keep(1, (Object)null, EncryptedStrings4.CallSiteLinkage.failure(problem));
            } catch (LinkageError error) {
                linked = EncryptedStrings4.CallSiteLinkage.keep(1, (Object)null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
    /**
     * Builds a MutableCallSite whose target is the static decrypt method, found by a name and a
     * descriptor and adapted to the requested type with asType. A lookup failure becomes a
     * RuntimeException naming the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(EncryptedStrings4.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte)84, 65),
                            EncryptedStrings4.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageDecoder.decodeMessage("", (byte)84, 70) + name
                    + DetailDecoder.decodeMessage("", (byte)84, 70) + type.toString(), e);
        }
    }
    /**
     * Lookup, String and MethodType returning Object: the shape site invokes with its three
     * arguments.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }
    private static long seedTwo = Long.reverse(1003055883242899005L);
    /**
     * int and long returning String. invokeExact in decryptFirst and decryptSecond needs the call
     * site target to have exactly this type, which site checks.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * T is erased, so this throws any Throwable, checked ones included, without declaring or
     * wrapping it; the RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
    /**
     * Links slot 0 on first call, then invokes its target with index and key. Racing first calls
     * may each run the bootstrap, but keep leaves a single call site in the slot.
     */
    private static String decryptFirst(int index, long key) {
        EncryptedStrings4.CallSiteLinkage linked = (EncryptedStrings4.CallSiteLinkage)EncryptedStrings4.CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = EncryptedStrings4.CallSiteLinkage.keep(0, EncryptedStrings4.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = EncryptedStrings4.CallSiteLinkage.keep(0, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw EncryptedStrings4.CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Works like decryptFirst but is cached in slot 2, so the two message parts use separate call
     * sites.
     */
    private static String decryptSecond(int index, long key) {
        EncryptedStrings4.CallSiteLinkage linked = (EncryptedStrings4.CallSiteLinkage)EncryptedStrings4.CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = EncryptedStrings4.CallSiteLinkage.keep(2, EncryptedStrings4.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = EncryptedStrings4.CallSiteLinkage.keep(2, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw EncryptedStrings4.CallSiteLinkage.pass(throwable);
        }
    }

    static {
        // Runs after every static field initializer above it, so cacheSize and encryptedCount
        // already hold 2 when the arrays are sized. initTables must follow, since it writes into
        // encryptedStrings.
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        initTables();
    }

}
