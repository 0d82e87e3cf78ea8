/*
 * Gets the Netty Channel behind a Velocity Player by calling a connection getter and reading a
 * channel field, both held in CallSiteBootstrap. When that fails, the error message comes from
 * linkedSite, which links a call site once through a bootstrap handle that linkedHandle finds,
 * then calls the site's (int, long) to String target. decryptEntry turns an indexed Base64 entry
 * into text with a key built from a long and caches it. CallSiteLinkage keeps each resolved handle
 * or call site, or the linkage error raised while resolving it, so every later call reuses that
 * outcome.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.bootstrap.CallSiteBootstrap;
import com.velocitypowered.api.proxy.Player;

import io.netty.channel.Channel;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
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

public class ReflectionBridge {

    private static long keySeed;
    private static long keyMask;
    private static int entryCount;
    private static int entryIndex;
    private static long saltValue;
    private static int shiftBits;
    private static int blockLength;
    private static long mixValue;
    private static long xorMask;
    private static long rotateMask;
    private static long cipherSeed;
    private static int paddingLength;
    private static int roundCount;
    private static int tableOffset;
    private static int tableLength;
    private static int stringIndex;
    private static Field targetField;
    private static int bufferSize;
    private static int hashSeed;
    private static int mixRounds;
    private static int keyOffset;
    private static int lookupIndex;
    private static int chunkSize;
    private static int bitMask;
    private static long decodeKey;
    private static int retryCount;
    private static String[] encodedStrings;
    private static long fallbackKey;

    /**
     * Bootstrap with the (Lookup, String, MethodType) shape: it finds a static method in
     * CallSiteBootstrap whose descriptor comes from DescriptorStringDecoder and wraps it in a
     * MutableCallSite. Any failure becomes a RuntimeException whose message ends with the
     * requested name and type, with the original exception as its cause.
     */
    private static Object bootstrapSite(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            // asType adapts the found handle to the requested methodType, so the site's type
            // equals what the caller asked for; an incompatible type throws here and is wrapped
            // below.
            return new MutableCallSite(lookup.findStatic(CallSiteBootstrap.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorStringDecoder.decode("", (byte) 7, 66), CallSiteBootstrap.class.getClassLoader())).asType(methodType));
        }
        catch (Exception exception) {
            throw new RuntimeException(DecoderZeta.decode("", (byte)7, 67) + string + StringDecoderDelta.decode("", (byte) 7, 65) + methodType.toString(), exception);
        }
    }

    // Decrypts the string at the given index once and caches the result
    private static String decryptEntry(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Only the first call for an index uses this key; later calls return the cached text
        // whatever l is.
        long l2 = l ^ 0x33L ^ 0x9427D16C7CCDF933L;
        if (CallSiteBootstrap.decryptedStrings[n] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                // Failure to get either engine is reported without the underlying exception
                // attached.
                throw new RuntimeException(StringDecoder12.decode("", (byte)102, 65));
            }
            // Packs the key big-endian: shifting left by n2 times 8 and then right by 56 isolates
            // byte n2 from the top, so 0x0102030405060708 packs to bytes 01 through 08.
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(l2 >>> 56);
            int n2 = 1;
            while (n2 < 8) {
                byArray[n2] = (byte)(l2 << n2 * 8 >>> 56);
                ++n2;
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the eight packed bytes form the DES key spec.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the result as UTF-8, storing
            // it in slot n so this work runs once per index.
            CallSiteBootstrap.decryptedStrings[n] = new String(cipher.doFinal(Base64.getDecoder().decode(CallSiteBootstrap.encryptedStrings[n])), StandardCharsets.UTF_8);
        }
        return CallSiteBootstrap.decryptedStrings[n];
    }

    public static Channel getChannel(Player player) {
        try {
            // The getter is called with an array of CallSiteBootstrap.argumentCount null
            // arguments, and the channel field is then read from the returned object.
            Object object = CallSiteBootstrap.connectionGetter.invoke(player, new Object[CallSiteBootstrap.argumentCount]);
            // A field value that is not a Channel throws ClassCastException, which this method
            // does not catch.
            return (Channel)CallSiteBootstrap.channelField.get(object);
        }
        catch (ReflectiveOperationException reflectiveOperationException) {
            // Reflection failures are rethrown unchecked, with message text built by linkedSite
            // from the stored index and key.
            throw new RuntimeException(linkedSite(CallSiteBootstrap.errorIndex, CallSiteBootstrap.errorKey), reflectiveOperationException);
        }
    }

    private static String linkedSite(int n, long l) {
        // Slot 0 holds the linked call site; linking runs only while the slot is empty.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(ReflectionBridge.linkedHandle(), MethodHandles.lookup(), "", ReflectionBridge.siteType()), null);
            }
            catch (LinkageError linkageError) {
                // A LinkageError, including the BootstrapMethodError that site raises, is cached,
                // so each later call rethrows the same error instead of linking again.
                callSiteLinkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs a target of exactly (int, long) to String, which site has already
            // checked against siteType.
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            // pass rethrows any throwable from the target unchanged, even a checked one.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle linkedHandle() {
        // Slot 1 caches the bootstrap handle that linkedSite passes to site.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(CallSiteBootstrap.class, "", ReflectionBridge.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                // A reflective failure is turned into a matching LinkageError so it can be cached
                // and rethrown as an error.
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        // get throws the cached error if lookup failed, so a failed lookup fails the same way on
        // every call.
        return (MethodHandle)callSiteLinkage.get();
    }

    private static MethodType bootstrapType() {
        // Parameter list for a bootstrap method: a lookup, a name and the requested type,
        // returning Object.
        Class[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classArray);
    }

    private static MethodType siteType() {
        // Matches the (int, long) arguments and String result that linkedSite passes to
        // invokeExact.
        Class[] classArray = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, classArray);
    }

    // Lazily resolved call site or handle, remembering a linkage failure if one occurred
    private static final class CallSiteLinkage {
        /**
         * Two slots: index 0 for the call site and index 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteLinkage keep(int n, Object object, LinkageError linkageError) {
            // compareAndSet stores only into an empty slot, so when threads race the first result
            // wins and every caller gets back the stored entry.
            cells.compareAndSet(n, null, new CallSiteLinkage(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls a bootstrap handle and checks the result before handing it back.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // objectArray[2] is the requested MethodType, so a site whose target has any other
                // type is rejected.
                if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                // Non-Error failures, including the ClassCastException and
                // WrongMethodTypeException thrown above, become BootstrapMethodError, which
                // linkedSite caches.
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                // The handle must take at least two parameters with a Lookup first, or linking
                // fails at once.
                if (methodHandle.type().parameterCount() < 2) throw new BootstrapMethodError();
                if (methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                // identity of the class in objectArray[2] casts the bootstrap result to that
                // class, so a result of the wrong type fails as BootstrapMethodError.
                return MethodHandles.identity((Class)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A LinkageError cause is returned as is; otherwise IllegalAccessException,
            // NoSuchMethodException and NoSuchFieldException map to the matching error, and
            // anything else becomes IncompatibleClassChangeError.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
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
            // The cause is the exception's own cause when present, else the exception itself; a
            // NoSuchMethodException with no cause yields a NoSuchMethodError caused by that
            // exception.
            incompatibleClassChangeError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return incompatibleClassChangeError;
        }

        // Rethrows any throwable without declaring it
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The cast to the type variable is erased, so the throwable is thrown as is; callers
            // write throw pass(t) so the compiler sees that control ends there.
            throw (T) throwable;
        }
    }
}
