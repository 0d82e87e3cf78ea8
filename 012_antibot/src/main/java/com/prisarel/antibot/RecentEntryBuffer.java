/*
 * Keeps the most recent string entries as TimedSession records in a fixed ten-slot circular array,
 * and turns a repeat of the newest entry into a count increment instead of a new slot. add writes
 * at head and wraps to slot 0, while entryAt and toArray read backwards from head so that position
 * 0 is the newest; size counts the filled prefix, and all of these share the array under the
 * instance lock. Messages for out-of-range indexes come from static text helpers that lazily link
 * a MutableCallSite through bootstrap and cache each linked site, or its LinkageError, in
 * CallSiteLinker.cells. The site's target, a, decrypts Base64 text with a key built from its long
 * argument and caches the result per index.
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
import java.time.Instant;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class RecentEntryBuffer {

  /**
   * Parallel to encryptedStrings: slot n holds the decrypted form of encryptedStrings[n] once a(n,
   * ...) has run, and stays null until then.
   */
  private static String[] decryptedStrings = new String[4];
  private static String[] encryptedStrings = new String[4];

  static {
    decryptStrings();
  }

  /**
   * Slots fill from 0 upward and are never cleared, so once the last slot is filled, each later
   * add overwrites the oldest entry.
   */
  private final TimedSession[] entries = new TimedSession[10];
  // index of the next slot to be written
  private volatile int head;

  public synchronized TimedSession entryAt(int index) {
    if (index >= 0) {
      if (index < entries.length) {
        // Maps a newest-first position to a slot by stepping back from head and wrapping negative
        // results; with head 3, index 0 gives slot 2, and index 4 gives -2, which becomes slot 8.
        // Before the buffer fills, positions past size() land on empty slots and return null.
        int i = this.head - 1 - index;
        return i >= 0 ? this.entries[i] : this.entries[this.entries.length + i];
      } else {
        throw new ArrayIndexOutOfBoundsException(
            new StringBuilder()
                .append(
                    overflowIndexText(
                        1,
                        Long.reverse(-1829870739973841256L)
                            ^ Long.reverse(-864691128455135232L)))
                .append(index)
                .append(
                    overflowLengthText(
                        2,
                        Long.reverse(-1829870739973841256L)
                            ^ Long.reverse(-864691128455135232L)))
                .append(entries.length)
                .append(
                    overflowEndText(
                        3,
                        Long.reverse(-1829870739973841256L)
                            ^ Long.reverse(-864691128455135232L)))
                .toString());
      }
    } else {
      throw new ArrayIndexOutOfBoundsException(
          new StringBuilder()
              .append(negativeIndexText(0, Long.reverse(1340663397694987928L)))
              .append(index)
              .toString());
    }
  }

  // Bootstrap for the string call sites: binds them to the static method named "a".
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      // asType adapts the found handle to the type the call site asked for, so the returned site's
      // target type matches what CallSiteLinker.site checks.
      return new MutableCallSite(
          lookup
              .findStatic(
                  RecentEntryBuffer.class,
                  new String(new byte[] {97}, StandardCharsets.UTF_8),
                  MethodType.fromMethodDescriptorString(
                      SignatureStrings.decode("", (byte) 35, 68),
                      RecentEntryBuffer.class.getClassLoader()))
              .asType(type));
    } catch (Exception e) {
      throw new RuntimeException(
          ErrorStrings.decode("", (byte) 35, 65)
              + name
              + MessageStrings.decode("", (byte) 35, 69)
              + type.toString(),
          e);
    }
  }

  public synchronized TimedSession[] toArray() {
    // Takes size once under the lock; entryAt re-enters the same lock, so the copy is newest first
    // and stays consistent with concurrent adds.
    int size = size();
    TimedSession[] array = new TimedSession[size];
    for (int i = 0; i < size; i++) {
      array[i] = entryAt(i);
    }
    return array;
  }

  public synchronized boolean add(String entry) {
    // Reads the slot just before head; when head is 0 it looks at the last slot, which is still
    // null before the first wrap.
    TimedSession latest =
        this.entries[(this.head == 0 ? this.entries.length : this.head) - 1];

    // Only a repeat of the newest entry is merged; an entry that matches an older slot still takes
    // a new slot.
    if (latest != null && latest.getLabel().equals(entry)) {
      latest.increment();
      return false;
    }

    int index = this.head++;
    // head can reach entries.length after slot 9 is written; the next add then writes slot 0 and
    // sets head to 1, so head - 1 still names the newest slot.
    if (index >= this.entries.length) {
      // wrap around to the first slot
      index = 0;
      this.head = 1;
    }

    this.entries[index] = new TimedSession(Instant.now().toEpochMilli(), entry, 1);
    return true;
  }

  public synchronized int size() {
    // Because slots fill in order and are never cleared, the non-null slots always form a prefix;
    // after four adds, slots 0-3 are filled and the loop counts 4.
    if (this.entries[0] == null) {
      // the array is empty
      return 0;
    } else if (this.entries[this.entries.length - 1] != null) {
      // the array is completely filled
      return this.entries.length;
    } else {
      int size = 1;
      for (int i = 1; i < this.entries.length; i++) {
        if (this.entries[i] == null) {
          break;
        }
        size++;
      }
      return size;
    }
  }

  private static void decryptStrings() {
    try {
      Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory =
          SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      byte[] raw = new byte[8];
      // The eight key bytes are taken from the long, most significant byte first: shifting left by
      // 8*i and then right by 56 isolates byte i counted from the top.
      long key = 1835884747822160231L ^ 0xa38859199b898096L;
      raw[0] = (byte) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        raw[i] = (byte) (key << i * 8 >>> 56);
      }
      // Mode 2 is Cipher.DECRYPT_MODE.
      cipher.init(
          2,
          keyFactory.generateSecret(new DESKeySpec(raw)),
          new IvParameterSpec(new byte[8]));
      int n = 1;
      for (int i = 0; i < n; i++) {
        switch (i) {
          case 0:
            encryptedStrings[0] = PrimaryStrings.decode("", (byte) 56, 68);
            encryptedStrings[1] = LookupStrings.decode("", (byte) 56, 70);
            encryptedStrings[2] = SecondaryStrings.decode("", (byte) 56, 70);
            encryptedStrings[3] = TailStrings.decode("", (byte) 56, 69);
            break;
          case 1:
            encryptedStrings[0] = AlternateStrings.decode("", (byte) 56, 65);
            encryptedStrings[1] = SpareStrings.decode("", (byte) 56, 67);
            encryptedStrings[2] = BackupStrings.decode("", (byte) 56, 66);
            encryptedStrings[3] = ExtraStrings.decode("", (byte) 56, 70);
            break;
          case 2:
            encryptedStrings[0] = ReserveStrings.decode("", (byte) 56, 65);
            break;
          case 4:
            encryptedStrings[0] = SpareStrings.decodeLast("", (byte) 56, 69);
            break;
        }
      }
    } catch (Throwable t) {
      // Any failure here happens during class initialization, so it surfaces on the first use of
      // the class.
      throw rethrow(t);
    }
  }

  private static String a(int n, long l)
      throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
          BadPaddingException, IllegalBlockSizeException {
    // The caller's long is XORed with a fixed mask to give the key, so the argument at each call
    // site is not the key itself.
    l ^= 0x2fL ^ 0xa38859199b898096L;
    // Decrypts only on the first request for index n and returns the cached string afterwards; n
    // must lie within 0-3 to fit both arrays.
    if (decryptedStrings[n] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        keyFactory =
            SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      } catch (Exception exception) {
        throw new RuntimeException(LookupStrings.decodeFailure("", (byte) 91, 68));
      }
      byte[] raw = new byte[8];
      raw[0] = (byte) (l >>> 56);
      for (int i = 1; i < 8; i++) {
        raw[i] = (byte) (l << i * 8 >>> 56);
      }
      cipher.init(
          2,
          keyFactory.generateSecret(new DESKeySpec(raw)),
          new IvParameterSpec(new byte[8]));
      // Base64-decodes the stored text, decrypts it and reads the bytes as UTF-8.
      decryptedStrings[n] =
          new String(
              cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[n])),
              StandardCharsets.UTF_8);
    }
    return decryptedStrings[n];
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable)
      throws T {
    // The unchecked cast to the type variable is erased, so a checked Throwable escapes without a
    // throws clause; the RuntimeException return type lets callers write throw rethrow(t) so the
    // compiler sees the branch end.
    throw (T) throwable;
  }

  private static String negativeIndexText(int index, long key) {
    CallSiteLinker linked = CallSiteLinker.cells.get(0);
    // Links on first use only; a LinkageError is stored in the cell as well, so every later call
    // rethrows that same error instead of linking again.
    if (linked == null) {
      try {
        linked =
            CallSiteLinker.keep(
                0,
                CallSiteLinker.site(
                    bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                null);
      } catch (LinkageError error) {
        linked = CallSiteLinker.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the exact (int, long) to String shape of stringSiteType; changing the
      // argument types or the cast causes a WrongMethodTypeException.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 holds the bootstrap handle shared by all four text helpers, which use cells 0, 2, 3
    // and 4.
    CallSiteLinker linked = CallSiteLinker.cells.get(1);
    if (linked == null) {
      try {
        linked =
            CallSiteLinker.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(RecentEntryBuffer.class, "", bootstrapType()),
                null);
      } catch (ReflectiveOperationException error) {
        // Reflective lookup failures are converted to the matching LinkageError, so callers see
        // the same error kinds as for a failed link.
        linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
      } catch (LinkageError error) {
        linked = CallSiteLinker.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType stringSiteType() {
    Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static String overflowIndexText(int index, long key) {
    CallSiteLinker linked = CallSiteLinker.cells.get(2);
    if (linked == null) {
      try {
        linked =
            CallSiteLinker.keep(
                2,
                CallSiteLinker.site(
                    bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                null);
      } catch (LinkageError error) {
        linked = CallSiteLinker.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  private static String overflowLengthText(int index, long key) {
    CallSiteLinker linked = CallSiteLinker.cells.get(3);
    if (linked == null) {
      try {
        linked =
            CallSiteLinker.keep(
                3,
                CallSiteLinker.site(
                    bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                null);
      } catch (LinkageError error) {
        linked = CallSiteLinker.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  private static String overflowEndText(int index, long key) {
    CallSiteLinker linked = CallSiteLinker.cells.get(4);
    if (linked == null) {
      try {
        linked =
            CallSiteLinker.keep(
                4,
                CallSiteLinker.site(
                    bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                null);
      } catch (LinkageError error) {
        linked = CallSiteLinker.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinker.pass(thrown);
    }
  }

  private static final class CallSiteLinker {

    /**
     * Five cells, one per lazily linked value; a cell holds either a value or the error that
     * linking raised.
     */
    static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(5);
    final Object value;
    final LinkageError error;

    CallSiteLinker(Object object, LinkageError linkageError) {
      this.value = object;
      this.error = linkageError;
    }

    static CallSiteLinker keep(int i, Object object, LinkageError linkageError) {
      // compareAndSet keeps the first stored result; a thread that loses the race returns the
      // winner's cell, so all threads use one value.
      CallSiteLinker.cells.compareAndSet(i, null, new CallSiteLinker(object, linkageError));
      return CallSiteLinker.cells.get(i);
    }

    Object get() {
      if (this.error == null) {
        return this.value;
      } else {
        throw this.error;
      }
    }

    static Object site(MethodHandle methodHandle, Object... objectArray) {
      try {
        // The arguments are the lookup, the name and the requested type; index 2 is therefore the
        // type the resulting target must have.
        Object object = methodHandle.invokeWithArguments(objectArray);
        if (!(object instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite) object)
            .getTarget()
            .type()
            .equals(objectArray[2])) {
          throw new WrongMethodTypeException();
        } else {
          return object;
        }
      } catch (Error error) {
        // Errors pass through unchanged, while any other throwable from bootstrapping is wrapped
        // in BootstrapMethodError.
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static Object constant(MethodHandle methodHandle, Object... objectArray) {
      try {
        if (methodHandle.type().parameterCount() >= 2
            && methodHandle.type().parameterType(0) == MethodHandles.Lookup.class) {
          // Requires a handle whose first parameter is a Lookup; the identity handle for the class
          // in objectArray[2] checks that the produced value fits that class.
          return MethodHandles.identity((Class<?>) objectArray[2])
              .invoke(methodHandle.invokeWithArguments(objectArray));
        } else {
          throw new BootstrapMethodError();
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
      // A LinkageError cause is returned as is; otherwise IncompatibleClassChangeError is the
      // default, replaced by the error matching IllegalAccessException, NoSuchMethodException or
      // NoSuchFieldException.
      if (reflectiveOperationException.getCause() instanceof LinkageError) {
        return (LinkageError) reflectiveOperationException.getCause();
      } else {
        Object object = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
        if (reflectiveOperationException instanceof IllegalAccessException) {
          object = new IllegalAccessError(reflectiveOperationException.getMessage());
        }
        if (reflectiveOperationException instanceof NoSuchMethodException) {
          object = new NoSuchMethodError(reflectiveOperationException.getMessage());
        }
        if (reflectiveOperationException instanceof NoSuchFieldException) {
          object = new NoSuchFieldError(reflectiveOperationException.getMessage());
        }
        ((LinkageError) object)
            .initCause(
                reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
        return (LinkageError) object;
      }
    }

    /**
     * Same erased-cast rethrow as the outer rethrow, used to let failures from invoking the call
     * site escape unchanged.
     */
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }
}
