/*
 * Counts each inbound message into a shared statistics object, adding its readable size and
 * bumping a message count, then forwards the message unchanged. At class load, a static
 * initializer fills a one-slot table of encoded text and sets the public label through a call site
 * it links by hand: bootstrapHandle finds the bootstrap c, c binds the decryptor a, and invokeSite
 * invokes the result. The call site and the bootstrap handle are each linked once and cached in
 * Linkage cells, so a link failure is rethrown on every later use.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufHolder;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.FileRegion;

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

import lombok.RequiredArgsConstructor;

/**
 * Counts the bytes and messages read on a channel.
 */
@RequiredArgsConstructor
public class TrafficCountingHandler extends ChannelInboundHandlerAdapter {
    private static long keyPartA;
    /**
     * For int shifts only the low five bits of the distance count: 8 >>> 131 is 8 >>> 3 = 1, and 8
     * << -131 is 8 << 29, which overflows to 0. The count is therefore 1, sizing the one-slot
     * decrypted cache.
     */
    private static int decryptedCount = (8 >>> 131 | 8 << -131) & 0xffff_ffff;
    private static long desKey;
    public static final String label;
    /**
     * Same rotate pattern: 2^24 >>> 120 is 2^24 >>> 24 = 1, and 2^24 << -120 is 2^24 << 8, which
     * overflows to 0. So the encrypted table also has one slot.
     */
    private static int encryptedCount = (16777216 >>> 120 | 16777216 << ~120 + 1) & 0xffff_ffff;
    private static String[] encryptedStrings;
    private static long keyPartB;
    /**
     * Integer.reverse(0) is 0, so the label is read from slot 0, the only slot both tables have.
     */
    private static int siteIndex = Integer.reverse(0);
    private static String[] decryptedStrings;
    /**
     * The sole instance field and the only parameter of the constructor Lombok generates. It
     * receives per-read byte and message counts.
     */
    private final ConnectionHandle statistics;

    static {
        keyPartA = Long.reverse(3721175106330937191L);
        keyPartB = Long.reverse(2161727821137838080L);
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
        // The order matters: both arrays must exist and initStrings must fill slot 0 before this
        // call. Otherwise a() would index a null array or Base64-decode a null entry.
        label = invokeSite(siteIndex, keyPartA ^ keyPartB);
    }

