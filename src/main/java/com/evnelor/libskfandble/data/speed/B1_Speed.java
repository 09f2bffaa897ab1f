/*
 * Builds the 4-byte request for the real-time speed: 0xB1, 0xC7, the length 4, and a CRC8 that
 * overwrites the second copy of the length.
 */
package com.evnelor.libskfandble.data.speed;

import com.evnelor.libskfandble.component.Crc8;
import com.evnelor.libskfandble.data.interfaces.B1;

/** 0XB1_0XC7
 *
 *
 * 请求实时转速
 *
 */
public class B1_Speed implements B1{
	public static final byte mstCmd = (byte) 0xB1;
	public static final byte extCmd = (byte) 0xC7;
	
	public final static byte cmdLen = 4;
	private byte verify =0;
	

	@Override
    public byte[] toBytes() {
		byte[] bytes = {mstCmd,extCmd,cmdLen,cmdLen};
		bytes[3]= Crc8.calcCrc8(bytes);
		return bytes;
	}

	@Override
	public byte getExtCmd() {
		return extCmd;
	}
}
