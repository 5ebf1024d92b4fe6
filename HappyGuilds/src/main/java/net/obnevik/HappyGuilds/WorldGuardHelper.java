/*
 * Wraps one world's WorldGuard region manager so the plugin can build region ids, look up regions,
 * edit their owner and member lists, add or remove regions, and query the regions at a point. The
 * constructor looks up the WorldGuard plugin and the named world's region manager once, and every
 * later method works through that shared manager. Each method that changes a region ends by
 * calling save. Save queues a write of the whole manager on the server's main thread rather than
 * writing at once, so a change is persisted only after the calling code has returned.
 */
package net.obnevik.HappyGuilds;

import com.sk89q.worldedit.Vector;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.bukkit.BukkitUtil;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.domains.DefaultDomain;
import com.sk89q.worldguard.protection.ApplicableRegionSet;
import com.sk89q.worldguard.protection.databases.ProtectionDatabaseException;
import com.sk89q.worldguard.protection.flags.DefaultFlag;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.Calendar;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class WorldGuardHelper {
   
	// --------------------------------------------------------------------------
	// PROPERTIES
	// --------------------------------------------------------------------------
	
	private WorldGuardPlugin worldGuardPlugin;
    /**
     * Looked up by name when the helper is built; the save task is scheduled under this plugin,
     * and the edit methods log through its logger.
     */
    private JavaPlugin plugin = (JavaPlugin) Bukkit.getServer().getPluginManager().getPlugin("HappyGuilds");
    private String world;
    private RegionManager regionManager;

    // --------------------------------------------------------------------------
    // CONSTRUCTORS
    // --------------------------------------------------------------------------
    
    public WorldGuardHelper(String world) {
    	// Get references to WorldGuard API functions and to server.
        worldGuardPlugin = (WorldGuardPlugin) Bukkit.getServer().getPluginManager().getPlugin("WorldGuard");
        this.world = world;
        // The manager is fetched once here, so a helper stays bound to the world named at
        // construction, and all lookups, edits and saves go through this one instance.
        regionManager = worldGuardPlugin.getRegionManager(Bukkit.getServer().getWorld(world)); 
    }
   
    // --------------------------------------------------------------------------
    // GET METHODS
    // --------------------------------------------------------------------------
    
    // Generate WorldGuard region compatible id:  <world>/<intended use>/<current time in millis>
	public String generateWorldGuardId(String type) {
    	
		// For world "world", type "plot" and a clock reading of 1700 millis, the id is
		// "world/plot/1700".
		return world + "/" + type + "/" + Calendar.getInstance().getTimeInMillis();
		
	}
    
    public ProtectedRegion getRegion(String id) {
    	
    	// Returns null when no region has exactly this id. The owner and member methods check for that.
    	return regionManager.getRegionExact(id);
    	
    }
    
    // --------------------------------------------------------------------------
    // TODO: Rewrite generic helper functions (add/remove owner/member)
    // --------------------------------------------------------------------------
    
    /*
     * OWNER FUNCTIONS
     */
    
    public void addOwner(String id, String player) {
    	
    	// Debug
    	plugin.getLogger().info("[WorldGuardHelper] [addOwner] id: " + id + "player: " + player);
    	
        // A missing region makes the call a silent no-op: nothing is changed and no save is
        // queued.
        ProtectedRegion region = getRegion(id);
        if( region == null ) return;
        DefaultDomain owners = region.getOwners();
        owners.addPlayer(player);
        // The edited domain is set back on the region explicitly before the save is queued.
        region.setOwners(owners);
        this.save();
        
    }
    
    public void removeOwner(String id, String player) {
        
    	// Debug
    	plugin.getLogger().info("[WorldGuardHelper] [removeOwner] id: " + id + "player: " + player);
    	
        ProtectedRegion region = getRegion(id);
        if( region == null ) return;
        DefaultDomain owners = region.getOwners();
        // A save is queued whether or not the player was listed as an owner.
        owners.removePlayer(player);
        region.setOwners(owners);
        this.save();
        
    }
    
    public void removeOwners(String id) {
        
    	// Debug
    	plugin.getLogger().info("[WorldGuardHelper] [removeOwners] id: " + id);
    	
        ProtectedRegion region = getRegion(id);
        if( region == null ) return;
        // Replaces the owner list with an empty domain instead of removing names one by one;
        // members are left as they are.
        region.setOwners(new DefaultDomain());
        this.save();
        
    }
    
    /*
     * MEMBER FUNCTIONS
     */
    
    public boolean addMember(String id, String player) {
        
    	// Debug
    	plugin.getLogger().info("[WorldGuardHelper] [addMember] id: " + id + "player: " + player);
    	
    	// Attempt to get a reference to the WorldGuard region
    	ProtectedRegion region = getRegion(id);
    	// Unlike the other owner and member methods, this reports a missing region to the caller
    	// by returning false; true means the name was added and a save was queued.
    	if( region == null ) return false;
    	
    	// Get the member domain and add a player
        DefaultDomain members = region.getMembers();
        members.addPlayer(player);
        
        // Save the region
        region.setMembers(members);
        this.save();
        
        // Operation was successful
        return true;
        
    }
    
    public void removeMember(String id, String player) {
        
    	// Debug
    	plugin.getLogger().info("[WorldGuardHelper] [removeMember] id: " + id + "player: " + player);
    	
        ProtectedRegion region = getRegion(id);
        if( region == null ) return;
        DefaultDomain members = region.getMembers();
        members.removePlayer(player);
        region.setMembers(members);
        this.save();
        
    }
    
    public void removeMembers(String id) {
        
    	// Debug
    	plugin.getLogger().info("[WorldGuardHelper] [removeMembers] id: " + id);
    	
        ProtectedRegion region = getRegion(id);
        if( region == null ) return;
        // Clears all members at once; owners are left untouched.
        region.setMembers(new DefaultDomain());
        this.save();
        
    }
    
    // --------------------------------------------------------------------------
    // TODO: Rewrite generic helper functions (add/remove region)
    // --------------------------------------------------------------------------
    
    public void addRegion(ProtectedRegion region) {
    	
    	// The region joins the manager's in-memory set, and the queued save is what persists it.
    	regionManager.addRegion(region);
        this.save();
        
    }
    
    public void removeRegion(String id) {
    	
    	// Removal is by id, and a save is queued even if no region had that id.
    	regionManager.removeRegion(id);
        this.save();
        
    }
    
    public ProtectedRegion setDefaultFlags(ProtectedRegion region) {
    	
    	// Allows vehicles to be broken and placed in the region; the same region object is
    	// returned, so this call can be nested inside another call.
    	region.setFlag(DefaultFlag.DESTROY_VEHICLE, StateFlag.State.ALLOW);
        region.setFlag(DefaultFlag.PLACE_VEHICLE, StateFlag.State.ALLOW);
        return region;
        
    }
    
    public ApplicableRegionSet getRegions(Location location) {
    	
    	// Converts the Bukkit location to a WorldGuard vector and delegates to the vector
    	// overload, so both overloads query the same manager.
    	return getRegions(BukkitUtil.toVector(location));
    	
    }
    
    public ApplicableRegionSet getRegions(Vector vector) {
    	
    	return regionManager.getApplicableRegions(vector);
		
    }
    
    public LocalPlayer getLocalPlayer(Player player) {
    	
    	// Wraps the Bukkit player in WorldGuard's own player type through the WorldGuard plugin
    	// found in the constructor.
    	return worldGuardPlugin.wrapPlayer(player);
    	
    }
   
    // --------------------------------------------------------------------------
    // HELPER FUNCTIONS
    // --------------------------------------------------------------------------
    
    /*
     * Schedules the region save as a task on the server's main thread.
     */
    public void save() {
    	
    	// A delay of 0 ticks runs the save on the main thread at a later tick, so every edit
    	// method returns before anything is written, and several edits each queue their own save
    	// of the whole manager.
    	Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
    		
    		public void run() {
    			
    			try {
								
	    			regionManager.save();
	    			
				} catch (ProtectionDatabaseException e) {
					
					// A failed save is only printed; the edit method that queued it has already
					// returned, so its caller gets no signal and the in-memory change stays
					// unsaved.
					e.printStackTrace();
					
				}
    			
    		}
    		
    	}, 0L);
    	
    }

}
