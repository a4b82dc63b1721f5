package org.example.audio;

import java.util.Random;

/**
 * Every generator draws from the given Random in a fixed order. A seeded Random gives repeatable
 * output only while the sequence of calls and nextDouble/nextInt draws stays the same, so adding,
 * removing or reordering a layer changes every later layer for that seed.
 */
final class DebrisSoundGenerator {
	private DebrisSoundGenerator() {}

	static void initTables() {
		SoundParams.Instrument[] breaks = {SoundParams.Instrument.BREAK_STONE, SoundParams.Instrument.BREAK_EARTH, SoundParams.Instrument.BREAK_WOOD, SoundParams.Instrument.BREAK_ICE, SoundParams.Instrument.BREAK_SAND, SoundParams.Instrument.BREAK_METAL};
		for (SoundParams.Instrument ins : breaks) {
			setMaterialParams(ins, 0.05f, 3, 0.25f, 160f);
		}
		SoundParams.Instrument[] rubbles = {SoundParams.Instrument.RUBBLE_STONE_1, SoundParams.Instrument.RUBBLE_STONE_2, SoundParams.Instrument.RUBBLE_STONE_3, SoundParams.Instrument.RUBBLE_STONE_4, SoundParams.Instrument.RUBBLE_EARTH_1, SoundParams.Instrument.RUBBLE_EARTH_2, SoundParams.Instrument.RUBBLE_WOOD_1, SoundParams.Instrument.RUBBLE_WOOD_2, SoundParams.Instrument.RUBBLE_ICE_1, SoundParams.Instrument.RUBBLE_ICE_2, SoundParams.Instrument.RUBBLE_SAND, SoundParams.Instrument.RUBBLE_METAL_1, SoundParams.Instrument.RUBBLE_METAL_2};
		for (SoundParams.Instrument ins : rubbles) {
			setMaterialParams(ins, 0.03f, 2, 0.2f, 60f);
		}
		setMaterialParams(SoundParams.Instrument.CASCADE_STONE, 0.25f, 2, 0.15f, 110f);
		setMaterialParams(SoundParams.Instrument.CASCADE_EARTH, 0.25f, 2, 0.15f, 100f);
		setMaterialParams(SoundParams.Instrument.COLLAPSE_BOOM, 0.40f, 2, 0.00f, 500f);
		setMaterialDecay(SoundParams.Instrument.BREAK_STONE, 2.5f, 0.10f, 0.00f);
		setMaterialDecay(SoundParams.Instrument.BREAK_METAL, 2.0f, 0.10f, 0.00f);
		setMaterialDecay(SoundParams.Instrument.COLLAPSE_BOOM, 7.0f, 0.45f, 0.01f);
		// Only these three instruments get a gainScale here. Every other entry keeps whatever the
		// table already held.
		for (SoundParams.Instrument rock : new SoundParams.Instrument[]{SoundParams.Instrument.BREAK_STONE, SoundParams.Instrument.BREAK_EARTH, SoundParams.Instrument.COLLAPSE_BOOM}) {
			SoundParams.gainScale[rock.ordinal()] = 0.85f;
		}
		// COLLAPSE_BOOM is the only instrument this method marks as a heavy impact.
		SoundParams.heavyImpact[SoundParams.Instrument.COLLAPSE_BOOM.ordinal()] = true;
	}

	// The jitter value is written to both jitter tables.
	private static void setMaterialParams(SoundParams.Instrument inst, float jitter, int cut, float out, float wet) {
		// All tables are indexed by enum ordinal, so each one must hold an entry for every
		// Instrument constant.
		int i = inst.ordinal();
		SoundParams.volumeJitter[i] = jitter;
		SoundParams.pitchJitter[i] = jitter;
		SoundParams.cutCount[i] = cut;
		SoundParams.outLevel[i] = out;
		SoundParams.wetLevel[i] = wet;
	}
	/**
	 * Writes only the three decay tables. Its calls are independent of setMaterialParams, so
	 * either may run first for the same instrument.
	 */
	private static void setMaterialDecay(SoundParams.Instrument inst, float decay, float release, float base) {
		int i = inst.ordinal();
		SoundParams.decayTime[i] = decay;
		SoundParams.decayRelease[i] = release;
		SoundParams.decayBase[i] = base;
	}

	// The main instruments

