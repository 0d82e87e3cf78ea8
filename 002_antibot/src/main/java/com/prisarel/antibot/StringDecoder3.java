/*
 * Reads a one-byte type from a Netty buffer, skips two fixed-size runs of bytes and, for EXTENDED
 * field sets, a VarInt. toString builds its text from two strings returned by the private method
 * a, which is reached through call sites that are linked on first use and cached in LinkageCell
 * slots. The static initializer fills encryptedStrings and then sets the two public byte
 * constants. a decrypts one table entry on its first request and memoizes the plaintext in
 * decryptedStrings, so later calls for the same index skip the cipher.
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

public class StringDecoder3 implements NetworkSerializable {

    private static int skipFirst = Integer.reverse(0x10000000);
    private static int skipSecond = Integer.reverse(0x80000000);
    private static long keyD = Long.reverse(-2479455671483076534L);
    private static long zeroE = Long.reverse(-5620492334958379008L);
    private static long baseKey = 5912723937743923643L;
    private static long seedH = Long.reverse(8040953058054402122L);
    private static int seedG = Integer.reverse(0xFFFFFFFF);
    private static int maskF = Integer.reverse(0x80000000);
    private static int zeroJ = Integer.reverse(0x40000000);
    private static int sizeI = 2097152 >>> 212 | 2097152 << ~212 + 1;
    private static int shiftK = 134217728 >>> 153 | 134217728 << ~153 + 1;
    private static int maskL = Integer.reverse(0xC0000000);
    private static int zeroIndex = 0 >>> 176 | 0 << ~176 + 1;
    /**
     * Static initializers run in textual order, so these arrays must stay below the size fields
     * they read. decryptedStrings is indexed by the same i as encryptedStrings.
     */
    private static String[] decryptedStrings = new String[sizeI];
    private static String[] encryptedStrings = new String[zeroJ];

    /**
     * Assigned in the static block only after initStrings has returned.
     */
    public static final byte terminatorByte; // 4
    public static final byte separatorByte; // 3

    /**
     * The only state read from the wire, set by read; it stays 0 until read runs.
     */
    private byte type;

    public byte getType() {
        return this.type;
    }

    @Override
    public String toString() {
        // Wraps the type byte between a decrypted prefix from call-site slot 0 and a decrypted
        // suffix from slot 2.
        return StringDecoder3.decodeLinked0(zeroIndex, keyD ^ zeroE) + this.getType() + StringDecoder3.decodeLinked1(maskF & seedG, seedH);
    }

    @Override
    public void read(ByteBuf data, FieldSet fieldSet) {
        // Order matters here: the type byte comes first, then the two skipped runs, then the
        // optional VarInt. Netty's skipBytes throws IndexOutOfBoundsException when fewer bytes are
        // readable.
        this.type = data.readByte();
        data.skipBytes(skipFirst);
        data.skipBytes(skipSecond);
        if (fieldSet.includes(FieldSet.EXTENDED)) {
            // The VarInt's value is discarded and is read only to move the reader index past it.
            ByteBufWriter.readVarInt(data);
        }
    }

    // Looked up by name from the bootstrap method, so the name has to stay "a"
    private static String a(int i, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is mixed with two constants, and the eight bytes of the result become the key
        // material.
        long l = seed;
        l ^= 0x4DL;
        l ^= 0x5B6DF002654DDCB0L;
        if (decryptedStrings[i] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoderA2.decode("", (byte) 5, 68));
            }
            byte[] array = new byte[8];
            array[0] = (byte) (l >>> 56);
            // The shift left by index*8, followed by the shift right by 56, takes byte number
            // index counting from the most significant byte. For example, l = 0x0102030405060708
            // gives the bytes {1,2,3,4,5,6,7,8}.
            for (int index = 1; index < 8; ++index) {
                array[index] = (byte) (l << index * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted and read as UTF-8, then cached so the null
            // check above skips all of this next time.
            decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[i];
    }

    private static void initStrings() {
        try {
            // With count at 1, the loop runs once and takes case 0, which fills entries 0 and 1.
            int count = 1;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            long l1 = StringDecoder3.baseKey ^ 0x5B6DF002654DDCB0L;
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (l1 >>> 56);
            for (int index = 1; index < 8; ++index) {
                keyBytes[index] = (byte) (l1 << index * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0 -> {
                        StringDecoder3.encryptedStrings[0] = StringDecoderB.decode("", (byte) 44, 70);
                        StringDecoder3.encryptedStrings[1] = ErrorStringDecoder.decodeEntry("", (byte) 44, 68);
                    }
                    case 1 -> {
                        StringDecoder3.encryptedStrings[0] = StringDecoderK.decode("", (byte) 44, 69);
                        StringDecoder3.encryptedStrings[1] = CommandTextDecoder.decode("", (byte) 44, 66);
                    }
                    case 2 -> StringDecoder3.encryptedStrings[0] = MessageTextDecoder.decode("", (byte) 44, 65);
                    case 4 -> StringDecoder3.encryptedStrings[0] = StringDecoderE.decode("", (byte) 44, 70);
                    default -> {
                    }
                }
            }
        } catch (Throwable throwable) {
            // rethrow lets any Throwable, checked ones included, leave this method without a
            // throws clause.
            throw rethrow(throwable);
        }
    }

    /**
     * Has the (Lookup, String, MethodType) shape of a bootstrap method. It finds the static method
     * a, adapts it to the requested type with asType and wraps it in a MutableCallSite. The
     * failure message includes the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            return new MutableCallSite(
                    lookup.findStatic(StringDecoder3.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(HostTextDecoder.decode("", (byte) 103, 69), StringDecoder3.class.getClassLoader())).asType(methodType)
            );
        } catch (Exception exception) {
            throw new RuntimeException(ErrorStringDecoder.decodeMessage("", (byte) 103, 65) + string + DescriptorDecoder.decode("", (byte) 103, 70) + methodType.toString(), exception);
        }
    }

    static {
        StringDecoder3.initStrings();
        terminatorByte = (byte) shiftK;
        separatorByte = (byte) maskL;
    }

    /**
     * The cast to T is erased, so the original throwable is thrown unchanged. The declared return
     * type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Slot 0 caches the call site. On the first call it is linked through linkHandle's bootstrap.
     * A LinkageError is stored instead, so every later call rethrows that same error. invokeExact
     * needs the exact (int, long)String type, which is why the result is cast to String and the
     * arguments are passed as primitives.
     */
    private static String decodeLinked0(int p0, long p1) {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0, LinkageCell.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the handle to the bootstrap method. The lookup's ReflectiveOperationException
     * is turned into the matching LinkageError by failure before it is stored.
     */
    private static MethodHandle linkHandle() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(StringDecoder3.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Works like decodeLinked0 but uses slot 2, so each caller links and keeps its own call site.
     */
    private static String decodeLinked1(int p0, long p1) {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, LinkageCell.site(linkHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Write-once cells that hold either a linked value or the LinkageError raised while linking
     * it.
     */
    private static final class LinkageCell {
        /**
         * Slots 0 and 2 hold call sites and slot 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first writer store its cell. Threads that lose the race
            // return the stored cell, so every caller sees the same result.
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on each call, so a failed link never yields a value.
         */
        Object get() {
            if (error != null) {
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

                // arguments[2] is the requested MethodType, and the linked target must match it
                // exactly for invokeExact to work.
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

        /**
         * Requires a bootstrap with at least two parameters whose first is Lookup. Its result
         * passes through the identity handle for the class in arguments[2], which converts it to
         * that type.
         */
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
         * Returns the cause itself when it is already a LinkageError. Otherwise it maps by
         * exception type and falls back to IncompatibleClassChangeError; the new error's cause is
         * the original cause, or the exception when there is none.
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

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same erasure trick as rethrow, used for throwables from the linked target.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
