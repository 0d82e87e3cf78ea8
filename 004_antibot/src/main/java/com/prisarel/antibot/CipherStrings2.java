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
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Packet with no payload. Its only content is the toString text, which is decrypted from
 * stringTable on first use and then cached.
 */
public class CipherStrings2 implements Packet {

    private static long seedMask;
    private static int textIndex;

    private static long textSeed;
    private static String[] decodedCache;
    private static String[] stringTable;
    private static int cacheSize;
    private static int tableSize;
    private static long keyBase;

    static {
        // Evaluates to 0, the table slot that toString reads.
        textIndex = Integer.reverse(0);
        seedMask = Long.reverse(5620492334958379008L);
        textSeed = Long.reverse(8853008354444660056L);
        // Integer.reverse(1 << 31) is 1, so the cache has exactly one slot.
        cacheSize = Integer.reverse(1 << 31);
        // Shift distances use only the low five bits: 169 acts as 9 and -169 as 23. So 512 >>> 9
        // is 1, 512 << 23 overflows to 0, and tableSize is 1.
        tableSize = (512 >>> 169 | 512 << ~169 + 1) & ~0;
        decodedCache = new String[cacheSize];
        stringTable = new String[tableSize];
        // Must run after both arrays are allocated, since it writes stringTable[0].
        initDecoder();
    }

    @Override
    public PacketType getType() {
        return PacketType.EMPTY;
    }

    @Override
    public String toString() {
        // Passes textSeed ^ seedMask as the seed. a() folds more constants into it before using it
        // as the key.
        return invokeLinked(textIndex, textSeed ^ seedMask);
    }

