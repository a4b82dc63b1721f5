/*
 * Builds reproducible enemy waves from a run seed, keeping a short history so that consecutive
 * waves differ. buildWave picks a mutation for the current five-wave block and a weighted
 * archetype, then runs one builder that fills three parallel lists on a Wave: groups, groupFlags
 * and groupPods. It then applies the mutation, rolls affixes and pads the pod list. Each builder
 * and helper must keep those lists the same length and index-aligned. reseed resets all history
 * and picks the two lowered unlock waves, so it belongs before a run's first buildWave. Waves
 * should then be built in increasing order, because archetype history and the cached mutation
 * carry over from call to call.
 */
package org.example.hud;

import static org.example.hud.Enemy.Type.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;


// Builds seeded waves: each wave gets an archetype and, past wave 100, a mutation that
// shape its spawn groups. Heavy units only join once their unlock wave is reached, and
// per-unit flag words carry affixes plus lieutenant, treasure and runestorm markers.
//
// Collaborators
// - Game — supplies the shared Random and the difficulty level.
// - Wave — mutable spawn groups with per-unit flags, spawn kinds and hp/dmg scale.
// - AffixManager — rolls and describes affix flag words.
// - Enemy — Enemy.Type used for unit groups and unlock lookups.
final class WaveGenerator {
	private final Game g;
	WaveGenerator(Game g) { this.g = g; }
	/**
	 * intensity feeds the recovery rule in pickArchetype, and unlock is the first wave at which an
	 * archetype can be rolled. BOSS is skipped by the roll and is only used for miniboss waves.
	 * key() lowercases the name, so LAST_STAND gives "arch.last_stand".
	 */
	enum Archetype { HORDE(2, 1), SWARM(3, 6), SKY(2, 8), SIEGE(3, 11), TREASURE(0, 7),
		LULL(1, 6), LAST_STAND(3, 13), ELITE_HUNT(3, 12), STORM(2, 16), WARBAND(4, 23), BOSS(3, 0);
		final int intensity, unlock;
		Archetype(int i, int u) { intensity = i; unlock = u; }
		String key() { return "arch." + name().toLowerCase(Locale.ROOT); }
	}
	/**
	 * NONE must stay first (ordinal 0), because mutationFor rolls only from indices 1 and up.
	 */
	enum Mutation { NONE, GLASS, SWIFT, RUNESTORM, FIRERAIN, GIANTS, SWARMING, FRENZY;
		String key() { return "mut." + name().toLowerCase(Locale.ROOT); }
	}
	/**
	 * Read once at class load. A non-null value must match an enum name after trimming and
	 * uppercasing, or valueOf throws IllegalArgumentException.
	 */
	private static final String archOverride = System.getProperty("cragnarok.arch");
	private static final String mutOverride = System.getProperty("cragnarok.mut");
	private long seed;
	/**
	 * Holds at most the last four archetypes, oldest first. pickArchetype reads only the last two.
	 */
	private final List<Archetype> recentArchetypes = new ArrayList<>();
	/**
	 * Wave number at which each archetype was last built. pickArchetype uses it to zero or damp
	 * the weights of archetypes used recently.
	 */
	private final Map<Archetype, Integer> archetypeLastSeen = new EnumMap<>(Archetype.class);
	/**
	 * The two most recent mutation picks. Neither may be chosen for the next block.
	 */
	private Mutation currentMutation = Mutation.NONE, previousMutation = Mutation.NONE;
	/**
	 * Block index that currentMutation belongs to. A value of -1 forces a fresh pick on the next
	 * block past wave 100.
	 */
	private int mutationBlock = -1;
	// Bit set of archetype ordinals produced since the last reseed.
	int archetypeMask;
	/**
	 * Marker bits above the affix bits. describe treats the low nine bits (0x1ff) as affix content
	 * and these bits as separate markers.
	 */
	static final int FLAG_LT = 1 << 20, FLAG_TREASURE = 1 << 21, FLAG_RUNESTORM = 1 << 22;

	/**
	 * Parallel to UNLOCK_LEVELS: UNIT_TYPES[i] first appears at UNLOCK_LEVELS[i], unless unitCap
	 * lowers it. Builders rely on index 0 being RUNNER, 1 HUSKARL and 2 VALKYRIE.
	 */
	static final Enemy.Type[] UNIT_TYPES = { RUNNER, HUSKARL, VALKYRIE, VOLVA, WORM, BANNER };
	static final int[] UNLOCK_LEVELS = { 26, 26, 51, 51, 76, 76 };
	static final int EARLY_CAP = 7, LATE_CAP = 13;
	/**
	 * Indices into UNIT_TYPES whose unlock wave is lowered to EARLY_CAP or LATE_CAP. At -1, before
	 * any reseed, no unlock is lowered.
	 */
	private int earlyCapIndex = -1, lateCapIndex = -1;

	static final class Wave {
		Archetype archetype = Archetype.HORDE;
		Mutation mutation = Mutation.NONE;
		final List<List<Enemy.Type>> groups = new ArrayList<>();
		final List<int[]> groupFlags = new ArrayList<>();
		final List<Spawns.SpawnKind> groupPods = new ArrayList<>();
		float hpScale = 1f, dmgScale = 1f;
		int unitCount;
		String label = "";
	}

