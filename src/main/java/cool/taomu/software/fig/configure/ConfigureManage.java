/*
 * Reads fig.yml into a ConfigureEntity with SnakeYAML, preferring the file at configPath. Nothing
 * is cached, so each loadConfig call parses again and sees edits or a changed configPath.
 */
package cool.taomu.software.fig.configure;

import cool.taomu.software.fig.configure.entity.ConfigureEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.eclipse.xtext.xbase.lib.Exceptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

public class ConfigureManage {

	/**
	 * 配置文件路径，默认取系统属性 fig.configure；文件不存在时使用 classpath 中的 fig.yml
	 */
	public static String configPath = System.getProperty("fig.configure");

	public static ConfigureEntity loadConfig() {
		// The Constructor binds the root mapping to ConfigureEntity, so keys must match its
		// properties.
		Yaml yaml = new Yaml(new Constructor(ConfigureEntity.class, new LoaderOptions()));
		try (InputStream input = configPath != null && new File(configPath).isFile()
				? new FileInputStream(configPath)
				: ConfigureManage.class.getClassLoader().getResourceAsStream("fig.yml")) {
			return yaml.load(input);
		} catch (Throwable e) {
			throw Exceptions.sneakyThrow(e);
		}
	}
}
