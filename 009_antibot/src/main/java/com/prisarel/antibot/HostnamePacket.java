/*
 * Holds a host name read from a packet buffer, writes it back out, and resolves it to an address
 * by name. Its error messages and toString text are stored as encrypted Base64 entries in
 * encodedStrings, which the static initializer fills. On first use, a() decrypts an entry with a
 * key and caches the plain text in decodedStrings. Calls reach a() through lazily linked call
 * sites: each decrypt helper owns a slot in LinkageCell.cells, obtains bootstrap c through
 * bootstrapHandle, and invokes the linked target with (index, key). Both the linked results and
 * any linking failures are cached per slot.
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
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class HostnamePacket implements IpAddress {
    private static long keyD = Long.reverse(3821095440537990514L);
    /**
     * Int shift counts use only their low five bits, so this is a rotation by 26 and 6: 2^26 >>>
     * 26 is 1 and 2^26 << 6 overflows to 0, so indexE is 1, the entry decryptEmpty asks for.
     */
    private static int indexE = (67108864 >>> 58 | 67108864 << -58) & ~0;
    private static long keyF = Long.reverse(3821095440537990514L);
    /**
     * Reversing bit 30 gives bit 1, so flagG is 2; flagJ below reverses bits 31 and 30 to bits 0
     * and 1, giving 3. These are the prefix and suffix entries toString uses.
     */
    private static int flagG = Integer.reverse(1073741824);
    private static long saltH = Long.reverse(6126938449751684466L);
    private static long maskI = Long.reverse(6917529027641081856L);
    private static int flagJ = Integer.reverse(-1073741824);
    private static long keyK = Long.reverse(3821095440537990514L);
    /**
     * Bit 29 reversed is bit 2, so both counts are 4 and the arrays hold indices 0 to 3; any other
     * index fails in a() with ArrayIndexOutOfBoundsException.
     */
    private static int decodedCount = Integer.reverse(536870912);
    private static int encodedCount = Integer.reverse(536870912);
    /**
     * maskA is 0 and maskB is -1, so maskA & maskB is 0, the entry decryptNull asks for.
     */
    private static int maskA = Integer.reverse(0);
    private static int maskB = Integer.reverse(-1);
    private static long timeKey;
    /**
     * decodedStrings starts all null and caches plain text per index; encodedStrings receives the
     * Base64 cipher text during class initialization.
     */
    private static String[] decodedStrings = new String[decodedCount];
    private static String[] encodedStrings = new String[encodedCount];
    static {
        // Must follow the array initializers above: static initializers run in textual order, so
        // running this earlier would store into a null encodedStrings.
        initEncodedStrings();
    }

    /**
     * Null until writeTo succeeds; the constructor leaves it unset.
     */
    private String host;

    HostnamePacket() {}

    /**
     * Writes the stored host back through PacketCodec, so writeTo must have set host first.
     */
    @Override
    public void writeHeader(ByteBuf out, int protocolVersion) {
        PacketCodec.writeString(out, host);
    }

    // Decrypts the encoded string at the given index once and caches the result.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The effective key is the argument XORed with a fixed 64-bit constant and then with 6, so
        // the same argument always yields the same key.
        long keyCombined = key ^ 0x54571c783e245241L;
        keyCombined ^= 6L;
        // Only the first call for an index decrypts; later calls return the cached string and
        // ignore the key argument.
        if (HostnamePacket.decodedStrings[index] == null)
        {
            Cipher cipher;
            SecretKeyFactory skf;
            // The cipher transformation and the key factory algorithm are named by byte arrays
            // built at run time; a failed lookup becomes an unchecked RuntimeException.
            try
            {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (62 + 6), (byte) (23 + 46), (byte) (9 + 74), 47, (byte) (6 + 61), (byte) (35 + 31), (byte) (50 + 17), (byte) (46 + 1), (byte) (49 + 31), (byte) (22 + 53), (byte) (7 + 60), (byte) (45 + 38), (byte) (13 + 40), (byte) (17 + 63), 97, (byte) (38 + 62), (byte) (97 + 3), (byte) (9 + 96), (byte) (63 + 47), (byte) (42 + 61)}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (59 + 9), 69, 83}, StandardCharsets.UTF_8));
            }
            catch (Exception e)
            {
                throw new RuntimeException(DebugMessages.decode("\u014e\u015b\u015a\u011d\u015d\u0159\u0154\u015d\u0168\u0157\u0124\u0157\u0165\u016c\u0162\u015c\u016a\u0170\u012c\u04c1\u04c3\u04a9\u04bf\u04c0\u04ca\u04be\u04be", (byte) 54, 66));
            }
            // Packs keyCombined big-endian into eight bytes: shifting left by i*8 and then taking
            // the top byte yields byte i, so 0x0102030405060708L gives {1, 2, 3, 4, 5, 6, 7, 8}.
            byte[] b = new byte[8];
            b[0] = (byte) (keyCombined >>> 56);
            for (int i = 1; i < 8; ++i)
            {
                b[i] = (byte) ((keyCombined << (i * 8)) >>> 56);
            }
            // The IV is eight zero bytes; DESKeySpec takes its key from the first eight bytes of
            // b.
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(b)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted and read as UTF-8; a wrong key typically
            // surfaces as BadPaddingException.
            HostnamePacket.decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(HostnamePacket.encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return HostnamePacket.decodedStrings[index];
    }

    /**
     * Only null and empty strings are rejected, each with a message decrypted from a fixed entry.
     * Because host is assigned only after both checks pass, a rejected read leaves any earlier
     * host in place.
     */
    @Override
    public void writeTo(ByteBuf in, int protocolVersion) {
        String hostString = PacketCodec.readNullableString(in);
        if (hostString == null) {
            throw new IllegalArgumentException(decryptNull(maskA & maskB, keyD));
        }

        if (hostString.isEmpty()) {
            throw new IllegalArgumentException(decryptEmpty(indexE, keyF));
        }

        this.host = hostString;
    }

    /**
     * InetAddress.getByName parses a literal IP address directly but may perform a name lookup for
     * a host name, throwing UnknownHostException when the name cannot be resolved.
     */
    @Override
    public InetAddress toInetAddress() throws UnknownHostException {
        return InetAddress.getByName(host);
    }

    /**
     * Always throws, since a host name carries no raw address bytes; callers must go through
     * toInetAddress instead.
     */
    @Override
    public byte[] toBytes() {
        throw new UnsupportedOperationException();
    }

    public String getHost() {
        return host;
    }

    /**
     * Sets timeKey and builds a cipher the same way a() does, then fills entries 0 to 3 from
     * decoder helpers in step 0; count is 1, so the loop body runs once.
     */
    private static void initEncodedStrings() {
        try
        {
            timeKey = 5669332948290298026L;
            long keyCombined = timeKey ^ 0x54571c783e245241L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (24 + 44), (byte) (59 + 10), (byte) (4 + 79), (byte) (26 + 21), 67, (byte) (57 + 9), (byte) (24 + 43), (byte) (32 + 15), (byte) (76 + 4), (byte) (50 + 25), (byte) (41 + 26), (byte) (49 + 34), (byte) (26 + 27), 80, (byte) (2 + 95), (byte) (71 + 29), (byte) (97 + 3), (byte) (83 + 22), (byte) (79 + 31), (byte) (16 + 87)}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (69 + 14)}, StandardCharsets.UTF_8));
            byte[] b = new byte[8];
            b[0] = (byte) (keyCombined >>> 56);
            for (int i = 1; i < 8; ++i)
            {
                b[i] = (byte) ((keyCombined << (i * 8)) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(b)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; step++)
            {
                switch (step)
                {
                    case 0:
                        encodedStrings[0] = TextDecoder.reveal("\u0585\u056a\u0558\u0580\u055e\u056d\u0580\u055d\u055b\u055b\u0581\u056f\u0580\u05a3\u0569\u057f\u05a7\u056d\u0577\u0568\u0585\u0567\u056a\u05a1\u0593\u058c\u0593\u05aa\u05a4\u0598\u05b4\u0594\u05a8\u05bc\u057e\u058c\u05b6\u0592\u05bc\u057b\u05b5\u05c6\u058e\u058b", (byte) 103, 69);
                        encodedStrings[1] = StringScrambler.decrypt("\u01af\u0194\u0182\u01aa\u0188\u0197\u01aa\u0187\u0185\u0185\u01ab\u0199\u01aa\u01cd\u0193\u01a9\u01d1\u0197\u01a1\u0192\u01af\u0195\u01c8\u0199\u019c\u0191\u01ca\u01bd\u01bd\u01b7\u01ce\u01a4\u01ce\u01e4\u01d2\u01d5\u01bf\u01b7\u01d8\u01c5\u01b7\u01e1\u01da\u01b5", (byte) 103, 65);
                        encodedStrings[2] = TextCipher.unscramble("\u052f\u0544\u0555\u0565\u0555\u0560\u0555\u0542\u052b\u0527\u054c\u0525\u0542\u055e\u052d\u052d\u056a\u0574\u0573\u0534\u0530\u0540\u053d\u053e", (byte) 103, 68);
                        encodedStrings[3] = Cipher8.reveal("\u056b\u057d\u0578\u057f\u0576\u0561\u055a\u058e\u059a\u0583\u057e\u056b", (byte) 103, 69);
                        break;
                    case 1:
                        encodedStrings[0] = StringMasker.decrypt("\u01af\u0194\u0182\u01aa\u0188\u0197\u01aa\u0187\u0185\u0185\u01ab\u0199\u01aa\u01cd\u0193\u01a9\u01d1\u0197\u01a1\u0192\u01af\u0191\u0194\u01cb\u01bd\u01b6\u01bd\u01d4\u01ce\u01c2\u01de\u01be\u01c1\u01c1\u01b3\u01c1\u01db\u01bf\u01e3\u01ad\u01a4\u01e9\u01b8\u01b5", (byte) 103, 65);
                        encodedStrings[1] = DebugMessages.unmask("\u054c\u0531\u051f\u0547\u0525\u0534\u0547\u0524\u0522\u0522\u0548\u0536\u0547\u056a\u0530\u0546\u056e\u0534\u053e\u052f\u054c\u0532\u0565\u0536\u0539\u052e\u0567\u055a\u055a\u0554\u056b\u0541\u054c\u056e\u0572\u0540\u0585\u0546\u0556\u0544\u057a\u054a\u0565\u0552", (byte) 103, 67);
                        encodedStrings[2] = Cipher8.unmask("\u052f\u0544\u0555\u0565\u0555\u0560\u0555\u0542\u052b\u0527\u054b\u055f\u0540\u056f\u0563\u0528\u052b\u0560\u0565\u0565\u054f\u0577\u0566\u0533\u054d\u056c\u0534\u0547\u056d\u0556\u055d\u0538", (byte) 103, 67);
                        encodedStrings[3] = TextUnmasker.unmask("\u051d\u0560\u053f\u053d\u0533\u0537\u0532\u053e\u053e\u0548\u0563\u0532", (byte) 103, 67);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderE.deobfuscate("\u0559\u0593\u055b\u0594\u058a\u055b\u0554\u0581\u0590\u0590\u0586\u0574\u0593\u0598\u059f\u059f\u0582\u0564\u059e\u0584\u0589\u0579\u0576\u0577", (byte) 103, 70);
                        break;
                    case 4:
                        encodedStrings[0] = LiteralDecoder.unscramble("\u054c\u0556\u0543\u0556\u0525\u0523\u053c\u0525\u0544\u0566\u0535\u0532", (byte) 103, 68);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Throwable undeclared$)
        {
            // rethrow lets any Throwable, checked or not, leave unchanged, so a failure here makes
            // class initialization fail.
            throw rethrow(undeclared$);
        }
    }

    /**
     * Concatenates entry 2 (flagG), the host and entry 3 (flagJ). If writeTo never ran, host is
     * null and concatenation renders it as "null".
     */
    @Override
    public String toString() {
        long v1 = saltH ^ maskI;
        return decryptPrefix(flagG, v1) + getHost() + decryptSuffix(flagJ, keyK);
    }

    // Bootstrap for the string call sites; links them to the cached decryption method.
    private static Object c(MethodHandles.Lookup caller, String marker, MethodType callSite) {
        // Finds a static method of this class by a name built from bytes and a descriptor decoded
        // by Cipher8, then adapts it to the requested call-site type with asType; marker appears
        // only in the failure message.
        try {
            return new MutableCallSite(caller.findStatic(HostnamePacket.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(Cipher8.decode("\u00e5\u0107\u0109\u00e9\u010d\u012c\u0124\u013a\u0126\u00f5\u0133\u0129\u0137\u0131\u00fa\u011f\u0141\u0140\u0138\u013e\u0138\u010d", (byte) 0x1F, 66), HostnamePacket.class.getClassLoader()))
                    .asType(callSite));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderE.decode("\u0120\u012d\u012c\u00ef\u012f\u012b\u0126\u012f\u013a\u0129\u00f6\u0129\u0137\u013e\u0134\u012e\u013c\u0142\u00fe\u0493\u0495\u047b\u0491\u0492\u049c\u0490\u0490\u0112", (byte) 0x1F, 66) + marker + Cipher10.unmask("\u044c", (byte) 0x1F, 67) + callSite.toString(), e);
        }
    }

    /**
     * Throws its argument unchanged: the cast to T is erased, so checked exceptions pass without
     * being declared. The RuntimeException return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Holds a lazily linked value or the linkage error raised while linking it.
    private static final class LinkageCell {
        /**
         * Slots: 0 decryptNull, 1 the bootstrap handle, 2 decryptEmpty, 3 decryptPrefix, 4
         * decryptSuffix.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first cell stored in a slot, and a losing thread gets the
         * winner's cell back. Every caller therefore sees the same value or the same error, and a
         * cached error is never retried.
         */
        static LinkageCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, marker, type) and requires a CallSite whose target type
         * equals args[2] exactly. Errors pass through unchanged; other failures are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            Object made;
            try {
                made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
            return made;
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first, invokes it, and
         * passes the result through an identity handle for the class in args[2], which casts it; a
         * mismatch becomes BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object op = MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                return op;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException become their Error counterparts, anything
         * else becomes IncompatibleClassChangeError, and the underlying cause is kept.
         */
        static LinkageError failure(ReflectiveOperationException source) {
            if (source.getCause() instanceof LinkageError) {
                return (LinkageError) source.getCause();
            }
            LinkageError converted = new IncompatibleClassChangeError(source.getMessage());
            if (source instanceof IllegalAccessException) {
                converted = new IllegalAccessError(source.getMessage());
            }
            if (source instanceof NoSuchMethodException) {
                converted = new NoSuchMethodError(source.getMessage());
            }
            if (source instanceof NoSuchFieldException) {
                converted = new NoSuchFieldError(source.getMessage());
            }
            converted.initCause(source.getCause() == null ? source : source.getCause());
            return converted;
        }

        /**
         * Same unchecked rethrow as rethrow above, used after invoking a linked target.
         */
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }

    /**
     * Links slot 0 on first use, then calls the target with (index, key); writeTo passes index 0
     * and keyD. A link failure stays cached in the slot and is rethrown on later calls.
     */
    private static String decryptNull(int index, long key) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(),
                        MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError linkage) {
                cell = LinkageCell.keep(0, null, linkage);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long)String, which site()
            // checked against decryptType().
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw LinkageCell.pass(error);
        }
    }

    /**
     * Looks up c with the (Lookup, String, MethodType)Object signature once and caches it in slot
     * 1; reflective failures are converted by failure() and cached, so later calls throw the same
     * error.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                MethodHandle found = MethodHandles.lookup().findStatic(HostnamePacket.class, "c", bootstrapType());
                cell = LinkageCell.keep(1, found, null);
            } catch (ReflectiveOperationException reflective) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(reflective));
            } catch (LinkageError linkage) {
                cell = LinkageCell.keep(1, null, linkage);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Same scheme as decryptNull, on slot 2 with a different marker; writeTo passes indexE, which
     * is 1.
     */
    private static String decryptEmpty(int index, long key) {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(),
                        MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError linkage) {
                cell = LinkageCell.keep(2, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw LinkageCell.pass(error);
        }
    }

    /**
     * Slot 3; toString passes flagG, which is 2, with saltH ^ maskI as the key.
     */
    private static String decryptPrefix(int index, long key) {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(),
                        MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError linkage) {
                cell = LinkageCell.keep(3, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw LinkageCell.pass(error);
        }
    }

    /**
     * Slot 4; toString passes flagJ, which is 3, with keyK.
     */
    private static String decryptSuffix(int index, long key) {
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(),
                        MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError linkage) {
                cell = LinkageCell.keep(4, null, linkage);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw LinkageCell.pass(error);
        }
    }
}
