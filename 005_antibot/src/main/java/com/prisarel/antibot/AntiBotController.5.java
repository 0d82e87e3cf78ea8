/*
 * Resolves a call site for each of eleven private static methods on first use, then invokes its
 * target with the caller's int and long and returns the String it yields. Each method reads its
 * own slot in the shared CallSiteCell.cells array. If the slot is empty, it runs the bootstrap
 * handle through CallSiteCell.site and stores the outcome with keep, which is either the call site
 * or the LinkageError raised while making it. Under a race only the first stored outcome is kept.
 * Failures thrown by the target reach the caller unwrapped through pass.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class AntiBotController {
	/**
	 * Each method uses the cell one above the number in its name, here 56; the others follow the
	 * same pattern.
	 */
	private static String decryptString55(int id, long key) {
		AntiBotController.CallSiteCell linked = AntiBotController.CallSiteCell.cells.get(56);
		// An empty slot means no outcome has been stored yet. Once a cell exists, this branch is
		// skipped, so a stored failure is never retried.
		if (linked == null) {
			try {
				// The arguments reach the bootstrap in the order lookup, name, type. site requires
				// the target's type to equal the third one.
				linked = AntiBotController.CallSiteCell.keep(56, AntiBotController.CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ed7", callSiteType()), null);
			} catch (LinkageError error) {
				// site turns non-Error failures into BootstrapMethodError, which is a
				// LinkageError, so every linking failure lands here and is cached.
				linked = AntiBotController.CallSiteCell.keep(56, null, error);
			}
		}

		String result;
		try {
			// get rethrows a cached LinkageError on every call. invokeExact needs the target type
			// to be exactly (int, long) returning String, or it throws WrongMethodTypeException.
			result = (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			// pass rethrows the original throwable, checked or not, without wrapping. Writing
			// throw in front only satisfies the compiler's flow checks, since pass never returns.
			throw AntiBotController.CallSiteCell.pass(thrown);
		}

		return result;
	}

	private static String decryptString56(int id, long key) {
		AntiBotController.CallSiteCell linked = AntiBotController.CallSiteCell.cells.get(57);
		if (linked == null) {
			try {
				linked = AntiBotController.CallSiteCell.keep(57, AntiBotController.CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eda", callSiteType()), null);
			} catch (LinkageError error) {
				linked = AntiBotController.CallSiteCell.keep(57, null, error);
			}
		}

		String result;
		try {
			result = (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw AntiBotController.CallSiteCell.pass(thrown);
		}

		return result;
	}

	private static String decryptString57(int id, long key) {
		AntiBotController.CallSiteCell linked = AntiBotController.CallSiteCell.cells.get(58);
		if (linked == null) {
			try {
				linked = AntiBotController.CallSiteCell.keep(58, AntiBotController.CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3edd", callSiteType()), null);
			} catch (LinkageError error) {
				linked = AntiBotController.CallSiteCell.keep(58, null, error);
			}
		}

		String result;
		try {
			result = (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw AntiBotController.CallSiteCell.pass(thrown);
		}

		return result;
	}

	private static String decryptString58(int id, long key) {
		AntiBotController.CallSiteCell linked = AntiBotController.CallSiteCell.cells.get(59);
		if (linked == null) {
			try {
				linked = AntiBotController.CallSiteCell.keep(59, AntiBotController.CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ee0", callSiteType()), null);
			} catch (LinkageError error) {
				linked = AntiBotController.CallSiteCell.keep(59, null, error);
			}
		}

		String result;
		try {
			result = (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw AntiBotController.CallSiteCell.pass(thrown);
		}

		return result;
	}

	private static String decryptString59(int id, long key) {
		AntiBotController.CallSiteCell linked = AntiBotController.CallSiteCell.cells.get(60);
		if (linked == null) {
			try {
				linked = AntiBotController.CallSiteCell.keep(60, AntiBotController.CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ee3", callSiteType()), null);
			} catch (LinkageError error) {
				linked = AntiBotController.CallSiteCell.keep(60, null, error);
			}
		}

		String result;
		try {
			result = (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw AntiBotController.CallSiteCell.pass(thrown);
		}

		return result;
	}

	private static String decryptString60(int id, long key) {
		AntiBotController.CallSiteCell linked = AntiBotController.CallSiteCell.cells.get(61);
		if (linked == null) {
			try {
				linked = AntiBotController.CallSiteCell.keep(61, AntiBotController.CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ee6", callSiteType()), null);
			} catch (LinkageError error) {
				linked = AntiBotController.CallSiteCell.keep(61, null, error);
			}
		}

		String result;
		try {
			result = (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw AntiBotController.CallSiteCell.pass(thrown);
		}

		return result;
	}

	private static String decryptString61(int id, long key) {
		AntiBotController.CallSiteCell linked = AntiBotController.CallSiteCell.cells.get(62);
		if (linked == null) {
			try {
				linked = AntiBotController.CallSiteCell.keep(62, AntiBotController.CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ee9", callSiteType()), null);
			} catch (LinkageError error) {
				linked = AntiBotController.CallSiteCell.keep(62, null, error);
			}
		}

		String result;
		try {
			result = (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw AntiBotController.CallSiteCell.pass(thrown);
		}

		return result;
	}

	private static String decryptString62(int id, long key) {
		AntiBotController.CallSiteCell linked = AntiBotController.CallSiteCell.cells.get(63);
		if (linked == null) {
			try {
				linked = AntiBotController.CallSiteCell.keep(63, AntiBotController.CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", callSiteType()), null);
			} catch (LinkageError error) {
				linked = AntiBotController.CallSiteCell.keep(63, null, error);
			}
		}

		String result;
		try {
			result = (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw AntiBotController.CallSiteCell.pass(thrown);
		}

		return result;
	}

	private static String decryptString63(int id, long key) {
		AntiBotController.CallSiteCell linked = AntiBotController.CallSiteCell.cells.get(64);
		if (linked == null) {
			try {
				linked = AntiBotController.CallSiteCell.keep(64, AntiBotController.CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", callSiteType()), null);
			} catch (LinkageError error) {
				linked = AntiBotController.CallSiteCell.keep(64, null, error);
			}
		}

		String result;
		try {
			result = (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw AntiBotController.CallSiteCell.pass(thrown);
		}

		return result;
	}

	private static String decryptString64(int id, long key) {
		AntiBotController.CallSiteCell linked = AntiBotController.CallSiteCell.cells.get(65);
		if (linked == null) {
			try {
				linked = AntiBotController.CallSiteCell.keep(65, AntiBotController.CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", callSiteType()), null);
			} catch (LinkageError error) {
				linked = AntiBotController.CallSiteCell.keep(65, null, error);
			}
		}

		String result;
		try {
			result = (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw AntiBotController.CallSiteCell.pass(thrown);
		}

		return result;
	}

	/**
	 * Cell 66 is the last index of the 67-slot array. A method using a higher cell would fail with
	 * IndexOutOfBoundsException.
	 */
	private static String decryptString65(int id, long key) {
		AntiBotController.CallSiteCell linked = AntiBotController.CallSiteCell.cells.get(66);
		if (linked == null) {
			try {
				linked = AntiBotController.CallSiteCell.keep(66, AntiBotController.CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", callSiteType()), null);
			} catch (LinkageError error) {
				linked = AntiBotController.CallSiteCell.keep(66, null, error);
			}
		}

		String result;
		try {
			result = (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw AntiBotController.CallSiteCell.pass(thrown);
		}

		return result;
	}

	// Lazily linked call sites, cached per index together with any linkage failure.
	private static final class CallSiteCell {
		/**
		 * Holds one slot per cell index, 0 to 66. A null slot means not yet linked.
		 */
		static final AtomicReferenceArray<AntiBotController.CallSiteCell> cells = new AtomicReferenceArray<>(67);
		/**
		 * Holds the linked call site when error is null. Otherwise it holds null, as stored by the
		 * failure path.
		 */
		final Object value;
		final LinkageError error;

		CallSiteCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet only installs a cell into an empty slot. Reading the slot back makes every
		 * racing thread use the same winning cell, even if its own bootstrap produced a different
		 * one.
		 */
		static AntiBotController.CallSiteCell keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new AntiBotController.CallSiteCell(value, error));
			return cells.get(cell);
		}

		/**
		 * A failed cell throws the same stored error object on each call instead of returning a
		 * value.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			} else {
				return this.value;
			}
		}

		/**
		 * Runs the bootstrap and checks its result twice: it must be a CallSite, and its target
		 * type must match the requested type.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				} else {
					CallSite callSite = (CallSite)made;
					// arguments[2] is the requested type. For example, a site whose target takes
					// only an int fails here with WrongMethodTypeException.
					if (!callSite.getTarget().type().equals(arguments[2])) {
						throw new WrongMethodTypeException();
					} else {
						return callSite;
					}
				}
			} catch (Error error) {
				// Errors, including LinkageErrors from the bootstrap itself, pass through
				// unchanged.
				throw error;
			} catch (Throwable thrown) {
				// This also catches the ClassCastException and WrongMethodTypeException thrown
				// above, so callers only ever see an Error.
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Runs a bootstrap and returns its result as a constant of the class given in
		 * arguments[2].
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				// Only accepts bootstraps taking at least two parameters with a Lookup first. Any
				// other shape fails with a BootstrapMethodError that has no cause.
				if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
					// Passing the result through identity on the requested class converts it to
					// that type. A value that cannot be converted throws, and that failure is
					// wrapped below.
					return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
		 * Maps a reflective failure to the matching LinkageError. If the failure already wraps a
		 * LinkageError, that cause is returned as is.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			LinkageError error;
			if (thrown.getCause() instanceof LinkageError) {
				error = (LinkageError)thrown.getCause();
			} else {
				// IncompatibleClassChangeError is the default. The three exception types checked
				// next are unrelated classes, so at most one replaces it.
				error = new IncompatibleClassChangeError(thrown.getMessage());
				if (thrown instanceof IllegalAccessException) {
					error = new IllegalAccessError(thrown.getMessage());
				}

				if (thrown instanceof NoSuchMethodException) {
					error = new NoSuchMethodError(thrown.getMessage());
				}

				if (thrown instanceof NoSuchFieldException) {
					error = new NoSuchFieldError(thrown.getMessage());
				}

				// The new error's cause becomes the original cause when there is one, otherwise
				// the reflective exception itself.
				error.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
			}

			return error;
		}

		/**
		 * The unchecked cast to T is erased at run time, so the throwable is thrown as it is while
		 * the compiler treats it as T.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
