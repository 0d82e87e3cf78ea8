/*
 * Converts between Gson JSON trees and the tag classes of the captcha nbt package, in both
 * directions, recursing through objects and arrays. fromJson chooses a tag from a primitive's
 * boxed number class, from a string, a boolean or JSON null, and turns arrays into numeric array
 * tags or single-type ListTags according to the first element's type; toJson switches on getType
 * to rebuild JSON. Error messages come from a four-slot string table that cinit fills during class
 * initialisation and that method a decrypts on first use. The decodeAt methods reach a through
 * call sites that are linked on first call and kept in CallSiteCell slots.
 */
package com.prisarel.antibot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import com.prisarel.antibot.captcha.nbt.CaptchaCode;
import com.prisarel.antibot.captcha.nbt.CaptchaCode2;
import com.prisarel.antibot.captcha.nbt.CaptchaData;
import com.prisarel.antibot.captcha.nbt.CaptchaTemplate;
import com.prisarel.antibot.captcha.nbt.CompoundTag;
import com.prisarel.antibot.captcha.nbt.EncryptedPayload;
import com.prisarel.antibot.captcha.nbt.FloatValue;
import com.prisarel.antibot.captcha.nbt.IntArrayTag;
import com.prisarel.antibot.captcha.nbt.ListTag;
import com.prisarel.antibot.captcha.nbt.LongTag;
import com.prisarel.antibot.captcha.nbt.NamedTag;
import com.prisarel.antibot.captcha.nbt.NbtByteTag;
import com.prisarel.antibot.captcha.nbt.NbtCaptcha;
import com.prisarel.antibot.captcha.nbt.NumericAnswer;
import com.prisarel.antibot.captcha.nbt.Packet;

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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Holds only static members, and the private constructor stops instantiation, so callers use
 * fromJson and toJson directly.
 */
public class JsonNbtCodec {
    private static int primitiveMessageIndex = Integer.reverse(0);
    /**
     * Passed with primitiveMessageIndex to decodeAt0 when a JSON primitive is neither a number, a
     * string nor a boolean.
     */
    private static long primitiveMessageKey = Long.reverse(-523449805630399508L);
    /**
     * Rotating 0 by any distance leaves 0, so an empty JSON array becomes a ListTag with element
     * type 0.
     */
    private static int emptyListType = (0 >>> 93 | 0 << -93) & 0xFFFFFFFF;
    /**
     * Evaluates to 0: the array position whose converted tag type decides how the whole array is
     * encoded.
     */
    private static int firstElementIndex = Integer.reverse(0);
    private static int byteArrayStart = Integer.reverse(0);
    private static int intArrayStart = Integer.reverse(0);
    private static int longArrayStart = Integer.reverse(0);
    /**
     * 2^27 shifted right by 155 mod 32 = 27 bits gives 1, and the left-shift half overflows to 0,
     * so the mixed-list message is table index 1.
     */
    private static int mixedListMessageIndex = (134217728 >>> 155 | 134217728 << -155) & 0xFFFFFFFF;
    /**
     * This key and the mask below are XORed together at the decodeAt1 call, and only that combined
     * value reaches a.
     */
    private static long mixedListKey = Long.reverse(8123461478920952812L);
    private static long mixedListKeyMask = Long.reverse(0L - 8646911284551352320L);
    /**
     * 512 shifted right by 72 mod 32 = 8 bits gives 2, and the other half overflows, so the
     * unsupported-element message is index 2.
     */
    private static int elementMessageIndex = 512 >>> 72 | 512 << -72;
    private static long elementKey = Long.reverse(8123461478920952812L);
    private static long elementKeyMask = Long.reverse(0L - 8646911284551352320L);
    private static int byteLoopStart = Integer.reverse(0);
    private static int intLoopStart = Integer.reverse(0);
    private static int longLoopStart = 0 >>> 173 | 0 << -173;
    /**
     * 49152 shifted right by 46 mod 32 = 14 bits gives 3, and the other half overflows, so the
     * unknown-tag message is index 3.
     */
    private static int tagMessageIndex = 49152 >>> 46 | 49152 << -46;
    private static long tagKey = Long.reverse(8123461478920952812L);
    private static long tagKeyMask = Long.reverse(0L - 8646911284551352320L);
    /**
     * 64 shifted right by 70 mod 32 = 6 bits gives 1, and the left half overflows to 0, so JSON
     * true is stored as byte 1. falseByte works out to 0.
     */
    private static int trueByte = 64 >>> 70 | 64 << ~70 + 1;
    /**
     * Assigned inside cinit before the key bytes are derived from it.
     */
    private static long keySeed;
    private static int falseByte = (0 >>> 25 | 0 << ~25 + 1) & 0xFFFFFFFF;
    /**
     * Integer.reverse moves bit 29 to bit 2, giving 4 cache slots, one for each table index from 0
     * to 3.
     */
    private static int cacheSize = Integer.reverse(536870912);
    /**
     * 2^23 shifted right by 85 mod 32 = 21 bits gives 4, and the left half overflows, so the
     * encrypted table also has 4 slots.
     */
    private static int tableSize = 8388608 >>> 85 | 8388608 << ~85 + 1;
    /**
     * Each slot stays null until a decrypts the matching encryptedStrings entry, and later calls
     * reuse the stored text.
     */
    private static String[] decryptedStrings = new String[cacheSize];
    /**
     * Holds Base64 text written by cinit and read by a, so cinit must run before any decodeAt
     * call.
     */
    private static String[] encryptedStrings = new String[tableSize];

