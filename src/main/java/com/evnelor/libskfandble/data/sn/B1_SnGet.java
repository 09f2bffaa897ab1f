/*
 * Builds the 4-byte request that reads the device serial number, and parses an 11-byte serial
 * number out of the device's reply.
 */
package com.evnelor.libskfandble.data.sn;

import com.evnelor.libskfandble.component.Crc8;
import com.evnelor.libskfandble.data.interfaces.B1_BB;

/** 0XB1_0XCB
 *
 *
 *
 * 读序列号
 *
 */
public class B1_SnGet implements B1_BB {
	public static final byte mstCmd = (byte) 0xB1;
	public static final byte extCmd = (byte) 0xCB;
	
	private byte cmdLen;
	private byte verify;
	String sn;// len 11
	

	public B1_SnGet() {
		cmdLen = 4;
		verify = 4;
	}

	@Override
	public byte[] toBytes() {
		byte[] bytes = new byte[4];
		bytes[0] = mstCmd;
		bytes[1] = extCmd;
		bytes[2] = bytes[3] = cmdLen;
		// The CRC is computed while byte 3 still holds the length, and the result then replaces
		// that byte.
		bytes[3] = Crc8.calcCrc8(bytes);
		return bytes;
	}

	@Override
	public void bytes2Obj(byte[] bytes) {
		byte[] snbytes= new byte[11];
		// The serial number starts at offset 4, so the reply must hold at least 15 bytes or
		// arraycopy throws.
		System.arraycopy(bytes, 4, snbytes, 0, 11);

		sn= new String(snbytes);
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn= sn;
	}

	@Override
	public byte getExtCmd() {
		return extCmd;
	}
}