	// Rock breaking: sharp metallic snap + short noise burst
	static float[] generateStone(Random r) {
		double dur = 1.3;
		// The impact buffer is built at 0.5 and mixed into the 1.3 tail below. Layers placed here
		// do not reach the full tail length.
		float[] out = Synth.silence(0.5);
		// Metallic ring striker.
		Synth.mixIn(out, Resonance.strike(r, 0.9), 0.0, 1.1);
		Synth.mixIn(out, Synth.normalize(
				Resonance.cluster(r, 0.22, t -> Synth.attackDecay(t, 0.0008, 16.0), 3.5, 40),
				1.0f), 0.001, 0.95);
		Synth.mixIn(out, Synth.normalize(Resonance.knock(r, 0.30, 190.0, 16.0), 1.0f), 0.003, 0.8);
		Synth.mixIn(out, Synth.normalize(Resonance.sweep(r, 0.30, 80.0, 320.0, 0.002, 14.0, 3.0), 1.0f), 0.003, 0.5);
		Synth.saturate(Synth.normalize(out, 1.0f), 2.0);
		// Deep whoomp, overlaid after saturation and before the tail.
		Synth.mixIn(out, Resonance.thump(0.30, 62.0, 0.40, 16.0, 1.8), 0.005, 0.55);

		float[] tail = Synth.silence(dur);
		Synth.mixIn(tail, Synth.normalize(out, 1.0f), 0.0, 1.0);
		Synth.mixIn(tail, Synth.normalize(
				Resonance.resonantBody(r, dur, 26, 0.03, 0.95, 1, 1.6, 0.5, 4.0, 0.9), 1.0f), 0.01, 0.45); // low resonant body
		// The band-noise level decays from 1400 to about 282 by t = 0.5.
		Synth.mixIn(tail, Resonance.bandNoise(r, dur, t -> 1400.0 * Math.exp(-t * 3.2) * Synth.smoothstep(t / 0.03), 1500.0, 7500.0), 0.0, 0.12); // high ring-out
		Synth.fadeOut(tail, 0.3); // fade to zero instead of a hard gate
		tail = Synth.reverb(tail, 0.6, 0.45, 0.06, 0.12); // small room, short tail
		return Synth.fadeInOut(tail, 0.0, 60.0);
	}

	// Rock breaking: duller impact (lower frequency, less high noise)
	static float[] generateEarth(Random r) {
		double dur = 1.1;
		float[] out = Synth.silence(dur);
		// Thud body + deep knock.
		Synth.mixIn(out, Resonance.crumble(r, 3.0), 0.0, 1.0);
		Synth.mixIn(out, Synth.normalize(Resonance.knock(r, 0.35, 150.0, 12.0), 1.0f), 0.002, 0.7);
		// Deep 'thwump'.
		Synth.mixIn(out, Resonance.thump(0.30, 56.0, 0.35, 15.0, 1.6), 0.004, 0.45);
		// Granular rattle: layered bursts at random offsets and gains.
		for (int k = 0; k < 7; k++) {
			// Offsets fall in 0.05–0.60 and lean early. Lengths are 0.4–1.2 and gains 0.18–0.30.
			Synth.mixIn(out, Resonance.crumble(r, 0.4 + 0.8 * r.nextDouble()),
					0.05 + 0.55 * Math.pow(r.nextDouble(), 1.3), 0.18 + 0.12 * r.nextDouble());
		}
		// Rocky transient.
		Synth.mixIn(out, Synth.lowPass(Resonance.bandNoise(r, dur,
				t -> 2200.0 * Math.exp(-t * 3.5) * Synth.smoothstep(t / 0.05), 300.0, 2600.0), 3000.0, 0.7), 0.0, 0.3);
		Synth.saturate(Synth.normalize(out, 1.0f), 1.5);
		Synth.fadeOut(out, 0.3);
		out = Synth.reverb(out, 0.6, 0.4, 0.05, 0.10); // small room, short tail
		return Synth.fadeInOut(out, 0.0, 60.0);
	}