	void reseed(long seed) {
		this.seed = seed;
		recentArchetypes.clear();
		archetypeLastSeen.clear();
		archetypeMask = 0;
		previousMutation = currentMutation = Mutation.NONE;
		mutationBlock = -1;
		// A Random used only for the cap indices, so that choice does not shift any wave's rolls.
		Random r = new Random(seed * -7046029254386353131L + 0x4D);
		earlyCapIndex = r.nextInt(UNIT_TYPES.length);
		// Adding 1 to 5 modulo 6 keeps the two indices distinct. For example, early 4 with nextInt
		// giving 3 yields (4+1+3)%6 = 2.
		lateCapIndex = (earlyCapIndex + 1 + r.nextInt(UNIT_TYPES.length - 1)) % UNIT_TYPES.length;
	}

	/**
	 * Effective unlock wave for a unit index. For example, VALKYRIE (51) chosen as the early index
	 * becomes min(51, 7) = 7.
	 */
	int unitCap(int index) {
		int cap = UNLOCK_LEVELS[index];
		if (index == earlyCapIndex) cap = Math.min(cap, EARLY_CAP);
		if (index == lateCapIndex) cap = Math.min(cap, LATE_CAP);
		return cap;
	}

	/**
	 * After a reseed, unitsAtCap(EARLY_CAP) and unitsAtCap(LATE_CAP) each return one type, since
	 * no base unlock level equals 7 or 13.
	 */
	List<Enemy.Type> unitsAtCap(int cap) {
		List<Enemy.Type> out = new ArrayList<>();
		for (int i = 0; i < UNIT_TYPES.length; i++) if (unitCap(i) == cap) out.add(UNIT_TYPES[i]);
		return out;
	}

	boolean isUnlocked(Enemy.Type t, int waveNum) {
		// Types outside UNIT_TYPES count as unlocked on every wave.
		for (int i = 0; i < UNIT_TYPES.length; i++) if (UNIT_TYPES[i] == t) return waveNum >= unitCap(i);
		return true;
	}

	// Mutations start after wave 100 and change every 5 waves, never repeating either of
	// the two before; `-Dcragnarok.mut` forces one when set.
	Mutation mutationFor(int waveNum) {
		// The override skips the wave-100 threshold, so it applies from wave 1.
		if (mutOverride != null) return Mutation.valueOf(mutOverride.trim().toUpperCase(Locale.ROOT));
		if (waveNum <= 100) return Mutation.NONE;
		// Waves 101–105 give block 20, and waves 106–110 give block 21.
		int block = (waveNum - 1) / 5;
		// Within a block the cached pick is returned, so repeated calls for the same wave agree.
		if (block != mutationBlock) {
			// Seeded per block, but the rejection loop depends on the two previous picks, so the
			// result repeats only when blocks are visited in the same order.
			Random r = new Random(seed * 31 + block * 7919L);
			Mutation[] values = Mutation.values();
			Mutation pick;
			do {
				// Rolls among the seven non-NONE values. At most two are excluded, so the loop
				// ends.
				pick = values[1 + r.nextInt(values.length - 1)];
			} while (pick == currentMutation || pick == previousMutation);
			previousMutation = currentMutation;
			currentMutation = pick;
			mutationBlock = block;
		}
		return currentMutation;
	}

	Wave buildWave(int waveNum, boolean miniboss, int cycle, float difficultyMul, boolean calmFirst) {
		Wave wave = new Wave();
		// One Random per wave, consumed in turn by the archetype roll, the builder, the mutation
		// and the affixes. Reordering these calls changes every later roll in the wave.
		Random r = new Random(seed * 2685821657736338717L + waveNum * 2654435761L);
		wave.mutation = mutationFor(waveNum);
		// Miniboss waves take BOSS without consuming a roll from r.
		wave.archetype = miniboss ? Archetype.BOSS : pickArchetype(waveNum, r, calmFirst);
		// History is updated before building, so the next wave's pickArchetype sees this archetype
		// as `last`.
		recentArchetypes.add(wave.archetype);
		if (recentArchetypes.size() > 4) recentArchetypes.removeFirst();
		archetypeLastSeen.put(wave.archetype, waveNum);
		switch (wave.archetype) {
			case SWARM -> buildSwarm(wave, cycle, difficultyMul, waveNum, r);
			case SKY -> buildSky(wave, cycle, difficultyMul, waveNum, r);
			case SIEGE -> buildSiege(wave, cycle, difficultyMul, waveNum, r);
			case TREASURE -> buildTreasure(wave, cycle, difficultyMul, waveNum, r);
			case LULL -> { addBaseGroups(wave, cycle, difficultyMul * 0.55f, false); addReinforcements(wave, waveNum, r, 0.5f); }
			case LAST_STAND -> { addBaseGroups(wave, cycle, difficultyMul * 0.8f, false); addReinforcements(wave, waveNum, r, 1f); }
			case ELITE_HUNT -> buildEliteHunt(wave, cycle, difficultyMul, waveNum, r);
			case STORM -> { addBaseGroups(wave, cycle, difficultyMul * 0.85f, false); addReinforcements(wave, waveNum, r, 1f); }
			case WARBAND -> buildWarband(wave, cycle, difficultyMul, waveNum, r);
			// On waves divisible by 25 the boss wave also gains two lieutenant elite groups.
			case BOSS -> { addBaseGroups(wave, cycle, difficultyMul, true); addReinforcements(wave, waveNum, r, 0.4f); if (waveNum % 25 == 0) addElites(wave, waveNum, r, 2); }
			// Reached by HORDE, which runs at full strength.
			default -> { addBaseGroups(wave, cycle, difficultyMul, false); addReinforcements(wave, waveNum, r, 1f); }
		}
		applyMutation(wave, waveNum, r);
		applyAffixes(wave, waveNum, r);
		// Sets the bit for the archetype's ordinal; SIEGE, ordinal 3, sets bit 8.
		archetypeMask |= 1 << wave.archetype.ordinal();
		// Guarantees groupPods is as long as groups; a null entry is the default spawn kind.
		for (int i = wave.groupPods.size(); i < wave.groups.size(); i++) wave.groupPods.add(null);
		return wave;
	}

