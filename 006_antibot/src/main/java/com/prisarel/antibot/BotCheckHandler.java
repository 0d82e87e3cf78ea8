/*
 * Counts inbound traffic for a player session and passes every message on unchanged, while the
 * static initializer produces decodedLabel through a lazily linked method handle. channelRead
 * measures each message, adds its size and a message count to the session, and then forwards it to
 * the next handler. At class load the static block sizes the arrays, initTables stores a Base64
 * ciphertext in encryptedTable, and decodeLabel links a MutableCallSite through bootstrap method c
 * to the static method a. Method a decrypts an entry with a DES key spec and caches it by index.
 * CallSiteCell slots hold the linked site and the bootstrap handle, or the linkage error, so later
 * calls reuse the first outcome.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufHolder;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.FileRegion;
import lombok.RequiredArgsConstructor;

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

/**
 * Lombok generates a constructor taking the single final field, session.
 */
@RequiredArgsConstructor
public class BotCheckHandler extends ChannelInboundHandlerAdapter {

    /**
     * Session whose two counters this handler updates on every read; nothing null-checks it, so a
     * null session makes the first read throw.
     */
    private final PlayerSession2 session;

    /**
     * Sizes a message for accounting: ByteBuf and ByteBufHolder report unread bytes, FileRegion
     * reports its count, and any other object reports 0. For example, a ByteBuf with readerIndex 3
     * and writerIndex 10 counts 7.
     */
    private long readableBytes2(Object msg) {
        if (msg instanceof ByteBuf) {
            return ((ByteBuf) msg).readableBytes();
        }
        if (msg instanceof ByteBufHolder) {
            return ((ByteBufHolder) msg).content().readableBytes();
        }
        if (msg instanceof FileRegion) {
            return ((FileRegion) msg).count();
        }
        return 0;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // The size is added before forwarding, because a later handler may read or release the
        // buffer, after which readableBytes would no longer match what arrived.
        session.getFailures().accumulateAndGet(readableBytes2(msg), Long::sum);
        // Incremented once per read whatever the size, so zero-byte and non-buffer messages still
        // count.
        session.getCounter().incrementAndGet();
        // Forwards the same object down the pipeline, so reading and releasing it are left to
        // later handlers.
        super.channelRead(ctx, msg);
    }

    private static long cipherKey;
    private static long keyMask;
    private static long keyPart;
    /**
     * Plaintexts by index, filled on the first call of a for that index; its length is cacheSize.
     */
    private static String[] decryptedCache;

    public static final String decodedLabel;
    /**
     * Integer.reverse moves the sign bit to bit 0, so cacheSize is 1.
     */
    private static int cacheSize = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Base64 ciphertexts, indexed the same way as decryptedCache.
     */
    private static String[] encryptedTable;

    private static int tableSize;
    private static int seed;

    // Bootstrap that binds the label call site to the static decrypt method "a".
    private static Object c(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        try {
            // asType adapts the found handle to the requested type, so the type check in
            // CallSiteCell.site passes; any lookup failure becomes a RuntimeException naming the
            // method and the type.
            return new MutableCallSite(lookup.findStatic(BotCheckHandler.class, new String(new byte[] {(byte) 0x61}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageStringsH.decode("\u00e1\u0103\u0105\u00e5\u0109\u0128\u0120\u0136\u0122\u00f1\u012f\u0125\u0133\u012d\u00f6\u011b\u013d\u013c\u0134\u013a\u0134\u0109", (byte) 29, 66), BotCheckHandler.class.getClassLoader())).asType(methodType));
        } catch (Exception ex) {
            throw new RuntimeException(CipherStringsSix.decode("\u011c\u0129\u0128\u00eb\u012b\u0127\u0122\u012b\u0136\u0125\u00f2\u0125\u0133\u013a\u0130\u012a\u0138\u013e\u00fa\u046c\u0485\u0488\u048e\u048d\u0489\u046d\u048e\u0485\u049c\u0498\u046b\u0112", (byte) 29, 66) + methodName + ErrorMessages2.decode("\u0446", (byte) 29, 67) + methodType.toString(), ex);
        }
    }

