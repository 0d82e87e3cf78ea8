/*
 * Velocity bootstrap for the anti-bot plugin. It builds its superclass and ResourceLoader from
 * strings produced at run time, then supplies the listeners, session holder, channel lookup and
 * protocol codec that the superclass asks for. Each such string comes from a decryptSiteN method,
 * which lazily links a MutableCallSite, caches it in CallLinkage.cells, and invokes it. The site's
 * target decrypts a Base64 entry of encryptedStrings2 and memoizes the result in decryptedCache3,
 * so class initialization must fill that array before any constructor or isActive call. Link
 * failures are cached as LinkageErrors and rethrown on later calls, not retried.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.AntiBotPlugin;
import com.prisarel.antibot.ChatMessageType2;
import com.prisarel.antibot.ConnectionInfo;
import com.prisarel.antibot.PlayerConnection;
import com.prisarel.antibot.PluginDataHolder;
import com.prisarel.antibot.ReflectionUtils;
import com.prisarel.antibot.ReflectionUtil;
import com.prisarel.antibot.VelocityAntiBotBootstrap;
import com.prisarel.antibot.NbtJsonCodec;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.StringDecoderI2;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecryptorB;
import com.prisarel.antibot.StringDecryptorP;
import com.prisarel.antibot.StringDecoder9;
import com.prisarel.antibot.StringTableA;
import com.prisarel.antibot.StringCipher;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.AntiBotEventListener;
import com.prisarel.antibot.CipherStringDecoderC;
import com.prisarel.antibot.CipherStringDecoderE;
import com.prisarel.antibot.DescriptorDecryptor;
import com.prisarel.antibot.ResourceLoader;
import com.prisarel.antibot.BootstrapTextsC;
import com.prisarel.antibot.AccountTexts;
import com.prisarel.antibot.AbstractTrackHandler;
import com.prisarel.antibot.Logger2;
import com.prisarel.antibot.loader.platform.VelocityLoader;
import com.velocitypowered.api.proxy.Player;

import io.netty.channel.Channel;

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

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AntibotVelocity extends VelocityAntiBotBootstrap implements PacketHook {

    public AntibotVelocity(VelocityLoader loader) {
        // Arguments are evaluated before super runs, so seven decryptSite calls link their call
        // sites during construction: one for the superclass and six for ResourceLoader. Any
        // failure aborts construction with the original throwable. setPlugin has to follow super
        // because Java allows no statement before the super call, and the plugin receives this
        // bootstrap.
        super(loader, decryptSite0(seedInt0, seedLong0), new ResourceLoader(decryptSite1(seedInt1, seedLong1), decryptSite2(seedInt2, seedLongHi2 ^ seedLongLo2), decryptSite3(seedInt3, seedLong3), decryptSite4(seedInt4, seedLongHi4 ^ seedLongLo4), decryptSite5(seedInt5, seedLong5), decryptSite6(seedInt6, seedLong6)));
        setPlugin(new AntiBotPlugin(this));
    }

    /**
     * Each call site takes an int index paired with a long key. For sites 2, 4 and 7, the key is
     * the XOR of a Hi and a Lo field, taken at the call. These are non-constant static finals, so
     * they are set in textual order during class initialization, which finishes before the
     * constructor can run.
     */
    private static final int seedInt0 = Integer.reverse(0);
    private static final long seedLong0 = Long.reverse(-1771497124580827302L);
    private static final int seedInt1 = Integer.reverse(Integer.MIN_VALUE);
    private static final long seedLong1 = Long.reverse(-1771497124580827302L);
    /**
     * Shift distances on an int use only their low five bits, and ~n + 1 equals -n. Each x >>> n |
     * x << -n pair is therefore a 32-bit rotation, and & ~0 leaves the result unchanged.
     */
    private static final int seedInt2 = (134217728 >>> 186 | 134217728 << ~186 + 1) & ~0;
    private static final long seedLongHi2 = Long.reverse(-3644994569566953638L);
    private static final long seedLongLo2 = Long.reverse(3026418949592973312L);
    private static final int seedInt3 = (805306368 >>> 28 | 805306368 << ~28 + 1) & ~0;
    private static final long seedLong3 = Long.reverse(-1771497124580827302L);
    private static final int seedInt4 = 134217728 >>> 153 | 134217728 << ~153 + 1;
    private static final long seedLongHi4 = Long.reverse(-3644994569566953638L);
    private static final long seedLongLo4 = Long.reverse(3026418949592973312L);
    private static final int seedInt5 = 5242880 >>> 52 | 5242880 << ~52 + 1;
    private static final long seedLong5 = Long.reverse(-1771497124580827302L);
    private static final int seedInt6 = (786432 >>> 145 | 786432 << -145) & ~0;
    private static final long seedLong6 = Long.reverse(-1771497124580827302L);
    private static final int seedInt7 = (7340032 >>> 148 | 7340032 << -148) & ~0;
    private static final long seedLongHi7 = Long.reverse(-3644994569566953638L);
    private static final long seedLongLo7 = Long.reverse(3026418949592973312L);
    private static final int seedInt8 = 268435456 >>> 249 | 268435456 << ~249 + 1;
    private static final long seedLong8 = Long.reverse(-1771497124580827302L);

    /**
     * Fills encryptedStrings2 with the Base64 ciphertexts that a decrypts later. It is called
     * once, from the static initializer, after both arrays exist.
     */
    private static void initEncryptedStrings() {
        long decryptKey = 6556076683278309043L;
        long key = decryptKey ^ 0x9D620EFA6239C1FDL;
        try {
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (key << j * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int steps = 1;
            for (int step = 0; step < steps; step++) {
                switch (step) {
                    case 0:
                        // Case 0 fills slots 0 through 8, one per index that a can be asked for.
                        // Each slot must hold valid Base64 of a ciphertext the cipher accepts, or
                        // a throws the first time that index is requested.
                        encryptedStrings2[0] = StringDecoderC.decipher("", (byte) 55, 0x46);
                        encryptedStrings2[1] = CipherStringDecoderC.unwrap("", (byte) 55, 0x45);
                        encryptedStrings2[2] = ReflectionUtil.restore("", (byte) 55, 0x43);
                        encryptedStrings2[3] = DescriptorDecryptor.unpack("", (byte) 55, 0x44);
                        encryptedStrings2[4] = StringDecoderI2.decode("", (byte) 55, 0x41);
                        encryptedStrings2[5] = StringDecryptorB.reveal("", (byte) 55, 0x42);
                        encryptedStrings2[6] = AccountTexts.unpack("", (byte) 55, 0x44);
                        encryptedStrings2[7] = StringDecoderC2.restore("", (byte) 55, 0x43);
                        encryptedStrings2[8] = StringDecoderI.restore("", (byte) 55, 0x43);
                        break;
                    case 1:
                        encryptedStrings2[0] = StringDecryptorP.decode("", (byte) 55, 0x41);
                        encryptedStrings2[1] = StringTableA.restore("", (byte) 55, 0x43);
                        encryptedStrings2[2] = StringDecryptorP.reveal("", (byte) 55, 0x42);
                        encryptedStrings2[3] = StringDecoder9.unpack("", (byte) 55, 0x44);
                        encryptedStrings2[4] = StringDecoder9.decipher("", (byte) 55, 0x46);
                        encryptedStrings2[5] = CipherStringDecoderE.decipher("", (byte) 55, 0x46);
                        encryptedStrings2[6] = StringDecoderB.restore("", (byte) 55, 0x43);
                        encryptedStrings2[7] = CipherStringDecoderC.unwrap("", (byte) 55, 0x45);
                        encryptedStrings2[8] = StringDecoderI2.unwrap("", (byte) 55, 0x45);
                        break;
                    case 2:
                        encryptedStrings2[0] = StringDecoderE.unwrap("", (byte) 55, 0x45);
                        break;
                    case 4:
                        encryptedStrings2[0] = AccountTexts.reveal("", (byte) 55, 0x42);
                        break;
                }
            }
        } catch (Throwable t) {
            // Rethrows the failure unchanged through rethrow. Because this runs during static
            // initialization, a non-Error throwable surfaces as ExceptionInInitializerError, and
            // later uses of the class then fail with NoClassDefFoundError.
            throw rethrow(t);
        }
    }

    /**
     * Memo of decrypted strings, indexed like encryptedStrings2. A null slot means that index has
     * not been decrypted yet.
     */
    private static String[] decryptedCache3;

    /**
     * Base64 ciphertexts, written only by initEncryptedStrings and read by a at the index passed
     * to a decryptSite method.
     */
    private static String[] encryptedStrings2;

    /**
     * Both sizes are rotations evaluated during class initialization. They are declared above the
     * static block, so they hold their values when it allocates the arrays; declared below it,
     * they would still read zero there. encryptedStrings2 needs at least nine slots, since indices
     * 0 to 8 are written.
     */
    private static final int cacheSize2 = (576 >>> 134 | 576 << -134) & ~0;

    private static final int encryptedSize = 536870913 >>> 125 | 536870913 << -125;

    static {
        // Both arrays must exist before initEncryptedStrings writes into encryptedStrings2.
        decryptedCache3 = new String[cacheSize2];
        encryptedStrings2 = new String[encryptedSize];
        initEncryptedStrings();
    }

    // Decrypts and caches the string at the given index; the call-site bootstrap finds this method by its name.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is the caller's key XORed with two fixed constants. Only the first successful
        // call for an index decrypts; later calls return the cached string whatever key they pass.
        // The same index must therefore always arrive with the same key.
        long keyValue = key ^ 0x54L ^ 0x9D620EFA6239C1FDL;
        if (decryptedCache3[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // Failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException, with its message taken from StringDecoder9.
                throw new RuntimeException(StringDecoder9.decode("", (byte) 108, 0x41));
            }
            // Splits the long into eight bytes, most significant first. Byte 0 is the top byte;
            // for j from 1 to 7, shifting left by 8·j and then unsigned-right by 56 isolates byte
            // j. For example, 0x0102030405060708L gives 01, 02, … 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyValue >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (keyValue << j * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes, and DESKeySpec uses the
            // first eight bytes of keyBytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it, reads the plaintext as UTF-8 and
            // caches it. Any later call with this index skips straight to the return.
            decryptedCache3[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings2[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache3[index];
    }

    /**
     * Each decryptSiteN follows one pattern with its own cell. It reads the cached linkage, or
     * links a call site through bootstrapHandle and keeps it, or its LinkageError, in that cell.
     * It then calls the site's target. Cells are assigned as follows: decryptSite0 uses cell 0,
     * bootstrapHandle cell 1, and decryptSite1 to decryptSite8 cells 2 to 9. That fills all ten
     * slots of CallLinkage.cells.
     */
    private static String decryptSite0(int siteIndex, long siteKey) {
        CallLinkage linkage = CallLinkage.cells.get(0);
        if (linkage == null) {
            try {
                // If two threads link at once, keep stores only the first result, and both threads
                // go on with it.
                linkage = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the call's types to match (int, long)String exactly.
            // CallLinkage.site already checked the target against decryptSiteType, and the String
            // cast with the int and long arguments gives this call that same shape. Any throwable
            // from the target, checked or not, is rethrown as is by pass.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(siteIndex, siteKey);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern, cached in cell 2; its result is ResourceLoader's first argument.
     */
    private static String decryptSite1(int siteIndex, long siteKey) {
        CallLinkage linkage = CallLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(siteIndex, siteKey);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern, cached in cell 3.
     */
    private static String decryptSite2(int siteIndex, long siteKey) {
        CallLinkage linkage = CallLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(siteIndex, siteKey);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern, cached in cell 4.
     */
    private static String decryptSite3(int siteIndex, long siteKey) {
        CallLinkage linkage = CallLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(siteIndex, siteKey);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern, cached in cell 5.
     */
    private static String decryptSite4(int siteIndex, long siteKey) {
        CallLinkage linkage = CallLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(siteIndex, siteKey);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern, cached in cell 6.
     */
    private static String decryptSite5(int siteIndex, long siteKey) {
        CallLinkage linkage = CallLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(siteIndex, siteKey);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern, cached in cell 7.
     */
    private static String decryptSite6(int siteIndex, long siteKey) {
        CallLinkage linkage = CallLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(7, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(siteIndex, siteKey);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern, cached in cell 8; used only by isActive for the name it checks.
     */
    private static String decryptSite7(int siteIndex, long siteKey) {
        CallLinkage linkage = CallLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(8, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(siteIndex, siteKey);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern, cached in cell 9; used only by isActive for the message it logs.
     */
    private static String decryptSite8(int siteIndex, long siteKey) {
        CallLinkage linkage = CallLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(9, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(siteIndex, siteKey);
        } catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    @Override
    public boolean isActive() {
        try {
            // Passes a run-time string and an empty array to ReflectionUtils.hasClass. When that
            // returns false, the method logs a second string, blocks the calling thread for five
            // seconds, and reports the bootstrap inactive.
            if (!ReflectionUtils.hasClass(decryptSite7(seedInt7, seedLongHi7 ^ seedLongLo7), new String[0])) {
                Logger2.log(decryptSite8(seedInt8, seedLong8));
                Thread.sleep(5000L);
                return false;
            }
            return true;
        } catch (Throwable t) {
            // Any throwable, including InterruptedException from the sleep, leaves unchecked
            // through rethrow.
            throw rethrow(t);
        }
    }

    @Override
    @Nullable
    public ConnectionInfo getSession() {
        // Builds a new PluginDataHolder from the current plugin and proxy on each call. The cast
        // relies on setPlugin having received an AntiBotPlugin, as the constructor passes.
        return new PluginDataHolder((AntiBotPlugin) getPlugin(), getProxy());
    }

    @Override
    public int getPriority() {
        // The priority is the port the proxy is bound to, read again on each call.
        return getProxy().getBoundAddress().getPort();
    }

    /**
     * Both expressions rotate zero, which stays zero, so reset passes an empty ChatMessageType2
     * array to each registerListener call.
     */
    private static final int handlerIndexA = (0 >>> 206 | 0 << ~206 + 1) & ~0;
    private static final int handlerIndexB = 0 >>> 31 | 0 << ~31 + 1;

    @Override
    public void reset() {
        // The AntiBotEventListener is registered before the VelocityBootstrap listener, and each
        // call builds new listener instances.
        registerListener(new AntiBotEventListener((AntiBotPlugin) getPlugin()), new ChatMessageType2[handlerIndexA]);
        registerListener(new VelocityBootstrap(this), new ChatMessageType2[handlerIndexB]);
    }

    @Override
    public Channel createChannel(PlayerConnection playerConnection) {
        // The value from isEnabled2 is cast to a Velocity Player. A non-null value of any other
        // type fails with ClassCastException before PlayerChannels is reached.
        return PlayerChannels.getChannel((Player) playerConnection.isEnabled2());
    }

    /**
     * Bootstrap for the decrypt call sites. It looks up a static method of this class, using a
     * name built from UTF-8 bytes and a descriptor from ErrorMessageDecoder. asType then adapts it
     * to the type requested at the site, and the result is wrapped in a MutableCallSite.
     */
    private static Object bootstrap2(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AntibotVelocity.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorMessageDecoder.unwrap("", (byte) 69, 0x45), AntibotVelocity.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            // Lookup or conversion failures are wrapped in a RuntimeException whose message joins
            // decoded text with the requested name and type. The original exception is kept as the
            // cause.
            throw new RuntimeException(BootstrapTextsC.decipher("", (byte) 69, 0x46) + name + StringCipher.reveal("", (byte) 69, 0x42) + type.toString(), exception);
        }
    }

    @Override
    public AbstractTrackHandler getProtocol() {
        // Returns a fresh NbtJsonCodec on each call, so callers never share an instance.
        return new NbtJsonCodec();
    }

    /**
     * At a throw rethrow(t) call, T is inferred as RuntimeException, so the unchecked cast lets
     * any Throwable, checked or not, leave without a throws clause. The RuntimeException return
     * type only lets callers write throw so the compiler sees the branch end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, shared across threads
     * through cells. Once a slot is set it never changes, so a failure is remembered and each
     * later access fails the same way.
     */
    private static final class CallLinkage {
        /**
         * Slot 1 holds the bootstrap MethodHandle; the other nine hold call sites for decryptSite0
         * to decryptSite8.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(10);

        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet succeeds only on an empty slot, so the first writer wins. Reading the
            // slot back returns that winner, even to a thread whose own linkage was discarded.
            cells.compareAndSet(index, null, new CallLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
            throw error;
        }
            return value;
        }

        /**
         * Runs the bootstrap with lookup, name and type, then enforces the call-site contract: the
         * result must be a CallSite whose target type equals arguments[2]. Errors pass through
         * unchanged; any other throwable becomes a BootstrapMethodError that keeps it as the
         * cause.
         */
        static Object site(MethodHandle bootstrapMethod, Object ... arguments) {
            try {
            Object site = bootstrapMethod.invokeWithArguments(arguments);
            if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
            }

            CallSite callSite = (CallSite) site;
            if (!callSite.getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
            }
            return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrapMethod, Object ... arguments) {
            try {
            if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrapMethod.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as is.
         * Otherwise the default is IncompatibleClassChangeError, replaced by IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError according to the exception type. For example, a
         * NoSuchMethodException with no cause yields a NoSuchMethodError whose cause is that
         * exception.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, for use from the decryptSite methods' catch
         * blocks.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Looks up, once, a static method of this class with the bootstrapType signature, and caches
     * it or its LinkageError in cell 1. A ReflectiveOperationException from findStatic is first
     * mapped through failure.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage linkage = CallLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(1, MethodHandles.lookup().findStatic(AntibotVelocity.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                linkage = CallLinkage.keep(1, null, CallLinkage.failure(exception));
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * The (Lookup, String, MethodType)Object shape that bootstrapHandle searches for; bootstrap2
     * has exactly this parameter list and return type.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long)String type that every decrypt call site must have. It is passed to the
     * bootstrap as the requested type, site checks the target against it, and it matches the
     * parameters and result of a.
     */
    private static MethodType decryptSiteType() {
        Class<?>[] parameters = new Class<?>[] {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }
}
