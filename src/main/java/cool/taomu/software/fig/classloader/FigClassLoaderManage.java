/*
 * Builds objects by reflection and injects their annotated fields, recursing into each injected
 * type, and resolves class names to Class objects, primitive names included. Both methods rethrow
 * reflection failures through sneakyThrow, so callers see no checked exceptions.
 */
package cool.taomu.software.fig.classloader;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.xtext.xbase.lib.Exceptions;

/**
 * Creates beans and fills their {@link Autowired} fields.
 */
public class FigClassLoaderManage {

	/**
	 * Keyed by Class.getName, so "int" maps to int.class; Class.forName cannot resolve primitive
	 * names.
	 */
	private static final Map<String, Class<?>> PRIMITIVES = new HashMap<String, Class<?>>();

	static {
		for (Class<?> type : new Class<?>[] { void.class, boolean.class, byte.class, char.class, short.class,
				int.class, long.class, float.class, double.class }) {
			PRIMITIVES.put(type.getName(), type);
		}
	}

	/**
	 * 注入字段；没有 value 时注入字段自身的类型
	 */
	@Documented
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface Autowired {
		/**
		 * Object.class marks "no value given", so a field cannot ask for Object itself by naming
		 * it.
		 */
		Class<?> value() default Object.class;
	}

	/**
	 * Every call makes a new instance, its Autowired fields filled with beans of their own.
	 */
	public Object getBean(Class<?> zlass) {
		try {
			// The class needs a no-argument constructor; setAccessible lets a private one be used.
			Constructor<?> constructor = zlass.getDeclaredConstructor();
			constructor.setAccessible(true);
			Object bean = constructor.newInstance();
			// Walks up to Object, so fields declared in superclasses are injected as well.
			for (Class<?> type = zlass; type != null; type = type.getSuperclass()) {
				for (Field field : type.getDeclaredFields()) {
					Autowired autowired = field.getAnnotation(Autowired.class);
					if (autowired != null) {
						// Example: @Autowired(MQTTPingResp.class) on an IResponse field yields an
						// MQTTPingResp, while a bare @Autowired builds the field's declared type.
						Class<?> beanType = autowired.value() == Object.class ? field.getType() : autowired.value();
						field.setAccessible(true);
						field.set(bean, getBean(beanType));
					}
				}
			}
			return bean;
		} catch (Throwable e) {
			throw Exceptions.sneakyThrow(e);
		}
	}

	public Class<?> getClassLoader(String name) {
		try {
			Class<?> primitive = PRIMITIVES.get(name);
			// Primitive names come from the map; anything else goes to Class.forName.
			return primitive != null ? primitive : Class.forName(name);
		} catch (Throwable e) {
			throw Exceptions.sneakyThrow(e);
		}
	}
}
