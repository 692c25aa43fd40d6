package app.protocol;

/**
 * packet buffer
 */
public class PacketBuffer {
    /**
     * properties
     */
    private byte[] data;
    private int count = 0;

    /**
     * getter
     *
     * @return data
     */
    public byte[] getData() {
        return data;
    }

    /**
     * getter
     *
     * @return count
     */
    public int getCount() {
        return count;
    }

    /**
     * setter
     *
     * @param data data
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * setter
     *
     * @param count count
     */
    public void setCount(int count) {
        this.count = count;
    }
}
