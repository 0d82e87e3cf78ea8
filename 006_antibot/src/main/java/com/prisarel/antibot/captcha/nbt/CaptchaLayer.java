/*
 * Represents one named tag: an immutable pair of a string key and a Packet payload that reads
 * itself from a DataInputStream, writes itself back, prints itself and compares by both fields.
 * readTag reads a single named tag, while readTags targets a requested set of keys, first building
 * the set of enclosing container prefixes and then handing container tags to ListTag or
 * CompoundTag along with the same key sets. Literal strings are fetched at run time: each
 * decodeString method lazily links a call site through bootstrap to the method a, which decrypts a
 * Base64 entry of encryptedStrings with a key built through DESKeySpec and caches it in
 * decryptedCache. The static block sizes both arrays and fills encryptedStrings before any such
 * string is requested, and Linkage keeps one link result per cell so each site is linked once.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.CaptchaStringDecoder;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoder27;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.StringDecoderBeta;
import com.prisarel.antibot.ErrorMessages3;
import com.prisarel.antibot.ResourceStrings;
import com.prisarel.antibot.MessageStrings;
import com.prisarel.antibot.StringCipherM;
import com.prisarel.antibot.ConfigStringDecoder;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.StringDecoder3;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoderSeven;
import com.prisarel.antibot.StringDecryptorH;
import com.prisarel.antibot.XorStringDecoder;
import com.prisarel.antibot.StringDecoderC4;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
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
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Both fields are final and set only by the constructor; equals, hashCode and matchesKey all
 * dereference key, so it must be non-null.
 */
public class CaptchaLayer extends CaptchaTemplate {

    /**
     * Routes one tag whose type byte and name are already consumed. A key in exact has its value
     * read with Packet.readPacket and is then removed from exact, so it is filled at most once and
     * the caller's set shrinks; that set must allow removal. A key in containers is passed,
     * together with both sets, to the ListTag or CompoundTag reader chosen by comparing type with
     * listTypeByte and compoundTypeByte. A key in neither set reads nothing more. The returned
     * booleans come from static int fields, not from the read itself.
     */
    static boolean readTagInto(DataInputStream dis, Map<String, CaptchaTemplate> map, Set<String> exact, Set<String> containers, byte type, String key) {
        if (exact.contains(key)) {
            map.put(key, Packet.readPacket(type, dis));
            exact.remove(key);
            return readTrueResult != 0;
        }
        if (containers.contains(key)) {
            if (type == listTypeByte) ListTag.readNamedTags(dis, key, map, exact, containers);
            else if (type == compoundTypeByte) CompoundTag.readNamedTags(dis, key, map, exact, containers);
            return readContainerResult != 0;
        }
        return readNullResult != 0;
    }

    /**
     * The tag's name; written by writeTo, printed by appendTo and compared by equals and
     * matchesKey.
     */
    public final String key;

    public String getKey() {
        return key;
    }

    /**
     * The value tag; getList, getEmptyList, getTag, appendTo and writeTo all delegate to it.
     */
    public final Packet payload;

    /**
     * Reads one type byte, and a zero byte returns out unchanged. Otherwise it reads the name
     * through FontRenderer.readFrom and describe, and readTagInto routes that single entry. An
     * IOException is swallowed, so the caller receives out as it stood, including any placeholders
     * readTags put there.
     */
    private static java.util.Map<String, CaptchaTemplate> readPending(DataInputStream in, java.util.Map<String, CaptchaTemplate> out, java.util.Set<String> pendingExact, java.util.Set<String> pendingContainer) {
        try {
            byte type = in.readByte();
            if (type == 0) return out;
            String key = FontRenderer.readFrom(in).describe();
            readTagInto(in, out, pendingExact, pendingContainer, type, key);
        } catch (IOException ignored) {
        }
        return out;
    }

    @Override
    public int hashCode() {
        // Mixes the same two fields that equals compares, so equal layers hash equally; the int
        // multiply may overflow, which only scrambles the hash.
        return key.hashCode() * hashMultiplier ^ payload.hashCode();
    }

    @Override
    public ListTag getEmptyList() {
        // Both list accessors defer to payload, so for these lookups a layer behaves like its
        // value.
        return payload.getEmptyList();
    }

    @Override
    public CompoundTag getList() {
        return payload.getList();
    }

