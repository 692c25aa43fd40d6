package app.protocol;

/**
 * device packet
 */
public class DevicePacket {
    /**
     * properties
     */
    private int userId;
    private byte[] payload;

    /**
     * getter
     *
     * @return user id
     */
    public int getUserId() {
        return userId;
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
     * @param userId user id
     */
    public void setUserId(int userId) {
        this.userId = userId;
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
