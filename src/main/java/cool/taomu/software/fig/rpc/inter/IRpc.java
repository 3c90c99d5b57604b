/*
 * Empty marker interface; the Rpc annotation's value must be a class that implements it.
 */
package cool.taomu.software.fig.rpc.inter;

public interface IRpc {
}