	// Picks the next archetype by weighted roll. The last two archetypes are excluded, and
	// after two waves with a combined intensity of 6 or more only light archetypes qualify.
	Archetype pickArchetype(int waveNum, Random r, boolean calmFirst) {
		// The override only applies from wave 4, so the opening waves stay HORDE.
		if (archOverride != null && waveNum >= 4) return Archetype.valueOf(archOverride.trim().toUpperCase(Locale.ROOT));
		// Waves 1–3 consume no roll from r.
		if (waveNum < 4) return Archetype.HORDE;
		Archetype last = recentArchetypes.isEmpty() ? null : recentArchetypes.getLast();
		Archetype before = recentArchetypes.size() < 2 ? null : recentArchetypes.get(recentArchetypes.size() - 2);
		// For example, SIEGE (3) followed by SWARM (3) sums to 6 and triggers recovery from wave 6
		// onward.
		boolean recovery = last != null && before != null && last.intensity + before.intensity >= 6 && waveNum >= 6;
		float total = 0f;
		float[] weights = new float[Archetype.values().length];
		for (Archetype a : Archetype.values()) {
			if (a == Archetype.BOSS || a.unlock > waveNum) continue;
			if (a == last || a == before) continue;
			// Recovery admits only intensity 0–1, which is TREASURE and LULL. Outside recovery
			// these two are excluded, so they appear only after a heavy pair.
			if (recovery != (a.intensity <= 1)) continue;
			if (calmFirst && (a == Archetype.TREASURE || a == Archetype.LAST_STAND)) continue;
			// After a boss wave, WARBAND (intensity 4) cannot follow.
			if (last == Archetype.BOSS && a.intensity >= 4) continue;
			// An archetype never seen gives since = waveNum + 99, which clears every cooldown
			// below.
			int since = waveNum - archetypeLastSeen.getOrDefault(a, -99);
			float w = switch (a) {
				case HORDE -> 3f;
				case SWARM, SKY, SIEGE -> 2f;
				case TREASURE -> since < 9 ? 0f : 1.2f;
				case LULL -> since < 4 ? 0.2f : 1f;
				case LAST_STAND -> since < 10 ? 0f : 1.2f;
				case ELITE_HUNT -> since < 6 ? 0f : 1.4f;
				case STORM -> 1.3f;
				case WARBAND -> since < 8 ? 0f : 1.2f;
				default -> 1f;
			};
			weights[a.ordinal()] = w;
			total += w;
		}
		// If no candidate has weight, recovery falls back to LULL and all other cases to HORDE.
		if (total <= 0) return recovery ? Archetype.LULL : Archetype.HORDE;
		// Walks the cumulative weights. With HORDE 3 and SWARM 2 (total 5), a pick of 3.5 leaves
		// 0.5 after HORDE and -1.5 after SWARM, so SWARM is returned.
		float pick = r.nextFloat() * total;
		for (Archetype a : Archetype.values()) {
			pick -= weights[a.ordinal()];
			if (weights[a.ordinal()] > 0 && pick <= 0) return a;
		}
		// Reached only if float rounding leaves pick above zero after the last weight.
		return Archetype.HORDE;
	}

	private void addBaseGroups(Wave wave, int cycle, float mul, boolean miniboss) {
		for (List<Enemy.Type> part : planGroups(g, cycle, mul)) addGroup(wave, part, null);
	}

