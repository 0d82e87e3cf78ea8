/*
 * Wraps one 64-bit value as a tag that reads and writes it as eight bytes through DataInputStream
 * and DataOutputStream, and reports it as a number, a boolean or a suffix string. Every text the
 * class returns comes from one of four encrypted strings that the static initializer stores: the
 * read-error prefix, the suffix prefix, the display name and the name. Each text is fetched
 * through a MutableCallSite that c builds over the caching decryptor a. Each string helper links
 * its call site on first use and keeps it, or the linkage error, in its own CallSiteLinkage cell,
 * so later calls reuse it. The static initializer must finish first, because a reads
 * encryptedStrings.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.CipherErrorDecoder;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.StringDecoderB3;
import com.prisarel.antibot.StringDecryptorF;
import com.prisarel.antibot.ChatStringsB;
import com.prisarel.antibot.ByteStringDecoder2;
import com.prisarel.antibot.StringDecoderA4;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.StringDecoder42;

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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class LongTag extends NbtTag {

    /**
     * errorSeed, prefixSeedLong and displaySeedLong are the same reversed constant, so the error,
     * suffix-prefix and display strings are decrypted with one key. getName passes nameSeedLong ^
     * nameMask instead, which gives a different key.
     */
    private static final long errorSeed = Long.reverse(-7821716806816013264L);
    /**
     * The int seeds are string indices. errorKey is 0. prefixSeedInt is 1, because reversing
     * MIN_VALUE moves bit 31 to bit 0. displaySeedInt is 2, from 2^14 rotated right by 13.
     * nameSeedInt is 3, from 0xC0000000 rotated right by 190 mod 32 = 30.
     */
    private static final int prefixSeedInt = Integer.reverse(Integer.MIN_VALUE);
    private static final long prefixSeedLong = Long.reverse(-7821716806816013264L);
    private static final int displaySeedInt = 16384 >>> 13 | 16384 << -13;
    private static final long displaySeedLong = Long.reverse(-7821716806816013264L);
    private static final int nameSeedInt = (-1073741824 >>> 190 | -1073741824 << -190) & ~0;
    private static final long nameSeedLong = Long.reverse(2842807110797321264L);
    private static final long nameMask = Long.reverse(-5476377146882523136L);
    private static final int errorKey = Integer.reverse(0);
    /**
     * 1024 rotated right by 72: Java uses 72 mod 32 = 8 as the shift, so 2^10 >>> 8 gives 4, and
     * getId returns 4.
     */
    private static final int typeId = 1024 >>> 72 | 1024 << -72;
    /**
     * Only bit 0 of these flags is tested. nonZeroFlag, nonZeroBoolFlag and equalFlag evaluate to
     * 1, equalFlag through 512 rotated right by 105 mod 32 = 9. The other three are 0, so the
     * ternaries below yield plain true or false.
     */
    private static final int nonZeroFlag = Integer.reverse(Integer.MIN_VALUE);
    private static final int zeroFlag = Integer.reverse(0);
    private static final int nonZeroBoolFlag = Integer.reverse(Integer.MIN_VALUE);
    private static final int zeroBoolFlag = 0 >>> 23 | 0 << -23;
    private static final int equalFlag = 512 >>> 105 | 512 << -105;
    private static final int unequalFlag = Integer.reverse(0);
    /**
     * 256 >>> (38 mod 32 = 6) gives 4, and 256 << 26 overflows to 0, so decryptedCount is 4.
     * Reversing 2^29 gives 2^2 = 4, so both arrays have four slots, one per string index.
     */
    private static final int decryptedCount = (256 >>> 38 | 256 << ~38 + 1) & ~0;
    private static final int encryptedCount = Integer.reverse(536870912);
    /**
     * decryptedStrings caches encryptedStrings slot by slot. A null slot means that index has not
     * been decrypted yet.
     */
    private static final String[] decryptedStrings = new String[decryptedCount];
    private static final String[] encryptedStrings = new String[encryptedCount];
    private static long keyMaterial;

    static {
        // Fills encryptedStrings before any string helper can reach a. An exception here fails
        // class initialization.
        initStrings();
    }

    // Decrypts the string at the given index once and caches it; looked up by name from c
    private static String a(int stringIndex, long xorKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The call-site long is XORed with two constants to form the 64-bit key. Equal xorKey
        // values therefore give equal keys for the indices that share a seed.
        long finalKey = xorKey ^ 0x2dL ^ 0xd0edd02ebf800f67L;
        // Only the first call for an index runs the cipher. Later calls return the cached String.
        // Concurrent first calls may each decrypt, but they store the same text.
        if (decryptedStrings[stringIndex] == null) {
            Cipher instance;
            SecretKeyFactory desFactory;
            try {
                instance = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
                desFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderG.D("\u0439\u0446\u0445\u0408\u0448\u0444\u043f\u0448\u0453\u0442\u040f\u0442\u0450\u0457\u044d\u0447\u0455\u045b\u0417\u044c\u044b\u045b\u0460\u0450\u0456\u0450\u041f\u045f\u0454\u0467\u0423\u07b3\u07b8\u07aa\u0793\u07c2\u07ba\u07b0\u079c\u07c6\u07b1\u07bf\u07c7", (byte) 11, 68));
            }
            // Splits finalKey big-endian. Shifting left by 8*i and then unsigned right by 56
            // isolates byte i. For example, 0x0102030405060708 becomes {1,2,3,4,5,6,7,8}.
            byte[] key = new byte[8];
            key[0] = (byte) (finalKey >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (finalKey << (8 * i) >>> 56);
            }
            SecretKey desKey = desFactory.generateSecret(new DESKeySpec(key));
            // The IV is eight zero bytes, so the output depends only on the key and the stored
            // text.
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE.
            instance.init(2, desKey, iv);
            // The stored slot is Base64 text. It is decoded to bytes, decrypted, and read back as
            // UTF-8. A wrong key usually surfaces as the declared BadPaddingException.
            decryptedStrings[stringIndex] = new String(instance.doFinal(Base64.getDecoder().decode(encryptedStrings[stringIndex])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[stringIndex];
    }

    private static void initStrings() {
        try {
            keyMaterial = 875633633538723556L;
            long keySeed = keyMaterial ^ 0xd0edd02ebf800f67L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keySeed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keySeed << (8 * i) >>> 56);
            }
            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec paramSpec = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, paramSpec);
            // Only the first branch is ever reached
            int start = 1;
            for (int state = 0; state < start; state++) {
                switch (state) {
                    case 0: {
                        // Slots 0 to 3 receive the Base64 texts that a later decrypts: 0 for the
                        // read-error prefix, 1 for the suffix prefix, 2 for the display name and 3
                        // for the name, matching the int seeds above.
                        encryptedStrings[0] = CipherErrorDecoder.E("\u0512\u0538\u0525\u0527\u0520\u0526\u0537\u0500\u0543\u051c\u0544\u0539\u052a\u053a\u0525\u0551\u054e\u050d\u0535\u0525\u0532\u0522\u0553\u0548\u054c\u0535\u053a\u0531\u052e\u053c\u052c\u0558\u0544\u055f\u0559\u0558\u0532\u053f\u0566\u053c\u0521\u0527\u056d\u0539\u054e\u052c\u0541\u0544\u053b\u0549\u0533\u0548\u054a\u0550\u053d\u053e", (byte) 14, 69);
                        encryptedStrings[1] = StringDecoderB3.A("\u00d1\u0100\u0114\u00ec\u00e5\u00f2\u00d8\u00d5\u0115\u00d4\u00d5\u00e3", (byte) 14, 65);
                        encryptedStrings[2] = StringDecoderA4.C("\u0448\u0443\u044e\u0439\u043d\u0435\u0419\u0427\u042e\u0461\u0450\u0423\u0456\u044f\u042e\u0442\u045a\u0452\u0442\u0422\u045a\u0445\u0432\u0433", (byte) 14, 67);
                        encryptedStrings[3] = ChatStringsB.D("\u0448\u0443\u044e\u0439\u043d\u0435\u0419\u0427\u042e\u0461\u0450\u0423\u0456\u044f\u042e\u0442\u045a\u0452\u0442\u0422\u045a\u0445\u0432\u0433", (byte) 14, 68);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecoder2.F("\u0512\u0538\u0525\u0527\u0520\u0526\u0537\u0500\u0543\u051c\u0544\u0539\u052a\u053a\u0525\u0551\u054e\u050d\u0535\u0525\u0532\u0522\u0553\u0548\u054c\u0535\u053a\u0531\u052e\u053c\u052c\u0558\u0544\u055f\u0559\u0558\u0532\u053f\u0566\u053c\u0521\u0527\u056e\u0540\u056b\u054a\u052b\u0551\u054f\u052d\u0540\u0553\u054f\u052a\u0549\u0537\u056d\u057d\u0533\u055f\u053d\u0548\u057d\u0551", (byte) 14, 70);
                        encryptedStrings[1] = StringDecoderJ.F("\u051f\u053a\u0542\u0510\u0514\u053e\u0534\u054b\u0542\u054a\u0543\u0512", (byte) 14, 70);
                        encryptedStrings[2] = ErrorMessageDecoder.D("\u0448\u0443\u044e\u0439\u043d\u0435\u0419\u0427\u042e\u0461\u0450\u0431\u0424\u042d\u0443\u041f\u041f\u0428\u0438\u041d\u0436\u046b\u0432\u0433", (byte) 14, 68);
                        encryptedStrings[3] = ErrorMessageDecoder.D("\u0448\u0443\u044e\u0439\u043d\u0435\u0419\u0427\u042e\u0461\u0453\u0433\u0452\u0464\u0421\u0421\u0448\u0469\u0443\u0435\u0466\u0445\u0432\u0433", (byte) 14, 68);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoderB.D("\u0451\u0434\u0435\u044f\u043d\u0454\u044a\u042b\u0417\u0413\u0459\u0444\u0434\u0451\u0420\u0427\u0456\u041b\u043b\u041d\u0463\u045b\u0432\u0433", (byte) 14, 68);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecryptorF.D("\u0420\u0430\u0459\u0438\u0451\u0451\u042e\u0436\u0412\u045e\u043a\u0427", (byte) 14, 68);
                        break;
                    }
                }
            }
        } catch (Throwable throwable) {
            // Rethrows the original throwable unwrapped, including checked cipher exceptions.
            // Because it escapes the static initializer, the JVM reports it as a class
            // initialization failure.
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * The value is fixed at construction. equals, hashCode, the boolean views and the serialized
     * form all derive from it.
     */
    public final long value;

    public LongTag(long value) {
        this.value = value;
    }

    public static NbtTag read(DataInputStream stream) {
        try {
            // readLong consumes exactly eight bytes, high byte first, mirroring write.
            return new LongTag(stream.readLong());
        } catch (IOException e) {
            // Instead of throwing, a failed read, including EOF with fewer than eight bytes left,
            // returns an EncodedStrings tag. Its text is decrypted string 0 followed by the
            // exception message, so callers must check the returned tag's type.
            return new EncodedStrings(errorString(errorKey, errorSeed) + e.getMessage());
        }
    }

    @Override
    public boolean equals(Object object) {
        // The result is true when object is this instance, or when it is a LongTag with the same
        // value. It is false for null, for other types and for differing values. For example,
        // LongTag(7) equals LongTag(7) but not LongTag(8).
        return this != object && (!(object instanceof LongTag) || ((LongTag) object).value != value) ? (unequalFlag & 1) != 0 : (equalFlag & 1) != 0;
    }

    @Override
    public long identityLong(long a) {
        // The argument is ignored; the method always returns the stored value.
        return getValue();
    }

    @Override
    public int getId() {
        return typeId;
    }

    @Override
    public boolean isSet() {
        // True exactly when the value is nonzero: 0 gives false, while -1 and Long.MIN_VALUE give
        // true.
        return getValue() != 0 ? (nonZeroFlag & 1) != 0 : (zeroFlag & 1) != 0;
    }

    @Override
    public boolean identityBoolean(boolean bl) {
        // Same test as isSet; the bl argument is ignored.
        return getValue() != 0 ? (nonZeroBoolFlag & 1) != 0 : (zeroBoolFlag & 1) != 0;
    }

    @Override
    public long getLongValue() {
        return getValue();
    }

    @Override
    public void write(DataOutputStream stream) throws IOException {
        // Writes eight bytes, high byte first, so read restores the identical value.
        stream.writeLong(getValue());
    }

    public long getValue() {
        return value;
    }

    public String getDisplayName() {
        // Fetches decrypted string index 2.
        return displayString(displaySeedInt, displaySeedLong);
    }

    @Override
    public String getName() {
        // Fetches string index 3, whose key comes from nameSeedLong XOR nameMask rather than the
        // seed shared by the other three strings.
        return nameString(nameSeedInt, nameSeedLong ^ nameMask);
    }

    // Bootstrap for the string call sites; looked up by name from bootstrapHandle
    private static Object c(MethodHandles.Lookup lookup, String methodName, MethodType type) {
        try {
            // Finds the static method matching the descriptor and adapts it with asType to the
            // type the call site requests. The methodName argument is used only in the error
            // message.
            MethodHandle handle = lookup.findStatic(LongTag.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder42.D("\u0407\u0429\u042b\u040b\u042f\u044e\u0446\u045c\u0448\u0417\u0455\u044b\u0459\u0453\u041c\u0441\u0463\u0462\u045a\u0460\u045a\u042f", (byte) 14, 68), LongTag.class.getClassLoader()));
            // The MutableCallSite's target already has the requested type, which
            // CallSiteLinkage.site checks against the type it passed.
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            // Wraps any lookup or descriptor failure in an unchecked exception whose message
            // includes the requested name and type.
            throw new RuntimeException(StringDecoderB.B("\u00fe\u010b\u010a\u00cd\u010d\u0109\u0104\u010d\u0118\u0107\u00d4\u0107\u0115\u011c\u0112\u010c\u011a\u0120\u00dc\u0111\u0110\u0120\u0125\u0115\u011b\u0115\u00e4\u0124\u0119\u012c\u00e8\u0478\u047d\u046f\u0458\u0487\u047f\u0475\u0461\u048b\u0476\u0484\u048c\u0100", (byte) 14, 66) + methodName + ByteStringDecoder2.A("\u00d5", (byte) 14, 65) + type.toString(), e);
        }
    }

    @Override
    public int hashCode() {
        // Truncates to the low 32 bits, so 5 and 0x100000005L share hash 5. This stays consistent
        // with equals, because equal values give equal hashes.
        return (int)value;
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        // Generic erasure makes the cast unchecked, so any Throwable escapes without being
        // declared. The method never returns normally; its return type only lets callers write
        // throw.
        throw (T) throwable;
    }

    @Override
    public String getSuffix() {
        // Appends the value in decimal, so -5 yields the decrypted index-1 text followed by "-5".
        return prefixString(prefixSeedInt, prefixSeedLong) + this.getValue();
    }

    private static String errorString(int v, long id) {
        // Cell 2 holds this helper's call site. It is linked once and then reused.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                // The bootstrap receives this class's lookup, a fixed name and the
                // (int,long)String type, and returns a site whose target decrypts by index and
                // key.
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSignature()), null);
            } catch (LinkageError error) {
                // A linkage failure is kept in the cell, so every later call rethrows the same
                // error instead of retrying.
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            // The String cast and the int and long arguments must match the target type exactly,
            // or invokeExact throws WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(v, id);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, unchanged and unchecked.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType bootstrapType() {
        // Matches the shape of c: a Lookup, a name and a requested MethodType in, an Object out.
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to c. All four string helpers share it, so c is looked up only
        // once.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(LongTag.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are converted to the matching LinkageError before
                // being cached.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType stringSignature() {
        // (int, long) to String, the shape every string helper invokes.
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    private static String prefixString(int v, long id) {
        // Cell 0 belongs to the suffix prefix.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSignature()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(v, id);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String nameString(int v, long l) {
        // Cell 4 belongs to the name.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSignature()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(v, l);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String displayString(int v, long v1) {
        // Cell 3 belongs to the display name.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSignature()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(v, v1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, one cell each
    private static final class CallSiteLinkage {

        /**
         * Cells 0 to 4: 0 is the prefix site, 1 the bootstrap handle, 2 the error site, 3 the
         * display site and 4 the name site.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);

        /**
         * Exactly one of value and error is used: get throws error when it is set and otherwise
         * returns value.
         */
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // Only the first holder stored in a cell is kept. A thread that loses the race gets
            // the winner's holder back, so every caller sees the same site or error.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                // The bootstrap is invoked with (lookup, name, type), so arguments[2] is the
                // requested MethodType.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite)made;
                // Rejects a site whose target type differs from the requested one, so the exact
                // invocations in the helpers cannot mismatch.
                if (!callSite.getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                // The bootstrap must take at least two parameters and a Lookup first. Its result
                // is passed through an identity handle of type arguments[2], which converts it to
                // that class.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError error;
            // A LinkageError cause is returned as is. Otherwise the exception kind picks
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, and any other kind
            // becomes IncompatibleClassChangeError.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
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
            // The new error's cause is the original's cause when it has one, otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Same unchecked rethrow as rethrowUnchecked, used by the string helpers.
            throw (T) thrown;
        }
    }

}
