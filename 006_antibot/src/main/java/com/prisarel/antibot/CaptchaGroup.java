/*
 * Builds named groups of captcha entries from compound tags and writes each group to a Netty
 * buffer in one of two layouts, chosen by what the peer's protocol supports. The static
 * initializer first sets a set of numeric fields, allocates two string tables and fills the
 * encoded one, and only then builds ROOT and the four group lists from CaptchaSettings. That order
 * matters because collectGroups and toString fetch their tag keys and labels through the
 * linkedString methods. Each of those lazily links a cached call site through the bootstrap c to
 * the decoder a, which decrypts one Base64 entry of encodedStrings and memoizes it in
 * decodedStrings.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import static java.nio.charset.StandardCharsets.UTF_8;

public class CaptchaGroup implements Handler2 {

    /**
     * Wraps the base challenge as a group with only a captcha and no name or children, so it has
     * content only for the ungrouped write layout.
     */
    public static final CaptchaGroup ROOT;

    /**
     * Each list is filled once by collectGroups during class initialization, from a different
     * settings compound.
     */
    public static final List<CaptchaGroup> bootGroups;
    public static final List<CaptchaGroup> mainGroups;
    public static final List<CaptchaGroup> extraGroups;
    public static final List<CaptchaGroup> groups;

    /**
     * Set to the compound's key by collectGroups, and null for ROOT.
     */
    private final String name;
    /**
     * Null for every group made by collectGroups, and set only for ROOT.
     */
    private final com.prisarel.antibot.captcha.nbt.CompoundTag captcha;
    /**
     * Built by collectGroups in the order its source list iterates, and null for ROOT.
     */
    private final CaptchaEntry[] children;

    public CaptchaGroup(com.prisarel.antibot.captcha.nbt.CompoundTag captcha, String name, CaptchaEntry[] children) {
        this.captcha = captcha;
        this.name = name;
        this.children = children;
    }

    public com.prisarel.antibot.captcha.nbt.CompoundTag getCaptcha() {
        return captcha;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the stored array itself rather than a copy, so writes to it change what write()
     * serializes.
     */
    public CaptchaEntry[] getChildren() {
        return children;
    }

    /**
     * Each top-level key of the compound becomes one group, and the groups come out in the
     * compound's iteration order, so an empty compound yields an empty list. The tag keys come
     * from linkedString4 to 6, which need the string tables that the static initializer fills
     * before it calls this method.
     */
    public static List<CaptchaGroup> collectGroups(com.prisarel.antibot.captcha.nbt.CompoundTag captcha) {
        List<CaptchaGroup> groups = new ArrayList<>();
        for (com.prisarel.antibot.captcha.nbt.NamedTag namedTag : captcha) {
            String groupName = namedTag.key;
            List<CaptchaEntry> entries = new ArrayList<>();
            // Descends from the group's own compound into a nested tag and takes its list, so each
            // group reads only its own entries.
            for (com.prisarel.antibot.captcha.nbt.Packet tag : captcha.getTag(groupName).getTag(linkedString4(shiftB, shiftD)).getEmptyList().tags) {
                // Each element must be a compound, because both of the entry's fields are read as
                // named subtags below.
                com.prisarel.antibot.captcha.nbt.CompoundTag entry = tag.asCompound();
                entries.add(new CaptchaEntry(
                        entry.getTag(linkedString5(entryFlag, seedF)).getValue(),
                        entry.getTag(linkedString6(rejectFlag, blockedFlag ^ shiftI)).asCompound()
                ));
            }
            // Passes a presized array to toArray; if it is shorter than the list, the standard
            // library allocates a correctly sized array instead.
            groups.add(new CaptchaGroup(null, groupName, entries.toArray(new CaptchaEntry[allowedFlag])));
        }
        return groups;
    }

    /**
     * Tells the caller which section this handler belongs to.
     */
    @Override
    public Section getSection() {
        return Section.GROUPS;
    }

    @Override
    public void write(ByteBuf byteBuf, CaptchaPart protocolSupport) {
        // The grouped layout writes the name, then the child count as a VarInt, then each child in
        // array order. A group from collectGroups always has a name and children but a null
        // captcha, so it only has meaningful data in this branch.
        if (protocolSupport.supports(CaptchaPart.GROUPED)) {
            VarIntWriter.writeString(byteBuf, name);
            VarIntWriter.writeVarInt(byteBuf, children.length);
            for (CaptchaEntry entry : children) {
                entry.write(byteBuf);
            }
        } else {
            // The fallback writes the whole compound as a named tag with a null name, which is the
            // only layout that uses the captcha field.
            VarIntWriter.writeNamedTag(byteBuf, captcha, null);
        }
    }

    @Override
    public String toString() {
        // Separates the fields with labels fetched from linkedString0 to 3. The first call
        // decrypts each label and caches it, so every later call is just a lookup. deepToString
        // prints a null children array as "null".
        return linkedString0(loopbackFlag, logFlag ^ logCode) + getCaptcha() + linkedString1(offsetN, sessionFlag) + getName() + linkedString2(entries2, shiftQ) + Arrays.deepToString(getChildren()) + linkedString3(maskR & indexOffset, probeIndex);
    }

    private static long shiftQ;
    private static long keyBits;
    private static int decodedCount;
    private static int shiftB;
    private static long shiftD;
    private static long shiftI;
    private static int maskR;

    private static int delayFlag;
    private static long probeIndex;
    private static long sessionFlag;
    private static String[] decodedStrings;
    private static long logFlag;
    private static int rejectFlag;
    private static long seedF;
    private static int loopbackFlag;
    private static int entryFlag;
    private static int allowedFlag;
    private static long blockedFlag;
    private static int indexOffset;
    private static long logCode;
    private static int offsetN;
    private static int entries2;
    private static int decodedCache;

    /**
     * Holds Base64 ciphertexts indexed like decodedStrings; each slot is filled by initStrings
     * before a() can read it.
     */
    private static String[] encodedStrings;

    // Decrypts and caches the string constant at the given index; found by name from c(...).
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends on the caller's seed, so the same index decrypts correctly only with the
        // seed its call site passes.
        long key = seed ^ '8' ^ 0x7EA855D13C5AC984L;
        // Memoizes each decrypted string, so the cipher work happens once per index.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (13 + 55), (byte) (69), (byte) (5 + 78), (byte) (6 + 41), (byte) (15 + 52), (byte) (8 + 58), (byte) (56 + 11), (byte) (17 + 30), (byte) (12 + 68), (byte) (44 + 31), (byte) (8 + 59), (byte) (11 + 72), (byte) ('5'), (byte) (52 + 28), (byte) (73 + 24), (byte) (74 + 26), (byte) (67 + 33), (byte) (77 + 28), (byte) (42 + 68), (byte) (18 + 85)}, UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (68), (byte) (69), (byte) (78 + 5)}, UTF_8));
            } catch (Exception e) {
                // Any failure to obtain the cipher or key factory becomes an unchecked exception,
                // so a class-initialization caller sees it as an error.
                throw new RuntimeException(CipherStringsTen.decipher("\u04f9\u0506\u0505\u04c8\u0508\u0504\u04ff\u0508\u0513\u0502\u04cf\u0502\u0510\u0517\u050d\u0507\u0515\u051b\u04d7\u085f\u085c\u0865\u0874\u0860\u085f\u0878\u0867\u086b\u0852\u0853", (byte) 'K', 68));
            }

            // Spreads the 64-bit key big-endian into eight bytes. Byte 0 is the top byte, and byte
            // i is produced by shifting left 8*i bits and then keeping the top eight. For example,
            // key 0x0102030405060708 gives bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56 << 0));

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (key << 8 * i >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE, and it uses an all-zero eight-byte IV.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), UTF_8);
        }
        return decodedStrings[index];
    }

    static {
        // These assignments must all run before the arrays are sized and before initStrings, ROOT
        // and the group lists, since those later steps read the values set here.
        shiftB = 0 >>> 227 | 0 << ~227 + 1;
        shiftD = Long.reverse(-4006484043001767056L);
        entryFlag = 16384 >>> 14 | 16384 << ~14 + 1;
        seedF = Long.reverse(-4006484043001767056L);
        rejectFlag = Integer.reverse(1073741824);
        blockedFlag = Long.reverse(-3141792914546631824L);
        shiftI = Long.reverse(2017612633061982208L);
        allowedFlag = (0 >>> 223 | 0 << ~223 + 1) & -1;
        loopbackFlag = Integer.reverse(-1073741824);
        logFlag = Long.reverse(-3141792914546631824L);
        logCode = Long.reverse(2017612633061982208L);
        offsetN = Integer.reverse(536870912);
        sessionFlag = Long.reverse(-4006484043001767056L);
        entries2 = 167772160 >>> 121 | 167772160 << ~121 + 1;
        shiftQ = Long.reverse(-4006484043001767056L);
        maskR = Integer.reverse(1610612736);
        indexOffset = (-1 >>> 175 | -1 << ~175 + 1) & -1;
        probeIndex = Long.reverse(-4006484043001767056L);
        decodedCount = Integer.reverse(-536870912);
        delayFlag = (1879048192 >>> 188 | 1879048192 << ~188 + 1);
        decodedCache = Integer.reverse(0);
        // The two tables are sized from values computed just above, and every index later passed
        // to a() must fall within them.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[(delayFlag)];
        // Must run before collectGroups, whose key lookups decrypt entries from encodedStrings.
        initStrings();
        // ROOT and bootGroups each call buildChallenge separately on the same settings object with
        // the same argument.
        ROOT = new CaptchaGroup(CaptchaSettings.primary.buildChallenge(CaptchaPart.BASE), null, null);
        bootGroups = collectGroups(CaptchaSettings.primary.buildChallenge(CaptchaPart.BASE));
        mainGroups = collectGroups(CaptchaSettings.fontData);
        extraGroups = collectGroups(CaptchaSettings.arrowImage);
        groups = collectGroups(CaptchaSettings.logoImage);
    }

    private static void initStrings() {
        try {
            // Builds the key bytes and a decrypting cipher the same way a() does. The result is
            // not kept, so it only has to succeed for encodedStrings to be filled.
            keyBits = 1070688337399408171L;
            long key = keyBits ^ 0x7EA855D13C5AC984L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (62 + 6), (byte) (25 + 44), (byte) (75 + 8), (byte) (29 + 18), (byte) (13 + 54), (byte) (58 + 8), (byte) (16 + 51), (byte) '/', (byte) (17 + 63), (byte) (28 + 47), (byte) 'C', (byte) (42 + 41), (byte) (46 + 7), (byte) (59 + 21), (byte) (66 + 31), (byte) (33 + 67), (byte) (100), (byte) (48 + 57), (byte) (73 + 37), (byte) (88 + 15)}, UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (64 + 4), (byte) (69), (byte) 'S'}, UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56 << 0));
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (key << 8 * i >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Because count is 1, the loop runs a single time with step 0, which fills slots 0
            // through 6 of encodedStrings through the helper decoders.
            int count = 1;
            for (int step = 0; step < count; ++step) {
                switch (step) {
                    case 0:
                        encodedStrings[0] = DecoderSix.unwrap("\u056a\u0570\u0578\u056e\u0553\u0549\u0538\u053c\u056b\u055b\u0575\u0548", (byte) 68, 69);
                        encodedStrings[1] = CipherStringsOne.reveal("\u0551\u0563\u0553\u0546\u0558\u0570\u0573\u054d\u053b\u0555\u0579\u0548", (byte) 68, 70);
                        encodedStrings[2] = CipherStringsSeven.decode("\u0153\u0161\u0183\u014b\u0183\u0159\u0177\u015c\u0184\u0172\u0174\u014f", (byte) 68, 65);
                        encodedStrings[3] = EncodedStrings05.unwrap("\u0543\u0577\u056c\u0544\u0574\u0574\u0547\u055d\u057e\u053c\u055d\u054e\u0540\u0574\u0587\u0567\u0576\u057b\u0559\u0578\u056a\u0582\u0566\u054d\u0560\u0582\u058c\u0592\u0581\u0597\u054e\u0567", (byte) 68, 69);
                        encodedStrings[4] = DecoderFour.decode("\u015d\u0171\u016d\u0178\u0181\u0179\u0144\u013f\u015f\u0171\u0188\u014f", (byte) 68, 65);
                        encodedStrings[5] = DecoderNine.decode("\u0181\u013f\u0150\u0156\u0142\u016e\u013d\u0168\u017d\u0156\u0165\u017e\u0180\u016c\u0185\u018f\u017d\u016d\u014e\u0153\u014e\u016d\u015a\u015b", (byte) 68, 66);
                        encodedStrings[6] = CipherStringsFive.decode("\u04cb\u04e6\u04f2\u04fb\u04b6\u04fc\u04d9\u04d0\u04d4\u04c3\u04ee\u04c9", (byte) 68, 67);
                        break;
                    case 1:
                        encodedStrings[0] = CipherStringsFour.reveal("\u0564\u0569\u0564\u0574\u055d\u0548\u053e\u0577\u0555\u0573\u055b\u0548", (byte) 68, 70);
                        encodedStrings[1] = DecoderThree.decode("\u0573\u0544\u0535\u0570\u053d\u054b\u055f\u0558\u056f\u054f\u0557\u0548", (byte) 68, 70);
                        encodedStrings[2] = DecoderEight.decode("\u04f2\u04e3\u04fd\u04d5\u04d9\u04de\u04b2\u04ca\u04d9\u04c0\u04ce\u04f3\u0502\u04c3\u04fa\u04d2\u04e6\u050b\u04f4\u04cc\u04e9\u04e7\u04d4\u04d5", (byte) 68, 68);
                        encodedStrings[3] = CipherStringsTen.decode("\u014a\u017e\u0173\u014b\u017b\u017b\u014e\u0164\u0185\u0143\u0164\u0155\u0147\u017b\u018e\u016e\u017d\u0182\u0160\u017f\u0171\u018c\u017e\u0170\u0178\u0199\u016e\u0166\u019b\u018c\u0195\u0188", (byte) 68, 65);
                        encodedStrings[4] = CipherStringsEight.decode("\u0132\u016f\u0155\u013f\u017c\u013b\u0142\u0144\u0170\u0158\u014a\u0154\u017e\u0177\u018f\u0169\u018d\u0191\u0148\u014a\u017e\u0183\u015a\u015b", (byte) 68, 66);
                        encodedStrings[5] = DecoderSix.decode("\u0181\u013f\u0150\u0156\u0142\u016e\u013d\u0168\u017d\u0156\u0165\u0156\u0181\u0167\u014d\u0179\u0147\u0187\u0170\u0167\u0165\u015d\u015a\u015b", (byte) 68, 65);
                        encodedStrings[6] = MessageStringsH.decode("\u04c6\u04cf\u04f3\u04dc\u04df\u04dc\u04ed\u04ee\u04de\u04ce\u04fe\u04c9", (byte) 68, 67);
                        break;
                    case 2:
                        encodedStrings[0] = CipherStringsFour.decipher("\u04b3\u04f1\u04d3\u04b5\u04dd\u04f6\u04f9\u04fe\u04b9\u04fd\u04f0\u04c3\u04d2\u0502\u04e4\u04fc\u04f6\u04d4\u04db\u0505\u04ee\u04d8\u04fa\u0512\u04fc\u0504\u04f3\u04e3\u04f5\u04d6\u04cf\u04e8", (byte) 68, 68);
                        break;
                    case 4:
                        encodedStrings[0] = EncodedStrings05.decode("\u0156\u0140\u014f\u0179\u015f\u0164\u0181\u0159\u0148\u0152\u015d\u0148\u018b\u0159\u017f\u018e\u0189\u018c\u0163\u0185\u0194\u015d\u015a\u015b", (byte) 68, 65);
                        break;
                    default:
                }
            }

        } catch (Throwable thrown) {
            // Rethrows any checked exception from the cipher setup unchanged, without declaring or
            // wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    // Bootstrap for the string call sites; binds them to the decoder a(int, long).
    private static Object c(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type) {
        try {
            // Looks up the target by name and descriptor, then adapts it to the call site's type
            // with asType. The resulting MutableCallSite keeps that fixed target, and the name
            // argument is used only in the error message.
            return new MutableCallSite(lookup.findStatic(CaptchaGroup.class, new String(new byte[]{97}, UTF_8), MethodType.fromMethodDescriptorString(EncodedStrings10.decode("\u00ed\u010f\u0111\u00f1\u0115\u0134\u012c\u0142\u012e\u00fd\u013b\u0131\u013f\u0139\u0102\u0127\u0149\u0148\u0140\u0146\u0140\u0115", (byte) 35, 65), CaptchaGroup.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Wraps any lookup failure with the requested name and type appended, so the caller
            // can see which site failed to link.
            throw new RuntimeException(DecoderSix.decode("\u0128\u0135\u0134\u00f7\u0137\u0133\u012e\u0137\u0142\u0131\u00fe\u0131\u013f\u0146\u013c\u0136\u0144\u014a\u0106\u048e\u048b\u0494\u04a3\u048f\u048e\u04a7\u0496\u049a\u0481\u0482\u011d", (byte) 35, 65) + name + CipherStringsOne.decode("\u00ff", (byte) 35, 65) + type.toString(), e);
        }
    }

    // Lazily linked call sites and handles, one cell per site; a failed link is cached as its error.
    private static final class CallSiteCache {
        /**
         * Holds eight cells: cell 1 caches the handle to c, and cells 0 and 2 to 7 cache one call
         * site for each linkedString method.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCache> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(8);

        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only if the cell is still empty, and the method returns whatever
         * the cell holds afterwards. That way racing threads all end up with the first stored
         * result, whether a value or an error.
         */
        static CallSiteCache keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        /**
         * A cached link failure is rethrown on every later use instead of the link being retried.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals args[2]. Other errors pass through unchanged, while checked throwables
         * become BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException();
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new java.lang.BootstrapMethodError(cause);
            }
        }

        /**
         * Requires a bootstrap that takes at least two parameters with a Lookup first. It then
         * runs the result through an identity handle of the class in args[2], which casts the
         * result to that type.
         */
        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new java.lang.BootstrapMethodError(cause);
            }
        }

        /**
         * Turns a reflective failure into the matching LinkageError. If the cause is already a
         * LinkageError it is returned as is. Otherwise the type checks that follow pick the
         * subclass, and IncompatibleClassChangeError is the default.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * Throws any throwable without declaring it; generic erasure makes the cast a no-op at run
         * time.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Finds c once as a static method of type bootstrapType and caches it in cell 1. A lookup
     * failure is cached as a LinkageError, so every later string fetch rethrows that same error.
     */
    private static java.lang.invoke.MethodHandle linkedHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(CaptchaGroup.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) cache.get();
    }

    /**
     * Matches the parameter list of c: a Lookup, a String name and a MethodType, returning Object.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(Object.class, parameters);
    }

    /**
     * Matches a(int, long), which lets the linked target be invoked exactly with (int, long)
     * returning String.
     */
    private static java.lang.invoke.MethodType stringType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return java.lang.invoke.MethodType.methodType(String.class, parameters);
    }

    /**
     * Links its own site on first use and caches the site in cell 0. It then invokes the site's
     * target, which is a(p0, p1), so p0 picks the table slot and p1 supplies the seed for that
     * slot's key.
     */
    private static String linkedString0(int p0, long p1) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                // The name passed here is only echoed in c's error message, so sites that share a
                // name still get separate cells.
                cache = CallSiteCache.keep(0, CallSiteCache.site(linkedHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e80", stringType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cache.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable throwable) {
            // Lets errors thrown by a(), such as cipher exceptions, escape without being wrapped.
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same pattern as linkedString0, but cached in cell 2.
     */
    private static String linkedString1(int p0, long p1) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(linkedHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e83", stringType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cache.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same pattern, cached in cell 3.
     */
    private static String linkedString2(int p0, long p1) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3, CallSiteCache.site(linkedHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e86", stringType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cache.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same pattern, cached in cell 4; toString uses it for its last label.
     */
    private static String linkedString3(int p0, long p1) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(4, CallSiteCache.site(linkedHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e89", stringType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cache.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cached in cell 5. It passes the same name as linkedString0 but keeps a separate site, and
     * collectGroups uses it for the key that leads to the entry list.
     */
    private static String linkedString4(int p0, long p1) {
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(5, CallSiteCache.site(linkedHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e80", stringType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cache.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cached in cell 6, and used by collectGroups for the key of each entry's value.
     */
    private static String linkedString5(int p0, long p1) {
        CallSiteCache cache = CallSiteCache.cells.get(6);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(6, CallSiteCache.site(linkedHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e83", stringType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cache.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cached in cell 7, and used by collectGroups for the key of each entry's nested compound.
     */
    private static String linkedString6(int p0, long p1) {
        CallSiteCache cache = CallSiteCache.cells.get(7);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(7, CallSiteCache.site(linkedHandle(), java.lang.invoke.MethodHandles.lookup(), "\u3e86", stringType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cache.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Works like CallSiteCache.pass, so initStrings can rethrow a checked Throwable from the
     * static initializer path without declaring it.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
