// Stand-in for WorldGuard's DefaultDomain: a set of player names, matched ignoring case.
package com.sk89q.worldguard.domains;

import java.util.Set;
import java.util.TreeSet;

public class DefaultDomain {
	private final Set<String> players = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

	public void addPlayer(String name) {
		players.add(name);
	}

	public void removePlayer(String name) {
		players.remove(name);
	}

	public Set<String> getPlayers() {
		return players;
	}

	public int size() {
		return players.size();
	}
}