    // Fills the table of encrypted entries; only the first entry is set.
    private static void initTables() {
        try {
            cipherKey = -2581719539363490896L;
            long effectiveKey = cipherKey ^ 0xfcbd598d78561ce1L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {(byte) (0x28 + 0x1c), (byte) (0x3a + 0x0b), (byte) (0x1b + 0x38), (byte) (0x0e + 0x21), (byte) (0x3f + 0x04), (byte) 0x42, (byte) 0x43, (byte) (0x27 + 0x08), (byte) 0x50, (byte) (0x45 + 0x06), (byte) (0x3e + 0x05), (byte) (0x03 + 0x50), (byte) (0x0a + 0x2b), (byte) (0x23 + 0x2d), (byte) (0x49 + 0x18), (byte) (0x58 + 0x0c), (byte) (0x5c + 0x08), (byte) (0x54 + 0x15), (byte) (0x26 + 0x48), (byte) (0x3d + 0x2a)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {(byte) (0x0b + 0x39), (byte) 0x45, (byte) 0x53}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (effectiveKey >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (effectiveKey << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int branch = 1;
            for (int i = 0; i < branch; i++) {
                switch (i) {
                    case 0:
                        // Stores the ciphertext that method a decrypts for index 0.
                        encryptedTable[0] = StringDecoder27.decode("\u017e\u01a6\u018e\u0179\u01b0\u01bd\u01b9\u019e\u01a1\u01a8\u01c1\u01aa\u01aa\u01bf\u01c1\u0189\u01c4\u01b0\u01ae\u01b0\u018e\u01b4\u01b7\u01d6\u01cb\u019a\u01d3\u01a7\u01e0\u01d1\u01a2\u01b3\u01b9\u01d1\u01a6\u01a3\u01e5\u01e5\u01c3\u01e7\u01e1\u01a6\u01d8\u01b3", (byte) 102, 65);
                        break;
                    case 1:
                        encryptedTable[0] = DecoderFour.decode("\u017e\u01a6\u018e\u0179\u01b0\u01bd\u01b9\u019e\u01a1\u01a8\u01c1\u01aa\u01aa\u01bf\u01c1\u0189\u01c4\u01b0\u01ae\u01b0\u018e\u01b4\u01b7\u01d6\u01cb\u019a\u01d3\u01a7\u01e0\u01d1\u01a2\u01b3\u01b5\u019d\u01c2\u01c8\u01de\u01e8\u01a5\u01c4\u01e3\u01c4\u01ca\u01b3", (byte) 102, 65);
                        break;
                    case 2:
                        encryptedTable[0] = ErrorMessages2.decodeEntry("\u0554\u0571\u0586\u0598\u059b\u0560\u05a0\u0590\u0562\u059f\u0557\u0565\u057f\u05a4\u0599\u05a2\u055d\u057e\u058b\u057b\u056d\u0578\u0575\u0576", (byte) 102, 70);
                        break;
                    case 4:
                        encryptedTable[0] = ConfigStringDecoder.decode("\u01a4\u0177\u0178\u01c3\u0181\u017b\u01bb\u019d\u01b7\u019e\u01bc\u0193", (byte) 102, 65);
                        break;
                }
            }
        } catch (Throwable t) {
            // Lets checked exceptions from the cipher setup leave the static initializer
            // unwrapped; the JVM then reports them as ExceptionInInitializerError.
            throw rethrow(t);
        }
    }

    /**
     * The cast to T erases to Throwable, so the compiler treats the throw as unchecked while the
     * original exception is thrown as it is; the return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    static {
        // Int shift distances are taken mod 32, so 242 acts as 18 and -242 as 14; 2^18 >>> 18 is
        // 1, and 2^18 << 14 overflows to 0, which gives tableSize 1.
        tableSize = 262144 >>> 242 | 262144 << -242;
        // Every term is 0, so seed is 0 and decodeLabel reads index 0.
        seed = (0 >>> 64 | 0 << -64) & ~0;
        keyPart = Long.reverse(994083132196508731L);
        keyMask = Long.reverse(2594073385365405696L);
        // Both arrays must exist before initTables writes to them and before decodeLabel reaches
        // a, which reads them.
        decryptedCache = new String[cacheSize];
        encryptedTable = new String[tableSize];
        initTables();
        decodedLabel = decodeLabel(seed, keyPart ^ keyMask);
    }

    private static String a(int index, long dynamicKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the DES key from the caller's value with two XORs; the label call passes keyPart
        // ^ keyMask.
        long effectiveKey = dynamicKey ^ 0x24L ^ 0xfcbd598d78561ce1L;
        // Each index is decrypted once; later calls return the cached string.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {(byte) 0x44, (byte) (0x3d + 0x08), (byte) (0x2c + 0x27), (byte) (0x0c + 0x23), (byte) (0x3e + 0x05), (byte) (0x30 + 0x12), (byte) (0x0a + 0x39), (byte) (0x16 + 0x19), (byte) (0x2f + 0x21), (byte) (0x15 + 0x36), (byte) (0x08 + 0x3b), (byte) (0x52 + 0x01), (byte) (0x2c + 0x09), (byte) (0x18 + 0x38), (byte) (0x4a + 0x17), (byte) (0x20 + 0x44), (byte) (0x57 + 0x0d), (byte) (0x2b + 0x3e), 110, (byte) (0x66 + 0x01)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {(byte) (0x3e + 0x06), (byte) 0x45, (byte) 0x53}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // A failed provider lookup becomes unchecked, while errors from key building, init
                // and doFinal propagate as the declared checked types.
                throw new RuntimeException(EncodedStrings05.decode("\u011c\u0129\u0128\u00eb\u012b\u0127\u0122\u012b\u0136\u0125\u00f2\u0125\u0133\u013a\u0130\u012a\u0138\u013e\u00fa\u046c\u0485\u0488\u048e\u048d\u0489\u046d\u048e\u0485\u049c\u0498\u046b", (byte) 29, 65));
            }

            // Splits the 64-bit key into 8 bytes, most significant first: byte i takes the top
            // byte after shifting left by i*8, so i=1 yields bits 55 to 48. DESKeySpec needs at
            // least 8 bytes.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (effectiveKey >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (effectiveKey << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the table entry, decrypts it and reads the result as UTF-8; an index
            // of 1 or more is out of range for both arrays.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedTable[index])), StandardCharsets.UTF_8);
        }

        return decryptedCache[index];
    }

    /**
     * Resolves the call site once through cell 0, then invokes its target exactly as (int, long)
     * returning String, which matches decodeType.
     */
    private static String decodeLabel(int seed, long dynamicKey) {
        Object value = null;
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                // Calls bootstrap c with a lookup, a name and decodeType, the same arguments an
                // invokedynamic bootstrap receives; site checks that the result is a CallSite of
                // that type.
                value = CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType());
                cell = CallSiteCell.keep(0, value, null);
            } catch (LinkageError e) {
                // Link failures are cached too, so later calls rethrow the same error instead of
                // retrying.
                cell = CallSiteCell.keep(0, null, e);
            }
        }
        if (cell.error != null) {
            throw cell.error;
        }
        value = cell.value;
        try {
            return (String) ((CallSite) value).getTarget().invokeExact(seed, dynamicKey);
        } catch (Throwable e) {
            // Rethrows whatever the target threw without wrapping it.
            throw CallSiteCell.pass(e);
        }
    }

