package cool.taomus.software.fig.cache;

import cool.taomu.software.fig.configure.ConfigureManage;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.SerializationUtils;
import org.eclipse.xtext.xbase.lib.Exceptions;

/**
 * Keeps values in memory and, serialized, in a file per key under the configured cacheDir, so
 * that the nodes of a cluster sharing that directory can read each other's values.
 */
public class FigCache {

	private static final FigCache instance = new FigCache();

	private final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<String, Object>();

	private FigCache() {
	}

	public static FigCache getInstance() {
		return instance;
	}

	/**
	 * The live object: changes made to it are seen by the next get.
	 */
	public Object get(String key) {
		return values.computeIfAbsent(key, this::read);
	}

	public String store(String key, Object value) {
		values.put(key, value);
		try {
			File file = file(key);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), SerializationUtils.serialize((Serializable) value));
		} catch (Throwable e) {
			throw Exceptions.sneakyThrow(e);
		}
		return key;
	}

	/**
	 * 重新读取文件中的值
	 */
	public void refresh(String key) {
		Object value = read(key);
		if (value != null) {
			values.put(key, value);
		}
	}

	private Object read(String key) {
		try {
			File file = file(key);
			return file.isFile() ? SerializationUtils.deserialize(Files.readAllBytes(file.toPath())) : null;
		} catch (Throwable e) {
			throw Exceptions.sneakyThrow(e);
		}
	}

	private File file(String key) {
		return new File(ConfigureManage.loadConfig().getCacheDir(), key);
	}
}