    /**
     * Returns one entry per requested key, holding either a read value or a placeholder.
     */
    public static java.util.Map<String, CaptchaTemplate> readTags(DataInputStream in, java.util.Set<String> keys) {
        java.util.Map<String, CaptchaTemplate> out = new java.util.HashMap<>();

        java.util.Set<String> pendingContainer = new java.util.HashSet<>();
        for (String key : keys) {
            // String.split treats the decoded separator as a regular expression, so a separator
            // with regex metacharacters changes how keys split.
            String[] path = key.split(decodeString0(splitIndex, splitKeyPart ^ splitKeyMask));
            String prefix = decodeString1(prefixIndex, prefixKeyPart ^ prefixKeyMask);
            // Only segments in the range startIndex up to path.length - trailingSkip become
            // prefixes. For segments [p0, p1, p2] and a range of 0 to 2, the set gains p0 and then
            // p0 + sep + p1, sep being the decoded separator, so every enclosing container is
            // known before any tag is read.
            for (int i = startIndex; i < path.length - trailingSkip; i++) {
                // The separator goes between segments, never before the one at index 0; prefix
                // accumulates across iterations, so each added entry extends the previous one.
                if (i > 0) {
                    prefix += decodeString2(separatorIndex, separatorKeyPart ^ separatorKeyMask);
                }
                prefix += path[i];
                pendingContainer.add(prefix);
            }
        }

        // Each requested key first gets a placeholder NbtCaptcha2 built from a decoded string, so
        // keys never met in the stream still appear in the returned map.
        for (String key : keys) {
            out.put(key, new NbtCaptcha2(decodeString3(placeholderIndex, placeholderKey)));
        }
        // keys itself is passed as the exact set, and readTagInto removes each key as it is read,
        // so the caller's set is changed and must be mutable.
        return readPending(in, out, keys, pendingContainer);
    }

    public Packet getPayload() {
        return payload;
    }

    /**
     * Prints the indent and header, then a line with the indent, a label and the key between
     * opening and closing markers. The payload then prints itself with indent plus a decoded step,
     * so each nesting level adds one more step.
     */
    @Override
    public void appendTo(StringBuilder sb, String indent) {
        sb.append(indent);
        appendHeader(sb);
        sb.append(indent).append(decodeString7(labelIndex & labelIndexMask, labelKey))
          .append(decodeString6(keyOpenIndex, keyOpenKeyPart ^ keyOpenKeyMask)).append(key).append(decodeString5(keyCloseIndex & keyCloseIndexMask, keyCloseKey));
        payload.appendTo(sb, indent + decodeString8(indentIndex, indentKey));
    }

    /**
     * Stores both references as given with no checks.
     */
    public CaptchaLayer(String key, Packet payload) {
        this.key = key;
        this.payload = payload;
    }

    /**
     * Returns a fixed decoded string, the same for every layer regardless of key or payload.
     */
    @Override
    public String describe3() {
        return decodeString9(describeIndex, describeKeyPart ^ describeKeyMask);
    }


    /**
     * Calls payload.write, then writes the name, then payload.writeTo. readTag reads a type byte,
     * then a name, then the value, and these calls are ordered to match; reordering them would
     * break reading the output back.
     */
    @Override
    public void writeTo(DataOutputStream stream) throws IOException {
        getPayload().write(stream);
        FontRenderer.writeName(stream, key);
        getPayload().writeTo(stream);
    }

    /**
     * Exact, case-sensitive comparison; a null other yields false, since String.equals returns
     * false for null.
     */
    @Override
    public boolean matchesKey(String other) {
        return key.equals(other);
    }

    /**
     * Only another CaptchaLayer can be equal, and only when both key and payload are equal; each
     * boolean outcome is read from a static int field.
     */
    @Override
    public boolean equals(Object other) {
        if (other == this) return equalsIdentityResult != 0;
        if (!(other instanceof CaptchaLayer)) return equalsFalseResult != 0;

        CaptchaLayer pair = (CaptchaLayer) other;
        return key.equals(pair.key) && payload.equals(pair.payload) ? (equalsTrueBit & 1) != 0 : (notEqualsResult & 1) != 0;
    }

