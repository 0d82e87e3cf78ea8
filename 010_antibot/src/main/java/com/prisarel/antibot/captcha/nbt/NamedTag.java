package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder06;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoder08;
import com.prisarel.antibot.StringDecoder11;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.MessageStrings;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoder10;
import com.prisarel.antibot.StringDecoder01;
import com.prisarel.antibot.ExceptionMessages;
import com.prisarel.antibot.MethodDescriptorDecoder;
import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoder17;
import com.prisarel.antibot.MessageDecoder;
import com.prisarel.antibot.StringDecoder1;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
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
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class NamedTag extends Tag {

    private static long keyMaskA;

    private static long keyMaskB;

    private static int flagByte;

    private static String[] encryptedStrings;

    private static long sealFlag;

    private static int equalsTrueFlag;

    private static int compoundTypeId;

    private static int setFoundFlag;

    private static int listTypeId;

    private static int startIndex;

    private static long cipherSeed;

    private static String[] decodedStrings;

    private static int splitTrim;

    private static int stringTableSize;

    private static int setHitFlag;

    private static long keyMaskC;

    private static long keyMaskD;

    private static long keyMaskE;

    private static int equalsSelfFlag;

    private static int tagMaskA;

    private static int tagMaskB;

    private static int tagMaskC;

    private static long keyMaskF;

    private static long keyMaskG;

    private static int equalsFalseFlag;

    private static int emptyFlag = Integer.reverse(0);

    private static long keyMaskH;

    private static long keyMaskI;

    private static int sepMaskA;

    private static int sepMaskB;

    private static long keyMaskJ;

    private static int mapMaskA;

    private static int mapMaskB;

    private static int missFlag;

    private static long keyMaskK;

    private static long keyMaskL = Long.reverse(6242603204408453714L);

    private static long mapMaskC;

    private static int stringTableSizeB;

    private static int maskAllOnes;

    private static int hashMultiplier;

    private static int mapMaskD;

    private static int splitLimit;

    private static int trimMask;

    private static int padMask;

    public final String name;
    public final CaptchaPacket2 payload;

    public NamedTag(String name, CaptchaPacket2 payload) {
        this.name = name;
        this.payload = payload;
    }

    private static Object bootstrap(MethodHandles.Lookup local, String name, MethodType type) {
        try {
            return new MutableCallSite(local.findStatic(NamedTag.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            MethodDescriptorDecoder.reveal("", (byte) 80, 70),
                            NamedTag.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder11.decode("", (byte) 80, 68) + name + StringDecoder17.unscramble("", (byte) 80, 66) + type.toString(), e);
        }
    }

    private static void initTables() {
        try {
            cipherSeed = 5356150035697649002L;
            long cipherSeed = NamedTag.cipherSeed ^ 0xee7bda7f5e7f4338L;
            Cipher dc = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory kdf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = ((byte) (cipherSeed >>> 56));
            for (int keyIndex = 1; keyIndex < 8; keyIndex++) {
                key[keyIndex] = ((byte) ((cipherSeed << (8 * keyIndex)) >>> 56));
            }
            dc.init(Cipher.DECRYPT_MODE, kdf.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            int chunkCount = 1;
            for (int i = 0; i < chunkCount; i++) {
                switch (i) {
                case 0: {
                    encryptedStrings[ 0] = StringDecoderH.decrypt("", (byte) 62, 69);
                    encryptedStrings[ 1] = MessageStrings.unscramble("", (byte) 62, 66);
                    encryptedStrings[ 2] = StringDecoderH.unmask("", (byte) 62, 65);
                    encryptedStrings[ 3] = StringDecoder01.decipher("", (byte) 62, 67);
                    encryptedStrings[ 4] = MessageDecoder.decode("", (byte) 62, 68);
                    encryptedStrings[ 5] = StringDecoder01.decrypt("", (byte) 62, 69);
                    encryptedStrings[ 6] = MethodDescriptorDecoder.decode("", (byte) 62, 68);
                    encryptedStrings[ 7] = StringDecoderF.decode("", (byte) 62, 68);
                    encryptedStrings[ 8] = StringDecoderH.unscramble("", (byte) 62, 66);
                    encryptedStrings[ 9] = StringDecoderF2.unscramble("", (byte) 62, 66);
                    break;
                }
                case 1: {
                    encryptedStrings[ 0] = StringDecoder1.decipher("", (byte) 62, 67);
                    encryptedStrings[ 1] = StringDecoder08.decode("", (byte) 62, 68);
                    encryptedStrings[ 2] = ExceptionMessages.unscramble("", (byte) 62, 66);
                    encryptedStrings[ 3] = MethodDescriptorDecoder.decrypt("", (byte) 62, 69);
                    encryptedStrings[ 4] = StringDecoderF.decrypt("", (byte) 62, 69);
                    encryptedStrings[ 5] = StringDecoderA2.decrypt("", (byte) 62, 69);
                    encryptedStrings[ 6] = ExceptionMessages.decipher("", (byte) 62, 67);
                    encryptedStrings[ 7] = StringDecoderH.decode("", (byte) 62, 68);
                    encryptedStrings[ 8] = StringDecoderA.decipher("", (byte) 62, 67);
                    encryptedStrings[ 9] = StringDecoder10.reveal("", (byte) 62, 70);
                    break;
                }
                case 2: {
                    encryptedStrings[ 0] = StringDecoder06.reveal("", (byte) 62, 70);
                    break;
                }
                case 4: {
                    encryptedStrings[ 0] = StringDecoderB.decrypt("", (byte) 62, 69);
                    break;
                }
                default:
                    break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static Map<String, Tag> readPending(DataInputStream in, Map<String, Tag> result, Set<String> pending, Set<String> prefixes) {
        try {
            byte type = in.readByte();
            if (type != 0) {
                String name = CaptchaCode.read(in).getDisplayText();
                readEntry(in, result, pending, prefixes, type, name);
            }
        } catch (IOException ignored) {
        }
        return result;
    }

    @Override
    public Tag getTag() {
        return getPayload();
    }

    static boolean readEntry(DataInputStream in, Map<String, Tag> result, Set<String> pending, Set<String> prefixes, byte type, String entryName) {
        if (pending.contains(entryName)) {
            Tag entryTag = CaptchaPacket2.readPacket(type, in);
            result.put(entryName, entryTag);
            pending.remove(entryName);
            return (setHitFlag) != 0;
        }
        if (prefixes.contains(entryName)) {
            if (type == listTypeId) {
                ListTag.loadTags(in, entryName, result, pending, prefixes);
            } else if (type == compoundTypeId) {
                NbtCompound.readMatching(in, entryName, result, pending, prefixes);
            }
            return (setFoundFlag) != 0;
        }
        return (missFlag) != 0;
    }

    // Resolved by name from the bootstrap method, so it keeps the name "a".
    private static String a(int slot, long keyNonce)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException {
        keyNonce = keyNonce ^ (7L) ^ (0xee7bda7f5e7f4338L);
        if (decodedStrings[slot] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(
                        StringDecoderF2.reveal("", (byte) 2, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = ((byte) (keyNonce >>> 56));
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = ((byte) ((keyNonce << 8 * i) >>> 56));
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[slot] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[slot])), StandardCharsets.UTF_8);
        }
        return decodedStrings[slot];
    }

    @Override
    public NbtCompound getTagType() {
        return payload.getTagType();
    }

    public static Tag read(DataInputStream in) {
        byte type;
        try {
            type = in.readByte();
            if (type == 0) {
                return END;
            }
            CaptchaPacket2 name = CaptchaCode.read(in);
            CaptchaPacket2 payload = CaptchaPacket2.readPacket(type, in);
            return new NamedTag(name.getDisplayText(), payload);
        } catch (IOException e) {
            return new EncryptedText(decryptErrorPrefix(NamedTag.emptyFlag, keyMaskL ^ keyMaskC) + e.getMessage());
        }
    }

    @Override
    public String getTypeName() {
        return decryptTypeName(tagMaskB, keyMaskH ^ keyMaskF);
    }

    @Override
    public int hashCode() {
        int hash = (name.hashCode() *  hashMultiplier ) ^ payload.hashCode();
        return hash;
    }

    public String getName() {
        return name;
    }

    public static Map<String, Tag> readAll(DataInputStream in, Set<String> keys) {
        Map<String, Tag> result = new HashMap<>();
        Set<String> pending = new HashSet<>();
        for (String key: keys) {
            String[] args = key.split(decryptSeparator(splitLimit, keyMaskJ ^ keyMaskB));
            String parentName = decryptBase(NamedTag.sepMaskB, keyMaskA);
            for (int i = NamedTag.startIndex; i < args.length - NamedTag.splitTrim; ++i) {
                if (i > 0) {
                    parentName += decryptJoiner(NamedTag.padMask & NamedTag.trimMask, keyMaskD);
                }
                parentName += args[i];
                pending.add(parentName);
            }
        }
        for (String key: keys) {
            result.put(key, new EncryptedText(
                    decryptDefault(NamedTag.tagMaskC, keyMaskI ^ keyMaskK)));
        }
        return readPending(in, result, keys, pending);
    }

    @Override
    public boolean equals(Object object) {
        if (object == this)
            return (NamedTag.equalsSelfFlag) != 0;
        if (!(object instanceof NamedTag))
            return (NamedTag.equalsFalseFlag) != 0;
        NamedTag that = (NamedTag) object;

        return this.name.equals(that.name) &&
                this.payload.equals(that.payload) ? (NamedTag.equalsTrueFlag & 1) != 0 : (NamedTag.flagByte & 1) != 0;
    }

    @Override
    public ListTag getTypeInfo() {
        return this.payload.getTypeInfo();
    }

    @Override
    public void appendTo(StringBuilder sb, String indent) {
        sb.append(indent);
        appendTo(sb);
        sb.append(indent).append(decryptOpen(NamedTag.tagMaskA, keyMaskE)).append(decryptColon(NamedTag.mapMaskB & NamedTag.maskAllOnes, keyMaskG)).append(this.name).append(decryptClose(NamedTag.sepMaskA, NamedTag.sealFlag));
        payload.appendTo(sb, indent + decryptIndent(NamedTag.mapMaskA & NamedTag.mapMaskD, mapMaskC));
    }

    @Override
    public boolean matchesName(String name) {
        return this.name.equals(name);
    }

    public CaptchaPacket2 getPayload() {
        return payload;
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        getPayload().write2(out);
        CaptchaCode.writeString(out, this.name);
        getPayload().write(out);
    }

    static {
        NamedTag.keyMaskC = Long.reverse(-2305843009213693952L);
        NamedTag.splitLimit = 268435456 >>> 28 | 268435456 << -28;
        NamedTag.keyMaskJ = Long.reverse(6242603204408453714L);
        NamedTag.keyMaskB = Long.reverse(-2305843009213693952L);
        NamedTag.sepMaskB = Integer.reverse(1073741824);
        NamedTag.keyMaskA = Long.reverse(-5286611841660016046L);
        NamedTag.startIndex = (0 >>> 52 | 0 << -52) & ~0;
        NamedTag.splitTrim = Integer.reverse(Integer.MIN_VALUE);
        NamedTag.padMask = (768 >>> 72 | 768 << ~72 + 1) & ~0;
        NamedTag.trimMask = -1 >>> 77 | -1 << ~77 + 1;
        NamedTag.keyMaskD = Long.reverse(-5286611841660016046L);
        NamedTag.tagMaskC = Integer.reverse(536870912);
        NamedTag.keyMaskI = Long.reverse(6242603204408453714L);
        NamedTag.keyMaskK = Long.reverse(-2305843009213693952L);
        NamedTag.setHitFlag = Integer.reverse(Integer.MIN_VALUE);
        NamedTag.listTypeId = 294912 >>> 47 | 294912 << -47;
        NamedTag.compoundTypeId = Integer.reverse(1342177280);
        NamedTag.setFoundFlag = 1 >>> 160 | 1 << -160;
        NamedTag.missFlag = Integer.reverse(0);
        NamedTag.tagMaskB = 163840 >>> 143 | 163840 << -143;
        NamedTag.keyMaskH = Long.reverse(6242603204408453714L);
        NamedTag.keyMaskF = Long.reverse(-2305843009213693952L);
        NamedTag.tagMaskA = Integer.reverse(1610612736);
        NamedTag.keyMaskE = Long.reverse(-5286611841660016046L);
        NamedTag.mapMaskB = Integer.reverse(-536870912);
        NamedTag.maskAllOnes = Integer.reverse(-1);
        NamedTag.keyMaskG = Long.reverse(-5286611841660016046L);
        NamedTag.sepMaskA = (256 >>> 69 | 256 << -69) & ~0;
        NamedTag.sealFlag = Long.reverse(-5286611841660016046L);
        NamedTag.mapMaskA = Integer.reverse(-1879048192);
        NamedTag.mapMaskD = (-1 >>> 166 | -1 << -166) & ~0;
        NamedTag.mapMaskC = Long.reverse(-5286611841660016046L);
        NamedTag.equalsSelfFlag = Integer.reverse(Integer.MIN_VALUE);
        NamedTag.equalsFalseFlag = Integer.reverse(0);
        NamedTag.equalsTrueFlag = Integer.MIN_VALUE >>> 95 | Integer.MIN_VALUE << -95;
        NamedTag.flagByte = Integer.reverse(0);
        NamedTag.hashMultiplier = 8126464 >>> 50 | 8126464 << -50;
        NamedTag.stringTableSize = Integer.reverse(1342177280);
        NamedTag.stringTableSizeB = (40 >>> 194 | 40 << -194) & ~0;
        NamedTag.decodedStrings = new String[NamedTag.stringTableSize];
        NamedTag.encryptedStrings = new String[NamedTag.stringTableSizeB];
        NamedTag.initTables();
    }

    private static String decryptTypeName(int placeholder, long packed) {
        CallSiteCache cell = CallSiteCache.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(2, CallSiteCache.site(NamedTag.resolveBootstrap(), MethodHandles.lookup(), "", NamedTag.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(placeholder, packed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decryptSeparator(int placeholder, long packed) {
        CallSiteCache cell = CallSiteCache.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(3, CallSiteCache.site(NamedTag.resolveBootstrap(), MethodHandles.lookup(), "", NamedTag.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(placeholder, packed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String decryptErrorPrefix(int placeholder, long packed) {
        CallSiteCache cell = CallSiteCache.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(0, CallSiteCache.site(NamedTag.resolveBootstrap(), MethodHandles.lookup(), "", NamedTag.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(placeholder, packed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String decryptBase(int placeholder, long packed) {
        CallSiteCache cell = CallSiteCache.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(4, CallSiteCache.site(NamedTag.resolveBootstrap(), MethodHandles.lookup(), "", NamedTag.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(placeholder, packed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String decryptJoiner(int placeholder, long packed) {
        CallSiteCache cell = CallSiteCache.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(5, CallSiteCache.site(NamedTag.resolveBootstrap(), MethodHandles.lookup(), "", NamedTag.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(placeholder, packed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String decryptDefault(int placeholder, long packed) {
        CallSiteCache cell = CallSiteCache.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(6, CallSiteCache.site(NamedTag.resolveBootstrap(), MethodHandles.lookup(), "", NamedTag.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(placeholder, packed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String decryptClose(int placeholder, long packed) {
        CallSiteCache cell = CallSiteCache.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(7, CallSiteCache.site(NamedTag.resolveBootstrap(), MethodHandles.lookup(), "", NamedTag.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(placeholder, packed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodHandle resolveBootstrap() {
        CallSiteCache cell = CallSiteCache.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(NamedTag.class, "", NamedTag.bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cell = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class[] types = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType stringSiteType() {
        Class[] types = { int.class, long.class };
        return MethodType.methodType(String.class, types);
    }

    private static String decryptColon(int placeholder, long packed) {
        CallSiteCache cell = CallSiteCache.cells.get(8);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(8, CallSiteCache.site(NamedTag.resolveBootstrap(), MethodHandles.lookup(), "", NamedTag.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(placeholder, packed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String decryptOpen(int placeholder, long packed) {
        CallSiteCache cell = CallSiteCache.cells.get(9);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(9, CallSiteCache.site(NamedTag.resolveBootstrap(), MethodHandles.lookup(), "", NamedTag.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(placeholder, packed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String decryptIndent(int placeholder, long packed) {
        CallSiteCache cell = CallSiteCache.cells.get(10);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(10, CallSiteCache.site(NamedTag.resolveBootstrap(), MethodHandles.lookup(), "", NamedTag.stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(placeholder, packed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray(11);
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

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            LinkageError replacement;
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            replacement = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                replacement = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                replacement = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                replacement = new NoSuchFieldError(error.getMessage());
            }
            replacement.initCause(error.getCause() == null ? error : error.getCause());
            return replacement;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
