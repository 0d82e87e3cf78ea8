/*
 * Log4j filter that asks each filter from ConsoleLogger.getFilters() whether a log message
 * matches, and denies the event if any of them does. Every filter overload reduces its input to a
 * logger name, message text and argument array and hands them to filterText. The error text logged
 * when a filter throws is kept DES-encrypted: the static initializer sizes the string caches and
 * fills the encrypted table, and linkedDecrypt reaches the decryption method a through a
 * MutableCallSite built on first use. CallSiteLinker keeps that call site and the bootstrap handle
 * in a two-slot atomic array, so only the first linked result or failure is kept per slot.
 */
package com.prisarel.antibot;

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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.core.Filter.Result;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.filter.AbstractFilter;
import org.apache.logging.log4j.message.Message;

public final class MessageFilter extends AbstractFilter {

    /**
     * Set in the static block; defaultThreshold and key2 ^ seedD become the index and key
     * arguments for linkedDecrypt.
     */
    private static int defaultThreshold;
    private static long key2;
    private static long seedD;
    private static long key0;
    private static int encryptedCount;
    private static int decryptedCount;
    private static int argCount;
    /**
     * Read when a filter throws: a nonzero abortOnError disables this instance, and a nonzero
     * denyOnError makes the failure count as a match.
     */
    private static int abortOnError;
    private static int denyOnError;
    /**
     * encryptedStrings holds Base64 ciphertext; decryptedStrings caches the plaintext at the same
     * index and stays null until first decrypted.
     */
    private static String[] encryptedStrings;
    private static String[] decryptedStrings;
    private static final Object[] emptyArgs;
    /**
     * Set once a filter throws while abortOnError is nonzero; from then on filterText returns
     * NEUTRAL without consulting any filter.
     */
    private boolean disabled;

    static {
        defaultThreshold = Integer.reverse(0x0);
        key2 = Long.reverse(-157167234704420435L);
        seedD = Long.reverse(-3170534137668829184L);
        // An expression x >>> k | x << -k is a right rotation of x by k mod 32; here 4 rotated
        // right by 2 gives 1, so abortOnError is 1.
        abortOnError = 4 >>> 98 | 4 << ~98 + 1;
        denyOnError = Integer.reverse(0x0);
        // Same rotation: 16 by 4 here and 64 by 6 below both give 1, so each cache array has
        // length 1; Integer.reverse(0x0) is 0.
        decryptedCount = 16 >>> 164 | 16 << ~164 + 1;
        encryptedCount = (64 >>> 166 | 64 << ~166 + 1) & ~0;
        argCount = Integer.reverse(0x0);
        // Both arrays must exist before initEncryptedStrings writes into encryptedStrings.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initEncryptedStrings();
        // argCount is 0, so this is a shared zero-length array used wherever no arguments exist.
        emptyArgs = new Object[argCount];
    }
    
