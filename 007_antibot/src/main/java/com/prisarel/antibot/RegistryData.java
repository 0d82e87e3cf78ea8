/*
 * Builds registry-data packet payloads from NBT compounds and writes them to a Netty buffer in one
 * of two layouts, chosen by protocol version. The static initializer first fills the encrypted
 * string table, then turns each compound supplied by CaptchaPacketBuilder into a list of
 * RegistryData through createList, which needs decrypted tag keys. Each key or label is fetched
 * through a decodeLinked method: it links a MutableCallSite once through bootstrap, keeps it in a
 * CallLinkage cell, and invokes its target, a(), which decrypts one slot and caches the plain
 * text. The string tables and linkage cells are static and shared by every instance.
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

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Lombok generates a getter for each field and a constructor taking source, name and entries in
 * declaration order; the static initializer and createList depend on that argument order.
 */
@Getter
@AllArgsConstructor
public class RegistryData implements TrafficTracker {

    /**
     * Built from the version-specific tag, so it carries only source, with name and entries null.
     */
    public static final RegistryData INSTANCE;
    /**
     * Each list holds one RegistryData per named tag of its parent compound, in iteration order,
     * and each element carries name and entries but no source.
     */
    public static final List<RegistryData> ROOTS;
    public static final List<RegistryData> CHILDREN;
    public static final List<RegistryData> LISTS;
    public static final List<RegistryData> FOLDERS;
    public static final List<RegistryData> SECTIONS;
    /**
     * Each index field below selects a slot of encrypted/cache, and the long next to it, xored
     * with its mask or mix partner, is the key argument that a() turns into a DES key.
     */
    private static int encodedStrings;
    private static long listKeyMask;
    private static int idKeyIndex;
    private static long idKeyMask;
    private static long idKeyMix;
    private static int elementKeyIndex;
    private static int elementKeyFilter;
    private static long elementKeyMask;
    private static int sourceLabelIndex;
    private static int sourceLabelFilter;
    private static long sourceLabelKey;
    private static int nameLabelIndex;
    private static long nameLabelKey;
    private static long nameLabelMix;
    private static int entriesLabelIndex;
    private static long entriesLabelKey;
    private static long entriesLabelMix;
    private static int closingLabelIndex;
    private static long closingLabelKey;
    private static long closingLabelMix;
    /**
     * Both sizes come out to 7, so the valid slots are 0 to 6, one for each decodeLinked call
     * site.
     */
    private static int cacheSize;
    private static int encryptedSize;
    private static String[] encrypted;
    private static String[] cache;
    /**
     * Written by InitStrings; a() never reads it and uses only the key it is passed.
     */
    private static long keySeed;
    /**
     * Set only on INSTANCE and read only by the pre-split branch of process and by toString.
     */
    private final com.prisarel.antibot.captcha.nbt.NbtCompound source;
    private final String name;
    /**
     * Set only by createList and written element by element by the split branch of process.
     */
    private final NbtEntry[] entries;