    static {
        cinit();
    }

    // Bootstrap that links the string call sites to the decryption method "a".
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // asType fits the found handle to the requested call-site type, so a stringType request
        // gives a target that the decodeAt methods can call with invokeExact. Any lookup or
        // fitting failure becomes a RuntimeException whose message carries the name and type.
        try {
            return new MutableCallSite(
                lookup.findStatic(JsonNbtCodec.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorText.descriptor("", (byte) 118, 70), JsonNbtCodec.class.getClassLoader())).asType(type)
            );
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorText.prefix("", (byte) 118, 69) + name + BootstrapErrorDetailText.text("", (byte) 118, 69) + type.toString(), e);
        }
    }

    private JsonNbtCodec() {

    }

    /**
     * Derives a 64-bit key by XORing keySeed with a fixed mask, splits it into eight DES key bytes
     * and starts a cipher in mode 2 (Cipher.DECRYPT_MODE) with an all-zero IV. It then writes the
     * string table. Any throwable, checked or not, leaves through rethrow and aborts class
     * initialisation.
     */
    private static void cinit() {
        try {
            keySeed = 4024218790541278478L;
            long rawKey = keySeed;
            long keyMask = 0xdd12fcd25c182f9L;
            long key = rawKey ^ keyMask;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] bs = new byte[8];
            long bitMask;
            int i;
            bs[0] = (byte) (key >>> 56);

            // Byte i takes bits 63-8i down to 56-8i, so the key is split big-endian:
            // 0x0102030405060708 yields the bytes 01 through 08.
            for (i = 1; i < 8; ++i) {
                bitMask = 8L * i;
                bs[i] = (byte) (key << (int) bitMask >>> 56);
            }

            DESKeySpec keySpec = new DESKeySpec(bs);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(2, keyFactory.generateSecret(keySpec), iv);
            int n = 1;

            // Slots 0 to 3 match the four message indices used by the error paths: 0, 1, 2 and 3.
            for (int i2 = 0; i2 < n; ++i2) {
                switch (i2) {
                    case 0:
                        encryptedStrings[0] = SlotZeroText.text("", (byte) 122, 65);
                        encryptedStrings[1] = SlotOneText.text("", (byte) 122, 68);
                        encryptedStrings[2] = SlotTwoText.text("", (byte) 122, 65);
                        encryptedStrings[3] = SlotThreeText.text("", (byte) 122, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = BootstrapErrorText.text("", (byte) 122, 65);
                        encryptedStrings[1] = SpareSlotOneText.text("", (byte) 122, 65);
                        encryptedStrings[2] = SpareSlotTwoText.text("", (byte) 122, 68);
                        encryptedStrings[3] = SpareSlotThreeText.text("", (byte) 122, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = SpareSlotZeroText.text("", (byte) 122, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = DescriptorText.text("", (byte) 122, 68);
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Because of erasure the cast to T is unchecked, so a checked throwable can be thrown without
     * being declared. The method always throws, so the throw at its call site never runs and only
     * keeps the compiler satisfied.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // Decrypts and caches a string table entry; resolved by name from the call-site bootstrap.
    private static String a(int index, long keyParam) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with 0x11 and with the same mask cinit uses before it becomes
        // the DES key.
        long key = keyParam ^ 0x11L ^ 0xdd12fcd25c182f9L;
        // Only the first request for an index pays for cipher setup. Any later call returns the
        // cached String directly.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to get the cipher or key factory turns into an unchecked
                // RuntimeException, while failures in key setup or decryption propagate as the
                // checked exceptions this method declares.
                throw new RuntimeException(CipherErrorText.text("", (byte) 82, 67));
            }

            byte[] keyBytes = new byte[8];
            byte b = (byte) (key >>> 56);
            keyBytes[0] = b;

            // Same big-endian split as in cinit: position p holds byte p counted from the most
            // significant end.
            for (int position = 1; position < 8; ++position) {
                long shift = 8L * position;
                keyBytes[position] = (byte) (key << (int) shift >>> 56);
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(2, keyFactory.generateSecret(keySpec), iv);
            // Decodes the Base64 text, decrypts it, reads the result as UTF-8 and caches it in the
            // slot for this index.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    /**
     * Recursively maps a JSON element to a tag. Primitives map to scalar tags, objects to
     * CompoundTag, arrays to array or list tags, and JsonNull to a shared instance. Anything else
     * throws IllegalArgumentException.
     */
    public static Packet fromJson(JsonElement jsonElement) {
        if (jsonElement instanceof JsonPrimitive) {
            JsonPrimitive json = (JsonPrimitive) jsonElement;
            if (json.isNumber()) {
                Number number = jsonElement.getAsNumber();
                // The runtime class of the boxed number picks the tag: an Integer 5 gives
                // CaptchaCode2(5), a Double 2.5 gives NumericAnswer(2.5). A Number of any other
                // class leaves this chain and reaches the final throw.
                if (number instanceof Byte) {
                    return new NbtByteTag(number.byteValue());
                } else if (number instanceof Short) {
                    return new CaptchaCode((Short) number);
                } else if (number instanceof Integer) {
                    return new CaptchaCode2((Integer) number);
                } else if (number instanceof Long) {
                    return new LongTag((Long) number);
                } else if (number instanceof Float) {
                    return new FloatValue((Float) number);
                } else {
                    if (number instanceof Double) {
                        return new NumericAnswer((Double) number);
                    }
                }
            } else {
                if (json.isString()) {
                    return new NbtCaptcha(json.getAsString());
                }

                if (json.isBoolean()) {
                    // Booleans become byte tags holding trueByte (1) or falseByte (0), so toJson
                    // returns them as the numbers 1 and 0, not as booleans.
                    return new NbtByteTag(json.getAsBoolean() ? trueByte : falseByte);
                }

                // The message is table entry 0 followed by the primitive's text.
                throw new IllegalArgumentException(decodeAt0(primitiveMessageIndex, primitiveMessageKey) + json);
            }
        } else {
            if (jsonElement instanceof JsonObject) {
                CompoundTag compoundTag = new CompoundTag();

                // Each value is converted recursively and stored under its key, in the order
                // entrySet returns the entries.
                for (Map.Entry<String, JsonElement> stringJsonElementEntry : ((JsonObject) jsonElement).entrySet()) {
                    compoundTag.put(stringJsonElementEntry.getKey(), fromJson(stringJsonElementEntry.getValue()));
                }

                return compoundTag;
            }

            if (jsonElement instanceof JsonArray) {
                List linkedList = new ArrayList();

                JsonElement el;
                // The update step adds el after each next(), so the list ends up holding every
                // array element in order.
                for (Iterator iterator = ((JsonArray) jsonElement).iterator(); iterator.hasNext(); linkedList.add(el)) {
                    el = (JsonElement) iterator.next();
                }

                // No first element exists to give a type, so an empty array always becomes an
                // empty ListTag of type 0.
                if (linkedList.isEmpty()) {
                    return new ListTag(emptyListType, Collections.emptyList());
                }

                // The first element is converted once here only to read its type. The default
                // branch converts it again along with the rest.
                int type = fromJson((JsonElement) linkedList.get(firstElementIndex)).getType();

                Packet tag;
                switch (type) {
                    // A first element of type 1 makes the array a byte array. Every element must
                    // then be a primitive whose number is a boxed Byte, or the casts throw
                    // ClassCastException.
                    case 1 -> {
                        byte[] bytes = new byte[linkedList.size()];

                        for (int i = byteArrayStart; i < bytes.length; ++i) {
                            bytes[i] = (Byte) ((JsonPrimitive) linkedList.get(i)).getAsNumber();
                        }

                        tag = new EncryptedPayload(bytes);
                        break;
                    }
                    // Type 3 builds an IntArrayTag: [1, 2, 3] held as Integer values gives {1, 2,
                    // 3}. Each element must unbox as an Integer.
                    case 3 -> {
                        int[] ints = new int[linkedList.size()];

                        for (int i = intArrayStart; i < ints.length; ++i) {
                            ints[i] = (Integer) ((JsonPrimitive) linkedList.get(i)).getAsNumber();
                        }

                        tag = new IntArrayTag(ints);
                        break;
                    }
                    // Type 4 builds a CaptchaData long array, and each element must unbox as a
                    // Long.
                    case 4 -> {
                        long[] longs = new long[linkedList.size()];

                        for (int i = longArrayStart; i < longs.length; ++i) {
                            longs[i] = (Long) ((JsonPrimitive) linkedList.get(i)).getAsNumber();
                        }

                        tag = new CaptchaData(longs);
                        break;
                    }
                    // Any other first type gives a ListTag. Every element is converted, and the
                    // first one whose type differs from the first element's type throws
                    // IllegalArgumentException with table message 1, so no partial list is
                    // returned.
                    default -> {
                        List linkedList2 = new ArrayList(linkedList.size());
                        Iterator iterator = linkedList.iterator();

                        while (iterator.hasNext()) {
                            JsonElement jsonElement2 = (JsonElement) iterator.next();
                            Packet tag2 = fromJson(jsonElement2);
                            if (tag2.getType() != type) {
                                throw new IllegalArgumentException(decodeAt1(mixedListMessageIndex, mixedListKey ^ mixedListKeyMask));
                            }

                            linkedList2.add(tag2);
                        }

                        tag = new ListTag(type, linkedList2);
                    }
                }

                return tag;
            }

            // JsonNull maps to the shared CaptchaTemplate.INSTANCE, not to a new object.
            if (jsonElement instanceof JsonNull) {
                return CaptchaTemplate.INSTANCE;
            }
        }

        // Reached by JsonNull-free elements of unhandled classes and by numbers of an unmatched
        // class. The message is table entry 2 plus the element's text.
        throw new IllegalArgumentException(decodeAt2(elementMessageIndex, elementKey ^ elementKeyMask) + jsonElement);
    }

    /**
     * Switches on the tag's type id from 1 to 12 and casts to the class each id stands for here,
     * so a tag whose class doesn't match its id throws ClassCastException. Lists and compounds
     * recurse, and ids outside 1 to 12 throw with table message 3.
     */
    public static JsonElement toJson(Packet tag) {
        switch (tag.getType()) {
            case 1 -> {
                // The narrowing cast makes the JsonPrimitive hold a Byte, which is the boxed class
                // fromJson maps back to NbtByteTag.
                return new JsonPrimitive((byte) ((NbtByteTag) tag).getValue());
            }
            case 2 -> {
                return new JsonPrimitive(((CaptchaCode) tag).getValue());
            }
            case 3 -> {
                return new JsonPrimitive(((CaptchaCode2) tag).getValue());
            }
            case 4 -> {
                return new JsonPrimitive(((LongTag) tag).getValue());
            }
            case 5 -> {
                return new JsonPrimitive(((FloatValue) tag).getValue());
            }
            case 6 -> {
                return new JsonPrimitive(((NumericAnswer) tag).getValue());
            }
            case 7 -> {
                // Each byte becomes its own numeric JSON element, in array order.
                byte[] bytes = ((EncryptedPayload) tag).getBytes();
                JsonArray jsonArray = new JsonArray(bytes.length);
                byte[] source = bytes;
                int length = bytes.length;

                int i;
                for (i = byteLoopStart; i < length; ++i) {
                    byte b = source[i];
                    jsonArray.add(new JsonPrimitive(b));
                }

                return jsonArray;
            }
            case 8 -> {
                return new JsonPrimitive(((NbtCaptcha) tag).getName());
            }
            case 9 -> {
                // Elements are converted recursively in list order, so nested lists and compounds
                // come out as nested JSON.
                List list = ((ListTag) tag).elements;
                JsonArray jsonArray = new JsonArray(list.size());

                for (Packet element : (List<Packet>) list) {
                    jsonArray.add(toJson(element));
                }

                return jsonArray;
            }
            case 10 -> {
                JsonObject jsonObject = new JsonObject();
                // Each NamedTag entry becomes an object member, keyed by getKey and holding its
                // converted payload.
                Iterator iterator = ((CompoundTag) tag).iterator();

                while (iterator.hasNext()) {
                    NamedTag entry = (NamedTag) iterator.next();
                    jsonObject.add(entry.getKey(), toJson(entry.getPayload()));
                }

                return jsonObject;
            }
            case 11 -> {
                // Copies every int into a separate JsonPrimitive, in index order.
                int[] ints = ((IntArrayTag) tag).getValues();
                JsonArray jsonArray = new JsonArray(ints.length);
                int[] source = ints;
                int length = ints.length;

                int i;
                for (i = intLoopStart; i < length; ++i) {
                    int anInt = source[i];
                    jsonArray.add(new JsonPrimitive(anInt));
                }

                return jsonArray;
            }
            case 12 -> {
                // Copies every long into a separate JsonPrimitive, in index order.
                long[] longs = ((CaptchaData) tag).getValues();
                JsonArray jsonArray = new JsonArray(longs.length);
                long[] longs2 = longs;
                int length = longs.length;

                int i;
                for (i = longLoopStart; i < length; ++i) {
                    long aLong = longs2[i];
                    jsonArray.add(new JsonPrimitive(aLong));
                }

                return jsonArray;
            }
            default -> throw new IllegalArgumentException(decodeAt3(tagMessageIndex, tagKey ^ tagKeyMask) + tag);
        }
    }

    /**
     * On the first call, links a call site into cell slot 0 through the bootstrap handle. A
     * LinkageError is cached instead, so every later call rethrows that same error.
     */
    private static String decodeAt0(int index, long key) {
        CallSiteCell cell = (CallSiteCell) CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                Object site = CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType());
                cell = CallSiteCell.keep(0, site, null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact (int, long) to String shape, which the String cast and
            // the primitive arguments supply here.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the bootstrap handle that all four decodeAt methods share, so the reflective
     * lookup runs once.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell = (CallSiteCell) CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                // Looks up a static method of this class whose type comes from bootstrapType:
                // (Lookup, String, MethodType) to Object.
                MethodHandle handle = lookup.findStatic(JsonNbtCodec.class, "", bootstrapType());
                cell = CallSiteCell.keep(1, handle, null);
            } catch (ReflectiveOperationException exception) {
                // Turns the reflective exception into a matching LinkageError so it can be cached
                // and rethrown like other link failures.
                LinkageError error = CallSiteCell.failure(exception);
                cell = CallSiteCell.keep(1, null, error);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(1, null, error);
            }
        }

        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Same scheme as decodeAt0, but the call site lives in cell slot 2.
     */
    private static String decodeAt1(int index, long key) {
        CallSiteCell cell = (CallSiteCell) CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                Object site = CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType());
                cell = CallSiteCell.keep(2, site, null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * The (int, long) to String type that each call site's target must match exactly, which link
     * checks.
     */
    private static MethodType stringType() {
        Class[] parameters = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same scheme as decodeAt0, with its call site in cell slot 3.
     */
    private static String decodeAt2(int index, long key) {
        CallSiteCell cell = (CallSiteCell) CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                Object site = CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType());
                cell = CallSiteCell.keep(3, site, null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Same scheme as decodeAt0, with its call site in cell slot 4.
     */
    private static String decodeAt3(int index, long key) {
        CallSiteCell cell = (CallSiteCell) CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                Object site = CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType());
                cell = CallSiteCell.keep(4, site, null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Holds one link result per slot: either a value or the LinkageError hit while producing it,
     * never replaced once stored.
     */
    private static final class CallSiteCell {
        /**
         * Five slots: 0, 2, 3 and 4 hold call sites, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray(5);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first stored cell, and reading the slot back gives every
            // racing thread that same cell, even one whose own result was discarded.
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return (CallSiteCell) cells.get(cell);
        }

        /**
         * A cached failure is thrown again on every access, so a slot that failed to link never
         * retries.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts only a CallSite. Errors pass
         * through unchanged, and other throwables are wrapped in BootstrapMethodError.
         */
        static Object link(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Accepts only a bootstrap with at least two parameters whose first is a Lookup, and
         * passes its result through an identity handle of the class in arguments[2], which casts
         * it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise IllegalAccess,
         * NoSuchMethod and NoSuchField exceptions map to their Error types, anything else to
         * IncompatibleClassChangeError, and the cause chain is kept.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Rethrows any throwable without wrapping or declaring it, using the same erasure cast as
         * rethrow.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
