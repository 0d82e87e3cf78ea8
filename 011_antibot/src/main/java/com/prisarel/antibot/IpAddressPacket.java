/*
 * Wraps a raw IP address byte array as a NetworkAddress that can be written through
 * NIOStreamHelper, returned as is, or turned into an InetAddress. toString places the bytes
 * between two strings obtained through lazily linked call sites. The bootstrap handle routes those
 * call sites to a, which Base64-decodes and DES-decrypts an entry of the encrypted table and
 * caches the result in decrypted. The static initializer must size both tables and fill encrypted
 * before any toString call. CallSiteCell keeps each linked handle, or the linkage error hit while
 * linking it, in a shared slot, so linking is attempted only once.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class IpAddressPacket implements NetworkAddress {

    /**
     * getAddress succeeds only if this array holds 4 or 16 bytes; the array is handed out without
     * copying.
     */
    private final byte[] addressBytes;
    private static int decryptedSize;
    /**
     * Cache of decrypted strings, indexed like encrypted; a slot stays null until a first decrypts
     * it.
     */
    private static String[] decrypted;
    private static long prefixKeyMask;
    private static long keySeed;
    private static String[] encrypted;
    private static int encryptedSize;
    private static long prefixKey;
    /**
     * Integer.reverse(0) is 0, so the toString prefix comes from the first table slot.
     */
    private static int prefixIndex = Integer.reverse(0);
    private static int suffixIndex;
    private static long suffixKey;

    static {
        prefixKey = Long.reverse(-1574372466550773255L);
        prefixKeyMask = Long.reverse(8935141660703064064L);
        // Java masks int shift distances to five bits, so 54 acts as 22 and -54 as 10: 2^22 >>> 22
        // is 1 and 2^22 << 10 overflows to 0, giving index 1.
        suffixIndex = 4194304 >>> 54 | 4194304 << -54;
        suffixKey = Long.reverse(-7627210365736719879L);
        // The same rotation applies here: 253 acts as 29 and -253 as 3, so 2^30 >>> 29 is 2, the
        // left shift overflows to 0, and & ~0 keeps 2. Integer.reverse(2^30) on the next line is 2
        // as well.
        decryptedSize = (1073741824 >>> 253 | 1073741824 << -253) & ~0;
        encryptedSize = Integer.reverse(1073741824);
        // Both tables are created before loadEncrypted stores into encrypted; their two slots
        // match indexes 0 and 1 used by toString.
        decrypted = new String[decryptedSize];
        encrypted = new String[encryptedSize];
        loadEncrypted();
    }

    // Bootstrap that binds a call site to the string decoder a(int, long)
    private static Object bootstrapDecoder(MethodHandles.Lookup lookup, String s, MethodType type) {
        try {
            // Resolves a static method of this class by the given name and descriptor, adapts it
            // with asType to the type the call site asks for, and wraps it in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(IpAddressPacket.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decode("",
                    (byte) 71, 65), IpAddressPacket.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure is rethrown unchecked, with the call site name and
            // requested type in the message.
            throw new RuntimeException(LinkFailureStrings.decode("",
                    (byte) 71, 67) + s
                    + LinkFailureDetailStrings.decode("", (byte) 71, 70)
                    + type.toString(), e);
        }
    }

    @Override
    public byte[] toBytes() {
        // Returns the stored array itself, so a caller's changes show up in this packet.
        return this.addressBytes;
    }

    @Override
    public void writeHeader(ByteBuf byteBuf, int numberOfComponents) {
        // Writes the address bytes through NIOStreamHelper; numberOfComponents is not used.
        NIOStreamHelper.writeByteArray(byteBuf, this.addressBytes);
    }

    @Override
    public InetAddress getAddress() throws UnknownHostException {
        // InetAddress.getByAddress throws UnknownHostException unless the array holds 4 or 16
        // bytes.
        return InetAddress.getByAddress(this.addressBytes);
    }

    public byte[] getRawAddress() {
        return this.addressBytes;
    }

    @Override
    public String toString() {
        return $linkInvokerPrefix(prefixIndex, prefixKey ^ prefixKeyMask) + Arrays.toString(this.getRawAddress()) + $linkInvokerSuffix(suffixIndex, suffixKey);
    }

    @Override
    public void readHeader(ByteBuf to, int protocolVersion) {
    }

    /**
     * The array is stored as given, with no length check or copy.
     */
    IpAddressPacket(byte[] addressBytes) {
        this.addressBytes = addressBytes;
    }

    // Fills the table of encrypted strings
    private static void loadEncrypted() {
        try {
            keySeed = -6946898346180254633L;
            long key = keySeed ^ 0x14b49e28401ccbecL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Splits the 64-bit key into eight big-endian bytes: byte i is shifted to the top and
            // back down, so 0x0102030405060708 gives 01, 02, up to 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and DESKeySpec uses the eight bytes as the DES key.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        // The loop runs once, storing the prefix entry at slot 0 and the suffix
                        // entry at slot 1.
                        encrypted[0] = PrefixStrings.decode("",
                                (byte) 36, 70);
                        encrypted[1] = SuffixStrings.decode("",
                                (byte) 36, 68);
                        break;
                    case 1:
                        encrypted[0] = AlternatePrefixStrings.decode("",
                                (byte) 36, 67);
                        encrypted[1] = AlternateSuffixStrings.decode("",
                                (byte) 36, 70);
                        break;
                    case 2:
                        encrypted[0] = SparePrefixStrings.decode("",
                                (byte) 36, 66);
                        break;
                    case 4:
                        encrypted[0] = LastPrefixStrings.decode("",
                                (byte) 36, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // Checked exceptions from the cipher setup are passed on unchecked through rethrow,
            // because a static initializer cannot declare them.
            throw rethrow(undeclared);
        }
    }

    // Decrypts the encrypted string at the given index once and caches it
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key passed by the call site is XORed with two constants before it becomes the DES
        // key; toString's prefix key is itself prefixKey ^ prefixKeyMask.
        long mixedKey = key ^ 0x3eL ^ 0x14b49e28401ccbecL;
        // Decrypts only the first time an index is requested; later calls return the cached string
        // without touching a cipher.
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing cipher or key factory algorithm is reported as a RuntimeException
                // instead of the checked exceptions this method declares.
                throw new RuntimeException(SuffixStrings.decodeMessage("",
                        (byte) 31, 69));
            }
            // This is the same big-endian split as in loadEncrypted, applied to the mixed key.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (mixedKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the table entry, decrypts it and reads the result as UTF-8; doFinal
            // throws BadPaddingException or IllegalBlockSizeException if the entry does not fit
            // the key.
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Casts to the unchecked type parameter, so checked throwables pass through without being
        // declared; the method never returns normally.
        throw (T) thrown;
    }

    private static String $linkInvokerPrefix(int n, long l) {
        // Slot 0 of the shared cell table holds the linked call site for the prefix helper.
        CallSiteCell callSiteCell$ = CallSiteCell.cells.get(0);
        if (callSiteCell$ == null) {
            try {
                // Links using the bootstrap handle, this class's lookup and the call type (int,
                // long)String. A LinkageError is stored as well, so every later call fails the
                // same way instead of relinking.
                callSiteCell$ = CallSiteCell.store(0, CallSiteCell.link(IpAddressPacket.$bootstrap(), MethodHandles.lookup(), "", IpAddressPacket.$callSite()), null);
            }
            catch (LinkageError linkageError$) {
                callSiteCell$ = CallSiteCell.store(0, null, linkageError$);
            }
        }
        try {
            // invokeExact needs exactly the (int, long) arguments and String result declared by
            // $callSite; any throwable is rethrown unchanged by pass.
            return (String)((CallSite)callSiteCell$.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable$) {
            throw CallSiteCell.pass(throwable$);
        }
    }

    private static MethodHandle $bootstrap() {
        // Slot 1 caches the bootstrap method handle shared by both helpers, found with the
        // (Lookup, String, MethodType)Object type from $bootstrapType.
        CallSiteCell callSiteCell$ = CallSiteCell.cells.get(1);
        if (callSiteCell$ == null) {
            try {
                callSiteCell$ = CallSiteCell.store(1, MethodHandles.lookup().findStatic(IpAddressPacket.class, "", IpAddressPacket.$bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException$) {
                // Reflective failures are turned into the matching LinkageError by failure and are
                // cached like linkage errors.
                callSiteCell$ = CallSiteCell.store(1, null, CallSiteCell.failure(reflectiveOperationException$));
            }
            catch (LinkageError linkageError$) {
                callSiteCell$ = CallSiteCell.store(1, null, linkageError$);
            }
        }
        return (MethodHandle)callSiteCell$.get();
    }

    private static MethodType $bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType $callSite() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String $linkInvokerSuffix(int n, long l) {
        // Slot 2 holds the suffix helper's call site, linked and invoked the same way as slot 0.
        CallSiteCell callSiteCell$ = CallSiteCell.cells.get(2);
        if (callSiteCell$ == null) {
            try {
                callSiteCell$ = CallSiteCell.store(2, CallSiteCell.link(IpAddressPacket.$bootstrap(), MethodHandles.lookup(), "", IpAddressPacket.$callSite()), null);
            }
            catch (LinkageError linkageError$) {
                callSiteCell$ = CallSiteCell.store(2, null, linkageError$);
            }
        }
        try {
            return (String)((CallSite)callSiteCell$.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable$) {
            throw CallSiteCell.pass(throwable$);
        }
    }

    /**
     * Holds either a linked value or the LinkageError met while producing it. cells has one slot
     * per linked item: 0 for the prefix call site, 1 for the bootstrap handle and 2 for the suffix
     * call site.
     */
    private static final class CallSiteCell {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(3);

        CallSiteCell(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteCell store(int index, Object value, LinkageError error) {
            // compareAndSet lets only the first racing thread's cell win; reading the slot back
            // makes every thread use that same cell.
            cells.compareAndSet(index, null, new CallSiteCell(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cached error is thrown again on each use, so a failed link is never retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object link(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must return a CallSite whose target type equals arguments[2], the
                // requested MethodType. Otherwise the ClassCastException or
                // WrongMethodTypeException is wrapped in BootstrapMethodError below.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is. Otherwise the exception type picks
            // IllegalAccessError, NoSuchMethodError, NoSuchFieldError or
            // IncompatibleClassChangeError, with the cause set to the original cause or to the
            // exception itself.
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

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // This is the same unchecked cast as rethrow, letting call site exceptions propagate
            // undeclared.
            throw (T) thrown;
        }
    }
}
