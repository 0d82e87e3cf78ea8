/*
 * Splits a Netty byte stream into frames that each begin with a VarInt length prefix of at most
 * four bytes. Each decode call emits one retained slice and leaves partial input in place for a
 * later call. The two error messages are kept as Base64 ciphertext in a table that the static
 * initializer fills. They are read through decryptSite or decryptSiteAlt, which link a
 * MutableCallSite once, through bootstrap method c, with a(int, long) as its target. That method
 * decrypts a table entry with a key derived from its long argument and caches the plain text,
 * while CallSiteTemplate.cts keeps each linking result or failure so later calls reuse it.
 */
package com.prisarel.antibot;

import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.CorruptedFrameException;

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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class VarIntFrameDecoder extends ByteToMessageDecoder {

    /**
     * The prefix scan runs from loopStart up to loopLimit minus one, so with 0 and 4 at most four
     * prefix bytes are examined. maxFrameLength is 2^23 bytes.
     */
    private static int loopStart = 0;
    private static int loopLimit = 4;
    private static int maxFrameLength = 8388608;

    private static int errorKeyMask;
    
    private static long errorKeyLow;
    
    
    private static long errorKeyHigh;
    
    /**
     * Holds the Base64 ciphertext for each string id. Slot 0 is the oversize-frame message and
     * slot 1 the bad-prefix message, as decode picks them.
     */
    private static String[] stringCache;
    
    private static int errorSeedLow;
    
    
    private static long errorSeedHigh;
    
    private static long cipherKey;
    
    private static int decodedSize;
    
    private static int cacheSize;
    
    private static int errorMask;
    
    
    /**
     * Holds the plain text that a decrypts from stringCache, indexed the same way; a null slot
     * means that id has not been decrypted yet.
     */
    private static String[] decodedCache;
    
    static {
        errorSeedLow = 0;
        errorSeedHigh = Long.reverse(-4799621530969439320L);
        errorKeyLow = Long.reverse(2594073385365405696L);
        errorKeyMask = 1;
        errorMask = -1;
        errorKeyHigh = Long.reverse(-7393694916334845016L);
        decodedSize = 2;
        cacheSize = 2;
        decodedCache = new String[decodedSize];
        stringCache = new String[cacheSize];
        // This call must come after both arrays are allocated, because initStrings writes into
        // stringCache.
        initStrings();
    }

    // Decrypts and caches the string table entry; found by name from the bootstrap method c
    private static String a(int id, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Strips the mask so the caller's key becomes the 64-bit value whose bytes form the cipher
        // key. The same constant masks cipherKey in initStrings.
        key = key ^ 0x00000024L ^ 0x33fd69148cdb8c22L;
        // Decryption runs only on the first request for an id; later calls return the cached text.
        if (decodedCache[id] == null) {
            Cipher c;
            SecretKeyFactory factory;
            try {
                c = Cipher.getInstance(new String(new byte[]{
                        (byte) (66	 + 2), (byte) (62	 + 7), (byte) (45	 + 38), 47, (byte) (33	 + 34), 
                        (byte) (34	 + 32), (byte) (63	 + 4), (byte) (34	 + 13), (byte) (61	+ 19), (byte) (22	 + 53), 
                        (byte) (1	+ 66), (byte) 83, (byte) (3 + 50), (byte) (26	+ 54), (byte) (39	+ 58), 
                        (byte) (6	+ 94), (byte) (10	+ 90), (byte) (70	+ 35), (byte) (92	+ 18), (byte) (25	+ 78)},
                    StandardCharsets.UTF_8
                    )
                );
                factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (58	 + 10) , (byte) (58	+ 11), (byte) (58 + 25)},
                    StandardCharsets.UTF_8
                    ));
            } catch (Exception e) {
                // A failure to obtain the cipher or the key factory becomes an unchecked
                // RuntimeException.
                throw new RuntimeException(DescriptorStrings.decode("\u049c\u04a9\u04a8\u046b\u04ab\u04a7\u04a2\u04ab\u04b6\u04a5\u0472\u04a5\u04b3\u04ba\u04b0\u04aa\u04b8\u04be\u047a\u0801\u0807\u07e1\u0802\u07f3\u07e5\u0818\u0818\u0809\u07f0\u07ff\u0818", (byte) 44, 67));
            }

            // Splits the key into eight bytes, most significant first: byte i is the key shifted
            // left by 8·i bits and then right by 56. For example, 0x0102030405060708 gives 01, 02,
            // … 08.
            byte[] bArr = new byte[8];
            bArr[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                bArr[i] = (byte) (key << (i * 8) >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE. The eight key bytes are wrapped in a DESKeySpec and
            // turned into a secret key by the factory.
            c.init(2, factory.generateSecret(new DESKeySpec(bArr)), new IvParameterSpec(new byte[8]));

            // The table entry is Base64-decoded, decrypted and read as UTF-8 before it is cached.
            decodedCache[id] = new String(c.doFinal(Base64.getDecoder().decode(stringCache[id])), StandardCharsets.UTF_8);
        }

        return decodedCache[id];
    }

    // Fills the encrypted string table
    private static void initStrings() {

        try {
            // Sets cipherKey and masks it with the same constant that a strips from its own key
            // argument.
            cipherKey = 1567255305917179581L;
            long boxedKey = cipherKey ^ 0x33fd69148cdb8c22L;

            Cipher c = Cipher.getInstance(new String(new byte[]{
                    68, (byte) (36	+ 33), (byte) (51	+ 32), (byte) (27	+ 20), (byte) (25	+ 42), (byte) (55	+ 11), (byte) (54	+ 13), (byte) (17	+ 30)
                    , (byte) (73	+ 7), (byte) (52	+ 23), 67, (byte) (53	+ 30), (byte) (24	+ 29), (byte) (64	+ 16), (byte) (92	+ 5), (byte) (41	+ 59), (byte) (27	+ 73), (byte) (99	+ 6), (byte) (7	+ 103), (byte) (7	+ 96)
            }, StandardCharsets.UTF_8));

            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (68	+ 0), (byte) (69	+ 0), (byte) (60	+ 23)
            }, StandardCharsets.UTF_8));

            byte[] bArr = new byte[8];
            bArr[0] = (byte) (boxedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                bArr[i] = (byte) (boxedKey << (i * 8) >>> 56);
            }

            c.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(bArr)), new IvParameterSpec(new byte[8]));

            for (int id = 0; id < 1; id++) {
                switch (id) {
                    case 0:
                        // Case 0 fills both table slots from encoded literals through their decode
                        // helpers.
                        stringCache[0] = EncodedStringTable13.decode("\u0172\u01a9\u01b6\u01ab\u01a5\u0191\u0198\u01ae\u019a\u01a8\u01b4\u017a\u01b9\u01b2\u01b9\u0185\u0195\u0185\u01c6\u01a1\u01b9\u01c7\u01cd\u0198\u01bc\u01ba\u01a3\u01bc\u01aa\u01bb\u01b3\u01d5", (byte) 95, 66);
                        stringCache[1] = CipherTextStrings.decode("\u0580\u0555\u0593\u058a\u0580\u0588\u0592\u058e\u0575\u0597\u057c\u057e\u0598\u059f\u0558\u055a\u058c\u0560\u0570\u0593\u05a6\u0575\u059d\u0583\u057b\u058c\u05a9\u057d\u057f\u057a\u058a\u058e", (byte) 95, 70);
                        break;
                    case 1:
                        stringCache[0] = FallbackTableStrings.decode("\u0172\u01a9\u01b6\u01ab\u01a5\u0191\u0198\u01ae\u019a\u01a8\u01b4\u017a\u01b9\u01b2\u01b9\u0185\u0195\u0185\u01c6\u01a1\u01b9\u01c5\u01c6\u01cc\u0198\u01a9\u01cc\u01ba\u018d\u01c2\u01c6\u01cd", (byte) 95, 66);
                        stringCache[1] = FallbackCipherTextStrings.decode("\u0580\u0555\u0593\u058a\u0580\u0588\u0592\u058e\u0575\u0597\u057c\u057e\u0598\u059f\u0558\u055a\u058c\u0560\u0570\u0593\u05a6\u057d\u05a2\u0588\u05a8\u0581\u0586\u059b\u058b\u0567\u0583\u0583", (byte) 95, 70);
                        break;
                    case 2:
                        stringCache[0] = LinkageStrings.decodeCipherText("\u0547\u0549\u0503\u0509\u051d\u052f\u0525\u052a\u0546\u051d\u052a\u0552\u0534\u052e\u0558\u0533\u0551\u0538\u0527\u055b\u0557\u0528\u0525\u0526", (byte) 95, 67);
                        break;
                    case 4:
                        stringCache[0] = EncodedStringTable2.decode("\u016f\u0182\u0178\u016f\u0195\u0174\u0188\u01bb\u017b\u017b\u018b\u017b\u017b\u01af\u017d\u017b\u01a3\u01a5\u0185\u01c0\u0183\u01c9\u0190\u0191", (byte) 95, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable $t) {
            // Any failure, checked or not, leaves the static initializer unwrapped here, so
            // loading the class fails.
            throw rethrowUnchecked($t);
        }
    }

    /**
     * Rethrows generically: because T is erased, the cast does nothing at run time, and a checked
     * Throwable escapes without being declared or wrapped. The RuntimeException return type only
     * lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T)throwable;
    }

    /**
     * Reads a string id through call-site slot 0, linking that slot on first use, and returns the
     * cached plain text from a.
     */
    private static String decryptSite(int id, long key) {
        CallSiteTemplate linked = CallSiteTemplate.cts.get(0);
        if (linked == null) {
            try {
                // Runs bootstrap c with this class's lookup, a name and the (int, long)String
                // type. A LinkageError is stored as well, so later calls reuse whatever result was
                // stored first instead of linking again.
                linked = CallSiteTemplate.keep(0, VarIntFrameDecoder.CallSiteTemplate.site(bsmh(), MethodHandles.lookup(), "\u3e80", mt()), null);
            } catch (LinkageError e) {
                linked = CallSiteTemplate.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the call to match the target type exactly, an int and a long in
            // and a String out, which is why the result is cast to String.
            return (java.lang.String) ((CallSite) linked.value()).getTarget().invokeExact(id, key);
        } catch (Throwable e) {
            throw VarIntFrameDecoder.CallSiteTemplate.rethrow(e);
        }
    }

    /**
     * Looks up c once as a static method of type (Lookup, String, MethodType)Object and caches the
     * handle in slot 1.
     */
    private static MethodHandle bsmh() {
        CallSiteTemplate linked = CallSiteTemplate.cts.get(1);
        if (linked == null) {
            try {
                linked = CallSiteTemplate.keep(1, MethodHandles.lookup().findStatic(
                    VarIntFrameDecoder.class, "c"
                    , mt_bs()), null);
            } catch (ReflectiveOperationException e) {
                // A ReflectiveOperationException is turned into a matching LinkageError so it can
                // be cached and rethrown by value().
                linked = CallSiteTemplate.keep(1, null, VarIntFrameDecoder.CallSiteTemplate.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteTemplate.keep(1, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.value();
    }

    // Bootstrap method, found by name; links each call site to the decryptor a(int, long)
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found handle to the requested type, so site() can then check that
            // the target type equals the type asked for.
            return new MutableCallSite(lookup.findStatic(VarIntFrameDecoder.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(BootstrapDescriptors.decode("\u0410\u0432\u0434\u0414\u0438\u0457\u044f\u0465\u0451\u0420\u045e\u0454\u0462\u045c\u0425\u044a\u046c\u046b\u0463\u0469\u0463\u0438",
                    (byte) 17, 68), VarIntFrameDecoder.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or descriptor failure becomes a RuntimeException whose message ends with
            // the requested name and type.
            throw new RuntimeException(LinkageStrings.decodeMessage("\u0104\u0111\u0110\u00d3\u0113\u010f\u010a\u0113\u011e\u010d\u00da\u010d\u011b\u0122\u0118\u0112\u0120\u0126\u00e2\u0469\u046f\u0449\u046a\u045b\u044d\u0480\u0480\u0471\u0458\u0467\u0480\u00fa",
                    (byte) 17, 66) + name + SeparatorStrings.decode("\u0422", (byte) 17, 67)
                    + type.toString(), e);
        }
    }

    /**
     * Builds the type of bootstrap method c: a Lookup, a name and a MethodType in, an Object out.
     */
    private static MethodType mt_bs() {
        Class<?>[] params = new Class[]{
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class
        };
        return MethodType.methodType(Object.class, params);
    }

    /**
     * Builds the type of the linked decryptor, (int id, long key) returning String; it is used
     * both to link the call site and to check it.
     */
    private static MethodType mt() {
        Class<?>[] params = new Class[]{
            int.class,
            long.class
        };
        return MethodType.methodType(String.class, params);
    }

    /**
     * Works like decryptSite but links and caches its own call site in slot 2; decode uses it for
     * the bad-prefix message.
     */
    private static String decryptSiteAlt(int id, long key) {
        CallSiteTemplate linked = CallSiteTemplate.cts.get(2);
        if (linked == null) {
            try {
                linked = CallSiteTemplate.keep(2, VarIntFrameDecoder.CallSiteTemplate.site(bsmh(), MethodHandles.lookup(), "\u3e83", mt()), null);
            } catch (LinkageError e) {
                linked = CallSiteTemplate.keep(2, null, e);
            }
        }
        try {
            return (java.lang.String) ((CallSite) linked.value()).getTarget().invokeExact(id, key);
        } catch (Throwable e) {
            throw VarIntFrameDecoder.CallSiteTemplate.rethrow(e);
        }
    }

    /**
     * Holds one linking result: either a value or the LinkageError raised while producing it.
     */
    private static final class CallSiteTemplate
    {
        /**
         * Slot 0 holds decryptSite's call site, slot 1 the bootstrap handle and slot 2
         * decryptSiteAlt's call site.
         */
        static final AtomicReferenceArray<CallSiteTemplate> cts = new AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;

        CallSiteTemplate(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static CallSiteTemplate keep(int index, Object v, LinkageError e) {
            // compareAndSet from null keeps the first result stored when threads race, and the get
            // returns that stored result even if this thread's result was dropped.
            cts.compareAndSet(index, null, new CallSiteTemplate(v, e));
            return cts.get(index);
        }

        Object value()
        {
            // A stored failure is rethrown on every access, so a site that failed to link never
            // yields a value.
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type), then checks that it returned a CallSite
         * whose target type equals args[2].
         */
        static Object site(MethodHandle bootstrap, Object... args)
        {
            try
            {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return site;
            }
            catch (Error e)
            {
                // Errors, including LinkageError and its subclasses, pass through unchanged so
                // that callers can cache them.
                throw e;
            }
            catch (Throwable e)
            {
                // Other throwables, including the ClassCastException and WrongMethodTypeException
                // from the checks above, are wrapped in BootstrapMethodError.
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Runs a bootstrap that must take at least two parameters with a Lookup first, then passes
         * its result through an identity handle for the class in args[2]. A value of the wrong
         * type fails with ClassCastException, which ends up wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args)
        {
            try
            {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                Class<?> type = (Class<?>) args[2];
                MethodHandle identity = MethodHandles.identity(type);
                Object value = bootstrap.invokeWithArguments(args);
                return identity.invoke(value);
            }
            catch (Error e)
            {
                throw e;
            }
            catch (Throwable e)
            {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError of matching kind. A LinkageError cause is
         * returned as is; otherwise IllegalAccess, NoSuchMethod and NoSuchField exceptions map to
         * their Error forms, and anything else maps to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e)
        {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();

            LinkageError ninjaCut = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                ninjaCut = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                ninjaCut = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                ninjaCut = new NoSuchFieldError(e.getMessage());

            // The new error's cause is the original cause if there is one, otherwise the exception
            // itself.
            ninjaCut.initCause(e.getCause() == null ? e : e.getCause());
            return ninjaCut;
        }

        /**
         * Uses the same erased-cast rethrow as rethrowUnchecked, here for failures coming out of
         * invokeExact.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T
        {
            throw (T) e;
        }
    }

    @Override
    protected void decode(final io.netty.channel.ChannelHandlerContext ctx, final io.netty.buffer.ByteBuf in, final List<Object> out) {
        // Bytes that arrive on an inactive channel are discarded so they do not stay in the
        // cumulation buffer.
        if (!ctx.channel().isActive()) {
            in.skipBytes(in.readableBytes());
            return;
        }

        // The mark lets each early return rewind to the start of the prefix and retry once more
        // bytes arrive.
        in.markReaderIndex();

        for (int i = loopStart; i < loopLimit; i++) {

            if (!in.isReadable()) {
                in.resetReaderIndex();
                return;
            }

            // A byte with its high bit clear is non-negative as a signed byte and ends a VarInt.
            // For 300, sent as 0xAC 0x02, the scan passes 0xAC and stops at 0x02.
            if (in.readByte() >= 0) {
                in.resetReaderIndex();
                // Rewinds and reads the whole prefix, which leaves the reader index on the first
                // payload byte.
                final int length = ByteBufStrings.readVarInt(in);

                // A length above maxFrameLength throws, with the decrypted slot 0 message followed
                // by the length.
                if (length > maxFrameLength) {
                    throw new CorruptedFrameException(decryptSite(errorSeedLow, errorSeedHigh ^ errorKeyLow) + length);
                }

                // An incomplete payload rewinds to before the prefix, so the next call parses the
                // prefix again together with the new bytes.
                if (in.readableBytes() < length) {
                    in.resetReaderIndex();
                    return;
                }

                // The slice shares memory with the cumulation buffer, and retain keeps it alive
                // after the decoder releases that buffer, so whoever consumes the frame must
                // release it.
                io.netty.buffer.ByteBuf buf = in.slice(in.readerIndex(), length).retain();
                in.skipBytes(length);
                out.add(buf);
                // Emits one frame per call; ByteToMessageDecoder calls decode again while it keeps
                // producing output, so frames already queued are still split.
                return;
            }
        }

        // Reached when four bytes in a row all carry the continuation bit, such as 0x80 0x80 0x80
        // 0x80. The message is string id 1, because errorKeyMask & errorMask is 1 & -1.
        throw new CorruptedFrameException(decryptSiteAlt(errorKeyMask & errorMask, errorKeyHigh));
    }
}
