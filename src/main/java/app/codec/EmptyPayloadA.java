/*
 * PayloadBase subclass whose emptyPayload override obtains its bytes by decoding a fixed string
 * through ByteUtils.
 */
package app.codec;

final class EmptyPayloadA extends PayloadBase {

    EmptyPayloadA(byte[] payload) {
        super(payload);
    }


    @Override
    protected final byte[] emptyPayload() {
        return ByteUtils.decode("");
    }

}
