/*
 * Converts Bukkit Location objects to and from Base64 text, using one shared LocationSerializer
 * over Data streams on in-memory byte arrays. When stream I/O fails, the RuntimeException message
 * comes from decryptSiteA or decryptSiteB. On first use they link a call site through lookupHandle
 * and bootstrap, then invoke method a, which DES-decrypts one encryptedStrings entry and caches
 * the text in decryptedStrings. The static initializer runs in order: scalar fields, then both
 * tables, then initCipherKeys to fill them, then the serializer. BootstrapRuntime holds each
 * linked handle, or its linkage error, in one shared atomic slot.
 */
package com.prisarel.antibot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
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
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Location;

public class LocationSerializer2 {

    /**
     * Shared by both directions and by getLocationIo; it is created last in the static block,
     * after the string tables are ready.
     */
    private static final LocationSerializer locationIo;
	/**
	 * The streamIndex fields index one-element lists, so each must hold 0; any other value would
	 * throw IndexOutOfBoundsException instead of closing the stream.
	 */
	private static int streamIndexA;
	/**
	 * Cache for decrypted text, with the same positions as encryptedStrings; a null entry means
	 * that position is not yet decrypted.
	 */
	private static String[] decryptedStrings;
	private static int streamIndexB;
	private static long cipherSeed;
	private static String[] encryptedStrings;
	private static int siteIndex;
	private static int saltMask;
	private static int mask;
	private static int streamIndexF;
	private static long xorKeyB;
	private static int streamIndexC;
	private static int streamIndexD;
	private static int streamIndexE;
	private static int streamIndexG;
	private static int cacheSize;
	private static int encodedSize;
	/**
	 * Both shift operands are 0, so this evaluates to 0; the static block assigns it again.
	 */
	private static int streamIndexH = 0 >>> 76 | 0 << ~76 + 1;
	private static long bitSalt;
	private static long xorKeyA;

    /**
     * A null input gives null rather than an exception; malformed Base64 makes the decoder throw
     * IllegalArgumentException, which is not caught here.
     */
    public static Location decodeLocation(String encoded) {
        try {
            if (encoded == null) return null;
            byte[] bytes = Base64.getDecoder().decode(encoded.getBytes(StandardCharsets.UTF_8));
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            Location location;
            // Streams are closed by hand, inner first, also when reading fails.
            try {
                DataInputStream dais = new DataInputStream(bais);
                try {
                    location = locationIo.readLocation(dais);
                } catch (Throwable e) {
                    // The singleton holds the stream that was just created, so with index 0 this
                    // test passes and the stream is closed before the read error is rethrown.
                    if (Collections.singletonList(dais).get(streamIndexB) != null) {
                        dais.close();
                    }
                    throw e;
                }
                if (Collections.singletonList(dais).get(streamIndexA) != null) {
                    dais.close();
                }
            } catch (Throwable e) {
                if (Collections.singletonList(bais).get(streamIndexC) != null) {
                    bais.close();
                }
                throw e;
            }
            if (Collections.singletonList(bais).get(streamIndexD) != null) {
                bais.close();
            }
            return location;
        } catch (IOException e) {
            // saltMask is 1 and mask is -1, so position 1 of the string table supplies the
            // message, with the original IOException as cause.
            throw new RuntimeException(decryptSiteA(saltMask & mask, bitSalt), e);
        }
    }

    public static LocationSerializer getLocationIo() {
        return locationIo;
    }

