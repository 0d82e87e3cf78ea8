/*
 * Reads, skips and writes tagged binary values keyed by a one-byte type id, and lazily resolves
 * one cached string used in the error text for unknown ids. readTag and skipTag dispatch ids 1 to
 * 12 to the concrete tag classes or to fixed byte counts, while writeTag emits only the id. The
 * string path runs siteCall, then bootstrapHandle, then c, then the method found by c. The handle
 * and call site are cached in LinkageCell slots and the decrypted text in decodedStrings3. The
 * static initializer must first fill encodedStrings2 and cipherKey.
 */
package com.prisarel.antibot.captcha.bootstrap;

import com.prisarel.antibot.CharDecoder;
import com.prisarel.antibot.CharUnmasker;
import com.prisarel.antibot.StringDecoder;
import com.prisarel.antibot.StringDeobfuscator;
import com.prisarel.antibot.StringShifter;
import com.prisarel.antibot.StringUnmasker;
import com.prisarel.antibot.TextDecoder;
import com.prisarel.antibot.TextUnmasker;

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

public abstract class NbtTag extends CaptchaRenderer {

    /**
     * siteSeedInt is Integer.reverse(0), so 0; siteCall passes it as the string index.
     * siteSeedLong is the long that the looked-up method XORs into its key.
     */
    public static int siteSeedInt = Integer.reverse(0);
    public static long siteSeedLong = Long.reverse(6957834745213272419L);

    /**
     * Each expression is a rotate or bit reverse that evaluates to a plain width: 1, 2, 4, 8, 4
     * and 8. For sizeByte, 1024 >>> 74 uses shift 10 (74 mod 32) and gives 1, while 1024 << -74
     * uses shift 22 and overflows to 0. skipTag skips these counts for ids 1 to 6.
     */
    public static int sizeByte = (1024 >>> 74 | 1024 << ~74 + 1) & ~0; public static int sizeShort = Integer.reverse(1073741824); public static int sizeInt = (67108864 >>> 216 | 67108864 << -216) & ~0; public static int sizeLong = (2 >>> 158 | 2 << -158) & ~0; public static int sizeFloat = (1 >>> 222 | 1 << -222) & ~0; public static int sizeDouble = Integer.reverse(268435456);
    /**
     * Integer.reverse(MIN_VALUE) moves bit 31 to bit 0, so both counts are 1 and both arrays below
     * hold a single slot, index 0.
     */
    public static int decodedCount = Integer.reverse(Integer.MIN_VALUE);
    public static int encodedCount = Integer.reverse(Integer.MIN_VALUE);
    public static String[] decodedStrings3 = new String[decodedCount];
    public static String[] encodedStrings2 = new String[encodedCount];
    public static long cipherKey;

    public abstract int getTypeId();

    static {
        // Runs before any static use, so encodedStrings2[0] is set before the lookup can ask for
        // it; a throw here fails class initialization.
        initStrings();
    }

    /**
     * Ids outside 1..12 do not throw; they yield an NbtCaptchaText whose message is a looked-up string
     * followed by the id.
     */
    public static NbtTag readTag(byte id, DataInputStream in) {
        // Each case hands the same stream to that type's own reader, so the caller must already
        // have consumed the id byte.
        switch(id) {
            case 1: return CaptchaCode.read(in);
            case 2: return ShortTag.read(in);
            case 3: return IntTag.read(in);
            case 4: return CaptchaToken.readFrom(in);
            case 5: return FloatTag.readTag(in);
            case 6: return DoubleTag.read(in);
            case 7: return ByteArrayTag.readTag(in);
            case 8: return EncryptedString.readFrom(in);
            case 9: return ListTag.readTag(in);
            case 10: return CompoundTag.read(in);
            case 11: return IntDataBlock.readFrom(in);
            case 12: return LongArrayData.read(in);
            // The byte id is appended in decimal, so id 13 gives the looked-up string followed by
            // "13" and id -1 gives it followed by "-1".
            default: return new NbtCaptchaText(siteCall(siteSeedInt, siteSeedLong) + id);
        }
    }

    public void writeTag(DataOutputStream out) throws IOException {
        // writeByte keeps the low 8 bits of getTypeId(); only the id is written here.
        out.writeByte(getTypeId());
    }

