// Stand-in for WorldGuard's ProtectedRegion, in its one cuboid kind: the blocks from one corner
// to the other, both included, with owners, members and flags.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.Vector;
import com.sk89q.worldguard.domains.DefaultDomain;
import com.sk89q.worldguard.protection.flags.StateFlag;

import java.util.HashMap;
import java.util.Map;

public class ProtectedRegion {
	private final String id;
	private final Vector min, max;
	private DefaultDomain owners = new DefaultDomain();
	private DefaultDomain members = new DefaultDomain();
	private final Map<StateFlag, StateFlag.State> flags = new HashMap<>();

	public ProtectedRegion(String id, Vector corner, Vector other) {
		this.id = id;
		min = new Vector(Math.min(corner.getX(), other.getX()), Math.min(corner.getY(), other.getY()), Math.min(corner.getZ(), other.getZ()));
		max = new Vector(Math.max(corner.getX(), other.getX()), Math.max(corner.getY(), other.getY()), Math.max(corner.getZ(), other.getZ()));
	}

	public String getId() {
		return id;
	}

	public Vector getMinimumPoint() {
		return min;
	}

	public Vector getMaximumPoint() {
		return max;
	}

	/** The number of blocks in the region. */
	public int volume() {
		return (int) ((max.getX() - min.getX() + 1) * (max.getY() - min.getY() + 1) * (max.getZ() - min.getZ() + 1));
	}

	/** Whether the block at this point lies in the region. */
	public boolean contains(Vector point) {
		return within(point.getX(), min.getX(), max.getX()) && within(point.getY(), min.getY(), max.getY())
				&& within(point.getZ(), min.getZ(), max.getZ());
	}

	private static boolean within(double value, double low, double high) {
		return Math.floor(value) >= low && Math.floor(value) <= high;
	}

	public DefaultDomain getOwners() {
		return owners;
	}

	public void setOwners(DefaultDomain owners) {
		this.owners = owners;
	}

	public DefaultDomain getMembers() {
		return members;
	}

	public void setMembers(DefaultDomain members) {
		this.members = members;
	}

	public void setFlag(StateFlag flag, StateFlag.State value) {
		flags.put(flag, value);
	}

	public StateFlag.State getFlag(StateFlag flag) {
		return flags.get(flag);
	}
}
