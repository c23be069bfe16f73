/*
 * Cipher contract that RtmpConnector applies to incoming and outgoing bytes under RTMPE.
 */
package rtmp;

/**
 * A stream cipher that transforms bytes in order, as RC4 does for RTMPE.
 */
public interface RtmpChunkStream {

    void encrypt(byte[] source, int sourceOffset, byte[] destination, int destinationOffset, int length);
}
