/*
 * Formats one fixed instant into eight date strings, and formats the gap between two instants as a
 * duration. The first getter call on an instance runs refresh, which gets eight date patterns
 * through the dynamicSite methods and renders each with SimpleDateFormat, keeping the results in
 * the part fields. The static formatDuration methods walk the DurationUnit values and join their
 * positive amounts with a separator obtained the same way. Each dynamicSite method links a call
 * site once, stores it in a Linkage cell and calls through it into a(int, long). a(int, long)
 * decrypts an entry of the table that the static initializer fills and caches the text for that
 * index.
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
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Instances keep their time and locale fixed from construction, but fill their part fields lazily
 * and without synchronization. Every other member is static.
 */
public class TimeFormatter {
   private static long arg3;
   private String part6;
   /**
    * Static initializers run in textual order, so code1 and arg1 are set before the static block
    * below. refresh passes both to its first site unchanged.
    */
   private static int code1 = Integer.reverse(0);
   private static int separatorCode;
   private static double divisor;
   private static int flag;
   private static int code7;
   private static int code6;
   private static long suffixArg;
   /**
    * The single instant that every part renders, fixed by whichever constructor ran.
    */
   private final long timeMillis;
   private static long separatorArg;
   private static int code4b;
   private static long arg2b;
   private String part4;
   private static long arg8b;
   private static long arg4;
   private static long arg2a;
   private static long modulus;
   private static long decodeKey;
   private static int separatorMask;
   private static int firstUnitIndex;
   private static long smallThreshold;
   private static long arg5a;
   private static long arg6b;
   private static long arg1 = Long.reverse(-4952982937596279537L);
   private static long arg7a;
   private String part5;
   private static long arg5b;
   private static long arg7b;
   private static int suffixCode;
   private static int code4a;
   private String part7;
   private static int suffixMask;
   /**
    * Bounds the codes accepted by a(int, long), because decodedCache is allocated with this
    * length.
    */
   private static int cacheSize;
   /**
    * Bounds the indexes of encodedStrings, which a(int, long) reads with the same code it uses for
    * decodedCache.
    */
   private static int encodedSize;
   private static long arg6a;
   private static int code5;
   private static int code8;
   private static long arg8a;
   private static int code2;
   private String part8;
   private String part2;
   private String part3;
   private String part1;
   /**
    * Passed to every SimpleDateFormat, so month and day names in the parts follow this locale.
    */
   private final Locale locale;
   private static String[] encodedStrings;
   private static String[] decodedCache;
   private static int code3;
   /**
    * Like every getter, it calls refresh first, so the first access through any getter computes
    * all eight parts. Later calls return the stored string.
    */
   public String getPart3() {
      this.refresh();
      return this.part3;
   }

   /**
    * Chains to the two-argument constructor with the JVM default locale, which is read once here.
    */
   public TimeFormatter(long millis) {
      this(millis, Locale.getDefault());
   }

   /**
    * Because formatDuration uses the absolute difference, a millis value in the future gives the
    * time remaining until it. For example, millis = now − 90000 gives an elapsed time of 90000 ms.
    */
   public static String formatSince(long millis) {
      return formatDuration(millis, System.currentTimeMillis());
   }

   public String getPart7() {
      this.refresh();
      return this.part7;
   }

   public String getPart6() {
      this.refresh();
      return this.part6;
   }

