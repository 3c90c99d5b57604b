/*
 * Takes a snapshot of the JVM's processor count and heap figures from java.lang.Runtime into a
 * RuntimeState bean.
 */
package cool.taomu.software.fig.utils;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend.lib.annotations.ToString;
import org.eclipse.xtext.xbase.lib.Pure;
import org.eclipse.xtext.xbase.lib.util.ToStringBuilder;

public class RuntimeStateUtils {

	/**
	 * 运行状态，内存单位：字节
	 */
	@Accessors
	@ToString
	public static class RuntimeState {
		private int availableProcessors;
		/**
		 * Free bytes within totalMemory, not within maxMemory.
		 */
		private long freeMemory;
		/**
		 * Heap currently reserved; it can grow up to maxMemory.
		 */
		private long totalMemory;
		/**
		 * Upper bound the heap may grow to; Long.MAX_VALUE when the JVM sets no limit.
		 */
		private long maxMemory;

		@Pure
		public int getAvailableProcessors() {
			return availableProcessors;
		}

		public void setAvailableProcessors(int availableProcessors) {
			this.availableProcessors = availableProcessors;
		}

		@Pure
		public long getFreeMemory() {
			return freeMemory;
		}

		public void setFreeMemory(long freeMemory) {
			this.freeMemory = freeMemory;
		}

		@Pure
		public long getTotalMemory() {
			return totalMemory;
		}

		public void setTotalMemory(long totalMemory) {
			this.totalMemory = totalMemory;
		}

		@Pure
		public long getMaxMemory() {
			return maxMemory;
		}

		public void setMaxMemory(long maxMemory) {
			this.maxMemory = maxMemory;
		}

		@Override
		@Pure
		public String toString() {
			ToStringBuilder b = new ToStringBuilder(this);
			b.add("availableProcessors", availableProcessors);
			b.add("freeMemory", freeMemory);
			b.add("totalMemory", totalMemory);
			b.add("maxMemory", maxMemory);
			return b.toString();
		}
	}

	/**
	 * Each value is read at a slightly different moment, so they need not agree exactly. Used heap
	 * is totalMemory minus freeMemory: for example, 256 MiB total with 100 MiB free means 156 MiB
	 * in use.
	 */
	public RuntimeState getRuntimeState() {
		Runtime runtime = Runtime.getRuntime();
		RuntimeState state = new RuntimeState();
		state.setAvailableProcessors(runtime.availableProcessors());
		state.setFreeMemory(runtime.freeMemory());
		state.setTotalMemory(runtime.totalMemory());
		state.setMaxMemory(runtime.maxMemory());
		return state;
	}
}