	// Wood: crack and click, then splinter crackle.
	static float[] generateWood(Random r) {
		double dur = 1.0;
		float[] out = Synth.silence(dur);
		// Wooden crack + high click.
		Synth.mixIn(out, Resonance.crack(r, 2.2), 0.0, 1.0);
		Synth.mixIn(out, Synth.normalize(Resonance.click(r, 0.30, 1400.0, 11.0), 1.0f), 0.010, 0.35);
		// Light body thump.
		Synth.mixIn(out, Resonance.thump(0.22, 78.0, 0.30, 18.0, 1.5), 0.003, 0.35);
		// Splinter crackle.
		for (int k = 0; k < 5; k++) {
			// Offsets fall in 0.12–0.67, lengths in 0.5–1.1, gains in 0.15–0.27.
			Synth.mixIn(out, Resonance.crack(r, 0.5 + 0.6 * r.nextDouble()),
					0.12 + 0.55 * Math.pow(r.nextDouble(), 1.2), 0.15 + 0.12 * r.nextDouble());
		}
		Synth.saturate(Synth.normalize(out, 1.0f), 1.6);
		Synth.fadeOut(out, 0.25);
		out = Synth.reverb(out, 0.6, 0.45, 0.07, 0.12); // small room, short tail
		return Synth.fadeInOut(out, 0.0, 50.0);
	}

	// Ice: glassy strike and shatter, then a hollow rumble.
	static float[] generateIce(Random r) {
		double dur = 1.4;
		float[] out = Synth.silence(dur);
		// Glassy striker, then shatter noise with high resonances.
		Synth.mixIn(out, Resonance.strike(r, 1.0), 0.0, 1.0);
		Synth.mixIn(out, Synth.normalize(
				Synth.addResonance(Synth.steppedNoise(r, 0.08, t -> Synth.attackDecay(t, 0.0005, 30.0), 20),
						0.6, new double[]{2600, 3870, 5350, 7400, 9100}, new double[]{0.12, 0.10, 0.08, 0.06, 0.05}, new double[]{1.0, 0.80, 0.60, 0.45, 0.30}),
				1.0f), 0.0, 0.55);
		Synth.mixIn(out, Resonance.scatter(r, dur, 28, 0.02, 0.35), 0.005, 0.6);
		// Hollow rumble.
		Synth.mixIn(out, Resonance.scatter(r, dur, 22, 0.25, 1.1), 0.0, 0.3);
		Synth.mixIn(out, Synth.normalize(
				Resonance.cluster(r, 0.12, t -> Synth.attackDecay(t, 0.0006, 30.0), 1.5, 25), 1.0f), 0.0, 0.4);
		// Low pop.
		Synth.mixIn(out, Resonance.thump(0.25, 70.0, 0.35, 18.0, 1.6), 0.003, 0.35);
		Synth.saturate(Synth.normalize(out, 1.0f), 1.4);
		Synth.fadeOut(out, 0.3);
		out = Synth.reverb(out, 0.8, 0.8, 0.10, 0.20); // larger room, longer tail
		return Synth.fadeInOut(out, 0.0, 60.0);
	}

	// Sand: soft granular spill, no reverb.
	static float[] generateSand(Random r) {
		float[] out = Synth.silence(0.9);
		Synth.mixIn(out, Resonance.trickle(r, 0.75, 0.30), 0.0, 1.0);
		Synth.mixIn(out, Synth.normalize(Resonance.knock(r, 0.30, 140.0, 14.0), 1.0f), 0.002, 0.55);
		Synth.mixIn(out, Resonance.thump(0.20, 60.0, 0.30, 18.0, 1.4), 0.004, 0.25);
		Synth.saturate(Synth.normalize(out, 1.0f), 1.3);
		Synth.fadeOut(out, 0.25);
		return Synth.fadeInOut(out, 0.0, 40.0);
	}

	// Metal: metallic strikes and pings.
	static float[] generateMetal(Random r) {
		double dur = 1.4;
		float[] out = Synth.silence(dur);
		// Main strike, a second strike, then small pings.
		Synth.mixIn(out, Resonance.clang(r, 1.6), 0.0, 1.0);
		// The second strike lands 0.07–0.10 after the first at half gain.
		Synth.mixIn(out, Resonance.clang(r, 0.9), 0.07 + 0.03 * r.nextDouble(), 0.5);
		for (int k = 0; k < 6; k++) {
			// Six pings, each 0.3–0.6 long, placed anywhere in 0.15–0.75 at a fixed gain of 0.12.
			Synth.mixIn(out, Resonance.clang(r, 0.3 + 0.3 * r.nextDouble()),
					0.15 + 0.6 * r.nextDouble(), 0.12);
		}
		Synth.mixIn(out, Synth.normalize(Resonance.knock(r, 0.25, 180.0, 16.0), 1.0f), 0.002, 0.5);
		// Low striking body.
		Synth.mixIn(out, Resonance.thump(0.25, 70.0, 0.30, 16.0, 1.6), 0.003, 0.35);
		Synth.saturate(Synth.normalize(out, 1.0f), 1.4);
		Synth.fadeOut(out, 0.35);
		out = Synth.reverb(out, 0.7, 0.8, 0.08, 0.15); // small room, short tail
		return Synth.fadeInOut(out, 0.0, 60.0);
	}

