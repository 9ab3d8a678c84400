/*
 * PayloadBase subclass whose emptyPayload override obtains its bytes by decoding a fixed string
 * through ByteUtils.
 */
package app.codec;

final class EmptyPayloadB extends PayloadBase {

    EmptyPayloadB(byte[] payload) {
        super(payload);
    }


    @Override
    protected final byte[] emptyPayload() {
        return ByteUtils.decode("");
    }

}
