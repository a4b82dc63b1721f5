/*
 * Keeps a navigation level and a set of pathfinding agents for bots, built on the enemy AI's
 * navigation builder. Each query first checks whether that builder object has changed and, if it
 * has, drops every agent and builds a new level sized from world gravity. Agents exist per tracked
 * unit, per spot cell, plus one shared floor agent aimed at particles. Unit and spot agents record
 * their last use, and tick removes those idle for over six seconds. The steer methods pass the
 * caller's NavHit to the agent and return its findPathWithSlack result.
 */
package org.example.hud;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.example.pathing.Level;
import org.example.pathing.NavHit;
import org.example.pathing.PathPlanner;
import org.example.pathing.Simulator;
import org.example.terrain.World;
import org.joml.Vector3f;

final class BotNavGrid {
   /**
    * The code below uses the literals 11.0, 13.5 and 6.0 directly rather than these constants.
    */
   private static final float JUMP_REACH = 11.0F;
   private static final float GAP_REACH = 13.5F;
   private static final float MARKER_LIFETIME = 6.0F;
   private final Game game;
   private Simulator grid;
   private Level navigator;
   /**
    * LinkedHashMap keeps insertion order, which steerSpot relies on to evict the oldest spot
    * agent.
    */
   private final Map<Integer, Marker> unitMarkers = new LinkedHashMap<>();
   private final Map<Long, Marker> spotMarkers = new LinkedHashMap<>();
   private Marker floorMarker;
   /**
    * Room for 8 particle points of 3 floats each.
    */
   private final float[] pointBuffer = new float[24];
   /**
    * Accumulated tick time, compared against Marker.lastSeen.
    */
   private float clock;

   BotNavGrid(Game game) {
      super();
      this.game = game;
   }

   /**
    * Also runs the rebuild check, so every steering query picks up a replaced builder.
    */
   boolean isReady() {
      this.rebuildGrid();
      return this.navigator != null;
   }

   Level getNavigator() {
      return this.isReady() ? this.navigator : null;
   }

   private void rebuildGrid() {
      Simulator simulator = this.game.enemyAi.navBuilder;
      // Compared by identity: a new builder object, or null, clears all agents created on the old
      // grid before anything else is built.
      if (simulator != this.grid) {
         this.grid = simulator;
         this.unitMarkers.clear();
         this.spotMarkers.clear();
         this.floorMarker = null;
         this.navigator = null;
         if (simulator != null) {
            long startNanos = System.nanoTime();
            float gravity = 32.0F * this.game.world.physics.gravity;
            // Jump and gap reach in cells come from gravity plus margins of 2 and 1, capped at 8
            // and 7; e.g. if Level.jumpCells returns 7 the result is min(8, 9) = 8.
            int jumpCells = Math.min(8, Level.jumpCells(11.0F, gravity) + 2);
            int gapCells = Math.min(7, Level.gapCells(11.0F, 13.5F, gravity) + 1);
            this.navigator = simulator.addLevel(4, 0, jumpCells, gapCells);
            this.floorMarker = new Marker(simulator.addAgent(this.navigator, false));
            this.floorMarker.node.reachThreshold = 1.0F;
            System.out.printf("[bots] navigation grid for %s in %d ms (jump up %d, gap %d)%n", this.game.world.physics, (System.nanoTime() - startNanos) / 1000000L, jumpCells, gapCells);
         }
      }
   }

   void tick(float delta) {
      if (this.isReady()) {
         this.clock += delta;
         Iterator iterator = this.unitMarkers.entrySet().iterator();

         Map.Entry entry;
         Marker marker;
         while(iterator.hasNext()) {
            entry = (Map.Entry)iterator.next();
            marker = (Marker)entry.getValue();
            // Unit agents idle for over 6 s are removed from the grid and the map. Live ones are
            // re-aimed at the unit's current target point, or keep their old target when it is
            // null.
            if (this.clock - marker.lastSeen > 6.0F) {
               this.grid.removeAgent(marker.node);
               iterator.remove();
            } else {
               Vector3f target = BotManager.getTargetPoint(this.game, (Integer)entry.getKey());
               if (target != null) {
                  marker.node.setTarget(target.x, target.y, target.z);
               }
            }
         }

         iterator = this.spotMarkers.entrySet().iterator();

         while(iterator.hasNext()) {
            entry = (Map.Entry)iterator.next();
            marker = (Marker)entry.getValue();
            if (this.clock - marker.lastSeen > 6.0F) {
               this.grid.removeAgent(marker.node);
               iterator.remove();
            }
         }

         // Only the first 8 particles are used, each lowered by 0.4 on y. With no particles the
         // floor agent keeps its previous targets.
         int count = 0;

         for(Particle particle : this.game.particleList) {
            if (count == 8) {
               break;
            }

            this.pointBuffer[count * 3] = particle.position.x;
            this.pointBuffer[count * 3 + 1] = particle.position.y - 0.4F;
            this.pointBuffer[count * 3 + 2] = particle.position.z;
            ++count;
         }

         if (count > 0) {
            this.floorMarker.node.setTargets(this.pointBuffer, count);
         }

      }
   }

