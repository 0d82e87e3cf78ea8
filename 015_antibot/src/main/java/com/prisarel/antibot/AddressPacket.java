/*
 * Holds a raw IP address as bytes, writes it to a Netty buffer and turns it into an InetAddress.
 * Its toString text is built from two strings that are Base64-decoded and DES-decrypted on first
 * use. Those strings are reached through call sites that are linked lazily. The static initializer
 * sizes the string tables and fills the encrypted table, so it must finish before any decryption
 * runs. The nested Linkage class keeps each call site or bootstrap handle, or the error from
 * building it, in one of three slots, and later calls reuse the first stored result.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Lombok generates a package-level constructor for the final address field, so callers inside the
 * package supply the byte array.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class AddressPacket implements NetworkAddress {

    /**
     * Set below to Integer.reverse(1073741824), which moves bit 30 to bit 1, giving 2.
     */
    private static int encryptedCount;
    private static long seed;
    private static String[] encrypted;
    /**
     * Any shift or rotation of zero is zero, so this slot index is 0.
     */
    private static int firstIndex = 0 >>> 62 | 0 << ~62 + 1;
    private static int secondIndex;
    private static int cacheSize;
    private static long secondSalt;
    private static long secondMask;
    /**
     * Plaintext cache indexed by string id; a null entry means that id has not been decrypted yet.
     */
    private static String[] decrypted;
    private static long firstMask;
    /**
     * firstSalt and secondSalt come from the same constant, as do firstMask and secondMask, so
     * both toString lookups pass the same salt.
     */
    private static long firstSalt = Long.reverse(8197167276164508795L);

    /**
     * Lombok generates getAddress, which returns this array itself.
     */
    @Getter
    private final byte[] address;

    static {
        firstMask = Long.reverse(-6773413839565225984L);
        // Integer.reverse moves the sign bit to bit 0, so this index is 1.
        secondIndex = Integer.reverse(Integer.MIN_VALUE);
        secondSalt = Long.reverse(8197167276164508795L);
        secondMask = Long.reverse(-6773413839565225984L);
        // The shift pair is a right rotation by 21: 4194304 is 2^22, so the right shift gives 2
        // and the left shift by 11 overflows to 0, giving 2.
        cacheSize = 4194304 >>> 21 | 4194304 << ~21 + 1;
        encryptedCount = Integer.reverse(1073741824);
        // Both tables must exist before loadEncryptedStrings writes into encrypted.
        decrypted = new String[cacheSize];
        encrypted = new String[encryptedCount];
        // Runs last because it writes slots 0 and 1 of the array created just above.
        loadEncryptedStrings();
    }

    @Override
    public void readFrom(ByteBuf buf, int protocol) {
    }

    @Override
    public void writeTo(ByteBuf buf, int protocol) {
        // Only the address bytes are written; the protocol value is ignored.
        PacketIO.writeBytes(buf, address);
    }

    @Override
    public InetAddress toInetAddress() throws UnknownHostException {
        // getByAddress accepts 4-byte IPv4 or 16-byte IPv6 arrays and throws UnknownHostException
        // for any other length.
        return InetAddress.getByAddress(address);
    }

    private static void loadEncryptedStrings() {
        try {
            seed = -2434270156339526770L;
            // Mixes the seed with the same constant that a() folds into its salt.
            long keyValue = seed ^ 0xe81a29ef8c7ccd59L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the long big-endian: byte i is the value shifted left by 8*i, then its top
            // eight bits, so 0x0102030405060708 gives {1,2,3,4,5,6,7,8}.
            keyBytes[0] = (byte) (int) (keyValue >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (keyValue << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // With count at 1, only case 0 runs, filling both slots of encrypted.
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encrypted[0] = StringDecoder.decode("", (byte) 10, 65);
                        encrypted[1] = TextDecoder.decode("", (byte) 10, 68);
                        break;
                    case 1:
                        encrypted[0] = LiteralDecoder.decode("", (byte) 10, 67);
                        encrypted[1] = ConstantDecoder.decode("", (byte) 10, 67);
                        break;
                    case 2:
                        encrypted[0] = SymbolDecoder.decode("", (byte) 10, 70);
                        break;
                    case 4:
                        encrypted[0] = ValueDecoder.decode("", (byte) 10, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows any failure as it is, checked or not, without wrapping it here.
            throw sneakyThrow(thrown);
        }
    }

    // Bootstrap that binds a call site to the string decryption method "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found handle to the type the call site asks for, and the
            // MutableCallSite holds it as its target.
            return new MutableCallSite(lookup.findStatic(AddressPacket.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 51, 66),
                            AddressPacket.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // The message carries the requested name and type, and the original exception is kept
            // as the cause.
            throw new RuntimeException(MessageDecoder.decode("", (byte) 51, 67) + name
                    + MessageSuffixDecoder.decode("", (byte) 51, 68) + type.toString(), e);
        }
    }

    // Looked up by name from the call-site bootstrap
    private static String a(int id, long salt) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long d = (salt ^ 0x45L ^ 0xe81a29ef8c7ccd59L);
        // Decrypts only on the first request for an id; id must be below decrypted.length (2) or
        // the array access throws.
        if (decrypted[id] == null) {
            Cipher dCipher;
            SecretKeyFactory keyFactory;
            try {
                dCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorMessageDecoder.decode("", (byte) 33, 70));
            }
            // DES key taken from the eight bytes of the derived value
            byte[] s = new byte[8];
            // Same big-endian split of the derived value into a DES key as in
            // loadEncryptedStrings.
            s[0] = (byte) (d >>> 56);
            for (int i = 1; i < 8; ++i) {
                s[i] = (byte) (d << 8 * i >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(s);
            SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
            IvParameterSpec parameterSpec = new IvParameterSpec(new byte[8]);
            dCipher.init(Cipher.DECRYPT_MODE, secretKey, parameterSpec);
            // Base64 text becomes ciphertext, then DES-decrypted bytes, then a UTF-8 string kept
            // in the cache.
            decrypted[id] = new String(dCipher.doFinal(Base64.getDecoder().decode(encrypted[id])), StandardCharsets.UTF_8);
        }
        return decrypted[id];
    }

    @Override
    public String toString() {
        // Slot 0 gives the prefix and slot 1 the suffix around Arrays.toString output such as
        // "[127, 0, 0, 1]".
        return invokeFirstSite(firstIndex, firstSalt ^ firstMask) + Arrays.toString(getAddress())
                + invokeSecondSite(secondIndex, secondSalt ^ secondMask);
    }

    @Override
    public byte[] getAddressBytes() {
        // Returns the stored array, so a caller that changes it changes this packet.
        return address;
    }

    /**
     * The cast to T is erased, so the throwable leaves unchecked; the return type lets callers
     * write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String invokeFirstSite(int index, long salt) {
        // Cell 0 keeps this site's call site, or the error from linking it.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                // Storing the error makes later calls rethrow the same LinkageError instead of
                // linking again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly (int, long)String; site() has already checked that the
            // target has this type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw without wrapping it.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 keeps the bootstrap handle that both invoke methods share.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(AddressPacket.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures become the matching LinkageError so that get() can throw
                // them.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The (Lookup, String, MethodType) to Object shape of a call-site bootstrap method.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (int, long) to String, the signature of a().
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String invokeSecondSite(int index, long salt) {
        // Cell 2, linked the same way as cell 0 in invokeFirstSite.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static final class Linkage {
        /**
         * Slot 0 is the first call site, slot 1 the bootstrap handle, slot 2 the second call site.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first outcome; a thread that loses the race drops its
            // own and reads back the winner.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // Throws the same stored error object on every call.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType; the target must match it exactly, or
                // invokeExact would fail later.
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
                // Rejects bootstrap handles with fewer than two parameters or without a Lookup
                // first.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity of the class in arguments[2] casts the bootstrap result; a mismatch's
                // ClassCastException becomes a BootstrapMethodError.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned unchanged.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the default, which the checks below replace for the
            // three specific reflective exception types.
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
            // The cause is the underlying cause if present, otherwise the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Same erased-cast rethrow as sneakyThrow.
            throw (T) thrown;
        }
    }
}