   static {
      // Every value must be assigned before loadEncodedStrings runs at the end of this block. If
      // it throws, the class fails to initialize.
      code2 = Integer.reverse(Integer.MIN_VALUE);
      arg2a = Long.reverse(-3800061432989432561L);
      arg2b = Long.reverse(8070450532247928832L);
      code3 = Integer.reverse(1073741824);
      arg3 = Long.reverse(-4952982937596279537L);
      code4a = (3072 >>> 74 | 3072 << -74) & ~0;
      code4b = Integer.reverse(-1);
      arg4 = Long.reverse(-4952982937596279537L);
      code5 = Integer.reverse(536870912);
      arg5a = Long.reverse(-3800061432989432561L);
      arg5b = Long.reverse(8070450532247928832L);
      code6 = Integer.reverse(-1610612736);
      arg6a = Long.reverse(-3800061432989432561L);
      arg6b = Long.reverse(8070450532247928832L);
      code7 = 24576 >>> 140 | 24576 << -140;
      arg7a = Long.reverse(-3800061432989432561L);
      arg7b = Long.reverse(8070450532247928832L);
      code8 = 7340032 >>> 116 | 7340032 << ~116 + 1;
      arg8a = Long.reverse(-3800061432989432561L);
      arg8b = Long.reverse(8070450532247928832L);
      flag = Integer.reverse(0);
      firstUnitIndex = (0 >>> 174 | 0 << -174) & ~0;
      smallThreshold = Long.reverse(456833887201394688L);
      separatorCode = Integer.MIN_VALUE >>> 220 | Integer.MIN_VALUE << ~220 + 1;
      separatorMask = Integer.reverse(-1);
      separatorArg = Long.reverse(-4952982937596279537L);
      modulus = Long.reverse(1711367858400788480L);
      divisor = Double.longBitsToDouble(Long.reverse(192770L));
      suffixCode = 73728 >>> 237 | 73728 << ~237 + 1;
      suffixMask = -1 >>> 219 | -1 << -219;
      suffixArg = Long.reverse(-4952982937596279537L);
      cacheSize = 10485760 >>> 20 | 10485760 << -20;
      encodedSize = (40960 >>> 12 | 40960 << -12) & ~0;
      // Both arrays must exist before loadEncodedStrings writes into encodedStrings and before any
      // a(int, long) call reads either array.
      decodedCache = new String[cacheSize];
      encodedStrings = new String[encodedSize];
      loadEncodedStrings();
   }

