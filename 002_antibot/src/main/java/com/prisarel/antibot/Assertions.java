package com.prisarel.antibot;

import com.prisarel.antibot.lib.json.JSONObject;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public abstract class Assertions {

    private static String[] decodedStrings = new String[8];
    private static String[] encryptedStrings = new String[8];
    private static boolean enabled;
    private static long seed;
    static PacketContext2[][] entries;

    static {
        initStrings();
    }

    private static void initStrings() {
        try {
            seed = -1726317937986591052L;
            long key = seed ^ 0xd5fe22c83d858de2L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] bs = new byte[8];
            bs[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                bs[i] = (byte) (key << i * 8 >>> 56);
            }
            // The cipher prepared here is not used any further.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
            // Only the first table is loaded; the other cases are never reached.
            int tables = 1;
            for (int table = 0; table < tables; table++) {
                switch (table) {
                    case 0:
                        encryptedStrings[0] = StringDecoderB.unmask("\u0421\u041a\u044d\u044d\u044d\u0444\u044f\u0454\u0452\u0423\u0458\u042a\u0432\u043c\u0438\u042e\u044f\u0453\u0418\u0458\u0423\u041b\u044f\u0439\u0426\u0424\u0440\u044a\u0441\u0469\u0469\u0457\u042b\u044b\u046e\u0461\u0462\u043c\u0472\u046b\u0455\u0451\u0438\u0479\u0448\u0474\u046a\u0469\u0456\u0448\u045f\u047a\u0458\u0482\u0449\u044a", (byte) 11, 67);
                        encryptedStrings[1] = ByteStringDecoder.unmask("\u044d\u0447\u0452\u0452\u0410\u0421\u0456\u0432\u040d\u040e\u042f\u0439\u0446\u0450\u041b\u0447\u0440\u042c\u043b\u0418\u041b\u044d\u0444\u0435\u045e\u0427\u0425\u043f\u0445\u0444\u0464\u044a", (byte) 11, 67);
                        encryptedStrings[2] = StringDecoderF.unscramble("\u042e\u041d\u044b\u042b\u0445\u0454\u044c\u0416\u044e\u042e\u0437\u0446\u0448\u0438\u0414\u0448\u0438\u043a\u042c\u0461\u043b\u044f\u045d\u0426\u0444\u045a\u0437\u0429\u042b\u0459\u042d\u0426\u042f\u0470\u045d\u046f\u045b\u0454\u042f\u046f\u0445\u0479\u0470\u0463\u043b\u0465\u0473\u045c\u0472\u0478\u043e\u047d\u047c\u0465\u0481\u0475\u045c\u047e\u047e\u0441\u0479\u0475\u048a\u048c", (byte) 11, 68);
                        encryptedStrings[3] = DescriptorDecoder.decrypt("\u00e0\u00d9\u010c\u010c\u010c\u0103\u010e\u0113\u0111\u00e2\u0117\u00e9\u00f1\u00fb\u00f7\u00ed\u010e\u0112\u00d7\u0117\u00e2\u00da\u010e\u00f8\u00e5\u00e3\u00ff\u0109\u0100\u0128\u0128\u0116\u00ea\u010a\u012d\u0120\u0121\u00fb\u0131\u012a\u0114\u0110\u00f7\u0138\u0107\u0133\u0129\u0128\u0115\u0107\u011e\u0139\u0117\u0141\u0108\u0109", (byte) 11, 66);
                        encryptedStrings[4] = StringDecoderF.unscramble("\u041c\u0424\u0424\u0445\u0443\u0454\u044f\u0427\u044e\u0421\u0425\u044c\u044c\u0452\u043c\u0417\u0428\u0455\u044d\u0455\u0437\u041f\u042d\u0426\u0440\u0441\u041b\u0420\u0464\u045a\u0436\u046b", (byte) 11, 68);
                        encryptedStrings[5] = StringDecoderB2.decrypt("\u00db\u00e3\u00e3\u0104\u0102\u0113\u010e\u00e6\u010d\u00e0\u00e4\u00e5\u0111\u00f5\u00fd\u00fa\u010f\u00e9\u0109\u0116\u00f1\u011d\u0104\u0105\u00f1\u00f8\u0108\u0106\u011d\u0113\u0101\u0109", (byte) 11, 66);
                        encryptedStrings[6] = StringDecoderF.unmask("\u0423\u0423\u0449\u042e\u0440\u0427\u0413\u0451\u0456\u040e\u0448\u0434\u0439\u0459\u0428\u042f\u044c\u043e\u0455\u044b\u0419\u041d\u0434\u0424\u043b\u0446\u0431\u0438\u045d\u044b\u043a\u045a\u043d\u0463\u042d\u0473\u0468\u0460\u044f\u0453\u0445\u0463\u046f\u043e", (byte) 11, 67);
                        encryptedStrings[7] = ByteStringDecoder.decode("\u00de\u00de\u010b\u0110\u0101\u00fe\u00f0\u0107\u00d4\u00d2\u00ec\u00dd", (byte) 11, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = CipherStringDecoder.decode("\u00e0\u00d9\u010c\u010c\u010c\u0103\u010e\u0113\u0111\u00e2\u0117\u00e9\u00f1\u00fb\u00f7\u00ed\u010e\u0112\u00d7\u0117\u00e2\u00da\u010e\u00f8\u00e5\u00e3\u00ff\u0109\u0100\u0128\u0128\u0116\u00ea\u010a\u012d\u0120\u0121\u00fb\u0131\u012a\u0114\u0110\u00ee\u0106\u012a\u0135\u0133\u0129\u012c\u010c\u00ff\u010a\u0116\u011b\u0108\u0109", (byte) 11, 65);
                        encryptedStrings[1] = HostTextDecoder.decode("\u010c\u0106\u0111\u0111\u00cf\u00e0\u0115\u00f1\u00cc\u00cd\u00ee\u00f8\u0105\u010f\u00da\u0106\u00ff\u00eb\u00fa\u00d7\u00da\u010e\u010d\u0113\u00f0\u0124\u0121\u0116\u0108\u00e4\u00f8\u0121\u0116\u00ec\u00f0\u012c\u00f2\u0126\u00f1\u0103\u00f0\u0122\u0126\u00fd", (byte) 11, 65);
                        encryptedStrings[2] = MessageTextDecoder.unscramble("\u042e\u041d\u044b\u042b\u0445\u0454\u044c\u0416\u044e\u042e\u0437\u0446\u0448\u0438\u0414\u0448\u0438\u043a\u042c\u0461\u043b\u044f\u045d\u0426\u0444\u045a\u0437\u0429\u042b\u0459\u042d\u0426\u042f\u0470\u045d\u046f\u045b\u0454\u042f\u046f\u0445\u0479\u0470\u0463\u043b\u0465\u0473\u045c\u0472\u0478\u043e\u047d\u047c\u0464\u046d\u047f\u0465\u0472\u0457\u0442\u0467\u0478\u0459\u046b", (byte) 11, 68);
                        encryptedStrings[3] = StringDecoderB2.unwrap("\u0512\u050b\u053e\u053e\u053e\u0535\u0540\u0545\u0543\u0514\u0549\u051b\u0523\u052d\u0529\u051f\u0540\u0544\u0509\u0549\u0514\u050c\u0540\u052a\u0517\u0515\u0531\u053b\u0532\u055a\u055a\u0548\u051c\u053c\u055f\u0552\u0553\u052d\u0563\u055c\u0546\u0542\u0520\u055c\u0548\u0566\u056d\u056d\u055b\u056c\u052b\u0542\u055c\u054d\u053a\u053b", (byte) 11, 70);
                        encryptedStrings[4] = StringDecoderG2.decrypt("\u00db\u00e3\u00e3\u0104\u0102\u0113\u010e\u00e6\u010d\u00e0\u00e4\u010b\u010b\u0111\u00fb\u00d6\u00e7\u0114\u010c\u0114\u00f6\u0122\u00f5\u00df\u00f8\u00ef\u00f8\u0111\u00ff\u011f\u0124\u010a", (byte) 11, 66);
                        encryptedStrings[5] = Base64StringDecoder.decrypt("\u00db\u00e3\u00e3\u0104\u0102\u0113\u010e\u00e6\u010d\u00e0\u00e4\u00e5\u0111\u00f5\u00fd\u00fa\u010f\u00e9\u0109\u0116\u00f1\u011b\u00ff\u00e3\u0125\u0100\u00f2\u00f7\u00e4\u0108\u012d\u011c\u010b\u0110\u00fe\u00f9\u0108\u010f\u0111\u0130\u0120\u0107\u012a\u00fd", (byte) 11, 66);
                        encryptedStrings[6] = Base64StringDecoder.decrypt("\u00e2\u00e2\u0108\u00ed\u00ff\u00e6\u00d2\u0110\u0115\u00cd\u0107\u00f3\u00f8\u0118\u00e7\u00ee\u010b\u00fd\u0114\u010a\u00d8\u00dc\u00f3\u00e3\u00fa\u0105\u00f0\u00f7\u011c\u010a\u00f9\u0119\u0126\u00ff\u00fb\u010e\u012c\u00e9\u00e6\u00fd\u0122\u0115\u0126\u0136\u0119\u00f6\u00fb\u00f3\u012b\u013b\u0111\u0134\u0130\u011b\u0108\u0109", (byte) 11, 66);
                        encryptedStrings[7] = StringDecoderA3.decrypt("\u00ce\u00f7\u00c7\u0109\u010e\u00f4\u00dd\u00fd\u00ee\u00e8\u0112\u00dd", (byte) 11, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = AltStringDecoder.decode("\u00e0\u00db\u010c\u0110\u0104\u0104\u0101\u010c\u00ff\u00f2\u0105\u00d9\u0113\u0119\u00f0\u00ee\u00d9\u0110\u010d\u00f9\u00dc\u00fb\u00e8\u00e9", (byte) 11, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = KeyStringDecoder.decrypt("\u00f9\u00e5\u00e3\u010d\u00fd\u00fd\u0114\u00d0\u0115\u00d6\u00e1\u0114\u010e\u0119\u0104\u00dd\u00dc\u00e8\u00f0\u010c\u011a\u00f6\u00f6\u0103\u0106\u0122\u00ff\u00e9\u0119\u00f5\u0128\u0109", (byte) 11, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw Assertions.sneakyThrow(t);
        }
    }

    public static void setValue(ConfigAccessor field, Object value) {
        applyValue(field, field.getKey(), value, true);
    }

    public static JSONObject toJson(boolean raw) {
        JSONObject root = new JSONObject();
        if (entries == null) {
            return root;
        }
        Map<String, JSONObject> cache = new HashMap<>();
        for (PacketContext2[] entry : entries)
            for (PacketContext2 entry1 : entry) {
                if (entry1 == null) {
                    continue;
                }
                ConfigAccessor handler = entry1.handler;
                if (raw && handler instanceof ResultMarker) {
                    break;
                }
                String origin = entry1.encoder.text;
                JSONObject section = cache.computeIfAbsent(origin, method -> {
                    JSONObject dict = new JSONObject();
                    root.put(origin, dict);
                    return dict;
                });
                String[] absolutePath = handler.getSection().getPaths()[0].split(Assertions.decodeSite0(7, Long.reverse(821123095619653655L)));
                JSONObject currentSection = section;
                for (int i = 0; i < absolutePath.length - 1; i++) {
                    String subPath = absolutePath[i];
                    int finalI = i;
                    JSONObject parent = currentSection;
                    currentSection = cache.computeIfAbsent(i + subPath, method -> {
                        JSONObject dict = new JSONObject();
                        parent.put(absolutePath[finalI], dict);
                        return dict;
                    });
                }
                currentSection.put(absolutePath[absolutePath.length - 1], entry1.payload != null ? entry1.payload : JSONObject.NULL);
            }
        return root;
    }

    public static void setValue(ConfigAccessor field, ServerToken endpoint, Object value) {
        applyValue(field, endpoint, value, true);
    }

    public static void assignFromFile(ConfigAccessor field, ServerToken endpoint, FileCacheEntry source, boolean lock) {
        String[] paths = field.getSection().getPaths();
        if (paths == null) {
            throw new IllegalArgumentException(decodeSite1(4, Long.reverse(821123095619653655L)));
        }
        if (paths.length == 0) {
            throw new IllegalArgumentException(decodeSite2(5, Long.reverse(821123095619653655L)));
        }
        Object current = field.getFallback();
        if (current == null) {
            throw new IllegalArgumentException(decodeSite3(6, Long.reverse(821123095619653655L)) + field);
        }
        applyValue(field, endpoint, Assertions.resolveValue(paths, current, source, 0),
                lock);
    }

    @Generated
    public static boolean isEnabled() {
        return enabled;
    }

    // Bootstrap of the decoding call sites; the name looked up here must match the method below.
    private static Object c(MethodHandles.Lookup caller, String name, MethodType methodType) {
        try {
            return new MutableCallSite(caller.findStatic(Assertions.class, "a",
                    MethodType.fromMethodDescriptorString(KeyStringDecoder.decode("\u0107\u0129\u012b\u010b\u012f\u014e\u0146\u015c\u0148\u0117\u0155\u014b\u0159\u0153\u011c\u0141\u0163\u0162\u015a\u0160\u015a\u012f", (byte) 48,
                            65), Assertions.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(ErrorStringDecoder.unmask("\u04a8\u04b5\u04b4\u0477\u04b7\u04b3\u04ae\u04b7\u04c2\u04b1\u047e\u04b1\u04bf\u04c6\u04bc\u04b6\u04c4\u04ca\u0486\u081c\u0802\u0821\u0814\u080e\u081c\u07fe\u0822\u0809\u0823\u0821\u049d", (byte) 48, 67) + name + StringDecoderA3.decode("\u0119", (byte) 48, 65) + methodType.toString(), e);
        }
    }

    // Looked up by name from the bootstrap method above.
    private static String a(int index, long value) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = value ^ 100L ^ 0xd5fe22c83d858de2L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                secretKeyFactory = SecretKeyFactory.getInstance("DES");
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderG2.decrypt("\u01a2\u01af\u01ae\u0171\u01b1\u01ad\u01a8\u01b1\u01bc\u01ab\u0178\u01ab\u01b9\u01c0\u01b6\u01b0\u01be\u01c4\u0180\u0516\u04fc\u051b\u050e\u0508\u0516\u04f8\u051c\u0503\u051d\u051b", (byte) 96, 66));
            }
            byte[] bs = new byte[8];
            bs[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++)
                bs[i] = (byte) (key << i * 8 >>> 56);
            {
                cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
                decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
            }
        }
        return decodedStrings[index];
    }

    public static void setAll(ConfigAccessor[] fields, ServerToken endpoint, FileCacheEntry source) {
        for (ConfigAccessor field : fields) {
            assignFromFile(field, endpoint, source, true);
        }
    }

    @Nullable
    public static Object getValue(ConfigAccessor field, ServerToken endpoint) {
        int origin = endpoint.slot;
        if (origin == -1) {
            return null;
        }
        PacketContext2[] underlying = entries[origin];
        int next = field.getCount();
        if (next >= underlying.length) {
            throw new ArrayIndexOutOfBoundsException(String.format(Assertions.decodeSite4(0, Long.reverse(3271081292909203479L) ^ Long.reverse(2738188573441261568L)), field, next, underlying.length));
        }
        PacketContext2 field1 = underlying[next];
        return field1 != null ? field1.payload : null;
    }

    private static Object resolveValue(String[] paths, Object current, FileCacheEntry source, int depth) {
        if (depth >= paths.length) {
            return current;
        }
        String sub = paths[depth++];
        Object next = source.getValue(sub);
        if (next == null) {
            return Assertions.resolveValue(paths, current, source, depth);
        }
        return current instanceof Iterable || current == null || current.getClass().isAssignableFrom(next.getClass()) ? next : Assertions.resolveValue(paths, current, source, depth);
    }

    public static void applyValue(ConfigAccessor field, ServerToken endpoint, Object value, boolean lock) {
        if (endpoint.slot == -1) {
            Assertions.ensureTable(endpoint);
        }
        if (value == null) {
            throw new IllegalArgumentException(Assertions.decodeSite5(1, Long.reverse(3271081292909203479L) ^ Long.reverse(2738188573441261568L)));
        }
        Object decoded = field.identity(field, value);
        if (decoded == null) {
            throw new IllegalArgumentException(Assertions.decodeSite6(2, Long.reverse(821123095619653655L)));
        }
        if (lock) {
            if (decoded instanceof String) {
                decoded = StringDecoder.replaceBracketMarkers((String) decoded);
            } else if (decoded instanceof List) {
                List<Object> copy = new ArrayList<>((List<?>) decoded);
                if (!copy.isEmpty()) {
                    copy.replaceAll(data -> {
                        if (data instanceof String) {
                            data = StringDecoder.replaceBracketMarkers((String) data);
                        }
                        return data;
                    });
                }
                decoded = ReadOnlyList.copyOf(copy);
            }
        }
        PacketContext2[] underlying = entries[endpoint.slot];
        int next = field.getCount();
        if (next >= underlying.length) {
            throw new ArrayIndexOutOfBoundsException(String.format(Assertions.decodeSite7(3, Long.reverse(821123095619653655L)), field, next, underlying.length));
        }
        underlying[next] = new PacketContext2(field, endpoint, decoded);
    }

    private static synchronized void ensureTable(ServerToken endpoint) {
        if (entries != null) {
            PacketContext2[][] src = entries;
            PacketContext2[][] next = new PacketContext2[src.length + 1][];
            System.arraycopy(src, 0, next, 0, src.length);
            endpoint.slot = next.length - 1;
            next[endpoint.slot] = new PacketContext2[endpoint.count];
            entries = next;
        } else {
            endpoint.slot = 0;
            PacketContext2[][] next = new PacketContext2[1][];
            next[0] = new PacketContext2[endpoint.count];
            entries = next;
        }
    }

    public static void setEnabled(boolean enabled) {
        Assertions.enabled = enabled;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String decodeSite0(int i, long j) {
        Object object;
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                object = CallSiteLinkage.site(Assertions.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", Assertions.decodeSiteType());
                callSiteLinkage = CallSiteLinkage.keep(0, object, null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            object = (CallSite) callSiteLinkage.get();
            return (String) ((CallSite) object).getTarget().invokeExact(i, j);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(Assertions.class, "c", Assertions.bootstrapType());
                callSiteLinkage = CallSiteLinkage.keep(1, handle, null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) callSiteLinkage.get();
    }

    private static MethodType bootstrapType() {
        Class[] clArray = new Class[3];
        clArray[0] = MethodHandles.Lookup.class;
        clArray[1] = String.class;
        clArray[2] = MethodType.class;
        return MethodType.methodType(Object.class, clArray);
    }

    private static MethodType decodeSiteType() {
        Class[] clArray = new Class[2];
        clArray[0] = Integer.TYPE;
        clArray[1] = Long.TYPE;
        return MethodType.methodType(String.class, clArray);
    }

    private static String decodeSite1(int i, long j) {
        Object object;
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null) {
            try {
                object = CallSiteLinkage.site(Assertions.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", Assertions.decodeSiteType());
                callSiteLinkage = CallSiteLinkage.keep(2, object, null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            object = (CallSite) callSiteLinkage.get();
            return (String) ((CallSite) object).getTarget().invokeExact(i, j);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeSite2(int i, long j) {
        Object object;
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(3);
        if (callSiteLinkage == null) {
            try {
                object = CallSiteLinkage.site(Assertions.bootstrapHandle(), MethodHandles.lookup(), "\u3e83", Assertions.decodeSiteType());
                callSiteLinkage = CallSiteLinkage.keep(3, object, null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            object = (CallSite) callSiteLinkage.get();
            return (String) ((CallSite) object).getTarget().invokeExact(i, j);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeSite3(int i, long j) {
        Object object;
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(4);
        if (callSiteLinkage == null) {
            try {
                object = CallSiteLinkage.site(Assertions.bootstrapHandle(), MethodHandles.lookup(), "\u3e86", Assertions.decodeSiteType());
                callSiteLinkage = CallSiteLinkage.keep(4, object, null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        try {
            object = (CallSite) callSiteLinkage.get();
            return (String) ((CallSite) object).getTarget().invokeExact(i, j);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeSite4(int i, long j) {
        Object object;
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(5);
        if (callSiteLinkage == null) {
            try {
                object = CallSiteLinkage.site(Assertions.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", Assertions.decodeSiteType());
                callSiteLinkage = CallSiteLinkage.keep(5, object, null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(5, null, linkageError);
            }
        }
        try {
            object = (CallSite) callSiteLinkage.get();
            return (String) ((CallSite) object).getTarget().invokeExact(i, j);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeSite5(int i, long j) {
        Object object;
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(6);
        if (callSiteLinkage == null) {
            try {
                object = CallSiteLinkage.site(Assertions.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", Assertions.decodeSiteType());
                callSiteLinkage = CallSiteLinkage.keep(6, object, null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(6, null, linkageError);
            }
        }
        try {
            object = (CallSite) callSiteLinkage.get();
            return (String) ((CallSite) object).getTarget().invokeExact(i, j);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeSite6(int i, long j) {
        Object object;
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(7);
        if (callSiteLinkage == null) {
            try {
                object = CallSiteLinkage.site(Assertions.bootstrapHandle(), MethodHandles.lookup(), "\u3e83", Assertions.decodeSiteType());
                callSiteLinkage = CallSiteLinkage.keep(7, object, null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(7, null, linkageError);
            }
        }
        try {
            object = (CallSite) callSiteLinkage.get();
            return (String) ((CallSite) object).getTarget().invokeExact(i, j);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeSite7(int i, long j) {
        Object object;
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(8);
        if (callSiteLinkage == null) {
            try {
                object = CallSiteLinkage.site(Assertions.bootstrapHandle(), MethodHandles.lookup(), "\u3e86", Assertions.decodeSiteType());
                callSiteLinkage = CallSiteLinkage.keep(8, object, null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(8, null, linkageError);
            }
        }
        try {
            object = (CallSite) callSiteLinkage.get();
            return (String) ((CallSite) object).getTarget().invokeExact(i, j);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int n, Object object, LinkageError linkageError) {
            CallSiteLinkage callSiteLinkage = new CallSiteLinkage(object, linkageError);
            cells.compareAndSet(n, null, callSiteLinkage);
            return cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            Object object;
            try {
                object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            IncompatibleClassChangeError incompatibleClassChangeError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                incompatibleClassChangeError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                incompatibleClassChangeError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                incompatibleClassChangeError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            incompatibleClassChangeError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return incompatibleClassChangeError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