    private static void initStrings() {
        try {
            // Any exception in here, checked or not, is rethrown unwrapped through sneakyThrow.
            // This makes the static initializer, and so class loading, fail.
            desKey = -1809453208450226740L;
            long maskedKey = desKey ^ 0x594587dc40d4d83fL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] { 68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103 }, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, 83 }, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (maskedKey >>> 56);
            // Splits the 64-bit key into eight bytes, most significant first. Shifting left by 8*i
            // drops the i higher bytes, and >>> 56 keeps the next one; for i = 1, bits 55..48 land
            // in keyBytes[1].
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte) (maskedKey << i * 8 >>> 56);
            // Mode 2 is Cipher.DECRYPT_MODE. The key is wrapped in a DESKeySpec and the cipher
            // gets an eight-byte IV.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int stringsLength = 1;
            // With stringsLength 1 the loop runs only for i = 0. Case 0 stores the single Base64
            // entry that a() later decrypts.
            for (int i = 0; i < stringsLength; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringDecoder2.decodeC("\u04e5\u050a\u0510\u04f9\u04ea\u0512\u050f\u04ea\u04f1\u0519\u051a\u04d9\u04f8\u0520\u051e\u04f8\u0527\u04fa\u0522\u050c\u0519\u051b\u051a\u04f9\u0524\u0505\u04ed\u050b\u052c\u052d\u0500\u04ee\u052c\u04f0\u0538\u050f\u050a\u0506\u0528\u0508\u0534\u0512\u052c\u0507", (byte) 78, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = DecryptionErrors.decodeD("\u04e5\u050a\u0510\u04f9\u04ea\u0512\u050f\u04ea\u04f1\u0519\u051a\u04d9\u04f8\u0520\u051e\u04f8\u0527\u04fa\u0522\u050c\u0519\u051b\u051a\u04f9\u0524\u0505\u04ed\u050b\u052c\u052d\u0500\u04ee\u0536\u0513\u050f\u04f6\u051d\u050a\u053a\u0514\u0528\u053d\u04f9\u0507", (byte) 78, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder11.decodeA("\u017e\u0162\u0177\u0170\u0190\u0184\u0185\u0193\u0164\u0169\u0155\u0163", (byte) 78, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder4.decodeB("\u014a\u0174\u0168\u0154\u0153\u0155\u0167\u016a\u0174\u0193\u0191\u0171\u0188\u0160\u015a\u015a\u0194\u0165\u0182\u01a8\u017d\u0171\u016e\u016f", (byte) 78, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    private long readableBytes2(Object msg) {
        // Size depends on the message type. A ByteBuf or the content of a ByteBufHolder counts its
        // readable bytes, and a FileRegion counts its full count. Any other message adds 0.
        if (msg instanceof ByteBuf) {
            return ((ByteBuf) msg).readableBytes();
        } else if (msg instanceof ByteBufHolder) {
            return ((ByteBufHolder) msg).content().readableBytes();
        } else if (msg instanceof FileRegion) {
            return ((FileRegion) msg).count();
        }
        return 0;
    }

    // Looked up by name from the call site bootstrap below.
    private static String a(int index, long keyMask) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends on the caller's mask. a(0, keyPartA ^ keyPartB) is the only call shown,
        // and a different mask yields a different key.
        long maskedKey = keyMask ^ 0x78L ^ 0x594587dc40d4d83fL;
        // Decrypts on first request and caches the plain text per index. Later calls return the
        // cached String without touching the cipher. index must be below the table length of 1.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] { 68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103 }, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, 83 }, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(ArrayStringHelper.decodeD("\u04fc\u0509\u0508\u04cb\u050b\u0507\u0502\u050b\u0516\u0505\u04d2\u0505\u0513\u051a\u0510\u050a\u0518\u051e\u04da\u0847\u0861\u086b\u0863\u0870\u084c\u0868\u087b\u086b\u0873\u0867\u0878\u0860", (byte) 76, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (maskedKey >>> 56);
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte) (maskedKey << i * 8 >>> 56);
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it, and reads the result as UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    // Bootstrap: links the call site to the static string decryptor.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds a static method of this class from a descriptor string and adapts it with
            // asType to the type the caller asked for. It is wrapped in a MutableCallSite so
            // Linkage.site can check the target's type.
            return new MutableCallSite(lookup.findStatic(TrafficCountingHandler.class,
                    new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder1.decodeF("\u0528\u054a\u054c\u052c\u0550\u056f\u0567\u057d\u0569\u0538\u0576\u056c\u057a\u0574\u053d\u0562\u0584\u0583\u057b\u0581\u057b\u0550", (byte) 68, 70),
                            TrafficCountingHandler.class.getClassLoader()))
                    .asType(type));
        } catch (Exception ex) {
            // Lookup failures become a RuntimeException whose message carries the requested name
            // and type, with the original exception kept as the cause.
            throw new RuntimeException(LinkErrorText.decodeB("\u016a\u0177\u0176\u0139\u0179\u0175\u0170\u0179\u0184\u0173\u0140\u0173\u0181\u0188\u017e\u0178\u0186\u018c\u0148\u04b5\u04cf\u04d9\u04d1\u04de\u04ba\u04d6\u04e9\u04d9\u04e1\u04d5\u04e6\u04ce\u0161", (byte) 68, 66)
                    + name + SeparatorText.decodeC("\u04bb", (byte) 68, 67) + type.toString(), ex);
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // The message is measured before it is forwarded, since a later handler may consume or
        // release the buffer. accumulateAndGet with Long::sum adds the size atomically, so
        // concurrent reads lose no bytes.
        statistics.getLastSeen().accumulateAndGet(readableBytes2(msg), Long::sum);
        statistics.getTotalSeen().incrementAndGet();
        // The adapter's channelRead forwards the message to the next handler. Without this call
        // the pipeline would stop at this handler.
        super.channelRead(ctx, msg);
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type variable is erased, so any Throwable, checked ones included, leaves
        // without being declared or wrapped. The RuntimeException return type only lets callers
        // write throw.
        throw (T) thrown;
    }

    private static String invokeSite(int siteIndex, long keyMask) {
        // Cell 0 caches the linked call site or the LinkageError from linking it. Every later call
        // reuses that outcome instead of bootstrapping again.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type, which siteType fixes and
            // Linkage.site checks. The String cast and the int and long arguments match it.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteIndex, keyMask);
        } catch (Throwable thrown) {
            // Exceptions from the target, such as a failed decryption, are rethrown as they are.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to c. A reflective failure is turned into the matching
        // LinkageError by failure and stored, so it repeats on each call.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                                .findStatic(TrafficCountingHandler.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Holds a linked value or the LinkageError from linking it, one per cell. Cell 0 is the call
     * site and cell 1 is the bootstrap handle.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first stored result. A thread that loses a race gets
            // the winner's Linkage, so all callers see the same call site or the same error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown again on every get, so a failed link fails the same way
            // each time.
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
                // arguments[2] is the requested MethodType. A call site whose target has another
                // type is rejected before anyone can invoke it.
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
                // The bootstrap must take at least two parameters, with a Lookup first. Its result
                // then passes through an identity handle of the class in arguments[2], which
                // checks and converts it to that type.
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError already carried as the cause is reused. Otherwise the exception is
            // mapped to the matching error: access to IllegalAccessError, a missing method or
            // field to its NoSuch error, and anything else to IncompatibleClassChangeError.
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
            // The new error's cause is the underlying cause if there is one, otherwise the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Same erased-cast rethrow as sneakyThrow. It lets invokeSite pass target exceptions
            // through unwrapped.
            throw (T) thrown;
        }
    }
}