	// Splits the cycle's default roster into ground and air groups and interleaves them,
	// with every third slot taken by an air group while any remain.
	static List<List<Enemy.Type>> planGroups(Game game, int cycle, float mul) {
		// Counts at cycle 3 and mul 1: grunts 21, chargers 4, drones 7, seekers 4, brutes 0,
		// leaders 1, shields 2, healers 1, builders 1, trolls 1, and per 4.
		int grunts = (int) (Math.min(26, 12 + 3 * cycle) * mul);
		int chargers = (int) ((cycle >= 2 ? Math.min(10, cycle + 1) : 0) * mul);
		int drones = (int) (Math.min(14, 4 + cycle) * mul);
		int seekers = (int) ((cycle >= 3 ? Math.min(12, 2 * cycle - 2) : 0) * mul);
		int brutes = (int) ((cycle >= 4 ? Math.min(5, cycle / 4) : 0) * mul);
		// leaders and the three roles below round the product, while the rest truncate. At mul
		// 0.35 a single leader rounds to 0.
		int leaders = Math.round(Math.min(3, 1 + (cycle - 1) / 3) * mul);
		int shields = (int) ((cycle >= 2 ? Math.min(5, cycle - 1) : 0) * mul);
		int healers = Math.round((int) (cycle >= 2 ? Math.min(3, 1 + (cycle - 2) / 3) : 0) * mul);
		int builders = Math.round((int) (cycle >= 3 ? Math.min(3, 1 + (cycle - 3) / 3) : 0) * mul);
		int trolls = Math.round((int) (cycle >= 3 ? Math.min(3, 1 + (cycle - 3) / 2) : 0) * mul);
		int per = cycle <= 2 ? 3 : cycle <= 5 ? 4 : 5;
		List<List<Enemy.Type>> groundGroups = new ArrayList<>();
		List<List<Enemy.Type>> airGroups = new ArrayList<>();
		List<Enemy.Type> g1 = new ArrayList<>();
		for (int i = 0; i < grunts; i++) {
			g1.add(GRUNT);
			// The group size varies between per and per+1 through game.random rather than the wave's
			// seeded Random, so group layout is not fixed by the seed alone.
			if (g1.size() >= per + game.random.nextInt(2)) { groundGroups.add(g1); g1 = new ArrayList<>(); }
		}
		if (!g1.isEmpty()) groundGroups.add(g1);
		for (int i = 0; i < chargers; i++) {
			// Gives the chargers a group to join when the grunt count is zero.
			if (groundGroups.isEmpty()) groundGroups.add(new ArrayList<>());
			groundGroups.get(game.random.nextInt(groundGroups.size())).add(CHARGER);
		}
		// Leaders go to the front of groups 0, 3, 6 and so on, clamped to the last group.
		for (int i = 0; i < leaders && !groundGroups.isEmpty(); i++) groundGroups.get(Math.min(groundGroups.size() - 1, i * 3)).addFirst(LEADER);
		for (int i = 0; i < shields && !groundGroups.isEmpty(); i++) groundGroups.get(game.random.nextInt(groundGroups.size())).add(SHIELD);
		for (int i = 0; i < healers && !groundGroups.isEmpty(); i++) {
			int idx = game.random.nextInt(groundGroups.size());
			// Scans cyclically from the random group and moves the healer to the first group
			// holding a SHIELD. Without shields, the healer stays in the random group.
			for (int j = 0; j < groundGroups.size(); j++) if (groundGroups.get((idx + j) % groundGroups.size()).contains(SHIELD)) { idx = (idx + j) % groundGroups.size(); break; }
			groundGroups.get(idx).add(HEALER);
		}
		for (int i = 0; i < builders && !groundGroups.isEmpty(); i++) groundGroups.get(game.random.nextInt(groundGroups.size())).add(BUILDER);
		List<Enemy.Type> g2 = new ArrayList<>();
		for (int i = 0; i < drones + seekers; i++) {
			g2.add(i < drones ? DRONE : SEEKER);
			// Air groups are filled to a fixed per+1 units, unlike ground groups.
			if (g2.size() >= per + 1) { airGroups.add(g2); g2 = new ArrayList<>(); }
		}
		if (!g2.isEmpty()) airGroups.add(g2);
		List<List<Enemy.Type>> ordered = new ArrayList<>();
		for (int i = 0, a = 0, b = 0; a < groundGroups.size() || b < airGroups.size(); i++) {
			// With 4 ground and 2 air groups the order is G G A G G A. After one kind runs out,
			// the other fills the remaining slots.
			if (i % 3 == 2 && b < airGroups.size() || a >= groundGroups.size()) ordered.add(airGroups.get(b++)); else ordered.add(groundGroups.get(a++));
		}
		// Brute and troll groups are spread evenly after the first few groups.
		for (int i = 0; i < brutes; i++) ordered.add(Math.min(ordered.size(), 4 + (i + 1) * Math.max(0, ordered.size() - 4) / (brutes + 1)), new ArrayList<>(List.of(BRUTE)));
		// Insert positions are computed against the current size, which grows as groups are added.
		// With 10 groups and one troll, the troll group goes at 3 + 7/2 = 6.
		for (int i = 0; i < trolls; i++) ordered.add(Math.min(ordered.size(), 3 + (i + 1) * Math.max(0, ordered.size() - 3) / (trolls + 1)), new ArrayList<>(List.of(TROLL, GRUNT, GRUNT)));
		return ordered;
	}

	private static void addGroup(Wave wave, List<Enemy.Type> types, Spawns.SpawnKind pod) {
		wave.groups.add(types);
		// Starts each unit's flag word at zero, meaning no affix or marker.
		wave.groupFlags.add(new int[types.size()]);
		while (wave.groupPods.size() < wave.groups.size() - 1) wave.groupPods.add(null);
		wave.groupPods.add(pod);
	}

	/**
	 * For example, RUNNER unlocking at 26 on wave 35 with mul 1 gives extra 9 and min(6, 1 + 9/3)
	 * = 4.
	 */
	private int unitAmount(Enemy.Type type, int waveNum, float mul) {
		int unlock = -1;
		for (int i = 0; i < UNIT_TYPES.length; i++) if (UNIT_TYPES[i] == type) unlock = unitCap(i);
		// Types outside UNIT_TYPES leave unlock at -1 and get none.
		if (unlock < 0 || waveNum < unlock) return 0;
		int extra = waveNum - unlock;
		int cap = switch (type) { case RUNNER -> 6; case HUSKARL -> 5; case VALKYRIE -> 4; case VOLVA, WORM -> 2; default -> 1; };
		int every = switch (type) { case RUNNER -> 3; case HUSKARL, VALKYRIE -> 5; case VOLVA, WORM -> 12; default -> 30; };
		// RUNNER, HUSKARL and VALKYRIE get at least one once unlocked, even when mul rounds the
		// count to 0. BANNER, VOLVA and WORM can round to zero.
		return Math.max(type == BANNER || type == VOLVA || type == WORM ? 0 : 1, Math.round(Math.min(cap, 1 + extra / every) * mul));
	}