    static {
        // The pattern x >>> n | x << -n rotates right by n mod 32: for 4 and 66 that is 2 places,
        // giving 1 because 4 << 30 overflows to 0. The indices worked out this way are 0 to 6 for
        // the seven labels in order.
        encodedStrings = (0 >>> 104 | 0 << -104) & ~0;
        // Long.reverse flips bit order, so the stored key differs from the literal; the same
        // literal is reused for several fields, so those fields share a key.
        listKeyMask = Long.reverse(636145988958094968L);
        idKeyIndex = (4 >>> 66 | 4 << -66) & ~0;
        idKeyMask = Long.reverse(5391947195461338744L);
        idKeyMix = Long.reverse(4755801206503243776L);
        elementKeyIndex = (32768 >>> 206 | 32768 << -206) & ~0;
        // Integer.reverse(-1) is -1, so ANDing with this filter leaves the element index
        // unchanged; sourceLabelFilter likewise works out to -1.
        elementKeyFilter = Integer.reverse(-1);
        elementKeyMask = Long.reverse(636145988958094968L);
        sourceLabelIndex = Integer.reverse(-1073741824);
        sourceLabelFilter = -1 >>> 144 | -1 << ~144 + 1;
        sourceLabelKey = Long.reverse(636145988958094968L);
        nameLabelIndex = Integer.reverse(536870912);
        nameLabelKey = Long.reverse(5391947195461338744L);
        nameLabelMix = Long.reverse(4755801206503243776L);
        entriesLabelIndex = (2560 >>> 105 | 2560 << -105) & ~0;
        entriesLabelKey = Long.reverse(5391947195461338744L);
        entriesLabelMix = Long.reverse(4755801206503243776L);
        closingLabelIndex = (25165824 >>> 118 | 25165824 << ~118 + 1) & ~0;
        closingLabelKey = Long.reverse(5391947195461338744L);
        closingLabelMix = Long.reverse(4755801206503243776L);
        cacheSize = Integer.reverse(-536870912);
        encryptedSize = Integer.reverse(-536870912);
        // Allocated before InitStrings because InitStrings writes directly into encrypted.
        cache = new String[cacheSize];
        encrypted = new String[encryptedSize];
        {
            // Inicializa encrypted[]
            InitStrings();
        }
        // Must come after InitStrings: the createList calls below decrypt tag keys through
        // encrypted[], so moving these lines above it would decode empty slots.
        INSTANCE = new RegistryData(CaptchaPacketBuilder.activeInstance.makeTag(ProtocolVersion.CODEC_VERSION), null, null);
        ROOTS = createList(CaptchaPacketBuilder.activeInstance.makeTag(ProtocolVersion.CODEC_VERSION));
        CHILDREN = createList(CaptchaPacketBuilder.captchaCache);
        LISTS = createList(CaptchaPacketBuilder.defaultCaptcha);
        FOLDERS = createList(CaptchaPacketBuilder.alternateCaptcha);
        SECTIONS = createList(CaptchaPacketBuilder.extendedCaptcha);
    }

    /**
     * Walks every named tag of parent and, for each, reads a list of compounds under a decrypted
     * key; an empty parent gives an empty list.
     */
    public static List<RegistryData> createList(com.prisarel.antibot.captcha.nbt.NbtCompound parent) {

        List<RegistryData> list = new ArrayList<>();

        for (com.prisarel.antibot.captcha.nbt.NamedNbtTag entry : parent) {
            // The tag name becomes the RegistryData name written first in the split layout.
            String sector = entry.name;

            List<NbtEntry> nbtEntries = new ArrayList<>();
            // Key slot 0 names the list inside each sector; the lookups run per sector, but a()
            // caches the plain text after the first decrypt.
            for (com.prisarel.antibot.captcha.nbt.NbtTag tag : parent.createNamed(sector).createNamed(decodeLinked0(encodedStrings, listKeyMask)).getEmptyList().values) {
                com.prisarel.antibot.captcha.nbt.NbtCompound nbtEntry = tag.asCompound();
                // Each list element yields an NbtEntry from its suffix under key slot 1 (index 1)
                // and its compound under key slot 2 (index 2).
                nbtEntries.add(new NbtEntry(
                        nbtEntry.createNamed(decodeLinked1(idKeyIndex, idKeyMask ^ idKeyMix)).getSuffix(),
                        nbtEntry.createNamed(decodeLinked2(elementKeyIndex & elementKeyFilter, elementKeyMask)).asCompound()
                ));
            }

            // Source is left null because the split layout writes only name and entries.
            list.add(new RegistryData(null, sector, nbtEntries.toArray(new NbtEntry[0])));
        }

        return list;
    }

    @Override
    public PacketType snapshot() {
        return PacketType.REGISTRY_DATA;
    }