    /**
     * Unknown ids skip nothing. Any IOException is swallowed, so after a failure the stream may
     * sit part way through a value with no signal to the caller.
     */
    public static void skipTag(byte id, DataInputStream in) {
        try {
            switch(id) {
                // skipBytes may skip fewer bytes than asked, for example at end of stream, and the
                // returned count is ignored.
                case 1: { in.skipBytes(sizeByte); break; }
                case 2: { in.skipBytes(sizeShort); break; }
                case 3: { in.skipBytes(sizeInt); break; }
                case 4: { in.skipBytes(sizeLong); break; }
                case 5: { in.skipBytes(sizeFloat); break; }
                case 6: { in.skipBytes(sizeDouble); break; }
                case 7: ByteArrayTag.skipTag(in); break;
                case 8: EncryptedString.skipString(in); break;
                case 9: ListTag.skipTag(in); break;
                case 10: CompoundTag.readEntries(in); break;
                case 11: IntDataBlock.skipData(in); break;
                case 12: LongArrayData.skipRecords(in); break;
            }
        } catch (IOException ignored) {}
    }

    // Decrypts and caches the string at index i; resolved by name from the call site bootstrap
    private static String a(int i, long u) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is u XOR 0x66 XOR a fixed mask; initStrings applies the same mask without the
        // 0x66.
        long l1 = u;
        l1 ^= 0x66L;
        l1 ^= 0x15b599c216c6f0c7L;

        // Decryption happens only once per index; later calls return the cached String. The check
        // is unsynchronized, so two threads may both decrypt before one stores.
        if (decodedStrings3[i] == null) {
            javax.crypto.Cipher cipher2;
            javax.crypto.SecretKeyFactory skf;

            try {
                // Cipher and key-factory names come from byte arrays; a lookup failure becomes a
                // RuntimeException with a decoded message.
                cipher2 = javax.crypto.Cipher.getInstance(new String(new byte[]{(byte) (41 + 27), (byte) (4 + 65),
                        (byte) (66 + 17), (byte) (24 + 23), 67, (byte) (47 + 19), (byte) (29 + 38), (byte) (3 + 44),
                        (byte) (11 + 69), (byte) (40 + 35), (byte) (4 + 63), (byte) (10 + 73), (byte) (17 + 36), 80,
                        (byte) (89 + 8), (byte) (68 + 32), (byte) (21 + 79), (byte) (84 + 21), (byte) (39 + 71),
                        (byte) (98 + 5)}, StandardCharsets.UTF_8));
                skf = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[]{(byte) (43 + 25), 69, (byte) (80 + 3)},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder.decode("\u00fe\u010b\u010a\u00cd\u010d\u0109\u0104\u010d\u0118\u0107\u00d4\u0107\u0115\u011c\u0112\u010c\u011a\u0120\u00dc\u0111\u0110\u0120\u0125\u0115\u011b\u0115\u00e4\u0124\u0119\u012c\u00e8\u046e\u044e\u046e\u047f\u0474\u0462\u0488\u0461",
                        (byte) 14, 66));
            }

            // Splits l1 big-endian: (l1 << 8k) >>> 56 isolates byte k. For example,
            // 0x0102030405060708L gives bytes 01, 02 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(l1 >>> 56);
            for (int k = 1; k < 8; ++k) {
                keyBytes[k] = (byte)(l1 << k * 8 >>> 56);
            }

