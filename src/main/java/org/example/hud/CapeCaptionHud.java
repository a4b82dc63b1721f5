package org.example.hud;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.example.Localization;
import org.example.audio.Effects;
import org.example.render.Canvas;
import org.joml.Vector3f;

/**
 * Sound captions: a short stack of localized labels near the bottom of the screen, with a
 * direction arrow for positional sounds that are far enough away. Besides sounds,
 * {@link #enqueue} accepts captions from other sources.
 */
final class CapeCaptionHud
{

	/**
	 * Times are seconds. A caption fades in over about 0.23 s (the 1.5 factor) and fades out over
	 * its last 0.35 s.
	 */
	private static final float CAPTION_LIFETIME = 3.2f, FADE_IN_TIME = 0.35f, REFRESH_WINDOW = 2.5f;
	private static final int MAX_CAPTIONS = 4;
	private static final float MAX_DISTANCE = 90f;
	/**
	 * Several events share a key, such as two meteor sounds, so they merge into one line.
	 */
	private static final Map<Effects.SoundEvent, String> SOUND_CAPTIONS =
			new EnumMap<>(Effects.SoundEvent.class);
	static
	{
		SOUND_CAPTIONS.put(Effects.SoundEvent.BOSS_ROAR, "cap.boss_roar");
		SOUND_CAPTIONS.put(Effects.SoundEvent.BOSS_STEP, "cap.boss_step");
		SOUND_CAPTIONS.put(Effects.SoundEvent.BOSS_FALL, "cap.boss_fall");
		SOUND_CAPTIONS.put(Effects.SoundEvent.ROCK_THROW, "cap.rock");
		SOUND_CAPTIONS.put(Effects.SoundEvent.ENEMY_SHOT, "cap.enemy_shot");
		SOUND_CAPTIONS.put(Effects.SoundEvent.FIREBALL, "cap.fireball");
		SOUND_CAPTIONS.put(Effects.SoundEvent.LEADER_HORN, "cap.war_horn");
		SOUND_CAPTIONS.put(Effects.SoundEvent.HEALER_CHANT, "cap.chant");
		SOUND_CAPTIONS.put(Effects.SoundEvent.BUILDER_DIG, "cap.dig");
		SOUND_CAPTIONS.put(Effects.SoundEvent.PORTAL_OPEN, "cap.portal");
		SOUND_CAPTIONS.put(Effects.SoundEvent.POD_INCOMING, "cap.meteor");
		SOUND_CAPTIONS.put(Effects.SoundEvent.METEOR_WHOOSH, "cap.meteor");
		SOUND_CAPTIONS.put(Effects.SoundEvent.POD_IMPACT, "cap.impact");
		SOUND_CAPTIONS.put(Effects.SoundEvent.EXPLOSION, "cap.explosion");
		SOUND_CAPTIONS.put(Effects.SoundEvent.EXPLOSION_BIG, "cap.explosion_big");
		SOUND_CAPTIONS.put(Effects.SoundEvent.EXPLOSION_SMALL, "cap.explosion");
		SOUND_CAPTIONS.put(Effects.SoundEvent.EXPLOSION_FAR, "cap.explosion_far");
		SOUND_CAPTIONS.put(Effects.SoundEvent.THUNDER, "cap.thunder");
		SOUND_CAPTIONS.put(Effects.SoundEvent.GOD_SKY_TEAR, "cap.sky_tear");
		SOUND_CAPTIONS.put(Effects.SoundEvent.HORN_BLAST, "cap.gjallarhorn");
		SOUND_CAPTIONS.put(Effects.SoundEvent.TOWER_CREAK, "cap.creak");
		SOUND_CAPTIONS.put(Effects.SoundEvent.COLLAPSE_BOOM, "cap.collapse");
		SOUND_CAPTIONS.put(Effects.SoundEvent.WAVE_START, "cap.wave");
		SOUND_CAPTIONS.put(Effects.SoundEvent.ULT_READY, "cap.ult_ready");
		SOUND_CAPTIONS.put(Effects.SoundEvent.LAVA, "cap.lava");
		SOUND_CAPTIONS.put(Effects.SoundEvent.VOID_WARP, "cap.warp");
		SOUND_CAPTIONS.put(Effects.SoundEvent.PUNCH_COLOSSAL, "cap.punch");
		SOUND_CAPTIONS.put(Effects.SoundEvent.EARTH_CRACK, "cap.quake");
		SOUND_CAPTIONS.put(Effects.SoundEvent.SKY_BOOM, "cap.sky_boom");
		SOUND_CAPTIONS.put(Effects.SoundEvent.BOLT_DASH, "cap.bolt");
		// RIFLE / SHOTGUN / ROCKET / SNIPER are handled in onSound.
	}

