/*
 * Two fixed players with ids 1 and 2 are created in a static block, and the private constructor
 * prevents other instances. getOppositePlayer swaps them by identity, and equals compares ids.
 */
package com.ixnetro.cassino.model;

public class Player {

	public static final Player PLAYER;
	
	public static final Player OPPONENT;
	
	private String name;
	private int id;
	
	static {
		PLAYER = new Player(1);
		PLAYER.name = "PLAYER";
		OPPONENT = new Player(2);
		OPPONENT.name = "OPPONENT";
	}
	
	private Player (int i) {
		id = i;
	}
	
	public Player getOppositePlayer() {
		if (this == PLAYER) {
			return OPPONENT;
		}
		else if (this == OPPONENT) {
			return PLAYER;
		}
		else {
			return null;
		}
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public int getId() {
		return id;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == null) return false;
		try {
			Player p = (Player) o;
			if (p.id == id) {
				return true;
			}
		} catch (ClassCastException e) {
			return false;
		}
		return false;
	}
}