    /**
     * Write-once slots: slot 0 holds the linked call site and slot 1 the bootstrap handle, each as
     * either a value or a LinkageError.
     */
    private static final class CallSiteCell {

        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object object, LinkageError error) {
            this.value = object;
            this.error = error;
        }

        static CallSiteCell keep(int index, Object object, LinkageError error) {
            // compareAndSet keeps only the first cell stored; a thread that loses the race reads
            // the winner's cell, so all callers see one outcome.
            cells.compareAndSet(index, null, new CallSiteCell(object, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle method, Object... args) {
            try {
                Object result = method.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType, and a target of any other type is rejected.
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Accepts only handles with at least two parameters whose first is a Lookup, and casts the
         * bootstrap result to the class in args[2] through an identity handle.
         */
        static Object constant(MethodHandle method, Object... args) {
            try {
                int params = method.type().parameterCount();
                if (params < 2 || method.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(method.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError subclass, so
         * NoSuchMethodException becomes NoSuchMethodError; a LinkageError cause is returned
         * directly, and otherwise the cause, or e itself, is attached.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }

    /**
     * Finds static method c with bootstrapType once and caches the handle, or the converted
     * failure, in slot 1.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(BotCheckHandler.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(1, null, e);
            }
        }
        if (cell.error != null) {
            throw cell.error;
        }
        return (MethodHandle) cell.value;
    }

    private static MethodType bootstrapType() {
        // Must match the parameters of c exactly, or findStatic fails.
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decodeType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }
}
