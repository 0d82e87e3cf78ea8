/*
 * Represents a tag that pairs a text name with a CaptchaPacket payload, and renders, compares,
 * reads and writes it in a binary tag stream. Text used in rendering, error notes and path
 * matching comes from an indexed string table that is decrypted on demand through cached call
 * sites: each decryptSite method links once through bootstrapHandle and createCallSite, keeps the
 * result or its LinkageError in a CallSiteCache cell, and then invokes the target with an (int,
 * long) pair. The static initializer must run first, since it sizes the string arrays and fills
 * the encrypted entries. readTagMap turns requested paths into a prefix set, gives every path a
 * placeholder Note, and then reads tags so that only wanted or on-prefix names are parsed.
 */
package com.prisarel.antibot.captcha.cipher;

import com.prisarel.antibot.StringTable;
import com.prisarel.antibot.StringPool;
import com.prisarel.antibot.StringBank;
import com.prisarel.antibot.StringCache;
import com.prisarel.antibot.StringStore;
import com.prisarel.antibot.StringBox;
import com.prisarel.antibot.StringKeeper;
import com.prisarel.antibot.StringLedger;
import com.prisarel.antibot.StringRegistry;
import com.prisarel.antibot.StringArchive;
import com.prisarel.antibot.StringCrate;
import com.prisarel.antibot.StringDepot;
import com.prisarel.antibot.StringSafe;
import com.prisarel.antibot.StringLocker;
import com.prisarel.antibot.StringCodec;
import com.prisarel.antibot.StringSeal;
import com.prisarel.antibot.StringMask;
import com.prisarel.antibot.StringShroud;
import com.prisarel.antibot.StringCloak;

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
import java.util.HashMap;
import java.util.HashSet;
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
 * Immutable once built: both fields are final and set only by the constructor, so equals and
 * hashCode stay stable for the object's lifetime.
 */
public class NamedTag extends BasePacket {

    /**
     * Tag name as read from the stream; equals, hashCode and isNamed dereference it, so it must
     * not be null.
     */
    public final String name;
    /**
     * Payload the name labels; getValue, getReader and getWriter all return or delegate to it, so
     * it must not be null either.
     */
    public final CaptchaPacket payload;

    /**
     * Stores both arguments as given, with no null checks or copying.
     */
    public NamedTag(final String name, final CaptchaPacket payload) {
        this.name = name;
        this.payload = payload;
    }

    public String getName() {
        return name;
    }

    public CaptchaPacket getPayload() {
        return payload;
    }

    @Override
    public void appendTo(StringBuilder builder, String indent) {
        // Output order is the indent, the header from appendHeader, then the indent again, a
        // label, an opening string, the raw name and a closing string; the masks and XOR keys on
        // each pair rebuild the real arguments for each decrypt site, so a field and its mask must
        // be changed together.
        builder.append(indent);
        appendHeader(builder);
        builder
                .append(indent)
                .append(decryptSite7(labelIndex & labelIndexMask, labelKey))
                .append(decryptSite6(openIndex, openKey ^ openKeyMask))
                .append(name)
                .append(decryptSite5(closeIndex, closeKey ^ closeKeyMask));
        // The payload renders one level deeper: its indent is the current indent with a decrypted
        // string appended.
        payload.appendTo(builder, indent + decryptSite8(indentIndex, indentKey));
    }

