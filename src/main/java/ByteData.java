/**
 * Pairs a one-byte kind tag with a raw byte array.
 */
public final class ByteData {
	byte kind;
	byte [] data;

}
