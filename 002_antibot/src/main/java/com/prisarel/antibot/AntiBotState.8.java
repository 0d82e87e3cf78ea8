/*
 * Sixteen private static methods each link a call site lazily, the first time they run, and give
 * it its own slot in a shared atomic array (slots 87 to 102). Each then calls that site's target
 * with its int and long arguments and returns the result as a String. Linking runs the handle from
 * bootstrapHandle() with a lookup, a one-character name and siteType(). The first outcome, either
 * the site or a LinkageError, is stored once through compareAndSet, so a failed link is thrown
 * again on every later call and is never retried. Throwables from the call itself are rethrown
 * unchanged through pass.
 */
package com.prisarel.antibot;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class AntiBotState {

  private static String decryptSite1(int arg, long key) {
    // A null slot means this method has not been linked yet; two threads may both reach the
    // linking branch, and keep makes sure they end up sharing one stored result.
    CallLinkage linked = CallLinkage.cells.get(87);
    if (linked == null) {
      try {
        // The argument order is lookup, name, type; site relies on this because it checks the
        // target against arguments[2], the value returned by siteType().
        linked = CallLinkage.keep(87, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
      } catch (LinkageError error) {
        // The error is stored instead of being thrown here, so this call and every later one see
        // the same failure when get() runs.
        linked = CallLinkage.keep(87, null, error);
      }
    }

    try {
      // get() throws any stored linkage error; invokeExact needs the call shape (int, long)
      // returning String to match the target type exactly, which site already checked against
      // siteType().
      return (String)((CallSite)linked.get()).getTarget().invokeExact(arg, key);
    } catch (Throwable thrown) {
      // pass never returns, because it rethrows even checked throwables as they are; the throw
      // keyword only tells the compiler that this path ends.
      throw CallLinkage.pass(thrown);
    }
  }

  private static String decryptSite2(int arg, long key) {
    CallLinkage linked = CallLinkage.cells.get(88);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(88, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(88, null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(arg, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String decryptSite3(int arg, long key) {
    CallLinkage linked = CallLinkage.cells.get(89);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(89, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(89, null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(arg, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String decryptSite4(int arg, long key) {
    CallLinkage linked = CallLinkage.cells.get(90);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(90, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(90, null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(arg, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String decryptSite5(int arg, long key) {
    CallLinkage linked = CallLinkage.cells.get(91);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(91, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(91, null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(arg, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String decryptSite6(int arg, long key) {
    CallLinkage linked = CallLinkage.cells.get(92);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(92, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(92, null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(arg, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String decryptSite7(int arg, long key) {
    CallLinkage linked = CallLinkage.cells.get(93);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(93, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", siteType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(93, null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(arg, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String decryptSite8(int arg, long key) {
    CallLinkage linked = CallLinkage.cells.get(94);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(94, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", siteType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(94, null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(arg, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String decryptSite9(int arg, long key) {
    CallLinkage linked = CallLinkage.cells.get(95);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(95, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", siteType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(95, null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(arg, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String decryptSite10(int arg, long key) {
    CallLinkage linked = CallLinkage.cells.get(96);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(96, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", siteType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(96, null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(arg, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String decryptSite11(int arg, long key) {
    CallLinkage linked = CallLinkage.cells.get(97);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(97, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", siteType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(97, null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(arg, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String decryptSite12(int arg, long key) {
    CallLinkage linked = CallLinkage.cells.get(98);
    if (linked == null) {
      try {
        // This method uses the same name as the one linked in slot 87 but keeps its own slot, so
        // the two are linked and stored separately.
        linked = CallLinkage.keep(98, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(98, null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(arg, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String decryptSite13(int arg, long key) {
    CallLinkage linked = CallLinkage.cells.get(99);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(99, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(99, null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(arg, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String decryptSite14(int arg, long key) {
    CallLinkage linked = CallLinkage.cells.get(100);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(100, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(100, null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(arg, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String decryptSite15(int arg, long key) {
    CallLinkage linked = CallLinkage.cells.get(101);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(101, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(101, null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(arg, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static String decryptSite16(int arg, long key) {
    CallLinkage linked = CallLinkage.cells.get(102);
    if (linked == null) {
      try {
        // Slot 102 is the highest index that fits in the array of length 103.
        linked = CallLinkage.keep(102, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(102, null, error);
      }
    }

    try {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(arg, key);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  // Holds, per slot, the linked call site or the error that linking raised.
  private static final class CallLinkage {
    /**
     * One entry per slot index; methods in this class use indices 87 to 102, and an entry never
     * changes once it is set.
     */
    static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray(103);
    /**
     * Set to the linked call site when linking succeeded, otherwise null.
     */
    final Object value;
    /**
     * Set to the linking failure, otherwise null; keep is always called with exactly one of the
     * two values non-null.
     */
    final LinkageError error;

    CallLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet installs the new entry only if the slot is still empty, and the re-read
     * returns whatever actually won. For example, if thread A stores an error and thread B then
     * arrives with a working site, B's site is discarded and both threads get A's error.
     */
    static CallLinkage keep(int number, Object value, LinkageError error) {
      cells.compareAndSet(number, null, new CallLinkage(value, error));
      return cells.get(number);
    }

    /**
     * Throwing the stored error here, not in keep, lets a failed link stay cached and be reported
     * at every use.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      } else {
        return this.value;
      }
    }

    /**
     * Spreads the arguments into the bootstrap handle and accepts only a CallSite whose target
     * type equals arguments[2]. The WrongMethodTypeException and ClassCastException thrown inside
     * the try are not Errors, so the catch wraps them in BootstrapMethodError, which is a
     * LinkageError that callers can store.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (made instanceof CallSite callSite) {
          if (!callSite.getTarget().type().equals(arguments[2])) {
            throw new WrongMethodTypeException();
          }

          return made;
        } else {
          throw new ClassCastException();
        }
      } catch (Error error) {
        // Errors, including LinkageErrors raised by the bootstrap itself, pass through without
        // wrapping.
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Accepts only bootstrap handles with at least two parameters whose first one is a Lookup.
     * Anything else fails with a BootstrapMethodError that has no cause. The class at arguments[2]
     * is used as the identity type, so the bootstrap result is adapted to that class, and a
     * mismatch throws an exception that is then wrapped.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
        try {
          return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments((Object[])arguments));
        } catch (Error error) {
          throw error;
        } catch (Throwable thrown) {
          throw new BootstrapMethodError(thrown);
        }
      } else {
        throw new BootstrapMethodError();
      }
    }

    /**
     * Turns a reflective exception into the matching linkage error. A cause that is already a
     * LinkageError is returned as it is. Otherwise the default is IncompatibleClassChangeError,
     * replaced by the error type that matches an access, method or field exception. For example, a
     * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
     * exception.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError cause) {
        return cause;
      } else {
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

        // The original exception becomes the cause only when it has no cause of its own, so the
        // deepest known cause is kept.
        error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
        return error;
      }
    }

    /**
     * T is inferred as RuntimeException at each call, so callers need no throws clause. Erasure
     * makes the cast do nothing at run time, so the original throwable, checked or not, propagates
     * as it is. The RuntimeException return type lets callers write throw in front of the call.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