    /**
     * Cell 1 holds the bootstrap handle rather than a string site, so it is resolved once and
     * shared by every decryptSite method; a reflective failure is turned into a LinkageError by
     * failure and cached, so each later call rethrows that same error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cached = CallSiteCache.cells.get(1);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(NamedTag.class, "", bootstrapType()), null);
            } catch (final ReflectiveOperationException error) {
                cached = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (final LinkageError error) {
                cached = CallSiteCache.keep(1, null, error);
            }
        }

        // get throws the cached LinkageError if linking failed, so a bad lookup surfaces on every
        // call and not just the first.
        final Object value = cached.get();
        return (MethodHandle) value;
    }

    /**
     * The four outcomes (same instance, not a NamedTag, fields equal, fields differ) each read
     * their boolean from a static int field instead of a literal, so changing those fields changes
     * equality for every instance.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return sameResult != 0;
        }
        if (!(o instanceof NamedTag)) {
            return foreignResult != 0;
        }

        final NamedTag other = (NamedTag) o;
        // Both fields must be equal; a null name or payload on this instance throws
        // NullPointerException here.
        return name.equals(other.name) && payload.equals(other.payload)
                ? (matchBits & 1) != 0
                : (mismatchBits & 1) != 0;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal tags hash equally; the multiplier only
        // spreads the name's hash before the XOR with the payload's hash.
        return name.hashCode() * hashMultiplier ^ payload.hashCode();
    }

    @Override
    public boolean isNamed(final String s) {
        // Case-sensitive exact match; a null argument gives false rather than throwing.
        return name.equals(s);
    }

    @Override
    public BasePacket getValue() {
        // Returns the payload itself, so callers share it rather than getting a copy.
        return getPayload();
    }

    @Override
    public ListTag getReader() {
        return payload.getReader();
    }

    @Override
    public Compound getWriter() {
        return payload.getWriter();
    }

    @Override
    public String describe() {
        // The description is a fixed decrypted string, the same for every instance whatever its
        // name or payload.
        return decryptSite9(describeIndex, describeKey);
    }

    /**
     * Bootstrap that each string site links through: it finds a static (int, long) method in this
     * class by a name built from a byte array, with the type from a descriptor string, and wraps
     * it in a MutableCallSite adapted by asType to the requested type so that link's exact type
     * check passes.
     */
    private static Object createCallSite(
            final MethodHandles.Lookup lookup, final String hostMethod, final MethodType type) {
        try {
            return new MutableCallSite(
                            lookup.findStatic(
                                            NamedTag.class,
                                            new String(new byte[] {97}, StandardCharsets.UTF_8),
                                            MethodType.fromMethodDescriptorString(
                                                    StringCrate.restore("", (byte) 103, 66), NamedTag.class.getClassLoader()))
                                    .asType(type));
        } catch (final Exception exception) {
            // Any lookup or adaptation failure becomes an unchecked exception whose message
            // includes the host method name and the requested type, to show which site failed.
            throw new RuntimeException(StringArchive.unpack("", (byte) 103, 68)
                    + hostMethod
                    + StringKeeper.restore("", (byte) 103, 66) + type.toString(),
                    exception);
        }
    }

    /**
     * Must match the (Lookup, String, MethodType) arguments that each decryptSite method passes to
     * CallSiteCache.link.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Reads a single tag from the stream: a type byte, then the name, then the payload read by
     * type.
     */
    public static BasePacket readNamedTag(final DataInputStream in) {
        try {
            final byte type = in.readByte();
            // A zero type byte is the end marker: no name follows it, so the method returns
            // BasePacket.EMPTY without reading further.
            if (type == 0) {
                return BasePacket.EMPTY;
            }

            final CaptchaPacket nameTag = NbtCaptcha.readFrom(in);
            final CaptchaPacket value = CaptchaPacket.readPacket(type, in);
            // Only the name is kept from the decoded name packet; the payload is read with the
            // type byte that came before it.
            return new NamedTag(nameTag.getName(), value);
        } catch (final IOException e) {
            // I/O failures do not propagate: the caller gets a Note with a decrypted prefix
            // followed by the exception message, which may be null.
            return new Note(decryptSite0(readErrorIndex, readErrorKey) + e.getMessage());
        }
    }

