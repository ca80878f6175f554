/*
 * Plain record of one discovered host: its name, IP address and port; toString leaves out the
 * port.
 */
package com.alrinex.fileexplorer.nbt;

import java.io.Serializable;

public class NbtInfo implements Serializable {
	public String computerName;
	public String ip;
	public int port;
	
	@Override
	public String toString() {
		return "Computer:" + computerName + " ,IP:" + ip;
	}
}
