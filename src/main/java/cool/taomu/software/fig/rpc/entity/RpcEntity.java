/*
 * Describes one remote method call in a serializable form. The interface, return and parameter
 * types are kept as class names, and the arguments are kept as given. The constructor turns Class
 * objects into names. getInter, getReturnType and getParameterTypes turn those names back into
 * Class objects through a new FigClassLoaderManage on each call, so they depend on that manager
 * resolving the stored names. A timestamp in seconds comes from NTPUnixTimestamp when the object
 * is built, and valid is a string set afterwards. Equality and hashing cover every field,
 * including timestamp and valid.
 */
package cool.taomu.software.fig.rpc.entity;

import cool.taomu.software.fig.classloader.FigClassLoaderManage;
import cool.taomu.software.fig.utils.NTPUnixTimestamp;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Vector;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend.lib.annotations.EqualsHashCode;
import org.eclipse.xtend.lib.annotations.ToString;
import org.eclipse.xtext.xbase.lib.Pure;
import org.eclipse.xtext.xbase.lib.util.ToStringBuilder;

@Accessors
@ToString
@EqualsHashCode
public class RpcEntity implements Serializable {

	private String inter;

	private String methodName;

	private String returnType;

	private String[] parameterTypes;

	private Object[] arguments;

	/**
	 * Seconds since the Unix epoch, taken when the object is built. Field initializers run before
	 * the constructor body, so this may mean a round trip to the configured NTP server first.
	 */
	private long timestamp = new NTPUnixTimestamp().unixTimestamp();

	/**
	 * The constructor does not set this, so it stays null until setValid is called.
	 */
	private String valid;

	/**
	 * Stores getName() of each type, so String.class becomes "java.lang.String" and int.class
	 * becomes "int". An empty parameterTypes array gives an empty name array, and arguments keeps
	 * the very array passed in.
	 */
	public RpcEntity(final Class<?> inter, final String methodName, final Class<?> returnType,
			final Class<?>[] parameterTypes, final Object... arguments) {

		this.inter = inter.getName();
		this.methodName = methodName;
		this.returnType = returnType.getName();
		Vector<String> ptypes = new Vector<>();
		for (Class<?> type : parameterTypes) {
			ptypes.add(type.getName());
		}
		this.parameterTypes = new String[ptypes.size()];
		this.parameterTypes = ptypes.toArray(this.parameterTypes);
		this.arguments = arguments;
	}

	/**
	 * Resolves the stored name again on every call; nothing is cached.
	 */
	public Class<?> getInter() {
		FigClassLoaderManage fig = new FigClassLoaderManage();
		return fig.getClassLoader(this.inter);
	}

	public Class<?> getReturnType() {
		FigClassLoaderManage fig = new FigClassLoaderManage();
		return fig.getClassLoader(this.returnType);
	}

	/**
	 * Resolves each stored name in order, so the result lines up index by index with the arguments
	 * passed to the constructor.
	 */
	public Class<?>[] getParameterTypes() {
		FigClassLoaderManage fig = new FigClassLoaderManage();
		Vector<Class<?>> ptypes = new Vector<>();
		for (String type : this.parameterTypes) {
			ptypes.add(fig.getClassLoader(type));
		}
		Class<?>[] parameterTypes = new Class[ptypes.size()];
		return ptypes.toArray(parameterTypes);
	}

	public void setInter(final String inter) {
		this.inter = inter;
	}

	@Pure
	public String getMethodName() {
		return this.methodName;
	}

	public void setMethodName(final String methodName) {
		this.methodName = methodName;
	}

	public void setReturnType(final String returnType) {
		this.returnType = returnType;
	}

	public void setParameterTypes(final String[] parameterTypes) {
		this.parameterTypes = parameterTypes;
	}

	@Pure
	public Object[] getArguments() {
		return this.arguments;
	}

	public void setArguments(final Object[] arguments) {
		this.arguments = arguments;
	}

	@Pure
	public long getTimestamp() {
		return this.timestamp;
	}

	public void setTimestamp(final long timestamp) {
		this.timestamp = timestamp;
	}

	@Pure
	public String getValid() {
		return this.valid;
	}

	public void setValid(final String valid) {
		this.valid = valid;
	}

	@Override
	@Pure
	public String toString() {
		ToStringBuilder b = new ToStringBuilder(this);
		b.add("inter", this.inter);
		b.add("methodName", this.methodName);
		b.add("returnType", this.returnType);
		b.add("parameterTypes", this.parameterTypes);
		b.add("arguments", this.arguments);
		b.add("timestamp", this.timestamp);
		b.add("valid", this.valid);
		return b.toString();
	}

	@Override
	@Pure
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		RpcEntity other = (RpcEntity) obj;
		if (this.inter == null) {
			if (other.inter != null) {
				return false;
			}
		} else if (!this.inter.equals(other.inter)) {
			return false;
		}
		if (this.methodName == null) {
			if (other.methodName != null) {
				return false;
			}
		} else if (!this.methodName.equals(other.methodName)) {
			return false;
		}
		if (this.returnType == null) {
			if (other.returnType != null) {
				return false;
			}
		} else if (!this.returnType.equals(other.returnType)) {
			return false;
		}
		if (this.parameterTypes == null) {
			if (other.parameterTypes != null) {
				return false;
			}
		} else if (!Arrays.deepEquals(this.parameterTypes, other.parameterTypes)) {
			return false;
		}
		if (this.arguments == null) {
			if (other.arguments != null) {
				return false;
			}
		} else if (!Arrays.deepEquals(this.arguments, other.arguments)) {
			return false;
		}
		// The timestamp is compared too, so two entities for the same call built in different
		// seconds are not equal.
		if (other.timestamp != this.timestamp) {
			return false;
		}
		if (this.valid == null) {
			if (other.valid != null) {
				return false;
			}
		} else if (!this.valid.equals(other.valid)) {
			return false;
		}
		return true;
	}

	@Override
	@Pure
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.inter == null) ? 0 : this.inter.hashCode());
		result = prime * result + ((this.methodName == null) ? 0 : this.methodName.hashCode());
		result = prime * result + ((this.returnType == null) ? 0 : this.returnType.hashCode());
		result = prime * result + ((this.parameterTypes == null) ? 0 : Arrays.deepHashCode(this.parameterTypes));
		result = prime * result + ((this.arguments == null) ? 0 : Arrays.deepHashCode(this.arguments));
		// Folds the 64-bit timestamp into an int by XOR of its high and low halves; for 1000 the
		// high half is 0, so it adds 1000.
		result = prime * result + (int) (this.timestamp ^ (this.timestamp >>> 32));
		return prime * result + ((this.valid == null) ? 0 : this.valid.hashCode());
	}
}
