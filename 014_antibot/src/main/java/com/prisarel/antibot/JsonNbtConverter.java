/*
 * Converts between a tree of NBT tags and a Gson JSON tree, in both directions. toJson dispatches
 * on each tag's type id and recurses into list and compound tags. fromJson picks a tag type from
 * the kind of JSON element, and for arrays from the tag type of the first element. Error messages
 * are built lazily: each resolveStringN links a cached call site whose target decrypts one Base64
 * entry of encryptedStrings with DES and caches it in decryptedStrings. The static initializer
 * must finish first, because it sizes both string arrays and fills encryptedStrings.
 */
package com.prisarel.antibot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import com.prisarel.antibot.captcha.nbt.ByteArrayTag;
import com.prisarel.antibot.captcha.nbt.ByteTag;
import com.prisarel.antibot.captcha.nbt.CaptchaIntArray;
import com.prisarel.antibot.captcha.nbt.DoubleTag;
import com.prisarel.antibot.captcha.nbt.FloatCaptcha;
import com.prisarel.antibot.captcha.nbt.ListTag;
import com.prisarel.antibot.captcha.nbt.ListTag2;
import com.prisarel.antibot.captcha.nbt.LongArrayBlob;
import com.prisarel.antibot.captcha.nbt.LongTag;
import com.prisarel.antibot.captcha.nbt.NamedTag;
import com.prisarel.antibot.captcha.nbt.NbtTag;
import com.prisarel.antibot.captcha.nbt.NbtTag2;
import com.prisarel.antibot.captcha.nbt.SelectableCaptcha;
import com.prisarel.antibot.captcha.nbt.ShortTag;
import com.prisarel.antibot.captcha.nbt.TextCaptcha;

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
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Holds only static state and static methods, and the private constructor blocks instantiation, so
 * every caller shares the same string caches and call-site cells.
 */
public class JsonNbtConverter {

    /**
     * decryptedStringCount sizes the decrypted-string cache. intKeyX sizes the array of encrypted
     * Base64 strings. Both are set in the static initializer before the arrays are allocated.
     */
    private static int intKeyX, decryptedStringCount;
    private static long intKeyP;
    /**
     * trueFlag and falseFlag supply the byte payload that fromJson stores when it turns a JSON
     * boolean into a ByteTag.
     */
    private static int switchSeedS, keyLongH, trueFlag = 8388608 >>> 87 | 8388608 << ~87 + 1, keyLongT, keyLongG;
    private static long levelM, desKey, keyLongO;
    private static int zeroInt;
    private static long nameIndexA;
    /**
     * Filled by initEncryptedStrings and read by a(), which Base64-decodes and decrypts the entry
     * at the requested index.
     */
    private static String[] encryptedStrings;
    private static int intKeyR;
    private static int keyLongD;
    /**
     * Lazy cache parallel to encryptedStrings. A null slot means that entry has not been decrypted
     * yet.
     */
    private static String[] decryptedStrings;
    private static long keyLongV;
    private static int seedC2;
    private static int keyLongK, keyLongQ;
    private static int intKeyN;
    private static long keyLongL;
    private static int intKeyF;
    private static int falseFlag = Integer.reverse(0);
    private static long keyLongE;
    private static int nameIndexJ;

    private JsonNbtConverter() {
    }

    static {
        seedC2 = 0;
        keyLongD = Integer.reverse(-1);
        keyLongE = Long.reverse(-4678892536232084684L);
        intKeyF = 0 >>> 65 | (0 << ~65 + 1);
        keyLongG = Integer.reverse(0);
        keyLongH = Integer.reverse(0);
        zeroInt = 0 >>> 129 | (0 << -129);
        nameIndexJ = 0 >>> 154 | (0 << -154);
        keyLongK = 4096 >>> 76 | (4096 << -76);
        keyLongL = Long.reverse(2526866867560708916L);
        levelM = Long.reverse(-7205759403792793600L);
        intKeyN = Integer.reverse(1073741824);
        keyLongO = Long.reverse(2526866867560708916L);
        intKeyP = Long.reverse(-7205759403792793600L);
        keyLongQ = 0 >>> 144 | (0 << ~144 + 1);
        intKeyR = 0 >>> 24 | (0 << ~24 + 1);
        switchSeedS = Integer.reverse(0);
        keyLongT = 768 >>> 200 | (768 << -200);
        nameIndexA = Long.reverse(2526866867560708916L);
        keyLongV = Long.reverse(-7205759403792793600L);
        decryptedStringCount = 524288 >>> 81 | (524288 << -81);
        intKeyX = 16384 >>> 108 | (16384 << -108);
        // Both arrays are allocated before initEncryptedStrings runs, because that method writes
        // into encryptedStrings by index and a() later indexes decryptedStrings.
        decryptedStrings = new String[decryptedStringCount];
        encryptedStrings = new String[intKeyX];
        initEncryptedStrings();
    }

