/*
 * Lazily links call sites through a bootstrap handle and keeps each result, or the LinkageError
 * that linking raised, in one shared atomic slot table. Each decryptString method owns one slot:
 * on first use it builds a call site with CallSiteCache.site and stores it with keep, and later
 * calls reuse the stored entry. A stored error is rethrown by get on each call, so a slot whose
 * link failed with a LinkageError does not retry. The String result comes from invoking the site's
 * current target with the caller's int and long, and anything the target throws is rethrown
 * unwrapped through pass.
 */
package com.prisarel.antibot;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class AntiBotState {

  // Holds, per slot, the linked call site or the error its linking raised.
  private static final class CallSiteCache {
      /**
       * Shared by every method in the class, and a null slot means not yet linked. The shown
       * callers use slots 81 to 102, with decryptStringN using slot N+1. For example,
       * decryptString80 reads slot 81, and 103 entries are enough to cover index 102.
       */
      static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(103);
      /**
       * The linked object on success, and null when error is set.
       */
      final Object value;
      /**
       * Non-null only when linking failed. In that case get throws it instead of returning value.
       */
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
          this.value = value;
          this.error = error;
      }

      /**
       * First writer wins. compareAndSet stores only while the slot is still null, and the re-read
       * returns whatever entry is there, so threads racing on one slot all end up using the same
       * entry. Under a race the bootstrap may run more than once, but only one result is kept. A
       * thread whose own link succeeded can still receive another thread's stored error.
       */
      static CallSiteCache keep(int cell, Object value, LinkageError error) {
          cells.compareAndSet(cell, null, new CallSiteCache(value, error));
          return cells.get(cell);
      }

      /**
       * Throws the stored error on every call rather than returning the value, so each caller of a
       * failed slot sees the same LinkageError instance.
       */
      Object get() {
          if (this.error != null) {
              throw this.error;
          }
          return this.value;
      }

      /**
       * Maps a reflective failure to a LinkageError of the matching kind.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
          // A cause that is already a LinkageError is returned as it is, with no new wrapper.
          if (thrown.getCause() instanceof LinkageError) {
              return (LinkageError) thrown.getCause();
          }
          // IncompatibleClassChangeError is the fallback. The three checks below test unrelated
          // exception types, so at most one replaces it. For example, a NoSuchMethodException
          // becomes a NoSuchMethodError carrying the same message.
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
          // The chained cause is the underlying cause when there is one, and otherwise the
          // reflective exception itself, so the origin stays in the stack trace.
          error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
          return error;
      }

      /**
       * Rethrows any throwable without wrapping or declaring it. At the call sites T is inferred
       * as RuntimeException, so checked exceptions get past the compiler, and the cast is not
       * checked at runtime. It never returns; the RuntimeException return type only lets callers
       * write throw pass(...) so the compiler sees that the path ends.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
          throw (T) thrown;
      }

      /**
       * Runs the bootstrap with arguments laid out as lookup, name and expected type. It accepts
       * the result only when it is a CallSite whose target type equals that third argument.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
          try {
              Object made = bootstrap.invokeWithArguments(arguments);
              // The ClassCastException here and the WrongMethodTypeException below are not Errors,
              // so the last catch wraps them in BootstrapMethodError. Callers therefore see a
              // LinkageError for either mismatch.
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

      /**
       * Produces a value rather than a call site. The bootstrap's result goes through an identity
       * handle for the Class in arguments[2], and because invoke is used rather than invokeExact,
       * the result is cast or unboxed to that type, failing if it does not fit.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
          try {
              // Rejects a bootstrap with fewer than two parameters, or one whose first parameter
              // is not Lookup. This BootstrapMethodError is an Error, so the catch below rethrows
              // it as it is.
              if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                  throw new BootstrapMethodError();
              }
              return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
          } catch (Error error) {
              throw error;
          } catch (Throwable thrown) {
              throw new BootstrapMethodError(thrown);
          }
      }
  }

  /**
   * Returns the String produced by the call site in slot 81. The site is linked on first use from
   * bootstrapHandle, this class's lookup, the name argument below and bootstrapType.
   */
  private static String decryptString80(int key, long seed) {
      CallSiteCache linked = CallSiteCache.cells.get(81);
      // A null slot means no entry has been stored yet. Two threads may both get here, and keep
      // makes them agree on a single entry.
      if (linked == null) {
          try {
              linked = CallSiteCache.keep(81, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb6", bootstrapType()), null);
          } catch (LinkageError error) {
              linked = CallSiteCache.keep(81, null, error);
          }
      }
      try {
          // invokeExact is typed here as taking int and long and returning String, so the target
          // must have exactly that type or a WrongMethodTypeException results. If linking failed,
          // get throws the cached error before any invocation.
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
          // Whatever the target throws, checked or not, reaches the caller unwrapped; the throw
          // keyword is only there for the compiler.
          throw CallSiteCache.pass(thrown);
      }
  }

  /**
   * Same lazy linking as decryptString80, but against slot 82. Entries in different slots are
   * independent, so a failure here leaves slot 81 untouched.
   */
  private static String decryptString81(int key, long seed) {
      CallSiteCache linked = CallSiteCache.cells.get(82);
      if (linked == null) {
          try {
              linked = CallSiteCache.keep(82, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb9", bootstrapType()), null);
          } catch (LinkageError error) {
              linked = CallSiteCache.keep(82, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
      }
  }

  /**
   * Slot 83, with its own name argument. Once stored, the entry is reused for as long as the class
   * is loaded, since nothing in this class clears a slot.
   */
  private static String decryptString82(int key, long seed) {
      CallSiteCache linked = CallSiteCache.cells.get(83);
      if (linked == null) {
          try {
              linked = CallSiteCache.keep(83, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ebc", bootstrapType()), null);
          } catch (LinkageError error) {
              linked = CallSiteCache.keep(83, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
      }
  }

  /**
   * Slot 84. The key and seed are handed to the target untouched, and this method adds no checks
   * of its own on their values.
   */
  private static String decryptString83(int key, long seed) {
      CallSiteCache linked = CallSiteCache.cells.get(84);
      if (linked == null) {
          try {
              linked = CallSiteCache.keep(84, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ebf", bootstrapType()), null);
          } catch (LinkageError error) {
              linked = CallSiteCache.keep(84, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
      }
  }

  /**
   * Slot 85. As in each of these methods, the cast to CallSite in the return statement relies on
   * site having already checked the result's type.
   */
  private static String decryptString84(int key, long seed) {
      CallSiteCache linked = CallSiteCache.cells.get(85);
      if (linked == null) {
          try {
              linked = CallSiteCache.keep(85, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ec2", bootstrapType()), null);
          } catch (LinkageError error) {
              linked = CallSiteCache.keep(85, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
      }
  }

  /**
   * Slot 86. Its name argument also appears at slots 91, 96 and 97, yet each of those slots is
   * linked by its own bootstrap call and cached separately.
   */
  private static String decryptString85(int key, long seed) {
      CallSiteCache linked = CallSiteCache.cells.get(86);
      if (linked == null) {
          try {
              linked = CallSiteCache.keep(86, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", bootstrapType()), null);
          } catch (LinkageError error) {
              linked = CallSiteCache.keep(86, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
      }
  }

  /**
   * Slot 87, whose name argument recurs at slots 92 and 98.
   */
  private static String decryptString86(int key, long seed) {
      CallSiteCache linked = CallSiteCache.cells.get(87);
      if (linked == null) {
          try {
              linked = CallSiteCache.keep(87, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", bootstrapType()), null);
          } catch (LinkageError error) {
              linked = CallSiteCache.keep(87, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
      }
  }

  /**
   * Slot 88, sharing its name argument with slots 93 and 99.
   */
  private static String decryptString87(int key, long seed) {
      CallSiteCache linked = CallSiteCache.cells.get(88);
      if (linked == null) {
          try {
              linked = CallSiteCache.keep(88, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", bootstrapType()), null);
          } catch (LinkageError error) {
              linked = CallSiteCache.keep(88, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
      }
  }

  /**
   * Slot 89, sharing its name argument with slots 94 and 100.
   */
  private static String decryptString88(int key, long seed) {
      CallSiteCache linked = CallSiteCache.cells.get(89);
      if (linked == null) {
          try {
              linked = CallSiteCache.keep(89, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", bootstrapType()), null);
          } catch (LinkageError error) {
              linked = CallSiteCache.keep(89, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
      }
  }

  /**
   * Slot 90, whose name argument recurs at slots 95 and 101.
   */
  private static String decryptString89(int key, long seed) {
      CallSiteCache linked = CallSiteCache.cells.get(90);
      if (linked == null) {
          try {
              linked = CallSiteCache.keep(90, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", bootstrapType()), null);
          } catch (LinkageError error) {
              linked = CallSiteCache.keep(90, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
      }
  }

  /**
   * Slot 91 reuses the name argument of slot 86 but gets its own call site, so an error cached in
   * one slot does not decide the other.
   */
  private static String decryptString90(int key, long seed) {
      CallSiteCache linked = CallSiteCache.cells.get(91);
      if (linked == null) {
          try {
              linked = CallSiteCache.keep(91, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", bootstrapType()), null);
          } catch (LinkageError error) {
              linked = CallSiteCache.keep(91, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
      }
  }

  /**
   * Slot 92. Only linking outcomes are cached, not exceptions thrown by the target, so after such
   * a throw the next call invokes the target again.
   */
  private static String decryptString91(int key, long seed) {
      CallSiteCache linked = CallSiteCache.cells.get(92);
      if (linked == null) {
          try {
              linked = CallSiteCache.keep(92, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", bootstrapType()), null);
          } catch (LinkageError error) {
              linked = CallSiteCache.keep(92, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
      }
  }

  /**
   * Slot 93. The target is fetched with getTarget on every call, so the result follows whatever
   * target the call site holds at that moment.
   */
  private static String decryptString92(int key, long seed) {
      CallSiteCache linked = CallSiteCache.cells.get(93);
      if (linked == null) {
          try {
              linked = CallSiteCache.keep(93, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", bootstrapType()), null);
          } catch (LinkageError error) {
              linked = CallSiteCache.keep(93, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
      }
  }

  /**
   * Slot 94. It is linked with MethodHandles.lookup() taken in this class, so the bootstrap
   * receives this class's access rights.
   */
  private static String decryptString93(int key, long seed) {
      CallSiteCache linked = CallSiteCache.cells.get(94);
      if (linked == null) {
          try {
              linked = CallSiteCache.keep(94, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", bootstrapType()), null);
          } catch (LinkageError error) {
              linked = CallSiteCache.keep(94, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
      }
  }

  /**
   * Slot 95. After linking, the fast path is one volatile read from the atomic array plus a null
   * check.
   */
  private static String decryptString94(int key, long seed) {
      CallSiteCache linked = CallSiteCache.cells.get(95);
      if (linked == null) {
          try {
              linked = CallSiteCache.keep(95, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", bootstrapType()), null);
          } catch (LinkageError error) {
              linked = CallSiteCache.keep(95, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
      }
  }

  /**
   * Slot 96, the third slot linked under the name argument first used at slot 86.
   */
  private static String decryptString95(int key, long seed) {
      CallSiteCache linked = CallSiteCache.cells.get(96);
      if (linked == null) {
          try {
              linked = CallSiteCache.keep(96, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", bootstrapType()), null);
          } catch (LinkageError error) {
              linked = CallSiteCache.keep(96, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
      }
  }

  /**
   * Slot 97, also under that name argument. Adjacent slots that share a name argument still run
   * the bootstrap independently.
   */
  private static String decryptString96(int key, long seed) {
      CallSiteCache linked = CallSiteCache.cells.get(97);
      if (linked == null) {
          try {
              linked = CallSiteCache.keep(97, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", bootstrapType()), null);
          } catch (LinkageError error) {
              linked = CallSiteCache.keep(97, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
      }
  }

  /**
   * Slot 98. If bootstrapHandle or bootstrapType throws an Error that is not a LinkageError, it
   * escapes before keep and the slot stays empty.
   */
  private static String decryptString97(int key, long seed) {
      CallSiteCache linked = CallSiteCache.cells.get(98);
      if (linked == null) {
          try {
              linked = CallSiteCache.keep(98, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", bootstrapType()), null);
          } catch (LinkageError error) {
              linked = CallSiteCache.keep(98, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
      }
  }

  /**
   * Slot 99. No lock guards linking; the atomic slot alone keeps callers consistent.
   */
  private static String decryptString98(int key, long seed) {
      CallSiteCache linked = CallSiteCache.cells.get(99);
      if (linked == null) {
          try {
              linked = CallSiteCache.keep(99, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", bootstrapType()), null);
          } catch (LinkageError error) {
              linked = CallSiteCache.keep(99, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
      }
  }

  /**
   * Slot 100. The int and long are passed on as primitives, matching the exact call type.
   */
  private static String decryptString99(int key, long seed) {
      CallSiteCache linked = CallSiteCache.cells.get(100);
      if (linked == null) {
          try {
              linked = CallSiteCache.keep(100, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", bootstrapType()), null);
          } catch (LinkageError error) {
              linked = CallSiteCache.keep(100, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
      }
  }

  /**
   * Slot 101, the last slot whose name argument is shared with earlier slots.
   */
  private static String decryptString100(int key, long seed) {
      CallSiteCache linked = CallSiteCache.cells.get(101);
      if (linked == null) {
          try {
              linked = CallSiteCache.keep(101, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", bootstrapType()), null);
          } catch (LinkageError error) {
              linked = CallSiteCache.keep(101, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
      }
  }

  /**
   * Slot 102, the highest index in the 103-entry table. Its name argument is used by no other
   * slot.
   */
  private static String decryptString101(int key, long seed) {
      CallSiteCache linked = CallSiteCache.cells.get(102);
      if (linked == null) {
          try {
              linked = CallSiteCache.keep(102, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", bootstrapType()), null);
          } catch (LinkageError error) {
              linked = CallSiteCache.keep(102, null, error);
          }
      }
      try {
          return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
      } catch (Throwable thrown) {
          throw CallSiteCache.pass(thrown);
      }
  }

}