    @Override
    public void process(ByteBuf buf, ProtocolVersion version) {
        // From SPLIT_VERSION on, the layout is name, a varint count, then each entry in array
        // order; older versions get the whole source compound as NBT.
        if (version.isAtLeast(ProtocolVersion.SPLIT_VERSION)) {
            ByteBufCodec2.writeString(buf, name);
            // The varint count must equal the number of entries written next, or the reader loses
            // its place in the stream.
            ByteBufCodec2.writeVarint(buf, entries.length);
            for (NbtEntry entry : entries) entry.write(buf);
        } else ByteBufCodec2.writeNbt(buf, source, null);
    }

    /**
     * Decodes the base64 payloads into encrypted[], one per slot; a() later decrypts them lazily.
     */
    private static void InitStrings() {
        try {
            // The xor with the constant forms the 64-bit value split into eight DES key bytes
            // below.
            keySeed = 2188965507679398738L;
            long key = keySeed ^ 0x59318a4383a92b8L;
            Object cipherObj = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            Object skfObj = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            // Byte i is bits 63-8i down to 56-8i, so the key is laid out big-endian:
            // 0x0102030405060708 gives bytes 01 to 08.
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte)(key << i * 8 >>> 56);
            ((Cipher)cipherObj).init(2, ((SecretKeyFactory)skfObj).generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With one case the loop runs only i = 0, which fills slots 0 to 6, matching the
            // seven-slot array.
            int totalCases = 1;
            for (int i = 0, n = totalCases; i < n; i++)
            {
                switch (i)
                {
                default:
                    break;
                case 0:
                    encrypted[0] = StringDecoder7.decode("", (byte) 45, 65);
                    encrypted[1] = TextDecoderC.unmask("", (byte) 45, 69);
                    encrypted[2] = StringDecoder11.decode("", (byte) 45, 65);
                    encrypted[3] = StringDecoder15.decipher("", (byte) 45, 66);
                    encrypted[4] = StringDecoderF.unscramble("", (byte) 45, 67);
                    encrypted[5] = LookupStringDecoder.unmask("", (byte) 45, 69);
                    encrypted[6] = StringDecoder1.reveal("", (byte) 45, 68);
                    continue;
                case 1:
                    encrypted[0] = StringDecoderC.reveal("", (byte) 45, 68);
                    encrypted[1] = StringDecoderA.unscramble("", (byte) 45, 67);
                    encrypted[2] = TextDecoderC.unmask("", (byte) 45, 69);
                    encrypted[3] = StringDecoderA.decode("", (byte) 45, 65);
                    encrypted[4] = StringDecoderF.reveal("", (byte) 45, 68);
                    encrypted[5] = StringDecoderI.unmask("", (byte) 45, 69);
                    encrypted[6] = CipherStringsDelta.reveal("", (byte) 45, 68);
                    continue;
                case 2:
                    encrypted[0] = ConfigTextDecoder.reveal("", (byte) 45, 68);
                    continue;
                case 4:
                    encrypted[0] = StringDecoder15.unscramble("", (byte) 45, 67);
                }
            }
        } catch (Throwable throwable) {
            // Rethrows any checked cipher exception unchanged without declaring it, so static
            // initialization fails with the original error.
            throw sneakyThrow(throwable);
        }
    }

