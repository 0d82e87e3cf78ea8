/*
 * Models a named group of captcha entries sent as a protocol packet, together with static lists of
 * groups built when the class loads. The static initializer sets the key and index fields, sizes
 * the string tables, fills the encrypted strings, and only then builds EMPTY and the five group
 * lists, because collectGroups and toString fetch their tag keys and text through the lookupString
 * helpers. Each helper links a call site once through bootstrapHandle and bootstrap, caches it or
 * its linkage failure in a CallSiteCache slot, and invokes it with an index and a seed to get a
 * string. write picks the layout by protocol version: newer clients get the name and entries,
 * older ones the raw NBT compound.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import com.prisarel.antibot.captcha.nbt.AbstractPacket;
import com.prisarel.antibot.captcha.nbt.CompoundTag;
import com.prisarel.antibot.captcha.nbt.NamedTag;

/**
 * Implements Packet so the packet layer can ask for its type and serialize it; all instance fields
 * are final, and an instance holds either an NBT compound (EMPTY) or a name and entries (groups
 * from collectGroups).
 */
public class CaptchaGroup implements Packet {
    /**
     * Group lists built once in the static initializer from the matching configuration compounds;
     * each holds one CaptchaGroup per top-level tag of its source.
     */
    public static final List<CaptchaGroup> captchaGroupsE;
    public static final List<CaptchaGroup> captchaGroupsD;
    public static final List<CaptchaGroup> captchaGroupsC;
    public static final List<CaptchaGroup> captchaGroupsA;
    public static final List<CaptchaGroup> captchaGroupsB;
    public static final CaptchaGroup EMPTY;
    /**
     * Written in array order by write; null for EMPTY, so only groups from collectGroups have data
     * for the entry-format branch.
     */
    private final CaptchaEntry[] entries;
    /**
     * Cache of decoded strings, indexed like encryptedStrings; a null slot means that index has
     * not been decoded yet.
     */
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    /**
     * Index and seed fields are passed in pairs to the lookupString helpers; some indices are two
     * masks joined with & and some seeds are two seeds joined with ^, so changing any one field
     * changes what a helper returns.
     */
    private static long seedG;
    private static long seedW;
    /**
     * Starting index for write's entry loop; Integer.reverse(0) is 0, so every entry from the
     * first one is written.
     */
    private static int START_INDEX = Integer.reverse(0);
    private final String name;
    private final CompoundTag captchaType;
    /**
     * Base value for the key built in initStrings; it is masked with a fixed constant before the
     * key bytes are taken.
     */
    private static long cipherSeed;
    private static long seedS;
    private static int maskH;
    private static long seedD;
    private static int maskF;
    private static long seedT;
    private static int maskK;
    private static int indexO;
    private static int indexR;
    private static int maskE;
    private static int maskL;
    private static int maskU;
    /**
     * arraySize sizes encryptedStrings and cacheSize sizes decryptedStrings; any index that
     * reaches the decoding step must fit both arrays.
     */
    private static int arraySize;
    private static long seedP;
    private static long seedN;
    private static long seedQ;
    private static int keyIndex;
    private static int cacheSize;
    private static long seedV;
    private static long seedI;
    private static long seedJ;
    private static int keyMask;
    private static int maskM;

    static {
        // Static fields initialize in text order, so these assignments must run before the arrays
        // are sized and before initStrings and collectGroups read them through the lookup helpers.
        keyIndex = Integer.reverse(0);
        keyMask = Integer.reverse(-1);
        seedD = Long.reverse(-8226416575620454278L);
        maskE = Integer.reverse(Integer.MIN_VALUE);
        maskF = (-1 >>> 165 | -1 << -165) & ~0;
        seedG = Long.reverse(-8226416575620454278L);
        maskH = Integer.reverse(1073741824);
        seedI = Long.reverse(1717531401613600890L);
        seedJ = Long.reverse(-7349874591868649472L);
        maskK = (0 >>> 99 | 0 << -99) & ~0;
        maskL = Integer.reverse(-1073741824);
        maskM = Integer.reverse(-1);
        seedN = Long.reverse(-8226416575620454278L);
        indexO = 256 >>> 6 | 256 << -6;
        seedP = Long.reverse(1717531401613600890L);
        seedQ = Long.reverse(-7349874591868649472L);
        indexR = 335544320 >>> 154 | 335544320 << -154;
        seedS = Long.reverse(1717531401613600890L);
        seedT = Long.reverse(-7349874591868649472L);
        maskU = 1610612736 >>> 252 | 1610612736 << ~252 + 1;
        seedV = Long.reverse(1717531401613600890L);
        seedW = Long.reverse(-7349874591868649472L);
        cacheSize = 14336 >>> 235 | 14336 << -235;
        arraySize = Integer.reverse(-536870912);
        cipherSeed = 6780032752154029032L;
        // The arrays are created only after cacheSize and arraySize are assigned; created earlier
        // they would use the default value zero and have no slots.
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[arraySize];
        // initStrings must fill encryptedStrings before any group is collected, because
        // collectGroups asks the lookup helpers for its tag keys.
        initStrings();
        // EMPTY keeps the decoded baseline compound as its NBT and has no name or entries, so only
        // the NBT branch of write has data to send for it.
        EMPTY = new CaptchaGroup(CaptchaConfig.EMPTY.decode6(ProtocolVersion.BASELINE), null, null);
        // Lists A to E differ only in their source compound; list A reads the same decoded
        // baseline compound that EMPTY wraps.
        captchaGroupsA = collectGroups(CaptchaConfig.EMPTY.decode6(ProtocolVersion.BASELINE));
        captchaGroupsB = collectGroups(CaptchaConfig.GROUPS_B);
        captchaGroupsC = collectGroups(CaptchaConfig.GROUPS_C);
        captchaGroupsD = collectGroups(CaptchaConfig.GROUPS_D);
        captchaGroupsE = collectGroups(CaptchaConfig.GROUPS_E);
    }

