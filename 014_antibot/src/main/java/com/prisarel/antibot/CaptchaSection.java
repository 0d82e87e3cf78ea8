/*
 * Models one captcha section sent as a packet, which is written either as a name plus a list of
 * entries or as a raw NBT list tag, depending on the packet context. The static initializer builds
 * a default section and five lists of sections, each parsed from a list tag taken from
 * AntiBotState. The tag names used while parsing, and the labels used by toString, come from
 * decryptSite methods. Each of those links a call site once through the bootstrap method, and the
 * call site's target turns an index and a key into a string through `a`, caching the result per
 * index. initStrings must fill encryptedStrings before any of this runs, and the order of the
 * static block ensures that.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.nbt.ListTag;
import com.prisarel.antibot.captcha.nbt.NamedTag;
import com.prisarel.antibot.captcha.nbt.NbtTag;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

public class CaptchaSection implements Packet {
    public final static CaptchaSection DEFAULT;
    public final static List<CaptchaSection> allSources;
    public final static List<CaptchaSection> sourceListD;
    public final static List<CaptchaSection> sourceListE;
    public final static List<CaptchaSection> sourceListF;
    public final static List<CaptchaSection> sourceListG;
    /**
     * Sections built by parseSources leave this null, while DEFAULT sets only this field and
     * leaves name and entries null. Which fields are present decides which branch of write can
     * serialize the section.
     */
    private final ListTag captchaSource;
    private final String name;
    private final CaptchaEntry[] entries;

    public ListTag getCaptchaSource() {
        return captchaSource;
    }

    public CaptchaEntry[] getEntries() {
        return entries;
    }

    /**
     * encryptedStrings holds Base64 text per index, filled by initStrings; decryptedCache holds
     * the decoded text for the same index and stays null until `a` first computes it.
     */
    private final static String[] encryptedStrings;
    private final static String[] decryptedCache;

    // Indexes and key parts passed to the string decryption call sites.
    private static int entriesIndex = Integer.reverse(0);
    private static long entriesKeyA;
    private static long entriesKeyB;
    private static int entryTextIndex;
    private static long entryTextKeyA;
    private static long entryTextKeyB;
    private static int entryTagIndex;
    private static long entryTagKey;
    private static int sourceLabelIndex;
    private static int sourceLabelMask;
    private static long sourceLabelKey;
    private static int nameLabelIndex;
    private static int nameLabelMask;
    private static long nameLabelKey;
    private static int entriesLabelIndex;
    private static long entriesLabelKey;
    private static int suffixIndex;
    private static long suffixKey;
    private static int cacheSize;
    private static int encryptedCount;
    private static long keyPartC;

    static {
        // The int values work out to: entriesIndex 0, entryTextIndex 1, entryTagIndex 2,
        // sourceLabelIndex 3, nameLabelIndex 4, entriesLabelIndex 5, suffixIndex 6, and 7 for both
        // cacheSize and encryptedCount. For example, 12288 is 3 << 12, and a shift of 76 uses 76 &
        // 31 = 12, so the unsigned right shift gives 3 while the left shift by 20 pushes every set
        // bit out. The seven indexes therefore cover slots 0 to 6 of both arrays.
        entriesKeyA = Long.reverse(-4565588924657592010L);
        entriesKeyB = Long.reverse(-8791026472627208192L);
        entryTextIndex = Integer.reverse(Integer.MIN_VALUE);
        entryTextKeyA = Long.reverse(-4565588924657592010L);
        entryTextKeyB = Long.reverse(-8791026472627208192L);
        entryTagIndex = Integer.reverse(1073741824);
        entryTagKey = Long.reverse(5090128676424751414L);
        sourceLabelIndex = 12288 >>> 76 | 12288 << -76;
        // A rotation of -1 is still -1, so this mask and nameLabelMask leave the index unchanged
        // when toString ANDs them in.
        sourceLabelMask = (-1 >>> 191 | -1 << -191) & ~0;
        sourceLabelKey = Long.reverse(5090128676424751414L);
        nameLabelIndex = 512 >>> 135 | 512 << -135;
        nameLabelMask = Integer.reverse(-1);
        nameLabelKey = Long.reverse(5090128676424751414L);
        entriesLabelIndex = 10485760 >>> 213 | 10485760 << ~213 + 1;
        entriesLabelKey = Long.reverse(5090128676424751414L);
        suffixIndex = Integer.reverse(1610612736);
        suffixKey = Long.reverse(5090128676424751414L);
        cacheSize = Integer.reverse(-536870912);
        encryptedCount = 7168 >>> 234 | 7168 << -234;
        // Both arrays must be sized before initStrings writes into them, so these lines have to
        // stay ahead of the call.
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        initStrings();
        // DEFAULT and allSources each call deserialize on the same key separately. parseSources
        // resolves tag names through the decryptSite methods, so it needs initStrings to have run
        // first.
        DEFAULT = new CaptchaSection(AntiBotState.primaryInstance.deserialize(PacketContext.encodedKey), null, null);
        allSources = parseSources(AntiBotState.primaryInstance.deserialize(PacketContext.encodedKey));
        sourceListD = parseSources(AntiBotState.captchaHandler);
        sourceListE = parseSources(AntiBotState.captchaHandlerThree);
        sourceListF = parseSources(AntiBotState.captchaHandlerSix);
        sourceListG = parseSources(AntiBotState.captchaHandlerFour);
    }

    private static void initStrings() {
        try {
            keyPartC = 7825508753660429571L;
            long key = keyPartC ^ 0xeeec8aea76bde691L;
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            javax.crypto.SecretKeyFactory factory = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            // Packs the 64-bit key into 8 bytes, high byte first: shifting left by 8*i and then
            // unsigned right by 56 isolates the i-th byte from the top, so 0x0102030405060708
            // gives 01, 02, ..., 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (key << (8 * i) >>> 56);
            }
            // The IV is eight zero bytes.
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE,
                    factory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)), new javax.crypto.spec.IvParameterSpec(new byte[8]));
            // With passes at 1, the loop runs once with i = 0, and case 0 fills slots 0 to 6,
            // which is every slot encryptedCount allows.
            int passes = 1;
            for (int i = 0; i < passes; i++) {
                switch (i) {
                    case 4:
                        encryptedStrings[0] = CodedText.decrypt("", (byte) 59, 67);
                        continue;
                    case 2:
                        encryptedStrings[0] = HiddenText.unmask("", (byte) 59, 65);
                        continue;
                    case 0:
                        encryptedStrings[0] = EncodedText.unscramble("", (byte) 59, 68);
                        encryptedStrings[1] = ScrambledText.decode("", (byte) 59, 66);
                        encryptedStrings[2] = EncryptedText.unmask("", (byte) 59, 65);
                        encryptedStrings[3] = MaskedText.decrypt("", (byte) 59, 67);
                        encryptedStrings[4] = ProtectedText.decode("", (byte) 59, 66);
                        encryptedStrings[5] = HiddenText.decrypt("", (byte) 59, 67);
                        encryptedStrings[6] = SealedText.decode("", (byte) 59, 66);
                        continue;
                    case 1:
                        encryptedStrings[0] = PackedText.decode("", (byte) 59, 66);
                        encryptedStrings[1] = ObfuscatedText.decode("", (byte) 59, 66);
                        encryptedStrings[2] = CipheredText.decode("", (byte) 59, 66);
                        encryptedStrings[3] = HiddenText.reveal("", (byte) 59, 69);
                        encryptedStrings[4] = WrappedText.unmask("", (byte) 59, 65);
                        encryptedStrings[5] = PackedText.restore("", (byte) 59, 70);
                        encryptedStrings[6] = ShiftedText.unscramble("", (byte) 59, 68);
                        continue;
                    default:
                        break;
                }
            }
        } catch (java.lang.Throwable e) {
            // Any failure, checked or not, leaves through rethrow unchanged. Because this runs
            // during static initialization, the JVM then reports the class as failed to
            // initialize.
            throw rethrow(e);
        }
    }

    // Rethrows any throwable unchanged, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erases to Throwable, so the original object is thrown as
        // is. Callers write `throw rethrow(e)` so the compiler sees the branch end.
        throw (T) thrown;
    }

    // Resolved by name from the bootstrap method.
    private static String a(int index, long keyPart) throws java.security.InvalidAlgorithmParameterException, java.security.InvalidKeyException, java.security.spec.InvalidKeySpecException, javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException {
        // The key is keyPart XORed with 0x61 and with the same constant initStrings uses, so the
        // value a caller passes is not the key itself.
        long key = keyPart ^ 0x61L ^ 0xeeec8aea76bde691L;
        // Each index is decoded at most once per successful result and then served from the cache.
        // An index outside 0 to 6 fails here with ArrayIndexOutOfBoundsException before any cipher
        // work.
        if (decryptedCache[index] == null) {
            javax.crypto.Cipher cipher;
            javax.crypto.SecretKeyFactory factory;
            try {
                cipher = javax.crypto.Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (java.lang.Exception e) {
                // Only a failure to obtain the cipher or key factory becomes a RuntimeException;
                // key or decryption failures from init and doFinal propagate as the declared
                // checked exceptions.
                throw new RuntimeException(ObfuscatedText.restore("", (byte) 28, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (key << (8 * i) >>> 56);
            }
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE,
                    factory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)), new javax.crypto.spec.IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it with the derived key and reads the
            // result as UTF-8.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    public CaptchaSection(ListTag captchaSource, String name, CaptchaEntry[] entries) {
        this.captchaSource = captchaSource;
        this.name = name;
        this.entries = entries;
    }

    public String getName() {
        return name;
    }

    @Override
    public PacketType getType() {
        return PacketType.CAPTCHA;
    }

    @Override
    public void write(ByteBuf buf, PacketContext context) {
        // Compact form writes the name, a VarInt count and each entry in order. It dereferences
        // entries, so it suits sections from parseSources but not DEFAULT.
        if (context.has(PacketContext.COMPACT)) {
            PacketWriter.writeString(buf, name);
            PacketWriter.writeVarInt(buf, entries.length);
            for (CaptchaEntry entry : entries) entry.write(buf);
        } else {
            // Non-compact form writes only the stored list tag, which is set only for DEFAULT.
            PacketWriter.writeNbt(buf, captchaSource, null);
        }
    }

    /**
     * Each named tag in the input becomes one section named by the tag's name. Its entries come
     * from a nested list found under a fixed child name, and each element yields pretty-printed
     * text plus a child tag. An input with no tags gives an empty list.
     */
    public static List<CaptchaSection> parseSources(ListTag captchaJson) {
        List<CaptchaSection> sections = new ArrayList<>();

        for (NamedTag valueEntry : captchaJson) {
            String key = valueEntry.name;
            List<CaptchaEntry> entryList = new ArrayList<>();

            // Looks the child up again by its name through fromString instead of reading
            // valueEntry directly, then descends into the entries list.
            for (NbtTag value : captchaJson.fromString(key).fromString(decryptSite0(entriesIndex, entriesKeyA ^ entriesKeyB)).getEmptyList().tags) {
                ListTag entry = value.getEmptyTag();
                entryList.add(new CaptchaEntry(entry.fromString(decryptSite1(entryTextIndex, entryTextKeyA ^ entryTextKeyB)).toPrettyString(), entry.fromString(decryptSite2(entryTagIndex, entryTagKey)).getEmptyTag()));
            }

            // The sized array comes from toArray, and captchaSource is left null, so the compact
            // write path is the only one with data for this section.
            sections.add(new CaptchaSection(null, key, entryList.toArray(new CaptchaEntry[0])));
        }

        return sections;
    }

    @Override
    public String toString() {
        // The masks leave indexes 3 and 4 intact. Arrays.deepToString prints "null" when entries
        // is null, as it is for DEFAULT.
        return decryptSite3(sourceLabelIndex & sourceLabelMask, sourceLabelKey) + getCaptchaSource() + decryptSite4(nameLabelIndex & nameLabelMask, nameLabelKey) + getName() + decryptSite5(entriesLabelIndex, entriesLabelKey) + Arrays.deepToString(getEntries()) + decryptSite6(suffixIndex, suffixKey);
    }

    /**
     * Finds a static method of this class by name, using a type parsed from a descriptor string,
     * and adapts it with asType to the requested signature. It wraps the result in a
     * MutableCallSite so that CallSiteLinkage.site can check its type. A lookup failure becomes a
     * RuntimeException whose message includes the requested name and signature.
     */
    private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, String type, java.lang.invoke.MethodType signature) {
        try {
            return new java.lang.invoke.MutableCallSite(lookup.findStatic(CaptchaSection.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), java.lang.invoke.MethodType.fromMethodDescriptorString(CipheredText.decrypt("", (byte) 72, 67), CaptchaSection.class.getClassLoader())).asType(signature));
        } catch (java.lang.Exception e) {
            throw new RuntimeException(EncryptedText.unscramble("", (byte) 72, 68) + type + GarbledText.unscramble("", (byte) 72, 68) + signature.toString(), e);
        }
    }

    /**
     * Links slot 0 on first use by passing the lookup, a name and decryptSiteType to the bootstrap
     * handle, then invokes the target with the caller's index and key.
     */
    private static String decryptSite0(int key1, long keyA) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError e) {
                // A LinkageError is stored in the slot, so every later call rethrows it from get()
                // rather than trying to link again.
                linkage = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String type, and site() has already
            // checked that the target matches it.
            return ((String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(key1, keyA));
        } catch (Throwable t) {
            // Errors from the target, checked ones included, go out unchanged through pass.
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 1 caches the bootstrap method handle shared by all seven decryptSite methods, found by
     * signature from bootstrapType.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(CaptchaSection.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // A ReflectiveOperationException is turned into the matching LinkageError, so
                // failure is cached and rethrown the same way as in the other slots.
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] arg0 = { java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class };
        return java.lang.invoke.MethodType.methodType(Object.class, arg0);
    }

    private static java.lang.invoke.MethodType decryptSiteType() {
        Class<?>[] arg0 = { int.class, long.class };
        return java.lang.invoke.MethodType.methodType(String.class, arg0);
    }

    /**
     * Same linking and invocation as decryptSite0 on slot 2, used by parseSources for each entry's
     * text field.
     */
    private static String decryptSite1(int key2, long keyB) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return ((String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(key2, keyB));
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 3, used by parseSources for each entry's tag field.
     */
    private static String decryptSite2(int key1, long keyA) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return ((String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(key1, keyA));
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 4, for the first toString label.
     */
    private static String decryptSite3(int key2, long keyB) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            return ((String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(key2, keyB));
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 5, for the toString label placed before the name.
     */
    private static String decryptSite4(int key1, long keyA) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(5, null, e);
            }
        }
        try {
            return ((String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(key1, keyA));
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 6, for the toString label placed before the entries.
     */
    private static String decryptSite5(int key2, long keyB) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(6, null, e);
            }
        }
        try {
            return ((String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(key2, keyB));
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 7, for the closing toString suffix.
     */
    private static String decryptSite6(int key3, long keyC) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(7, null, e);
            }
        }
        try {
            return ((String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(key3, keyC));
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it, one per slot,
     * shared by all threads.
     */
    private final static class CallSiteLinkage {
        /**
         * Eight slots: 0 and 2 to 7 hold the call sites for decryptSite0 to decryptSite6, and 1
         * holds the bootstrap handle.
         */
        final static java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first result stored in a slot win. Threads that race to
            // link the same slot all return that winner, not their own result.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                // args[2] is the requested MethodType. A target of any other type is rejected,
                // which keeps the invokeExact calls in the decryptSite methods valid.
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                // Requires at least two parameters with Lookup first, then invokes the bootstrap
                // method and passes its result through an identity handle for the class in
                // args[2], which converts it to that type.
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                    .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // Returns a LinkageError cause directly. Otherwise it maps the reflective exception to
            // its matching error type, with IncompatibleClassChangeError as the fallback, and
            // chains the original cause.
            if (error.getCause() instanceof LinkageError) return (LinkageError) error.getCause();
            LinkageError mapped = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) mapped = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException) mapped = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException) mapped = new NoSuchFieldError(error.getMessage());
            mapped.initCause(error.getCause() == null ? error : error.getCause());
            return mapped;
        }

        /**
         * Throws the given throwable unchanged through an erased cast, so checked exceptions pass
         * without being declared.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
