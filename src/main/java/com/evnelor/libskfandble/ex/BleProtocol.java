/*
 * Builds the command frames sent to the device as byte arrays. The hand-built frames start with
 * BLE_MAJOR, then a command byte and the total frame length. The CRC from Crc8.calcCrc8 always
 * goes at index 3. The IAP-info and product-ID frames come instead from the toBytes output of
 * newly created data objects.
 */
package com.evnelor.libskfandble.ex;

import com.evnelor.libskfandble.component.Crc8;
import com.evnelor.libskfandble.data.iap.B1_IapInfo;
import com.evnelor.libskfandble.data.productId.B1_ProductId;

/**
 *
 * CMD_SAMPLE 0xC0;
 * CMD_POWER 0xD5;
 */
public class BleProtocol {

    /**
     * Query-type codes for hardware information, kept as compile-time constants inside a
     * package-private inner class.
     */
    class HardwareInfoType {
        public static final byte VENDOR_INFO = 0x01;  //制造商信息查询
        public static final byte USER_INFO = 0x02;  //客户识别码
        public static final byte MCPU_INFO = 0x03;  //MCU信息查询
        public static final byte WIRELESS_INFO = 0x04;  //无线模块信息查询
        public static final byte RFID_INFO = 0x05; //RFID 枚举值
        public static final byte PRE_SENSOR_INFO = 0x06; //预置传感器信息查询
        public static final byte TEMP_SENSOR_INFO = 0x07; //温度补偿参数查询
        public static final byte BATTERY_INFO = 0x08; //电池校正参数查询
    }

    /**
     * First byte of every frame this class assembles by hand.
     */
    public static final byte BLE_MAJOR = (byte) 0xB1;
    public static final byte BLE_MINOR = (byte) 0xBB;

    public static final byte BLE_IAP = (byte) 0xBF;
    public static final byte CMD_POWER = (byte) 0xD5;
    public static final byte CMD_SAMPLE = (byte) 0xC0;
    public static final byte CMD_POWER_DOWN = (byte) 0xCE;
    /**
     * IapHandler compares byte 1 of a reply with this value to choose the info-reply parser.
     */
    public static final byte CMD_IAP_INFO = (byte) 0xE0;

    /**
     * Four-byte sample frame: BLE_MAJOR, CMD_SAMPLE, total length 4, then CRC. Byte 3 holds the
     * length when the array goes to Crc8.calcCrc8, and is then replaced by the result.
     */
    public byte[] getTemp_cmdEX() {
        byte cmd[] = new byte[4];
        cmd[0] = BLE_MAJOR;
        cmd[1] = CMD_SAMPLE;
        cmd[2] = 0x04;
        cmd[3] = 0x04;
        cmd[3] = Crc8.calcCrc8(cmd);

        return cmd;
    }

    /**
     * Five bytes: the same layout as the sample frame plus a trailing 0x01 at index 4. The CRC is
     * computed over all five bytes while index 3 still holds the length 5, and then it overwrites
     * that length.
     */
    public byte[] getPower_SOC() {
        byte cmd[] = new byte[5];
        cmd[0] = BLE_MAJOR;
        cmd[1] = CMD_POWER;
        cmd[2] = 0x05;
        cmd[3] = 0x05;
        cmd[4] = 0x01;
        cmd[3] = Crc8.calcCrc8(cmd);
        return cmd;
    }

    /**
     * Returns whatever a default B1_IapInfo serializes to; no fields are set here.
     */
    public byte[] getIAP_INFO() {
        B1_IapInfo iapInfo = new B1_IapInfo();
        return iapInfo.toBytes();
    }

    public byte[] getPINFO() {
        B1_ProductId productId = new B1_ProductId();
        return productId.toBytes();
    }

    /**
     * Same four-byte layout and CRC placement as the sample frame, with CMD_POWER_DOWN as the
     * command.
     */
    public byte[] getPOWER_DOWN() {
        byte cmd[] = new byte[4];
        cmd[0] = BLE_MAJOR;
        cmd[1] = CMD_POWER_DOWN;
        cmd[2] = 0x04;
        cmd[3] = 0x04;
        cmd[3] = Crc8.calcCrc8(cmd);
        return cmd;
    }

}
