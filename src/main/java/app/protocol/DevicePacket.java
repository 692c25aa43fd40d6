package app.protocol;

/**
 * device packet
 */
public class DevicePacket {
    /**
     * properties
     */
    private int type;
    private byte[] payload;

    /**
     * getter
     *
     * @return type
     */
    public int getType() {
        return type;
    }

    /**
     * getter
     *
     * @return payload
     */
    public byte[] getPayload() {
        return payload;
    }

    /**
     * setter
     *
     * @param type type
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * setter
     *
     * @param payload payload
     */
    public void setPayload(byte[] payload) {
        this.payload = payload;
    }
}