	private void addReinforcements(Wave wave, int waveNum, Random r, float mul) {
		List<Integer> groundSpots = new ArrayList<>(), airSpots = new ArrayList<>();
		for (int i = 0; i < wave.groups.size(); i++) {
			// Each group is classified by its first unit, so every group must be non-empty here,
			// as getFirst throws on an empty list.
			Enemy.Type head = wave.groups.get(i).getFirst();
			// Groups led by BRUTE or TROLL are excluded as targets, so those groups stay as built.
			if (head.ground && head != BRUTE && head != TROLL) groundSpots.add(i);
			else if (!head.ground && head != BRUTE) airSpots.add(i);
		}
		for (Enemy.Type type : UNIT_TYPES) {
			int count = unitAmount(type, waveNum, mul);
			for (int k = 0; k < count; k++) {
				if (type == BANNER || type == WORM) {
					// Pads first so groupFlags and groupPods match groups in length before the
					// index insertions below.
					padGroups(wave);
					// The k-th pod lands near position 2 + 3k, plus 0 to 2, clamped to the end.
					int at = Math.min(wave.groups.size(), 2 + k * 3 + r.nextInt(3));
					List<Enemy.Type> pod = new ArrayList<>(type == BANNER ? List.of(BANNER, SHIELD, SHIELD) : List.of(WORM));
					wave.groups.add(at, pod);
					wave.groupFlags.add(at, new int[pod.size()]);
					wave.groupPods.add(at, Spawns.SpawnKind.POD);
					// Shifts the stored indices at or after the insertion point so they keep
					// pointing at the same groups.
					for (int i = 0; i < groundSpots.size(); i++) if (groundSpots.get(i) >= at) groundSpots.set(i, groundSpots.get(i) + 1);
					for (int i = 0; i < airSpots.size(); i++) if (airSpots.get(i) >= at) airSpots.set(i, airSpots.get(i) + 1);
					continue;
				}
				List<Integer> spots = type.ground ? groundSpots : airSpots;
				// With no group of the matching kind, the unit forms its own new group.
				if (spots.isEmpty()) { addGroup(wave, new ArrayList<>(List.of(type)), null); continue; }
				int index = spots.get(r.nextInt(spots.size()));
				List<Enemy.Type> group = wave.groups.get(index);
				int[] flags = wave.groupFlags.get(index);
				int replace = group.lastIndexOf(type.ground ? GRUNT : DRONE);
				// Swapping out the last GRUNT or DRONE keeps the group size. Otherwise the unit is
				// appended and its flags are extended with a zero.
				if (replace >= 0) group.set(replace, type); else { group.add(type); wave.groupFlags.set(index, Arrays.copyOf(flags, group.size())); }
			}
		}
	}

	private void buildSwarm(Wave wave, int cycle, float mul, int waveNum, Random r) {
		int grunts = Math.round(Math.min(34, 14 + 3 * cycle) * mul);
		int drones = Math.round(Math.min(18, 3 + 2 * cycle) * mul);
		// unitCap(0) is RUNNER's effective unlock wave.
		int runners = isUnlocked(RUNNER, waveNum) ? Math.round(Math.min(10, 3 + (waveNum - unitCap(0)) / 3) * mul) : 0;
		int chargers = Math.round(Math.min(8, 2 + cycle / 2) * mul);
		List<Enemy.Type> g1 = new ArrayList<>();
		for (int i = 0, t = grunts + runners + chargers; i < t; i++) {
			// Runner slots fall at i = 3, 10, 17 and so on until the runner budget is spent. The
			// total number of units stays at the t computed above.
			g1.add(i % 7 == 3 && runners > 0 ? RUNNER : i % 6 == 5 && chargers > 0 ? CHARGER : GRUNT);
			if (i % 7 == 3 && runners > 0) runners--;
			if (g1.size() >= 6) { addGroup(wave, g1, null); g1 = new ArrayList<>(); }
		}
		if (!g1.isEmpty()) addGroup(wave, g1, null);
		// Puts at least one LEADER at the front of groups 0, 4 and so on. With mul 1, two leaders
		// are placed.
		for (int i = 0; i < Math.max(1, Math.round(2 * mul)); i++) wave.groups.get(Math.min(wave.groups.size() - 1, i * 4)).addFirst(LEADER);
		// addFirst grew the groups after their flag arrays were sized, so the flags are resized
		// here before more groups are appended.
		padGroups(wave);
		List<Enemy.Type> g2 = new ArrayList<>();
		for (int i = 0; i < drones; i++) {
			g2.add(SEEKER);
			if (g2.size() >= 6) { addGroup(wave, g2, Spawns.SpawnKind.AIR_PORTAL); g2 = new ArrayList<>(); }
		}
		if (!g2.isEmpty()) addGroup(wave, g2, Spawns.SpawnKind.AIR_PORTAL);
		// The shuffle runs after all groups exist, so ground and portal groups mix. The scale
		// changes make swarm units weaker and more numerous.
		shuffleGroups(wave, r);
		wave.hpScale = 0.65f;
		wave.dmgScale = 0.7f;
	}

