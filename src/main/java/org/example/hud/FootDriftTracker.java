package org.example.hud;

import java.util.Locale;

import org.example.cloth.PlayerRig;
import org.example.cloth.Pose;
import org.joml.Vector3f;

/**
 * Debug measurement of foot drift: how far planted feet move during a stance
 * and how fast grounded feet slip, printed once per second of tracked time.
 */
final class FootDriftTracker {
	/** {@code -Dcragnarok.footDrift=true} enables the measurement. */
	static final boolean ENABLED = Boolean.getBoolean("cragnarok.footDrift"), enabled = ENABLED;
	/** Scenario label; a change starts a new measuring window. */
	static String STANCE_LABEL = "";

	private final String label;

	// Per foot: touchdown position, contact flag and largest drift of the current stance,
	// plus last frame's position and whether it is valid.
	private final Vector3f[] contactPos = {new Vector3f(), new Vector3f()};
	private final boolean[] inContact = new boolean[2];
	private final float[] maxDrift = new float[2];
	private final Vector3f[] lastPos = {new Vector3f(), new Vector3f()};
	private final boolean[] hasLast = new boolean[2];
	// Per foot: whether it touched the ground last frame.
	private final boolean[] touching = new boolean[2];
	// Scratch vectors; the probe writes its hit point and normal.
	private final Vector3f scratchPos = new Vector3f();
	private final Vector3f hitPoint = new Vector3f();
	private final Vector3f hitNormal = new Vector3f();

	private float elapsed, distance, worstDrift, totalDrift;
	private float slipDistance, slipTime, downTime;
	private int frames, stanceCount, stepCount;
	private String stanceName = "";

	FootDriftTracker(String label) {
		this.label = label;
	}

	void update(Pose pose, float dt, TerrainProbe probe) {
		// Also rejects NaN, which fails the comparison.
		if (!(dt > 0)) return;
		if (!STANCE_LABEL.equals(stanceName)) {
			// Prints the finished window under the old label before switching.
			report(); // a new scenario starts a new window
			stanceName = STANCE_LABEL;
		}
		distance += (float) Math.sqrt(pose.camera.velocity.x * pose.camera.velocity.x
				+ pose.camera.velocity.z * pose.camera.velocity.z) * dt;
		elapsed += dt;
		frames++;

		boolean stanceIsLeft = pose.mode() == 0;
		for (int foot = 0; foot < 2; foot++) {
			Vector3f stepPos = pose.rigPose.worldPositions[foot == 0 ? PlayerRig.BONE_TOE_L : PlayerRig.BONE_TOE_R];
			boolean planted = stanceIsLeft && pose.isFootContact(foot);
			// A large jump since last frame (teleport, step) breaks the contact.
			if (hasLast[foot] && stepPos.distance(lastPos[foot]) > 1.5f) {
				inContact[foot] = false;
				hasLast[foot] = false;
			}
			if (planted && !inContact[foot]) {
				inContact[foot] = true;
				contactPos[foot].set(stepPos);
				maxDrift[foot] = 0;
				// Steps count at touchdown; stances count only when contact ends.
				stepCount++;
			} else if (planted) {
				float dx = stepPos.x - contactPos[foot].x;
				float dz = stepPos.z - contactPos[foot].z;
				maxDrift[foot] = Math.max(maxDrift[foot], (float) Math.sqrt(dx * dx + dz * dz));
			} else if (inContact[foot]) {
				endContact(foot);
			}
			// Summed over both feet, so it can reach twice the elapsed time.
			if (planted) downTime += dt;

			// Grounded when a downward probe hits just below the lowest point of toe and foot.
			Vector3f footPos = pose.rigPose.worldPositions[foot == 0 ? PlayerRig.BONE_FOOT_L : PlayerRig.BONE_FOOT_R];
			float low = Math.min(stepPos.y, footPos.y - 0.095f);
			// Grounded if the lowest point is less than 0.04 above the hit. The probe reaches from
			// 0.5 above to 1.5 below the toe.
			boolean grounded = probeGround(probe, stepPos) && low - hitPoint.y < 0.04f;
			boolean sameFoot = touching[foot];
			touching[foot] = grounded;
			// Slip counts movement between two consecutive grounded frames.
			if (stanceIsLeft && hasLast[foot] && grounded && sameFoot) {
				float dx = stepPos.x - lastPos[foot].x;
				float dz = stepPos.z - lastPos[foot].z;
				slipDistance += (float) Math.sqrt(dx * dx + dz * dz);
				slipTime += dt;
			}
			lastPos[foot].set(stepPos);
			hasLast[foot] = true;
		}
		if (elapsed >= 1) report();
	}

	/** Casts a ray straight down from half a unit above the given position. */
	private boolean probeGround(TerrainProbe probe, Vector3f pos) {
		// Writes hitPoint and hitNormal, which update reads right after.
		return probe.probe(pos.x, pos.y + 0.5f, pos.z, 0.0f, -1.0f, 0.0f, 2.0f, hitPoint, hitNormal);
	}

	private void endContact(int foot) {
		inContact[foot] = false;
		stanceCount++;
		worstDrift = Math.max(worstDrift, maxDrift[foot]);
		totalDrift += maxDrift[foot];
	}

	private void report() {
		// Only windows with enough frames are printed.
		if (frames > 10) {
			System.out.printf(Locale.ROOT,
					"FOOTDRIFT %s %-12s speed=%5.2f m/s stances=%3d drift worst=%5.2f cm mean=%5.2f cm | contact slip=%6.2f m/s | down=%3.0f%% steps/s=%4.1f%n",
					label, stanceName.isEmpty() ? "-" : stanceName, distance / elapsed, stanceCount, worstDrift * 100,
					stanceCount > 0 ? totalDrift / stanceCount * 100 : 0,
					slipTime > 0 ? slipDistance / slipTime : 0,
					downTime / elapsed * 50,
					stepCount / elapsed);
		}
		// Per-foot contact state is kept, so a stance spanning windows is counted in the window
		// where it ends.
		downTime = 0;
		slipTime = slipDistance = 0;
		totalDrift = worstDrift = distance = elapsed = 0;
		stepCount = stanceCount = frames = 0;
	}
}
