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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public abstract class SettingsRegistry {

    static Binding[][] entries;
    private static int initialIndex;
    private static int initialCapacity;
    private static int initialAttempts;
    private static int growSize;
    private static int outerStart;
    private static int innerStart;
    private static int NO_INDEX = -1 >>> 160 | -1 << ~160 + 1;
    private static int decodedCapacity;
    private static int encodedCapacity;
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    private static boolean enabled;
    private static long cipherSeed;
    private static int sourceIndex;
    private static int splitCode;
    private static int indexOffset;
    private static int copySrcPos;
    private static int copyDestPos;
    private static int lastOffset;
    private static int startIndex;
    private static int minTailLength;
    private static int formatMaskC;
    private static int formatCodeB;
    private static int messageArgCount;
    private static long formatKeyD;
    private static int argIndexF;
    private static int argIndexG;
    private static int argIndexH;
    private static int unsetMarker;
    private static int resolveStart;
    private static int nullArrayCode;
    private static int emptyCode;
    private static int emptyMask;
    private static int nullItemCode;
    private static int loopStart;
    private static int nullValueCode;
    private static long nullValueKey;
    private static int nullResultCode;
    private static long nullResultKeyM;
    private static long nullResultKeyN;
    private static int formatCodeO;
    private static long formatKeyP;
    private static long formatKeyQ;
    private static long splitKey;
    private static long nullArrayKey;
    private static long nullArrayMask;
    private static long emptyKey;
    private static long nullItemKey;
    private static int replaceArgCount;
    private static int argIndexS;
    private static int argIndexT;
    private static int argIndexU;
    private static int convertFlagV;
    private static int convertFlagW;
    private static int convertFlagAh;

    public static void setEnabled(boolean enabled) {
        Logger2.setEnabled(enabled);
        SettingsRegistry.enabled = enabled;
    }

    @Generated
    public static boolean isEnabled() {
        return enabled;
    }

    @Nullable
    public static Object get(ConfigAccessor config, BotProfile2 configMap) {
        int i = configMap.attempts;
        if (i == NO_INDEX) {
            return null;
        }
        Binding[] path = entries[i];
        int size = config.getSize();
        if (size < path.length) {
            Binding binding = path[size];
            return binding != null ? binding.target : null;
        }
        String s = linkFormatA(formatCodeB & formatMaskC, formatKeyD);
        Object[] args = new Object[messageArgCount];
        args[argIndexF] = config;
        args[argIndexG] = size;
        args[argIndexH] = path.length;
        throw new ArrayIndexOutOfBoundsException(String.format(s, args));
    }

    public static void set(ConfigAccessor accessor, BotProfile2 profile, Object value) {
        set(accessor, profile, value, convertFlagV != 0);
    }

    public static void set(ConfigAccessor accessor, Object value) {
        set(accessor, accessor.getKey(), value, convertFlagW != 0);
    }

    public static void setAll(ConfigAccessor[] accessorArray, BotProfile2 profile, ConfigCache configChanges) {
        ConfigAccessor[] accessorArray2 = accessorArray;
        int n = accessorArray2.length;
        int n2 = loopStart;
        while (n2 < n) {
            SettingsRegistry.setPath(accessorArray2[n2], profile, configChanges, convertFlagAh != 0);
            ++n2;
        }
    }

    public static JSONObject toJson(boolean bl) {
        JSONObject jSONObject = new JSONObject();
        if (entries == null) {
            return jSONObject;
        }
        HashMap hashMap = new HashMap();
        Binding[][] bindingArray = entries;
        int n = bindingArray.length;
        for (int i = outerStart; i < n; ++i) {
            Binding[] row = bindingArray[i];
            for (int k = innerStart; k < row.length; ++k) {
                Binding binding = row[k];
                if (binding == null) continue;
                ConfigAccessor accessor = binding.context;
                if (bl && accessor instanceof ProfileMarker) break;
                String string = binding.handler.address;
                JSONObject jSONObject3 = (JSONObject)hashMap.computeIfAbsent(string, s -> {
                    JSONObject t = new JSONObject();
                    jSONObject.put(string, t);
                    return t;
                });
                String[] stringArray = accessor.getSource().getPath()[sourceIndex].split(SettingsRegistry.linkSplitPattern(splitCode, splitKey));
                // each path segment but the last becomes a nested object, keyed by depth and name
                for (int j = startIndex; j < stringArray.length - minTailLength; ++j) {
                    int n2 = j;
                    JSONObject jSONObject2 = jSONObject3;
                    jSONObject3 = (JSONObject)hashMap.computeIfAbsent(j + stringArray[j], s -> {
                        JSONObject t = new JSONObject();
                        jSONObject2.put(stringArray[n2], t);
                        return t;
                    });
                }
                jSONObject3.put(stringArray[stringArray.length - lastOffset], binding.target != null ? binding.target : JSONObject.NULL);
            }
        }
        return jSONObject;
    }

    public static void setPath(ConfigAccessor accessor, BotProfile2 profile, ConfigCache cache, boolean convert) {
        String[] path = accessor.getSource().getPath();
        if (path == null) {
            throw new IllegalArgumentException(SettingsRegistry.linkNullArrayMsg(nullArrayCode, nullArrayKey ^ nullArrayMask));
        }
        if (path.length == 0) {
            throw new IllegalArgumentException(SettingsRegistry.linkEmptyArrayMsg(emptyCode & emptyMask, emptyKey));
        }
        Object value = accessor.getDefault();
        if (value == null) {
            throw new IllegalArgumentException(SettingsRegistry.linkNullItemMsg(nullItemCode, nullItemKey) + accessor);
        }
        SettingsRegistry.set(accessor, profile, resolvePath(path, value, cache, resolveStart), convert);
    }

    public static void set(ConfigAccessor accessor, BotProfile2 profile, Object value, boolean convert) {
        if (profile.attempts == unsetMarker) {
            SettingsRegistry.growEntries(profile);
        }
        if (value == null) {
            throw new IllegalArgumentException(SettingsRegistry.linkNullValueMsg(nullValueCode, nullValueKey));
        }
        Object o = accessor.convert(accessor, value);
        if (o == null) {
            throw new IllegalArgumentException(SettingsRegistry.linkNullResultMsg(nullResultCode, nullResultKeyM ^ nullResultKeyN));
        }
        if (convert) {
            if (o instanceof String) {
                o = TextTransformer.replaceCodesE((String)o);
            } else if (o instanceof List) {
                ArrayList arrayList = new ArrayList((List)o);
                if (!arrayList.isEmpty()) {
                    arrayList.replaceAll(object -> {
                        if (object instanceof String) {
                            object = TextTransformer.replaceCodesE((String)object);
                        }
                        return object;
                    });
                }
                o = StringUtils.copyOf(arrayList);
            }
        }
        Binding[] configEntries = entries[profile.attempts];
        int size = accessor.getSize();
        if (size < configEntries.length) {
            configEntries[size] = new Binding(accessor, profile, o);
            return;
        }
        String s = linkFormatB(formatCodeO, formatKeyP ^ formatKeyQ);
        Object[] objectArray = new Object[replaceArgCount];
        objectArray[argIndexS] = accessor;
        objectArray[argIndexT] = size;
        objectArray[argIndexU] = configEntries.length;
        throw new ArrayIndexOutOfBoundsException(String.format(s, objectArray));
    }

    private static synchronized void growEntries(BotProfile2 configMap) {
        Binding[][] dst;
        if (entries != null) {
            Binding[][] bindingArray = entries;
            dst = new Binding[bindingArray.length + growSize][];
            System.arraycopy(bindingArray, copySrcPos, dst, copyDestPos, bindingArray.length);
            configMap.attempts = dst.length - indexOffset;
            dst[configMap.attempts] = new Binding[configMap.priority];
            entries = dst;
        } else {
            configMap.attempts = initialAttempts;
            dst = new Binding[initialCapacity][];
            dst[initialIndex] = new Binding[configMap.priority];
            entries = dst;
        }
    }

    // fills the encrypted string table read by a(int, long)
    private static void initStrings() {
        try {
            cipherSeed = -5535019306702228159L;
            long l = cipherSeed ^ 0x4B195389844EA112L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, (byte)(35 + 34), (byte)(50 + 33),
                    (byte)(20 + 27), (byte)(18 + 49), (byte)(55 + 11), (byte)(57 + 10), (byte)(14 + 33),
                    (byte)(78 + 2), (byte)(43 + 32), (byte)(31 + 36), (byte)(5 + 78), (byte)(34 + 19), 80,
                    (byte)(3 + 94), (byte)(30 + 70), (byte)(17 + 83), (byte)(81 + 24), (byte)(14 + 96),
                    (byte)(60 + 43)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)(51 + 17), 69, 83}, StandardCharsets.UTF_8));
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(l >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte)(l << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            int branchCount = 1;
            int i = 0;
            while (i < branchCount) {
                switch (i) {
                    default: {
                        break;
                    }
                    case 0: {
                        encodedStrings[0] = MessageDecoder6.decode("\u048f\u0486\u0459\u0466\u046a\u047e\u0451\u0468\u048a\u0472\u048c\u046c\u0450\u0470\u0479\u046e\u0492\u0489\u048e\u046d\u0495\u046b\u0471\u04a6\u04a2\u0471\u0497\u0462\u0465\u046b\u0483\u0487\u0499\u0466\u049c\u04a3\u048d\u0469\u0495\u0470\u0486\u04ac\u04a3\u0496\u048d\u04b7\u0490\u0489\u0489\u0488\u048e\u047c\u0492\u048b\u0488\u0489", (byte)32, 68);
                        encodedStrings[1] = StringDecryptor13.decode("\u0485\u046c\u047b\u047f\u0484\u044d\u0488\u046d\u0487\u0476\u0480\u0454\u0463\u0456\u048d\u0489\u0473\u045b\u0495\u0476\u0470\u0497\u045e\u047b\u049a\u0478\u0464\u0484\u047c\u0481\u04a8\u046d", (byte)32, 68);
                        encodedStrings[2] = DecoderEight.decode("\u012f\u00ef\u0108\u00f5\u0131\u0116\u011d\u0139\u0129\u013e\u0116\u0139\u0145\u0105\u00fe\u013c\u0101\u0107\u0134\u011a\u011c\u011d\u013e\u0137\u011d\u0123\u0149\u0120\u0129\u0136\u012f\u0114\u0140\u0134\u010c\u0132\u012c\u0126\u0148\u0139\u0160\u015f\u0141\u013d\u0162\u011e\u0139\u0154\u0150\u0164\u0140\u0167\u015e\u0155\u0143\u013b\u0163\u0128\u0167\u012a\u016e\u0141\u012f\u0149", (byte)32, 65);
                        encodedStrings[3] = MessageDecoder6.decode("\u048f\u0486\u0459\u0466\u046a\u047e\u0451\u0468\u048a\u0472\u048c\u046c\u0450\u0470\u0479\u046e\u0492\u0489\u048e\u046d\u0495\u046b\u0471\u04a6\u04a2\u0471\u0497\u0462\u0465\u046b\u0483\u0487\u0499\u0466\u049c\u04a3\u048d\u0469\u0495\u0470\u0486\u04ac\u04a3\u0496\u048d\u04b7\u0490\u0489\u0489\u0488\u048e\u047c\u0492\u048b\u0488\u0489", (byte)32, 68);
                        encodedStrings[4] = DecoderFour.decode("\u047d\u0481\u0478\u048b\u048b\u044c\u0486\u046f\u0481\u0496\u044f\u0453\u0492\u0457\u047a\u0453\u0493\u0476\u0478\u046c\u0474\u048e\u046c\u0475\u047d\u046f\u0476\u0473\u04a2\u047a\u047f\u04a4", (byte)32, 68);
                        encodedStrings[5] = StringCipherZeta.decode("\u0544\u0548\u053f\u0552\u0552\u0513\u054d\u0536\u0548\u055d\u0518\u053f\u055c\u0560\u052e\u055a\u0564\u055a\u0543\u0564\u0543\u0545\u053d\u053c\u0528\u0527\u054c\u0560\u0542\u0568\u0541\u0549", (byte)32, 70);
                        encodedStrings[6] = StringCipherBeta.decode("\u0456\u044a\u0463\u044d\u0444\u0493\u046b\u0469\u0466\u048a\u0464\u0468\u046f\u0478\u049b\u0473\u048c\u0479\u0471\u0497\u0462\u0498\u049f\u048e\u0484\u046f\u0463\u045b\u0489\u0486\u047f\u0485\u0481\u0486\u049e\u046b\u047e\u04a4\u048c\u047f\u0497\u048f\u046f\u047d", (byte)32, 67);
                        encodedStrings[7] = StringDecryptor3.decode("\u044b\u0478\u0478\u048e\u046f\u0481\u0490\u0481\u0490\u0470\u0468\u045d", (byte)32, 67);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = DecoderEleven.decode("\u0556\u054d\u0520\u052d\u0531\u0545\u0518\u052f\u0551\u0539\u0553\u0533\u0517\u0537\u0540\u0535\u0559\u0550\u0555\u0534\u055c\u0532\u0538\u056d\u0569\u0538\u055e\u0529\u052c\u0532\u054a\u054e\u0560\u052d\u0563\u056a\u0554\u0530\u055c\u0537\u054d\u0573\u056c\u0540\u0561\u053e\u0584\u053f\u0556\u0553\u0570\u0581\u0554\u0562\u054f\u0550", (byte)32, 69);
                        encodedStrings[1] = ErrorMessageDecoder.decode("\u054c\u0533\u0542\u0546\u054b\u0514\u054f\u0534\u054e\u053d\u0547\u051b\u052a\u051d\u0554\u0550\u053a\u0522\u055c\u053d\u0537\u0562\u051d\u056d\u0558\u0542\u052b\u0544\u0539\u0571\u056a\u052e", (byte)32, 69);
                        encodedStrings[2] = DescriptorDecoder.decode("\u054c\u050c\u0525\u0512\u054e\u0533\u053a\u0556\u0546\u055b\u0533\u0556\u0562\u0522\u051b\u0559\u051e\u0524\u0551\u0537\u0539\u053a\u055b\u0554\u053a\u0540\u0566\u053d\u0546\u0553\u054c\u0531\u055d\u0551\u0529\u054f\u0549\u0543\u0565\u0556\u057d\u057c\u055e\u055a\u057f\u053b\u0556\u0571\u056d\u0581\u055d\u0584\u057b\u0562\u0588\u057e\u058e\u056f\u0581\u057b\u0565\u057f\u057b\u0567", (byte)32, 69);
                        encodedStrings[3] = MessageDecoder1.decode("\u0139\u0130\u0103\u0110\u0114\u0128\u00fb\u0112\u0134\u011c\u0136\u0116\u00fa\u011a\u0123\u0118\u013c\u0133\u0138\u0117\u013f\u0115\u011b\u0150\u014c\u011b\u0141\u010c\u010f\u0115\u012d\u0131\u0143\u0110\u0146\u014d\u0137\u0113\u013f\u011a\u0130\u0156\u014c\u0133\u013e\u015a\u0150\u0160\u0125\u0156\u0135\u0127\u0127\u0135\u0132\u0133", (byte)32, 65);
                        encodedStrings[4] = StringDecryptor2.decode("\u047d\u0481\u0478\u048b\u048b\u044c\u0486\u046f\u0481\u0496\u044f\u0453\u0492\u0457\u047a\u0453\u0493\u0476\u0478\u046c\u0474\u047f\u049e\u047f\u0465\u047f\u0497\u0468\u0483\u049b\u0478\u0465\u049d\u0479\u0483\u0463\u04b2\u04a1\u047e\u04b4\u04ae\u0495\u04ae\u047d", (byte)32, 67);
                        encodedStrings[5] = StringCipherF.decode("\u047d\u0481\u0478\u048b\u048b\u044c\u0486\u046f\u0481\u0496\u0451\u0478\u0495\u0499\u0467\u0493\u049d\u0493\u047c\u049d\u047c\u048b\u046e\u0461\u049f\u046f\u0461\u0474\u0461\u048b\u0468\u0497\u0479\u0481\u0490\u0481\u049c\u049b\u0485\u047e\u0480\u0494\u04aa\u047d", (byte)32, 67);
                        encodedStrings[6] = StringDecryptor13.decodeAlt("\u0100\u00f4\u010d\u00f7\u00ee\u013d\u0115\u0113\u0110\u0134\u010e\u0112\u0119\u0122\u0145\u011d\u0136\u0123\u011b\u0141\u010c\u0142\u0149\u0138\u012e\u0119\u010d\u0105\u0133\u0130\u0129\u012f\u0157\u014b\u0156\u0157\u011a\u0117\u015d\u013b\u0148\u0161\u0152\u0141\u0163\u011d\u011d\u0168\u0156\u0124\u0167\u013e\u0134\u0135\u0132\u0133", (byte)32, 66);
                        encodedStrings[7] = DecoderTen.decode("\u0543\u0516\u0541\u0540\u052a\u0547\u054f\u0547\u0558\u052e\u051e\u0524", (byte)32, 69);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = MessageDecoder10.decode("\u0110\u0108\u0119\u010a\u013a\u00f7\u012a\u013e\u012a\u00fa\u00fb\u0101\u0120\u0126\u0113\u0120\u0125\u0136\u011e\u0122\u0147\u0115\u0112\u0113", (byte)32, 65);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = StringDecryptor2.decode("\u0482\u0484\u044d\u0484\u048c\u046b\u0482\u0450\u046a\u0457\u0485\u0477\u046f\u0496\u0456\u048f\u0498\u0489\u045a\u049a\u046d\u04a1\u0468\u0469", (byte)32, 67);
                        break;
                    }
                }
                ++i;
            }
        }
        catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    private static Object resolvePath(String[] stringArray, Object object, ConfigCache params, int n) {
        if (n >= stringArray.length) {
            return object;
        }
        Object object2 = params.get(stringArray[n++]);
        if (object2 == null || object != null && !(object instanceof Iterable) && !object.getClass().isAssignableFrom(object2.getClass())) {
            return SettingsRegistry.resolvePath(stringArray, object, params, n);
        }
        return object2;
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // decrypts and caches a string table entry; the bootstrap method c looks this up by the name "a"
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long l2 = l ^ 0x2DL ^ 0x4B195389844EA112L;
        if (decodedStrings[n] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte)(8 + 60), (byte)(9 + 60), (byte)(16 + 67),
                        (byte)(7 + 40), (byte)(41 + 26), (byte)(50 + 16), (byte)(34 + 33), 47, (byte)(58 + 22),
                        (byte)(55 + 20), (byte)(65 + 2), (byte)(16 + 67), (byte)(6 + 47), 80, (byte)(69 + 28),
                        (byte)(43 + 57), (byte)(49 + 51), (byte)(35 + 70), (byte)(2 + 108), (byte)(40 + 63)},
                        StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte)(29 + 54)}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(StringDecryptor2.decodeAlt("\u00e8\u00f5\u00f4\u00b7\u00f7\u00f3\u00ee\u00f7\u0102\u00f1\u00be\u00f1\u00ff\u0106\u00fc\u00f6\u0104\u010a\u00c6\u044b\u043f\u043a\u0460\u045d\u045e\u045f\u045f\u0457", (byte)3, 65));
            }
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(l2 >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte)(l2 << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            SettingsRegistry.decodedStrings[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[n])), StandardCharsets.UTF_8);
        }
        return SettingsRegistry.decodedStrings[n];
    }

    private static Object c(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(SettingsRegistry.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderNine.decode("\u0522\u0544\u0546\u0526\u054a\u0569\u0561\u0577\u0563\u0532\u0570\u0566\u0574\u056e\u0537\u055c\u057e\u057d\u0575\u057b\u0575\u054a", (byte)62, 70), SettingsRegistry.class.getClassLoader())).asType(methodType));
        }
        catch (Exception exception) {
            throw new RuntimeException(StringDecryptor3.decode("\u04d2\u04df\u04de\u04a1\u04e1\u04dd\u04d8\u04e1\u04ec\u04db\u04a8\u04db\u04e9\u04f0\u04e6\u04e0\u04ee\u04f4\u04b0\u0835\u0829\u0824\u084a\u0847\u0848\u0849\u0849\u0841\u04c5", (byte)62, 67) + string + StringDecoderTwo.decode("\u0135", (byte)62, 66) + methodType.toString(), exception);
        }
    }

    private static String linkSplitPattern(int siteId, long flags) {
        MethodHandle mh;
        CallSite mcs;
        CallSiteCache cache;
        CallSiteCache inner = CallSiteCache.cells.get(0);
        if (inner == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.site(SettingsRegistry.linkHandle(), MethodHandles.lookup(), "\u3e80", SettingsRegistry.linkStringType()), null);
            }
            catch (LinkageError error) {
                cache = CallSiteCache.keep(0, null, error);
            }
            inner = cache;
        }
        try {
            mcs = (CallSite)inner.get();
            mh = mcs.getTarget();
            return (String)mh.invokeExact(siteId, flags);
        }
        catch (Throwable u) {
            throw CallSiteCache.pass(u);
        }
    }

    private static MethodHandle linkHandle() {
        MethodHandle mh;
        CallSiteCache cache;
        CallSiteCache inner = CallSiteCache.cells.get(1);
        if (inner == null) {
            try {
                MethodHandles.Lookup lk = MethodHandles.lookup();
                MethodHandle bm = lk.findStatic(SettingsRegistry.class, "c", SettingsRegistry.linkBootstrapType());
                CallSiteCache obj = CallSiteCache.keep(1, bm, null);
                cache = obj;
            }
            catch (ReflectiveOperationException error) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            }
            catch (LinkageError error) {
                cache = CallSiteCache.keep(1, null, error);
            }
            inner = cache;
        }
        mh = (MethodHandle)inner.get();
        return mh;
    }

    private static MethodType linkBootstrapType() {
        Class<?>[] cArray = new Class<?>[3];
        cArray[0] = MethodHandles.Lookup.class;
        cArray[1] = String.class;
        cArray[2] = MethodType.class;
        return MethodType.methodType(Object.class, cArray);
    }

    private static MethodType linkStringType() {
        Class<?>[] cArray = new Class<?>[2];
        cArray[0] = Integer.TYPE;
        cArray[1] = Long.TYPE;
        return MethodType.methodType(String.class, cArray);
    }

    private static String linkFormatA(int n, long l) {
        MethodHandle methodHandle;
        CallSite mutableCallSite;
        CallSiteCache callSiteCache;
        CallSiteCache callSiteCache2 = CallSiteCache.cells.get(2);
        if (callSiteCache2 == null) {
            try {
                callSiteCache = CallSiteCache.keep(2, CallSiteCache.site(SettingsRegistry.linkHandle(), MethodHandles.lookup(), "\u3e80", SettingsRegistry.linkStringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(2, null, linkageError);
            }
            callSiteCache2 = callSiteCache;
        }
        try {
            mutableCallSite = (CallSite)callSiteCache2.get();
            methodHandle = mutableCallSite.getTarget();
            return (String)methodHandle.invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String linkNullArrayMsg(int n, long l) {
        MethodHandle methodHandle;
        CallSite mutableCallSite;
        CallSiteCache callSiteCache;
        CallSiteCache callSiteCache2 = CallSiteCache.cells.get(3);
        if (callSiteCache2 == null) {
            try {
                callSiteCache = CallSiteCache.keep(3, CallSiteCache.site(SettingsRegistry.linkHandle(), MethodHandles.lookup(), "\u3e80", SettingsRegistry.linkStringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(3, null, linkageError);
            }
            callSiteCache2 = callSiteCache;
        }
        try {
            mutableCallSite = (CallSite)callSiteCache2.get();
            methodHandle = mutableCallSite.getTarget();
            return (String)methodHandle.invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String linkEmptyArrayMsg(int n, long l) {
        MethodHandle methodHandle;
        CallSite mutableCallSite;
        CallSiteCache callSiteCache;
        CallSiteCache callSiteCache2 = CallSiteCache.cells.get(4);
        if (callSiteCache2 == null) {
            try {
                callSiteCache = CallSiteCache.keep(4, CallSiteCache.site(SettingsRegistry.linkHandle(), MethodHandles.lookup(), "\u3e83", SettingsRegistry.linkStringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(4, null, linkageError);
            }
            callSiteCache2 = callSiteCache;
        }
        try {
            mutableCallSite = (CallSite)callSiteCache2.get();
            methodHandle = mutableCallSite.getTarget();
            return (String)methodHandle.invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String linkNullItemMsg(int n, long l) {
        MethodHandle methodHandle;
        CallSite mutableCallSite;
        CallSiteCache callSiteCache;
        CallSiteCache callSiteCache2 = CallSiteCache.cells.get(5);
        if (callSiteCache2 == null) {
            try {
                callSiteCache = CallSiteCache.keep(5, CallSiteCache.site(SettingsRegistry.linkHandle(), MethodHandles.lookup(), "\u3e86", SettingsRegistry.linkStringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(5, null, linkageError);
            }
            callSiteCache2 = callSiteCache;
        }
        try {
            mutableCallSite = (CallSite)callSiteCache2.get();
            methodHandle = mutableCallSite.getTarget();
            return (String)methodHandle.invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String linkNullValueMsg(int n, long l) {
        MethodHandle methodHandle;
        CallSite mutableCallSite;
        CallSiteCache callSiteCache;
        CallSiteCache callSiteCache2 = CallSiteCache.cells.get(6);
        if (callSiteCache2 == null) {
            try {
                callSiteCache = CallSiteCache.keep(6, CallSiteCache.site(SettingsRegistry.linkHandle(), MethodHandles.lookup(), "\u3e80", SettingsRegistry.linkStringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(6, null, linkageError);
            }
            callSiteCache2 = callSiteCache;
        }
        try {
            mutableCallSite = (CallSite)callSiteCache2.get();
            methodHandle = mutableCallSite.getTarget();
            return (String)methodHandle.invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String linkNullResultMsg(int n, long l) {
        MethodHandle methodHandle;
        CallSite mutableCallSite;
        CallSiteCache callSiteCache;
        CallSiteCache callSiteCache2 = CallSiteCache.cells.get(7);
        if (callSiteCache2 == null) {
            try {
                callSiteCache = CallSiteCache.keep(7, CallSiteCache.site(SettingsRegistry.linkHandle(), MethodHandles.lookup(), "\u3e83", SettingsRegistry.linkStringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(7, null, linkageError);
            }
            callSiteCache2 = callSiteCache;
        }
        try {
            mutableCallSite = (CallSite)callSiteCache2.get();
            methodHandle = mutableCallSite.getTarget();
            return (String)methodHandle.invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String linkFormatB(int n, long l) {
        MethodHandle methodHandle;
        CallSite mutableCallSite;
        CallSiteCache callSiteCache;
        CallSiteCache callSiteCache2 = CallSiteCache.cells.get(8);
        if (callSiteCache2 == null) {
            try {
                callSiteCache = CallSiteCache.keep(8, CallSiteCache.site(SettingsRegistry.linkHandle(), MethodHandles.lookup(), "\u3e86", SettingsRegistry.linkStringType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(8, null, linkageError);
            }
            callSiteCache2 = callSiteCache;
        }
        try {
            mutableCallSite = (CallSite)callSiteCache2.get();
            methodHandle = mutableCallSite.getTarget();
            return (String)methodHandle.invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    static {
        formatCodeB = Integer.reverse(0);
        formatMaskC = -1 >>> 114 | -1 << ~114 + 1;
        formatKeyD = Long.reverse(3939991015524791501L);
        messageArgCount = (-1073741824 >>> 62 | -1073741824 << ~62 + 1) & ~0;
        argIndexF = Integer.reverse(0);
        argIndexG = (2097152 >>> 117 | 2097152 << ~117 + 1) & ~0;
        argIndexH = Integer.reverse(1073741824);
        unsetMarker = -1 >>> 204 | -1 << ~204 + 1;
        nullValueCode = Integer.reverse(Integer.MIN_VALUE);
        nullValueKey = Long.reverse(3939991015524791501L);
        nullResultCode = 16 >>> 99 | 16 << ~99 + 1;
        nullResultKeyM = Long.reverse(-9030375911302236979L);
        nullResultKeyN = Long.reverse(-5476377146882523136L);
        formatCodeO = Integer.reverse(-1073741824);
        formatKeyP = Long.reverse(-9030375911302236979L);
        formatKeyQ = Long.reverse(-5476377146882523136L);
        replaceArgCount = (6144 >>> 139 | 6144 << ~139 + 1) & ~0;
        argIndexS = Integer.reverse(0);
        argIndexT = 2 >>> 33 | 2 << ~33 + 1;
        argIndexU = 64 >>> 69 | 64 << ~69 + 1;
        convertFlagV = 32 >>> 37 | 32 << ~37 + 1;
        convertFlagW = 67108864 >>> 26 | 67108864 << ~26 + 1;
        nullArrayCode = Integer.reverse(536870912);
        nullArrayKey = Long.reverse(-9030375911302236979L);
        nullArrayMask = Long.reverse(-5476377146882523136L);
        emptyCode = (335544320 >>> 58 | 335544320 << ~58 + 1) & ~0;
        emptyMask = -1 >>> 249 | -1 << ~249 + 1;
        emptyKey = Long.reverse(3939991015524791501L);
        nullItemCode = (96 >>> 36 | 96 << ~36 + 1) & ~0;
        nullItemKey = Long.reverse(3939991015524791501L);
        resolveStart = Integer.reverse(0);
        loopStart = 0 >>> 205 | 0 << ~205 + 1;
        convertFlagAh = Integer.reverse(Integer.MIN_VALUE);
        growSize = Integer.reverse(Integer.MIN_VALUE);
        copySrcPos = Integer.reverse(0);
        copyDestPos = 0 >>> 232 | 0 << ~232 + 1;
        indexOffset = 128 >>> 231 | 128 << ~231 + 1;
        initialAttempts = Integer.reverse(0);
        initialCapacity = Integer.reverse(Integer.MIN_VALUE);
        initialIndex = 0 >>> 59 | 0 << ~59 + 1;
        outerStart = Integer.reverse(0);
        innerStart = 0 >>> 31 | 0 << ~31 + 1;
        sourceIndex = Integer.reverse(0);
        splitCode = Integer.reverse(-536870912);
        splitKey = Long.reverse(3939991015524791501L);
        startIndex = Integer.reverse(0);
        minTailLength = 262144 >>> 82 | 262144 << ~82 + 1;
        lastOffset = (256 >>> 8 | 256 << ~8 + 1) & ~0;
        decodedCapacity = Integer.reverse(268435456);
        encodedCapacity = 524288 >>> 144 | 524288 << ~144 + 1;
        decodedStrings = new String[decodedCapacity];
        encodedStrings = new String[encodedCapacity];
        initStrings();
    }

    // caches each linked call site, or the error its linking raised, per slot
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteCache(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle handle, Object ... args) {
            try {
                Object result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle handle, Object ... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)args[2]).invoke(handle.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