    /**
     * Recursive. List and compound children go through this same method, so a nested tree becomes
     * a nested JsonArray or JsonObject of the same shape. An unknown type id throws
     * IllegalArgumentException with the tag appended to the message.
     */
    public static JsonElement toJson(NbtTag tag) {
        switch (tag.typeId()) {
            case 1:
                // The value from getValue2 is narrowed to byte before boxing, so the JSON number
                // always fits in a signed byte.
                return new JsonPrimitive((byte) ((ByteTag) tag).getValue2());
            case 2:
                return new JsonPrimitive(((ShortTag) tag).getValue3());
            case 3:
                return new JsonPrimitive(((SelectableCaptcha) tag).getCode());
            case 4:
                return new JsonPrimitive(((LongTag) tag).getValue4());
            case 5:
                return new JsonPrimitive(((FloatCaptcha) tag).getValue5());
            case 6:
                return new JsonPrimitive(((DoubleTag) tag).getValue6());
            case 7:
                // Byte, int and long array tags all become a JsonArray with one numeric primitive
                // per element, in array order. An empty array gives an empty JsonArray.
                byte[] bytes = ((ByteArrayTag) tag).getData();
                JsonArray array = new JsonArray(bytes.length);
                byte[] byteValues = bytes;
                int byteCount = bytes.length;
                for (int byteIndex = keyLongQ; byteIndex < byteCount; ++byteIndex) {
                    byte b = byteValues[byteIndex];
                    array.add(new JsonPrimitive(b));
                }
                return array;
            case 8:
                return new JsonPrimitive(((TextCaptcha) tag).getAnswer());
            case 9:
                // Each element of the list is converted on its own. The list's element type is not
                // written out, so JSON from an empty list carries no type.
                List list = ((ListTag) tag).tags;
                JsonArray listArray = new JsonArray(list.size());
                Iterator tagIterator = list.iterator();

                while (tagIterator.hasNext()) {
                    NbtTag nbtTag = (NbtTag) tagIterator.next();
                    listArray.add(JsonNbtConverter.toJson(nbtTag));
                }
                return listArray;
            case 10:
                JsonObject object = new JsonObject();
                // Compound entries become object members keyed by their names. JsonObject.add
                // replaces an earlier member with the same name, so a duplicated name keeps only
                // the last payload.
                Iterator entryIterator = ((ListTag2) tag).iterator();

                while (entryIterator.hasNext()) {
                    NamedTag namedTag = (NamedTag) entryIterator.next();
                    object.add(namedTag.getName5(), JsonNbtConverter.toJson(namedTag.getPayload()));
                }
                return object;
            case 11:
                int[] ints = ((CaptchaIntArray) tag).getValues();
                JsonArray integerArray = new JsonArray(ints.length);
                int[] intValues = ints;
                int intCount = ints.length;
                for (int intIndex = intKeyR; intIndex < intCount; ++intIndex) {
                    int i = intValues[intIndex];
                    integerArray.add(new JsonPrimitive(i));
                }
                return integerArray;
            case 12:
                long[] longs = ((LongArrayBlob) tag).getRawValues();
                JsonArray longArray = new JsonArray(longs.length);
                long[] longValues = longs;
                int longCount = longs.length;
                for (int longIndex = switchSeedS; longIndex < longCount; ++longIndex) {
                    long l = longValues[longIndex];
                    longArray.add(new JsonPrimitive(l));
                }
                return longArray;
            default:
                // The message prefix comes from the call site linked in resolveString0, and the
                // offending tag is appended through its toString.
                throw new IllegalArgumentException(resolveString0(keyLongT, nameIndexA ^ keyLongV) + tag);
        }
    }