    // Bootstrap that binds a call site to the static string decryption method
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        try {
            // findStatic resolves the decryption method with a type parsed from a descriptor, and
            // asType adapts it to the caller's requested type, so the call site's target type
            // equals methodType, which CallSiteLinker.site checks.
            return new MutableCallSite(lookup.findStatic(MessageFilter.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorMessages.decode("", (byte)30, 67), MessageFilter.class.getClassLoader())).asType(methodType));
        }
        catch (Exception ex) {
            // Any lookup or adaptation failure is wrapped, with the requested name and type in the
            // message.
            throw new RuntimeException(StringDecoderC.decodeEntry("", (byte)30, 69) + s + StringDecoderL.decode("", (byte)30, 67) + methodType.toString(), ex);
        }
    }
    
    @Override
    public Result filter(final Logger logger, final Level level, final Marker marker, final String textMessage, final Object... args) {
        return this.filterText(logger.getName(), textMessage, args);
    }
    
    @Override
    public Result filter(final Logger logger, final Level level, final Marker marker, final Message message, final Throwable throwable) {
        // No parameters are available here, so the shared empty array is passed; the throwable
        // takes no part in the decision.
        return this.filterMessage(logger.getName(), message, MessageFilter.emptyArgs);
    }
    
    @Override
    public Result filter(final LogEvent event) {
        if (event == null) {
            return Result.NEUTRAL;
        }
        final Message message = event.getMessage();
        if (message == null) {
            return Result.NEUTRAL;
        }
        return this.filterMessage(event.getLoggerName(), message, message.getParameters());
    }
    
    @Override
    public Result filter(final Logger logger, final Level level, final Marker marker, final Object message, final Throwable throwable) {
        if (message == null) {
            return Result.NEUTRAL;
        }
        // A non-null object is filtered by its toString text.
        return this.filterText(logger.getName(), message.toString(), MessageFilter.emptyArgs);
    }
    
    // Decrypts and caches the string at the given index
    private static String a(final int n, final long n2) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key comes only from n2 XOR two constants; the index n is not mixed into it.
        final long n3 = n2 ^ 0x2BL ^ 0x8ACBB25D065B641EL;
        // Decryption runs only on a cache miss; later calls return the stored string.
        if (MessageFilter.decryptedStrings[n] == null) {
            Cipher instance;
            SecretKeyFactory instance2;
            try {
                instance = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                instance2 = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            }
            catch (Exception ex) {
                throw new RuntimeException(MessageTextT.decodeEntry("", (byte)48, 69));
            }
            final byte[] array = new byte[8];
            // Key bytes are n3 in big-endian order: shifting left by 8i then right by 56 keeps
            // byte i from the top, so array[0] is the highest byte and array[7] the lowest.
            array[0] = (byte)(n3 >>> 56);
            for (int i = 1; i < 8; ++i) {
                array[i] = (byte)(n3 << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            instance.init(2, instance2.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            // Ciphertext is Base64-decoded, decrypted, then read as UTF-8 and cached.
            MessageFilter.decryptedStrings[n] = new String(instance.doFinal(Base64.getDecoder().decode(MessageFilter.encryptedStrings[n])), StandardCharsets.UTF_8);
        }
        return MessageFilter.decryptedStrings[n];
    }
    
    /**
     * Each call adds another instance to the root logger, so calling twice filters every event
     * twice.
     */
    public static void install() {
        ((Logger)LogManager.getRootLogger()).addFilter(new MessageFilter());
    }
    
    private static void initEncryptedStrings() {
        try {
            MessageFilter.key0 = -5365132228881445953L;
            final long n = MessageFilter.key0 ^ 0x8ACBB25D065B641EL;
            Cipher instance = null;
            SecretKeyFactory instance2 = null;
            instance = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            instance2 = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            final byte[] array = new byte[8];
            array[0] = (byte)(n >>> 56);
            for (int i = 1; i < 8; ++i) {
                array[i] = (byte)(n << i * 8 >>> 56);
            }
            instance.init(2, instance2.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            // With n2 set to 1 the loop body runs once, for j equal to 0.
            int n2 = 1;
            int j = 0;
            while (j < n2) {
                switch (j) {
                    case 0: {
                        MessageFilter.encryptedStrings[0] = StringDecoderD2.decodeEntry("", (byte)38, 69);
                        break;
                    }
                    case 1: {
                        MessageFilter.encryptedStrings[0] = StringDecoderC.decodeBlock("", (byte)38, 66);
                        break;
                    }
                    case 2: {
                        MessageFilter.encryptedStrings[0] = ChannelDecoder.decode("", (byte)38, 67);
                        break;
                    }
                    case 4: {
                        MessageFilter.encryptedStrings[0] = CipherDecoder.decodeData("", (byte)38, 68);
                        break;
                    }
                }
                ++j;
            }
        }
        catch (Throwable t) {
            // rethrow throws the original Throwable unchanged, checked ones included, without
            // wrapping.
            throw rethrow(t);
        }
    }
    
    private Result filterText(final String s, final String s2, final Object[] array) {
        // A null text or a disabled instance is never denied.
        if (s2 == null || this.disabled) {
            return Result.NEUTRAL;
        }
        // anyMatch stops at the first filter returning true, so later filters are skipped once one
        // matches; any match gives DENY, otherwise NEUTRAL.
        return ConsoleLogger.getFilters().stream().anyMatch(filter -> {
            try {
                // A null argument array is replaced by the shared empty one, so filters never
                // receive null.
                return filter.filter(s, s2, (array == null) ? MessageFilter.emptyArgs : array);
            }
            catch (Throwable t) {
                // A throwing filter is logged with the string decrypted at index defaultThreshold
                // using key key2 ^ seedD.
                ConsoleLogger.logError(linkedDecrypt(MessageFilter.defaultThreshold, MessageFilter.key2 ^ MessageFilter.seedD), t);
                // With abortOnError at 1 and denyOnError at 0, a throwing filter disables this
                // instance and counts as not matching.
                this.disabled = (MessageFilter.abortOnError != 0);
                return MessageFilter.denyOnError != 0;
            }
        }) ? Result.DENY : Result.NEUTRAL;
    }
    
    private Result filterMessage(final String s, final Message message, final Object[] array) {
        // Formats the message before filtering; null yields NEUTRAL.
        return (message != null) ? this.filterText(s, message.getFormattedMessage(), array) : Result.NEUTRAL;
    }
    
    // Calls the decryption method through a lazily linked call site
    private static String linkedDecrypt(final int n, final long n2) {
        // Slot 0 holds the linked call site or the LinkageError raised while linking it.
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(0);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(0, new Object[] { CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()) }[0], null);
            }
            catch (LinkageError linkageError) {
                // A linking failure is cached, so every later call rethrows the same error instead
                // of retrying.
                callSiteLinker = CallSiteLinker.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long) String, which site
            // ensures by comparing it with decryptType.
            return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            // pass rethrows the decryption method's checked exceptions without wrapping them.
            throw CallSiteLinker.pass(t);
        }
    }
    
    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle, looked up with the (Lookup, String, MethodType)
        // Object type.
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(1);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(1, new Object[] { MethodHandles.lookup().findStatic(MessageFilter.class, "", bootstrapType()) }[0], null);
            }
            catch (ReflectiveOperationException ex) {
                // failure turns the reflective exception into a matching LinkageError so it can be
                // cached like one.
                callSiteLinker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(ex));
            }
            catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)callSiteLinker.get();
    }
    
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }
    
    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE });
    }
    
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T)t;
    }
    
    private static final class CallSiteLinker
    {
        /**
         * Index 0 holds the decryption call site, index 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;
        
        CallSiteLinker(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static CallSiteLinker keep(final int index, final Object newValue, final LinkageError newError) {
            // compareAndSet stores only into an empty slot, so when threads race the first entry
            // wins and every caller gets that stored entry back.
            MessageFilter.CallSiteLinker.cells.compareAndSet(index, null, new CallSiteLinker(newValue, newError));
            return MessageFilter.CallSiteLinker.cells.get(index);
        }
        
        Object get() {
            // A cached failure is thrown on every access.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        static Object site(final MethodHandle methodHandle, final Object... args) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(args);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType; a call site whose target type differs is
                // rejected.
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }
        
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                // The handle must take at least two parameters with a Lookup first; array[2] is
                // then used as the Class the result is cast to.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }
        
        static LinkageError failure(final ReflectiveOperationException ex) {
            // A LinkageError cause is returned as is.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            // IllegalAccess, NoSuchMethod and NoSuchField exceptions map to their Error
            // counterparts; any other type becomes IncompatibleClassChangeError, keeping the
            // message.
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            // The cause is the original cause when present, otherwise the exception itself.
            error.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return error;
        }
        
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
    }
}
