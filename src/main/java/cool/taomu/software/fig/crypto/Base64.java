/*
 * Encodes the held bytes with the JDK's standard Base64 encoder into a new array; setData returns
 * this so calls chain.
 */
package cool.taomu.software.fig.crypto;

public class Base64 implements ICrypto {

	private byte[] data;

	public Base64(byte[] data) {
		this.data = data;
	}

	@Override
	public ICrypto setData(byte[] data) {
		this.data = data;
		return this;
	}

	@Override
	public byte[] encode() {
		return java.util.Base64.getEncoder().encode(data);
	}
}
