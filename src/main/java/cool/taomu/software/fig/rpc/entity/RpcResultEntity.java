/*
 * Holds the generic value a remote call returns, with a hand-written getter and setter beside
 * @Accessors.
 */
package cool.taomu.software.fig.rpc.entity;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Pure;

/**
 * The value a remote call returns.
 */
@Accessors
public class RpcResultEntity<T> {

	private T result;

	@Pure
	public T getResult() {
		return result;
	}

	public void setResult(T result) {
		this.result = result;
	}
}