            // DESKeySpec reads the first 8 bytes as the key.
            javax.crypto.spec.DESKeySpec desKeySpec = new javax.crypto.spec.DESKeySpec(keyBytes);
            java.security.Key key = skf.generateSecret(desKeySpec);
            // The IV is 8 zero bytes, so the same key and input always give the same output.
            javax.crypto.spec.IvParameterSpec ivParameterSpec = new javax.crypto.spec.IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher2.init(2, key, ivParameterSpec);
            // The stored text is Base64, decoded to bytes and decrypted; the plaintext is read as
            // UTF-8. Index i must be 0 because both arrays have length 1.
            decodedStrings3[i] = new String(cipher2.doFinal(Base64.getDecoder().decode(encodedStrings2[i])), StandardCharsets.UTF_8);
        }

        return decodedStrings3[i];
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Delegates to initEncodedStrings, which performs the actual Object.clone copy.
        return initEncodedStrings();
    }
    public NbtTag initEncodedStrings() throws CloneNotSupportedException {
        // Any CloneNotSupportedException from the superclass clone propagates unchanged.
        return (NbtTag) super.clone();
    }

    // Bootstrap for the cached call site; links to the string decryption method
    private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // Looks up a static method of NbtTag whose name and descriptor are built from encoded
            // values. asType(type) adapts it to the site type (int, long) -> String, and the
            // result is wrapped in a MutableCallSite.
            return new MutableCallSite(caller.findStatic(
                    NbtTag.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(CharUnmasker.decode("\u0511\u0533\u0535\u0515\u0539\u0558\u0550\u0566\u0552\u0521\u055f\u0555\u0563\u055d\u0526\u054b\u056d\u056c\u0564\u056a\u0564\u0539",
                                    (byte) 45, 70),
                            NbtTag.class.getClassLoader())
            ).asType(type));
        } catch (Exception e) {
            // The message joins a decoded prefix, the requested name, a decoded separator and the
            // type, and keeps the cause; this is the only use of name.
            throw new RuntimeException(TextUnmasker.decode("\u013c\u0149\u0148\u010b\u014b\u0147\u0142\u014b\u0156\u0145\u0112\u0145\u0153\u015a\u0150\u014a\u0158\u015e\u011a\u014f\u014e\u015e\u0163\u0153\u0159\u0153\u0122\u0162\u0157\u016a\u0126\u04ac\u048c\u04ac\u04bd\u04b2\u04a0\u04c6\u049f\u013a",
                    (byte) 45, 65) + name + StringShifter.decode("\u0113", (byte) 45, 65)
                    + type.toString(), e);
        }
    }

    private static void initStrings()  {
        try {
            // Sets the shared key field, then derives l1 from it with the same mask that the
            // lookup method uses.
            cipherKey = -4142341525343506080L;

            long l1 = cipherKey;
            l1 ^= 0x15b599c216c6f0c7L;

            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(new String(
                    new byte[]{(byte) (13 + 55), (byte) (26 + 43), (byte) (17 + 66), (byte) (30 + 17), (byte) (40 + 27),
                            (byte) (15 + 51), (byte) (21 + 46), (byte) (19 + 28), 80, 75, (byte) (16 + 51),
                            (byte) (61 + 22), (byte) (29 + 24), (byte) (33 + 47), (byte) (10 + 87), (byte) (2 + 98),
                            (byte) (5 + 95), (byte) (62 + 43), (byte) (5 + 105), (byte) (74 + 29)}, StandardCharsets.UTF_8));
            javax.crypto.SecretKeyFactory skf = javax.crypto.SecretKeyFactory.getInstance(new String(
                    new byte[]{68, 69, (byte) (44 + 39)}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(l1 >>> 56);
            for (int a2 = 1; a2 < 8; ++a2) {
                keyBytes[a2] = (byte)(l1 << a2 * 8 >>> 56);
            }

            javax.crypto.spec.DESKeySpec desKeySpec = new javax.crypto.spec.DESKeySpec(keyBytes);
            java.security.Key key = skf.generateSecret(desKeySpec);
            javax.crypto.spec.IvParameterSpec ivParameterSpec = new javax.crypto.spec.IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);

            // With length 1 the loop makes one pass at index 0, so case 0 stores the encoded text
            // at encodedStrings2[0], which the lookup later Base64-decodes.
            final int length = 1;
            for (int index = 0; index < length; index++) {
                switch (index) {
                    case 0:
                        encodedStrings2[0] = StringDeobfuscator.decode("\u0569\u056b\u0542\u053d\u0541\u0556\u0562\u0550\u0566\u057c\u0572\u0574\u054e\u0579\u054f\u0562\u0542\u0563\u055d\u053e\u057e\u053f\u0559\u0580\u0549\u0580\u055a\u057a\u0564\u054b\u057b\u0586",
                                (byte) 108, 68);
                        break;
                    case 1:
                        encodedStrings2[0] = CharDecoder.decode("\u01c7\u01c9\u01a0\u019b\u019f\u01b4\u01c0\u01ae\u01c4\u01da\u01d0\u01d2\u01ac\u01d7\u01ad\u01c0\u01a0\u01c1\u01bb\u019c\u01dc\u01e6\u01b0\u01a1\u01e4\u01c5\u01e9\u01e9\u01e5\u01d7\u01e9\u01a9",
                                (byte) 108, 66);
                        break;
                    case 2:
                        encodedStrings2[0] = StringUnmasker.decode("\u059f\u056b\u055e\u0574\u05a0\u05a5\u0582\u0577\u0597\u0573\u0563\u05ab\u059f\u0581\u057d\u056f\u059f\u0581\u0570\u0593\u0587\u057e\u057b\u057c",
                                (byte) 108, 70);
                        break;
                    case 4:
                        encodedStrings2[0] = TextDecoder.decode("\u0572\u0531\u055d\u0567\u052c\u056f\u0557\u0532\u0554\u0533\u0545\u057e\u055b\u0576\u053f\u054e\u054f\u056c\u0578\u0578\u0564\u055f\u054c\u054d",
                                (byte) 108, 68);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Throwable thrown) {
            // Rethrows the original throwable unwrapped, even a checked one.
            throw rethrow(thrown);
        }
    }

    /**
     * T is inferred as an unchecked type at the call site, so checked throwables escape without a
     * throws clause. The RuntimeException return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T { throw (T) throwable; }

    /**
     * Both arguments are forwarded to the linked target, which uses type as the string index and
     * methodId as its key input.
     */
    private static String siteCall(int type, long methodId) {
        // Slot 0 holds the linked call site, so linking happens once and later calls reuse it.
        LinkageCell callsite = LinkageCell.cells.get(0);
        if (callsite == null) {
            try {
                // The bootstrap receives a lookup, a fixed name and siteType(), the same trio a
                // JVM bootstrap method gets.
                callsite = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError e) {
                // A linkage failure is cached as well, so every later call rethrows that same
                // error without retrying.
                callsite = LinkageCell.keep(0, null, e);
            }
        }

        try {
            // invokeExact requires the exact (int, long) -> String shape; the argument types and
            // the String cast match what site() already checked.
            return (String) ((CallSite) callsite.get()).getTarget().invokeExact(type, methodId);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    /**
     * Slot 1 caches the bootstrap handle, or the LinkageError from finding it.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell handle = LinkageCell.cells.get(1);
        if (handle == null) {
            try {
                handle = LinkageCell.keep(1, MethodHandles.lookup().findStatic(NbtTag.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective lookup failures are turned into the matching LinkageError before
                // caching.
                handle = LinkageCell.keep(1, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                handle = LinkageCell.keep(1, null, e);
            }
        }
        return (MethodHandle) handle.get();
    }

    /**
     * Matches the signature of c: (Lookup, String, MethodType) -> Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] args = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, args);
    }

    /**
     * The shape every linked target must have exactly; site() compares against it.
     */
    private static MethodType siteType() {
        Class<?>[] args = { int.class, long.class };
        return MethodType.methodType(String.class, args);
    }

    // Caches linked call sites and handles, or the error their linkage raised
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first cell stored in a slot; a thread that loses a race gets the
         * winner's cell back, so all callers share one result.
         */
        static LinkageCell keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new LinkageCell(value, error));
            return cells.get(slot);
        }

        /**
         * A failed link rethrows the stored error on each access instead of returning null.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args are expected as lookup, name and type, so args[2] is the MethodType the
                // target must equal.
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return value;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first. The result
                // is passed through an identity handle for the class in args[2], which casts it to
                // that class.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned directly. Otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError and NoSuchFieldException
         * to NoSuchFieldError; any other exception becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            } else {
                LinkageError err = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    err = new IllegalAccessError(e.getMessage());
                }

                if (e instanceof NoSuchMethodException) {
                    err = new NoSuchMethodError(e.getMessage());
                }

                if (e instanceof NoSuchFieldException) {
                    err = new NoSuchFieldError(e.getMessage());
                }

                // The cause is the original cause when present, else the reflective exception
                // itself.
                err.initCause(e.getCause() == null ? e : e.getCause());
                return err;
            }
        }

        /**
         * Throws e unchanged, as rethrow does, so checked throwables from invokeExact leave
         * siteCall unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T)e;
        }
    }
}
