/*
 * Turns a Bukkit Location into Base64 text and back by running the shared LocationCodec's
 * writeLocation and readLocation over in-memory data streams. The static initializer must run
 * first, because it sizes both string tables, fills encryptedStrings and only then creates the
 * codec. An IOException from either direction is wrapped in a RuntimeException. That exception's
 * message comes from site$0 or site$1, which link a MutableCallSite through bootstrap to a(int,
 * long), and a(int, long) decrypts and caches the indexed table entry. Linkage$ stores each linked
 * call site, or the error from linking it, in one of three atomic cells, so that result is reused.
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

public class LocationCodec2 {
    private static int encodeBufferIndex;
    private static int encodeDataIndex = (0 >>> 91 | 0 << -91) & ~0;
    private static int encodeErrorId;
    private static int encodeErrorMask;
    private static long decodeErrorKey;
    private static int decodeDataFailIndex;
    private static int encodeDataFailIndex;
    private static long encodeErrorKey;
    /**
     * Shared by encode2, decode4 and getCodec; it is created last in the static block, after the
     * string tables exist.
     */
    private static final LocationCodec codec;
    /**
     * Cache indexed like encryptedStrings; a null slot means that entry has not been decrypted
     * yet.
     */
    private static String[] decryptedStrings;
    private static int encryptedStringCount;
    private static int decodeBufferIndex;
    /**
     * Base64 ciphertext read by a(int, long); it is filled by loadEncryptedStrings.
     */
    private static String[] encryptedStrings;
    private static int decodeErrorId;
    private static int encodeBufferFailIndex;
    private static int decodeBufferFailIndex;
    private static long keySeed;
    private static int decodeDataIndex;
    private static int decryptedStringCount;

    static {
        // Each stream index here evaluates to 0, since shifting or reversing 0 stays 0. So every
        // singletonList(stream).get(index) in encode2 and decode4 returns the stream itself.
        encodeBufferIndex = 0 >>> 34 | 0 << -34;
        encodeDataFailIndex = Integer.reverse(0);
        encodeBufferFailIndex = 0 >>> 77 | 0 << ~77 + 1;
        encodeErrorId = Integer.reverse(0);
        // Shift distances are taken mod 32: -1 >>> 30 is 3 and -1 << 2 is -4, which OR to -1. So
        // encodeErrorId & encodeErrorMask stays 0, the table index for encode2's error message.
        encodeErrorMask = (-1 >>> 94 | -1 << -94) & ~0;
        encodeErrorKey = Long.reverse(4512718001266064752L);
        decodeDataIndex = 0 >>> 47 | 0 << ~47 + 1;
        decodeBufferIndex = Integer.reverse(0);
        decodeDataFailIndex = 0 >>> 0 | 0 << -0;
        decodeBufferFailIndex = 0 >>> 160 | 0 << ~160 + 1;
        // 2^26 >>> 26 gives 1 and 2^26 << 6 overflows to 0, so decode4's error message uses table
        // entry 1.
        decodeErrorId = 67108864 >>> 122 | 67108864 << ~122 + 1;
        decodeErrorKey = Long.reverse(4512718001266064752L);
        // Reversing bit 30 gives bit 1, so this count is 2. The next count is also 2, because
        // 65536 >>> 15 is 2 and 65536 << 17 overflows to 0.
        decryptedStringCount = Integer.reverse(1073741824);
        encryptedStringCount = 65536 >>> 175 | 65536 << -175;
        decryptedStrings = new String[decryptedStringCount];
        encryptedStrings = new String[encryptedStringCount];
        // Must follow the array allocation, because it writes into encryptedStrings.
        loadEncryptedStrings();
        codec = new LocationCodec();
    }

    /**
     * Writes the location through the codec into an in-memory buffer and returns those bytes as
     * Base64 text. On both the success and failure paths the DataOutputStream is closed before the
     * buffer, and a failure is rethrown after closing. Only IOException is wrapped; runtime
     * exceptions from writeLocation propagate unchanged.
     */
    public static String encode2(Location location) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            String encoded;
            try {
                DataOutputStream output = new DataOutputStream(buffer);
                try {
                    codec.writeLocation(location, output);
                    // toByteArray is read while output is still open; DataOutputStream writes
                    // straight through to buffer, so every written byte is already there.
                    encoded = new String(Base64.getEncoder().encode(buffer.toByteArray()), StandardCharsets.UTF_8);
                } catch (Throwable e) {
                    // get(0) returns output itself, so this is only a null check before closing.
                    if (Collections.singletonList(output).get(encodeDataFailIndex) != null) {
                        output.close();
                    }
                    throw e;
                }
                if (Collections.singletonList(output).get(encodeDataIndex) != null) {
                    output.close();
                }
            } catch (Throwable e) {
                if (Collections.singletonList(buffer).get(encodeBufferFailIndex) != null) {
                    buffer.close();
                }
                throw e;
            }
            if (Collections.singletonList(buffer).get(encodeBufferIndex) != null) {
                buffer.close();
            }
            return encoded;
        } catch (IOException e) {
            throw new RuntimeException(site$0(encodeErrorId & encodeErrorMask, encodeErrorKey), e);
        }
    }

    public static LocationCodec getCodec() {
        return codec;
    }

    /**
     * Reverses encode2 by Base64-decoding the text and reading a Location back through the codec.
     * Null input returns null without touching the codec. Malformed Base64 makes the decoder throw
     * IllegalArgumentException, which is not an IOException and so escapes unwrapped.
     */
    public static Location decode4(String string) {
        try {
            if (string == null) {
                return null;
            }
            byte[] bytes = Base64.getDecoder().decode(string.getBytes(StandardCharsets.UTF_8));
            ByteArrayInputStream buffer = new ByteArrayInputStream(bytes);
            Location location;
            try {
                DataInputStream input = new DataInputStream(buffer);
                try {
                    location = codec.readLocation(input);
                } catch (Throwable e) {
                    if (Collections.singletonList(input).get(decodeDataFailIndex) != null) {
                        input.close();
                    }
                    throw e;
                }
                if (Collections.singletonList(input).get(decodeDataIndex) != null) {
                    input.close();
                }
            } catch (Throwable e) {
                if (Collections.singletonList(buffer).get(decodeBufferFailIndex) != null) {
                    buffer.close();
                }
                throw e;
            }
            if (Collections.singletonList(buffer).get(decodeBufferIndex) != null) {
                buffer.close();
            }
            return location;
        } catch (IOException e) {
            // decodeErrorId is 1, so the message is table entry 1.
            throw new RuntimeException(site$1(decodeErrorId, decodeErrorKey), e);
        }
    }

    // Fills the table of encrypted strings that a(int, long) decrypts on demand
    private static void loadEncryptedStrings() {
        try {
            // The working key is the seed XOR-ed with the same constant that a(int, long) also
            // folds into its key.
            keySeed = 1062461638808306980L;
            long key = keySeed ^ 0x4228463fd9ae2c2bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            // Splits the 64-bit key big-endian. For i = 1 it shifts left 8 and keeps the top byte,
            // i.e. bits 55..48.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // count is 1, so only case 0 runs, and it fills both slots of the two-entry table.
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = StringCipher.decrypt("",
                                (byte) 76, 68);
                        encryptedStrings[1] = StringShuffler.unshuffle("",
                                (byte) 76, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = StringMasker.unmask("",
                                (byte) 76, 68);
                        encryptedStrings[1] = StringRotator.unrotate("",
                                (byte) 76, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = StringMixer.unmix("",
                                (byte) 76, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = StringObscurer.reveal("",
                                (byte) 76, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared$) {
            // rethrow$ lets a checked exception leave this method unwrapped and undeclared.
            throw rethrow$(undeclared$);
        }
    }

    // Bootstrap for the linked call sites: binds them to the static method looked up by name
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found handle to the type the call site asks for; Linkage$.site
            // then checks that type against type$1.
            return new MutableCallSite(lookup.findStatic(LocationCodec2.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringWrapper.unwrap("",
                    (byte) 11, 65), LocationCodec2.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // The failure message carries the requested name and type.
            throw new RuntimeException(StringPacker.unpack("",
                    (byte) 11, 70) + name
                    + StringWrapper.unpack("", (byte) 11, 70)
                    + type.toString(), e);
        }
    }

    // Decrypts and caches the string at the given index; looked up by name from bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XOR-ed with two constants to get the 64-bit key material.
        long derivedKey = key ^ 0x58L ^ 0x4228463fd9ae2c2bL;
        // Decrypts an index only on first use, and later calls return the cached String. The index
        // must be 0 or 1, or the array access throws.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringObscurer.restore("",
                        (byte) 3, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (derivedKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64, so it is decoded to bytes before doFinal, and the
            // plaintext is read as UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * The cast to T is erased, so the throwable escapes unchanged even when it is checked. The
     * RuntimeException return type lets callers write throw rethrow$(...).
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Lazily links cell 0 to a call site built by the handle from handle$0 with type (int,
     * long)String, then invokes it. A LinkageError is cached in the cell, so each later call
     * rethrows that same error instead of relinking.
     */
    private static String site$0(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String signature; the String cast and the
            // primitive arguments supply it.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Looks up a static method of type type$0 once and caches the handle in cell 1, which site$0
     * and site$1 share. A reflective exception is first converted to the matching LinkageError by
     * Linkage$.failure, then cached.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup()
                        .findStatic(LocationCodec2.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches bootstrap's signature, (Lookup, String, MethodType)Object.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Works like site$0 but caches in cell 2; decode4 uses it for its error message.
     */
    private static String site$1(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError that linking raised; both fields are final.
     */
    private static final class Linkage$ {
        /**
         * Cell 0 is for site$0, cell 1 for the shared bootstrap handle and cell 2 for site$1.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first result stored. A thread that loses the race gets the
            // winner's entry back, so all callers see one value per cell.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap handle with (lookup, name, type) and checks that the result is a
         * CallSite whose target type equals arguments[2]. Errors pass through as is, and any other
         * throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError of the same kind; a LinkageError cause is
         * returned directly. The checks run in order, so a matching subtype replaces the
         * IncompatibleClassChangeError default.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause points at the underlying cause when there is one, otherwise at the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same erased-cast rethrow as rethrow$. It lets the Throwable from invokeExact leave
         * site$0 and site$1 unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