   // Fills the table of Base64 cipher texts that a(int, long) decrypts on demand.
   private static void loadEncodedStrings() {
      try {
         decodeKey = -1107040785940954413L;
         // The key is the stored decodeKey mixed with a constant, so changing either one changes
         // the key.
         long keyBits = decodeKey ^ 0x8ddd697f9b797f6aL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         // Big-endian split: the top byte goes first.
         keyBytes[0] = (byte)((int)(keyBits >>> 56));

         for(int index = 1; index < 8; ++index) {
            // Shifting left by 8·index drops the higher bytes, and >>> 56 keeps the next one. For
            // example, keyBits 0x0102030405060708L yields the bytes 01, 02, … 08.
            keyBytes[index] = (byte)((int)(keyBits << index * 8 >>> 56));
         }

         // 2 is Cipher.DECRYPT_MODE. DESKeySpec reads the first eight bytes of keyBytes.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int rounds = 1;

         for(int round = 0; round < rounds; ++round) {
            switch (round) {
               case 0:
                  encodedStrings[0] = SealedStrings.unwrap("", (byte)76, 68);
                  encodedStrings[1] = HiddenStrings.unwrap("", (byte)76, 68);
                  encodedStrings[2] = MaskedStrings.unpack("", (byte)76, 69);
                  encodedStrings[3] = CipheredStrings.unwrap("", (byte)76, 68);
                  encodedStrings[4] = ScrambledStrings.unlock("", (byte)76, 70);
                  encodedStrings[5] = PackedStrings.unlock("", (byte)76, 70);
                  encodedStrings[6] = GuardedStrings.reveal("", (byte)76, 65);
                  encodedStrings[7] = LockedStrings.unpack("", (byte)76, 69);
                  encodedStrings[8] = VeiledStrings.unseal("", (byte)76, 66);
                  encodedStrings[9] = ShieldedStrings.unpack("", (byte)76, 69);
                  break;
               case 1:
                  encodedStrings[0] = LockedStrings.unmask("", (byte)76, 67);
                  encodedStrings[1] = WrappedStrings.unseal("", (byte)76, 66);
                  encodedStrings[2] = CloakedStrings.unwrap("", (byte)76, 68);
                  encodedStrings[3] = CoveredStrings.unwrap("", (byte)76, 68);
                  encodedStrings[4] = ObscuredStrings.unmask("", (byte)76, 67);
                  encodedStrings[5] = EnvelopedStrings.unlock("", (byte)76, 70);
                  encodedStrings[6] = ShroudedStrings.unlock("", (byte)76, 70);
                  encodedStrings[7] = BuriedStrings.unwrap("", (byte)76, 68);
                  encodedStrings[8] = HiddenStrings.unmask("", (byte)76, 67);
                  encodedStrings[9] = CipheredStrings.reveal("", (byte)76, 65);
                  break;
               case 2:
                  encodedStrings[0] = StashedStrings.unwrap("", (byte)76, 68);
                  break;
               case 4:
                  encodedStrings[0] = VaultedStrings.unseal("", (byte)76, 66);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Rethrows the original Throwable unwrapped. Inside class initialization, a checked or
         // runtime exception then surfaces as ExceptionInInitializerError, and an Error propagates
         // as itself.
         throw rethrow(thrown);
      }
   }

   public String getPart2() {
      this.refresh();
      return this.part2;
   }

   public String getPart8() {
      this.refresh();
      return this.part8;
   }

   /**
    * Builds strings such as amount+suffix, separator, amount+suffix, using units in DurationUnit
    * declaration order from firstUnitIndex onward.
    */
   public static String formatDuration(long from, long to, boolean coarse) {
      // The result does not depend on argument order: from=5000 and to=2000 give 3000. A
      // difference larger than Long.MAX_VALUE wraps negative, and then no unit amount is positive.
      long elapsed = Math.max(from, to) - Math.min(from, to);
      StringBuilder builder = new StringBuilder();
      DurationUnit[] units = DurationUnit.values();
      int count = units.length;

      for(int index = firstUnitIndex; index < count; ++index) {
         DurationUnit unit = units[index];
         // A unit is skipped only when coarse is true, the unit is DAYS and elapsed is at least
         // smallThreshold. Every other unit is always considered.
         if (!coarse || unit != DurationUnit.DAYS || elapsed < smallThreshold) {
            // The converter's result is cast to Long and unboxed. A non-Long result throws
            // ClassCastException, and null throws NullPointerException.
            long amount = (Long)unit.converter.apply(elapsed);
            // Zero and negative amounts are left out, so gaps such as a zero middle unit produce
            // no empty entry.
            if (amount > 0L) {
               // The separator goes only between entries, never before the first or after the
               // last.
               if (builder.length() > 0) {
                  builder.append(dynamicSite0(separatorCode & separatorMask, separatorArg));
               }

               // The suffix follows the number with no space of its own; any spacing must come
               // from unit.suffix.
               builder.append(amount).append(unit.suffix);
            }
         }
      }

      // Fallback when no unit produced a positive amount, which includes elapsed == 0.
      if (builder.length() == 0) {
         // The remainder is taken in long arithmetic first, then divided as a double, so the
         // fraction is kept rather than truncated.
         double remainder = elapsed % modulus / divisor;
         // Concatenation renders the double with Double.toString, so 0.5 prints as "0.5", followed
         // by the suffix string.
         return remainder + dynamicSite1(suffixCode & suffixMask, suffixArg);
      } else {
         return builder.toString();
      }
   }

   // Decrypts and caches the string at the given index; the call sites link to this method by name.
   private static String a(int code, long reference) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Each call site passes its own reference, so the DES key can differ from index to index.
      long keyBits = reference ^ 14L ^ 0x8ddd697f9b797f6aL;
      // Decryption happens once per index once the text is stored. There is no lock, so two
      // threads that arrive first may both decrypt, and the later write replaces the earlier one.
      if (decodedCache[code] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            // The original exception is not attached as a cause; only the message from
            // CipherErrorMessages is kept.
            throw new RuntimeException(CipherErrorMessages.reveal("", (byte)25, 65));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(keyBits >>> 56));

         for(int index = 1; index < 8; ++index) {
            keyBytes[index] = (byte)((int)(keyBits << index * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The table entry is Base64-decoded and then decrypted. A wrong key or corrupt text
         // surfaces as BadPaddingException or IllegalBlockSizeException, which this method
         // declares.
         byte[] plain = cipher.doFinal(Base64.getDecoder().decode(encodedStrings[code]));
         // The decrypted bytes are read as UTF-8, so non-ASCII text must have been encrypted in
         // that encoding.
         decodedCache[code] = new String(plain, StandardCharsets.UTF_8);
      }

      return decodedCache[code];
   }

   private String formatDate(String pattern) {
      // A new SimpleDateFormat is built on every call because that class is not thread-safe, so no
      // instance is ever shared.
      return new SimpleDateFormat(pattern, this.locale).format(new Date(this.timeMillis));
   }

   public String getPart5() {
      this.refresh();
      return this.part5;
   }

   /**
    * Captures the current time once, at construction, and never again.
    */
   public TimeFormatter(Locale locale) {
      this(System.currentTimeMillis(), locale);
   }

   /**
    * A null part1 means that nothing has been computed yet. All eight parts are then filled in one
    * pass, in order.
    */
   private void refresh() {
      if (this.part1 == null) {
         this.part1 = this.formatDate(dynamicSite2(code1, arg1));
         // Some sites receive a key made by XORing two static fields, and one site receives code4a
         // & code4b as its code. The pairs must stay together for the key to match.
         this.part2 = this.formatDate(dynamicSite3(code2, arg2a ^ arg2b));
         this.part3 = this.formatDate(dynamicSite4(code3, arg3));
         this.part4 = this.formatDate(dynamicSite5(code4a & code4b, arg4));
         this.part5 = this.formatDate(dynamicSite6(code5, arg5a ^ arg5b));
         this.part6 = this.formatDate(dynamicSite7(code6, arg6a ^ arg6b));
         this.part7 = this.formatDate(dynamicSite8(code7, arg7a ^ arg7b));
         this.part8 = this.formatDate(dynamicSite9(code8, arg8a ^ arg8b));
      }

   }

   public String getPart4() {
      this.refresh();
      return this.part4;
   }

   /**
    * The coarse mode is chosen by the static flag: any non-zero value turns it on.
    */
   public static String formatDuration(long from, long to) {
      return formatDuration(from, to, flag != 0);
   }

   // Bootstrap for the dynamic string sites: binds them to a(int, long).
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // asType adapts the handle to the type each site requested, so the exact (int,
         // long)String invocation in the dynamicSite methods matches. MutableCallSite allows its
         // target to be replaced.
         return new MutableCallSite(lookup.findStatic(TimeFormatter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MaskedStrings.unmask("", (byte)115, 67), TimeFormatter.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // The message joins the site name and its requested type, and the original exception is
         // attached as the cause.
         throw new RuntimeException(BootstrapErrorMessages.unmask("", (byte)115, 67) + name + CoveredStrings.unwrap("", (byte)115, 68) + type.toString(), e);
      }
   }

   // Lazily linked call sites and method handles, one cell per site.
   private static final class Linkage {
      /**
       * Eleven cells: cell 0 serves dynamicSite0, cell 1 holds the bootstrap handle, and cells 2
       * to 10 serve dynamicSite1 to dynamicSite9.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(11);
      final Object value;
      /**
       * Set when linking failed, so the failure is replayed rather than retried.
       */
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet lets the first writer win. A thread that loses the race drops its own result
       * and returns the stored one, so all threads see the same link.
       */
      static Linkage keep(int index, Object value, LinkageError error) {
         cells.compareAndSet(index, null, new Linkage(value, error));
         return cells.get(index);
      }

      /**
       * A stored error is thrown again on every use, so a site that failed to link keeps failing
       * the same way.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * args are the lookup, the name and the requested type. The produced site must be a CallSite
       * whose target type equals args[2]. An Error passes through unchanged, and any other
       * Throwable is wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object made = bootstrap.invokeWithArguments(args);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(args[2])) {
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

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Maps a reflective failure to the matching LinkageError. The checks run in order, so a
       * later match replaces the default IncompatibleClassChangeError. If the exception's cause is
       * already a LinkageError, that cause is returned as it is.
       */
      static LinkageError failure(ReflectiveOperationException cause) {
         if (!(cause.getCause() instanceof LinkageError)) {
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
               error = new IllegalAccessError(cause.getMessage());
            }

            if (cause instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(cause.getMessage());
            }

            if (cause instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(cause.getMessage());
            }

            // The cause is the wrapped exception when one exists, otherwise the reflective
            // exception itself.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
         } else {
            return (LinkageError)cause.getCause();
         }
      }

      /**
       * The unchecked cast is erased, so any Throwable, checked or not, is thrown without a throws
       * clause. The declared return type lets callers write throw Linkage.pass(...) to satisfy
       * flow analysis.
       */
      static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
         throw (T)cause;
      }
   }

   /**
    * Uses both the current time and the default locale.
    */
   public TimeFormatter() {
      this(Locale.getDefault());
   }

   public TimeFormatter(long millis, Locale locale) {
      this.timeMillis = millis;
      this.locale = locale;
   }

   /**
    * Same erased-cast throw as Linkage.pass, used where the class has no Linkage at hand.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static String dynamicSite0(int code, long key) {
      // Linking happens on first use. A LinkageError from the bootstrap, including
      // BootstrapMethodError produced by site, is stored, so later calls get the same error.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", dynamicSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         // The (String) cast and the int and long arguments form the exact call type
         // (int,long)String. Changing either side makes invokeExact throw
         // WrongMethodTypeException. Exceptions raised in a(int, long) propagate unwrapped through
         // pass.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // The bootstrap handle is looked up once and shared by all ten sites through cell 1.
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(TimeFormatter.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // A lookup failure is converted to a LinkageError, so callers see the same error type
            // as a failed link.
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      // Must match bootstrap's signature of (Lookup, String, MethodType) returning Object, or the
      // lookup throws NoSuchMethodException.
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType dynamicSiteType() {
      // Matches a(int, long)'s parameters and the exact invocation in every dynamicSite method.
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static String dynamicSite1(int code, long key) {
      // Same pattern as dynamicSite0, using cell 2. formatDuration uses it for the suffix of its
      // fallback output.
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", dynamicSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String dynamicSite2(int code, long key) {
      // Same pattern, using cell 3. refresh uses it for the pattern of part1.
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", dynamicSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String dynamicSite3(int code, long key) {
      // Cell 4, for the pattern of part2.
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", dynamicSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String dynamicSite4(int code, long key) {
      // Cell 5, for the pattern of part3.
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", dynamicSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String dynamicSite5(int code, long key) {
      // Cell 6, for the pattern of part4.
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", dynamicSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String dynamicSite6(int code, long key) {
      // Cell 7, for the pattern of part5.
      Linkage linked = Linkage.cells.get(7);
      if (linked == null) {
         try {
            linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", dynamicSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String dynamicSite7(int code, long key) {
      // Cell 8, for the pattern of part6.
      Linkage linked = Linkage.cells.get(8);
      if (linked == null) {
         try {
            linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", dynamicSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String dynamicSite8(int code, long key) {
      // Cell 9, for the pattern of part7.
      Linkage linked = Linkage.cells.get(9);
      if (linked == null) {
         try {
            linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", dynamicSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(9, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String dynamicSite9(int code, long key) {
      // Cell 10, the last of the eleven cells, for the pattern of part8.
      Linkage linked = Linkage.cells.get(10);
      if (linked == null) {
         try {
            linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", dynamicSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(10, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(code, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }
}
