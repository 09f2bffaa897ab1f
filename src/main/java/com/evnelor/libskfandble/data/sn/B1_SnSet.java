/*
 * Builds the 15-byte frame that writes an 11-byte serial number: the two command bytes, the length
 * 15, a CRC byte, then the serial number from offset 4.
 */
package com.evnelor.libskfandble.data.sn;

import com.evnelor.libskfandble.component.Crc8;
import com.evnelor.libskfandble.data.interfaces.B1;

/** 0XB1_0XCA
 * 
 * 
 * 写序列号
 * 
 *
 */
public class B1_SnSet implements B1 {
	public static final byte mstCmd = (byte) 0xB1;
	public static final byte extCmd = (byte) 0xCA;
	
	private byte cmdLen ;
	private byte verify ;
	private byte[] sn ;// len 11
	
	
	public B1_SnSet(byte[] sn) {
		super();
		// A null array throws NullPointerException here, and any length other than 11 is rejected,
		// so toBytes can always copy exactly 11 bytes.
		if(sn.length!=11)throw new IllegalArgumentException("sn's length must =11");
		cmdLen = 15;
		verify = 15;
		this.sn = new byte[11];
		this.sn = sn;
	}

	@Override
    public byte[] toBytes() {
		byte[] bytes = new byte[15];
		bytes[0] = mstCmd;
		bytes[1] = extCmd;
		bytes[2] = bytes[3] = cmdLen;
		System.arraycopy(sn, 0, bytes, 4, 11);
		// The CRC covers the whole frame, with the length still in byte 3 and the serial number
		// already copied in.
		bytes[3] = Crc8.calcCrc8(bytes);
		return bytes;
	}

	@Override
	public byte getExtCmd() {
		return extCmd;
	}
}
