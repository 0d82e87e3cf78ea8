/*
 * Converts between trees of captcha packet objects and Gson JSON trees, in both directions. toJson
 * switches on each packet's id and recurses into lists and compounds. fromJson picks the packet
 * kind from the JSON shape: numbers by their boxed type, strings, booleans, objects, arrays and
 * null. Arrays whose first element has id 1, 3 or 4 become packed arrays; other arrays become
 * typed lists. Error messages are Base64 ciphertexts that the static initializer must load into
 * encrypted. They are decrypted on first use through method-handle call sites, and CallSiteCache
 * caches each site, or its linkage failure.
 */
package com.prisarel.antibot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.prisarel.antibot.captcha.cipher.AbstractCaptchaPacket;
import com.prisarel.antibot.captcha.cipher.ByteTag;
import com.prisarel.antibot.captcha.cipher.CaptchaPacket;
import com.prisarel.antibot.captcha.cipher.CaptchaPayload;
import com.prisarel.antibot.captcha.cipher.Compound;
import com.prisarel.antibot.captcha.cipher.DoubleTag;
import com.prisarel.antibot.captcha.cipher.EncodedLong;
import com.prisarel.antibot.captcha.cipher.FloatValue;
import com.prisarel.antibot.captcha.cipher.IntArrayPacket;
import com.prisarel.antibot.captcha.cipher.IntTag;
import com.prisarel.antibot.captcha.cipher.ListTag;
import com.prisarel.antibot.captcha.cipher.LongArrayPayload;
import com.prisarel.antibot.captcha.cipher.NamedTag;
import com.prisarel.antibot.captcha.cipher.NbtCaptcha;
import com.prisarel.antibot.captcha.cipher.ShortTag;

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
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class JsonWrapper {

    private static long unknownTypeKeyMask;
    private static int primitiveMessageIndex;
    private static int mixedListMessageIndex;
    private static int byteArrayStart;
    private static long mixedListKeyPart;
    /**
     * Holds the Base64 ciphertexts written by initEncodedStrings; decrypted keeps the plaintext
     * for the same index and stays null until that index is first decrypted.
     */
    private static String[] encrypted;
    private static long mixedListKeyMask;
    private static int decryptedCount;
    private static int longArrayStart;
    private static long unknownTypeKeyPart;
    private static int unknownTypeMessageIndex;
    private static long initSeed;
    private static int falseByte;
    /**
     * Integer.reverse moves bit 31 of MIN_VALUE to bit 0, giving 1, so fromJson stores true as
     * byte 1; falseByte, the reverse of 0, stores false as 0.
     */
    private static int trueByte = Integer.reverse(Integer.MIN_VALUE);
    private static int unsupportedMessageIndex;
    private static long unsupportedMessageKey;
    private static long primitiveMessageKey;
    private static int intArrayStart;
    private static String[] decrypted;
    private static int firstIndex;
    private static int encryptedCount;
    private static int emptyListType;

    static {
        falseByte = Integer.reverse(0);
        // x >>> n | x << -n is a 32-bit right rotation, and rotating 0 yields 0, so the
        // primitive-type message uses slot 0.
        primitiveMessageIndex = 0 >>> 255 | 0 << ~255 + 1;
        primitiveMessageKey = Long.reverse(375553975546394576L);
        emptyListType = Integer.reverse(0);
        firstIndex = Integer.reverse(0);
        byteArrayStart = Integer.reverse(0);
        intArrayStart = (0 >>> 129 | 0 << -129) & ~0;
        longArrayStart = Integer.reverse(0);
        // Shift counts are taken mod 32: 217 becomes 25 and -217 becomes 7. 2^25 >>> 25 = 1, while
        // 2^25 << 7 overflows to 0, so the mixed-list message uses slot 1.
        mixedListMessageIndex = (33554432 >>> 217 | 33554432 << ~217 + 1) & ~0;
        mixedListKeyPart = Long.reverse(7148967815111620560L);
        mixedListKeyMask = Long.reverse(7349874591868649472L);
        // Reversing 2^30 gives 2^1, so the unsupported-element message uses slot 2.
        unsupportedMessageIndex = Integer.reverse(1073741824);
        unsupportedMessageKey = Long.reverse(375553975546394576L);
        // 202 mod 32 is 10, so 3072 >>> 10 = 3, and 3072 << 22 overflows to 0; the unknown-type
        // message uses slot 3.
        unknownTypeMessageIndex = (3072 >>> 202 | 3072 << ~202 + 1) & ~0;
        unknownTypeKeyPart = Long.reverse(7148967815111620560L);
        unknownTypeKeyMask = Long.reverse(7349874591868649472L);
        // 237 mod 32 is 13, so 2^15 >>> 13 = 4. Likewise 2^28 >>> 26 = 4 for encryptedCount, so
        // both arrays have four slots, matching indices 0 to 3.
        decryptedCount = 32768 >>> 237 | 32768 << ~237 + 1;
        encryptedCount = (268435456 >>> 26 | 268435456 << -26) & ~0;
        decrypted = new String[decryptedCount];
        encrypted = new String[encryptedCount];
        // Must run after both arrays are allocated, because it writes into encrypted.
        initEncodedStrings();
    }

    /**
     * Scalar ids 1 to 6 map to JSON primitives, and 8 maps to a string. Ids 7, 11 and 12 expand
     * into arrays one element at a time. Ids 9 and 10 recurse, so output depth equals packet
     * nesting depth.
     */
    public static JsonElement toJson(CaptchaPacket packet) {
        switch (packet.getPacketId()) {
            case 1:
                // Narrowing to byte makes Gson hold a Byte rather than a wider number.
                return new JsonPrimitive((byte) ((ByteTag) packet).getValue());
            case 2:
                return new JsonPrimitive(((ShortTag) packet).getValue());
            case 3:
                return new JsonPrimitive(((IntTag) packet).getValue());
            case 4:
                return new JsonPrimitive(((EncodedLong) packet).getValue());
            case 5:
                return new JsonPrimitive(((FloatValue) packet).getValue());
            case 6:
                return new JsonPrimitive(((DoubleTag) packet).getValue());
            case 7:
                byte[] byteArray = ((CaptchaPayload) packet).decryptStrings();
                JsonArray byteJsonArray = new JsonArray(byteArray.length);
                for (byte ba : byteArray) {
                    byteJsonArray.add(new JsonPrimitive(ba));
                }
                return byteJsonArray;
            case 8:
                return new JsonPrimitive(((NbtCaptcha) packet).getText());
            case 9:
                List<CaptchaPacket> items = ((ListTag) packet).items;
                JsonArray list = new JsonArray(items.size());
                for (CaptchaPacket entry : items) {
                    list.add(toJson(entry));
                }
                return list;
            case 10:
                Compound compound = (Compound) packet;
                JsonObject root = new JsonObject();
                // Each named entry becomes one object member, named by getName, with its payload
                // converted recursively.
                for (NamedTag namedTag : compound) {
                    root.add(namedTag.getName(), toJson(namedTag.getPayload()));
                }
                return root;
            case 11:
                int[] intArray = ((IntArrayPacket) packet).initStrings();
                JsonArray intJsonArray = new JsonArray(intArray.length);
                for (int ia : intArray) {
                    intJsonArray.add(new JsonPrimitive(ia));
                }
                return intJsonArray;
            case 12:
                long[] longArray = ((LongArrayPayload) packet).getValues();
                JsonArray longJsonArray = new JsonArray(longArray.length);
                for (long ba : longArray) {
                    longJsonArray.add(new JsonPrimitive(ba));
                }
                return longJsonArray;
        }
        // Any id outside 1 to 12 ends here; the message comes from slot 3, with the packet's
        // string form appended, and its key is formed by XOR of two fields at call time.
        throw new IllegalArgumentException(decryptMessage0(unknownTypeMessageIndex, unknownTypeKeyPart ^ unknownTypeKeyMask) + packet);
    }

    /**
     * Not instantiable; every member is static.
     */
    private JsonWrapper() {
    }

    public static CaptchaPacket fromJson(JsonElement element) {
        if (element instanceof JsonPrimitive) {
            JsonPrimitive primitive = (JsonPrimitive) element;
            if (primitive.isNumber()) {
                // Only an exact boxed Byte, Short, Integer, Long, Float or Double is converted.
                // Any other Number class skips all six checks, leaves this branch and reaches the
                // final unsupported-element throw.
                Number number = element.getAsNumber();
                if (number instanceof Byte) {
                    return new ByteTag((Byte) number);
                }
                if (number instanceof Short) {
                    return new ShortTag((Short) number);
                }
                if (number instanceof Integer) {
                    return new IntTag((Integer) number);
                }
                if (number instanceof Long) {
                    return new EncodedLong((Long) number);
                }
                if (number instanceof Float) {
                    return new FloatValue((Float) number);
                }
                if (number instanceof Double) {
                    return new DoubleTag((Double) number);
                }
            } else {
                if (primitive.isString()) {
                    return new NbtCaptcha(primitive.getAsString());
                }
                if (primitive.isBoolean()) {
                    // Booleans have no packet of their own and become a byte tag holding 1 or 0.
                    return new ByteTag((byte) (primitive.getAsBoolean() ? trueByte : falseByte));
                }
                // Reached for a primitive that is neither number, string nor boolean; the message
                // comes from slot 0, with the primitive appended.
                throw new IllegalArgumentException(decryptMessage1(primitiveMessageIndex, primitiveMessageKey) + primitive);
            }
        }
        if (element instanceof JsonObject) {
            Compound compound = new Compound();
            // Keys are kept as names, and each value is converted recursively.
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) element).entrySet()) {
                compound.put(entry.getKey(), fromJson(entry.getValue()));
            }
            return compound;
        }
        if (element instanceof JsonArray) {
            // Copied into a list so that elements can be read by position below.
            List<JsonElement> jsonList = new ArrayList<>();
            for (JsonElement jsonElement : ((JsonArray) element)) {
                jsonList.add(jsonElement);
            }
            if (jsonList.isEmpty()) {
                // An empty array has no element to take a type from, so it becomes an empty list
                // with type 0.
                return new ListTag(emptyListType, Collections.emptyList());
            }
            // The whole array's type comes from the first element alone; that element is converted
            // here and again in the default loop.
            int packetType = fromJson(jsonList.get(firstIndex)).getPacketId();
            switch (packetType) {
                case 1:
                    // Id 1 yields a packed byte array; each element must be a JSON primitive whose
                    // number is a Byte, or the cast throws ClassCastException.
                    byte[] byteArray = new byte[jsonList.size()];
                    for (int i = byteArrayStart; i < byteArray.length; i++) {
                        byteArray[i] = (Byte) ((JsonPrimitive) jsonList.get(i)).getAsNumber();
                    }
                    return new CaptchaPayload(byteArray);
                case 3:
                    // Id 3 yields a packed int array under the same rule, with Integer in place of
                    // Byte.
                    int[] intArray = new int[jsonList.size()];
                    for (int i = intArrayStart; i < intArray.length; i++) {
                        intArray[i] = (Integer) ((JsonPrimitive) jsonList.get(i)).getAsNumber();
                    }
                    return new IntArrayPacket(intArray);
                case 4:
                    // Id 4 yields a packed long array under the same rule, with Long in place of
                    // Byte.
                    long[] longArray = new long[jsonList.size()];
                    for (int i = longArrayStart; i < longArray.length; i++) {
                        longArray[i] = (Long) ((JsonPrimitive) jsonList.get(i)).getAsNumber();
                    }
                    return new LongArrayPayload(longArray);
                default:
                    // Every other id yields a typed list, and every element must convert to that
                    // same id.
                    List<CaptchaPacket> array = new ArrayList<>(jsonList.size());
                    for (JsonElement entry : jsonList) {
                        CaptchaPacket packet = fromJson(entry);
                        if (packet.getPacketId() != packetType) {
                            // A mismatched element aborts the whole conversion, with the message
                            // from slot 1.
                            throw new IllegalArgumentException(decryptMessage2(mixedListMessageIndex, mixedListKeyPart ^ mixedListKeyMask));
                        }
                        array.add(packet);
                    }
                    return new ListTag(packetType, array);
            }
        }
        if (element instanceof JsonNull) {
            // JSON null maps to the shared empty packet rather than a new object.
            return AbstractCaptchaPacket.empty;
        }
        // The message comes from slot 2, with the element appended.
        throw new IllegalArgumentException(decryptMessage3(unsupportedMessageIndex, unsupportedMessageKey) + element);
    }

    // Decrypts the string at the given index once and caches it
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is the caller's key XOR two constants. Only the first call for an index uses
        // it; later calls return the cached plaintext whatever key is passed.
        long seed = key ^ 0x66L ^ 0xc8ee2383628d4661L;
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // The cipher transformation and key-factory names are built from byte arrays at
                // run time; failing to obtain either throws a RuntimeException with a decoded
                // message.
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (14 + 54), 69, (byte) (41 + 42),
                        (byte) (3 + 44), (byte) (17 + 50), (byte) (21 + 45), (byte) (55 + 12), (byte) (10 + 37),
                        (byte) (79 + 1), (byte) (38 + 37), (byte) (19 + 48), (byte) (35 + 48), (byte) (6 + 47),
                        (byte) (51 + 29), (byte) (47 + 50), (byte) (8 + 92), 100, (byte) (62 + 43), (byte) (16 + 94),
                        (byte) (43 + 60)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (37 + 31), 69, 83},
                        StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(FirstStringDecoder.decodeMessage("\u01b2\u01bf\u01be\u0181\u01c1\u01bd\u01b8\u01c1\u01cc\u01bb\u0188\u01bb\u01c9\u01d0\u01c6\u01c0\u01ce\u01d4\u0190\u0525\u052c\u051f\u051b\u0529\u0507\u051d\u04fd\u0526", (byte) 104, 66));
            }
            // Key bytes are the seed in big-endian order: shifting left by 8i and then right by 56
            // takes the i-th byte from the top. For example, a seed of 0x0102030405060708 gives
            // bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            // The key comes through a DESKeySpec, with a fixed eight-byte IV.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The ciphertext is Base64-decoded, decrypted and read as UTF-8; caching it means the
            // cipher runs once per index.
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    // Bootstrap that links a call site to the string decryption method
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Resolves a static method of this class whose name comes from a byte array and whose
        // descriptor is decoded at run time with this class's loader. The handle is adapted to the
        // requested type with asType and wrapped in a MutableCallSite. The name argument is used
        // only in the failure message, and any failure becomes a RuntimeException carrying the
        // cause.
        try {
            return new MutableCallSite(lookup.findStatic(JsonWrapper.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStringDecoder.decode("\u0545\u0567\u0569\u0549\u056d\u058c\u0584\u059a\u0586\u0555\u0593\u0589\u0597\u0591\u055a\u057f\u05a1\u05a0\u0598\u059e\u0598\u056d",
                    (byte) 97, 69), JsonWrapper.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorDecoder.decode("\u01a4\u01b1\u01b0\u0173\u01b3\u01af\u01aa\u01b3\u01be\u01ad\u017a\u01ad\u01bb\u01c2\u01b8\u01b2\u01c0\u01c6\u0182\u0517\u051e\u0511\u050d\u051b\u04f9\u050f\u04ef\u0518\u0197",
                    (byte) 97, 65) + name + SeparatorDecoder.decode("\u0557", (byte) 97, 69)
                    + type.toString(), e);
        }
    }

    private static void initEncodedStrings() {
        try {
            // The key is initSeed XOR a constant; key bytes are derived the same way as in a.
            initSeed = 859543608443563206L;
            long key = initSeed ^ 0xc8ee2383628d4661L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (19 + 49), (byte) (24 + 45),
                    (byte) (3 + 80), (byte) (33 + 14), (byte) (27 + 40), (byte) (40 + 26), (byte) (23 + 44), 47,
                    (byte) (58 + 22), (byte) (50 + 25), (byte) (5 + 62), (byte) (35 + 48), 53, (byte) (58 + 22),
                    (byte) (49 + 48), (byte) (4 + 96), (byte) (93 + 7), (byte) (38 + 67), (byte) (69 + 41),
                    (byte) (45 + 58)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (16 + 53),
                    (byte) (68 + 15)}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int stages = 1;
            for (int stage = 0; stage < stages; stage++) {
                switch (stage) {
                    case 0:
                        // Slot numbers must match the indices the callers pass: 0 primitive, 1
                        // mixed list, 2 unsupported element, 3 unknown type.
                        encrypted[0] = FirstStringDecoder.decode("\u0423\u0420\u0432\u0428\u0437\u0454\u0451\u0436\u0451\u0437\u0432\u045c\u0437\u044a\u0455\u0459\u043c\u0454\u041b\u0423\u0434\u042f\u045e\u0451\u0463\u043a\u0436\u0465\u0466\u046b\u043b\u0468\u043d\u046c\u0443\u0449\u0475\u0475\u0464\u0458\u044e\u0474\u0476\u0441",
                                (byte) 12, 67);
                        encrypted[1] = SecondStringDecoder.decode("\u0108\u00dc\u00d2\u00e0\u00e1\u010a\u00d2\u00d1\u00d3\u00fa\u00d0\u00e9\u00f2\u010d\u011e\u010d\u0110\u00da\u010b\u010c\u00fb\u00f3\u00e1\u00f5\u0113\u00e0\u0115\u011d\u0104\u0107\u0122\u00e1\u011a\u010c\u0101\u0109\u010a\u0103\u0128\u0110\u0101\u00f3\u0109\u0125\u00f4\u0134\u0126\u0133\u00f2\u00fa\u00f8\u0116\u0114\u011d\u010a\u010b",
                                (byte) 12, 65);
                        encrypted[2] = ThirdStringDecoder.decode("\u0423\u0420\u0432\u0428\u0437\u0454\u0451\u0436\u0451\u0437\u0430\u040f\u044c\u044d\u041b\u045c\u0450\u043c\u044c\u0458\u045c\u0439\u0458\u045b\u0425\u044b\u0467\u043b\u0461\u046f\u043e\u043c",
                                (byte) 12, 67);
                        encrypted[3] = ThirdStringDecoder.decodeAlternate("\u0512\u050f\u0521\u0517\u0526\u0543\u0540\u0525\u0540\u0526\u0521\u0549\u051a\u0508\u050a\u054f\u054b\u0508\u054e\u0511\u0534\u0514\u0538\u054c\u0530\u0559\u0515\u0526\u0552\u0526\u0558\u0556",
                                (byte) 12, 70);
                        break;
                    case 1:
                        encrypted[0] = AlternateFirstDecoder.decode("\u0423\u0420\u0432\u0428\u0437\u0454\u0451\u0436\u0451\u0437\u0432\u045c\u0437\u044a\u0455\u0459\u043c\u0454\u041b\u0423\u0434\u042f\u045e\u0451\u0463\u043a\u0436\u0465\u0466\u046b\u043b\u0468\u0468\u045b\u046e\u044b\u0442\u0452\u0477\u0464\u0466\u0446\u0476\u0441",
                                (byte) 12, 68);
                        encrypted[1] = AlternateSecondDecoder.decode("\u0539\u050d\u0503\u0511\u0512\u053b\u0503\u0502\u0504\u052b\u0501\u051a\u0523\u053e\u054f\u053e\u0541\u050b\u053c\u053d\u052c\u0524\u0512\u0526\u0544\u0511\u0546\u054e\u0535\u0538\u0553\u0512\u054b\u053d\u0532\u053a\u053b\u0534\u0559\u0541\u0532\u0524\u053a\u0525\u0524\u053d\u0527\u055c\u054b\u052a\u052c\u052e\u055f\u0574\u053b\u053c",
                                (byte) 12, 70);
                        encrypted[2] = AlternateThirdDecoder.decode("\u0512\u050f\u0521\u0517\u0526\u0543\u0540\u0525\u0540\u0526\u051f\u04fe\u053b\u053c\u050a\u054b\u053f\u052b\u053b\u0547\u054b\u0528\u0551\u0544\u0531\u0537\u0512\u0515\u0530\u0517\u0547\u0529\u054d\u0563\u0515\u051c\u0544\u054f\u0544\u055b\u055f\u0534\u0559\u0530",
                                (byte) 12, 69);
                        encrypted[3] = AlternateFourthDecoder.decode("\u0423\u0420\u0432\u0428\u0437\u0454\u0451\u0436\u0451\u0437\u0432\u045a\u042b\u0419\u041b\u0460\u045c\u0419\u045f\u0422\u0445\u0419\u0467\u0440\u0422\u0440\u0466\u0466\u044f\u045c\u0422\u0448",
                                (byte) 12, 68);
                        break;
                    case 2:
                        encrypted[0] = SpareStringDecoder.decode("\u043f\u0434\u044a\u0414\u0443\u042e\u044b\u0431\u0438\u0418\u043c\u0421",
                                (byte) 12, 67);
                        break;
                    case 4:
                        encrypted[0] = ReserveStringDecoder.decode("\u041b\u0441\u0441\u042a\u0448\u0433\u0434\u0432\u042e\u0437\u0432\u045c\u043f\u043f\u0417\u041c\u041d\u045d\u0430\u045a\u0467\u041d\u0450\u0441\u043c\u0444\u046d\u0461\u046f\u0448\u0462\u0429",
                                (byte) 12, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Any failure, including the checked crypto exceptions, leaves the static initializer
            // unchanged, so the class fails to initialize.
            throw rethrow(throwable);
        }
    }

    /**
     * Casting to an inferred unchecked type lets checked throwables escape without a throws
     * clause. The method never returns, and its RuntimeException return type only lets callers
     * write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String decryptMessage0(int r1, long r2) {
        // On the first call, builds a call site through bootstrapHandle and keeps it, or the
        // LinkageError, in cell 0. Each later call reuses that cell, and a failed link stays
        // cached and is rethrown by get.
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                Object site = CallSiteCache.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e80",
                    decryptType()
                );
                cache = CallSiteCache.keep(0, site, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static call type to be exactly (int, long) returning String;
            // the String cast and primitive arguments produce it, and CallSiteCache.site has
            // already checked the target's type. Throwables from the target propagate unchanged
            // through pass.
            return (String) ((java.lang.invoke.CallSite) cache.get()).getTarget().invokeExact(r1, r2);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 1 holds the handle to c, which every message site uses as its bootstrap.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(
                    1,
                    MethodHandles.lookup().findStatic(
                        JsonWrapper.class,
                        "c",
                        bootstrapType()
                    ),
                    null
                );
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into LinkageErrors so they fit the cache and are
                // rethrown by get.
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) cache.get();
    }

    /**
     * Matches c's signature (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[] {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class
        };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The exact type every message call site must have: (int, long) returning String.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[] {
            int.class,
            long.class
        };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same steps as decryptMessage0, with its own call site kept in cell 2.
     */
    private static String decryptMessage1(int r1, long r2) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                Object site = CallSiteCache.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e80",
                    decryptType()
                );
                cache = CallSiteCache.keep(2, site, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cache.get()).getTarget().invokeExact(r1, r2);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same steps, with cell 3.
     */
    private static String decryptMessage2(int r1, long r2) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                Object site = CallSiteCache.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e83",
                    decryptType()
                );
                cache = CallSiteCache.keep(3, site, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cache.get()).getTarget().invokeExact(r1, r2);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same steps, with cell 4.
     */
    private static String decryptMessage3(int r1, long r2) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                Object site = CallSiteCache.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "\u3e86",
                    decryptType()
                );
                cache = CallSiteCache.keep(4, site, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cache.get()).getTarget().invokeExact(r1, r2);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Each instance holds either a linked value or the LinkageError raised while linking. Cells 0,
     * 2, 3 and 4 hold message call sites, and cell 1 holds the bootstrap handle.
     */
    private static final class CallSiteCache {

        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps whichever entry was stored first; a thread that loses the race
            // returns the winner's entry, so all callers share one value or one failure.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cached failure is rethrown on every use, so linking is never retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments[2] is the MethodType passed by the callers, and the linked target must
                // have exactly that type.
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                    .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // A cause that is already a LinkageError is reused. Otherwise IllegalAccessException
            // maps to IllegalAccessError, NoSuchMethodException to NoSuchMethodError and
            // NoSuchFieldException to NoSuchFieldError. Anything else maps to
            // IncompatibleClassChangeError.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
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
            // The message is kept, and the cause is set to the original cause, or to the exception
            // itself when it has none.
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        /**
         * Same unchecked rethrow as rethrow, used by the message call sites.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
