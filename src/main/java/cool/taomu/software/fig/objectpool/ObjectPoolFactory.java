/*
 * Keeps one keyed commons-pool2 pool for the whole JVM, with one sub-pool per class. When a class
 * has no idle instance, the pool creates a fresh bean through FigClassLoaderManage.getBean, and
 * Borrowed hands the instance back on close.
 */
package cool.taomu.software.fig.objectpool;

import cool.taomu.software.fig.classloader.FigClassLoaderManage;

import org.apache.commons.pool2.BaseKeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericKeyedObjectPool;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Pure;

/**
 * One pool per class of the beans made by FigClassLoaderManage.
 */
public class ObjectPoolFactory {

	/**
	 * Uses GenericKeyedObjectPool's default settings, so once a class's sub-pool limit is reached,
	 * borrowing blocks until an instance is returned.
	 */
	private static final GenericKeyedObjectPool<Class<?>, Object> pool = new GenericKeyedObjectPool<Class<?>, Object>(
			new BaseKeyedPooledObjectFactory<Class<?>, Object>() {
				@Override
				public Object create(Class<?> zlass) {
					return new FigClassLoaderManage().getBean(zlass);
				}

				@Override
				public PooledObject<Object> wrap(Object value) {
					return new DefaultPooledObject<Object>(value);
				}
			});

	public static Borrowed borrowObject(Class<?> zlass) {
		try {
			// A failure from the pool or from getBean is rethrown unchecked through sneakyThrow.
			return new Borrowed(zlass, pool.borrowObject(zlass));
		} catch (Throwable e) {
			throw Exceptions.sneakyThrow(e);
		}
	}

	/**
	 * A borrowed instance; close gives it back to the pool.
	 */
	public static class Borrowed implements AutoCloseable {
		private final Class<?> zlass;
		private final Object instance;

		private Borrowed(Class<?> zlass, Object instance) {
			this.zlass = zlass;
			this.instance = instance;
		}

		@Pure
		public Object getInstance() {
			return instance;
		}

		/**
		 * Call once per borrow, for example through try-with-resources; the instance must not be
		 * used afterwards.
		 */
		@Override
		public void close() {
			pool.returnObject(zlass, instance);
		}
	}
}
