/*
 * Parses one device reply inside its constructor, using the same 20-byte header layout as the
 * dispatcher: little-endian result code, command and payload length, and a byte-sum checksum over
 * the first 16 bytes. A frame is marked invalid when the result is below 41000 or the checksum
 * fails, yet the command-specific fields are still filled in. Only the command, the declared
 * payload length and the log payload length are exposed through getters.
 */
package app.device.response;

import android.content.Context;

import java.util.ArrayList;

public class ResponseFrame {
  private byte[] header = new byte[4];
  private int sequence = 0;
  private int status = 0;
  private int command = 0;
  private int dataLength = 0;
  private int payloadLength = 0;
  private int deviceType = 0;
  private boolean isAck = false;
  private boolean isAllowed = false;
  private boolean isLocked = false;
  private boolean isValid = false;
  private boolean isLogResponse = false;
  private int batteryLevel = 0;
  private int level = 0;
  private int mode = 0;
  private boolean isVerified = false;
  private boolean isOpen = false;
  private boolean isRinging = false;
  private boolean isAlarm = false;
  private boolean isEnabledFlag = false;
  private boolean isBeeping = false;
  private ArrayList<String> fingerIds = new ArrayList();
  private ArrayList<String> logEntries = new ArrayList();
  private ArrayList<byte[]> fingerTemplates = new ArrayList();

    /**
     * The array must hold at least 20 bytes for the header, and 41002 frames at least 25; fields
     * are decoded in this one pass, and the class has no setters to change them later.
     */
    public ResponseFrame(byte[] data, Context ctx) {
        this.isValid = true;
        this.status = unsignedByteToInt(data[8]) + unsignedByteToInt(data[9]) * 256;
        if (this.status < 41000) {
            this.isValid = false;
        }

        this.command = unsignedByteToInt(data[10]) + unsignedByteToInt(data[11]) * 256;
        this.dataLength = unsignedByteToInt(data[12]) + unsignedByteToInt(data[13]) * 256 + unsignedByteToInt(data[14]) * 65536 + unsignedByteToInt(data[15]) * 16777216;
        int checksum = 0;

        for(int i = 0; i < 16; ++i) {
            checksum += unsignedByteToInt(data[i]);
        }

        int receivedChecksum = unsignedByteToInt(data[16]) + unsignedByteToInt(data[17]) * 256 + unsignedByteToInt(data[18]) * 65536 + unsignedByteToInt(data[19]) * 16777216;
        if (checksum != receivedChecksum) {
            this.isValid = false;
        }

        // isAck and isLogResponse depend on the command alone, whatever isValid says.
        this.isAck = this.command == 41001;
        this.isLogResponse = this.command == 41005 || this.command == 41006;
        switch(this.command) {
        // After copying bytes 0 to 3 this case falls into default, which only breaks.
        case 41001:
            this.header[0] = data[0];
            this.header[1] = data[1];
            this.header[2] = data[2];
            this.header[3] = data[3];
        default:
            break;
        case 41002:
            // Flags compare signed bytes: -1 is 0xFF, -16 is 0xF0, -128 is 0x80; batteryLevel is
            // 100 minus signed byte 23, so 0x0A gives 90.
            this.deviceType = unsignedByteToInt(data[20]);
            this.isAllowed = data[21] == 0;
            this.isLocked = data[22] == -1;
            this.batteryLevel = 100 - data[23];
            this.isOpen = data[24] == -1;
            if (data.length > 31) {
                this.isRinging = data[25] == -16;
                this.mode = data[26];
                this.level = data[27];
                this.isVerified = data[28] == 47;
                this.isAlarm = data[29] == -128;
                this.isEnabledFlag = data[30] == 15;
                this.isBeeping = data[31] == 15;
            }
            break;
        case 41003:
            this.fingerTemplates.clear();
            this.fingerIds.clear();

            // Pairs are read while the start index is below the declared length and the second
            // byte is inside the array, so a declared length of 3 still reads two pairs when the
            // array has 24 bytes or more; each id is the first byte minus 112, kept as a string.
            for(int i = 0; i < this.dataLength && i + 21 < data.length; i += 2) {
                this.fingerTemplates.add(new byte[]{data[i + 20], data[i + 21]});
                this.fingerIds.add("" + (unsignedByteToInt(data[i + 20]) - 112));
            }
            break;
        case 41004:
          this.fingerIds.clear();
          break;
        case 41005:
          this.logEntries.clear();
          // Only the log payload size is kept, as the bytes after the 20-byte header, which is
          // never negative since the header reads already need 20 bytes.
          this.payloadLength = data.length - 20;
          break;
        case 41006:
          this.logEntries.clear();
        }

    }

    private static int unsignedByteToInt(byte b) {
        return b & 255;
    }

    public int getDataLength() {
        return this.dataLength;
    }

    public int getPayloadLength() {
        return this.payloadLength;
    }

    public int getCommand() {
        return this.command;
    }
}