	private final Game game;
	private static final class CaptionEntry
	{
		String text;
		/** Positional captions can show a direction arrow. */
		boolean positional;
		final Vector3f position = new Vector3f();
		float age; int count = 1;
	}
	private final List<CaptionEntry> captions = new ArrayList<>();
	private final List<Object[]> pending = new ArrayList<>();

	CapeCaptionHud(Game game)
	{
		this.game = game;
		// This is a plain assignment, so it replaces any listener set earlier.
		Effects.soundListener = this::onSound;
	}

	/** Sound listener: queues a caption for the played sound, picked up in {@link #tick}. */
	private void onSound(Effects.SoundEvent event, boolean positional, float x, float y, float z,
					float gain, int bucket)
	{
		// The setting is checked here as well as in tick, so nothing is queued while captions are
		// off.
		if (!game.settings.hud.captions) return;
		String text = SOUND_CAPTIONS.get(event);
		// Gunfire has no caption of its own; positional shots with a nonzero bucket share a
		// generic one.
		if (text == null && bucket > 0 && positional
						&& (event == Effects.SoundEvent.RIFLE || event == Effects.SoundEvent.SHOTGUN
							|| event == Effects.SoundEvent.ROCKET || event == Effects.SoundEvent.SNIPER))
			text = event == Effects.SoundEvent.ROCKET ? "cap.rocket" : "cap.gunfire";
		if (text == null) return;
		// Explosions in bucket 0 get no caption.
		if (bucket == 0 && text.startsWith("cap.explosion")) return;
		synchronized (pending)
		{
			// Sounds beyond 64 queued entries are dropped. The order text, positional, x, y, z
			// must match the casts in tick.
			if (pending.size() < 64) pending.add(new Object[] {text, positional, x, y, z});
		}
	}

	void tick(float dt)
	{
		List<Object[]> queued;
		synchronized (pending)
		{
			if (pending.isEmpty() && captions.isEmpty()) return;
			// The copy lets the queue be processed without holding the lock.
			queued = new ArrayList<>(pending); pending.clear();
		}
		for (CaptionEntry caption : captions) caption.age += dt;
		// Expired captions are removed before merging, so a repeat never revives an expired one.
		captions.removeIf(caption -> caption.age > CAPTION_LIFETIME);
		// Turning the setting off discards both what is shown and what was just dequeued.
		if (!game.settings.hud.captions) { captions.clear(); return; }
		Vector3f listener = game.playerPos;
		for (Object[] event : queued)
		{
			String text = (String) event[0];
			boolean positional = (Boolean) event[1];
			float x = (Float) event[2], y = (Float) event[3], z = (Float) event[4];
			// The distance is 3D and is only checked for positional entries.
			if (positional && listener.distance(x, y, z) > MAX_DISTANCE) continue;
			// A repeat of a recent caption bumps its count instead of adding a line.
			CaptionEntry merge = null;
			for (CaptionEntry caption : captions)
				if (caption.text.equals(text) && caption.age < REFRESH_WINDOW) { merge = caption; break; }
			if (merge != null)
			{
				// Clamping age to FADE_IN_TIME restarts the lifetime without fading back in: at
				// 0.35 s alpha is already 1.
				merge.count++; merge.age = Math.min(merge.age, FADE_IN_TIME);
				// Keep the latest positional flag; only positional cues update the position.
				merge.positional = positional;
				if (positional) merge.position.set(x, y, z);
			}
			else
			{
				CaptionEntry fresh = new CaptionEntry(); fresh.text = text;
				fresh.positional = positional;
				// Non-positional entries still store coordinates, but the arrow is gated by the
				// flag.
				fresh.position.set(x, y, z);
				captions.add(fresh);
				// Entries are oldest first, so the oldest line goes when a fifth is added.
				if (captions.size() > MAX_CAPTIONS) captions.removeFirst();
			}
		}
	}

