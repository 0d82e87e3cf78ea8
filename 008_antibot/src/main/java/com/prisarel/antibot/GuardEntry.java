/*
 * Immutable record of six values (name, pattern, alias, a nullable label, an enabled flag and a
 * list of ReplacedText entries), exposed through the PathProvider getters and compared field by
 * field in equals and hashCode. The constructor rewrites name and pattern with String.replace. It
 * takes each target and replacement string from a table of encrypted strings that is filled
 * lazily. Each lookup goes through a decryptSite method, which links a MutableCallSite once via
 * bootstrap and then calls a(int, long) to decrypt and cache the indexed string. The static
 * initializer must run first, because it sizes both string tables and fills the encrypted one
 * through loadStrings.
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
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class GuardEntry implements PathProvider {

    /**
     * Assigned in loadStrings and XORed there with a fixed constant to form the key bytes.
     */
    private static long cipherKey;

    /**
     * Index and key arguments for the four decryptSite calls in the constructor. Each key argument
     * is a key field XORed with its mask field; for the pattern target, the mask is applied to the
     * index instead.
     */
    static int nameTargetIndex;
    static long nameTargetKey;
    static long nameTargetMask;
    static int nameReplacementIndex;
    static long nameReplacementKey;
    static long nameReplacementMask;
    static int patternTargetIndex;
    static int patternTargetMask;
    static long patternTargetKey;
    static int patternReplacementIndex;
    static long patternReplacementKey;
    static long patternReplacementMask;
    /**
     * Values that equals turns into booleans. The initializer sets sameInstanceResult and
     * equalResult to 1 and the other two to 0, so equals acts as the usual field comparison.
     */
    static int sameInstanceResult;
    static int otherClassResult;
    static int equalResult;
    static int unequalResult;
    static int hashFieldCount;
    static int hashNameSlot;
    static int hashPatternSlot;
    static int hashAliasSlot;
    static int hashLabelSlot;
    static int hashEnabledSlot;
    static int hashEntriesSlot;
    /**
     * Lengths of the two string tables; both come out as 4, one slot for each index 0 to 3 used by
     * the constructor.
     */
    static int decryptedCount;
    static int encryptedCount;
    /**
     * Right rotation of 1024 by 10: 1024 >>> 10 is 1, and 1024 << 22 overflows to 0, so the result
     * is 1 and the shorter constructor defaults enabled to true.
     */
    static int defaultEnabled = 1024 >>> 10 | 1024 << -10;

    /**
     * decryptedStrings caches plaintext by index and is filled lazily by a; encryptedStrings holds
     * the Base64 ciphertext stored by loadStrings.
     */
    static String[] decryptedStrings;
    static String[] encryptedStrings;

    static {
        // The four indices trace to 0, 1, 2 and 3. Integer.reverse(MIN_VALUE) is 1, 262144 (2^18)
        // rotated right by 81 & 31 = 17 is 2, and reverse(0xC0000000) is 3.
        nameTargetIndex = Integer.reverse(0);
        nameTargetKey = Long.reverse(6413394156388348274L);
        nameTargetMask = Long.reverse(3314649325744685056L);
        nameReplacementIndex = Integer.reverse(Integer.MIN_VALUE);
        nameReplacementKey = Long.reverse(6413394156388348274L);
        nameReplacementMask = Long.reverse(3314649325744685056L);
        patternTargetIndex = (262144 >>> 81 | 262144 << ~81 + 1) & ~0;
        // reverse(-1) is -1, so masking the pattern target index with it leaves 2 unchanged.
        patternTargetMask = Integer.reverse(-1);
        patternTargetKey = Long.reverse(8575121977526186354L);
        patternReplacementIndex = Integer.reverse(-1073741824);
        patternReplacementKey = Long.reverse(6413394156388348274L);
        patternReplacementMask = Long.reverse(3314649325744685056L);
        // 131072 is 2^17 and 145 & 31 is 17, so the rotation yields 1; likewise 32 rotated by 229
        // & 31 = 5 yields 1 for equalResult.
        sameInstanceResult = (131072 >>> 145 | 131072 << -145) & ~0;
        otherClassResult = Integer.reverse(0);
        equalResult = (32 >>> 229 | 32 << ~229 + 1) & ~0;
        unequalResult = (0 >>> 146 | 0 << -146) & ~0;
        hashFieldCount = (201326592 >>> 57 | 201326592 << -57) & ~0;
        hashNameSlot = (0 >>> 104 | 0 << ~104 + 1) & ~0;
        hashPatternSlot = Integer.reverse(Integer.MIN_VALUE);
        hashAliasSlot = Integer.reverse(1073741824);
        hashLabelSlot = 24576 >>> 109 | 24576 << ~109 + 1;
        hashEnabledSlot = Integer.reverse(536870912);
        hashEntriesSlot = Integer.reverse(-1610612736);
        // 65536 (2^16) rotated right by 238 & 31 = 14 gives 4, and reverse(2^29) gives 2^2 = 4.
        decryptedCount = (65536 >>> 238 | 65536 << ~238 + 1) & ~0;
        encryptedCount = Integer.reverse(536870912);
        // Both arrays must exist before loadStrings writes into encryptedStrings, so this order is
        // required.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        loadStrings();
    }

    /**
     * Decrypts the string at the given index on first use and caches it.
     */
    private static String a(int paramInt, long paramLong) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        
        // The working key is the argument XORed with two fixed constants, so each index decrypts
        // correctly only with the long value its call site passes.
        long l1 = paramLong ^ 0x74L ^ 0x344a3fb220b1fdefL;
        
        // Decryption runs only on the first request for an index, and later calls return the
        // cached plaintext. Check and write are unsynchronized, so concurrent first calls may each
        // decrypt and store equal results.
        if (decryptedStrings[paramInt] == null) {
        
        Cipher localCipher;
        SecretKeyFactory localSecretKeyFactory;
        try {
          localCipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
          localSecretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        } catch (Exception localException) {
          // Failure to obtain either the cipher or the key factory is reported as an unchecked
          // RuntimeException.
          throw new RuntimeException(StringDecoderF.decode("", (byte)112, 65));
        }
        // Splits the working key into 8 big-endian bytes. For i = 1, shifting left by 8 drops the
        // top byte, and >>> 56 leaves the second byte in the low 8 bits.
        byte[] arrayOfByte = new byte[8];
        arrayOfByte[0] = ((byte)(int)(l1 >>> 56));
        for (int i = 1; i < 8; i++) {
          arrayOfByte[i] = ((byte)(int)(l1 << i * 8 >>> 56));
        }
        
        // Mode 2 is Cipher.DECRYPT_MODE. The key bytes pass through DESKeySpec and the factory,
        // with an 8-byte zero IV.
        localCipher.init(2, localSecretKeyFactory.generateSecret(new DESKeySpec(arrayOfByte)), new IvParameterSpec(new byte[8]));
        
        // The ciphertext is Base64-decoded, decrypted and read as UTF-8 before being cached under
        // the same index.
        decryptedStrings[paramInt] = new String(localCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[paramInt])), StandardCharsets.UTF_8);}
        return decryptedStrings[paramInt];
    }
    
    /**
     * Throws any Throwable without declaring it, because the cast to T is erased and checked
     * exceptions pass through. The RuntimeException return type lets callers write throw
     * rethrow(x) to satisfy flow analysis.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable paramThrowable) throws T {
        throw (T) paramThrowable;
    }

    /**
     * Sets the cipher key and fills the table of encrypted strings.
     */
    static void loadStrings() {
        try {
            cipherKey = 5660998405605752986L;
            // Uses the same key derivation and cipher setup as a, starting from cipherKey XORed
            // with the shared constant.
            long key = cipherKey ^ 0x344a3fb220b1fdefL;
            Cipher localCipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory localSecretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] arrayOfByte = new byte[8];
            arrayOfByte[0] = ((byte)(int)(key >>> 56));
            for (int i = 1; i < 8; i++) {
                arrayOfByte[i] = ((byte)(int)(key << i * 8 >>> 56));
            }
            localCipher.init(2, localSecretKeyFactory.generateSecret(new DESKeySpec(arrayOfByte)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        // Each entry comes from a separate decode helper and is stored in the slot
                        // that a later reads by index.
                        encryptedStrings[0] = StringVault.decode("", (byte)78, 67);
                        encryptedStrings[1] = StringStore.decode("", (byte)78, 67);
                        encryptedStrings[2] = StringTable.decode("", (byte)78, 65);
                        encryptedStrings[3] = StringBank.decode("", (byte)78, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = StringCache.decode("", (byte)78, 68);
                        encryptedStrings[1] = StringRegistry.decode("", (byte)78, 67);
                        encryptedStrings[2] = StringArchive.decode("", (byte)78, 67);
                        encryptedStrings[3] = StringSource.decode("", (byte)78, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = StringSupply.decode("", (byte)78, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = StringStock.decode("", (byte)78, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable localThrowable) {
            // Any failure leaves the static initializer unchanged; an unchecked exception here
            // surfaces as ExceptionInInitializerError for the class.
            throw rethrow(localThrowable);
        }
    }

    /**
     * Bootstrap for the string lookup call sites; links them to {@code a(int, long)}.
     */
    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds the static decryptor by name and descriptor with this class's loader. It then
            // adapts the handle with asType to the requested call-site type and wraps it in a
            // MutableCallSite.
            return new MutableCallSite(lookup.findStatic(GuardEntry.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorSource.decode("", (byte)92, 65),
                            GuardEntry.class.getClassLoader())).asType(type));
        } catch (Exception localException) {
            // Lookup failures are wrapped with the requested name and type in the message, and the
            // original exception is kept as the cause.
            throw new RuntimeException(BootstrapMessages.decode("", (byte)92, 65) + name
                    + TypeMessages.decode("", (byte)92, 70) + type.toString(), localException);
        }
    }
    
    @Override
    public String getExtension() {
        // Backed by the alias field, stored unchanged from the third constructor argument.
        return this.alias;
    }
    
    @Override
    public boolean isCached() {
        // Reports the enabled flag, which is true by default when the shorter constructor is used.
        return this.enabled;
    }
    
    @Override
    @Nullable
    public String getName() {
        // May return null, since label is the only nullable field.
        return this.label;
    }
    
    @Override
    public String getBase() {
        // Returns pattern after the constructor's replacement step, not the raw second argument.
        return this.pattern;
    }
    
    @Override
    public String getSuffix() {
        // Returns name after the constructor's replacement step, not the raw first argument.
        return this.name;
    }

    @Override
    public List<ReplacedText> getEntries() {
        // The list is the fixed-size Arrays.asList view built in the constructor, so callers
        // cannot add or remove entries.
        return this.entries;
    }
    
    @Override
    public boolean equals(Object paramObject) {
        if (this == paramObject) {
            return (sameInstanceResult) != 0;
        }
        // Uses an exact class match rather than instanceof, so a subclass instance never equals a
        // GuardEntry.
        if ((paramObject == null) || (getClass() != paramObject.getClass())) {
            return (otherClassResult) != 0;
        }
        GuardEntry localGuardEntry = (GuardEntry)paramObject;
        // label uses Objects.equals because it may be null, while the other reference fields are
        // compared directly. The result takes the low bit of equalResult or unequalResult, giving
        // true or false.
        return (this.enabled == localGuardEntry.enabled) && (this.name.equals(localGuardEntry.name)) && (this.pattern.equals(localGuardEntry.pattern)) && (this.alias.equals(localGuardEntry.alias)) && (Objects.equals(this.label, localGuardEntry.label)) && (this.entries.equals(localGuardEntry.entries)) ? (equalResult & 1) != 0 : (unequalResult & 1) != 0;
    }
    
    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal objects get equal hash codes.
        return Objects.hash(new Object[] { this.name, this.pattern, this.alias, this.label, Boolean.valueOf(this.enabled), this.entries });
    }

    /**
     * Set once in the constructor; name and pattern hold the rewritten forms.
     */
    final String name;
    final String pattern;
    final String alias;
    @Nullable
    final String label;
    final boolean enabled;
    final List<ReplacedText> entries;
    
    public GuardEntry(String paramString1, String paramString2, String paramString3, @Nullable String paramString4, boolean paramBoolean, ReplacedText... paramVarArgs)
    {
        // Replaces every occurrence of decrypted string 0 with decrypted string 1. String.replace
        // throws NullPointerException when paramString1 is null.
        this.name = paramString1.replace(decryptSite0(nameTargetIndex, nameTargetKey ^ nameTargetMask),
                decryptSite1(nameReplacementIndex, nameReplacementKey ^ nameReplacementMask));
        // Applies the same rewrite to the pattern, using strings 2 and 3.
        this.pattern = paramString2.replace(decryptSite2(patternTargetIndex & patternTargetMask, patternTargetKey),
                decryptSite3(patternReplacementIndex, patternReplacementKey ^ patternReplacementMask));
        this.alias = paramString3;
        this.label = paramString4;
        this.enabled = paramBoolean;
        // Arrays.asList wraps the varargs array without copying, so a caller who passes an
        // explicit array and later mutates it changes entries.
        this.entries = Arrays.asList(paramVarArgs);
    }
    
    public GuardEntry(String paramString1, String paramString2, String paramString3, @Nullable String paramString4, ReplacedText... paramVarArgs)
    {
        this(paramString1, paramString2, paramString3, paramString4, defaultEnabled != 0, paramVarArgs);
    }

    /**
     * Links call site cell 0 on first use and then invokes it. Cells 2, 3 and 4 serve decryptSite1
     * to decryptSite3, and cell 1 holds the bootstrap handle.
     */
    private static String decryptSite0(int i, long c) {
        CallSiteLinker localCallSiteLinker = CallSiteLinker.cells.get(0);
        // A linkage failure is stored in the cell, so every later call rethrows the same error
        // instead of retrying.
        if (localCallSiteLinker == null) {
          try {
            localCallSiteLinker = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
          } catch (LinkageError localLinkageError) {
            localCallSiteLinker = CallSiteLinker.keep(0, null, localLinkageError);
          }
        }
        try
        {
          // invokeExact needs exactly the (int, long)String type; site() has already checked that
          // the target matches decryptType.
          return (String)((CallSite)localCallSiteLinker.get()).getTarget().invokeExact(i, c);
        } catch (Throwable localThrowable) {
          // Rethrows whatever the target throws, checked exceptions included, without wrapping.
          throw CallSiteLinker.pass(localThrowable);
        }
      }

    /**
     * Cached in cell 1 and shared by all four decryptSite methods, so the reflective lookup runs
     * once.
     */
    private static MethodHandle bootstrapHandle() {
    
        CallSiteLinker localCallSiteLinker = CallSiteLinker.cells.get(1);
    
        if (localCallSiteLinker == null) {
            try {
                localCallSiteLinker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic( GuardEntry.class, "", bootstrapType() ), null);
            } catch (ReflectiveOperationException ex) {
                // Reflective failures become the matching LinkageError via failure, so get() can
                // rethrow them later.
                localCallSiteLinker = CallSiteLinker.keep(1, null, CallSiteLinker.failure( ex ));
            } catch (LinkageError err) {
                localCallSiteLinker = CallSiteLinker.keep(1, null, err);
            }
        }
    
        return (MethodHandle)localCallSiteLinker.get();
    }

    private static MethodType bootstrapType() {
        // Must match bootstrap's (Lookup, String, MethodType)Object signature, or findStatic
        // fails.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }
    
    private static MethodType decryptType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }
    
    /**
     * Same scheme as decryptSite0, using cell 2.
     */
    private static String decryptSite1(int i, long c) {
        CallSiteLinker localCallSiteLinker = CallSiteLinker.cells.get(2);
        if (localCallSiteLinker == null) {
          try {
            localCallSiteLinker = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
          } catch (LinkageError localLinkageError) {
            localCallSiteLinker = CallSiteLinker.keep(2, null, localLinkageError);
          }
        }
        try
        {
          return (String)((CallSite)localCallSiteLinker.get()).getTarget().invokeExact(i, c);
        } catch (Throwable localThrowable) {
          throw CallSiteLinker.pass(localThrowable);
        }
      }

    /**
     * Same scheme as decryptSite0, using cell 3.
     */
    private static String decryptSite2(int i, long c) {
        CallSiteLinker localCallSiteLinker = CallSiteLinker.cells.get(3);
        if (localCallSiteLinker == null) {
          try {
            localCallSiteLinker = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
          } catch (LinkageError localLinkageError) {
            localCallSiteLinker = CallSiteLinker.keep(3, null, localLinkageError);
          }
        }
        try
        {
          return (String)((CallSite)localCallSiteLinker.get()).getTarget().invokeExact(i, c);
        } catch (Throwable localThrowable) {
          throw CallSiteLinker.pass(localThrowable);
        }
      }

    /**
     * Same scheme as decryptSite0, using cell 4.
     */
    private static String decryptSite3(int i, long c) {
        CallSiteLinker localCallSiteLinker = CallSiteLinker.cells.get(4);
        if (localCallSiteLinker == null) {
          try {
            localCallSiteLinker = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
          } catch (LinkageError localLinkageError) {
            localCallSiteLinker = CallSiteLinker.keep(4, null, localLinkageError);
          }
        }
        try
        {
          return (String)((CallSite)localCallSiteLinker.get()).getTarget().invokeExact(i, c);
        } catch (Throwable localThrowable) {
          throw CallSiteLinker.pass(localThrowable);
        }
      }

    /**
     * Holds either a linked value or the LinkageError raised while linking it, so each cell is set
     * once and then replays the same outcome.
     */
    private static final class CallSiteLinker
    {
        /**
         * Five cells: 0, 2, 3 and 4 for the call sites, and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;
        
        CallSiteLinker(Object value, LinkageError error)
        {
          this.value = value;
          this.error = error;
        }
        
        static CallSiteLinker keep(int i, Object value, LinkageError error) {
          // compareAndSet keeps the first stored result. A thread that loses the race gets the
          // winner's object from cells.get, so all callers see one outcome.
          cells.compareAndSet(i, null, new CallSiteLinker(value, error));
          return cells.get(i);
        }
        
        Object get()
        {
          // A stored error is thrown on every read.
          if (this.error != null) {
            throw this.error;
          }
          return this.value;
        }
        
        static Object site(MethodHandle bootstrap, Object... args)
        {
          try {
            // args are the lookup, name and type passed by the decryptSite methods, so args[2] is
            // the expected MethodType.
            Object obj = bootstrap.invokeWithArguments(args);
            if (!(obj instanceof CallSite)) {
              throw new ClassCastException();
            }
            // Rejects a site whose target type differs from the requested one, which would
            // otherwise fail later at invokeExact.
            if (!((CallSite)obj).getTarget().type().equals(args[2])) {
              throw new WrongMethodTypeException();
            }
            return obj;
          } catch (Error error) {
            throw error;
          } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
          }
        }
        
        static Object constant(MethodHandle bootstrap, Object... args) {
          try {
            // Requires a bootstrap whose first parameter is Lookup, with at least two parameters.
            // Its result is passed through an identity handle for the class in args[2], which
            // casts it to that type.
            if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
              throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
          } catch (Error error) {
            throw error;
          } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
          }
        }
        
        static LinkageError failure(ReflectiveOperationException e) {
          // A LinkageError cause is returned as is. Otherwise the exception type picks the error:
          // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
          // IncompatibleClassChangeError as the default.
          if ((e.getCause() instanceof LinkageError)) {
            return (LinkageError)e.getCause();
          }
          LinkageError error = new IncompatibleClassChangeError(e.getMessage());
          if (e instanceof IllegalAccessException) {
            error = new IllegalAccessError(e.getMessage());
          }
          if (e instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(e.getMessage());
          }
          if (e instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(e.getMessage());
          }
          // Chains the underlying cause when there is one, and otherwise the exception itself.
          error.initCause(e.getCause() == null ? e : e.getCause());
          return error;
        }
        
        /**
         * Same unchecked rethrow as the outer class's rethrow, used by the decryptSite methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable)
          throws T
        {
          throw (T) throwable;
        }
      }

}