    /**
     * Every string target must have exactly this (int, long) to String type, because link compares
     * it to the target type and invokeExact needs an exact match.
     */
    private static MethodType decryptSiteType() {
        final Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Handles one tag already split into type and name, with three outcomes: a wanted name is
     * parsed into the map, a name that is not a prefix is passed over, and a prefix name is
     * descended into.
     */
    static boolean readTagInto(
            final DataInputStream in,
            final Map<String, BasePacket> out,
            final Set<String> wanted,
            final Set<String> prefixes,
            final byte type,
            final String name) {

        // Parsing consumes the payload, and removing the name means a later tag with the same name
        // is not captured again; it can still be descended into if it is also a prefix.
        if (wanted.contains(name)) {
            out.put(name, CaptchaPacket.readPacket(type, in));
            wanted.remove(name);
            return foundResult != 0;
        }

        // This branch reads nothing, so the payload bytes of the passed-over tag stay unread in
        // the stream.
        if (!prefixes.contains(name)) {
            return skippedResult != 0;
        }

        // Only list and compound types can hold named children; a prefix name with any other type
        // reads nothing and still returns the descended result.
        if (type == listTypeId) {
            ListTag.readTagsInto(in, name, out, wanted, prefixes);
        } else if (type == compoundTypeId) {
            Compound.readTagsInto(in, name, out, wanted, prefixes);
        }
        return descendedResult != 0;
    }

    /**
     * Collects the values at the requested paths from one tag stream, returning a map that has one
     * entry for each requested path.
     */
    public static Map<String, BasePacket> readTagMap(final DataInputStream in, final Set<String> requestedPaths) {
        final Map<String, BasePacket> out = new HashMap<>();
        final Set<String> prefixes = new HashSet<>();

        for (final String path : requestedPaths) {
            // String.split treats the decrypted separator as a regular expression, so a separator
            // with regex metacharacters needs escaping in the stored text.
            final String[] segments = path.split(decryptSite1(separatorIndex, separatorKey));
            String prefix = decryptSite2(prefixIndex, prefixKey ^ prefixKeyMask);

            // The loop bounds come from static fields; with segments a, b, c and the loop covering
            // the first two, the set gains a and then a followed by the join string and b, so each
            // stored prefix is a parent path of the request.
            for (int index = segmentStart; index < segments.length - segmentTrim; index++) {
                if (index > 0) {
                    prefix += decryptSite3(joinIndex & joinIndexMask, joinKey);
                }
                prefix += segments[index];
                prefixes.add(prefix);
            }
        }

        for (final String path : requestedPaths) {
            // Every path starts with a placeholder Note, so a path that is never found still maps
            // to a value; a found path overwrites its Note through put.
            out.put(path, new Note(decryptSite4(missingIndex & missingIndexMask, missingKey)));
        }
        // requestedPaths is passed as the wanted set and readTagInto removes found names from it,
        // so the caller's set must be mutable and is changed by this call.
        return readPendingTags(in, out, requestedPaths, prefixes);
    }

    @Override
    public void writeNamedTag(final DataOutputStream out) throws IOException {
        getPayload().writeTo(out);
        NbtCaptcha.writeText(out, name);
        getPayload().writeBody(out);
    }

    /**
     * String site 0 uses cell 0: the first call links a call site through the shared bootstrap
     * handle, and keep uses compareAndSet so concurrent first calls settle on one cached entry.
     */
    private static String decryptSite0(final int siteMask, final long siteKey) {
        CallSiteCache cached = CallSiteCache.cells.get(0);
        if (cached == null) {
            try {
                final Object made = CallSiteCache.link(
                        bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType());
                cached = CallSiteCache.keep(0, made, null);
            } catch (final LinkageError error) {
                // A LinkageError is cached rather than thrown, so every later call rethrows it
                // through get instead of trying to link again.
                cached = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the literal (int, long) to String shape at this call, which the
            // cast and argument types supply; any throwable, checked or not, is rethrown unchanged
            // through pass.
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(siteMask, siteKey);
        } catch (final Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    /**
     * Reads the next tag header and hands it to readTagInto; a zero type byte is treated as the
     * end of the stream.
     */
    private static Map<String, BasePacket> readPendingTags(
            final DataInputStream in,
            final Map<String, BasePacket> out,
            final Set<String> wanted,
            final Set<String> prefixes) {

        try {
            final byte nextType = in.readByte();
            if (nextType != 0) {
                final String nextName = NbtCaptcha.readFrom(in).getName();
                readTagInto(in, out, wanted, prefixes, nextType, nextName);
            }
        } catch (final IOException ignored) {
        }
        return out;
    }

    /**
     * Same lazy link and invoke as decryptSite0, but cached in cell 2; from this site on, site N
     * uses cell N+1 because cell 1 holds the bootstrap handle.
     */
    private static String decryptSite1(final int siteMask, final long siteKey) {
        CallSiteCache cached = CallSiteCache.cells.get(2);
        if (cached == null) {
            try {
                final Object made = CallSiteCache.link(
                        bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType());
                cached = CallSiteCache.keep(2, made, null);
            } catch (final LinkageError error) {
                cached = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(siteMask, siteKey);
        } catch (final Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    /**
     * String site 2, cached in cell 3; supplies the starting prefix in readTagMap.
     */
    private static String decryptSite2(final int siteMask, final long siteKey) {
        CallSiteCache cached = CallSiteCache.cells.get(3);
        if (cached == null) {
            try {
                final Object made = CallSiteCache.link(
                        bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType());
                cached = CallSiteCache.keep(3, made, null);
            } catch (final LinkageError error) {
                cached = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(siteMask, siteKey);
        } catch (final Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    /**
     * String site 3, cached in cell 4; supplies the join string placed between path segments.
     */
    private static String decryptSite3(final int siteMask, final long siteKey) {
        CallSiteCache cached = CallSiteCache.cells.get(4);
        if (cached == null) {
            try {
                final Object made = CallSiteCache.link(
                        bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType());
                cached = CallSiteCache.keep(4, made, null);
            } catch (final LinkageError error) {
                cached = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(siteMask, siteKey);
        } catch (final Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    /**
     * String site 4, cached in cell 5; supplies the text of the placeholder Note for missing
     * paths.
     */
    private static String decryptSite4(final int siteMask, final long siteKey) {
        CallSiteCache cached = CallSiteCache.cells.get(5);
        if (cached == null) {
            try {
                final Object made = CallSiteCache.link(
                        bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType());
                cached = CallSiteCache.keep(5, made, null);
            } catch (final LinkageError error) {
                cached = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(siteMask, siteKey);
        } catch (final Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    /**
     * String site 5, cached in cell 6; supplies the closing string after the name in appendTo.
     */
    private static String decryptSite5(final int siteMask, final long siteKey) {
        CallSiteCache cached = CallSiteCache.cells.get(6);
        if (cached == null) {
            try {
                final Object made = CallSiteCache.link(
                        bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType());
                cached = CallSiteCache.keep(6, made, null);
            } catch (final LinkageError error) {
                cached = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(siteMask, siteKey);
        } catch (final Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    /**
     * String site 6, cached in cell 7; supplies the opening string before the name in appendTo.
     */
    private static String decryptSite6(final int siteMask, final long siteKey) {
        CallSiteCache cached = CallSiteCache.cells.get(7);
        if (cached == null) {
            try {
                final Object made = CallSiteCache.link(
                        bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType());
                cached = CallSiteCache.keep(7, made, null);
            } catch (final LinkageError error) {
                cached = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(siteMask, siteKey);
        } catch (final Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    /**
     * String site 7, cached in cell 8; supplies the label written after the indent in appendTo.
     */
    private static String decryptSite7(final int siteMask, final long siteKey) {
        CallSiteCache cached = CallSiteCache.cells.get(8);
        if (cached == null) {
            try {
                final Object made = CallSiteCache.link(
                        bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType());
                cached = CallSiteCache.keep(8, made, null);
            } catch (final LinkageError error) {
                cached = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(siteMask, siteKey);
        } catch (final Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    /**
     * String site 8, cached in cell 9; supplies the extra indent for the payload in appendTo.
     */
    private static String decryptSite8(final int siteMask, final long siteKey) {
        CallSiteCache cached = CallSiteCache.cells.get(9);
        if (cached == null) {
            try {
                final Object made = CallSiteCache.link(
                        bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType());
                cached = CallSiteCache.keep(9, made, null);
            } catch (final LinkageError error) {
                cached = CallSiteCache.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(siteMask, siteKey);
        } catch (final Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    /**
     * String site 9, cached in cell 10, the last of the eleven cells; supplies the result of
     * describe.
     */
    private static String decryptSite9(final int siteMask, final long siteKey) {
        CallSiteCache cached = CallSiteCache.cells.get(10);
        if (cached == null) {
            try {
                final Object made = CallSiteCache.link(
                        bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType());
                cached = CallSiteCache.keep(10, made, null);
            } catch (final LinkageError error) {
                cached = CallSiteCache.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(siteMask, siteKey);
        } catch (final Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    /**
     * These static fields are not final and are combined with their masks or XOR keys only where
     * they are used; because they are declared above the static block, Java initializes them
     * first, which the array sizing there depends on.
     */
    private static long readErrorKey = Long.reverse(403496781905882018L);
    private static int separatorIndex = Integer.reverse(-2147483648);
    private static long separatorKey = Long.reverse(403496781905882018L);
    private static int prefixIndex = Integer.reverse(1073741824);
    private static long prefixKey = Long.reverse(8473947314153810850L);
    private static long prefixKeyMask = Long.reverse(8070450532247928832L);
    private static int segmentStart = (0 >>> 204 | 0 << ~204 + 1) & ~0;
    private static int segmentTrim = Integer.reverse(-2147483648);
    private static int joinIndex = (768 >>> 72 | 768 << -72) & ~0;
    private static int joinIndexMask = -1 >>> 245 | -1 << ~245 + 1;
    private static long joinKey = Long.reverse(403496781905882018L);
    private static int missingIndex = (1048576 >>> 146 | 1048576 << ~146 + 1) & ~0;
    private static int missingIndexMask = Integer.reverse(-1);
    private static long missingKey = Long.reverse(403496781905882018L);
    private static int foundResult = 1073741824 >>> 254 | 1073741824 << ~254 + 1;
    private static int listTypeId = (144 >>> 68 | 144 << ~68 + 1) & ~0;
    private static int compoundTypeId = Integer.reverse(1342177280);
    private static int descendedResult = Integer.reverse(-2147483648);
    private static int skippedResult = (0 >>> 98 | 0 << ~98 + 1) & ~0;
    private static int describeIndex = Integer.reverse(-1610612736);
    private static long describeKey = Long.reverse(403496781905882018L);
    private static int labelIndex = Integer.reverse(1610612736);
    private static int labelIndexMask = (-1 >>> 33 | -1 << ~33 + 1) & ~0;
    private static long labelKey = Long.reverse(403496781905882018L);
    private static int openIndex = -2147483645 >>> 63 | -2147483645 << ~63 + 1;
    private static long openKey = Long.reverse(8473947314153810850L);
    private static long openKeyMask = Long.reverse(8070450532247928832L);
    private static int closeIndex = -2147483648 >>> 60 | -2147483648 << ~60 + 1;
    private static long closeKey = Long.reverse(8473947314153810850L);
    private static long closeKeyMask = Long.reverse(8070450532247928832L);
    private static int indentIndex = Integer.reverse(-1879048192);
    private static long indentKey = Long.reverse(403496781905882018L);
    private static int sameResult = Integer.reverse(-2147483648);
    private static int foreignResult = Integer.reverse(0);
    private static int matchBits = 128 >>> 199 | 128 << -199;
    private static int mismatchBits = (0 >>> 188 | 0 << -188) & ~0;
    private static int hashMultiplier = 16252928 >>> 243 | 16252928 << -243;
    private static int decryptedCount = (10240 >>> 106 | 10240 << -106) & ~0;
    private static int encryptedCount = 320 >>> 165 | 320 << -165;
    private static int readErrorIndex = Integer.reverse(0);
    /**
     * Set inside decryptStrings and combined there with a fixed constant to form the table key.
     */
    private static long keySeed;
    /**
     * Cache of plain strings by index; a null entry means that index has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 cipher text by index, filled once during class initialization.
     */
    private static String[] encryptedStrings;

    // Builds the string table on class load.
    static {
        // Both array sizes come from the count fields; an index at or beyond either size makes a
        // later decrypt throw ArrayIndexOutOfBoundsException.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        decryptStrings();
    }

    /**
     * Derives the table key, sets up a DES cipher with a zero IV, and fills the encrypted string
     * entries; any failure is rethrown unchecked, so class initialization fails and later uses of
     * the class fail as well.
     */
    private static void decryptStrings() {
        try {
            keySeed = 5032422453360564654L;

            final long key = keySeed ^ 0xac29e93a052dcf3dL;

            final Cipher cipher =
                    Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            final SecretKeyFactory factory =
                    SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            final byte[] keyBytes = new byte[8];
            // Key bytes are big-endian: byte i holds bits 63-8i down to 56-8i, so a key of
            // 0x0102030405060708 gives bytes 01 through 08.
            keyBytes[0] = (byte) (key >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            cipher.init(
                    Cipher.DECRYPT_MODE,
                    factory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            final int count = 1;
            for (int i = 0; i < count; i++) {
                // The switch fills encryptedStrings for each case index that the loop reaches;
                // entries not written stay null.
                switch (i) {
                    case 0:
                        {
                            encryptedStrings[0] = StringLocker.recover("", (byte) 79, 67);
                            encryptedStrings[1] = StringRegistry.recover("", (byte) 79, 67);
                            encryptedStrings[2] = StringPool.unpack("", (byte) 79, 68);
                            encryptedStrings[3] = StringCodec.recover("", (byte) 79, 67);
                            encryptedStrings[4] = StringDepot.restore("", (byte) 79, 66);
                            encryptedStrings[5] = StringCodec.restore("", (byte) 79, 66);
                            encryptedStrings[6] = StringStore.unpack("", (byte) 79, 68);
                            encryptedStrings[7] = StringKeeper.reveal("", (byte) 79, 65);
                            encryptedStrings[8] = StringRegistry.recover("", (byte) 79, 67);
                            encryptedStrings[9] = StringMask.reveal("", (byte) 79, 65);
                            break;
                        }
                    case 1:
                        {
                            encryptedStrings[0] = StringArchive.recover("", (byte) 79, 67);
                            encryptedStrings[1] = StringCache.reveal("", (byte) 79, 65);
                            encryptedStrings[2] = StringBox.recover("", (byte) 79, 67);
                            encryptedStrings[3] = StringShroud.restore("", (byte) 79, 66);
                            encryptedStrings[4] = StringTable.restore("", (byte) 79, 66);
                            encryptedStrings[5] = StringShroud.unfold("", (byte) 79, 70);
                            encryptedStrings[6] = StringLocker.reveal("", (byte) 79, 65);
                            encryptedStrings[7] = StringSeal.unpack("", (byte) 79, 68);
                            encryptedStrings[8] = StringBank.unfold("", (byte) 79, 70);
                            encryptedStrings[9] = StringLedger.reveal("", (byte) 79, 65);
                            break;
                        }
                    case 2:
                        {
                            encryptedStrings[0] = StringCloak.unpack("", (byte) 79, 68);
                            break;
                        }
                    case 4:
                        {
                            encryptedStrings[0] = StringSafe.restore("", (byte) 79, 66);
                            break;
                        }
                    default:
                        {
                            break;
                        }
                }
            }
        } catch (final Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Looked up by name from createCallSite.
    private static String a(final int index, final long key)
            throws InvalidAlgorithmParameterException,
                    InvalidKeyException,
                    InvalidKeySpecException,
                    BadPaddingException,
                    IllegalBlockSizeException {

        // The caller's key is combined with two constants to form the DES key; this only matters
        // on the first call for an index, since after that the cached string is returned whatever
        // key is passed.
        final long actualKey = key ^ 0xeL ^ 0xac29e93a052dcf3dL;
        // There is no lock, so concurrent first calls may decrypt the same entry twice; both store
        // an equal string, so the result does not change.
        if (decryptedStrings[index] == null) {

            final Cipher cipher;
            final SecretKeyFactory factory;

            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (final Exception ignored) {
                // A missing cipher or key factory becomes an unchecked exception with a decrypted
                // message, since this method declares only the key and padding exceptions.
                throw new RuntimeException(StringStore.unfold("", (byte) 17, 70));
            }

            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (actualKey >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (actualKey << i * 8 >>> 56);
            }

            cipher.init(
                    Cipher.DECRYPT_MODE,
                    factory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            // Base64 decoding, DES decryption and UTF-8 decoding happen in that order; corrupt
            // text throws from decode or doFinal, and the entry then stays null, so the next call
            // tries again.
            decryptedStrings[index] =
                    new String(
                            cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                            StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    /**
     * Rethrows any throwable without wrapping it: T is inferred as an unchecked type, so checked
     * exceptions pass without being declared; it never returns, and its return type lets callers
     * write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds eleven cells, with cells 0 and 2 to 10 for string sites and cell 1 for the bootstrap
     * handle; each entry carries either a value or a LinkageError, never both in the ways it is
     * used here.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells =
                new AtomicReferenceArray<CallSiteCache>(11);
        final Object value;
        final LinkageError error;

        CallSiteCache(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(
                final int index, final Object value, final LinkageError error) {
            // First writer wins: later callers discard their own result and get the stored entry
            // back, so all threads see one outcome for each cell.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args must be (lookup, name, type) with the MethodType at index 2, which is checked
         * against the target type so that a mismatched site fails here rather than at invokeExact.
         */
        static Object link(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (final Error error) {
                throw error;
            } catch (final Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Checks that the bootstrap takes a Lookup first and at least two parameters, then passes
         * its result through identity on the class at args[2], which casts it to that class.
         */
        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Maps a reflective exception to its linkage-error counterpart, or returns an existing
         * LinkageError cause directly; the later checks override the IncompatibleClassChangeError
         * default, and the new error's cause is the original cause, or the exception itself if
         * there is none.
         */
        static LinkageError failure(final ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError out = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                out = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                out = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                out = new NoSuchFieldError(error.getMessage());
            }
            out.initCause(error.getCause() == null ? error : error.getCause());
            return out;
        }

        /**
         * Same unchecked rethrow as rethrow in the outer class, used by every decryptSite method
         * so that failures of invokeExact pass through unchanged.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable error) throws T {
            throw (T) error;
        }
    }
}