	/**
	 * Queue a caption that did not come from a sound. It goes through the same pipeline as
	 * sound captions, so the captions setting still gates it.
	 */
	void enqueue(String text, float x, float y, float z, boolean positional)
	{
		synchronized (pending)
		{
			// Unlike onSound, this path has no 64-entry cap.
			pending.add(new Object[] {text, positional, x, y, z});
		}
	}

	void render(Canvas canvas, float ui)
	{
		if (captions.isEmpty() || !game.settings.hud.captions) return;
		float font = 19 * ui, rowHeight = 30 * ui;
		// Rows stack upward from the bottom; the layout is told how much room the stack takes.
		HudLayout hud = game.hud.layout;
		float anchor = hud.smoothedOffset(HudLayout.HudElement.CAPTIONS);
		float centerX = game.width / 2f;
		float bottom = Math.min(game.height - 150 * ui, anchor - rowHeight + 4 * ui);
		// Reports the stack height: anchor minus the top row's y (n-1 rows above bottom) minus a
		// 6·ui margin.
		hud.addOffset(HudLayout.HudElement.CAPTIONS, anchor - (bottom - (captions.size() - 1) * rowHeight - 6 * ui));
		Vector3f listener = game.playerPos;
		// At yaw 0 the player faces -z and right is +x.
		float facingX = (float) Math.sin(game.player.yaw), facingZ = (float) -Math.cos(game.player.yaw),
					rightX = (float) Math.cos(game.player.yaw), rightZ = (float) Math.sin(game.player.yaw);
		// Newest caption on the bottom row.
		for (int index = captions.size() - 1, row = 0; index >= 0; index--, row++)
		{
			CaptionEntry caption = captions.get(index);
			// Example: age 0.1 gives 0.1/0.35·1.5 ≈ 0.43, and age 3.0 gives 0.2/0.35 ≈ 0.57.
			float alpha = Math.min(1f, Math.min(caption.age / FADE_IN_TIME * 1.5f,
							(CAPTION_LIFETIME - caption.age) / FADE_IN_TIME));
			if (alpha <= 0) continue;
			// A new row starts 8·ui lower and rises into place as its age reaches FADE_IN_TIME.
			float y = bottom - row * rowHeight + (1 - KillFeed.clamp(caption.age / FADE_IN_TIME)) * 8 * ui;
			String text = Localization.translate(caption.text) + (caption.count > 1 ? "  ×" + caption.count : "");
			float textWidth = canvas.measureText(text, font, 1, 0.06f);
			// Only positional captions more than 3 m away get a direction arrow.
			float dx = caption.position.x - listener.x, dz = caption.position.z - listener.z;
			float horizontalDistance = (float) Math.hypot(dx, dz);
			boolean showArrow = caption.positional && horizontalDistance > 3f;
			// Arrow and label are centred as one group.
			float arrowWidth = showArrow ? font * 1.3f : 0;
			float contentWidth = textWidth + arrowWidth;
			float groupX = centerX - contentWidth / 2f;
			// Backdrop: two gradients fading out from the centre, sized to the content.
			float pillWidth = contentWidth + 40 * ui;
			// The left half goes from clear to half opacity at the centre; the right half mirrors
			// it.
			canvas.fillGradient(centerX - pillWidth / 2f, y - 5 * ui, pillWidth / 2f, rowHeight - 4 * ui,
							0x0C0704, 0f, 0x0C0704, 0.5f * alpha);
			canvas.fillGradient(centerX, y - 5 * ui, pillWidth / 2f, rowHeight - 4 * ui,
							0x0C0704, 0.5f * alpha, 0x0C0704, 0f);
			if (showArrow)
			{
				// Angle of the source relative to where the player faces.
				float relativeAngle = (float) Math.atan2(dx * rightX + dz * rightZ,
								dx * facingX + dz * facingZ);
				float iconX = groupX + font * 0.5f, iconY = y + font * 0.42f;
				canvas.fillCircle(iconX, iconY, font * 0.6f, 0x0C0704, 0.45f * alpha);
				KeyRenderer.drawWedge(canvas, iconX, iconY, font * 0.46f,
								relativeAngle - (float) Math.PI / 2f, 0xFFD27A, alpha);
			}
			// Shadow pass, then the coloured text.
			canvas.drawText(text, groupX + arrowWidth, y, font, alpha * 0.8f, 1, 0.06f);
			canvas.drawTextColored(text, groupX + arrowWidth, y, font, 0xF6EEDC, alpha, 1, 0.06f);
		}
	}
}
