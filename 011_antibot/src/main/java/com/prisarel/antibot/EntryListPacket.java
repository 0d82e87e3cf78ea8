/*
 * Reads and writes a packet holding a list of AntibotStrings entries (an address plus a text that
 * depends on the protocol version) to and from a Netty ByteBuf. The error message for an oversized
 * list is kept as encrypted text in encodedStrings, which the static initializer fills before
 * anything can decrypt it. write reaches that text through decryptLinkA and decryptLinkB. Each of
 * those builds a CallSite once through bootstrapHandle and the bootstrap c, then calls a, which
 * decrypts and caches the text. Linkage cells hold each link result, or its LinkageError, so that
 * every thread reuses the first result.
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

/**
 * Implements Packet so callers can use read and write in the same way, keeping the decoded entries
 * in one instance field.
 */
public class EntryListPacket implements Packet {

    private static int startIndex;
    private static int decodedCacheSize;
    private static int firstFilter;
    private static int writeStart;
    private static int writeStringFrom;
    private static String[] encodedStrings;
    private static long cipherKeySeed;
    private static String[] decodedStrings;
    private static long errorPrefixKeyLo;
    private static int errorPrefixId;
    private static long errorPrefixKeyHi;
    private static int errorMidId;
    private static long errorMidKeyHi;
    private static long errorMidKeyLo;
    private static int errorMidValue;
    /**
     * Evaluates to 2, since 32768 >>> 14 is 2 and 32768 << 18 overflows to 0; it sizes
     * encodedStrings for indices 0 and 1.
     */
    private static int encodedCacheSize;
    /**
     * Evaluates to 65535: -536862721 is 0xE0001FFF, >>> 29 gives 7 and << 3 gives 0xFFF8, so the
     * OR is 0xFFFF, the largest count the unsigned short written by write can carry.
     */
    private static int maxEntryCount;

    static {
        // Integer.reverse(0) is 0, so read's loop starts at the first entry and step in
        // initEncodedStrings becomes 1.
        startIndex = Integer.reverse(0);
        // Evaluates to 3 (768 >>> 8), because 768 << 24 overflows to 0; read compares the protocol
        // version against it.
        firstFilter = -1 & (768 >>> 8 | 768 << -8);
        maxEntryCount = -1 & (-536862721 >>> 157 | -536862721 << -157);
        errorPrefixId = -1 & Integer.reverse(0);
        errorPrefixKeyHi = Long.reverse(8699648305407619879L);
        errorPrefixKeyLo = -1L & Long.reverse(-2017612633061982208L);
        errorMidId = Integer.reverse(Integer.MIN_VALUE);
        errorMidKeyHi = Long.reverse(8699648305407619879L);
        errorMidKeyLo = Long.reverse(-2017612633061982208L);
        // Evaluates to 65534: 33553408 >>> 9 is 0xFFFE and the left shift by 23 overflows to 0; it
        // is appended to the error text in write.
        errorMidValue = 33553408 >>> 233 | 33553408 << -233;
        writeStart = -1 & 0 >>> 237 | 0 << -237;
        // Also evaluates to 3 (100663296 >>> 25), so write emits the text under the same version
        // rule that read uses to expect it.
        writeStringFrom = -1 & 100663296 >>> 89 | 100663296 << -89;
        // Integer.reverse moves bit 30 to bit 1, giving 2, matching the size of encodedStrings so
        // indices line up one to one.
        decodedCacheSize = Integer.reverse(1073741824);
        encodedCacheSize = -1 & 32768 >>> 78 | 32768 << -78;
        encodedStrings = new String[encodedCacheSize];
        decodedStrings = new String[decodedCacheSize];
        initEncodedStrings();
    }