	private void buildSky(Wave wave, int cycle, float mul, int waveNum, Random r) {
		int drones = Math.round(Math.min(22, 6 + 2 * cycle) * mul);
		int seekers = Math.round(Math.min(14, 2 + cycle) * mul);
		int brutes = Math.round(Math.min(5, 1 + cycle / 8) * mul);
		int valkyries = isUnlocked(VALKYRIE, waveNum) ? Math.round(Math.min(6, 2 + (waveNum - unitCap(2)) / 4) * mul) : 0;
		List<Enemy.Type> g1 = new ArrayList<>();
		for (int i = 0; i < drones + seekers + valkyries; i++) {
			// Valkyries fill the first slots, then drones, then seekers, in portal groups of five.
			g1.add(i < valkyries ? VALKYRIE : i < valkyries + drones ? DRONE : SEEKER);
			if (g1.size() >= 5) { addGroup(wave, g1, Spawns.SpawnKind.AIR_PORTAL); g1 = new ArrayList<>(); }
		}
		if (!g1.isEmpty()) addGroup(wave, g1, Spawns.SpawnKind.AIR_PORTAL);
		for (int i = 0; i < brutes; i++) addGroup(wave, new ArrayList<>(List.of(BRUTE)), Spawns.SpawnKind.POD);
		int grunts = Math.round(Math.min(12, 4 + cycle / 3) * mul);
		List<Enemy.Type> g2 = new ArrayList<>();
		for (int i = 0; i < grunts; i++) {
			// Every fourth ground unit, starting at index 0, is a SHIELD. Four units give SHIELD,
			// GRUNT, GRUNT, GRUNT.
			g2.add(i % 4 == 0 ? SHIELD : GRUNT);
			if (g2.size() >= 4) { addGroup(wave, g2, null); g2 = new ArrayList<>(); }
		}
		if (!g2.isEmpty()) addGroup(wave, g2, null);
		shuffleGroups(wave, r);
	}

	private void buildSiege(Wave wave, int cycle, float mul, int waveNum, Random r) {
		int trolls = Math.round(Math.min(4, 2 + cycle / 12) * mul);
		int builders = Math.round(Math.min(5, 2 + cycle / 8) * mul);
		int shields = Math.round(Math.min(8, 3 + cycle / 5) * mul);
		int grunts = Math.round(Math.min(18, 8 + cycle) * mul);
		int huskarls = isUnlocked(HUSKARL, waveNum) ? Math.round(Math.min(6, 2 + (waveNum - unitCap(1)) / 5) * mul) : 0;
		for (int i = 0; i < trolls; i++) addGroup(wave, new ArrayList<>(List.of(TROLL, GRUNT, GRUNT)), Spawns.SpawnKind.POD);
		if (isUnlocked(BANNER, waveNum)) addGroup(wave, new ArrayList<>(List.of(BANNER, SHIELD, SHIELD)), Spawns.SpawnKind.POD);
		List<Enemy.Type> g1 = new ArrayList<>();
		for (int i = 0, t = builders + shields + grunts + huskarls; i < t; i++) {
			g1.add(i < builders ? BUILDER : i < builders + shields ? SHIELD : i < builders + shields + huskarls ? HUSKARL : GRUNT);
			if (g1.size() >= 5) { addGroup(wave, g1, Spawns.SpawnKind.POD); g1 = new ArrayList<>(); }
		}
		if (!g1.isEmpty()) addGroup(wave, g1, Spawns.SpawnKind.POD);
		List<Enemy.Type> pool = new ArrayList<>();
		// The pool skips the leading troll and banner groups, so only the mixed pod groups are
		// re-dealt.
		for (int i = trolls + (isUnlocked(BANNER, waveNum) ? 1 : 0); i < wave.groups.size(); i++) pool.addAll(wave.groups.get(i));
		Collections.shuffle(pool, r);
		int at = 0;
		// Refills the same slots from the shuffled pool, so group sizes stay fixed while unit
		// types spread across groups.
		for (int i = trolls + (isUnlocked(BANNER, waveNum) ? 1 : 0); i < wave.groups.size(); i++) for (int k = 0; k < wave.groups.get(i).size(); k++) wave.groups.get(i).set(k, pool.get(at++));
		shuffleGroups(wave, r);
		wave.dmgScale = 1.3f;
	}

	private void buildTreasure(Wave wave, int cycle, float mul, int waveNum, Random r) {
		addBaseGroups(wave, cycle, mul * 0.35f, false);
		// mul 1 gives 3 guardians, mul 1.5 gives 3 + 2 = 5, and mul 0.5 gives 3 + round(-1.5) = 2.
		int guardians = 3 + Math.round((mul - 1f) * 3f);
		for (int i = 0; i < guardians; i++) {
			List<Enemy.Type> group = new ArrayList<>(List.of(BUILDER));
			// Guardians go at positions 0, 2, 4 and so on among the base groups, clamped to the
			// end.
			int at = Math.min(wave.groups.size(), i * 2);
			wave.groups.add(at, group);
			// The one-unit group carries FLAG_TREASURE, which describe reports as "treasure".
			wave.groupFlags.add(at, new int[]{ FLAG_TREASURE });
			wave.groupPods.add(at, Spawns.SpawnKind.PORTAL);
		}
	}

