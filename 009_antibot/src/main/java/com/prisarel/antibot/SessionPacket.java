/*
 * Serializes a session packet whose field layout depends on the protocol version, writing each
 * field only inside the version range that carries it. A convenience constructor fills most fields
 * from static values set in the static initializer and from a CaptchaConfig's per-version
 * payloads, and the full constructor just stores them. Several strings come from decryptSiteA,
 * decryptSiteB or decryptSiteC; each links a call site once through bootstrapMethod to the static
 * method a and caches that link, or its LinkageError, in its own LinkageCache cell. The method a
 * decrypts entries of stringTable and keeps the results in decryptedStrings, so the static
 * initializer must allocate both arrays and run initStringTable before any of this runs.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.cipher.Compound;
import io.netty.buffer.ByteBuf;

import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class SessionPacket implements SessionHandler {
    /**
     * Static values assigned once in the static initializer and read by the convenience
     * constructor, buildStrings and write; the int fields compared with zero elsewhere act as
     * booleans.
     */
    private static int seedA;
    private static int keyIndexC;
    private static int stringCount;
    private static int stringIndex;
    private static int maskF;
    private static int maskG;
    private static long seedH;
    private static int seedI;
    private static int indexJ;
    private static int maskK;
    private static int maskL;
    private static long seedM;
    private static int seedN;
    private static int flagValueO;
    private static int flagValueP;
    private static int flagValueQ;
    private static int flagValueR;
    private static int flagValueS;
    private static int flagValueT;
    private static int countU;
    private static int countV;
    private static int flagValueW;
    private static int offsetX;
    private static long seedY;
    private static long seedZ;
    /**
     * decryptedSize sets the length of decryptedStrings and decryptedCount the length of
     * stringTable; method a uses one index for both arrays, so that index must be valid in each.
     */
    private static int decryptedSize;
    private static int decryptedCount;
    private static String[] decryptedStrings;
    private static String[] stringTable;
    private static long cipherSeed;
    private static int seedB;
    /**
     * All instance fields are final and set only by the full constructor; write reads them, so one
     * instance can be written for any number of versions.
     */
    private final int versionN;
    private final boolean flagM;
    private final int sizeO;
    private final int sizeP;
    private final Set<String> addresses;
    private final String hostname;
    private final int code;
    private final long timestamp;
    private final int sizeQ;
    private final int sizeR;
    private final String name;
    private final int sizeS;
    private final boolean flagN;
    private final boolean flagO;
    private final boolean flagP;
    private final boolean flagQ;
    private final boolean flagR;
    private final Compound indexData;
    private final Compound altIndexData;
    private final Compound captchaData;
    private final Compound tabData;
    private final Compound rowData;
    private final Compound columnData;
    private final Compound pathData;
    private final Compound qualityData;
    private final Compound sizeData;

    /**
     * Takes the hostname from the config's label and the code from its slot, and fixes the
     * timestamp at 0; the name comes from decryptSiteC and the nine Compound payloads from config
     * builds for specific ProtocolVersion values. Reading the static fields here is sound because
     * the static initializer finishes before any constructor runs.
     */
    public SessionPacket(int version, CaptchaConfig config) {
        this(version, seedA != 0, seedB, keyIndexC, SetFactory.of(buildStrings()), config.getLabel(), config.getSlot(), 0L, seedI, indexJ,
                decryptSiteC(maskK & maskL, seedM), seedN, flagValueO != 0, flagValueP != 0, flagValueQ != 0, flagValueR != 0,
                flagValueS != 0, config.buildAlternate(ProtocolVersion.EXTENDED_IDS), config.buildAlternate(ProtocolVersion.ROW_CAPTCHA),
                config.buildPayload(ProtocolVersion.DEFAULT_CAPTCHA), config.buildPayload(ProtocolVersion.EXTENDED_IDS), config.buildPayload(ProtocolVersion.ROW_CAPTCHA),
                config.buildPayload(ProtocolVersion.COLUMN_CAPTCHA), config.buildPayload(ProtocolVersion.PATH_CAPTCHA), config.buildPayload(ProtocolVersion.QUALITY_CAPTCHA),
                config.buildPayload(ProtocolVersion.SIZE_CAPTCHA));
    }

    /**
     * Creates an array of stringCount slots and fills only the slot at stringIndex, with the
     * string from decryptSiteB; every other slot stays null before the array reaches
     * SetFactory.of.
     */
    private static String[] buildStrings() {
        String[] ss = new String[stringCount];
        ss[stringIndex] = decryptSiteB(maskF & maskG, seedH);
        return ss;
    }

    static {
        // Each value is computed from a constant with bit reversals, shifts or rotations; the two
        // arrays are allocated before initStringTable, which writes into stringTable.
        seedA = Integer.reverse(0);
        // Java masks an int shift distance to its low five bits, and ~n + 1 equals -n, so x >>> n
        // | x << ~n + 1 is a right rotation of x by n & 31; the & ~0 used elsewhere keeps every
        // bit.
        seedB = 0 >>> 194 | 0 << ~194 + 1;
        keyIndexC = Integer.reverse(0);
        stringCount = (32768 >>> 239 | 32768 << ~239 + 1) & ~0;
        stringIndex = (0 >>> 243 | 0 << ~243 + 1) & ~0;
        maskF = Integer.reverse(0);
        maskG = Integer.reverse(-1);
        seedH = Long.reverse(3879857707808811622L);
        seedI = Integer.reverse(0);
        indexJ = 0 >>> 13 | 0 << ~13 + 1;
        maskK = (4096 >>> 12 | 4096 << ~12 + 1) & ~0;
        maskL = Integer.reverse(-1);
        seedM = Long.reverse(3879857707808811622L);
        seedN = Integer.reverse(0);
        flagValueO = 2048 >>> 235 | 2048 << -235;
        flagValueP = (8 >>> 35 | 8 << ~35 + 1) & ~0;
        flagValueQ = Integer.reverse(0);
        flagValueR = Integer.reverse(0);
        flagValueS = (131072 >>> 49 | 131072 << -49) & ~0;
        flagValueT = Integer.reverse(0);
        countU = 0 >>> 41 | 0 << ~41 + 1;
        countV = (0 >>> 207 | 0 << -207) & ~0;
        flagValueW = Integer.reverse(0);
        offsetX = (8 >>> 34 | 8 << ~34 + 1) & ~0;
        seedY = Long.reverse(-5487629517121820058L);
        seedZ = Long.reverse(-8791026472627208192L);
        // Both array lengths computed here must be non-negative, or the allocations below throw
        // NegativeArraySizeException and class initialization fails.
        decryptedSize = -2147483647 >>> 223 | -2147483647 << ~223 + 1;
        decryptedCount = Integer.reverse(-1073741824);
        decryptedStrings = new String[decryptedSize];
        stringTable = new String[decryptedCount];
        // Must come last, because it stores into stringTable, which exists only after the line
        // above.
        initStringTable();
    }

    // Fills the encrypted string table that the decrypt method reads from.
    private static void initStringTable() {
        try {
            cipherSeed = 7374222894083087309L;
            // The DES key is cipherSeed XORed with a fixed mask; method a derives its keys with
            // the same mask.
            long key = cipherSeed ^ 0x6ebfd8be4400d7a3L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Key bytes are laid out big-endian: byte 0 is the top eight bits, and for each later
            // pos the shift left by pos * 8 followed by an unsigned shift right by 56 isolates
            // byte pos; for key 0x0102030405060708, pos 1 yields 0x02.
            keyBytes[0] = (byte) (key >>> 56);
            for (int pos = 1; pos < 8; pos++) {
                keyBytes[pos] = (byte) (key << pos * 8 >>> 56);
            }
            // The eight-byte zero IV matches the DES block size.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        // Step 0 fills the first three stringTable slots from the decode helpers.
                        stringTable[0] = Cipher15.decodeB("", (byte) 81, 69);
                        stringTable[1] = Cipher12.decodeA("", (byte) 81, 68);
                        stringTable[2] = Cipher12.decodeB("", (byte) 81, 69);
                        break;
                    case 1:
                        stringTable[0] = Cipher5.decodeA("", (byte) 81, 68);
                        stringTable[1] = Cipher2.decodeC("", (byte) 81, 70);
                        stringTable[2] = Cipher8.decodeC("", (byte) 81, 70);
                        break;
                    case 2:
                        stringTable[0] = Cipher20.decodeA("", (byte) 81, 68);
                        break;
                    case 4:
                        stringTable[0] = Cipher20.decodeC("", (byte) 81, 70);
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Any throwable, checked or not, leaves unchanged through rethrow; escaping the static
            // initializer, it aborts initialization of SessionPacket, and later uses of the class
            // fail.
            throw rethrow(throwable);
        }
    }

    /**
     * Stores each argument as given, with no null checks, so the caller's Set and Compound objects
     * are shared with this packet.
     */
    public SessionPacket(int version, boolean flagM, int sizeO, int sizeP, Set<String> addresses, String hostname, int code, long timestamp, int sizeQ, int sizeR,
                         String name, int sizeS, boolean flagN, boolean flagO, boolean flagP, boolean flagQ, boolean flagR, Compound indexData,
                         Compound altIndexData, Compound captchaData, Compound tabData, Compound rowData, Compound columnData, Compound pathData,
                         Compound qualityData, Compound sizeData) {
        this.versionN = version;
        this.flagM = flagM;
        this.sizeO = sizeO;
        this.sizeP = sizeP;
        this.addresses = addresses;
        this.hostname = hostname;
        this.code = code;
        this.timestamp = timestamp;
        this.sizeQ = sizeQ;
        this.sizeR = sizeR;
        this.name = name;
        this.sizeS = sizeS;
        this.flagN = flagN;
        this.flagO = flagO;
        this.flagP = flagP;
        this.flagQ = flagQ;
        this.flagR = flagR;
        this.indexData = indexData;
        this.altIndexData = altIndexData;
        this.captchaData = captchaData;
        this.tabData = tabData;
        this.rowData = rowData;
        this.columnData = columnData;
        this.pathData = pathData;
        this.qualityData = qualityData;
        this.sizeData = sizeData;
    }

    /**
     * Returns the same packet type for every instance, whatever its field values.
     */
    @Override
    public PacketType2 openSession() {
        return PacketType2.SESSION;
    }

    @Override
    public void write(ByteBuf buf, ProtocolVersion version) {
        buf.writeInt(this.versionN);
        if (version.isAtLeast(ProtocolVersion.EXTENDED_IDS)) {
            buf.writeBoolean(this.flagM);
        }
        // Before CAPTCHA_EXTENSION sizeO goes here; later versions write it at the end of the
        // extension block. writeByte keeps only the low eight bits, so 300 goes out as 44.
        if (version.isBefore(ProtocolVersion.CAPTCHA_EXTENSION)) {
            buf.writeByte(this.sizeO);
        }

        // From NAMED_SESSION on, the address list and captcha data go here; earlier versions write
        // the code instead.
        if (version.isAtLeast(ProtocolVersion.NAMED_SESSION)) {
            if (version.isBefore(ProtocolVersion.CAPTCHA_EXTENSION)) {
                buf.writeByte(this.sizeP);
            }
            // Writes the count as a VarInt and then each address in the set's iteration order; an
            // empty set writes only the count 0.
            PacketWriter.writeVarInt(buf, this.addresses.size());
            for (String address : this.addresses) {
                PacketWriter.writeString(buf, address);
            }

            if (version.isBefore(ProtocolVersion.CAPTCHA_EXTENSION)) {
                // Tests run from the newest range downward and the first match wins: a version at
                // least QUALITY_CAPTCHA but before SIZE_CAPTCHA gets qualityData. COLUMN_CAPTCHA
                // and ROW_CAPTCHA match only by equality, another version at least EXTENDED_IDS
                // gets tabData, and the rest get captchaData.
                if (version.isAtLeast(ProtocolVersion.SIZE_CAPTCHA)) {
                    writeCaptcha(buf, sizeData);
                }
                else if (version.isAtLeast(ProtocolVersion.QUALITY_CAPTCHA)) {
                    writeCaptcha(buf, qualityData);
                }
                else if (version.isAtLeast(ProtocolVersion.PATH_CAPTCHA)) {
                    writeCaptcha(buf, pathData);
                }
                else if (version == ProtocolVersion.COLUMN_CAPTCHA) {
                    writeCaptcha(buf, columnData);
                }
                else if (version == ProtocolVersion.ROW_CAPTCHA) {
                    writeCaptcha(buf, rowData);
                }
                else if (version.isAtLeast(ProtocolVersion.EXTENDED_IDS)) {
                    writeCaptcha(buf, tabData);
                }
                else {
                    writeCaptcha(buf, captchaData);
                }
            }

            if (version.isBefore(ProtocolVersion.CAPTCHA_EXTENSION)) {
                // Versions at least COLUMN_CAPTCHA or at most DEFAULT_CAPTCHA write the hostname
                // here; ROW_CAPTCHA writes altIndexData and every other version in this range
                // writes indexData.
                if (version.isAtLeast(ProtocolVersion.COLUMN_CAPTCHA) || version.isAtMost(ProtocolVersion.DEFAULT_CAPTCHA)) {
                    PacketWriter.writeString(buf, this.hostname);
                } else if (version == ProtocolVersion.ROW_CAPTCHA) {
                    writeCaptcha(buf, altIndexData);
                } else {
                    writeCaptcha(buf, indexData);
                }

                PacketWriter.writeString(buf, this.hostname);
            }
        } else {
            // After INT_CODE the code is a four-byte int; up to and including INT_CODE it is one
            // byte, keeping only the low eight bits.
            if (version.isAfter(ProtocolVersion.INT_CODE)) {
                buf.writeInt(code);
            } else {
                buf.writeByte(code);
            }
        }
        // Only the middle range writes the timestamp here; CAPTCHA_EXTENSION and later write it
        // inside the extension block.
        if (version.isAtLeast(ProtocolVersion.TIMESTAMP_FIELD) && version.isBefore(ProtocolVersion.CAPTCHA_EXTENSION)) {
            buf.writeLong(this.timestamp);
        }
        if (version.isBefore(ProtocolVersion.EXTRA_FIELD)) {
            buf.writeByte(this.sizeQ);
        }
        // From EXTENDED_IDS on, sizeR is a VarInt and can exceed 255; earlier versions truncate it
        // to one byte.
        if (version.isAtLeast(ProtocolVersion.EXTENDED_IDS)) {
            PacketWriter.writeVarInt(buf, this.sizeR);
        } else {
            buf.writeByte(this.sizeR);
        }
        // Only versions before NAMED_SESSION carry the name; later ones send the address list in
        // its place earlier in the packet.
        if (version.isBefore(ProtocolVersion.NAMED_SESSION)) {
            PacketWriter.writeString(buf, this.name);
        }
        if (version.isAtLeast(ProtocolVersion.EXTRA_FIELD)) {
            PacketWriter.writeVarInt(buf, sizeS);
        }

        if (version.isAtLeast(ProtocolVersion.LENGTH_FIELD)) {
            PacketWriter.writeVarInt(buf, sizeS);
        }
        if (version.isAtLeast(ProtocolVersion.FLAG_FIELD)) {
            buf.writeBoolean(this.flagN);
        }
        if (version.isAtLeast(ProtocolVersion.TIMESTAMP_FIELD)) {
            buf.writeBoolean(this.flagO);
        }
        // From CAPTCHA_EXTENSION on, the fields that older versions wrote earlier are grouped
        // here: timestamp, sizeO and sizeP.
        if (version.isAtLeast(ProtocolVersion.CAPTCHA_EXTENSION)) {
            buf.writeBoolean(this.flagP);
            // From HOST_FIELD on, this slot holds the code as a VarInt; between CAPTCHA_EXTENSION
            // and HOST_FIELD it holds the hostname.
            if (version.isAtLeast(ProtocolVersion.HOST_FIELD)) {
                PacketWriter.writeVarInt(buf, code);
            } else {
                PacketWriter.writeString(buf, this.hostname);
            }
            PacketWriter.writeString(buf, this.hostname);
            buf.writeLong(this.timestamp);
            buf.writeByte(this.sizeO);
            buf.writeByte(this.sizeP);
        }
        if (version.isAtLeast(ProtocolVersion.NAMED_SESSION)) {
            buf.writeBoolean(this.flagQ);
            buf.writeBoolean(this.flagR);
        }
        // The last four fields come from static values, not instance state, so every instance
        // writes the same values for a given version.
        if (version.isAtLeast(ProtocolVersion.COLUMN_CAPTCHA)) {
            buf.writeBoolean(flagValueT != 0);
        }
        if (version.isAtLeast(ProtocolVersion.SIZE_CAPTCHA)) {
            PacketWriter.writeVarInt(buf, countU);
        }
        if (version.isAtLeast(ProtocolVersion.ADDRESS_FIELD)) {
            PacketWriter.writeVarInt(buf, countV);
        }
        if (version.isAtLeast(ProtocolVersion.HOST_FIELD)) {
            buf.writeBoolean(flagValueW != 0);
        }
    }

    /**
     * Writes the payload with a key string from decryptSiteA, whose long argument is seedY ^
     * seedZ; the string is looked up on each call, but after the first decryption method a returns
     * the stored result.
     */
    private void writeCaptcha(ByteBuf buf, Compound data) {
        PacketWriter.writeWithKey(buf, data, decryptSiteA(offsetX, seedY ^ seedZ));
    }

    // Decrypts and caches a string table entry; bound by name through the bootstrap method.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key mixes the caller's seed, the constant 97 and the same mask used in
        // initStringTable, so the seed passed by a call site decides which key decrypts the entry.
        long key = seed ^ 97L ^ 0x6ebfd8be4400d7a3L;
        // Each index is decrypted once and then served from decryptedStrings.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // A failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException instead of the declared checked exceptions.
                throw new RuntimeException(Cipher2.decodeB("", (byte)39, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int pos = 1; pos < 8; ++pos) {
                keyBytes[pos] = (byte)(key << pos * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded, decrypted and read as UTF-8; a null entry fails
            // here with a NullPointerException from the decoder.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(stringTable[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    // Bootstrap for the dynamic call sites that resolve encrypted strings.
    private static Object bootstrapMethod(java.lang.invoke.MethodHandles.Lookup caller, String name, java.lang.invoke.MethodType type) {
        try {
            // Finds a static method of this class by a name and a descriptor built at run time,
            // adapts it to the call site's type with asType and wraps it in a MutableCallSite.
            return new java.lang.invoke.MutableCallSite(caller.findStatic(SessionPacket.class, new String(new byte[] {97}, java.nio.charset.StandardCharsets.UTF_8), java.lang.invoke.MethodType.fromMethodDescriptorString(DescriptorCipher.decodeC("", (byte)61, 70), SessionPacket.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            // Lookup or adaptation failures become a RuntimeException that carries the requested
            // name and type plus the original cause.
            throw new RuntimeException(MessageCipher.decodeD("", (byte)61, 66) + name + DetailCipher.decodeD("", (byte)61, 68) + type.toString(), exception);
        }
    }

    /**
     * The unchecked cast to T lets a checked Throwable be thrown without being declared; the
     * method never returns, and callers write throw rethrow(...) so the compiler sees the path
     * end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable>RuntimeException rethrow(final Throwable ex) throws T {
        throw (T) ex;
    }

    /**
     * One cell holds either a linked value or the LinkageError from linking it; cell 0 belongs to
     * decryptSiteA, 1 to bootstrapHandle, 2 to decryptSiteB and 3 to decryptSiteC, which fills the
     * four slots.
     */
    private static final class LinkageCache {
        static final java.util.concurrent.atomic.AtomicReferenceArray<LinkageCache> cells = new java.util.concurrent.atomic.AtomicReferenceArray<LinkageCache>(4);
        final Object value;
        final LinkageError error;

        LinkageCache(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first stored entry wins: compareAndSet succeeds only on an empty cell, and a caller
         * that loses the race returns the winner's entry, so every caller sees the same value or
         * error.
         */
        static LinkageCache keep(final int index, final Object value, final LinkageError error) {
            final LinkageCache existing = cells.get(index);
            if (existing != null) {
                return existing;
            }
            final LinkageCache created = new LinkageCache(value, error);
            final boolean stored = cells.compareAndSet(index, null, created);
            return stored ? created : cells.get(index);
        }

        /**
         * A cached error is thrown again on every call, so a failed link keeps failing the same
         * way instead of being retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Requires a handle whose first of at least two parameters is a Lookup, and at least three
         * arguments; args[2] is the class that the bootstrap result is converted to through an
         * identity handle.
         */
        static Object constant(final java.lang.invoke.MethodHandle method, final Object... args) {
            try {
                if (method.type().parameterCount() < 2 || method.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }

                final Class<?> type = (Class<?>) args[2];
                return MethodHandles.identity(type).invoke(method.invokeWithArguments(args));
            } catch (final Error e) {
                throw e;
            } catch (final Throwable throwable) {
                throw new java.lang.BootstrapMethodError(throwable);
            }
        }

        /**
         * Accepts the bootstrap result only if it is a CallSite whose target type exactly equals
         * args[2]; otherwise it throws ClassCastException or WrongMethodTypeException, and both
         * are wrapped below.
         */
        static Object site(final java.lang.invoke.MethodHandle method, final Object... args) {
            try {
                final Object value = method.invokeWithArguments(args);
                if (!(value instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }

                final java.lang.invoke.MethodHandle target = ((java.lang.invoke.CallSite) value).getTarget();
                if (!target.type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }

                return value;
            } catch (final Error e) {
                throw e;
            } catch (final Throwable throwable) {
                throw new java.lang.BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError: IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError, with IncompatibleClassChangeError for other
         * types. A cause that is already a LinkageError is returned as it is.
         */
        static LinkageError failure(final ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }

            // The new error's cause is the underlying cause when there is one, otherwise the
            // reflective exception itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Same unchecked-cast trick as rethrow, letting the decrypt sites rethrow whatever the
         * invoked target throws.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    private static String decryptSiteA(final int index, final long key) {
        LinkageCache linked = LinkageCache.cells.get(0);
        // Links cell 0 on first use; BootstrapMethodError is a LinkageError, so a failed link is
        // cached and thrown again on later calls.
        if (linked == null) {
            try {
                final java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", decryptType());
                linked = LinkageCache.keep(0, site, null);
            } catch (final LinkageError error) {
                linked = LinkageCache.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the call to match (int, long) String exactly, which the String
            // cast and the primitive arguments provide, matching decryptType.
            return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw LinkageCache.pass(throwable);
        }
    }

    /**
     * Cell 1 caches the handle to the bootstrap method; reflective failures go through failure so
     * they are cached as LinkageErrors like the others.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        LinkageCache linked = LinkageCache.cells.get(1);
        if (linked == null) {
            try {
                final java.lang.invoke.MethodHandle value = MethodHandles.lookup().findStatic(SessionPacket.class,
                        "", bootstrapType());
                linked = LinkageCache.keep(1, value, null);
            } catch (final ReflectiveOperationException error) {
                linked = LinkageCache.keep(1, null, LinkageCache.failure(error));
            } catch (final LinkageError error) {
                linked = LinkageCache.keep(1, null, error);
            }
        }

        return (java.lang.invoke.MethodHandle) linked.get();
    }

    /**
     * Lookup, String and MethodType returning Object, the signature of bootstrapMethod.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        final Class<?>[] parameters = new Class[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
    }

    /**
     * (int, long) String, the signature of method a and the type every decrypt call site is
     * checked against.
     */
    private static java.lang.invoke.MethodType decryptType() {
        final Class<?>[] parameters = new Class[]{int.class, long.class};
        return java.lang.invoke.MethodType.methodType(java.lang.String.class, parameters);
    }

    /**
     * Same steps as decryptSiteA but with cell 2, so each site links and caches on its own.
     */
    private static String decryptSiteB(final int index, final long key) {
        LinkageCache linked = LinkageCache.cells.get(2);
        if (linked == null) {
            try {
                final java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", decryptType());
                linked = LinkageCache.keep(2, site, null);
            } catch (final LinkageError error) {
                linked = LinkageCache.keep(2, null, error);
            }
        }

        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw LinkageCache.pass(throwable);
        }
    }

    /**
     * Same steps as decryptSiteA but with cell 3; the convenience constructor uses it for the name
     * argument.
     */
    private static String decryptSiteC(final int index, final long key) {
        LinkageCache linked = LinkageCache.cells.get(3);
        if (linked == null) {
            try {
                final java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", decryptType());
                linked = LinkageCache.keep(3, site, null);
            } catch (final LinkageError error) {
                linked = LinkageCache.keep(3, null, error);
            }
        }

        try {
            return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw LinkageCache.pass(throwable);
        }
    }
}
