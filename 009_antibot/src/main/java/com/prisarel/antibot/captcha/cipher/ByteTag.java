/*
 * Represents a tag holding one int value that is written as a single byte, and supplies its name,
 * type name, description and read-error text from encrypted strings. The static initializer fills
 * encodedStrings from helper classes. Each text accessor then resolves a MutableCallSite, once per
 * cell of CallSiteLinkage.cells, whose target takes a slot and a key and returns the decrypted
 * string. Decryption derives an 8-byte DESKeySpec key from the long key, decrypts the Base64 text
 * with a zero IV and caches the result per slot. Linkage failures are cached too, so later calls
 * rethrow the same error.
 */
package com.prisarel.antibot.captcha.cipher;

import com.prisarel.antibot.AlternateDescribeText;
import com.prisarel.antibot.AlternateTagText;
import com.prisarel.antibot.AlternateText;
import com.prisarel.antibot.BootstrapMessages;
import com.prisarel.antibot.BootstrapStrings;
import com.prisarel.antibot.CipherMessages;
import com.prisarel.antibot.DescribeText;
import com.prisarel.antibot.NameText;
import com.prisarel.antibot.ReadErrorText;
import com.prisarel.antibot.SpareText;
import com.prisarel.antibot.TypeNameText;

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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ByteTag extends CaptchaPacket {

    /**
     * Set only by the constructor; readTag supplies a value in the signed byte range -128..127,
     * while the public constructor accepts any int.
     */
    public final int value;

    public ByteTag(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The argument is ignored; every query yields the stored value.
     */
    @Override
    public int getValueFor(int l) {
        return getValue();
    }

    /**
     * flagTrueMaskB evaluates to 1 and flagFalseMaskC to 0, so this returns true exactly when the
     * value is non-zero; the flag argument plays no part.
     */
    @Override
    public boolean isEnabledFor(boolean flag) {
        return getValue() != 0 ? (flagTrueMaskB & 1) != 0 : (flagFalseMaskC & 1) != 0;
    }

    /**
     * flagTrueMask evaluates to 1 and flagFalseMaskB to 0, so a tag is valid only when its value
     * is non-zero.
     */
    @Override
    public boolean isValid() {
        return getValue() != 0 ? (flagTrueMask & 1) != 0 : (flagFalseMaskB & 1) != 0;
    }

    @Override
    public int getId() {
        return getValue();
    }

    /**
     * nameIndex evaluates to 3, the slot filled from NameText in decryptStrings, and it is
     * decrypted with nameKeyC.
     */
    @Override
    public String getName() {
        return decryptNameAt(nameIndex, nameKeyC);
    }

    /**
     * hashSeedA evaluates to 2, the TypeNameText slot; typeKeyC ^ typeKeyD is built from the same
     * two literals as nameKeyB ^ typeKeyB in describe, so both use one key.
     */
    public String getTypeName() {
        return decryptHashAt(hashSeedA, typeKeyC ^ typeKeyD);
    }

    /**
     * writeByte keeps only the low 8 bits, so values outside -128..127 do not round-trip: 300 is
     * written as 44 and read back as 44, and 200 comes back as -56.
     */
    @Override
    public void writeTag(DataOutputStream dataOutput) throws IOException {
        dataOutput.writeByte(getValue());
    }

    /**
     * An IOException is not propagated; a CaptchaText is returned instead, holding the slot 0
     * string (nullMaskA is 0) followed by the exception message, so callers must check the
     * returned type.
     */
    public static CaptchaPacket readTag(DataInputStream dataInput) {
        try {
            return new ByteTag(dataInput.readByte());
        } catch (IOException e) {
            return new CaptchaText(decryptNullAt(nullMaskA, nameKeyA) + e.getMessage());
        }
    }

    /**
     * typeKeyA evaluates to 1, the DescribeText slot; the decrypted label is followed by the
     * decimal value.
     */
    @Override
    public String describe() {
        return describeAt(typeKeyA, nameKeyB ^ typeKeyB) + getValue();
    }

    /**
     * flagTrueMaskC is 0 and flagFalseMask is 1, so this is true for the same object or another
     * ByteTag with an equal value and false otherwise, consistent with hashCode.
     */
    @Override
    public boolean equals(Object o) {
        return this != o && (!(o instanceof ByteTag) || ((ByteTag) o).value != value)
                ? (flagTrueMaskC & 1) != 0
                : (flagFalseMask & 1) != 0;
    }

    @Override
    public int hashCode() {
        return value;
    }

    /**
     * flagsMask evaluates to 1: 134217728 is 2^27, shifting it right by 123 & 31 = 27 gives 1, and
     * the left shift by 5 overflows to 0.
     */
    @Override
    public int getPacketId() {
        return flagsMask;
    }

    /**
     * Holds one lazily computed linkage result per cell, either a value or the LinkageError raised
     * while computing it; cells 0, 2, 3 and 4 hold call sites for the four decrypt helpers and
     * cell 1 holds the bootstrap handle.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;
        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only stores into an empty cell, so when threads race, every caller gets
         * back whichever entry was stored first rather than its own.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is thrown again on every call instead of retrying the lookup.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Requires a bootstrap that takes at least two parameters, the first a Lookup; its result
         * passes through an identity handle for the class in arguments[2], which checks it against
         * that type. Errors propagate unchanged and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
         * The bootstrap result must be a CallSite whose target type equals arguments[2]; the
         * decrypt helpers pass decryptType there, which is what lets their invokeExact calls
         * match.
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
         * Maps a reflective failure to a LinkageError: an existing LinkageError cause is reused,
         * otherwise IllegalAccessError, NoSuchMethodError or NoSuchFieldError is chosen by
         * exception type, defaulting to IncompatibleClassChangeError, with the cause set to the
         * underlying cause or the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError error;
            if (thrown.getCause() instanceof LinkageError) {
                error = (LinkageError) thrown.getCause();
                return error;
            } else {
                error = new IncompatibleClassChangeError(thrown.getMessage());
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
        }

        /**
         * T is inferred as RuntimeException at call sites, so checked exceptions escape without
         * being declared; the return type lets callers write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Finds a static method of this class by a name built from bytes and a type parsed from a
     * descriptor, adapts it with asType to the requested type and wraps it in a MutableCallSite.
     * Any failure becomes a RuntimeException whose message includes the requested name and type.
     */
    private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ByteTag.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(BootstrapStrings.bootstrapDescriptor("", (byte) 11, 65), ByteTag.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapMessages.failurePrefix("", (byte) 11, 66) + name + BootstrapStrings.typeSeparator("", (byte) 11, 69) + type.toString(), e);
        }
    }

    /**
     * Evaluates to 0, the slot of the read-error text.
     */
    private static final int nullMaskA = 0 >>> 84 | 0 << -84;

    private static final long nameKeyA = Long.reverse(-817462611352751007L);

    private static final int typeKeyA = Integer.reverse(Integer.MIN_VALUE);

    private static final long nameKeyB = Long.reverse(-2835075244414733215L);

    private static final long typeKeyB = Long.reverse(3170534137668829184L);

    private static final int hashSeedA = Integer.reverse(1073741824);

    private static final long typeKeyC = Long.reverse(-2835075244414733215L);

    private static final long typeKeyD = Long.reverse(3170534137668829184L);

    private static final int nameIndex = Integer.reverse(-1073741824);

    private static final long nameKeyC = Long.reverse(-817462611352751007L);

    /**
     * The flag fields below share one pattern: a power of two rotated by distances whose low five
     * bits leave either 1 or an overflowed 0. For flagTrueMask, 2^19 >>> 19 gives 1 and 2^19 << 13
     * overflows to 0, so the field is 1.
     */
    private static final int flagsMask = (134217728 >>> 123 | 134217728 << -123) & ~0;

    private static final int flagTrueMask = (524288 >>> 19 | 524288 << ~19 + 1) & ~0;

    private static final int flagFalseMaskB = Integer.reverse(0);

    private static final int flagTrueMaskB = (65536 >>> 144 | 65536 << ~144 + 1) & ~0;

    private static final int flagFalseMaskC = Integer.reverse(0);

    private static final int flagFalseMask = (131072 >>> 177 | 131072 << -177) & ~0;

    private static final int flagTrueMaskC = 0 >>> 32 | 0 << -32;

    /**
     * Integer.reverse moves bit 29 to bit 2, giving 4; encodedCount is also 4 (8 >>> 1 is 4, 8 <<
     * 31 overflows to 0), so both arrays have one entry per slot 0..3.
     */
    private static final int cacheSize3 = Integer.reverse(536870912);

    private static final int encodedCount = (8 >>> 97 | 8 << ~97 + 1) & ~0;

    private static final String[] decodedStrings = new String[cacheSize3];
    private static final String[] encodedStrings = new String[encodedCount];

    // Looked up by name from createCallSite; decrypts the string at the given slot once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The per-call key is mixed with a fixed constant before being split into key bytes; each
        // index decrypts once, after which the cached string is returned whatever key is passed.
        long seed = 52 ^ key ^ 0xe803197b611e332fL;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherMessages.setupFailure("", (byte) 89, 70));
            }

            // Key bytes are the seed in big-endian order: byte b is taken by shifting left 8b bits
            // and then right 56, leaving bits 63-8b down to 56-8b.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (seed >>> 56));

            for (int b = 1; b < 8; ++b) {
                keyBytes[b] = (byte) ((int) (seed << b * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    static {
        // Runs before any accessor, so encodedStrings is populated before the first decryption.
        decryptStrings();
    }

    private static String decryptNameAt(int slot, long key) {
        CallSiteLinkage linked;
        resolve:
        {
            linked = CallSiteLinkage.cells.get(0);
            if (linked == null) {
                try {
                    // A LinkageError from lookupHandle or site is stored in cell 0, so each later
                    // call rethrows it instead of relinking.
                    linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
                    break resolve;
                } catch (LinkageError error) {
                    linked = CallSiteLinkage.keep(0, null, error);
                }
            }

        }

        try {
            // invokeExact needs the exact (int, long)String shape, which holds because site
            // checked the target type against decryptType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Looks up a static method of this class with the signature from bootstrapType and caches the
     * handle, or the converted failure, in cell 1, shared by all four decrypt helpers.
     */
    private static MethodHandle lookupHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ByteTag.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = int.class;
        parameters[1] = long.class;
        return MethodType.methodType(String.class, parameters);
    }

    private static void decryptStrings() {
        try {
            // Uses the same key derivation as a; any failure while setting up the cipher or key is
            // rethrown unchecked through rethrow.
            long seed = -8777545839845055205L ^ 0xe803197b611e332fL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (seed >>> 56));

            for (int b = 1; b < 8; ++b) {
                keyBytes[b] = (byte) ((int) (seed << b * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }

        // With count fixed at 1 the loop runs only step 0, so the case 0 group is what fills slots
        // 0 to 3.
        int count = 1;

        for (int step = 0; step < count; ++step) {
            switch (step) {
                case 0:
                    // Slot order matters: 0 is read-error text, 1 describe, 2 type name and 3
                    // name, matching the slot constants passed by readTag, describe, getTypeName
                    // and getName.
                    encodedStrings[0] = ReadErrorText.readErrorChunk("", (byte) 68, 66);
                    encodedStrings[1] = DescribeText.describeChunk("", (byte) 68, 65);
                    encodedStrings[2] = TypeNameText.typeNameChunk("", (byte) 68, 65);
                    encodedStrings[3] = NameText.nameChunk("", (byte) 68, 65);
                    break;
                case 1:
                    encodedStrings[0] = AlternateText.firstAlternate("", (byte) 68, 70);
                    encodedStrings[1] = AlternateDescribeText.alternateDescribeChunk("", (byte) 68, 65);
                    encodedStrings[2] = AlternateTagText.alternateTypeNameChunk("", (byte) 68, 69);
                    encodedStrings[3] = AlternateTagText.alternateNameChunk("", (byte) 68, 67);
                    break;
                case 2:
                    encodedStrings[0] = AlternateText.secondAlternate("", (byte) 68, 68);
                    break;
                case 3:
                default:
                    break;
                case 4:
                    encodedStrings[0] = SpareText.spareChunk("", (byte) 68, 67);
            }
        }
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Same unchecked rethrow as CallSiteLinkage.pass, used on the static initializer path.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Same resolution as decryptNameAt but cached in cell 2; used by readTag.
     */
    private static String decryptNullAt(int slot, long key) {
        CallSiteLinkage linked;
        resolve:
        {
            linked = CallSiteLinkage.cells.get(2);
            if (linked == null) {
                try {
                    linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
                    break resolve;
                } catch (LinkageError error) {
                    linked = CallSiteLinkage.keep(2, null, error);
                }
            }

        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same resolution, cached in cell 3; used by getTypeName.
     */
    private static String decryptHashAt(int slot, long key) {
        CallSiteLinkage linked;
        resolve:
        {
            linked = CallSiteLinkage.cells.get(3);
            if (linked == null) {
                try {
                    linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
                    break resolve;
                } catch (LinkageError error) {
                    linked = CallSiteLinkage.keep(3, null, error);
                }
            }

        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same resolution, cached in cell 4; used by describe.
     */
    private static String describeAt(int slot, long key) {
        CallSiteLinkage linked;
        resolve:
        {
            linked = CallSiteLinkage.cells.get(4);
            if (linked == null) {
                try {
                    linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
                    break resolve;
                } catch (LinkageError error) {
                    linked = CallSiteLinkage.keep(4, null, error);
                }
            }

        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
}
