package com.pelnenor.lang;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NCallback;
import com.pelnenor.jna.NStructure;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.sun.jna.Pointer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Registry of Java classes and their native types, filled by the classes' static blocks. Each
 * registration asks for its native type at once and keeps that reference.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public final class NTypeMap {

	private static final Map<Class<?>, NTypeReg<?>> byClass = new HashMap<Class<?>, NTypeReg<?>>();
	private static final Map<Pointer, List<NTypeReg<?>>> byType = new HashMap<Pointer, List<NTypeReg<?>>>();
	private static final Set<Class<?>> simpleClasses = new HashSet<Class<?>>(Arrays.<Class<?>>asList(
			byte.class, short.class, int.class, long.class, float.class, double.class, boolean.class, char.class,
			Byte.class, Short.class, Integer.class, Long.class, Float.class, Double.class, Boolean.class, Character.class,
			String.class, NativeSize.class, Pointer.class, Date.class, UUID.class, NRational.class, NComplex.class));

	static {
		// NTypes registers the built-in enums outside lang (ByteOrder) before any lookup.
		ensureInit(NTypes.class);
	}

	private NTypeMap() {
	}

	private static HNObject typeOf(NCore.NativeTypeOf typeOf) {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(typeOf.typeOf(rhValue));
		return rhValue.getValue();
	}

	/**
	 * The first registration of a class is the one get(Class) finds. Every registration is found
	 * by its type handle.
	 */
	private static synchronized void register(NTypeReg<?> reg) {
		if (!byClass.containsKey(reg.getCls())) {
			byClass.put(reg.getCls(), reg);
		}
		List<NTypeReg<?>> regs = byType.get(reg.getTypeHandle().getPointer());
		if (regs == null) {
			byType.put(reg.getTypeHandle().getPointer(), regs = new ArrayList<NTypeReg<?>>());
		}
		regs.add(reg);
	}

	/**
	 * Runs the static block of cls, unless it already ran or is running on this thread. Hidden
	 * classes (lambdas) can't be found by name; they have instances, so they ran already.
	 */
	static void ensureInit(Class<?> cls) {
		if (!cls.isPrimitive() && !cls.isArray()) {
			try {
				Class.forName(cls.getName(), true, cls.getClassLoader());
			} catch (ClassNotFoundException e) {
				// Already initialized.
			}
		}
	}

	public static void add(NCore.NativeTypeOf typeOf, Class<?> cls) {
		register(new NTypeReg(typeOf(typeOf), cls));
	}

	/**
	 * The extras are initialized after this registration, so their static blocks register too.
	 */
	public static void add(NCore.NativeTypeOf typeOf, Class<? extends NObject> cls, NObject.FromHandle fromHandle, Class<?>... extras) {
		register(new NObjectReg(typeOf(typeOf), cls, fromHandle));
		for (Class<?> extra : extras) {
			ensureInit(extra);
		}
	}

	public static void add(NCore.NativeTypeOf typeOf, Class<? extends EventListener> cls, NCallback callback) {
		register(new NCallbackTypeReg(typeOf(typeOf), cls, callback));
	}

	public static void addStructure(NCore.NativeTypeOf typeOf, Class<?> cls, Class<? extends NStructure<?>> dataClass) {
		register(new NStructureReg(typeOf(typeOf), cls, dataClass, getStructureDisposeMethod(dataClass)));
	}

	/**
	 * Registers an enum (or ByteOrder) with its static get(int) and getSet(int) where present.
	 */
	public static void addEnum(NCore.NativeTypeOf typeOf, Class<?> cls) {
		register(new NEnumReg(typeOf(typeOf), cls, getMethod(cls, "get", int.class), getMethod(cls, "getSet", int.class)));
	}

	/**
	 * Registers a subclass of NByteType, NShortType, NIntType or NLongType with its constructor
	 * from the value.
	 */
	public static void addIntType(NCore.NativeTypeOf typeOf, Class<?> cls) {
		NTypeReg<?> reg;
		try {
			if (NByteType.class.isAssignableFrom(cls)) {
				reg = new NByteTypeReg(typeOf(typeOf), cls, constructor(cls, byte.class));
			} else if (NShortType.class.isAssignableFrom(cls)) {
				reg = new NShortTypeReg(typeOf(typeOf), cls, constructor(cls, short.class));
			} else if (NIntType.class.isAssignableFrom(cls)) {
				reg = new NIntTypeReg(typeOf(typeOf), cls, constructor(cls, int.class));
			} else if (NLongType.class.isAssignableFrom(cls)) {
				reg = new NLongTypeReg(typeOf(typeOf), cls, constructor(cls, long.class));
			} else {
				throw new IllegalArgumentException("cls is not an integer-like type");
			}
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(e);
		}
		register(reg);
	}

	private static Constructor<?> constructor(Class<?> cls, Class<?> parameterType) throws NoSuchMethodException {
		Constructor<?> c = cls.getDeclaredConstructor(parameterType);
		c.setAccessible(true);
		return c;
	}

	private static Method getMethod(Class<?> cls, String name, Class<?>... parameterTypes) {
		try {
			return cls.getMethod(name, parameterTypes);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	/**
	 * Returns the data class's static dispose(Pointer), or null when it has none.
	 */
	public static Method getStructureDisposeMethod(Class<? extends NStructure<?>> dataClass) {
		return getMethod(dataClass, "dispose", Pointer.class);
	}

	/**
	 * Initializes cls first, then returns the registration of cls, of one of its interfaces or
	 * of its nearest registered superclass; null when there is none.
	 */
	public static NTypeReg<?> get(Class<?> cls) {
		ensureInit(cls);
		synchronized (NTypeMap.class) {
			return find(cls);
		}
	}

	private static NTypeReg<?> find(Class<?> cls) {
		if (cls == null) {
			return null;
		}
		NTypeReg<?> reg = byClass.get(cls);
		for (int i = 0; reg == null && i < cls.getInterfaces().length; i++) {
			reg = find(cls.getInterfaces()[i]);
		}
		return reg != null ? reg : find(cls.getSuperclass());
	}

	/**
	 * Returns a registration of the native type hType whose class is assignable to cls. Failing
	 * that, the registration of cls (which may have another type handle), else any of hType.
	 * cls is initialized first, so the subclasses that it registers are found.
	 */
	public static NTypeReg<?> get(Pointer hType, Class<?> cls) {
		if (cls != null) {
			ensureInit(cls);
		}
		List<NTypeReg<?>> regs;
		synchronized (NTypeMap.class) {
			regs = byType.get(hType);
			if (regs != null) {
				for (NTypeReg<?> reg : regs) {
					if (cls == null || cls.isAssignableFrom(reg.getCls())) {
						return reg;
					}
				}
			}
		}
		NTypeReg<?> reg = cls == null ? null : get(cls);
		return reg != null || regs == null ? reg : regs.get(0);
	}

	/**
	 * True for the classes with a built-in native type: primitives and their wrappers, String,
	 * NativeSize, Pointer, Date, UUID, NRational and NComplex.
	 */
	public static boolean isSimple(Class<?> cls) {
		return simpleClasses.contains(cls);
	}

	/**
	 * True for basic types with a code from BYTE to COMPLEX. Enums, structures and integer-like
	 * types are not basic.
	 */
	public static boolean isSimple(NType type) {
		if (!type.isBasic()) {
			return false;
		}
		NTypeCode code = type.getTypeCode();
		return code.compareTo(NTypeCode.BYTE) >= 0 && code.compareTo(NTypeCode.COMPLEX) <= 0;
	}
}
