package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AddressFormatter {
    private static int firstOctetMask;
    private static int lowIndexOffset;
    private static int thirdOctetMask;
    private static long firstSeparatorKey;
    private static long groupSeparatorKey;
    private static int groupCount;
    private static int groupSeparatorMask;
    private static int lowIndexShift;
    private static int secondSeparatorIndex;
    private static int highByteMask;
    private static int bufferSize = (1879048194 >>> 92 | 1879048194 << ~92 + 1) & ~0;
    private static int fourthOctetMask;
    private static String[] decryptedStrings;
    private static int thirdSeparatorIndex;
    private static int startIndex = Integer.reverse(0);
    private static long secondSeparatorKey;
    private static int firstOctetIndex;
    private static int byteShift;
    private static long thirdSeparatorKey;
    private static int lowByteMask;
    private static int stringCount;
    private static int lengthErrorIndex;
    private static int highIndexShift;
    private static String[] encryptedStrings;
    private static long keySeed;
    private static long secondSeparatorKeyMask;
    private static int lastGroup;
    private static int secondOctetIndex;
    private static int firstSeparatorIndex;
    private static int tableSize;
    private static int thirdOctetIndex;
    private static long thirdSeparatorKeyMask;
    private static int firstSeparatorMask;
    private static int fourthOctetIndex;
    private static int groupSeparatorIndex;
    private static int secondOctetMask;
    private static long lengthErrorKey;

    // The values are stored as bit rotations and reversals of other numbers
    static {
        groupCount = 128 >>> 100 | 128 << -100;
        highIndexShift = Integer.reverse(Integer.MIN_VALUE);
        byteShift = Integer.reverse(268435456);
        highByteMask = Integer.reverse(16711680);
        lowIndexShift = 256 >>> 104 | 256 << ~104 + 1;
        lowIndexOffset = (1073741824 >>> 254 | 1073741824 << ~254 + 1) & ~0;
        lowByteMask = Integer.reverse(-16777216);
        lastGroup = 469762048 >>> 218 | 469762048 << ~218 + 1;
        groupSeparatorIndex = Integer.reverse(0);
        groupSeparatorMask = Integer.reverse(-1);
        groupSeparatorKey = Long.reverse(-6677653965192948408L);
        firstOctetIndex = 0 >>> 212 | 0 << ~212 + 1;
        firstOctetMask = Integer.reverse(-16777216);
        firstSeparatorIndex = 2 >>> 1 | 2 << -1;
        firstSeparatorMask = Integer.reverse(-1);
        firstSeparatorKey = Long.reverse(-6677653965192948408L);
        secondOctetIndex = (4 >>> 130 | 4 << ~130 + 1) & ~0;
        secondOctetMask = (1069547520 >>> 54 | 1069547520 << -54) & ~0;
        secondSeparatorIndex = Integer.reverse(1073741824);
        secondSeparatorKey = Long.reverse(8022095218544350536L);
        secondSeparatorKeyMask = Long.reverse(-3746994889972252672L);
        thirdOctetIndex = Integer.reverse(1073741824);
        thirdOctetMask = Integer.reverse(-16777216);
        thirdSeparatorIndex = 96 >>> 133 | 96 << -133;
        thirdSeparatorKey = Long.reverse(8022095218544350536L);
        thirdSeparatorKeyMask = Long.reverse(-3746994889972252672L);
        fourthOctetIndex = Integer.reverse(-1073741824);
        fourthOctetMask = Integer.reverse(-16777216);
        lengthErrorIndex = (33554432 >>> 23 | 33554432 << -23) & ~0;
        lengthErrorKey = Long.reverse(-6677653965192948408L);
        tableSize = 5242880 >>> 212 | 5242880 << -212;
        stringCount = Integer.reverse(-1610612736);
        decryptedStrings = new String[tableSize];
        encryptedStrings = new String[stringCount];
        loadEncryptedStrings();
    }

    public static String formatAddress(InetAddress address) {
        return formatBytes(address.getAddress());
    }

    private static void loadEncryptedStrings() {
        try {
            keySeed = 1344410201698872054L;
            long key = keySeed ^ 0x2d0d9ec423943813L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(
                    new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encryptedStrings[0] = StringVault.decipher("", (byte) 45, 69);
                        encryptedStrings[1] = StringStore.unmask("", (byte) 45, 67);
                        encryptedStrings[2] = StringPool.decode("", (byte) 45, 65);
                        encryptedStrings[3] = StringArchive.decrypt("", (byte) 45, 66);
                        encryptedStrings[4] = StringLedger.unmask("", (byte) 45, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = StringStore.restore("", (byte) 45, 70);
                        encryptedStrings[1] = StringDepot.decode("", (byte) 45, 65);
                        encryptedStrings[2] = EncodedStrings.decode("", (byte) 45, 65);
                        encryptedStrings[3] = StringCache.restore("", (byte) 45, 70);
                        encryptedStrings[4] = StringReserve.restore("", (byte) 45, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = StringCache.decode("", (byte) 45, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = StringLedger.decipher("", (byte) 45, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Bootstrap for the string call sites; links them to the string decrypting method
    private static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AddressFormatter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(SealedStrings.unscramble("", (byte) 117, 68), AddressFormatter.class.getClassLoader())).asType(type));
        }
        catch(Exception e) {
            throw new RuntimeException(BootstrapTexts.decrypt("", (byte) 117, 66) + methodName + DescriptorText.unmask("", (byte) 117, 67) + type.toString(), e);
        }
    }

    public static String formatBytes(byte[] address) {
        switch(address.length) {
            case 0x10: {
                StringBuilder builder = new StringBuilder(bufferSize);
                for (int group = startIndex; group < groupCount; group++) {
                    String hex = Integer.toHexString(address[group << highIndexShift] << byteShift & highByteMask | address[(group << lowIndexShift) + lowIndexOffset] & lowByteMask);
                    builder.append(hex);
                    if (group < lastGroup) {
                        builder.append(separator3(groupSeparatorIndex & groupSeparatorMask, groupSeparatorKey));
                    }
                }

                return builder.toString();
            }
            case 4: {
                return (address[firstOctetIndex] & firstOctetMask)
                        + separator0(firstSeparatorIndex & firstSeparatorMask, firstSeparatorKey)
                        + (address[secondOctetIndex] & secondOctetMask)
                        + separator1(secondSeparatorIndex, secondSeparatorKey ^ secondSeparatorKeyMask)
                        + (address[thirdOctetIndex] & thirdOctetMask)
                        + separator2(thirdSeparatorIndex, thirdSeparatorKey ^ thirdSeparatorKeyMask)
                        + (address[fourthOctetIndex] & fourthOctetMask);
            }
            default: {
                throw new IllegalArgumentException(lengthErrorMessage(lengthErrorIndex, lengthErrorKey) + address.length);
            }
        }
    }

    // Looked up by name from the bootstrap; decrypts the string at the index once and caches it
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x33L ^ 0x2d0d9ec423943813L;
        if(decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch(Exception e) {
                throw new RuntimeException(EncodedStrings.restore("", (byte) 87, 70));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            int i = 1;
            while(i < 8) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
                ++i;
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String separator0(int index, long seed) {
        CallSiteContext linked = CallSiteContext.cells.get(0);
        if(linked == null) {
            try {
                linked = CallSiteContext.make(0, CallSiteContext.callSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch(LinkageError error) {
                linked = CallSiteContext.make(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        }
        catch(Throwable thrown) {
            throw CallSiteContext.rethrow(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteContext linked = CallSiteContext.cells.get(1);
        if(linked == null) {
            try {
                linked = CallSiteContext.make(1, MethodHandles.lookup().findStatic(AddressFormatter.class, "", bootstrapType()), null);
            }
            catch(ReflectiveOperationException error) {
                linked = CallSiteContext.make(1, null, CallSiteContext.failure(error));
            }
            catch(LinkageError error) {
                linked = CallSiteContext.make(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class[] parameters = new Class[2];
        parameters[0] = Integer.TYPE;
        parameters[1] = Long.TYPE;
        return MethodType.methodType(String.class, parameters);
    }

    private static String separator1(int index, long seed) {
        CallSiteContext linked = CallSiteContext.cells.get(2);
        if(linked == null) {
            try {
                linked = CallSiteContext.make(2, CallSiteContext.callSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch(LinkageError error) {
                linked = CallSiteContext.make(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        }
        catch(Throwable thrown) {
            throw CallSiteContext.rethrow(thrown);
        }
    }

    private static String separator2(int index, long seed) {
        CallSiteContext linked = CallSiteContext.cells.get(3);
        if(linked == null) {
            try {
                linked = CallSiteContext.make(3, CallSiteContext.callSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch(LinkageError error) {
                linked = CallSiteContext.make(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        }
        catch(Throwable thrown) {
            throw CallSiteContext.rethrow(thrown);
        }
    }

    private static String separator3(int index, long seed) {
        CallSiteContext linked = CallSiteContext.cells.get(4);
        if(linked == null) {
            try {
                linked = CallSiteContext.make(4, CallSiteContext.callSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch(LinkageError error) {
                linked = CallSiteContext.make(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        }
        catch(Throwable thrown) {
            throw CallSiteContext.rethrow(thrown);
        }
    }

    private static String lengthErrorMessage(int index, long seed) {
        CallSiteContext linked = CallSiteContext.cells.get(5);
        if(linked == null) {
            try {
                linked = CallSiteContext.make(5, CallSiteContext.callSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch(LinkageError error) {
                linked = CallSiteContext.make(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        }
        catch(Throwable thrown) {
            throw CallSiteContext.rethrow(thrown);
        }
    }

    // Holds a linked value or the error that linking produced, one cell per call site
    private static final class CallSiteContext {
        static final AtomicReferenceArray<CallSiteContext> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallSiteContext(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteContext make(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteContext(value, error));
            return cells.get(index);
        }

        Object get() {
            if(this.error != null) {
                throw this.error;
            }

            return this.value;
        }

        static Object callSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if(!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if(!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }

                return made;
            }
            catch(Error error) {
                throw error;
            }
            catch(Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch(Error error) {
                throw error;
            }
            catch(Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if(thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());

            if(thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
