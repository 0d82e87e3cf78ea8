/*
 * Holds an array of address-and-label entries and reads or writes them to a Netty buffer; the
 * label is on the wire only from protocol version 3. The entry count travels as an unsigned 16-bit
 * value, so write rejects arrays above 65535 entries. The exception message for that case is built
 * at runtime by decrypting stored cipher texts. Decryption goes through lazily linked call sites:
 * getBootstrap resolves a bootstrap handle, each callDecrypt method expands it into a call site
 * bound to a, and a decrypts one Base64 string into cacheData on first use. Link results and link
 * failures are kept in a shared three-slot array, so later calls reuse the first stored result or
 * error.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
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
import lombok.SneakyThrows;

import static java.nio.charset.StandardCharsets.UTF_8;

@NoArgsConstructor
@AllArgsConstructor
@Getter
public class ItemList implements Packet2 {

    /**
     * Entries in wire order; null until read runs or a constructor sets it, and write needs it
     * non-null.
     */
    private StringCipherHolder[] items;

    @Override
    public void read(ByteBuf buf, int protocolVersion) {
        // The count is an unsigned short, 0 to 65535, matching writeShort in write; a count of
        // zero leaves an empty array and reads nothing more.
        int length = buf.readUnsignedShort();
        items = new StringCipherHolder[length];

        for (int i = 0; i < length; ++i) {
            IpAddress info = IpAddress.readAddress(buf, protocolVersion);
            String label = null;
            // Older protocols carry no label, so entries read at version 2 or lower keep a null
            // label, while version 3 and above read one string after the address.
            if (protocolVersion >= stringMinVersion) {
                label = PacketCodec.readString(buf);
            }

            items[i] = new StringCipherHolder(info, label);
        }
    }

    @Override
    public void write(ByteBuf buf, int protocolVersion) {
        // The count must fit the 16-bit field: 65535 entries pass, and 65536 throws before
        // anything is written to buf.
        if (items.length > maxEntries) {
            // The message parts come from decrypting cipher texts 0 and 1;
            // ItemList.protocolVersion here is the static constant 1, not the method parameter.
            throw new IllegalArgumentException(callDecrypt0(intKeyA, longKeyA) + items.length
                    + callDecrypt1(intKeyB, longKeyB) + messageCode + ItemList.protocolVersion);
        }
        // writeShort keeps the low 16 bits, so 65535 goes out as 0xFFFF and read turns it back
        // into 65535 through readUnsignedShort.
        buf.writeShort(items.length);
        for (StringCipherHolder stringCipherHolder : items) {
            stringCipherHolder.info.write(buf, protocolVersion);
            // This uses the same threshold as stringMinVersion in read (both 3); if they differed,
            // reader and writer would disagree on where the next entry starts.
            if (protocolVersion >= attachVersion) {
                PacketCodec.writeString(buf, stringCipherHolder.label);
            }
        }
    }

    private static final int stringMinVersion = 3;
    private static final int attachVersion = 3;
    private static final int maxEntries = 65535;
    /**
     * Number of cipher texts, so the valid indexes for a and cacheItems are 0 and 1.
     */
    private static final int cipherTextCount = 2;

    /**
     * Base value that initCache XORs with a fixed mask to form the 64-bit key.
     */
    private static final long cipherKey = 1140214759942023485L;
    private static final int intKeyA = 0;
    /**
     * Seeds passed to a, which forms its key as seed ^ 52 ^ the same mask.
     */
    private static final long longKeyA = Long.reverse(-8028228812978566160L);
    private static final int intKeyB = 1;
    private static final long longKeyB = Long.reverse(-8028228812978566160L);

    private static final int messageCode = 65534;
    private static final int protocolVersion = 1;

    /**
     * Must be at least cipherTextCount, because a uses one index for both cacheData and
     * cacheItems.
     */
    private static final int cacheSize = 2;

    // Decrypted strings, filled on first use
    private static String[] cacheData;
    // Base64 DES cipher texts, indexed like cacheData
    private static String[] cacheItems;

    static {
        cacheData = new String[cacheSize];
        cacheItems = new String[cipherTextCount];
        // Runs once at class load, so cacheItems is filled before a is first called; a decodes
        // cacheItems[index] directly.
        initCache();
    }

    @SneakyThrows
    private static void initCache() {
        int stage = 0;

        long desKey = cipherKey ^ 0x6c0839ec22bd76cL;
        Cipher desCipherInstance = Cipher.getInstance(new String(new byte[]{}, UTF_8));
        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, UTF_8));
        // Splits the 64-bit key big-endian into 8 bytes, with byte i equal to (key << 8i) >>> 56;
        // for key 0x0102030405060708 this gives 1, 2, ..., 8.
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (desKey >>> 56);
        for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) ((desKey << (i * 8)) >>> 56);
        }
        // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
        desCipherInstance.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

        switch (stage) {
            case 0: {
                // Fills cacheItems with the Base64 cipher texts that a later decodes by index.
                cacheItems[0] = MaskedStrings.unmask("", (byte) 15, 70);
                cacheItems[1] = ShiftedStrings.unshift("", (byte) 15, 67);
                break;
            }
            case 1: {
                cacheItems[0] = PackedStrings.unpack("", (byte) 15, 68);
                cacheItems[1] = SealedStrings.unseal("", (byte) 15, 67);
                break;
            }
            case 2: {
                cacheItems[0] = LockedStrings.unlock("", (byte) 15, 65);
                break;
            }
            case 4: {
                cacheItems[0] = ShiftedStrings.unshift("", (byte) 15, 67);
                break;
            }
            default:
                break;
        }

    }

    // Bootstrap for the decrypting call sites; binds them to the method named "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Resolves a by name, using a descriptor decoded at runtime, adapts it to the requested
        // type and wraps it in a MutableCallSite; any lookup failure becomes a RuntimeException
        // carrying the requested name and type.
        try {
            return new MutableCallSite(lookup.findStatic(ItemList.class,
                    new String(new byte[]{97}, UTF_8),
                    MethodType.fromMethodDescriptorString(PackedStrings.unpackDescriptor("",
                    (byte) 117, 70), ItemList.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(WrappedStrings.unwrap("",
                    (byte) 117, 69) + name
                    + EncodedStrings.decode("", (byte) 117, 69)
                    + type.toString(), e);
        }
    }

    // Looked up by name; decrypts the cipher text at the index once and caches it
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is derived from seed on every call but used only while the slot is empty; later
        // calls with the same index return the cached string whatever the seed.
        long desKey = (seed ^ 52L) ^ 0x6c0839ec22bd76cL;
        if (cacheData[index] == null) {
            Cipher desCipherInstance;
            SecretKeyFactory secretKeyFactory;
            try {
                desCipherInstance = Cipher.getInstance(new String(new byte[]{}, UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(GuardedStrings.reveal("", (byte) 91, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKey >>> 56);
            for (int shift = 1; shift < 8; shift++) {
                keyBytes[shift] = (byte) ((desKey << (shift * 8)) >>> 56);
            }

            desCipherInstance.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // Decodes the Base64, decrypts it, then reads the plaintext bytes as UTF-8; the result
            // is stored, so the cipher work happens only on the first call per index.
            cacheData[index] = new String(desCipherInstance.doFinal(Base64.getDecoder().decode(cacheItems[index])), UTF_8);
        }

        return cacheData[index];
    }

    private static MethodHandle getBootstrap() {
        // Slot 1 of the shared array holds the bootstrap handle, or the LinkageError from failing
        // to find it.
        CipherRectangleGamma22 linked = CipherRectangleGamma22.settings.get(1);
        if (linked == null) {
            try {
                linked = CipherRectangleGamma22.cache(1,
                        MethodHandles.lookup().findStatic(ItemList.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                // Reflective failures become the matching LinkageError, so getCache rethrows the
                // same error on every later call.
                linked = CipherRectangleGamma22.cache(1, null, CipherRectangleGamma22.cacheThrow(ex));
            } catch (LinkageError t) {
                linked = CipherRectangleGamma22.cache(1, null, t);
            }
        }
        // Throws the cached LinkageError instead of returning a handle when linking failed.
        return (MethodHandle) linked.getCache();
    }

    private static MethodType bootstrapType() {
        Class<?>[] args = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, args);
    }

    private static MethodType callDecryptType() {
        // The type (int, long)String is the shape of a and of each call site's target;
        // expandCallSite checks the target against it.
        Class<?>[] args = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, args);
    }

    private static String callDecrypt0(int index, long seed) {
        // Slot 0 caches this call site and callDecrypt1 keeps its own in slot 2, so the two link
        // separately.
        CipherRectangleGamma22 callSite = CipherRectangleGamma22.settings.get(0);
        if (callSite == null) {
            try {
                callSite = CipherRectangleGamma22.cache(0, CipherRectangleGamma22.expandCallSite(getBootstrap(),
                        MethodHandles.lookup(), "", callDecryptType()), null);
            } catch (LinkageError error) {
                callSite = CipherRectangleGamma22.cache(0, null, error);
            }
        }
        try {
            // invokeExact needs the target to be exactly (int, long)String, which the cast to
            // String and the primitive arguments supply.
            return (String) ((CallSite) callSite.getCache()).getTarget().invokeExact(index, seed);
        } catch (Throwable toThrow) {
            // absThrow rethrows any throwable, checked ones included, without wrapping; the throw
            // keyword is only there for the compiler.
            throw CipherRectangleGamma22.absThrow(toThrow);
        }
    }

    private static String callDecrypt1(int index, long seed) {
        CipherRectangleGamma22 callSite = CipherRectangleGamma22.settings.get(2);
        if (callSite == null) {
            try {
                callSite = CipherRectangleGamma22.cache(2, CipherRectangleGamma22.expandCallSite(getBootstrap(),
                        MethodHandles.lookup(), "", callDecryptType()), null);
            } catch (LinkageError error) {
                callSite = CipherRectangleGamma22.cache(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSite.getCache()).getTarget().invokeExact(index, seed);
        } catch (Throwable toThrow) {
            throw CipherRectangleGamma22.absThrow(toThrow);
        }
    }

    /**
     * Memo cell for link results, holding either a value or the LinkageError raised while
     * producing it.
     */
    private static final class CipherRectangleGamma22 {
        static final AtomicReferenceArray<CipherRectangleGamma22> settings;
        final Object cachedValue;
        final LinkageError cachedError;

        static {
            settings = new AtomicReferenceArray<>(3);
        }

        CipherRectangleGamma22(Object value, LinkageError error) {
            this.cachedValue = value;
            this.cachedError = error;
        }

        static CipherRectangleGamma22 cache(int hint, Object value, LinkageError error) {
            // compareAndSet keeps the first stored cell; a caller that loses a race gets the
            // winner's cell back, not its own.
            CipherRectangleGamma22.settings.compareAndSet(hint, null, new CipherRectangleGamma22(value, error));
            return CipherRectangleGamma22.settings.get(hint);
        }

        Object getCache() {
            if (cachedError != null) {
                throw cachedError;
            }
            return cachedValue;
        }

        static Object expandCallSite(MethodHandle callSiteBootstrap, Object... args) {
            try {
                Object callSite = callSiteBootstrap.invokeWithArguments(args);
                // A bootstrap must return a CallSite whose target type equals the MethodType in
                // args[2]; otherwise the failure is wrapped as a BootstrapMethodError.
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error callSitelang) {
                throw callSitelang;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static Object expandConstant(MethodHandle constantQuery, Object... args) {
            try {
                // The handle must take at least two arguments with a Lookup first; its result then
                // passes through an identity handle for the class in args[2], which casts it to
                // that type.
                if (constantQuery.type().parameterCount() < 2
                        || constantQuery.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(constantQuery.invokeWithArguments(args));
            } catch (Error constantlang) {
                throw constantlang;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static LinkageError cacheThrow(ReflectiveOperationException ex) {
            // For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
            // cause is the exception itself, while a LinkageError cause is returned as is.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            } else {
                LinkageError result = new IncompatibleClassChangeError(ex.getMessage());
                if (ex instanceof IllegalAccessException) {
                    result = new IllegalAccessError(ex.getMessage());
                }
                if (ex instanceof NoSuchMethodException) {
                    result = new NoSuchMethodError(ex.getMessage());
                }
                if (ex instanceof NoSuchFieldException) {
                    result = new NoSuchFieldError(ex.getMessage());
                }
                result.initCause((ex.getCause() == null ? ex : ex.getCause()));
                return result;
            }
        }

        /**
         * The unchecked cast to T lets checked throwables leave callers that do not declare them,
         * and the declared return type lets callers write throw absThrow(t).
         */
        static <T extends Throwable> RuntimeException absThrow(Throwable t) throws T {
            throw (T) t;
        }
    }
}