    // Looked up by the name "a" from bootstrap; decrypts and caches one entry of encryptedStrings.
    private static String a(int idx, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming long is XORed with two constants to get the 64-bit key material; callers
        // already pass a part XORed with a mask.
        final long xorKey = key ^ 0x4aL ^ 0xa258272f1aaff20dL;
        // Each index is decrypted on first use and served from decryptedCache afterwards; idx must
        // be below the length of both arrays.
        if (decryptedCache[idx] == null) {
            Cipher cipher;
            final SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CaptchaStringDecoder.unscramble("", (byte) 106, 67));
            }

            // Splits xorKey into eight bytes, most significant first: byte i is (xorKey << 8i) >>>
            // 56, so 0x0102030405060708 gives bytes 01, 02 and so on up to 08.
            final byte[] xorKeyBytes = new byte[8];
            xorKeyBytes[0] = (byte) (xorKey >>> 56);
            for (int i = 1; i < 8; i++) xorKeyBytes[i] = (byte) (xorKey << i * 8 >>> 56);
            // The IV is eight zero bytes and is the same for every entry.
            final IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(xorKeyBytes)), ivParameterSpec);

            // Base64-decodes the stored entry, decrypts it, reads the bytes as UTF-8 and caches
            // the result.
            decryptedCache[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])), StandardCharsets.UTF_8);
        }

        return decryptedCache[idx];
    }

    /**
     * A zero type byte returns CaptchaTemplate.EMPTY without reading a name; otherwise the name
     * and then the value are read and wrapped. An IOException is not thrown out but becomes an
     * NbtCaptcha2 holding a decoded prefix plus the exception message, so callers must inspect the
     * returned type to notice a failed read.
     */
    public static CaptchaTemplate readTag(DataInputStream in) {
        try {
            final byte type = in.readByte();
            if (type == 0) {
                return CaptchaTemplate.EMPTY;
            }

            Packet name = FontRenderer.readFrom(in);
            Packet value = Packet.readPacket(type, in);
            return new CaptchaLayer(name.describe(), value);
        } catch (IOException e) {
            return new NbtCaptcha2(decodeString4(readErrorIndex, readErrorKeyPart ^ readErrorKeyMask) + e.getMessage());
        }
    }

    /**
     * Set at the start of loadEncodedStrings and XORed there with a constant to produce its key
     * bytes.
     */
    private static long cipherKey;

    /**
     * Holds the plain results of a by index, null until that index is first requested.
     */
    private static String[] decryptedCache;
    /**
     * Holds the Base64 inputs that a decrypts; filled by loadEncodedStrings.
     */
    private static String[] encryptedStrings;

    // Fills encryptedStrings with the Base64 entries later decrypted on demand.
    private static void loadEncodedStrings() {
        // Runs from the static block only after both arrays are allocated; writing into
        // encryptedStrings any earlier would throw NullPointerException.
        try {
            cipherKey = -5889981779500283693L;

            // Builds a cipher and key the same way as a does, starting from cipherKey.
            final long xorKey = cipherKey ^ 0xa258272f1aaff20dL;
            final Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final byte[] xorKeyBytes = new byte[8];
            xorKeyBytes[0]=(byte)(xorKey >>> 56);
            for (int i = 1; i < 8; i++) xorKeyBytes[i] = (byte) (xorKey << (i * 8) >>> 56);
            final IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(xorKeyBytes)), ivParameterSpec);
            // With i = 0, case 0 writes indices 0 to 9, so encryptedStrings must hold at least ten
            // entries.
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = ErrorMessages3.unmask("", (byte) 89, 68);
                        encryptedStrings[1] = StringDecoderC2.unmask("", (byte) 89, 68);
                        encryptedStrings[2] = StringDecoder3.unmask("", (byte) 89, 68);
                        encryptedStrings[3] = XorStringDecoder.restore("", (byte) 89, 69);
                        encryptedStrings[4] = StringDecoderC2.restore("", (byte) 89, 69);
                        encryptedStrings[5] = StringDecoderC4.unmask("", (byte) 89, 68);
                        encryptedStrings[6] = StringDecoderE.unscramble("", (byte) 89, 67);
                        encryptedStrings[7] = StringDecoderA.reveal("", (byte) 89, 70);
                        encryptedStrings[8] = StringDecoderD.unscramble("", (byte) 89, 67);
                        encryptedStrings[9] = StringDecoderI.decode("", (byte) 89, 65);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = MessageStrings.restore("", (byte) 89, 69);
                        encryptedStrings[1] = StringDecoderC4.unscramble("", (byte) 89, 67);
                        encryptedStrings[2] = ConfigStringDecoder.decode("", (byte) 89, 65);
                        encryptedStrings[3] = StringDecoderSeven.decipher("", (byte) 89, 66);
                        encryptedStrings[4] = StringDecoderD.decode("", (byte) 89, 65);
                        encryptedStrings[5] = StringDecoderSeven.reveal("", (byte) 89, 70);
                        encryptedStrings[6] = StringDecoderI.unscramble("", (byte) 89, 67);
                        encryptedStrings[7] = StringDecryptorH.decipher("", (byte) 89, 66);
                        encryptedStrings[8] = ErrorMessages3.unmask("", (byte) 89, 68);
                        encryptedStrings[9] = StringDecoderBeta.unscramble("", (byte) 89, 67);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoder27.decipher("", (byte) 89, 66);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoderSeven.decipher("", (byte) 89, 66);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Throwable undeclared) {
            // Any throwable, checked ones included, is rethrown unchanged through rethrow; thrown
            // out of the static block, it stops class initialization.
            throw rethrow(undeclared);
        }
    }

    // Links every string call site to the decrypting method a(int, long).
    private static Object bootstrap(final MethodHandles.Lookup callerClass, final String dynMethodName, final MethodType dynMethodType) {
        try {
            // Finds the static method by name and by a descriptor decoded at run time, adapts it
            // with asType to the requested type and wraps it in a MutableCallSite; Linkage.site
            // then checks that this type equals decodeType.
            return new MutableCallSite(callerClass.findStatic(CaptchaLayer.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCipherM.decipher("", (byte) 57, 66), CaptchaLayer.class.getClassLoader())).asType(dynMethodType));
        } catch (Exception e) {
            // A lookup failure becomes a RuntimeException whose message includes the requested
            // name and type.
            throw new RuntimeException(StringDecoder2.reveal("", (byte) 57, 70) + dynMethodName + ResourceStrings.decode("", (byte) 57, 65) + dynMethodType.toString(), e);
        }
    }

    /**
     * Each part and mask pair is XORed at the call to form the long passed to a, and each index
     * field picks the table entry; the static block assigns the same values again.
     */
    private static long splitKeyPart = Long.reverse(-3813639773434068363L);
    private static long splitKeyMask = Long.reverse(5908722711110090752L);
    private static int splitIndex = 32 >>> 5 | 32 << -5;
    private static long prefixKeyPart = Long.reverse(-3813639773434068363L);
    private static long prefixKeyMask = Long.reverse(5908722711110090752L);
    private static int prefixIndex = Integer.reverse(1073741824);
    private static int startIndex = Integer.reverse(0);
    private static int trailingSkip = 1024 >>> 74 | 1024 << ~74 + 1;

    /**
     * Linkage cell 0 holds this site. The first call gets the bootstrap handle and links through
     * Linkage.site; a LinkageError is stored in the cell instead, so every later call rethrows
     * that error without retrying. invokeExact needs static types of exactly (int, long) returning
     * String, hence the cast, and anything the target throws escapes unchecked through
     * Linkage.pass.
     */
    private static String decodeString0(final int idx, final long base) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(idx, base);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Caches the bootstrap handle in cell 1, shared by every decodeString site. A
     * ReflectiveOperationException is turned into the matching LinkageError by Linkage.failure and
     * cached, so a failed lookup is reported the same way on each call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(CaptchaLayer.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // The shape of bootstrap: Lookup, String and MethodType returning Object, the same three
        // arguments Linkage.site passes.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decodeType() {
        // Linkage.site compares each call site's target type with this (int, long) to String type,
        // so a and every decodeString must keep that signature.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking as decodeString0, in cell 2; each decodeString method owns one cell and cell 1
     * holds the bootstrap handle, so cells must never be shared.
     */
    private static String decodeString1(final int idx, final long base) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(idx, base);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Index and key pair for the separator that readTags places between path segments.
     */
    private static int separatorIndex = 24 >>> 67 | 24 << ~67 + 1;
    private static long separatorKeyPart = Long.reverse(-3813639773434068363L);
    private static long separatorKeyMask = Long.reverse(5908722711110090752L);

    /**
     * Cell 3; yields the separator used when joining prefixes.
     */
    private static String decodeString2(final int idx, final long base) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(idx, base);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Index and key for the placeholder text given to keys not yet read.
     */
    private static int placeholderIndex = Integer.reverse(536870912);
    private static long placeholderKey = Long.reverse(-7416519475330465163L);

    /**
     * Cell 4; yields the placeholder text.
     */
    private static String decodeString3(final int idx, final long base) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(idx, base);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Index and key pair for the message prefix readTag uses on IOException.
     */
    private static long readErrorKeyPart = Long.reverse(-3813639773434068363L);
    private static long readErrorKeyMask = Long.reverse(5908722711110090752L);
    private static int readErrorIndex = 0 >>> 179 | 0 << ~179 + 1;

    /**
     * Cell 5; yields the read-error prefix.
     */
    private static String decodeString4(final int idx, final long base) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(idx, base);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Indices, masks and keys for the label and the key markers printed by appendTo.
     */
    private static long keyCloseKey = Long.reverse(-7416519475330465163L);
    private static int labelIndexMask = Integer.reverse(-1);
    private static long keyOpenKeyMask = Long.reverse(5908722711110090752L);
    private static int keyOpenIndex = Integer.reverse(-536870912);
    private static int keyCloseIndex = Integer.reverse(268435456);
    private static long keyOpenKeyPart = Long.reverse(-3813639773434068363L);
    private static long labelKey = Long.reverse(-7416519475330465163L);
    private static int labelIndex = Integer.reverse(1610612736);
    private static int keyCloseIndexMask = Integer.reverse(-1);


    /**
     * Cell 6; yields the closing marker after the key in appendTo.
     */
    private static String decodeString5(final int idx, final long base) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(idx, base);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 7; yields the opening marker before the key.
     */
    private static String decodeString6(final int idx, final long base) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(idx, base);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 8; yields the label printed before the key.
     */
    private static String decodeString7(final int idx, final long base) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(idx, base);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Index and key for the indent step added per nesting level.
     */
    private static int indentIndex = Integer.reverse(-1879048192);
    private static long indentKey = Long.reverse(-7416519475330465163L);

    /**
     * Cell 9; yields the indent step appended for the payload.
     */
    private static String decodeString8(final int idx, final long base) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(idx, base);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Index and key pair for the fixed describe3 text.
     */
    private static int describeIndex = 2560 >>> 105 | 2560 << -105;
    private static long describeKeyPart = Long.reverse(-3813639773434068363L);
    private static long describeKeyMask = Long.reverse(5908722711110090752L);

    /**
     * Cell 10, the last of the eleven cells in Linkage.cells.
     */
    private static String decodeString9(final int idx, final long base) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(idx, base);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * T is erased, so the cast is never checked and checked exceptions leave without a throws
     * clause; the RuntimeException return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }

    /**
     * The int fields below stand in for booleans and constants used above: results are tested with
     * != 0 or & 1, hashMultiplier scales the key hash, and the type-byte fields pick the container
     * reader.
     */
    private static int readTrueResult = Integer.reverse(Integer.MIN_VALUE);
    private static int readNullResult = Integer.reverse(0);
    private static int equalsTrueBit = (8 >>> 67 | 8 << ~67 + 1) & ~0;
    private static int equalsIdentityResult = (524288 >>> 147 | 524288 << ~147 + 1) & ~0;
    private static int equalsFalseResult = (0 >>> 14 | 0 << ~14 + 1) & ~0;
    private static int notEqualsResult = (0 >>> 110 | 0 << ~110 + 1) & ~0;
    private static int hashMultiplier = (-536870909 >>> 189 | -536870909 << ~189 + 1) & ~0;
    private static int listTypeByte = 36864 >>> 12 | 36864 << -12;
    private static int compoundTypeByte = Integer.reverse(1342177280);
    private static int readContainerResult = Integer.reverse(Integer.MIN_VALUE);
    /**
     * These size decryptedCache and encryptedStrings, so every index given to a must be below
     * both.
     */
    private static int cacheCount = Integer.reverse(1342177280);
    private static int encryptedCount = Integer.reverse(1342177280);

    /**
     * Returns the same payload object that getPayload returns.
     */
    @Override
    public CaptchaTemplate getTag() {
        return this.getPayload();
    }

    static {
        // Reassigns every static field in order before the arrays are built, so nothing below
        // reads an unset value.
        splitIndex = 32 >>> 5 | 32 << -5;
        splitKeyPart = Long.reverse(-3813639773434068363L);
        splitKeyMask = Long.reverse(5908722711110090752L);
        prefixIndex = Integer.reverse(1073741824);
        prefixKeyPart = Long.reverse(-3813639773434068363L);
        prefixKeyMask = Long.reverse(5908722711110090752L);
        startIndex = Integer.reverse(0);
        trailingSkip = 1024 >>> 74 | 1024 << ~74 + 1;
        separatorIndex = 24 >>> 67 | 24 << ~67 + 1;
        separatorKeyPart = Long.reverse(-3813639773434068363L);
        separatorKeyMask = Long.reverse(5908722711110090752L);
        placeholderIndex = Integer.reverse(536870912);
        placeholderKey = Long.reverse(-7416519475330465163L);
        readErrorKeyPart = Long.reverse(-3813639773434068363L);
        readErrorKeyMask = Long.reverse(5908722711110090752L);
        readErrorIndex = 0 >>> 179 | 0 << ~179 + 1;
        keyCloseKey = Long.reverse(-7416519475330465163L);
        labelIndexMask = Integer.reverse(-1);
        keyOpenKeyMask = Long.reverse(5908722711110090752L);
        keyOpenIndex = Integer.reverse(-536870912);
        keyCloseIndex = Integer.reverse(268435456);
        keyOpenKeyPart = Long.reverse(-3813639773434068363L);
        labelKey = Long.reverse(-7416519475330465163L);
        labelIndex = Integer.reverse(1610612736);
        keyCloseIndexMask = Integer.reverse(-1);
        keyCloseKey = Long.reverse(-7416519475330465163L);
        indentIndex = Integer.reverse(-1879048192);
        indentKey = Long.reverse(-7416519475330465163L);
        describeIndex = 2560 >>> 105 | 2560 << -105;
        describeKeyPart = Long.reverse(-3813639773434068363L);
        describeKeyMask = Long.reverse(5908722711110090752L);
        readTrueResult = Integer.reverse(Integer.MIN_VALUE);
        readNullResult = Integer.reverse(0);
        equalsTrueBit = (8 >>> 67 | 8 << ~67 + 1) & ~0;
        equalsIdentityResult = (524288 >>> 147 | 524288 << ~147 + 1) & ~0;
        equalsFalseResult = (0 >>> 14 | 0 << ~14 + 1) & ~0;
        notEqualsResult = (0 >>> 110 | 0 << ~110 + 1) & ~0;
        hashMultiplier = (-536870909 >>> 189 | -536870909 << ~189 + 1) & ~0;
        listTypeByte = 36864 >>> 12 | 36864 << -12;
        compoundTypeByte = Integer.reverse(1342177280);
        readContainerResult = Integer.reverse(Integer.MIN_VALUE);
        cacheCount = Integer.reverse(1342177280);
        encryptedCount = Integer.reverse(1342177280);
        // Both arrays must exist before loadEncodedStrings writes encryptedStrings and before any
        // decodeString call reaches a.
        decryptedCache = new String[cacheCount];
        encryptedStrings = new String[encryptedCount];
        loadEncodedStrings();
    }

    // Lazily linked call sites and handles, one cell each; a linkage failure is remembered and rethrown.
    private static final class Linkage {
        /**
         * Eleven cells: cells 0 and 2 to 10 hold the decodeString sites, and cell 1 holds the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        /**
         * Set when linking failed; value is then null and get rethrows this instead.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty cell, so under a race the first stored result
         * wins and every thread gets that same Linkage back from cells.get.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored failure is rethrown on each call rather than retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with lookup, name and type, and accepts only a CallSite whose
         * target type equals arguments[2]. A mismatch throws ClassCastException or
         * WrongMethodTypeException, which the catch wraps; Errors pass through as they are, and
         * any other throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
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

        /**
         * Needs a bootstrap with at least two parameters whose first is Lookup; its result is
         * passed through an identity handle for class arguments[2], which converts it to that
         * type, and a failed conversion ends up wrapped in BootstrapMethodError.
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is; otherwise IllegalAccessException,
            // NoSuchMethodException and NoSuchFieldException map to their matching errors, and
            // anything else becomes IncompatibleClassChangeError.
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
            // The new error's cause is the exception's own cause when present, or else the
            // exception itself, so the reflective failure stays visible.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow, used by the decodeString methods for whatever
         * invokeExact throws.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