	// Rubble grades 0-3: small rubble tumbling, longer and heavier with each grade.
	private static float[] generateRubble(Random r, int grade) {
		// Grade must be 0 to 3, or this lookup throws ArrayIndexOutOfBoundsException. The four
		// public wrappers pass only 0 to 3.
		double dur = new double[]{1.30, 1.90, 2.60, 3.40}[grade];
		float[] out = Synth.silence(0.45);
		// Tumble + knocks.
		Synth.mixIn(out, Resonance.tumble(r, dur, 0.8), 0.0, 1.0);
		// Cluster length is 0.03 + 0.01·dur, for example 0.043 at grade 0. The spread argument is
		// 0.8·dur.
		Synth.mixIn(out, Synth.normalize(Resonance.cluster(r, 0.03 + 0.01 * dur,
				t -> Synth.attackDecay(t, 0.0005, 70.0), dur * 0.8, 20), 1.0f), 0.001, 0.45);
		// Scattered sub-knocks, more with heavier grades.
		Resonance.scatterInto(r, out, 0.0, 0.05 + 0.02 * dur, 10 + 4 * grade, 1500.0, 7000.0, 0.35);
		// Rising scrape.
		Synth.mixIn(out, Synth.normalize(Resonance.sweep(r, 0.08 + 0.02 * dur, 90.0, 420.0,
				0.0008, 70.0 / Math.sqrt(dur), 3.0), 1.0f), 0.001, 0.25 + 0.1 * dur);
		// Tumbling bounces (jittered).
		double bt = 0.05 + 0.08 * r.nextDouble();
		// Bounces stay between 1 and 3 but do not grow with grade. (grade + 0 or 1) % 3 gives
		// grade 0 → 1 or 2, grade 1 → 2 or 3, grade 2 → 3 or 1, grade 3 → 1 or 2.
		int bounces = 1 + ((grade + r.nextInt(2)) % 3);
		for (int i = 0; i < bounces; i++) {
			// Bounce gain falls by 0.6 each time: 0.30, then 0.18, then 0.108.
			Synth.mixIn(out, Resonance.tumble(r, dur * (0.35 + 0.3 * r.nextDouble()), 0.5), bt, 0.30 * Math.pow(0.6, i));
			// Each gap is 0.03–0.13. With the start at 0.05–0.13, a third bounce begins at most
			// 0.39 in.
			bt += 0.03 + 0.10 * r.nextDouble();
		}
		// Heavier grades add a deep thump.
		if (dur > 2.0) {
			// Only grades 2 (2.60 s) and 3 (3.40 s) pass the dur > 2.0 test. Pitch is 90 + 40/dur,
			// so grade 2 gets 105.4 and grade 3 gets 101.8. Gain 0.25·dur/3 gives 0.217 and 0.283.
			Synth.mixIn(out, Resonance.thump(0.15, 90.0 + 40.0 / dur, 0.3, 30.0, 1.4), 0.002, 0.25 * dur / 3.0);
		}
		// Short fade so it doesn't cut off abruptly.
		Synth.fadeOut(out, 0.10);
		return Synth.fadeInOut(out, 0.3, 15.0);
	}

	static float[] generateRubbleStone(Random r) { return generateRubble(r, 0); }
	static float[] generateRubbleEarth(Random r) { return generateRubble(r, 1); }
	static float[] generateRubbleWood(Random r)  { return generateRubble(r, 2); }
	static float[] generateRubbleIce(Random r)   { return generateRubble(r, 3); }