    /**
     * Builds a DES key and cipher in the same way as a() and then stores the Base64 ciphertexts.
     * The for loop runs once with i equal to 0, so slots 0 to 3 are the ones filled. Any failure
     * is rethrown unchecked, which makes class initialization fail.
     */
    private static void initEncryptedStrings() {
        try {
            desKey = 3233327027154880708L;
            long levelK = desKey ^ 0x27cdc71386c6d28bL;

            Cipher desEncrypt;
            desEncrypt = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];

            // Splits the 64-bit value into 8 key bytes, most significant byte first. For example,
            // 0x0102030405060708L gives the bytes 01, 02, 03 up to 08.
            key[0] = (byte) (levelK >>> 56);
            for (int j = 1; j < 8; j++) {
                key[j] = (byte) (levelK << j * 8 >>> 56);
            }

            SecretKey _key = keyFactory.generateSecret(new DESKeySpec(key));
            IvParameterSpec _iv = new IvParameterSpec(new byte[8]);
            desEncrypt.init(Cipher.DECRYPT_MODE, _key, _iv);

            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = SlotZeroDecoder.decode("", (byte) 96, 65);
                        encryptedStrings[1] = SlotOneDecoder.decode("", (byte) 96, 65);
                        encryptedStrings[2] = SlotTwoDecoder.decode("", (byte) 96, 65);
                        encryptedStrings[3] = SlotThreeDecoder.decode("", (byte) 96, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = AltSlotZeroDecoder.decode("", (byte) 96, 67);
                        encryptedStrings[1] = AltSlotOneDecoder.decode("", (byte) 96, 70);
                        encryptedStrings[2] = AltSlotTwoDecoder.decode("", (byte) 96, 65);
                        encryptedStrings[3] = AltSlotThreeDecoder.decode("", (byte) 96, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = SpareSlotDecoder.decode("", (byte) 96, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = ReserveSlotDecoder.decode("", (byte) 96, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // rethrow lets checked exceptions from the cipher setup leave the initializer without
            // being wrapped, and the throw keyword satisfies the compiler's flow analysis.
            throw rethrow(throwable);
        }
    }

    // Decrypts and caches the string at the given index; the call sites resolve this method by its name "a".
    private static String a(int id, long levelK) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is mixed with two constants to produce the DES key material. Callers
        // pass a value that has already been combined from static fields, as in nameIndexA ^
        // keyLongV.
        levelK = levelK ^ 57L ^ 0x27cdc71386c6d28bL;
        // Only the first request for an index decrypts. Later calls return the cached string
        // without building a cipher.
        if (decryptedStrings[id] == null) {
            Cipher desEncrypt;
            SecretKeyFactory keyFactory;
            try {
                desEncrypt = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // Lookup failures for the cipher or key factory are turned into an unchecked
                // exception whose message is resolved by its own decoder, not through this method.
                throw new RuntimeException(CipherFailureDecoder.decode("", (byte) 110, 70));
            }

            byte[] key = new byte[8];
            // Same big-endian split as in initEncryptedStrings. Byte j is taken by shifting it up
            // to the top position and then shifting it down by 56.
            key[0] = (byte) (levelK >>> 56);
            for (int j = 1; j < 8; j++) {
                key[j] = (byte) (levelK << j * 8 >>> 56);
            }

            SecretKey _key = keyFactory.generateSecret(new DESKeySpec(key));
            // The IV is eight zero bytes, so a given key and ciphertext always decrypt to the same
            // text.
            IvParameterSpec _iv = new IvParameterSpec(new byte[8]);
            desEncrypt.init(Cipher.DECRYPT_MODE, _key, _iv);

            // The stored entry is Base64-decoded, decrypted and read as UTF-8. A padding or
            // block-size error propagates to the caller as a checked exception.
            decryptedStrings[id] = new String(desEncrypt.doFinal(Base64.getDecoder().decode(encryptedStrings[id])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[id];
    }

    /**
     * Bootstrap for the string call sites. It looks up a static method of this class and adapts
     * its handle with asType to the requested type, so that invokeExact with (int, long) returning
     * String matches exactly. Lookup failures are wrapped with the caller name and the type in the
     * message.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String callerClass, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(JsonNbtConverter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ByteStringDecoder.decode("", (byte) 4, 70), JsonNbtConverter.class.getClassLoader())).asType(methodType));
        } catch (Exception exception) {
            throw new RuntimeException(LinkFailureDecoder.decode("", (byte) 4, 65) + callerClass + LinkDetailDecoder.decode("", (byte) 4, 67) + methodType.toString(), exception);
        }
    }

    /**
     * Primitives, objects, arrays and JsonNull each have a branch. Any other element, and any
     * numeric primitive whose Number class is none of the six tested, falls through to the
     * IllegalArgumentException at the end.
     */
    public static NbtTag fromJson(JsonElement element) {
        if (element instanceof JsonPrimitive) {
            JsonPrimitive primitive = (JsonPrimitive) element;
            // The tag type follows the runtime class of the Number. A JsonPrimitive built from an
            // Integer, as toJson builds for type 3, comes back as SelectableCaptcha.
            if (primitive.isNumber()) {
                Number number = element.getAsNumber();
                if (number instanceof Byte) {
                    return new ByteTag((Byte) number);
                }

                if (number instanceof Short) {
                    return new ShortTag((Short) number);
                }

                if (number instanceof Integer) {
                    return new SelectableCaptcha((Integer) number);
                }

                if (number instanceof Long) {
                    return new LongTag((Long) number);
                }

                if (number instanceof Float) {
                    return new FloatCaptcha((Float) number);
                }

                if (number instanceof Double) {
                    return new DoubleTag((Double) number);
                }
            } else {
                if (primitive.isString()) {
                    return new TextCaptcha(primitive.getAsString());
                }

                if (primitive.isBoolean()) {
                    // Booleans have no tag type of their own, so they are stored as a ByteTag and
                    // read back by toJson as a number, not as a boolean.
                    return new ByteTag(primitive.getAsBoolean() ? trueFlag : falseFlag);
                }

                throw new IllegalArgumentException(JsonNbtConverter.resolveString1(seedC2 & keyLongD, keyLongE) + primitive);
            }
        } else {
            if (element instanceof JsonObject) {
                // Each member is converted recursively and stored under its key through putTag, in
                // the iteration order of the JsonObject.
                ListTag2 compoundTag = new ListTag2();
                Iterator entryIterator = ((JsonObject) element).entrySet().iterator();

                Map.Entry entry;
                while (entryIterator.hasNext()) {
                    entry = (Map.Entry) entryIterator.next();
                    compoundTag.putTag((String) entry.getKey(), JsonNbtConverter.fromJson((JsonElement) entry.getValue()));
                }

                return compoundTag;
            }

            if (element instanceof JsonArray) {
                // The elements are copied into a list first so they can be read by index in the
                // byte, int and long branches.
                List array = new ArrayList();
                Iterator elementIterator = ((JsonArray) element).iterator();

                while (elementIterator.hasNext()) {
                    JsonElement item = (JsonElement) elementIterator.next();
                    array.add(item);
                }

                if (array.isEmpty()) {
                    // An empty JSON array cannot reveal an element type, so it always becomes an
                    // empty ListTag of the type held in intKeyF.
                    return new ListTag(intKeyF, Collections.emptyList());
                }

                // The first element is converted only to learn its type id. The default branch
                // then converts it again with the rest.
                int detectedType = JsonNbtConverter.fromJson((JsonElement) array.get(keyLongG)).typeId();
                byte[] vanillaArray;
                Iterator listIterator;
                JsonElement listElement;
                NbtTag nbtTag;
                switch (detectedType) {
                    case 1:
                        vanillaArray = new byte[array.size()];

                        for (int byteIndex = keyLongH; byteIndex < vanillaArray.length; ++byteIndex) {
                            // Each element must be a JsonPrimitive whose Number is a Byte.
                            // Otherwise the casts throw ClassCastException, for example for [1,
                            // "a"].
                            vanillaArray[byteIndex] = (Byte) ((JsonPrimitive) array.get(byteIndex)).getAsNumber();
                        }

                        return new ByteArrayTag(vanillaArray);
                    default:
                        // For any type other than byte, int or long, the result is a typed
                        // ListTag. For ["a", "b"] the first element gives type 8, so the result is
                        // a list of type 8 holding two TextCaptcha tags.
                        List vanillaList = new ArrayList(array.size());
                        listIterator = array.iterator();

                        while (listIterator.hasNext()) {
                            listElement = (JsonElement) listIterator.next();
                            nbtTag = JsonNbtConverter.fromJson(listElement);
                            // Every element must convert to the same type id as the first one. For
                            // ["a", {}] the second element gives type 10, so the call throws
                            // IllegalArgumentException.
                            if (nbtTag.typeId() != detectedType) {
                                throw new IllegalArgumentException(JsonNbtConverter.resolveString2(keyLongK, keyLongL ^ levelM));
                            }

                            vanillaList.add(nbtTag);
                        }

                        return new ListTag(detectedType, vanillaList);
                    case 3:
                        int[] intArray = new int[array.size()];

                        for (int intIndex = zeroInt; intIndex < intArray.length; ++intIndex) {
                            // An int array requires every element to be an Integer primitive, so a
                            // later element with a different Number class throws
                            // ClassCastException.
                            intArray[intIndex] = (Integer) ((JsonPrimitive) array.get(intIndex)).getAsNumber();
                        }

                        return new CaptchaIntArray(intArray);
                    case 4:
                        long[] longArray = new long[array.size()];

                        for (int longIndex = nameIndexJ; longIndex < longArray.length; ++longIndex) {
                            longArray[longIndex] = (Long) ((JsonPrimitive) array.get(longIndex)).getAsNumber();
                        }

                        return new LongArrayBlob(longArray);
                }
            } else if (element instanceof JsonNull) {
                // JSON null maps to the single shared tagFactory instance, not to a new tag.
                return NbtTag2.tagFactory;
            }
        }

        throw new IllegalArgumentException(JsonNbtConverter.resolveString3(intKeyN, keyLongO ^ intKeyP) + element);
    }

    @SuppressWarnings({"unchecked"})
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Uses cell 0. The first call links a call site through the bootstrap handle and stores either
     * the site or the LinkageError. Later calls reuse that result, so a failed link rethrows the
     * same error instead of retrying.
     */
    private static String resolveString0(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(resolveHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types to match the call site exactly: int and long in,
            // String out, which is why the result is cast to String right at the call.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable throwable) {
            // Anything thrown by the target, checked or not, is passed on unchanged through the
            // same unchecked-throw method.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Resolves the bootstrap method handle once and caches it in cell 1, shared by all four
     * resolveString methods. Reflective lookup failures are converted into the matching
     * LinkageError before being cached.
     */
    private static MethodHandle resolveHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(JsonNbtConverter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * The shape of the bootstrap method: a Lookup, a String and a MethodType in, Object out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * The type every string call site must have. CallSiteLinkage.site compares each linked site's
     * target against it.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameterTypes = {int.class, long.class};
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Same linking and caching as resolveString0, using cell 2. It supplies the message prefix for
     * unsupported JSON primitives.
     */
    private static String resolveString1(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(resolveHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern, using cell 3. It supplies the message for a JSON array whose element types
     * differ.
     */
    private static String resolveString2(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(resolveHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern, using cell 4. It supplies the prefix for JSON elements fromJson cannot
     * convert.
     */
    private static String resolveString3(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(resolveHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * One immutable cell per linked item: either a value or the LinkageError from linking it. The
     * five cells are 0 and 2 to 4 for the string sites, and 1 for the bootstrap handle.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps only the first result stored for an index. A thread that loses a
            // race reads back the winner's cell, so all threads end up sharing one linkage.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cached link failure is thrown on every use, so callers see the same error each
            // time.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args holds the lookup, a name and the requested MethodType. The result must be a
         * CallSite whose target type equals that MethodType. Otherwise linking fails the same way
         * a JVM bootstrap would.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite site = (CallSite) result;
                if (!site.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Rejects a bootstrap handle with fewer than two parameters or whose first
                // parameter is not a Lookup, before invoking it.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object result = bootstrap.invokeWithArguments(args);
                // The result is passed through an identity handle for the class in args[2], so a
                // value not assignable to that class fails the call.
                return MethodHandles.identity((Class<?>) args[2]).invoke(result);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps reflective lookup exceptions to the LinkageError of the same kind. An existing
         * LinkageError cause is returned as is. The checks run in order and a later match replaces
         * the default IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The underlying cause is kept when there is one, so the original reason appears in
            // the stack trace.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        @SuppressWarnings({"unchecked"})
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
