// Stand-in for WorldGuard's DefaultFlag: the flags the plug-in sets.
package com.sk89q.worldguard.protection.flags;

public final class DefaultFlag {
	public static final StateFlag DESTROY_VEHICLE = new StateFlag();
	public static final StateFlag PLACE_VEHICLE = new StateFlag();
}