	// Cascade: continuous falling debris
	private static float[] generateCascade(Random r, double dur) {
		float[] out = Synth.silence(0.4);
		// Falling spill + scattered trickle, low-passed.
		Synth.mixIn(out, Resonance.crumble(r, dur), 0.0, 1.0);
		Resonance.scatterInto(r, out, 0.005, 0.12, 20, 250.0, 2000.0, 0.25);
		return Synth.fadeInOut(Synth.lowPass(out, 3500.0, 0.7), 0.3, 20.0);
	}

	static float[] generateCascadeStone(Random r) { return generateCascade(r, 0.9); }
	static float[] generateCascadeEarth(Random r) { return generateCascade(r, 1.5); }

	// Gravel: two layered scatters at different lengths.
	private static float[] generateGravel(Random r, double dur) {
		float[] out = Synth.silence(0.45);
		Synth.mixIn(out, Resonance.crack(r, dur), 0.0, 1.0);
		// The second layer is 0.7 of the first, for example 0.42 for light gravel. It starts
		// 0.07–0.15 later.
		Synth.mixIn(out, Resonance.crack(r, dur * 0.7), 0.07 + 0.08 * r.nextDouble(), 0.35);
		return Synth.fadeInOut(out, 0.3, 20.0);
	}

	static float[] generateGravelLight(Random r) { return generateGravel(r, 0.6); }
	static float[] generateGravelHeavy(Random r) { return generateGravel(r, 0.9); }

	// Dust cloud
	private static float[] generateDustCloud(Random r, int hissLayers) {
		float[] out = Synth.silence(0.5);
		Synth.mixIn(out, Resonance.tumble(r, 0.8, 1.0), 0.0, 0.5);
		Synth.mixIn(out, Resonance.scatter(r, 0.5, hissLayers, 0.0, 0.15), 0.0, 0.8);
		return Synth.fadeInOut(out, 0.3, 30.0);
	}

	static float[] generateDustCloudLight(Random r) { return generateDustCloud(r, 3); }
	static float[] generateDustCloudHeavy(Random r) { return generateDustCloud(r, 6); }

	// Hiss
	static float[] generateHiss(Random r) {
		float[] out = Synth.silence(0.35);
		Synth.mixIn(out, Resonance.trickle(r, 0.25, 0.4), 0.0, 1.0);
		return Synth.fadeInOut(out, 0.3, 20.0);
	}

	// Soft thud
	private static float[] generateSoftThud(Random r, double pitch) {
		float[] out = Synth.silence(0.6);
		Synth.mixIn(out, Resonance.clang(r, pitch), 0.0, 1.0);
		// The follow-up clang uses 0.6 × pitch: 0.30 for light, 0.48 for heavy. It starts
		// 0.06–0.11 after the first.
		Synth.mixIn(out, Resonance.clang(r, pitch * 0.6), 0.06 + 0.05 * r.nextDouble(), 0.3);
		return Synth.fadeInOut(out, 0.3, 40.0);
	}

	static float[] generateSoftThudLight(Random r) { return generateSoftThud(r, 0.5); }
	static float[] generateSoftThudHeavy(Random r) { return generateSoftThud(r, 0.8); }

	// Low rumble with a slow 5 s fade-in.
	static float[] generateRumble(Random r) {
		double dur = 2.0;
		// Envelope: smooth rise over 0.12 s, exponential decay after 0.2 s.
		Synth.Curve env = t -> Synth.smoothstep(t / 0.12) * Math.exp(-Math.max(0.0, t - 0.20) * 2.2);
		float[] out = Synth.silence(dur);
		// Low resonant body.
		Synth.mixIn(out, Synth.normalize(Resonance.resonantBody(r, dur,
						70, 0.0, 1.6, 2, 1.5, 0.40, 4.5, 0.80), 1.0f),
				0.0, 0.90);
		// High band-noise burst shaped by the envelope.
		Synth.mixIn(out, Resonance.bandNoise(r, dur, t -> 2600.0 * env.at(t), 1400.0, 7500.0), 0.0, 0.25);
		// Soft grit layer.
		Synth.mixIn(out, Synth.normalize(Resonance.grit(r, dur, 170.0, 0.04, 2.6, 3.0), 1.0f), 0.0, 0.18);
		// Gentle fade-out plus slight reverb.
		Synth.fadeOut(out, 0.5);
		out = Synth.reverb(out, 0.7, 0.6, 0.07, 0.15);
		return Synth.fadeInOut(out, 5.0, 80.0);
	}