    // Prepares the DES cipher and fills the encrypted string table.
    private static void initDecoder() {
        keyBase = 1923806761507896158L;
        long key = keyBase ^ 0x7CACC4D153910268L;
        try {
            Cipher c = Cipher.getInstance(new String(new byte[]{(byte) 68,(byte) 69,(byte) 83,(byte) 47,(byte) 67,(byte) 66,(byte) 67,(byte) 47,(byte) 80,(byte) 75,(byte) 67,(byte) 83,(byte) 53,(byte) 80,(byte) 97,(byte) 100,(byte) 100,(byte) 105,(byte) 110,(byte) 103}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) 68,(byte) 69,(byte) 83}, StandardCharsets.UTF_8));
            byte[] buffer = new byte[8];
            // Splits the long big-endian. For example, 0x0102030405060708 gives the bytes 01, 02,
            // ..., 08.
            buffer[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                buffer[i] = (byte) (key << (i * 8) >>> 56);
            }
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(buffer));
            // Decryption uses an IV of eight zero bytes. a() must use the same IV, or the first
            // decrypted block will differ.
            c.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            for (int i : new int[]{0}) {
                switch (i) {

                    case 0: {
                        stringTable[0] = ErrorMessageDecoder.decode("\u051c\u04e1\u04f9\u0522\u0507\u04fe\u051d\u0519\u04fe\u04fd\u0516\u0504\u04ff\u04e9\u0505\u04eb\u0507\u052a\u04f6\u0533\u050e\u050b\u0523\u04f4\u0516\u0537\u04f9\u051a\u051f\u04fd\u050a\u050f", (byte) 82, 67);
                        break;
                    }

                    case 1: {
                        stringTable[0] = StringTableA.decode("\u057f\u0544\u055c\u0585\u056a\u0561\u0580\u057c\u0561\u0560\u0579\u0567\u0562\u054c\u0568\u054e\u056a\u058d\u0559\u0596\u0571\u056a\u0572\u0569\u0555\u0580\u0561\u058f\u0592\u0581\u0563\u059d", (byte) 82, 70);
                        break;
                    }

                    case 2: {
                        stringTable[0] = CipherStringDecoderC.decode("\u014e\u0169\u0189\u0178\u017c\u019b\u0190\u0155\u0194\u017a\u0180\u015f\u015e\u019e\u01a7\u0174\u0175\u0163\u01a8\u0184\u0189\u019f\u0176\u0177", (byte) 82, 65);
                        break;
                    }

                    case 4: {
                        stringTable[0] = StringDecoderH.decode("\u0179\u0186\u018f\u018a\u018f\u0191\u0173\u015d\u015a\u0194\u017b\u0177\u015a\u01a3\u0189\u0187\u016b\u018b\u0169\u016f\u0184\u01af\u0176\u0177", (byte) 82, 65);
                        break;
                    }

                }
            }
        }
        catch (Throwable e) {
            // Passes the original throwable out without wrapping it or declaring it here.
            throw rethrow(e);
        }
    }

    // Bootstrap method, looked up by name; links the call site to a(int, long).
    private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // asType adapts the found handle to the requested call-site type. A mismatch throws,
            // and the handler below reports it with the name and type.
            return new java.lang.invoke.MutableCallSite(caller.findStatic(CipherStrings2.class, new String(new byte[]{(byte) 97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderC.decode("\u0509\u052b\u052d\u050d\u0531\u0550\u0548\u055e\u054a\u0519\u0557\u054d\u055b\u0555\u051e\u0543\u0565\u0564\u055c\u0562\u055c\u0531", (byte) 100, 67), CipherStrings2.class.getClassLoader())).asType(type));
        }
        catch (Exception e) {
            throw new RuntimeException(StringDecoder9.decode("\u01aa\u01b7\u01b6\u0179\u01b9\u01b5\u01b0\u01b9\u01c4\u01b3\u0180\u01b3\u01c1\u01c8\u01be\u01b8\u01c6\u01cc\u0188\u051b\u0510\u0511\u0519\u0501\u0528\u0529\u0529\u019c", (byte) 100, 66) + name + StringDecoderB.decode("\u0181", (byte) 100, 66) + type.toString(), e);
        }
    }

    @Override
    public void write(ByteBuf buf, LoadMode mode) {
    }

    // Decrypts and caches an entry of the string table; looked up by name.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // index must be below both cacheSize and tableSize (both 1), or the array access throws.
        int n = index;
        long l1 = seed;
        // These XORs, applied to the caller's seed, produce the DES key bytes. 0x7CACC4D153910268L
        // is the same mask initDecoder applies to keyBase.
        l1 ^= 2;
        l1 ^= 0x70L;
        l1 ^= 0x7CACC4D153910268L;
        // Only the first call for an index decrypts. Later calls return the cached string.
        if (decodedCache[n] == null) {
            Cipher cipherInstance;
            SecretKeyFactory secretKeyFactory = null;
            try {
                cipherInstance = Cipher.getInstance(new String(new byte[]{(byte) 68,(byte) 69,(byte) 83,(byte) 47,(byte) 67,(byte) 66,(byte) 67,(byte) 47,(byte) 80,(byte) 75,(byte) 67,(byte) 83,(byte) 53,(byte) 80,(byte) 97,(byte) 100,(byte) 100,(byte) 105,(byte) 110,(byte) 103}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) 68,(byte) 69,(byte) 83}, StandardCharsets.UTF_8));
            }
            catch (Exception error) {
                throw new RuntimeException(StringDecoderD.decode("\u0158\u0165\u0164\u0127\u0167\u0163\u015e\u0167\u0172\u0161\u012e\u0161\u016f\u0176\u016c\u0166\u0174\u017a\u0136\u04c9\u04be\u04bf\u04c7\u04af\u04d6\u04d7\u04d7", (byte) 59, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (l1 >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (l1 << i * 8 >>> 56);
            }
            SecretKey keySpec = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipherInstance.init(Cipher.DECRYPT_MODE, keySpec, iv);
            // stringTable entries are Base64 text of the ciphertext, and the plaintext is read as
            // UTF-8.
            decodedCache[n] = new String(cipherInstance.doFinal(Base64.getDecoder().decode(stringTable[n])), StandardCharsets.UTF_8);
        }
        return decodedCache[n];
    }

    /**
     * Never returns. Erasure of T lets a checked throwable escape undeclared, and the return type
     * lets callers write "throw rethrow(e)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links the call site once in cell 0, then calls its current target.
     */
    private static String invokeLinked(int index, long seed) {
        CallSiteLink call_site;
        if ((call_site = CallSiteLink.cells.get(0)) == null)
            try {
                // The name argument appears only in c's error message. decodeType() must match a's
                // signature, because createCallSite compares it with the target type.
                Object[] arguments = new Object[]{MethodHandles.lookup(), "\u3e80", decodeType()};
                call_site = CallSiteLink.store(0, CallSiteLink.createCallSite(linkHandle(), arguments), null);
            }
            catch (LinkageError error) {
                call_site = CallSiteLink.store(0, null, error);
            }
        try {
            // invokeExact requires the symbolic type to be exactly (int, long)String. Dropping the
            // String cast or changing an argument type throws WrongMethodTypeException.
            return (String) ((CallSite) call_site.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable t) {
            throw CallSiteLink.passThrough(t);
        }
    }

    /**
     * Caches the handle to bootstrap method c in cell 1.
     */
    private static MethodHandle linkHandle() {
        CallSiteLink call_site;
        if ((call_site = CallSiteLink.cells.get(1)) == null)
            try {
                call_site = CallSiteLink.store(1, MethodHandles.lookup().findStatic(CipherStrings2.class, "c", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                // Converted so the failure is cached like any other LinkageError and rethrown by
                // get().
                call_site = CallSiteLink.store(1, null, CallSiteLink.toLinkageError(error));
            }
            catch (LinkageError error) {
                call_site = CallSiteLink.store(1, null, error);
            }
        return (MethodHandle) call_site.get();
    }

    /**
     * Must match c's parameters, or findStatic fails.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decodeType() {
        Class<?>[] classArray = new Class<?>[2];
        classArray[0] = int.class;
        classArray[1] = long.class;
        return MethodType.methodType(String.class, classArray);
    }

    /**
     * Write-once cell holding either a linked value or the LinkageError from linking it.
     */
    private static final class CallSiteLink {
        static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteLink(Object value, LinkageError error) {
            this.value = value; this.error = error;
        }

        static CallSiteLink store(int index, Object value, LinkageError error){
            // Only the first store per slot wins. Losers get the winner's entry back, so racing
            // threads share one result.
            cells.compareAndSet(index, null, new CallSiteLink(value, error));
            return cells.get(index);
        }

        Object get(){
            // A cached failure is rethrown on every call, so linking is never retried.
            if (error != null) throw error;
            return value;
        }

        static Object createCallSite(MethodHandle bootstrap, Object... arguments) {
            try{
                Object o = bootstrap.invokeWithArguments(arguments);
                if (!(o instanceof CallSite)) throw new ClassCastException();
                // Rejects a call site whose target type differs from the requested type
                // (arguments[2]).
                if (!((CallSite) o).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return o;
            } catch(Error original_error){
                // Errors propagate unchanged; any other throwable becomes a BootstrapMethodError.
                throw original_error;
            } catch(Throwable original_error){
                throw new BootstrapMethodError(original_error);
            }
        }

        static Object createConstant(MethodHandle bootstrap, Object... arguments) {
            try{
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                // identity of the requested class casts the bootstrap result to it, and a mismatch
                // surfaces as a wrapped ClassCastException.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch(Error original_error){
                throw original_error;
            } catch(Throwable original_error){
                throw new BootstrapMethodError(original_error);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException original_error){
            // A LinkageError cause is returned as is, without wrapping.
            if (original_error.getCause() instanceof LinkageError) return (LinkageError) original_error.getCause();
            LinkageError error = new IncompatibleClassChangeError(original_error.getMessage());
            if (original_error instanceof IllegalAccessException) error = new IllegalAccessError(original_error.getMessage());
            if (original_error instanceof NoSuchMethodException) error = new NoSuchMethodError(original_error.getMessage());
            if (original_error instanceof NoSuchFieldException) error = new NoSuchFieldError(original_error.getMessage());
            // Uses the cause when present, otherwise the reflective exception itself.
            error.initCause(original_error.getCause() == null ? original_error : original_error.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException passThrough(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
