/*
 * Generic holder for one value; no constructor takes it, so setData fills it, and toString prints
 * only that value through the Xtend ToStringBuilder.
 */
package cool.taomu.software.fig.entity;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend.lib.annotations.ToString;
import org.eclipse.xtext.xbase.lib.Pure;
import org.eclipse.xtext.xbase.lib.util.ToStringBuilder;

/**
 * Data sent as JSON by SenderEntity.addFigData.
 */
@Accessors
@ToString
public class FigData<T> {

	private T data;

	@Pure
	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	@Override
	@Pure
	public String toString() {
		ToStringBuilder b = new ToStringBuilder(this);
		b.add("data", data);
		return b.toString();
	}
}