   /**
    * Creates the unit's agent on first use, and only if the unit has a target point; reach
    * threshold 0.6 is tighter than the spot (5.0) and floor (1.0) agents. Each use refreshes
    * lastSeen so tick keeps the agent.
    */
   boolean steerUnit(int unitId, Vector3f from, NavHit hit) {
      if (!this.isReady()) {
         return false;
      } else {
         Marker marker = (Marker)this.unitMarkers.get(unitId);
         if (marker == null) {
            Vector3f target = BotManager.getTargetPoint(this.game, unitId);
            if (target == null) {
               return false;
            }

            marker = new Marker(this.grid.addAgent(this.navigator, false));
            marker.node.reachThreshold = 0.6F;
            marker.node.setTarget(target.x, target.y, target.z);
            this.unitMarkers.put(unitId, marker);
         }

         marker.lastSeen = this.clock;
         return marker.node.findPathWithSlack(from.x, from.y, from.z, 0.3F, hit);
      }
   }

   boolean steerSpot(Vector3f spot, Vector3f from, NavHit hit) {
      if (!this.isReady()) {
         return false;
      } else {
         // key packs the 2-unit cell coordinates of the spot
         long cellKey = ((long)Math.floor((double)(spot.x / 2.0F)) << 32 ^ (long)Math.floor((double)(spot.z / 2.0F)) & 4294967295L) ^ (long)Math.floor((double)(spot.y / 2.0F)) << 48;
         Marker marker = (Marker)this.spotMarkers.get(cellKey);
         if (marker == null) {
            // At most 6 spot agents: the first entry in insertion order, the oldest created, is
            // removed before a new one is added.
            if (this.spotMarkers.size() >= 6) {
               Map.Entry oldest = (Map.Entry)this.spotMarkers.entrySet().iterator().next();
               this.grid.removeAgent(((Marker)oldest.getValue()).node);
               this.spotMarkers.remove(oldest.getKey());
            }

            marker = new Marker(this.grid.addAgent(this.navigator, false));
            marker.node.reachThreshold = 5.0F;
            marker.node.setTarget(spot.x, spot.y, spot.z);
            this.spotMarkers.put(cellKey, marker);
         }

         marker.lastSeen = this.clock;
         return marker.node.findPathWithSlack(from.x, from.y, from.z, 0.3F, hit);
      }
   }

   boolean steerFloor(Vector3f from, NavHit hit) {
      // False whenever there are no particles, even though the floor agent may still hold old
      // targets.
      return !this.isReady() || this.game.particleList.isEmpty() ? false : this.floorMarker.node.findPathWithSlack(from.x, from.y, from.z, 0.3F, hit);
   }

   boolean hasClearLine(Vector3f origin, float dirX, float dirZ, float distance) {
      Level level = this.getNavigator();
      if (level != null) {
         return level.clearLineTo(origin.x, origin.y, origin.z, dirX, dirZ, distance);
      } else {
         // Without a navigation level, it samples the point distance units along the normalized
         // horizontal direction and returns true only when the terrain there lies more than 30
         // units below origin.y. A near-zero direction returns false.
         World world = this.game.world;
         float length = (float)Math.sqrt((double)(dirX * dirX + dirZ * dirZ));
         if (length < 0.0001F) {
            return false;
         } else {
            float x = origin.x + dirX / length * distance;
            float z = origin.z + dirZ / length * distance;
            return world.heightAt(x, origin.y + 1.0F, z) < origin.y - 30.0F;
         }
      }
   }

   /**
    * Pairs an agent with the clock value of its last use.
    */
   private static final class Marker {
      final PathPlanner node;
      float lastSeen;

      Marker(PathPlanner node) {
         super();
         this.node = node;
      }
   }
}
