package cool.taomu.software.fig.classloader;

/**
 * 类加载器
 */
public class FigClassLoader extends ClassLoader {
}
