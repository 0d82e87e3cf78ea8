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

public abstract class StringCache {

    @lombok.Getter
    private static boolean enabled;

    static BootstrapRegistration[][] entries;

    private static final int noIndex = Integer.reverse(-1);

    // Looked up by name from the call site bootstrap method
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long mixedKey = key ^ 77L ^ 0x93a058e35b2a1cf2L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (66 + 2), (byte) (63 + 6), (byte) (69 + 14),
                        (byte) (6 + 41), (byte) (53 + 14), (byte) (14 + 52), (byte) (23 + 44), (byte) (45 + 2),
                        (byte) (36 + 44), (byte) (55 + 20), (byte) (24 + 43), (byte) (9 + 74), (byte) (29 + 24), 80,
                        (byte) (63 + 34), (byte) (57 + 43), 100, (byte) (17 + 88), (byte) (5 + 105), (byte) (2 + 101)},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (3 + 65), (byte) (23 + 46), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherMessageDecoder.decode("\u017a\u0187\u0186\u0149\u0189\u0185\u0180\u0189\u0194\u0183\u0150\u0183\u0191\u0198\u018e\u0188\u0196\u019c\u0158\u04e2\u04dc\u04d5\u04d3\u04eb\u04f4\u04f8\u04e4",
                        (byte) 76, 66));
            }

            byte[] keyBytes = new byte[8];

            keyBytes[0] = (byte) (int) (mixedKey >>> 56);

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (int) (mixedKey << i * 8 >>> 56);
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    public static void setEnabled(boolean enabled) {
        StringCache.enabled = enabled;
    }

    public static void store(DataReader handle, Object value) {
        set(handle, handle.getType(), value, (defaultStrictMode != 0));
    }

    public static void store(DataReader handle, ThrottleEntry type, Object value) {
        set(handle, type, value, strictMode != 0);
    }

    private static Object findValue(String[] keys, Object v, FileBackedStore b, int k) {
        if (k >= keys.length) {
            return v;
        }
        String s = keys[k++];
        Object s2 = b.get(s);

        if (s2 == null || (v != null && !(v instanceof Iterable) && !v.getClass().isAssignableFrom(s2.getClass()))) {
            return findValue(keys, v, b, k);
        }

        return s2;
    }

    public static void putValue(DataReader handle, ThrottleEntry type, FileBackedStore replace, boolean readOnly) {
        String[] keys = handle.getSource().getPaths();
        if (keys == null) {
            throw new IllegalArgumentException(linkSite0(nullPathId, nullPathKey ^ nullPathMask));
        } else if (keys.length == 0) {
            throw new IllegalArgumentException(linkSite1(emptyPathId & emptyPathMask, emptyPathKey));
        }
        Object v = handle.getDefaultValue();
        if (v == null) {
            throw new IllegalArgumentException(linkSite2(noDefaultId, noDefaultKey ^ noDefaultMask) + handle);
        }
        v = findValue(keys, v, replace, firstKeyIndex);
        set(handle, type, v, readOnly);
    }

    // Call site bootstrap, looked up by name; links every site to the decryption method
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(StringCache.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder2.unscramble("\u0554\u0576\u0578\u0558\u057C\u059B\u0593\u05A9\u0595\u0564\u05A2\u0598\u05A6\u05A0\u0569\u058E\u05B0\u05AF\u05A7\u05AD\u05A7\u057C", (byte) '}', 68), StringCache.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ButtonTextDecoder.decode("\u01DC\u01E9\u01E8\u01AB\u01EB\u01E7\u01E2\u01EB\u01F6\u01E5\u01B2\u01E5\u01F3\u01FA\u01F0\u01EA\u01F8\u01FE\u01BA\u0544\u053E\u0537\u0535\u054D\u0556\u055A\u0546\u01CE", (byte) '}', 66) + name + MessageCipher.decipher("\u0566", (byte) '}', 67) + type.toString(), e);
        }
    }

    public static void putAll(DataReader[] handles, ThrottleEntry type, FileBackedStore replace) {
	    for(int length = handles.length, i = copyStart;i < length; ++i) {
            DataReader handle = handles[i];
            putValue(handle, type, replace, true);
        }
    }

    public static JSONObject toJson(boolean onlyStrings) {
        JSONObject jsonObject = new JSONObject();
        if (entries == null) {
            return jsonObject;
        }
	    Map<String, JSONObject> all = new HashMap<>();
	    for(BootstrapRegistration[] cacheRegistration : entries) {
		    for(BootstrapRegistration registration : cacheRegistration) {
			    if (registration == null) continue;
			    DataReader key = registration.handle;
                if (onlyStrings && key instanceof DataSource) {
                    break;
                }
	            String name = registration.methodType.name;
	            JSONObject json = all.computeIfAbsent(name, (s) -> {
		            JSONObject j = new JSONObject();
		            jsonObject.put(name, j);
		            return j;
	            });
	            String[] source = key.getSource().getPaths()[lineIndex].split(linkSite3(separatorId, separatorKey));
                JSONObject json2 = json;
	            for(int k = tokenStart;k < source.length - scanLimit;k++) {
		            final int h = k;
		            final JSONObject parent = json2;
		            json2 = all.computeIfAbsent(k + source[k], s -> {
			            JSONObject j = new JSONObject();
			            parent.put(source[h], j);
			            return j;
		            });
	            }
	            json2.put(source[source.length - lastOffset], ((registration.value != null) ? registration.value : JSONObject.NULL));
            }
        }
        return jsonObject;
    }

    @Nullable
    public static Object get(DataReader handle, ThrottleEntry type) {
        int typeId = type.score;
        if (typeId == noIndex) {
            return null;
        }
	    BootstrapRegistration[] registrations = entries[typeId];
	    int handleId = handle.getCount();
        if (handleId < registrations.length) {
	        BootstrapRegistration registration = registrations[handleId];
            return registration != null ? registration.value : null;
        }
        String format = linkSite4(readFormatId & readFormatMask, readFormatKey);
        Object[] args = new Object[readFormatArgs];
        args[readHandleArg] = handle;
        args[readIdArg] = handleId;
        args[readLengthArg] = registrations.length;
        throw new ArrayIndexOutOfBoundsException(String.format(format, args));
    }

    public static void set(DataReader handle, ThrottleEntry methodType, Object value, boolean strict) {
        int methodTypeId = methodType.score;
        if (methodTypeId == unassignedScore) {
            grow(methodType);
        }
        if (value == null) {
            throw new IllegalArgumentException(linkSite5(nullValueId & nullValueMask, nullValueKey));
        } else if ((value = handle.convert(handle, value)) == null) {
            throw new IllegalArgumentException(linkSite6(nullConvertedId & nullConvertedMask, nullConvertedKey));
        } else if (strict) {
            if (value instanceof String) {
                value = StringDecoder3.transform((String) value);
            } else if (value instanceof List) {
                List<Object> v = new ArrayList<>((List<?>) value);
                if (!v.isEmpty()) {
                    v.replaceAll(object -> {
                        if (object instanceof String) {
                            object = StringDecoder3.transform((String) object);
                        }
                        return object;
                    });
                }
                value = ReadOnlyList.wrap(v);
            }
        }
	    BootstrapRegistration[] registrations = entries[methodType.score];
	    int handleId = handle.getCount();
        if (handleId < registrations.length) {
            registrations[handleId] = new BootstrapRegistration(handle, methodType, value);
        } else {
            String format = linkSite7(writeFormatId & writeFormatMask, writeFormatKey);
            Object[] args = new Object[writeFormatArgs];
            args[writeHandleArg] = handle;
            args[writeIdArg] = handleId;
            args[writeLengthArg] = registrations.length;
            throw new ArrayIndexOutOfBoundsException(String.format(format, args));
        }
    }

    private static void initStrings() {
        try {
            stringSeed = 5137983598289281680L;
            long key = stringSeed ^ 0x93a058e35b2a1cf2L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (47 + 21), (byte) (30 + 39),
                    (byte) (59 + 24), (byte) (29 + 18), (byte) (43 + 24), (byte) (36 + 30), (byte) (12 + 55),
                    (byte) (21 + 26), (byte) (55 + 25), (byte) (11 + 64), (byte) (59 + 8), (byte) (22 + 61), 53,
                    (byte) (58 + 22), (byte) (86 + 11), (byte) (14 + 86), (byte) (64 + 36), (byte) (10 + 95),
                    (byte) (9 + 101), (byte) (75 + 28)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (14 + 55), 83},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(int)(key >>> 56);

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(int)(key << i * 8 >>> 56);
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int count = 1;
            for(int i = 0; i < count; ++i) {
                switch(i) {
                    case 0:
                        encryptedStrings[0] = StringDecoderE.reveal("\u00ff\u00ec\u00ee\u00e8\u00f8\u00f4\u010f\u0111\u00d6\u00ed\u0114\u00ee\u010d\u0115\u00de\u0115\u0118\u00e4\u0100\u0100\u00e7\u00e4\u00f3\u0127\u011a\u0124\u011f\u010e\u0123\u0119\u0121\u00fb\u00ec\u0101\u0129\u00e9\u012c\u00f6\u0105\u0109\u0108\u00f7\u0119\u0118\u012b\u0136\u0138\u011c\u013c\u013e\u00ff\u0119\u0126\u0111\u010e\u010f", (byte)14, 65);
                        encryptedStrings[0x1] = DescriptorDecryptor.unscramble("\u0440\u042a\u0422\u042b\u044d\u0415\u0458\u0434\u0448\u043d\u0456\u0454\u043a\u0453\u0444\u0422\u0465\u045d\u0457\u0422\u044a\u043d\u0461\u0457\u0458\u044e\u0448\u0448\u0440\u0476\u046a\u044e", (byte)14, 68);
                        encryptedStrings['\u0002'] = StringCipherI.unmask("\u0524\u0544\u0505\u0536\u0528\u053b\u0519\u0534\u053f\u0509\u051a\u0519\u0549\u0548\u051b\u054e\u051b\u0551\u050e\u0542\u0546\u0514\u0526\u0518\u0550\u054b\u0538\u0510\u0557\u0551\u0520\u0541\u0544\u0523\u0557\u053d\u0520\u0523\u0537\u0546\u0542\u052a\u053d\u054f\u0561\u0559\u0569\u054c\u052c\u054d\u056a\u0571\u056e\u0571\u056f\u057b\u0533\u0546\u053c\u0537\u057d\u057a\u055f\u0556", (byte)14, 69);
                        encryptedStrings[0x3] = StringDecoderG.decipher("\u0443\u0430\u0432\u042c\u043c\u0438\u0453\u0455\u041a\u0431\u0458\u0432\u0451\u0459\u0422\u0459\u045c\u0428\u0444\u0444\u042b\u0428\u0437\u046b\u045e\u0468\u0463\u0452\u0467\u045d\u0465\u043f\u0430\u0445\u046d\u042d\u0470\u043a\u0449\u044d\u044c\u043b\u045d\u045c\u046f\u047a\u047c\u0460\u0480\u0482\u0443\u045d\u046a\u0455\u0452\u0453", (byte)14, 67);
                        encryptedStrings[0x4] = ByteStringDecoder.unmask("\u0511\u04fe\u0534\u0542\u0544\u0539\u053e\u0509\u0509\u0528\u0519\u0542\u050a\u051c\u051d\u050f\u053b\u0528\u0525\u054d\u0549\u0527\u0555\u052b\u0530\u0517\u0531\u052f\u0519\u0532\u054b\u055a", (byte)14, 69);
                        encryptedStrings[0x5] = ErrorMessageDecoder1.reveal("\u00e2\u00cf\u0105\u0113\u0115\u010a\u010f\u00da\u00da\u00f9\u00ed\u0107\u0100\u0102\u00ff\u0102\u00e0\u00f8\u00fa\u0102\u0127\u00f7\u0114\u00dd\u0126\u00f9\u0100\u010c\u011c\u0129\u00ff\u00fe", (byte)14, 65);
                        encryptedStrings[0x6] = StringDecoderC.unscramble("\u0450\u0424\u0422\u0433\u0419\u0450\u045a\u0438\u0412\u044b\u044d\u0458\u0456\u0420\u0457\u045e\u0439\u044a\u044b\u0449\u0461\u043f\u044f\u045d\u0464\u0428\u044e\u0453\u044a\u0435\u0463\u046d\u044a\u0455\u045a\u046c\u046d\u0438\u0454\u0437\u0437\u045a\u0441\u0447", (byte)14, 68);
                        encryptedStrings[0x7] = ErrorMessageDecoder1.unscramble("\u040a\u0410\u0425\u0424\u0412\u044e\u0427\u0457\u0416\u0461\u0460\u0427", (byte)14, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderG.unmask("\u052e\u051b\u051d\u0517\u0527\u0523\u053e\u0540\u0505\u051c\u0543\u051d\u053c\u0544\u050d\u0544\u0547\u0513\u052f\u052f\u0516\u0513\u0522\u0556\u0549\u0553\u054e\u053d\u0552\u0548\u0550\u052a\u051b\u0530\u0558\u0518\u055b\u0525\u0534\u0538\u0537\u0526\u0548\u0564\u0548\u056c\u0572\u0547\u0560\u0549\u0544\u0576\u054d\u0576\u053d\u053e", (byte)14, 69);
                        encryptedStrings[0x1] = ErrorMessageDecoder2.unmask("\u052b\u0515\u050d\u0516\u0538\u0500\u0543\u051f\u0533\u0528\u0541\u053f\u0525\u053e\u052f\u050d\u0550\u0548\u0542\u050d\u0535\u052e\u052b\u0527\u054a\u0528\u0553\u0529\u0548\u0559\u054a\u0542\u0537\u0556\u0532\u0526\u0533\u0544\u0566\u0546\u0569\u0544\u0535\u0532", (byte)14, 69);
                        encryptedStrings['\u0002'] = ErrorMessageDecoder.unmask("\u0524\u0544\u0505\u0536\u0528\u053b\u0519\u0534\u053f\u0509\u051a\u0519\u0549\u0548\u051b\u054e\u051b\u0551\u050e\u0542\u0546\u0514\u0526\u0518\u0550\u054b\u0538\u0510\u0557\u0551\u0520\u0541\u0544\u0523\u0557\u053d\u0520\u0523\u0537\u0546\u0542\u052a\u053d\u054f\u0561\u0559\u0569\u054c\u052c\u054d\u056a\u0571\u056e\u056b\u0567\u0533\u054d\u0567\u053a\u0551\u056d\u0538\u0572\u053a", (byte)14, 69);
                        encryptedStrings[0x3] = StringDecoderB2.unwrap("\u052e\u051b\u051d\u0517\u0527\u0523\u053e\u0540\u0505\u051c\u0543\u051d\u053c\u0544\u050d\u0544\u0547\u0513\u052f\u052f\u0516\u0513\u0522\u0556\u0549\u0553\u054e\u053d\u0552\u0548\u0550\u052a\u051b\u0530\u0558\u0518\u055b\u0525\u0534\u0538\u0537\u0526\u0547\u0525\u0563\u055a\u056b\u0546\u0549\u053d\u0530\u0557\u0531\u0540\u053d\u053e", (byte)14, 70);
                        encryptedStrings[0x4] = StringDecoderA3.unwrap("\u0511\u04fe\u0534\u0542\u0544\u0539\u053e\u0509\u0509\u0528\u0519\u0542\u050a\u051c\u051d\u050f\u053b\u0528\u0525\u054d\u0549\u0520\u0521\u0510\u052e\u0528\u0548\u054b\u0528\u0533\u054f\u053f\u052d\u0553\u0545\u0552\u0519\u0553\u0562\u055b\u0561\u054c\u055b\u0532", (byte)14, 70);
                        encryptedStrings[0x5] = StringDecoderE.unwrap("\u0511\u04fe\u0534\u0542\u0544\u0539\u053e\u0509\u0509\u0528\u051c\u0536\u052f\u0531\u052e\u0531\u050f\u0527\u0529\u0531\u0556\u0527\u0536\u0519\u0518\u053c\u051a\u052a\u054c\u052a\u0520\u052c\u0540\u055c\u0554\u055b\u0543\u0532\u0569\u0525\u0523\u055f\u055f\u0532", (byte)14, 70);
                        encryptedStrings[0x6] = StringDecoder42.reveal("\u010c\u00e0\u00de\u00ef\u00d5\u010c\u0116\u00f4\u00ce\u0107\u0109\u0114\u0112\u00dc\u0113\u011a\u00f5\u0106\u0107\u0105\u011d\u00fb\u010b\u0119\u0120\u00e4\u010a\u010f\u0106\u00f1\u011f\u0129\u00eb\u00f5\u012a\u0133\u012c\u0118\u00f2\u0130\u010c\u0134\u012a\u0131\u00f2\u00fa\u0101\u0114\u0112\u0110\u011d\u0141\u013a\u0111\u010e\u010f", (byte)14, 65);
                        encryptedStrings[0x7] = StringDecoderG.decode("\u010a\u00d5\u00d2\u00ee\u00ce\u0109\u00cc\u00d1\u010b\u00f8\u00d9\u00e3", (byte)14, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = ByteStringDecoder.decode("\u010e\u00ff\u0105\u00d6\u010d\u00f4\u0110\u0111\u00fb\u0119\u00dc\u0118\u010d\u00f7\u00d4\u00f6\u010e\u011c\u00ef\u00df\u0113\u0117\u00ee\u00ef", (byte)14, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderA4.decode("\u00ca\u0101\u010a\u00d4\u00f6\u00e1\u00d1\u010a\u00f5\u00fc\u00fb\u010c\u0115\u00ef\u0113\u0115\u011b\u00fc\u0111\u0123\u0116\u0127\u00ee\u00ef", (byte)14, 66);
                }
            }


        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

	private static long stringSeed;

	private static String[] encryptedStrings;

	private static String[] decryptedStrings;

	private static int decryptedCount;

	private static int encryptedCount;

	private static int readFormatId;

	private static int readFormatMask;

	private static long readFormatKey;

	private static int readFormatArgs;

	private static int readHandleArg;

	private static int readIdArg;

	private static int readLengthArg;

	private static int unassignedScore;

	private static int nullValueId;

	private static int nullValueMask;

	private static long nullValueKey;

	private static int nullConvertedId;

	private static int nullConvertedMask;

	private static long nullConvertedKey;

	private static int writeFormatId;

	private static int writeFormatMask;

	private static long writeFormatKey;

	private static int writeFormatArgs;

	private static int writeHandleArg;

	private static int writeIdArg;

	private static int writeLengthArg;

	private static int strictMode;

	private static int defaultStrictMode;

	private static int nullPathId;

	private static long nullPathKey;

	private static long nullPathMask;

	private static int emptyPathId;

	private static int emptyPathMask;

	private static long emptyPathKey;

	private static int noDefaultId;

	private static long noDefaultKey;

	private static long noDefaultMask;

	private static int firstKeyIndex;

	private static int copyStart;

	private static int copySrcPos;

	private static int copyDestPos;

	private static int growOffset;

	private static int initialSize;

	private static int rowIndex;

	private static int lineIndex;

	private static int separatorId;

	private static long separatorKey;

	private static int tokenStart;

	private static int scanLimit;

	private static int lastOffset;

	private static int initialCount;

	private static int growCount;

    static {
        readFormatId = (0 >>> 110 | 0 << -110) & ~0;
        readFormatMask = (-1 >>> 36 | -1 << ~36 + 1) & ~0;
        readFormatKey = Long.reverse(-4951976473866816798L);
        readFormatArgs = 384 >>> 199 | 384 << -199;
        readHandleArg = (0 >>> 59 | 0 << -59) & ~0;
        readIdArg = 1048576 >>> 244 | 1048576 << ~244 + 1;
        readLengthArg = 16384 >>> 13 | 16384 << ~13 + 1;
        unassignedScore = (-1 >>> 86 | -1 << ~86 + 1) & ~0;
        nullValueId = 256 >>> 40 | 256 << ~40 + 1;
        nullValueMask = (-1 >>> 155 | -1 << ~155 + 1) & ~0;
        nullValueKey = Long.reverse(-4951976473866816798L);
        nullConvertedId = Integer.reverse(1073741824);
        nullConvertedMask = Integer.reverse(-1);
        nullConvertedKey = Long.reverse(-4951976473866816798L);
        writeFormatId = 3072 >>> 138 | 3072 << ~138 + 1;
        writeFormatMask = Integer.reverse(-1);
        writeFormatKey = Long.reverse(-4951976473866816798L);
        writeFormatArgs = Integer.reverse(-1073741824);
        writeHandleArg = 0 >>> 58 | 0 << -58;
        writeIdArg = Integer.reverse(Integer.MIN_VALUE);
        writeLengthArg = Integer.reverse(1073741824);
        strictMode = 2 >>> 129 | 2 << ~129 + 1;
        defaultStrictMode = (Integer.MIN_VALUE >>> 95 | Integer.MIN_VALUE << ~95 + 1) & ~0;
        nullPathId = 1073741824 >>> 156 | 1073741824 << -156;
        nullPathKey = Long.reverse(668515861091562210L);
        nullPathMask = Long.reverse(-5620492334958379008L);
        emptyPathId = Integer.reverse(-1610612736);
        emptyPathMask = Integer.reverse(-1);
        emptyPathKey = Long.reverse(-4951976473866816798L);
        noDefaultId = Integer.reverse(1610612736);
        noDefaultKey = Long.reverse(668515861091562210L);
        noDefaultMask = Long.reverse(-5620492334958379008L);
        firstKeyIndex = 0 >>> 190 | 0 << ~190 + 1;
        copyStart = Integer.reverse(0);
        growCount = Integer.reverse(Integer.MIN_VALUE);
        copySrcPos = 0 >>> 31 | 0 << ~31 + 1;
        copyDestPos = Integer.reverse(0);
        growOffset = (8 >>> 99 | 8 << ~99 + 1) & ~0;
        initialCount = 0 >>> 47 | 0 << -47;
        initialSize = Integer.reverse(Integer.MIN_VALUE);
        rowIndex = 0 >>> 238 | 0 << ~238 + 1;
        lineIndex = 0 >>> 38 | 0 << -38;
        separatorId = Integer.reverse(-536870912);
        separatorKey = Long.reverse(-4951976473866816798L);
        tokenStart = Integer.reverse(0);
        scanLimit = (1073741824 >>> 222 | 1073741824 << -222) & ~0;
        lastOffset = (16384 >>> 142 | 16384 << -142) & ~0;
        decryptedCount = Integer.reverse(268435456);
        encryptedCount = Integer.reverse(268435456);
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

	private static synchronized void grow(ThrottleEntry methodType) {
        if (entries != null) {
	        BootstrapRegistration[][] registrations = entries;
	        BootstrapRegistration[][] cacheRegistrations = new BootstrapRegistration[registrations.length + growCount][];
            System.arraycopy(registrations, copySrcPos, cacheRegistrations, copyDestPos, registrations.length);
            int score = cacheRegistrations.length - growOffset;
            methodType.score = score;
            cacheRegistrations[score] = new BootstrapRegistration[methodType.limit];
            entries = cacheRegistrations;
        } else {
            methodType.score = initialCount;
	        BootstrapRegistration[][] registrations = new BootstrapRegistration[initialSize][];
            registrations[rowIndex] = new BootstrapRegistration[methodType.limit];
            entries = registrations;
        }
    }


    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }

    private static String linkSite0(int id, long key) {
        CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(0);

        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, (CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", callSiteType())), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType callSiteType() {
        Class[] parameters = new Class[]{int.class, long.class};

        return MethodType.methodType(String.class, parameters);
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(1);

        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(StringCache.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};

        return MethodType.methodType(Object.class, parameters);
    }

    private static String linkSite1(int id, long key) {
        CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(2);

        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, (CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", callSiteType())), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkSite2(int id, long key) {
        CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(3);

        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, (CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", callSiteType())), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkSite3(int id, long key) {
        CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(4);

        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, (CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", callSiteType())), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkSite4(int id, long key) {
        CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(5);

        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, (CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", callSiteType())), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkSite5(int id, long key) {
        CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(6);

        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, (CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", callSiteType())), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkSite6(int id, long key) {
        CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(7);

        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, (CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", callSiteType())), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkSite7(int id, long key) {
        CallSiteLinkage linked = (CallSiteLinkage)CallSiteLinkage.cells.get(8);

        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, (CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", callSiteType())), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }


    private static final class CallSiteLinkage
    {

        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return (CallSiteLinkage)cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);

                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                Object made = bootstrap.invokeWithArguments(arguments);

                return MethodHandles.identity((Class)arguments[2]).invoke(made);
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError error;

            if (thrown.getCause() instanceof LinkageError) {
                error = (LinkageError)thrown.getCause();
                return error;
            } else {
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

                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }

        static
        {
            cells = new AtomicReferenceArray(9);
        }
    }
}
