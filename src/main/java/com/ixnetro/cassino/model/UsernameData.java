/*
 * Plain holder of four public fields, with no behaviour or checks of its own.
 */
package com.ixnetro.cassino.model;

public class UsernameData {
	
	public long messageNum;
	public long serverId;
	public String username;
	public String reclaimHint;
	
}
