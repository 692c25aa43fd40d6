package app.protocol;

/**
 * packet buffer
 */
public class PacketBuffer {
    /**
     * properties
     */
    private byte[] data;
    private int command = 0;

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
     * @return command
     */
    public int getCommand() {
        return command;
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
     * @param command command
     */
    public void setCommand(int command) {
        this.command = command;
    }
}
