// Stand-in for WorldGuard's StateFlag: a region flag that allows or denies.
package com.sk89q.worldguard.protection.flags;

public class StateFlag {
	public enum State {
		ALLOW, DENY
	}
}