	// Deep rumble: layered low rolls, band-noise bursts and grit, no reverb.
	static float[] generateRumbleDeep(Random r) {
		double dur = 1.8;
		// Envelope: smooth rise over 0.1 s, exponential decay after 0.15 s.
		Synth.Curve env = t -> Synth.smoothstep(t / 0.10) * Math.exp(-Math.max(0.0, t - 0.15) * 2.4);
		float[] out = Synth.silence(dur);
		// Low rolls at random offsets, lengths and gains.
		for (int k = 0; k < 16; k++) {
			// Squaring the random draw skews roll lengths toward the short end of 0.30–1.30.
			double f = 0.30 + 1.0 * Math.pow(r.nextDouble(), 2.0);
			// Exponent 1.5 clusters offsets early within 0–1.30. Gains range 0.25–0.45.
			Synth.mixIn(out, Resonance.crumble(r, f), 1.30 * Math.pow(r.nextDouble(), 1.5),
					0.25 + 0.20 * r.nextDouble());
		}
		// Band-noise bursts shaped by the envelope.
		Synth.mixIn(out, Synth.lowPass(Resonance.bandNoise(r, dur,
				t -> 3000.0 * env.at(t), 250.0, 2600.0), 3000.0, 0.7), 0.0, 0.45);
		// Quiet mid/high grit.
		Synth.mixIn(out, Synth.normalize(Resonance.grit(r, dur, 150.0, 0.04, 2.8, 3.0), 1.0f), 0.0, 0.22);
		Synth.fadeOut(out, 0.45);
		return Synth.fadeInOut(out, 5.0, 80.0);
	}

	// Collapse boom: a punchy hit, then a long body and a large reverberant tail.
	static float[] generateBoom(Random r) {
		double dur = 4.2;
		// Short impact section, later fed into the long tail.
		float[] out = Synth.silence(1.2);
		Synth.mixIn(out, Resonance.strike(r, 0.60), 0.0, 0.80);
		Synth.mixIn(out, Synth.normalize(Resonance.knock(r, 0.8, 140.0, 6.0), 1.0f), 0.004, 1.00);
		Synth.mixIn(out, Synth.normalize(Resonance.cluster(r, 0.6,
				t -> Synth.attackDecay(t, 0.002, 6.0), 6.0, 60), 1.0f), 0.002, 0.70);
		// Rising sweep from 60 to 260.
		Synth.mixIn(out, Synth.normalize(Resonance.sweep(r, 0.9, 60.0, 260.0, 0.005, 5.0, 2.5), 1.0f), 0.006, 0.80);
		Synth.saturate(Synth.normalize(out, 1.0f), 2.2);
		// Low thump overlaid after saturation.
		Synth.mixIn(out, Resonance.thump(1.0, 38.0, 0.50, 5.0, 2.2), 0.008, 0.90);
		// Long section: the impact plus body, high bursts, grit and resonant modes.
		float[] tail = Synth.silence(dur);
		Synth.mixIn(tail, Synth.normalize(out, 1.0f), 0.0, 1.0);
		Synth.mixIn(tail, Synth.normalize(Resonance.resonantBody(r, dur, 120, 0.10, 3.4, 2, 1.4, 0.50, 6.0, 0.80), 1.0f), 0.02, 0.40);
		// This burst rises over 0.30. By t = 1.0 it has fallen to about 2200 × 0.41.
		Synth.mixIn(tail, Resonance.bandNoise(r, dur, t -> 2200.0 * Synth.smoothstep(t / 0.30) * Math.exp(-t * 0.9), 1300.0, 7000.0), 0.0, 0.12);
		Synth.mixIn(tail, Synth.normalize(Resonance.grit(r, dur, 140.0, 0.08, 1.0, 2.2), 1.0f), 0.02, 0.55);
		// Two resonant modes excited by the first 0.6 s of the impact.
		Synth.mixIn(tail, Resonance.resonateModes(r, Synth.truncate(out, 0.6),
				new double[]{0.34, 0.8}, new double[]{0.25, 0.14}, new double[]{900.0, 520.0}), 0.0, 1.0);
		Synth.fadeOut(tail, 1.2);
		tail = Synth.reverb(tail, 1.2, 1.6, 0.10, 0.50);
		return Synth.fadeInOut(tail, 0.0, 200.0);
	}

}
