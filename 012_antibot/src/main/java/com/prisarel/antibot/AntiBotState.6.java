/*
 * Produces String values through lazily linked method handles. Each private static resolveString
 * method owns one slot of CallSiteCache.cells, numbered one above its own suffix, so
 * resolveString6 uses slot 7 and resolveString42 uses slot 43. On a call that finds its slot
 * empty, the method builds a CallSite from bootstrapHandle(), this class's lookup, a one-character
 * name and siteType(), and hands either that site or the LinkageError thrown while building it to
 * CallSiteCache.keep. The method then casts the kept entry to CallSite and invokes its current
 * target with the int and long arguments. Any throwable from that step leaves through
 * CallSiteCache.pass.
 */
package com.prisarel.antibot;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;

/**
 * Every method here is private and static, so no instance state is involved; the only shared state
 * they touch is CallSiteCache.cells, where these methods use slots 7 through 43, each exactly
 * once.
 */
public class AntiBotState {

	// Each resolveString method links its call site on first use, caches it in its own slot and invokes it.
	private static String resolveString6(int intValue, long longValue) {
		CallSiteCache linked = CallSiteCache.cells.get(7);
		// This check takes no lock, so two threads that both see null will each link a site and
		// each call keep for slot 7.
		if (linked == null) {
			try {
				// MethodHandles.lookup() is caller sensitive, so the lookup handed on has
				// AntiBotState as its lookup class, with that class's private access.
				linked = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", siteType()), null);
			} catch (LinkageError error) {
				// Only a LinkageError is caught here and passed to keep with a null site, so
				// linked is still assigned and control reaches the invoke step below instead of
				// the error leaving at this point.
				linked = CallSiteCache.keep(7, null, error);
			}
		}

		try {
			// invokeExact takes its expected type from this call expression: the (String) cast
			// plus the int and long argument types form (int,long)String, and a target of any
			// other type throws WrongMethodTypeException, which the catch below receives.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(intValue, longValue);
		} catch (Throwable thrown) {
			// pass must return an unchecked throwable, because this method declares no throws
			// clause; writing throw in front also tells the compiler this path needs no return
			// value.
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Slot 8, with the same link-then-invoke steps as resolveString6.
	 */
	private static String resolveString7(int intValue, long longValue) {
		CallSiteCache linked = CallSiteCache.cells.get(8);
		if (linked == null) {
			try {
				// A RuntimeException from site(), bootstrapHandle() or siteType() is not a
				// LinkageError, so it leaves the method with keep never called on that path, and
				// the next call attempts linking again.
				linked = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(8, null, error);
			}
		}

		try {
			// The cast to CallSite and the getTarget() call are inside the try, so a
			// ClassCastException or NullPointerException caused by the kept entry is routed
			// through pass as well.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(intValue, longValue);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Slot 9; getTarget() is read on every call, so if the kept site's target is changed, the
	 * following call runs the new target.
	 */
	private static String resolveString8(int intValue, long longValue) {
		CallSiteCache linked = CallSiteCache.cells.get(9);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(9, null, error);
			}
		}

		try {
			// intValue and longValue go to the target unchanged; nothing here limits their range,
			// so zero, negative and extreme values all pass through.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(intValue, longValue);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Slot 10; a null returned by the target is returned as is, since casting null to String
	 * succeeds.
	 */
	private static String resolveString9(int intValue, long longValue) {
		CallSiteCache linked = CallSiteCache.cells.get(10);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(10, null, error);
			}
		}

		try {
			// The catch takes Throwable, so Errors raised inside the target, such as
			// StackOverflowError, go through pass like any exception.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(intValue, longValue);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Slot 11.
	 */
	private static String resolveString10(int intValue, long longValue) {
		CallSiteCache linked = CallSiteCache.cells.get(11);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(11, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(11, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(intValue, longValue);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Slot 12.
	 */
	private static String resolveString11(int intValue, long longValue) {
		CallSiteCache linked = CallSiteCache.cells.get(12);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(12, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(12, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(intValue, longValue);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Slot 13.
	 */
	private static String resolveString12(int intValue, long longValue) {
		CallSiteCache linked = CallSiteCache.cells.get(13);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(13, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(13, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(intValue, longValue);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Slot 14.
	 */
	private static String resolveString13(int intValue, long longValue) {
		CallSiteCache linked = CallSiteCache.cells.get(14);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(14, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea7", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(14, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(intValue, longValue);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Slot 15.
	 */
	private static String resolveString14(int intValue, long longValue) {
		CallSiteCache linked = CallSiteCache.cells.get(15);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(15, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eaa", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(15, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(intValue, longValue);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Slot 16.
	 */
	private static String resolveString15(int intValue, long longValue) {
		CallSiteCache linked = CallSiteCache.cells.get(16);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(16, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ead", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(16, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(intValue, longValue);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Slot 17.
	 */
	private static String resolveString16(int intValue, long longValue) {
		CallSiteCache linked = CallSiteCache.cells.get(17);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(17, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb0", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(17, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(intValue, longValue);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Slot 18.
	 */
	private static String resolveString17(int intValue, long longValue) {
		CallSiteCache linked = CallSiteCache.cells.get(18);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(18, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(18, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(intValue, longValue);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Slot 19.
	 */
	private static String resolveString18(int intValue, long longValue) {
		CallSiteCache linked = CallSiteCache.cells.get(19);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(19, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(19, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(intValue, longValue);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Slot 20.
	 */
	private static String resolveString19(int intValue, long longValue) {
		CallSiteCache linked = CallSiteCache.cells.get(20);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(20, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(20, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(intValue, longValue);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Slot 21.
	 */
	private static String resolveString20(int intValue, long longValue) {
		CallSiteCache linked = CallSiteCache.cells.get(21);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(21, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(21, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(intValue, longValue);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Slot 22.
	 */
	private static String resolveString21(int intValue, long longValue) {
		CallSiteCache linked = CallSiteCache.cells.get(22);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(22, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(22, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(intValue, longValue);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Slot 23.
	 */
	private static String resolveString22(int intValue, long longValue) {
		CallSiteCache linked = CallSiteCache.cells.get(23);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(23, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(23, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(intValue, longValue);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Slot 24; its name literal equals the one resolveString6 uses for slot 7, yet the two are
	 * linked and cached separately because the slot index differs.
	 */
	private static String resolveString23(int intValue, long longValue) {
		CallSiteCache linked = CallSiteCache.cells.get(24);
		if (linked == null) {
			try {
				// Changing only the name literal here leaves slot 7 alone, because entries are
				// keyed by slot index and not by name.
				linked = CallSiteCache.keep(24, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(24, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(intValue, longValue);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Slot 25, whose name literal equals the one used for slot 8.
	 */
	private static String resolveString24(int intValue, long longValue) {
		CallSiteCache linked = CallSiteCache.cells.get(25);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(25, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(25, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(intValue, longValue);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Slot 26, whose name literal equals the one used for slot 9.
	 */
	private static String resolveString25(int intValue, long longValue) {
		CallSiteCache linked = CallSiteCache.cells.get(26);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(26, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(26, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(intValue, longValue);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Slot 27, whose name literal equals the one used for slot 10.
	 */
	private static String resolveString26(int intValue, long longValue) {
		CallSiteCache linked = CallSiteCache.cells.get(27);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(27, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(27, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(intValue, longValue);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Slot 28, whose name literal equals the one used for slot 11.
	 */
	private static String resolveString27(int intValue, long longValue) {
		CallSiteCache linked = CallSiteCache.cells.get(28);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(28, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(28, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(intValue, longValue);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Slot 29, whose name literal equals the one used for slot 12.
	 */
	private static String resolveString28(int intValue, long longValue) {
		CallSiteCache linked = CallSiteCache.cells.get(29);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(29, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(29, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(intValue, longValue);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Slot 30, whose name literal equals the one used for slot 13.
	 */
	private static String resolveString29(int intValue, long longValue) {
		CallSiteCache linked = CallSiteCache.cells.get(30);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(30, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(30, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(intValue, longValue);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Slot 31, whose name literal equals the one used for slot 14.
	 */
	private static String resolveString30(int intValue, long longValue) {
		CallSiteCache linked = CallSiteCache.cells.get(31);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(31, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea7", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(31, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(intValue, longValue);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Slot 32, whose name literal equals the one used for slot 15.
	 */
	private static String resolveString31(int intValue, long longValue) {
		CallSiteCache linked = CallSiteCache.cells.get(32);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(32, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eaa", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(32, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(intValue, longValue);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Slot 33, whose name literal equals the one used for slot 16.
	 */
	private static String resolveString32(int intValue, long longValue) {
		CallSiteCache linked = CallSiteCache.cells.get(33);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(33, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ead", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(33, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(intValue, longValue);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Slot 34, whose name literal equals the one used for slot 17; it is the last slot that
	 * repeats a name from slots 7 through 17.
	 */
	private static String resolveString33(int intValue, long longValue) {
		CallSiteCache linked = CallSiteCache.cells.get(34);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(34, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb0", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(34, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(intValue, longValue);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Slot 35; from here through slot 42 each name literal appears in no other method of this
	 * class.
	 */
	private static String resolveString34(int intValue, long longValue) {
		CallSiteCache linked = CallSiteCache.cells.get(35);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(35, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb3", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(35, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(intValue, longValue);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Slot 36.
	 */
	private static String resolveString35(int intValue, long longValue) {
		CallSiteCache linked = CallSiteCache.cells.get(36);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(36, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb6", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(36, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(intValue, longValue);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Slot 37.
	 */
	private static String resolveString36(int intValue, long longValue) {
		CallSiteCache linked = CallSiteCache.cells.get(37);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(37, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb9", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(37, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(intValue, longValue);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Slot 38.
	 */
	private static String resolveString37(int intValue, long longValue) {
		CallSiteCache linked = CallSiteCache.cells.get(38);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(38, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ebc", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(38, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(intValue, longValue);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Slot 39.
	 */
	private static String resolveString38(int intValue, long longValue) {
		CallSiteCache linked = CallSiteCache.cells.get(39);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(39, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ebf", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(39, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(intValue, longValue);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Slot 40.
	 */
	private static String resolveString39(int intValue, long longValue) {
		CallSiteCache linked = CallSiteCache.cells.get(40);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(40, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ec2", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(40, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(intValue, longValue);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Slot 41.
	 */
	private static String resolveString40(int intValue, long longValue) {
		CallSiteCache linked = CallSiteCache.cells.get(41);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(41, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ec5", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(41, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(intValue, longValue);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Slot 42.
	 */
	private static String resolveString41(int intValue, long longValue) {
		CallSiteCache linked = CallSiteCache.cells.get(42);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(42, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ec8", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(42, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(intValue, longValue);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

	/**
	 * Slot 43, the highest slot used here; its name literal equals the one resolveString17 uses
	 * for slot 18.
	 */
	private static String resolveString42(int intValue, long longValue) {
		CallSiteCache linked = CallSiteCache.cells.get(43);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(43, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
			} catch (LinkageError error) {
				// As in every method here, a failed link is kept under this method's own slot, so
				// it has no effect on slot 18, which shares the name.
				linked = CallSiteCache.keep(43, null, error);
			}
		}

		try {
			// The arguments must stay int and long with no widening, because invokeExact matches
			// the static types written at this call and not the values.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(intValue, longValue);
		} catch (Throwable thrown) {
			throw CallSiteCache.pass(thrown);
		}
	}

}