    /**
     * Stores the references as given, with no copying or null checks; callers choose whether to
     * supply captchaType or a name and entries.
     */
    public CaptchaGroup(CompoundTag captchaType, String name, CaptchaEntry[] entries) {
        this.captchaType = captchaType;
        this.name = name;
        this.entries = entries;
    }

    /**
     * Turns each top-level tag of compoundTag into one group named after that tag, with a null
     * captchaType. For a compound with children x and y, where x's list holds three items and y's
     * list is empty, the result is [x with 3 entries, y with 0 entries], in the compound's
     * iteration order.
     */
    public static List<CaptchaGroup> collectGroups(CompoundTag compoundTag) {
        List<CaptchaGroup> groups = new ArrayList<>();

        for (NamedTag outerNamed : compoundTag) {
            String entryName = outerNamed.name;
            List<CaptchaEntry> entries = new ArrayList<>();

            // Fetches the child again by its name, then a nested tag whose key comes from
            // lookupString0, and iterates the list held in that tag's type.
            for (AbstractPacket innerTag : compoundTag.fromName(entryName)
                    .fromName(lookupString0(keyIndex & keyMask, seedD)).getTagType().tags) {
                // Each list item is read as a compound holding the entry's name and its data
                // compound, both under keys fetched through the lookup helpers.
                CompoundTag data = innerTag.getEndTag();

                entries.add(new CaptchaEntry(data.fromName(lookupString1(maskE & maskF, seedG)).getName(),
                        data.fromName(lookupString2(maskH, seedI ^ seedJ)).getEndTag()));
            }

            // maskK works out to zero, so toArray receives an empty array and allocates one of the
            // right size.
            groups.add(new CaptchaGroup(null, entryName, entries.toArray(new CaptchaEntry[maskK])));
        }

        return groups;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Builds the cipher state and fills encryptedStrings; any exception, checked or not, is
     * rethrown unchanged through rethrowUnchecked, so class initialization fails with it.
     */
    private static void initStrings() {
        try {
            long masked = cipherSeed ^ 0xc3cefece6ba233ceL;
            Cipher decryptCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];

            // Key bytes are split big-endian: byte i is the i-th 8-bit group from the top. For
            // masked 0x0102030405060708 the result is {1, 2, 3, 4, 5, 6, 7, 8}.
            keyBytes[0] = (byte) (masked >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 drops the i higher bytes, and >>> 56 keeps only the next
                // one, so the byte cast loses nothing.
                keyBytes[i] = (byte) (masked << i * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            decryptCipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int limit = 1;
            for (int i = 0; i < limit; i++) {
                switch (i) {
                    case 0:
                        // Slots 0 to 6 are filled here, so arraySize must be at least 7 or these
                        // stores throw during class initialization.
                        encryptedStrings[0] = StringDecoderI.decode("", (byte) 55, 70);
                        encryptedStrings[1] = StringDecoderE.decode("", (byte) 55, 66);
                        encryptedStrings[2] = StringDecoderI2.decode("", (byte) 55, 68);
                        encryptedStrings[3] = StringDecoderC3.decode("", (byte) 55, 66);
                        encryptedStrings[4] = DescriptorDecryptor.decode("", (byte) 55, 69);
                        encryptedStrings[5] = StringDecoderQ.decode("", (byte) 55, 67);
                        encryptedStrings[6] = StringTable.decode("", (byte) 55, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = DescriptorDecryptor.decodeAlternate("", (byte) 55, 66);
                        encryptedStrings[1] = StringDecoderC3.decode("", (byte) 55, 66);
                        encryptedStrings[2] = DescriptorDecryptor.decode("", (byte) 55, 69);
                        encryptedStrings[3] = ReflectionUtil.decode("", (byte) 55, 66);
                        encryptedStrings[4] = StringDecoderG.decode("", (byte) 55, 68);
                        encryptedStrings[5] = StringDecoderF.decode("", (byte) 55, 65);
                        encryptedStrings[6] = StringDecoderC3.decodeAlternate("", (byte) 55, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder10.decode("", (byte) 55, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = ReflectionUtil.decodeAlternate("", (byte) 55, 68);
                        break;
                }
            }
        } catch (Throwable thrown) {
            // The throw keyword only satisfies the compiler; rethrowUnchecked throws before it
            // returns.
            throw rethrowUnchecked(thrown);
        }
    }

    // Decrypts and caches the string at the given index; the bootstrap method looks it up by name.
    private static String a(int index, long seedKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // seedKey selects the key and index selects the slot; once a slot is cached, later calls
        // return it whatever seedKey they pass.
        long combinedKey = seedKey ^ 0x59L ^ 0xc3cefece6ba233ceL;

        // Decoding runs only on the first request for an index; after that the cipher setup is
        // skipped and the cached string is returned.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Setup failures surface as a RuntimeException whose message is itself produced by
                // a decoder call.
                throw new RuntimeException(DescriptorTexts.decode("", (byte) 110, 68));
            }

            byte[] key = new byte[8];
            // Same big-endian byte split as in initStrings.
            key[0] = (byte) (combinedKey >>> 56);
            for (int j = 1; j < 8; j++) {
                key[j] = (byte) (combinedKey << j * 8 >>> 56);
            }

            cipher.init(2, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // The Base64 text is decoded to bytes, decrypted and read back as UTF-8; if decryption
            // throws, the slot stays null and the next call tries again.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    @Override
    public PacketType getType() {
        return PacketType.CAPTCHA_GROUP;
    }

    /**
     * Resolves a static method of this class whose name is built from bytes and whose type comes
     * from a decoded descriptor, adapts it with asType to the call site's type, and wraps it in a
     * MutableCallSite. Failures are rethrown with callName and callType in the message.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String callName, MethodType callType) {
        try {
            return new MutableCallSite(
                    lookup.findStatic(
                            CaptchaGroup.class,
                            new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(
                                    StringDecoder10.decodeAlternate("", (byte) 99, 68),
                                    CaptchaGroup.class.getClassLoader()
                            )
                    ).asType(callType)
            );
        } catch (Exception e) {
            throw new RuntimeException(DescriptorDecoder2.decode("", (byte) 99, 68) + callName + StringDecoderB.decode("", (byte) 99, 65) + callType.toString(), e);
        }
    }

    @Override
    public String toString() {
        // Interleaves four strings from lookupString3 to lookupString6 with the NBT, the name and
        // the entries; deepToString prints "null" when entries is null, as for EMPTY.
        return lookupString3(maskL & maskM, seedN) + this.getCaptchaType() + lookupString4(indexO, seedP ^ seedQ) + this.getName() + lookupString5(indexR, seedS ^ seedT) + Arrays.deepToString(this.getEntries()) + lookupString6(maskU, seedV ^ seedW);
    }

    @Override
    public void write(ByteBuf output, ProtocolVersion version) {
        // Groups from collectGroups have a null captchaType and EMPTY has a null name and entries,
        // so each kind of instance fits only one branch.
        if (version.supports(ProtocolVersion.ENTRY_FORMAT)) {
            PacketCodec.writeString(output, this.name);
            // The count goes before the entries so the reader knows how many follow.
            PacketCodec.writeLength(output, this.entries.length);
            for (int index = START_INDEX; index < this.entries.length; index++) {
                this.entries[index].write(output);
            }
        } else {
            PacketCodec.writeNbt(output, this.captchaType, null);
        }
    }

    public CompoundTag getCaptchaType() {
        return this.captchaType;
    }

    public CaptchaEntry[] getEntries() {
        return this.entries;
    }

    /**
     * T is inferred as an unchecked type at the call site, so the erased cast lets a checked
     * exception leave undeclared; the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links its call site on the first call and caches it in slot 0; later calls reuse it. A
     * LinkageError while linking is cached too, so every later call rethrows that same error
     * instead of retrying.
     */
    private static String lookupString0(int arg0, long arg1) {
        CallSiteCache cached_0 = CallSiteCache.cells.get(0);
        if (cached_0 == null) {
            try {
                cached_0 = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLookupType()), null);
            } catch (LinkageError error) {
                cached_0 = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String type; site has already checked
            // that the target matches stringLookupType.
            return (String) ((CallSite) cached_0.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            // pass rethrows any Throwable, checked or not, without wrapping it.
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Caches one method handle in slot 1, shared by all lookup helpers; reflective failures are
     * first converted by failure into a LinkageError and then stored.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cached_1 = CallSiteCache.cells.get(1);
        if (cached_1 == null) {
            try {
                cached_1 = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(CaptchaGroup.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cached_1 = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                cached_1 = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) cached_1.get();
    }

    /**
     * Mirrors the signature of bootstrap: Lookup, String and MethodType in, Object out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] param = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, param);
    }

    /**
     * The type every lookup helper links against and invokes with: an int and a long in, a String
     * out.
     */
    private static MethodType stringLookupType() {
        Class<?>[] param = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, param);
    }

    /**
     * Same steps as lookupString0 but in slot 2; each lookup helper owns its own slot among 0 and
     * 2 to 7.
     */
    private static String lookupString1(int arg0, long arg1) {
        CallSiteCache cached_2 = CallSiteCache.cells.get(2);
        if (cached_2 == null) {
            try {
                cached_2 = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLookupType()), null);
            } catch (LinkageError error) {
                cached_2 = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached_2.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String lookupString2(int arg0, long arg1) {
        CallSiteCache cached_3 = CallSiteCache.cells.get(3);
        if (cached_3 == null) {
            try {
                cached_3 = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLookupType()), null);
            } catch (LinkageError error) {
                cached_3 = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached_3.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String lookupString3(int arg0, long arg1) {
        CallSiteCache cached_4 = CallSiteCache.cells.get(4);
        if (cached_4 == null) {
            try {
                cached_4 = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLookupType()), null);
            } catch (LinkageError error) {
                cached_4 = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached_4.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String lookupString4(int arg0, long arg1) {
        CallSiteCache cached_5 = CallSiteCache.cells.get(5);
        if (cached_5 == null) {
            try {
                cached_5 = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLookupType()), null);
            } catch (LinkageError error) {
                cached_5 = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached_5.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String lookupString5(int arg0, long arg1) {
        CallSiteCache cached_6 = CallSiteCache.cells.get(6);
        if (cached_6 == null) {
            try {
                cached_6 = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLookupType()), null);
            } catch (LinkageError error) {
                cached_6 = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached_6.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String lookupString6(int arg0, long arg1) {
        CallSiteCache cached_7 = CallSiteCache.cells.get(7);
        if (cached_7 == null) {
            try {
                cached_7 = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLookupType()), null);
            } catch (LinkageError error) {
                cached_7 = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached_7.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * One cache cell holding either a value or the LinkageError that prevented it; the helpers
     * store one or the other, never both.
     */
    private final static class CallSiteCache {
        /**
         * Eight slots, one per caching helper: index 1 for the bootstrap handle, the rest for
         * lookupString0 to lookupString6.
         */
        final static AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(8);
        final LinkageError error;
        final Object value;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet succeeds only while the slot is empty, so when threads race the first
         * stored cell wins and every caller returns that same cell.
         */
        static CallSiteCache keep(int idx, Object value, LinkageError error) {
            CallSiteCache.cells.compareAndSet(idx, null, new CallSiteCache(value, error));
            return CallSiteCache.cells.get(idx);
        }

        /**
         * A cached failure is thrown again on each access, so a link that failed once fails the
         * same way every time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Runs the bootstrap handle with lookup, name and type, then checks that the result is a
         * CallSite whose target type equals the requested type in args[2]; an Error passes
         * through, and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle factory, Object... args) {
            try {
                Object site = factory.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return site;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle factory, Object... args) {
            try {
                if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(factory.invokeWithArguments(args));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError: a LinkageError cause is returned as is;
         * otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to
         * their Error counterparts, and anything else to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            } else {
                LinkageError result = new IncompatibleClassChangeError(error.getMessage());
                if (error instanceof IllegalAccessException) {
                    result = new IllegalAccessError(error.getMessage());
                }

                if (error instanceof NoSuchMethodException) {
                    result = new NoSuchMethodError(error.getMessage());
                }

                if (error instanceof NoSuchFieldException) {
                    result = new NoSuchFieldError(error.getMessage());
                }

                // The cause is the original cause when there is one, otherwise the reflective
                // exception itself, so the failure's trace is kept.
                result.initCause(error.getCause() == null ? error : error.getCause());
                return result;
            }
        }

        /**
         * Same erased-cast rethrow as rethrowUnchecked, used by the lookup helpers to pass
         * invocation failures through unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
