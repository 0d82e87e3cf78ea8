/*
 * Serializes an array of TaggedText entries to and from a Netty ByteBuf, where each entry is an
 * address followed, depending on the protocol version, by an optional label and an integer index.
 * readEntries and writeEntries use matching version thresholds, so data written at a version reads
 * back at that version. The size-limit error in writeEntries is built from strings decrypted on
 * demand. The static initializer fills the encrypted table, errorPrefix and errorInfix link a call
 * site to a(int, long) through bootstrap, and a caches each plaintext after first use. Linkage
 * keeps the first linked result or linking error per slot in a shared atomic array.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class EntryArrayCodec implements Packet2 {
    /**
     * Null after the no-args constructor until readEntries assigns it; writeEntries dereferences
     * it without a check.
     */
    private TaggedText[] entries;
    private static int loopStart = 0;
    private static int maskBits = 1;
    private static int maskSource = -1;
    /**
     * Versions at or above 3 carry the label and at or above 6 the index; reading uses
     * stringMinVersion and intMinVersion, writing uses labelMinVersion and extraMinVersion, which
     * hold the same values.
     */
    private static int stringMinVersion = 3;
    private static int intMinVersion = 6;
    private static int labelMinVersion = 3;
    private static int extraMinVersion = 6;
    /**
     * Index given to every entry read at a version below intMinVersion.
     */
    private static int defaultValue = -1;
    /**
     * Largest count that fits the unsigned 16-bit length prefix.
     */
    private static int maxEntryCount = 65535;
    private static int errorTextOffset = 0;
    /**
     * Bit-reversed constants whose XOR is the key passed to errorPrefix.
     */
    private static long seedHigh = Long.reverse(9021082419517685480L);
    private static long seedLow = Long.reverse(-3026418949592973312L);
    private static int writeStart = 0;
    private static int sizeMinimum = 1;
    private static long keyBits = Long.reverse(-6111012328447181080L);
    /**
     * sizeLimit + sizeMinimum gives 65535, the limit printed in the error message.
     */
    private static int sizeLimit = 65534;
    private static int decryptedCount = 2;
    private static int encryptedCount = 2;
    private static long cipherSeed;

    /**
     * A null slot means that id has not been decrypted yet; both tables have two slots, so valid
     * ids are 0 and 1.
     */
    private static String[] decryptedStrings = new String[decryptedCount];
    private static String[] encryptedStrings = new String[encryptedCount];

    static {
        // Must run before any call to a, which reads encryptedStrings.
        loadEncryptedStrings();
    }

    @Override
    public void readEntries(ByteBuf buffer, int version) {
        // Unsigned short, so the count is 0 to 65535; zero yields an empty array and no loop
        // iterations.
        int entryCount = buffer.readUnsignedShort();
        this.entries = new TaggedText[entryCount];
        for (int i = loopStart; i < entryCount; i++) {
            // Field order address, label, index must match the order writeEntries uses.
            NetworkAddress address = NetworkAddress.readFrom(buffer, version);
            String label = version >= stringMinVersion ? PacketIO.readOptionalString(buffer) : null;
            // Example: at version 5 the label is read but no index, so index is -1.
            int index = version >= intMinVersion ? PacketIO.readVarInt(buffer) : defaultValue;
            entries[i] = new TaggedText(address, label, index);
        }
    }

    private static void loadEncryptedStrings() {
        try {
            cipherSeed = 1693066540327013566L;
            // Key for the initializer's cipher is the seed XORed with a fixed mask.
            long key = cipherSeed ^ 0xa2f85d619e8f8d9L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            // DES key bytes taken from the seed, most significant byte first
            byte[] bytes = new byte[8];
            // Example: for a key 0x0102030405060708, bytes[0] is 0x01 and bytes[1] is (key << 8)
            // >>> 56 = 0x02.
            bytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Uses an all-zero initialization vector, as a also does.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            // Only stage 0 runs, filling slots 0 and 1 of encryptedStrings.
            int stages = 1;
            for (int stage = 0; stage < stages; stage++) {
                switch (stage) {
                    case 0:
                        encryptedStrings[0] = PayloadDecoder.decode("",
                                (byte) 89, 70);
                        encryptedStrings[1] = SegmentDecoder.unmask("",
                                (byte) 89, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = MessageDecoder.decode("",
                                (byte) 89, 70);
                        encryptedStrings[1] = MessageDecoder.decode("",
                                (byte) 89, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = FragmentDecoder.decode("",
                                (byte) 89, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = ResourceDecoder.decipher("",
                                (byte) 89, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows any failure unchecked, which makes class initialization fail.
            throw sneakyThrow(thrown);
        }
    }

    // Decrypts the string at the given index once and caches it; linked by name from bootstrap
    private static String a(int id, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The cipher key depends on the caller-supplied key, so a wrong key yields a decryption
        // error or garbled text rather than the cached plaintext.
        long derivedKey = key ^ 0x6bL ^ 0xa2f85d619e8f8d9L;
        // Decrypts only on the first request for an id; later calls return the cached string.
        if (decryptedStrings[id] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Failure to obtain the cipher or key factory surfaces as an unchecked
                // RuntimeException.
                throw new RuntimeException(MessageDecoder.decipher("",
                        (byte) 31, 67));
            }

            byte[] bytes = new byte[8];
            bytes[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte) (derivedKey << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            // Stored strings are Base64 text; an id outside 0..1 throws
            // ArrayIndexOutOfBoundsException.
            byte[] data = Base64.getDecoder().decode(encryptedStrings[id]);
            decryptedStrings[id] = new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        }
        return decryptedStrings[id];
    }

    @Override
    public void writeEntries(ByteBuf buffer, int version) {
        // Example: 65535 entries pass, 65536 throw before any byte is written.
        if (this.entries.length > maxEntryCount) {
            // maskBits & maskSource is 1 & -1 = 1, so the prefix uses string id 0 and the infix id
            // 1; the message reads prefix, actual count, infix, 65535.
            throw new IllegalArgumentException(errorPrefix(errorTextOffset, seedHigh ^ seedLow) + this.entries.length
                    + errorInfix(maskBits & maskSource, keyBits) + (sizeLimit + sizeMinimum));
        }

        // writeShort keeps the low 16 bits, which the check above guarantees equal the full count.
        buffer.writeShort(this.entries.length);
        TaggedText[] entries = this.entries;
        int length = entries.length;
        for (int i = writeStart; i < length; i++) {
            TaggedText entry = entries[i];
            // Mirrors the NetworkAddress.readFrom call in readEntries.
            entry.owner.write(buffer, version);
            if (version >= labelMinVersion) {
                PacketIO.writeLabel(buffer, entry.label);
            }
            if (version >= extraMinVersion) {
                PacketIO.writeIndex(buffer, entry.index);
            }
        }
    }

    // Bootstrap that binds a call site to the string decryption method a(int, long)
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds a static method of this class, adapts it with asType to the requested
            // call-site type and wraps it in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(EntryArrayCodec.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.translate("",
                    (byte) 1, 65), EntryArrayCodec.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Lookup failures are wrapped with the call-site name and type in the message.
            throw new RuntimeException(LinkErrorDecoder.decode("",
                    (byte) 1, 70) + name + SegmentDecoder.unscramble("", (byte) 1, 68)
                    + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so checked throwables escape without being declared.
        throw (T) thrown;
    }

    private static String errorPrefix(int index, long key) {
        // Slot 0 holds errorPrefix's call site, slot 1 the bootstrap handle and slot 2
        // errorInfix's call site.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                // A linking error is stored, so this and every later call rethrow it through get
                // instead of relinking.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type, which decryptType supplies and
            // Linkage.site verifies.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Exceptions from decryption propagate unchanged and undeclared.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Resolves the bootstrap method by the signature bootstrapType describes.
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(EntryArrayCodec.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted to the matching LinkageError before being
                // stored.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        // Matches bootstrap's (Lookup, String, MethodType) parameters and Object result.
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        // Matches the signature of a(int, long).
        return MethodType.methodType(String.class, parameters);
    }

    private static String errorInfix(int index, long key) {
        // Same linking and invocation as errorPrefix, kept in slot 2.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call site or method handle, or the error raised while linking it
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // The first writer wins; a thread that loses the race gets the winner's value back, so
            // every caller sees one Linkage per slot.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // Rethrows the recorded linking error on every access.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments are the lookup, name and type passed to the bootstrap method.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType; the target must match it exactly for
                // invokeExact to succeed later.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through unchanged; any other throwable is wrapped in
                // BootstrapMethodError.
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
         * Maps a reflective exception to the corresponding linkage error, e.g.
         * NoSuchMethodException to NoSuchMethodError, with IncompatibleClassChangeError as the
         * fallback; a cause that is already a LinkageError is returned as is.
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
            // Chains the original cause, or the exception itself when it has none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same erased-cast rethrow as sneakyThrow, used to pass invocation failures through
         * unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
