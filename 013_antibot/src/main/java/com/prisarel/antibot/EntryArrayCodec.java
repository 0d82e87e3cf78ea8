/*
 * Encodes and decodes a packet that holds an array of PendingAddress entries. read takes a 16-bit
 * count and then, for each entry, its address keys and, from a protocol-version threshold up, a
 * label string. write mirrors this after a size check. The static initializer sets the numeric
 * fields and fills encryptedStrings before any method runs. The error text for the size check
 * comes from textSite0 and textSite1, which link call sites lazily through bootstrapHandle and
 * keep each site, or its linkage error, in Linkage.cells.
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

public class EntryArrayCodec implements Packet {

    /**
     * Null until read runs or the array constructor supplies it; write needs it non-null, with no
     * null elements.
     */
    private PendingAddress[] entries;
    private static long keyHigh;
    private static int messageKeyA;
    private static int maxEntries;
    private static int writeStart;
    /**
     * This is zero, because every shift of zero is zero, so the read loop starts at the first
     * slot.
     */
    private static int readStart = 0 >>> 222 | 0 << ~222 + 1;
    private static long messageKeyB;
    private static int messageIndexB;
    private static String[] encryptedStrings;
    private static int messageSuffix;
    private static int stringCacheSize;
    private static long keyLow;
    private static String[] decryptedStrings;
    private static int stringThreshold = (805306368 >>> 124 | 805306368 << ~124 + 1) & ~0;
    private static int encryptedCount;
    private static int writeStringThreshold;
    private static int messageIndex;
    private static long cipherKey;

    static {
        maxEntries = (1048560 >>> 164 | 1048560 << -164) & ~0;
        messageIndex = Integer.reverse(0);
        keyHigh = Long.reverse(-4818091358020473182L);
        keyLow = Long.reverse(-1585267068834414592L);
        messageIndexB = (33554432 >>> 89 | 33554432 << ~89 + 1) & ~0;
        messageKeyB = Long.reverse(6278778123820428962L);
        messageKeyA = Integer.reverse(2147418112);
        messageSuffix = 134217728 >>> 123 | 134217728 << -123;
        writeStart = Integer.reverse(0);
        writeStringThreshold = Integer.reverse(-1073741824);
        stringCacheSize = (16777216 >>> 151 | 16777216 << -151) & ~0;
        encryptedCount = Integer.reverse(1073741824);
        // Both caches are allocated before initStrings runs, because initStrings writes into
        // encryptedStrings and would fail on a null array.
        decryptedStrings = new String[stringCacheSize];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    public EntryArrayCodec() {
    }

    public EntryArrayCodec(PendingAddress[] entries) {
        this.entries = entries;
    }

    @Override
    public void read(ByteBuf buffer, int protocolVersion) {
        // The count is unsigned, so a wire value from 0 to 65535 gives an array of that length;
        // zero gives an empty array and an empty loop.
        int count = buffer.readUnsignedShort();
        entries = new PendingAddress[count];
        for (int i = readStart; i < count; i++) {
            AddressKeys addressKeys = AddressKeys.readFrom(buffer, protocolVersion);
            // Below stringThreshold no label is on the wire, so the entry gets a null label. This
            // threshold is a separate field from the one write checks.
            String label = protocolVersion >= stringThreshold ? ByteArrayReader.readString(buffer) : null;
            entries[i] = new PendingAddress(addressKeys, label);
        }
    }

    // Links an encrypted-string call site to the static method "a" of this class.
    private static Object bootstrap(MethodHandles.Lookup lookup, String s, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(EntryArrayCodec.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorSource.decrypt("",
                    (byte) 45, 66), EntryArrayCodec.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkErrorPrefix.decode("",
                    (byte) 45, 65) + s + LinkErrorSuffix.unscramble("", (byte) 45, 67)
                    + type.toString(), e);
        }
    }

    public PendingAddress[] getEntries() {
        return entries;
    }

    @Override
    public void write(ByteBuf buffer, int protocolVersion) {
        // The array is rejected before anything is written, so a failed call leaves the buffer
        // untouched. writeShort keeps only the low 16 bits of the length, so larger counts could
        // not be read back correctly.
        if (entries.length > maxEntries) {
            // messageKeyA and messageSuffix follow a String, so they are appended as decimal text,
            // not added together.
            throw new IllegalArgumentException(textSite0(messageIndex, keyHigh ^ keyLow) + entries.length
                    + textSite1(messageIndexB, messageKeyB) + messageKeyA + messageSuffix);
        }
        buffer.writeShort(entries.length);
        for (PendingAddress entry : entries) {
            // Any null element throws here, after the count and earlier entries are already in the
            // buffer.
            entry.handler.write(buffer, protocolVersion);
            if (protocolVersion >= writeStringThreshold) {
                ByteArrayReader.writeString(buffer, entry.label);
            }
        }
    }

    // Decrypts and caches the string at the given index; resolved by name from the call-site bootstrap.
    private static String a(int index, long offset) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is unmasked with the same constant initStrings uses, so the key comes
        // from the XOR of the two values.
        offset ^= 0x57L ^ 0x1952350ee742832bL;
        // Each index is decrypted at most once. Later calls return the cached string, so only the
        // first call can throw the checked crypto exceptions.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherSetupError.deobfuscate("", (byte) 7, 68));
            }
            byte[] keyBytes = new byte[8];
            // The key bytes are the long in big-endian order. For example, 0x0102030405060708
            // gives the bytes 01, 02 through 08, because shifting left by i*8 and then right by 56
            // isolates byte i.
            keyBytes[0] = (byte) (offset >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((offset << i * 8) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, with an all-zero eight-byte IV.
            cipher.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 decoding comes before decryption. Malformed text makes the decoder throw
            // IllegalArgumentException, and the cache slot stays null.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    private static void initStrings() {
        try {
            cipherKey = 5005456007314097341L;

            long offset = cipherKey ^ 0x1952350ee742832bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(offset >>> 56));
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)((int)((offset << i * 8) >>> 56));
            }

            cipher.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // The loop runs only with i equal to 0, so only the first case fills encryptedStrings.
            for(int i = 0; i < 1; ++i) {
                switch(i) {

                    case 0:
                        encryptedStrings[0] = CipherTextSource.unmask("", (byte) 13, 70);
                        encryptedStrings[1] = CipherTextStore.deobfuscate("", (byte) 13, 68);
                        break;

                    case 1:
                        encryptedStrings[0] = CipherTextTable.unmask("", (byte) 13, 70);
                        encryptedStrings[1] = CipherTextSource.decrypt("", (byte) 13, 66);
                        break;

                    case 2:
                        encryptedStrings[0] = CipherTextPool.decode("", (byte) 13, 65);
                        break;

                    case 4:
                        encryptedStrings[0] = CipherTextBank.unscramble("", (byte) 13, 67);
                        break;

                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, propagates unchanged from the static initializer and so
            // fails class initialization.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the throwable leaves as itself without a throws clause. The
        // RuntimeException return type lets callers write throw for flow analysis.
        throw (T) thrown;
    }

    private static String textSite0(int a, long b) {
        // Cell 0 holds this method's call site, cell 1 the bootstrap handle and cell 2 textSite1's
        // site.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                // A linkage failure is stored, so every later call rethrows the same error instead
                // of linking again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type. Linkage.site has already checked
            // that the target has textSiteType, so the cast and the argument types match.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(a, b);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(EntryArrayCodec.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into LinkageError subclasses so they can
                // be stored and rethrown like the errors raised during linking.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // get throws the stored error if the lookup failed, so callers never receive a null handle
        // from a failed attempt.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // This matches bootstrap's parameter list, so a lookup with this type resolves a method of
        // that shape.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType textSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String textSite1(int a, long b) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(a, b);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, each stored once with its value or linkage error.
    private static final class Linkage {
        /**
         * There is one slot per lazily linked item, and a slot never changes once it is set.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first Linkage stored for a cell wins. A thread that loses the race gets the
            // winner's value from the following get, so all callers share one site.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are lookup, name and type, in that order, so arguments[2] is the
                // MethodType that the site's target must equal.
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
                // The bootstrap must take at least two parameters with a Lookup first. Otherwise
                // it is refused before it is invoked.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Here arguments[2] is a Class. Passing the bootstrap's result through identity
                // for that class casts it to the requested type, or throws.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError that is already the cause is returned as it is. Otherwise
            // IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to their
            // matching errors, and anything else becomes IncompatibleClassChangeError.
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
            // The cause is the original cause if there is one, and otherwise the reflective
            // exception itself, so the stack trace is kept.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Like sneakyThrow, this rethrows any throwable unchanged, so callers can write throw
            // Linkage.pass(thrown) inside catch-all blocks.
            throw (T) thrown;
        }
    }

}