    /**
     * Decrypts the stored text with a DES key taken from cipherKeySeed and fills encodedStrings;
     * any failure is rethrown unchanged through rethrow, which fails class initialization.
     */
    private static void initEncodedStrings() {
        try {
            cipherKeySeed = -1959517456666272482L;
            long key = cipherKeySeed ^ 0x59888e8ac22a813eL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (51 + 17), (byte) (67 + 2), 83,
                    (byte) (35 + 12), (byte) (6 + 61), (byte) (29 + 37), (byte) (14 + 53), 47, (byte) (26 + 54),
                    (byte) (35 + 40), (byte) (49 + 18), (byte) (8 + 75), (byte) (46 + 7), (byte) (28 + 52),
                    (byte) (82 + 15), (byte) (84 + 16), (byte) (24 + 76), (byte) (79 + 26), (byte) (50 + 60),
                    (byte) (41 + 62)}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(
                    new byte[]{68, 69, (byte) (71 + 12)}, StandardCharsets.UTF_8));
            // Splits the 64-bit key into 8 big-endian bytes: index 0 takes bits 63..56, and index
            // i shifts the key left by 8*i first, so it takes the next byte down.
            byte[] byteKey = new byte[8];
            byteKey[0] = (byte)(key >>> 56 << 56 >>> 56);
            for (int i = 1; i < 8; ++i) {
                byteKey[i] = (byte)(key << i * 8 >>> 56 << 56 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is 8 zero bytes, matching the 8-byte block
            // the DES key spec implies.
            cipher.init(2, factory.generateSecret(new DESKeySpec(byteKey)), new IvParameterSpec(new byte[8]));
            // startIndex is 0, so step is 1 and the loop visits only case 0, which fills index 0
            // with the message prefix and index 1 with its middle part.
            int i = 0, step = startIndex ^ 1;
            while (i < step) {
                switch (i) {
                    case 0: {
                        encodedStrings[0] = PrefixText.decode("\u04fe\u04e5\u04fc\u04df\u04f4\u04c3\u04ed\u04f8\u0502\u04c6\u04ec\u0510\u04de\u04e8\u04ce\u04f2\u050b\u0517\u0500\u0510\u04fa\u0504\u0506\u04d5\u04ef\u04ee\u04fe\u0520\u04f4\u0501\u04da\u04f5\u04dc\u04e0\u04fd\u04fc\u04f9\u052b\u050a\u04fe\u0518\u04f9\u0510\u04f5",
                                (byte) 72, 68);
                        encodedStrings[1] = MiddleText.decode("\u0533\u0551\u057a\u053a\u053b\u0560\u0580\u0556\u0556\u0587\u0557\u054c",
                                (byte) 72, 69);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = AltPrefixText.decode("\u04fe\u04e5\u04fc\u04df\u04f4\u04c3\u04ed\u04f8\u0502\u04c6\u04ec\u0510\u04de\u04e8\u04ce\u04f2\u050b\u0517\u0500\u0510\u04fa\u0504\u0506\u04d5\u04ef\u04ee\u04fe\u0520\u04f4\u0501\u04da\u04f5\u0526\u04f7\u0503\u04e5\u050b\u0502\u04e9\u04ff\u0519\u052c\u04fc\u04f5",
                                (byte) 72, 68);
                        encodedStrings[1] = AltMiddleText.decode("\u0141\u015f\u0157\u0185\u015e\u0144\u0184\u018e\u0190\u0150\u017c\u0157",
                                (byte) 72, 66);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = SpareText.decode("\u04f5\u04c6\u0508\u04dd\u0504\u04e1\u04cb\u04da\u04fb\u04ee\u04e8\u04d5",
                                (byte) 72, 68);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = ReserveText.decode("\u0159\u0179\u0188\u0186\u0159\u0158\u016d\u0158\u018b\u018b\u0152\u0166\u0146\u0182\u0167\u018c\u016a\u0167\u015a\u0154\u018f\u019b\u0162\u0163",
                                (byte) 72, 66);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                ++i;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Casting to the type variable lets a checked Throwable escape without a throws clause. The
     * declared RuntimeException return lets callers write throw rethrow(e) so the compiler sees
     * the branch end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        throw (T) ex;
    }

    // Decrypts and caches an encoded string; looked up by the name "a" from the call-site bootstrap.
    private static String a(int stringIndex, long key) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's key with fixed constants, so the same key passed in always yields the
        // same 8-byte DES key below.
        key ^= 0x27L ^ 0x59888e8ac22a813eL;
        // Decrypts at most once per index under normal use; later calls return the cached text,
        // and a failed decrypt leaves the slot null so a retry decrypts again.
        if (decodedStrings[stringIndex] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (11 + 57), (byte) (11 + 58), 83,
                        (byte) (45 + 2), (byte) (47 + 20), (byte) (10 + 56), (byte) (48 + 19), (byte) (36 + 11),
                        (byte) (19 + 61), (byte) (47 + 28), (byte) (52 + 15), (byte) (26 + 57), (byte) (51 + 2),
                        (byte) (72 + 8), (byte) (41 + 56), (byte) (87 + 13), (byte) (17 + 83), (byte) (38 + 67), 110,
                        (byte) (18 + 85)}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(
                        new byte[]{(byte) (50 + 18), 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(CipherErrorText.decode("\u0188\u0195\u0194\u0157\u0197\u0193\u018e\u0197\u01a2\u0191\u015e\u0191\u019f\u01a6\u019c\u0196\u01a4\u01aa\u0166\u04fa\u04f3\u04e0\u04f0\u04fa\u04f1\u04d9\u0502\u0500\u0504\u04f3\u0507\u04f6\u050c",
                        (byte) 83, 65));
            }
            byte[] byteKey = new byte[8];
            byteKey[0] = (byte)(key >>> 56 << 56 >>> 56);
            for (int i = 1; i < 8; ++i) {
                byteKey[i] = (byte)(key << i * 8 >>> 56 << 56 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(byteKey)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64, so it is decoded to ciphertext before doFinal, and the
            // plaintext bytes are read back as UTF-8.
            decodedStrings[stringIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[stringIndex])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[stringIndex];
    }

    // Bootstrap for the string call sites; looked up by the name "c" in bootstrapHandle.
    private static Object c(MethodHandles.Lookup lookup, String decoy, MethodType type) {
        try {
            // A MutableCallSite whose target is the static decrypt method a, adapted by asType to
            // the type the caller asked for; decoy appears only in the failure message.
            return new MutableCallSite(
                    lookup.findStatic(EntryListPacket.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(DescriptorText.decode("\u010b\u012d\u012f\u010f\u0133\u0152\u014a\u0160\u014c\u011b\u0159\u014f\u015d\u0157\u0120\u0145\u0167\u0166\u015e\u0164\u015e\u0133",
                                    (byte) 50, 66), EntryListPacket.class.getClassLoader())
                    ).asType(type)
            );
        } catch (Exception ex) {
            throw new RuntimeException(LinkErrorText.decode("\u04ae\u04bb\u04ba\u047d\u04bd\u04b9\u04b4\u04bd\u04c8\u04b7\u0484\u04b7\u04c5\u04cc\u04c2\u04bc\u04ca\u04d0\u048c\u0820\u0819\u0806\u0816\u0820\u0817\u07ff\u0828\u0826\u082a\u0819\u082d\u081c\u0832\u04a6",
                    (byte) 50, 67) + decoy + SeparatorText.decode("\u011d", (byte) 50, 65)
                    + type.toString(), ex);
        }
    }

    /**
     * Null until read runs or the array constructor supplies it; the array is kept as given, not
     * copied.
     */
    private AntibotStrings[] entries;

    /**
     * Evaluates to 1 (Integer.reverse of the sign bit), so it is appended as a final digit after
     * errorMidValue.
     */
    private static int errorTailValue;

    static {
        errorTailValue = Integer.reverse(Integer.MIN_VALUE);
    }

    public EntryListPacket() {
    }

    public EntryListPacket(AntibotStrings[] entries) {
        this.entries = entries;
    }

    @Override
    public void read(ByteBuf byteBuf, int protocolVersion) {
        // readUnsignedShort caps the count at 65535, so the array allocation stays bounded; a
        // count of 0 gives an empty array.
        int entryCount = byteBuf.readUnsignedShort();
        this.entries = new AntibotStrings[entryCount];
        for (int i = startIndex; i < entryCount; ++i) {
            NetworkAddress addr = NetworkAddress.readFrom(byteBuf, protocolVersion);
            // Below version 3 no string is present on the wire, and the entry's text stays null.
            String text = (protocolVersion >= firstFilter) ? PacketIO.readString(byteBuf) : null;
            this.entries[i] = new AntibotStrings(addr, text);
        }
    }

    @Override
    public void write(ByteBuf byteBuf, int protocolVersion) {
        // Checked before anything is written, so an oversized list leaves the buffer untouched
        // instead of writing a truncated count.
        if (this.entries.length > maxEntryCount) {
            // Indices 0 and 1 (errorPrefixId and errorMidId) fetch the two decrypted message
            // parts; both use the same key, because the Hi and Lo constants match.
            throw new IllegalArgumentException(decryptLinkA(errorPrefixId, errorPrefixKeyHi ^ errorPrefixKeyLo)
                    + this.entries.length + decryptLinkB(errorMidId, errorMidKeyHi ^ errorMidKeyLo)
                    + errorMidValue + errorTailValue);
        }
        // writeShort keeps the low 16 bits, which is why the length limit above is 65535.
        byteBuf.writeShort(this.entries.length);
        AntibotStrings[] array = this.entries;
        int length = array.length;
        int j = writeStart;
        while (j < length) {
            AntibotStrings e = array[j];
            e.owner.writeHeader(byteBuf, protocolVersion);
            // Must use the same version threshold as read, or a reader would misparse every entry
            // after the first.
            if (protocolVersion >= writeStringFrom) {
                PacketIO.writeString(byteBuf, e.text);
            }
            ++j;
        }
    }

    public AntibotStrings[] getEntries() {
        return this.entries;
    }

    private static String decryptLinkA(int id, long keySeed) {
        // The byte expression reduces to 4 & 38 & 144, which is 0, so this link lives in cell 0.
        Linkage site = Linkage.cells.get((byte)4 & (byte)38 & (byte)36 << 2);
        if (site == null) {
            try {
                // The index works out to 68 & (73 << 31); 73 is odd, so the shift gives only the
                // sign bit, and the AND leaves 0, the same cell read above.
                site = Linkage.keep(
                        (byte)22 - (byte)36 + (byte)82 & (byte)73 + (byte)0 << -1,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                                "\u3e80", MethodType.methodType(String.class, int.class, long.class)),
                        null
                );
            } catch (LinkageError ex) {
                // 95 & (26 << 31) is 0 because 26 is even, so a link failure is stored in cell 0
                // and rethrown on every later call.
                site = Linkage.keep(
                        (byte)17 - (byte)44 + (byte)122 & (byte)26 + (byte)0 << -1,
                        null, ex
                );
            }
        }
        try {
            // invokeExact needs the exact (int, long) String type, which Linkage.site has already
            // checked against the call site's target.
            return (String) ((CallSite) site.get()).getTarget().invokeExact(id, keySeed);
        } catch (Throwable ex) {
            throw Linkage.pass(ex);
        }
    }

    /**
     * Resolves the bootstrap method c once and keeps it in cell 1; cells 0 and 2 both depend on it
     * to build their call sites.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage site = Linkage.cells.get(1);
        if (site == null) {
            try {
                site = Linkage.keep(
                        1,
                        MethodHandles.lookup().findStatic(EntryListPacket.class, "c",
                                MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class)),
                        null
                );
            } catch (ReflectiveOperationException ex) {
                // Converts the reflective failure into the matching LinkageError, so a missing or
                // inaccessible c is reported the same way each time.
                site = Linkage.keep(
                        1,
                        null, Linkage.failure(ex)
                );
            } catch (LinkageError ex) {
                site = Linkage.keep(
                        1,
                        null, ex
                );
            }
        }
        return (MethodHandle) site.get();
    }

    private static String decryptLinkB(int id, long keySeed) {
        // Works like decryptLinkA, but keeps its own call site in cell 2, so both message parts
        // link on their own.
        Linkage site = Linkage.cells.get(2);
        if (site == null) {
            try {
                site = Linkage.keep(
                        2,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                                "\u3e83", MethodType.methodType(String.class, int.class, long.class)),
                        null
                );
            } catch (LinkageError ex) {
                site = Linkage.keep(
                        2,
                        null, ex
                );
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(id, keySeed);
        } catch (Throwable ex) {
            throw Linkage.pass(ex);
        }
    }

    /**
     * Holds one link outcome, either a value or the error that stopped linking, for one slot of
     * cells.
     */
    private static final class Linkage {
        /**
         * Three slots: 0 and 2 hold the string call sites and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet lets only the first result into a slot; a thread that loses the race
            // gets the winner's Linkage from the get that follows.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the stored error on each call, so a failed link keeps failing the same way
         * instead of retrying.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires at least two parameters with a Lookup first, the shape a bootstrap
                // method takes, before invoking it.
                if (bootstrap.type().parameterCount() < 1 + 1 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for the class in args[2] casts the bootstrap result to that
                // type, so a wrong type fails here and is wrapped as BootstrapMethodError.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType; a site whose target type differs is
                // rejected, so invokeExact by callers cannot hit a type mismatch.
                if (!((CallSite) site).getTarget().type().equals(args[3 - 1])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception onto the matching linkage error; a LinkageError already
         * present as its cause is returned unchanged.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            // IncompatibleClassChangeError is the fallback; the three checks below test disjoint
            // exception types, so at most one replaces it.
            LinkageError e = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                e = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(ex.getMessage());
            }

            // The cause becomes the underlying cause when there is one, otherwise the reflective
            // exception itself, so the stack trace reaches the original failure.
            e.initCause(ex.getCause() == null ? ex : ex.getCause());
            return e;
        }

        /**
         * Same unchecked rethrow as rethrow, so a Throwable from invokeExact propagates unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