	private void buildEliteHunt(Wave wave, int cycle, float mul, int waveNum, Random r) {
		addBaseGroups(wave, cycle, mul * 0.35f, false);
		addReinforcements(wave, waveNum, r, 0.5f);
		Enemy.Type[] pool = { BRUTE, SHIELD, CHARGER, TROLL, LEADER, HUSKARL, RUNNER, VOLVA, BANNER };
		// For example, wave 80 at difficulty 5 gives min(6, 3 + 2 + 1) = 6 elites.
		for (int added = 0, count = Math.min(6, 3 + waveNum / 40 + (g.run.difficulty >= 5 ? 1 : 0)); added < count; added++) {
			Enemy.Type type;
			do {
				type = pool[r.nextInt(pool.length)];
			} while (!isUnlocked(type, waveNum) || type == BANNER && waveNum < 60);
			List<Enemy.Type> group = new ArrayList<>(List.of(type));
			// The affix wave is at least 25, and the level is 1 plus rollLevel, which gives 2 to
			// 5.
			int[] flags = { AffixManager.pickAffixes(r, Math.max(waveNum, 25), 1 + rollLevel(waveNum, r), type, waveNum < 25) };
			// Elites go at positions 1, 3, 5 and so on, clamped to the end.
			int at = Math.min(wave.groups.size(), 1 + added * 2);
			wave.groups.add(at, group);
			wave.groupFlags.add(at, flags);
			wave.groupPods.add(at, type == TROLL || type == BRUTE || type == BANNER ? Spawns.SpawnKind.POD : null);
			// unitCount counts units carrying affixes; applyAffixes adds to it as well.
			wave.unitCount++;
		}
	}

	private void buildWarband(Wave wave, int cycle, float mul, int waveNum, Random r) {
		addBaseGroups(wave, cycle, mul * 0.6f, false);
		addReinforcements(wave, waveNum, r, 1f);
		addElites(wave, waveNum, r, waveNum >= 60 ? 2 : 1);
	}

	private void addElites(Wave wave, int waveNum, Random r, int count) {
		Enemy.Type[] pool = { TROLL, BRUTE, BANNER, HUSKARL, WORM };
		for (int i = 0; i < count; i++) {
			Enemy.Type type;
			do {
				type = pool[r.nextInt(pool.length)];
			} while (!isUnlocked(type, waveNum));
			int tier = waveNum >= 100 ? 3 : 2;
			List<Enemy.Type> group = new ArrayList<>(List.of(type));
			// FLAG_LT marks the lieutenant, the group's first unit.
			int[] flags = { AffixManager.pickAffixes(r, Math.max(waveNum, 25), tier, type, waveNum < 25) | FLAG_LT };
			if (type != WORM) {
				group.add(isUnlocked(HUSKARL, waveNum) ? HUSKARL : SHIELD);
				group.add(LEADER);
				// Escorts get zeroed flags, so only the lieutenant carries affixes and the marker.
				flags = Arrays.copyOf(flags, 3);
			}
			// Lieutenant groups go at positions 2, 5 and so on, clamped to the end.
			int at = Math.min(wave.groups.size(), 2 + i * 3);
			wave.groups.add(at, group);
			wave.groupFlags.add(at, flags);
			wave.groupPods.add(at, Spawns.SpawnKind.POD);
			wave.unitCount++;
		}
	}

	private int rollLevel(int waveNum, Random r) {
		// Below wave 50 the level is 1, from 50 to 99 it is 1 or 2, and from 100 on it is 2 or 3.
		// Difficulty 6 and higher adds one, with the result capped at 4.
		int base = waveNum < 50 ? 1 : waveNum < 100 ? 1 + r.nextInt(2) : 2 + r.nextInt(2);
		if (g.run.difficulty >= 6) base++;
		return Math.min(4, base);
	}

	// Affix count grows with the wave number and difficulty level (at most one on a lull).
	// Units with the lowest threat class get affixes first, spread over distinct groups where
	// possible; a runestorm gives every remaining unit a level-1 affix.
	private void applyAffixes(Wave wave, int waveNum, Random r) {
		// These archetypes place their own affixed units.
		if (wave.archetype == Archetype.TREASURE || wave.archetype == Archetype.ELITE_HUNT) return;
		// Below wave 25 only a runestorm continues, and then count is 0, so only the runestorm
		// pass runs.
		if (waveNum < 25 && wave.mutation != Mutation.RUNESTORM) return;
		// For example, wave 65 at difficulty 2 gives min(5, 1 + 40/20) + 1 = 4.
		int count = waveNum < 25 ? 0 : Math.min(5, 1 + (waveNum - 25) / 20) + (g.run.difficulty >= 2 ? 1 : 0);
		if (wave.archetype == Archetype.LULL) count = Math.min(count, 1);
		List<int[]> slots = new ArrayList<>();
		for (int gi = 0; gi < wave.groups.size(); gi++) for (int ui = 0; ui < wave.groups.get(gi).size(); ui++) {
			Enemy.Type t = wave.groups.get(gi).get(ui);
			// Units already flagged, and all seekers and builders, are skipped. The sort key puts
			// the lower threat class first, with a random tie-break within a class.
			if (wave.groupFlags.get(gi)[ui] == 0 && t != SEEKER && t != BUILDER)
				slots.add(new int[]{ threatClass(t) * 1000 + r.nextInt(1000), gi, ui });
		}
		slots.sort((x, y) -> Integer.compare(x[0], y[0]));
		Set<Integer> groupsUsed = new HashSet<>();
		int done = 0;
		for (int i = 0; done < count && i < slots.size(); i++) {
			int[] s = slots.get(i);
			// Skips a second unit from an already used group, unless every group has been used or
			// this is the last slot.
			if (groupsUsed.contains(s[1]) && groupsUsed.size() < wave.groups.size() && i < slots.size() - 1) continue;
			groupsUsed.add(s[1]);
			Enemy.Type t = wave.groups.get(s[1]).get(s[2]);
			// rollLevel also draws from r, so the level roll is part of the same sequence.
			wave.groupFlags.get(s[1])[s[2]] = AffixManager.pickAffixes(r, waveNum, rollLevel(waveNum, r), t, false);
			wave.unitCount++;
			done++;
		}
		// Every unit still unflagged gets the runestorm marker plus a level-1 affix, seekers and
		// builders included. describe leaves these units out.
		if (wave.mutation == Mutation.RUNESTORM)
			for (int gi = 0; gi < wave.groups.size(); gi++) for (int ui = 0; ui < wave.groups.get(gi).size(); ui++)
				if (wave.groupFlags.get(gi)[ui] == 0) wave.groupFlags.get(gi)[ui] = FLAG_RUNESTORM | AffixManager.pickAffixes(r, waveNum, 1, wave.groups.get(gi).get(ui), false);
	}