    // Procurado por nome em bootstrap(); decifra e guarda em cache a string do índice
    private static String a(int index, long encodedKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The constant 66 and the fixed xor value combine with the caller's key; a wrong key makes
        // doFinal fail with a padding or block-size exception.
        long key = encodedKey ^ 66L ^ 0x59318a4383a92b8L;
        // Only a null slot triggers decryption, so each index is decrypted once and later calls
        // return the cached string.
        if (cache[index] == null) {
            Object cipherObj;
            Object skfObj;
            try {
                cipherObj = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skfObj = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory is reported as an unchecked
                // exception, not one of the declared checked ones.
                throw new RuntimeException(StringDecoderJ.decode("", (byte) 114, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            ((Cipher) cipherObj).init(2, ((SecretKeyFactory) skfObj).generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is base64-decoded, decrypted, then read as UTF-8; the result fills
            // the cache slot read by every later call.
            cache[index] = new String(((Cipher) cipherObj).doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
        }
        return cache[index];
    }

    /**
     * Receives the lookup, name and requested type from CallLinkage.site, finds the decrypting
     * static method, adapts it to the requested type with asType, and wraps it in a
     * MutableCallSite.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String methodName, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(RegistryData.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderA.reveal("", (byte) 47, 68), RegistryData.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            // Lookup failures of any kind become a RuntimeException naming the method and
            // requested type, with the original as its cause.
            throw new RuntimeException(CipherTextDecoderOne.restore("", (byte) 47, 70) + methodName + StringDecoderJ.reveal("", (byte) 47, 68) + type.toString(), exception);
        }
    }

    /**
     * Casts to a type variable so a checked Throwable can be thrown without a throws clause; the
     * RuntimeException return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    @Override
    public String toString() {
        // Label slots 3 to 6 surround the source, name and entry array; deepToString prints nested
        // arrays in full.
        return decodeLinked3(sourceLabelIndex & sourceLabelFilter, sourceLabelKey) + getSource() + decodeLinked4(nameLabelIndex, nameLabelKey ^ nameLabelMix) + getName() + decodeLinked5(entriesLabelIndex, entriesLabelKey ^ entriesLabelMix) + Arrays.deepToString(getEntries()) + decodeLinked6(closingLabelIndex, closingLabelKey ^ closingLabelMix);
    }

    /**
     * Cell 0 holds this call site; the first caller links it and later callers reuse it, and a
     * linkage error is stored and rethrown on every call.
     */
    private static String decodeLinked0(int i, long l) {
        CallLinkage callLinkage = CallLinkage.cells.get(0);
        if (callLinkage == null) {
            try {
                MethodHandle bootstrapHandle = bootstrapHandle();
                callLinkage = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle, MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(0, null, linkageError);
            }
        }

        try {
            CallSite callSite = (CallSite) callLinkage.get();
            // invokeExact requires the target type to be exactly (int, long)String, which
            // CallLinkage.site checks against decryptType when linking.
            return (String) callSite.getTarget().invokeExact(i, l);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Resolves the static bootstrap handle once into cell 1 and shares it across all decodeLinked
     * methods; a reflective failure is mapped to a LinkageError and cached, like a successful
     * result.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage callLinkage = CallLinkage.cells.get(1);
        if (callLinkage == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType methodType = bootstrapType();
                MethodHandle methodHandle = lookup.findStatic(RegistryData.class, "", methodType);
                callLinkage = CallLinkage.keep(1, methodHandle, null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                callLinkage = CallLinkage.keep(1, null, CallLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) callLinkage.get();
    }

    /**
     * The (Lookup, String, MethodType)Object shape that bootstrap declares.
     */
    private static MethodType bootstrapType() {
        Class<?>[] ptypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, ptypes);
    }

    /**
     * The (int, long)String shape shared by a() and every decodeLinked target.
     */
    private static MethodType decryptType() {
        Class<?>[] ptypes = {int.class, long.class};
        return MethodType.methodType(String.class, ptypes);
    }

    /**
     * Same scheme as decodeLinked0 but in cell 2, used for the entry id key; decodeLinked2 to
     * decodeLinked6 use cells 3 to 7 likewise.
     */
    private static String decodeLinked1(int index, long key) {
        CallLinkage callLinkage = CallLinkage.cells.get(2);
        if (callLinkage == null) {
            try {
                MethodHandle bootstrapHandle = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType methodType = decryptType();
                callLinkage = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle, lookup, "", methodType), null);
            }
            catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(2, null, linkageError);
            }
        }
        try {
            CallSite callSite = (CallSite) callLinkage.get();
            return (String) callSite.getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Cell 3, used for the entry element key.
     */
    private static String decodeLinked2(int index, long key) {
        CallLinkage callLinkage = CallLinkage.cells.get(3);
        if (callLinkage == null) {
            try {
                MethodHandle bootstrapHandle = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType methodType = decryptType();
                callLinkage = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle, lookup, "", methodType), null);
            }
            catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(3, null, linkageError);
            }
        }
        try {
            CallSite callSite = (CallSite) callLinkage.get();
            return (String) callSite.getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Cell 4, used for the first toString label.
     */
    private static String decodeLinked3(int index, long key) {
        CallLinkage callLinkage = CallLinkage.cells.get(4);
        if (callLinkage == null) {
            try {
                MethodHandle bootstrapHandle = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType methodType = decryptType();
                callLinkage = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle, lookup, "", methodType), null);
            }
            catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(4, null, linkageError);
            }
        }
        try {
            CallSite callSite = (CallSite) callLinkage.get();
            return (String) callSite.getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Cell 5, used for the label before the name in toString.
     */
    private static String decodeLinked4(int index, long key) {
        CallLinkage callLinkage = CallLinkage.cells.get(5);
        if (callLinkage == null) {
            try {
                MethodHandle bootstrapHandle = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType methodType = decryptType();
                callLinkage = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle, lookup, "", methodType), null);
            }
            catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(5, null, linkageError);
            }
        }
        try {
            CallSite callSite = (CallSite) callLinkage.get();
            return (String) callSite.getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Cell 6, used for the label before the entries in toString.
     */
    private static String decodeLinked5(int index, long key) {
        CallLinkage callLinkage = CallLinkage.cells.get(6);
        if (callLinkage == null) {
            try {
                MethodHandle bootstrapHandle = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType methodType = decryptType();
                callLinkage = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle, lookup, "", methodType), null);
            }
            catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(6, null, linkageError);
            }
        }
        try {
            CallSite callSite = (CallSite) callLinkage.get();
            return (String) callSite.getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Cell 7, used for the closing toString label.
     */
    private static String decodeLinked6(int index, long key) {
        CallLinkage callLinkage = CallLinkage.cells.get(7);
        if (callLinkage == null) {
            try {
                MethodHandle bootstrapHandle = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType methodType = decryptType();
                callLinkage = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle, lookup, "", methodType), null);
            }
            catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(7, null, linkageError);
            }
        }
        try {
            CallSite callSite = (CallSite) callLinkage.get();
            return (String) callSite.getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    // Liga cada call site uma vez via bootstrap() e guarda o resultado ou o erro
    private static final class CallLinkage {
        /**
         * Eight cells: 0 and 2 to 7 for the decodeLinked call sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(8);
        /**
         * Exactly one of value or error is set by the callers shown here.
         */
        final Object value;
        final LinkageError error;

        CallLinkage(Object object, LinkageError linkageError) {
            value = object;
            error = linkageError;
        }

        /**
         * compareAndSet keeps the first stored result, so when threads race each one returns the
         * same winning CallLinkage and the loser's work is discarded.
         */
        static CallLinkage keep(int cell, Object object, LinkageError linkageError) {
            cells.compareAndSet(cell, null, new CallLinkage(object, linkageError));
            return cells.get(cell);
        }

        /**
         * A stored failure is thrown again on every access rather than retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls bootstrap with (lookup, name, type) and accepts only a CallSite whose target type
         * equals arguments[2]; anything else fails.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (((CallSite) made).getTarget().type().equals(arguments[2])) {
                    return made;
                }
                throw new WrongMethodTypeException();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires at least two parameters with a Lookup first, then passes the bootstrap result
         * through an identity handle of the class in arguments[2], which casts it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as it is; otherwise the exception is mapped to the
         * closest LinkageError subtype, with IncompatibleClassChangeError as the fallback.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError linkageError;
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            linkageError = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(thrown.getMessage());
            }
            // Chains the original cause, or the exception itself when it has no cause, so the
            // stack trace is kept.
            linkageError.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
            return linkageError;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, used by the decodeLinked methods to pass on
         * whatever the invoked target throws.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