    public static String encodeLocation(Location loc) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            String encoded;
            // Streams are closed by hand, inner first, also when writing fails.
            try {
                DataOutputStream daos = new DataOutputStream(baos);
                try {
                    locationIo.writeLocation(loc, daos);
                    // DataOutputStream passes bytes straight to the byte array stream, so the
                    // array is complete here even before the stream is closed.
                    encoded = new String(Base64.getEncoder().encode(baos.toByteArray()), StandardCharsets.UTF_8);
                } catch (Throwable e) {
                    if (Collections.singletonList(daos).get(streamIndexE) != null) {
                        daos.close();
                    }
                    throw e;
                }
                if (Collections.singletonList(daos).get(streamIndexH) != null) {
                    daos.close();
                }
            } catch (Throwable e) {
                if (Collections.singletonList(baos).get(streamIndexF) != null) {
                    baos.close();
                }
                throw e;
            }
            if (Collections.singletonList(baos).get(streamIndexG) != null) {
                baos.close();
            }
            return encoded;
        } catch (IOException e) {
            // siteIndex evaluates to 0, so this message comes from position 0 of the table.
            throw new RuntimeException(decryptSiteB(siteIndex, xorKeyA ^ xorKeyB), e);
        }
    }

    // Looked up by its name "a" from the call site bootstrap.
    private static String a(int pos, long salt) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes two fixed constants into the caller's salt, so the key is derived from both the
        // call site's value and this method.
        salt ^= 0x17L ^ 0xd53dae8d1cad1a01L;
        // Decryption runs only on the first request for a position; later calls return the cached
        // string.
        if (decryptedStrings[pos] == null) {
            
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherStringsFour.decode("", (byte) 55, 68));
            }
            
            byte[] bytes = new byte[8];
            // The key bytes are the salt's eight bytes, most significant first.
            bytes[0] = (byte) (salt >>> 56);
            for (int i = 1; i < 8; ++i) {
                // Shifting left by i*8 drops the higher bytes, and the unsigned shift by 56 keeps
                // the next one; for i = 1 this yields the second-highest byte.
                bytes[i] = (byte) (salt << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64 text; its decoded bytes are decrypted and read as UTF-8
            // before being cached.
            decryptedStrings[pos] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[pos])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[pos];
    }

    static {
        // Each shift below uses only the low five bits of its distance, so for example 158 acts as
        // 30 and -158 acts as 2.
        streamIndexE = 0 >>> 123 | 0 << -123;
        siteIndex = (0 >>> 219 | 0 << -219) & ~0;
        xorKeyB = Long.reverse(-1729382256910270464L);
        streamIndexC = Integer.reverse(0);
        // 2^30 >>> 30 is 1, and 2^30 << 2 overflows to 0, so saltMask is 1.
        saltMask = 1073741824 >>> 158 | 1073741824 << -158;
        bitSalt = Long.reverse(-8881135386662992524L);
        // Both shifts act as 16: 131072 >>> 16 is 2, and 131072 << 16 overflows to 0, so the table
        // has 2 slots.
        encodedSize = (131072 >>> 80 | 131072 << ~80 + 1) & ~0;
        // Must be allocated before initCipherKeys runs, because that method writes into this
        // array.
        encryptedStrings = new String[encodedSize];
        streamIndexA = Integer.reverse(0);
        streamIndexB = (0 >>> 0 | 0 << ~0 + 1) & ~0;
        streamIndexD = 0 >>> 85 | 0 << -85;
        mask = Integer.reverse(-1);
        streamIndexH = Integer.reverse(0);
        streamIndexG = Integer.reverse(0);
        xorKeyA = Long.reverse(7836226430136288628L);
        // Reversing the bits of 2^30 gives 2, so the cache has as many slots as the encrypted
        // table.
        cacheSize = Integer.reverse(1073741824);
        decryptedStrings = new String[cacheSize];
        streamIndexF = Integer.reverse(0);
        // Runs after both arrays exist and before locationIo is created, so the serializer is
        // built only once the string tables are filled.
        initCipherKeys();
        locationIo = new LocationSerializer();
    }

    private static void initCipherKeys() {
        try {
            cipherSeed = 3359883035846376758L;
            long salt = cipherSeed ^ 0xd53dae8d1cad1a01L;
            
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (salt >>> 56);
            for (int i = 1; i < 8; ++i) {
                bytes[i] = (byte) (salt << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            // Fill the table of encrypted strings.
            int count = 1;
            // count is 1, so the loop runs once with i = 0, and that case fills slots 0 and 1 of
            // the two-slot table.
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = DecoderNine.decode("", (byte) 112, 65);
                        encryptedStrings[1] = DecoderTen.decode("", (byte) 112, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = CipherStringsTwo.decode("", (byte) 112, 66);
                        encryptedStrings[1] = CipherStringsOne.decode("", (byte) 112, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = CipherStringsTwo.decodeVariant("", (byte) 112, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = MessageStringsR.decode("", (byte) 112, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets any Throwable, checked or not, leave the static initializer unchanged,
            // with no wrapping.
            throw rethrow(thrown);
        }
    }

    // Bootstrap for the string-decrypting call sites.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType concreteType) {
        try {
            return new MutableCallSite(lookup.findStatic(LocationSerializer2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DecoderSeven.decode("", (byte) 116, 65), LocationSerializer2.class.getClassLoader())).asType(concreteType));
        } catch (Exception e) {
            throw new RuntimeException(CipherStringsEight.decode("", (byte) 116, 68) + name + DecoderThree.decode("", (byte) 116, 67) + concreteType.toString(), e);
        }
    }

    /**
     * Casting to the type parameter T erases the checked-exception check, so the original
     * throwable is thrown as is; the return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decryptSiteA(int s1, long s2) {
        // Slot 0 holds this call site. The first call links it and stores the result, and later
        // calls reuse it.
        BootstrapRuntime linked = BootstrapRuntime.cells.get(0);
        if (linked == null) {
            try {
                linked = BootstrapRuntime.keep(0, BootstrapRuntime.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                // A link failure is stored too, so every later call rethrows the same error
                // without retrying.
                linked = BootstrapRuntime.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String type, which the String cast and the
            // int and long arguments give.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(s1, s2);
        } catch (Throwable thrown) {
            throw BootstrapRuntime.pass(thrown);
        }
    }

    private static MethodHandle lookupHandle() {
        // Slot 1 caches the bootstrap handle shared by both decrypting call sites.
        BootstrapRuntime linked = BootstrapRuntime.cells.get(1);
        if (linked == null) {
            try {
                linked = BootstrapRuntime.keep(1, MethodHandles.lookup().findStatic(LocationSerializer2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError, so they can be
                // cached and rethrown like the other slot errors.
                linked = BootstrapRuntime.keep(1, null, BootstrapRuntime.failure(error));
            } catch (LinkageError error) {
                linked = BootstrapRuntime.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static String decryptSiteB(int s1, long s2) {
        BootstrapRuntime linked = BootstrapRuntime.cells.get(2);
        if (linked == null) {
            try {
                linked = BootstrapRuntime.keep(2, BootstrapRuntime.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = BootstrapRuntime.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(s1, s2);
        } catch (Throwable thrown) {
            throw BootstrapRuntime.pass(thrown);
        }
    }

    /**
     * Each instance is a write-once record of either a linked value or the error that stopped it
     * from linking.
     */
    private static final class BootstrapRuntime {

        /**
         * Slots 0 and 2 hold the two call sites, and slot 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<BootstrapRuntime> cells = new AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;

        BootstrapRuntime(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static BootstrapRuntime keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps only the first record stored in a slot; a thread that loses the
            // race gets the winner's record back.
            cells.compareAndSet(index, null, new BootstrapRuntime(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrapMethod, Object... uncheckedArgs) {
            try {
                // The arguments are lookup, name and type; the result must be a CallSite whose
                // target type equals that type, or linking fails.
                Object callSite = bootstrapMethod.invokeWithArguments(uncheckedArgs);
                if (callSite instanceof CallSite) {
                    if (((CallSite) callSite).getTarget().type().equals(uncheckedArgs[2])) {
                        return callSite;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrapMethod, Object... uncheckedArgs) {
            try {
                if (bootstrapMethod.type().parameterCount() >= 2 && bootstrapMethod.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return (MethodHandles.identity((Class<?>) uncheckedArgs[2])).invoke(bootstrapMethod.invokeWithArguments(uncheckedArgs));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as it is. Otherwise the error type depends on the
            // exception: NoSuchMethodException becomes NoSuchMethodError, and unlisted types
            // become IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError visibleError = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) visibleError = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) visibleError = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) visibleError = new NoSuchFieldError(e.getMessage());
            // The new error's cause is the exception's own cause when it has one, otherwise the
            // exception itself.
            visibleError.initCause(e.getCause() == null ? e : e.getCause());
            return visibleError;
        }

        /**
         * Throws e unchanged, checked or not, by the same type-erasure cast as rethrow.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }
}
