// Stand-in for WorldGuard's RegionManager: the regions of one world, saved with their corners,
// owners and members to a YAML file and read back from it when created.
package com.sk89q.worldguard.protection.managers;

import com.sk89q.worldedit.Vector;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.databases.ProtectionDatabaseException;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class RegionManager {
	private final File file;
	private final Map<String, ProtectedRegion> regions = new LinkedHashMap<>();

	@SuppressWarnings("unchecked")
	public RegionManager(File file) {
		this.file = file;
		if (!file.exists()) return;
		try (Reader reader = Files.newBufferedReader(file.toPath())) {
			Map<String, Map<String, List<Object>>> saved = new Yaml().load(reader);
			if (saved == null) return;
			saved.forEach((id, data) -> {
				ProtectedRegion region = new ProtectedRegion(id, vector(data.get("min")), vector(data.get("max")));
				data.get("owners").forEach(name -> region.getOwners().addPlayer(name.toString()));
				data.get("members").forEach(name -> region.getMembers().addPlayer(name.toString()));
				addRegion(region);
			});
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static Vector vector(List<Object> xyz) {
		return new Vector(((Number) xyz.get(0)).doubleValue(), ((Number) xyz.get(1)).doubleValue(), ((Number) xyz.get(2)).doubleValue());
	}

	private static List<Double> list(Vector vector) {
		return List.of(vector.getX(), vector.getY(), vector.getZ());
	}

	public ProtectedRegion getRegionExact(String id) {
		return regions.get(id);
	}

	public void addRegion(ProtectedRegion region) {
		// Keys keep their case here, so lookups and removals match ids exactly, whereas WorldGuard
		// matches region ids without regard to case.
		regions.put(region.getId(), region);
	}

	public void removeRegion(String id) {
		regions.remove(id);
	}

	public ApplicableRegionSet getApplicableRegions(Vector point) {
		List<ProtectedRegion> found = new ArrayList<>();
		for (ProtectedRegion region : regions.values()) {
			if (region.contains(point)) found.add(region);
		}
		return new ApplicableRegionSet(found);
	}

	public void save() throws ProtectionDatabaseException {
		Map<String, Object> saved = new LinkedHashMap<>();
		for (ProtectedRegion region : regions.values()) {
			Map<String, Object> data = new LinkedHashMap<>();
			data.put("min", list(region.getMinimumPoint()));
			data.put("max", list(region.getMaximumPoint()));
			data.put("owners", new ArrayList<>(region.getOwners().getPlayers()));
			data.put("members", new ArrayList<>(region.getMembers().getPlayers()));
			saved.put(region.getId(), data);
		}
		try {
			file.getParentFile().mkdirs();
			Files.writeString(file.toPath(), new Yaml().dump(saved));
		} catch (IOException e) {
			throw new ProtectionDatabaseException(e);
		}
	}
}
