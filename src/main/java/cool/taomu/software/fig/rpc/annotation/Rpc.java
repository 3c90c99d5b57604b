/*
 * Runtime-retained annotation for types; its single value names a class that implements IRpc, and
 * reflection can read it while the program runs.
 */
package cool.taomu.software.fig.rpc.annotation;

import cool.taomu.software.fig.rpc.inter.IRpc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Rpc {

	Class<? extends IRpc> value();

}
