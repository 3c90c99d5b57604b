package cool.taomu.software.fig.crypto;

/**
 * Encodes the data it was given.
 */
public interface ICrypto {
	ICrypto setData(byte[] data);

	byte[] encode();
}
