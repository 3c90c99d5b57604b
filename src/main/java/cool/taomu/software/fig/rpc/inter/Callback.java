/*
 * Single-method hook that receives an RpcResultEntity typed by T.
 */
package cool.taomu.software.fig.rpc.inter;

import cool.taomu.software.fig.rpc.entity.RpcResultEntity;

public interface Callback<T> {
	void call(RpcResultEntity<T> result);
}