	private static int threatClass(Enemy.Type type) {
		return switch (type) {
			// A lower class is picked first in applyAffixes; classes 0–2 hold the heavier and
			// special units.
			case RUNNER, VALKYRIE, CHARGER, LEADER -> 2;
			case HUSKARL, VOLVA, WORM, SHIELD -> 1;
			case BANNER, TROLL, BRUTE -> 0;
			case HEALER -> 3;
			default -> 4;
		};
	}

	private void applyMutation(Wave wave, int waveNum, Random r) {
		switch (wave.mutation) {
			// Multiplies the builder's scale, so a swarm's 0.65 becomes about 0.36.
			case GLASS -> wave.hpScale *= 0.55f;
			case SWARMING -> {
				wave.hpScale *= 0.75f;
				// Only groups present before the loop are read. Every second one adds a copy of
				// its light units as a new group.
				int original = wave.groups.size();
				for (int i = 0; i < original; i += 2) {
					List<Enemy.Type> add = new ArrayList<>();
					for (Enemy.Type t : wave.groups.get(i)) if (t == GRUNT || t == DRONE || t == SEEKER || t == RUNNER) add.add(t);
					if (!add.isEmpty()) addGroup(wave, add, null);
				}
			}
			case GIANTS -> {
				int promoted = 0;
				// Promotes grunts at even positions: index 0 mod 4 becomes SHIELD and index 2 mod
				// 4 becomes CHARGER. For example, G G G G G becomes S G C G S.
				for (List<Enemy.Type> group : wave.groups) for (int i = 0; i < group.size(); i++) if (group.get(i) == GRUNT && (i & 1) == 0) { group.set(i, i % 4 == 0 ? SHIELD : CHARGER); promoted++; }
				// Adds at least two troll pods, one per eight promotions. Every third pod is a
				// banner pod instead when banners are unlocked.
				for (int i = 0; i < Math.max(2, promoted / 8); i++)
					addGroup(wave, new ArrayList<>(List.of(i % 3 == 2 && isUnlocked(BANNER, waveNum) ? BANNER : TROLL, GRUNT, GRUNT)), Spawns.SpawnKind.POD);
			}
			// SWIFT, FIRERAIN and FRENZY change nothing here. RUNESTORM acts in applyAffixes.
			default -> {}
		}
		// Group sizes and counts may have changed, so flags and pods are realigned.
		padGroups(wave);
	}

	private static void padGroups(Wave wave) {
		while (wave.groupFlags.size() < wave.groups.size()) wave.groupFlags.add(new int[wave.groups.get(wave.groupFlags.size()).size()]);
		for (int i = 0; i < wave.groups.size(); i++) if (wave.groupFlags.get(i).length != wave.groups.get(i).size()) wave.groupFlags.set(i, Arrays.copyOf(wave.groupFlags.get(i), wave.groups.get(i).size()));
		while (wave.groupPods.size() < wave.groups.size()) wave.groupPods.add(null);
	}

	private static void shuffleGroups(Wave wave, Random r) {
		// All three lists must be the same length, or the swaps below would go out of bounds.
		padGroups(wave);
		for (int i = wave.groups.size() - 1; i > 0; i--) {
			int j = r.nextInt(i + 1);
			// The same swap is applied to each list, so every group keeps its flags and pod kind.
			Collections.swap(wave.groups, i, j);
			Collections.swap(wave.groupFlags, i, j);
			Collections.swap(wave.groupPods, i, j);
		}
	}

	static String describe(Wave wave) {
		StringBuilder out = new StringBuilder();
		for (int gi = 0; gi < wave.groups.size(); gi++) for (int ui = 0; ui < wave.groups.get(gi).size(); ui++) {
			int code = wave.groupFlags.get(gi)[ui];
			// Lists affixed or lieutenant units, but not runestorm-marked ones. A unit is tagged
			// "lt=" when it carries FLAG_LT, otherwise "el=".
			if ((code & 0x1ff) != 0 || (code & FLAG_LT) != 0)
				if ((code & FLAG_RUNESTORM) == 0) out.append(out.isEmpty() ? "" : " ").append((code & FLAG_LT) != 0 ? "lt=" : "el=").append(wave.groups.get(gi).get(ui)).append(" aff=").append(AffixManager.describe(code));
			if ((code & FLAG_TREASURE) != 0) out.append(out.isEmpty() ? "" : " ").append("treasure");
		}
		// The leading space is removed by trim when nothing precedes the mutation.
		if (wave.mutation != Mutation.NONE) out.append(" mut=").append(wave.mutation);
		return out.toString().trim();
	}
}
