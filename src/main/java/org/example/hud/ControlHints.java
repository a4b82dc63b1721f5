/*
 * Builds hint panels that list the controls for each game mode and draws them either as a centred
 * wrapping flow or as a column grid, collapsing to a small key-plus-tag tab. Each section is a
 * chain of bindings whose key codes are resolved at draw time from the current keybinds and input
 * mode, so rows whose keys resolve to nothing drop out. A per-section level in the stored settings
 * (unset, folded or open) decides visibility. A never-decided section shows for a hold period,
 * then folds itself and saves. `update` picks the section and draws it through `measureSection`,
 * which reports the panel height to the HUD layout. `flushPending` then toggles the section that
 * was last drawn if the controls action was pressed.
 */
package org.example.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.example.Localization;
import org.example.audio.Effects;
import org.example.render.Canvas;

final class ControlHints {
	/**
	 * Seconds an unset section stays open before it folds itself; the header underline also
	 * shrinks over the same span.
	 */
	static final float HOLD_SECONDS = 7f;
	static final float PANEL_GAP = 10f;
	
	private final Game game;
	/**
	 * Sections built once in the constructor and reused every frame; their identity is what
	 * `update` and `toggleSection` compare against.
	 */
	final Section play, sandbox, training, photo, spectator, forge, map;
	/**
	 * Last section drawn, handed to `flushPending` and cleared there so the controls key toggles
	 * it at most once per draw.
	 */
	private Section pendingSection;
	/**
	 * Section whose timers are running; switching to a different id resets the hold, expand and
	 * collapse timers.
	 */
	private Section activeSection;
	
	/**
	 * Chooses how a binding's key codes are resolved in `keyCodes` and which separator
	 * `drawBinding` puts between keys.
	 */
	enum Category { ACTIONS, KEYS, COMBO, RANGE, MOVE, MOVE_KEYS, LOOK, SLOTS }
	
	/**
	 * One row of a section: a label key plus either action bindings or raw codes, with
	 * `altCodes[0]` used instead of `codes` in clickable mode.
	 */
	static final class Binding {
		final Category kind;
		final KeyBinding[] options;
		final int[] codes;
		final int[] altCodes;
		final String label;
		/**
		 * Null means the row is always available; set through `visibleWhen` on the most recently
		 * added binding.
		 */
		BooleanSupplier condition;
		Supplier<String> labelSupplier;
		
		Binding(Category kind, KeyBinding[] options, int[] codes, int[] altCodes, String label) {
			this.kind = kind;
			this.options = options;
			this.codes = codes;
			this.altCodes = altCodes;
			this.label = label;
		}
		
		/**
		 * Availability is checked every frame, so a condition can hide or show a row without
		 * rebuilding the section.
		 */
		boolean isAvailable() { return condition == null || condition.getAsBoolean(); }
		
		/**
		 * A label supplier replaces the translated label entirely, so it must do its own
		 * translation.
		 */
		String resolveLabel() {
			return labelSupplier != null ? labelSupplier.get() : Localization.translate(label);
		}
	}
	
	/**
	 * Fluent builder whose calls return the same section. The modifier calls `visibleWhen` and
	 * `labelWhen` apply to the binding added just before them, so they must follow an add call; on
	 * an empty section `getLast` throws.
	 */
	public static final class Section {
		final String id;
		final List<Binding> bindings = new ArrayList<>();
		boolean collapsible;
		/**
		 * 0 draws the dark backdrop, 1 and 2 skip it, and 2 also draws text dark without a shadow
		 * (see `drawText`).
		 */
		int layoutMode;
		
		public Section(String id) { this.id = id; }
		
		private Section addBinding(Binding binding) {
			bindings.add(binding);
			return this;
		}
		
		public Section bindActions(String label, KeyBinding... keys) {
			return addBinding(new Binding(Category.ACTIONS, keys, null, null, label));
		}
		
		public Section bindKeys(String label, int... keys) {
			return addBinding(new Binding(Category.KEYS, null, keys, null, label));
		}
		
		public Section bindKey(String label, int key) {
			return bindKeys(label, key);
		}
		
		public Section bindKeyPair(String label, int key, int altKey) {
			return addBinding(new Binding(Category.KEYS, null, new int[] { key }, new int[] { altKey }, label));
		}
		
		public Section bindKeyRange(int[] keys, int altKey, String label) {
			// two digit keys are shown as a range
			boolean digitRange = keys.length == 2 && keys[0] >= 48 && keys[0] <= 57
					&& keys[1] >= 48 && keys[1] <= 57;
			// For example, keys {49, 53} both fall in 48..57 and become a RANGE drawn as
			// "key-key"; any other count or code stays KEYS joined with "/".
			return addBinding(new Binding(digitRange ? Category.RANGE : Category.KEYS, null, keys, new int[] { altKey }, label));
		}
		
		public Section bindKeyOrSlot(int keyCode, int slot, boolean ctrl, String label) {
			// codes from 400 up stand for mouse buttons
			int resolved = keyCode >= 0 ? keyCode : slot >= 0 ? 400 + slot : -1;
			if (resolved == -1) return this;
			// With ctrl set the row is a COMBO of 341 and the resolved code, drawn as "341+code".
			return ctrl ? bindCombo(label, 341, resolved) : bindKey(label, resolved);
		}
		
		public Section bindCombo(String label, int... keys) {
			return addBinding(new Binding(Category.COMBO, null, keys, null, label));
		}
		
		public Section bindMove(String label) {
			return addBinding(new Binding(Category.MOVE, null, null, null, label));
		}
		
		public Section bindMoveKeys(String label) {
			return addBinding(new Binding(Category.MOVE_KEYS, null, null, null, label));
		}
		
		public Section bindLook(String label) {
			return addBinding(new Binding(Category.LOOK, null, null, null, label));
		}
		
		public Section bindSlots(String label) {
			return addBinding(new Binding(Category.SLOTS, null, null, null, label));
		}
		
		/**
		 * Takes effect on the last added binding only; a later call on the same binding replaces
		 * the earlier condition.
		 */
		public Section visibleWhen(BooleanSupplier condition) {
			bindings.getLast().condition = condition;
			return this;
		}
		
		/**
		 * Same last-binding rule as `visibleWhen`; the supplier runs every time the label is
		 * measured or drawn.
		 */
		public Section labelWhen(Supplier<String> labelSupplier) {
			bindings.getLast().labelSupplier = labelSupplier;
			return this;
		}
		
		/**
		 * Collapsible sections shrink the tab away over time while folded (see the collapse
		 * progress in `drawSectionLayout`).
		 */
		Section makeCollapsible() {
			collapsible = true;
			return this;
		}
		
		public Section useNarrowLayout() {
			layoutMode = 1;
			return this;
		}
		
		public Section useWideLayout() {
			layoutMode = 2;
			return this;
		}
	}
	
	/**
	 * Builds all fixed sections eagerly. The lambdas capture `game` or the spectator view, so
	 * conditions and labels read live state at draw time.
	 */
	ControlHints(Game game) {
		this.game = game;
		play = addCommonBindings(new Section("play"), true).makeCollapsible();
		sandbox = addCommonBindings(new Section("sandbox")
				.bindActions("ctl.devpanel", KeyBinding.DEV_PANEL), true).makeCollapsible();
		// The lesson row shows only while no training station is active; `false` leaves out the
		// common interact and scores rows here.
		training = addCommonBindings(new Section("training")
				.bindActions("ctl.tr.lesson", KeyBinding.INTERACT)
					.visibleWhen(() -> game.training.stationIndex < 0)
				.bindActions("ctl.tr.overview", KeyBinding.SCOREBOARD), false).makeCollapsible();
		photo = new Section("photo")
				.bindKey("ctl.photo.look", 401).bindMove("ctl.fly")
				.bindActions("ctl.up", KeyBinding.JUMP).bindActions("ctl.down", KeyBinding.CROUCH)
				.bindActions("ctl.faster", KeyBinding.DASH)
				.bindKeys("ctl.photo.tilt", 81, 69)
				.bindKey("ctl.zoom", -103)
				.addBinding(new Binding(Category.ACTIONS, new KeyBinding[] { KeyBinding.SCREENSHOT }, new int[] { 257 }, null, "ctl.photo.take"))
				.bindKey("ctl.photo.panel", 72)
				.bindKey("ctl.back", 256);
		// Captured once, so every spectator condition queries this same spectator object for the
		// life of these hints.
		Spectator spectatorView = game.matchController.spectator;
		spectator = new Section("spectator")
				.bindActions("ctl.spec.cycle", KeyBinding.FIRE, KeyBinding.ALT_FIRE)
				.bindActions("ctl.spec.view", KeyBinding.VIEW)
					.visibleWhen(() -> !spectatorView.usesFreeView())
				.bindActions("ctl.spec.free", KeyBinding.MELEE)
					.labelWhen(() -> Localization.translate(spectatorView.usesFreeView() ? "ctl.spec.follow" : "ctl.spec.free"))
				.bindMove("ctl.fly").visibleWhen(spectatorView::usesFreeView)
				.bindActions("ctl.up", KeyBinding.JUMP).visibleWhen(spectatorView::usesFreeView)
				.bindActions("ctl.down", KeyBinding.CROUCH).visibleWhen(spectatorView::usesFreeView)
				.bindActions("ctl.faster", KeyBinding.DASH).visibleWhen(spectatorView::usesFreeView)
				.bindActions("ctl.scores", KeyBinding.SCOREBOARD);
		// Filled from `ForgeControls.hints()`, each hint becoming a key pair whose alternate is
		// used in clickable mode.
		forge = new Section("forge").useWideLayout();
		for (ForgeControls.Hint hint : ForgeControls.hints()) {
			forge.bindKeyPair(hint.label(), hint.key(), hint.altKey());
		}
		// Code 400 appears in two rows, once paired with 500 for picking and once alone for
		// panning, so in clickable mode both alternates are shown where given.
		map = new Section("map")
				.bindKeyPair("ctl.map.pick", 400, 500)
				.bindKey("ctl.map.pan", 400)
				.bindKey("ctl.zoom", -103)
				.bindKeyPair("ctl.back", 256, 501)
				.useNarrowLayout();
	}
	
	/**
	 * Adds the shared gameplay rows in a fixed order, which is the drawn order. The view row
	 * always comes last, after the optional interact and scores rows.
	 */
	private Section addCommonBindings(Section section, boolean withInteract) {
		section
				.bindMove("ctl.move")
				.bindActions("ctl.jump", KeyBinding.JUMP)
				.bindActions("ctl.dash", KeyBinding.DASH)
				.bindActions("ctl.crouch", KeyBinding.CROUCH)
				.bindActions("ctl.roll", KeyBinding.ROLL)
				.bindActions("ctl.fire", KeyBinding.FIRE)
				.bindActions("ctl.alt", KeyBinding.ALT_FIRE)
				.bindActions("ctl.melee", KeyBinding.MELEE)
				.bindActions("ctl.parry", KeyBinding.PARRY)
					.labelWhen(() -> game.currentHero().hasSkill() ? game.currentHero().getSkill() : Localization.translate("ctl.parry"))
				.bindActions("ctl.parry", KeyBinding.SKILL).visibleWhen(() -> game.currentHero().hasSkill())
				.bindActions("ctl.ult", KeyBinding.ULTIMATE)
					.labelWhen(() -> Localization.translate("ctl.ult", game.currentHero().ult.title()))
				.bindActions("ctl.hook", KeyBinding.HOOK).visibleWhen(() -> Loadout.contains(game.loadout, Game.Weapon.GRAPPLE))
				.bindActions("ctl.grip", KeyBinding.SLOT1).visibleWhen(() -> Loadout.contains(game.loadout, Game.Weapon.FORCE))
				.bindSlots("ctl.weapons")
				.bindActions("ctl.ping", KeyBinding.PING)
				.bindActions("ctl.emote", KeyBinding.EMOTE);
		// Training passes false, so the scores row there is the one added in its own chain rather
		// than this one.
		if (withInteract) section.bindActions("ctl.interact", KeyBinding.INTERACT).bindActions("ctl.scores", KeyBinding.SCOREBOARD);
		return section.bindActions("ctl.view", KeyBinding.VIEW);
	}
	
	/**
	 * Static and independent of `game`: `flying` switches the fly/walk label and shows the up/down
	 * rows, and `selected` shows the selection-editing rows.
	 */
	static Section createCreativeSection(BooleanSupplier flying, BooleanSupplier selected) {
		return new Section("creative")
				.bindMoveKeys("ctl.move")
				.bindLook("ctl.look")
				.bindKey("ctl.cr.break", 400)
				.bindKey("ctl.cr.place", 401)
				.bindKey("ctl.cr.pick", 402)
				.bindKeys("ctl.cr.hotbar", 49, -103)
				.bindKey("ctl.cr.inventory", 69)
				.bindKey("ctl.cr.fly", 32)
					.labelWhen(() -> Localization.translate(flying.getAsBoolean() ? "ctl.cr.walk" : "ctl.cr.fly"))
				.bindKey("ctl.up", 32)
					.visibleWhen(flying)
				.bindKey("ctl.down", 340)
					.visibleWhen(flying)
				.bindKey("ctl.faster", 341)
				.bindKey("ctl.cr.turn", 82)
				.bindKey("ctl.cr.mirror", 77)
				.bindKeys("ctl.cr.brush", 91, 93)
				.bindCombo("ctl.cr.undo", 341, 90)
				.bindCombo("ctl.cr.redo", 341, 89)
				.bindCombo("ctl.cr.paste", 341, 86)
				.bindKey("ctl.cr.fill", 70)
					.visibleWhen(selected)
				.bindKey("ctl.cr.replace", 71)
					.visibleWhen(selected)
				.bindCombo("ctl.cr.copy", 341, 67)
					.visibleWhen(selected)
				.bindCombo("ctl.cr.cut", 341, 88)
					.visibleWhen(selected)
				.bindKeys("ctl.cr.clear", 261, 259)
					.visibleWhen(selected)
				.bindKey("ctl.cr.deselect", 81)
					.visibleWhen(selected)
				.bindKeys("ctl.cr.test", 80, 295)
				.bindKey("ctl.cr.menu", 256);
	}
	
	// per-section level: 0 = not set yet, 1 = folded, 2 = open
	private HintLevels hintStore() { return game.settings.progression; }
	
	/**
	 * Must run after the frame's draw, since the section to toggle is whatever the last
	 * `drawSectionLayout` stored. Clearing it first means a missed press is not replayed next
	 * frame.
	 */
	void flushPending() {
		Section section = pendingSection;
		pendingSection = null;
		applyTestScript();
		// The test script is applied before the early return, so it runs on every call whether or
		// not anything is pending.
		if (section == null || !game.input.isActionPressedUnblocked(KeyBinding.CONTROLS)) return;
		toggleSection(section);
	}
	
	void toggleSection(Section section) {
		// For the active section this flips the current visibility; for another section it opens
		// unless it is already hinted.
		boolean open = sameSection(section, activeSection) ? !expanded : !isHinted(section);
		// Opening training by hand locks it open so an active station no longer suppresses it in
		// `update`.
		if (section == training) trainingLocked = open;
		// Writing 1 or 2 records a decision, so the automatic hold-then-fold behaviour never
		// applies to this id again.
		hintStore().levels.put(section.id, open ? 2 : 1);
		holding = false;
		// Restarting only the relevant timer replays the expand or collapse animation from its
		// start.
		if (open) expandTime = 0;
		else collapseTime = 0;
		game.settings.save();
		game.audio.play(Effects.SoundEvent.UI_CLICK, 0.45f, open ? 1.1f : 0.9f);
	}
	
	/**
	 * Compares by id as well as identity, so a rebuilt section with the same id keeps the running
	 * timers.
	 */
	private static boolean sameSection(Section a, Section b) {
		return a == b || (a != null && b != null && a.id.equals(b.id));
	}
	
	/**
	 * Level 2 is always shown. An unset level shows only while the hold period runs on the active
	 * section; folded never shows.
	 */
	boolean isHinted(Section section) {
		int level = hintStore().levelOf(section.id);
		return level == 2 || (level == 0 && holding && sameSection(section, activeSection));
	}
	
	/**
	 * Negative marks the first frame, where the frame delta is taken as 0.
	 */
	private float lastTime = -1f;
	private float holdTime;
	/**
	 * `collapseTime` starts at 9, well past the 0.6 s collapse easing, so no collapse animation
	 * plays before anything has been toggled.
	 */
	private float expandTime, collapseTime = 9f, expandAmount;
	/**
	 * `expanded` holds the visibility computed on the last draw and is what `toggleSection` flips
	 * for the active section.
	 */
	private boolean holding, suppressed, trainingLocked, expanded;
	
	/**
	 * `fixedScale` above 0 selects the flow layout and only lasts for one `measureSection` call.
	 * `panelHeight` is the height reported back to the HUD.
	 */
	private float fixedScale, panelHeight;
	
	/**
	 * Copied from the drawn section's `layoutMode` each frame, so helper drawing methods read it
	 * without a parameter.
	 */
	private int displayMode;
	
	void drawSection(Section section, float hs) {
		drawSectionAt(section, 30f * hs, game.height - 30f * hs, hs, false);
	}
	
	void drawSectionAt(Section section, float anchorX, float anchorY, float hs, boolean rightAligned) {
		drawSectionLayout(section, anchorX, anchorY, hs, rightAligned, 120f * hs);
	}
	
	/**
	 * Does both the timing update and the drawing, so it should be called once per frame per
	 * section; calling it twice would advance the timers twice. A null section or the
	 * hidden-by-default property skips all of it.
	 */
	void drawSectionLayout(Section section, float anchorX, float anchorY, float hs, boolean rightAligned, float reservedBottom) {
		if (section == null || hiddenByDefault) return;
		float now = game.time;
		// The delta is clamped to 0..0.1 s, so a long stall advances the animations by at most 0.1
		// s.
		float dt = lastTime < 0 ? 0f : Math.clamp(now - lastTime, 0f, 0.1f);
		lastTime = now;
		// On a change of section every timer restarts. Holding begins only for a section with no
		// stored level.
		if (!sameSection(section, activeSection)) {
			activeSection = section;
			holdTime = 0;
			expandTime = 0;
			collapseTime = 9f;
			holding = hintStore().levelOf(section.id) == 0;
		}
		activeSection = section;
		holdTime += dt;
		expandTime += dt;
		collapseTime += dt;
		pendingSection = section;
		// After 7 s of holding, an unset level becomes folded and is saved; a level set meanwhile
		// by a toggle is left alone. The collapse animation starts either way.
		if (holding && holdTime > HOLD_SECONDS) {
			holding = false;
			if (hintStore().levelOf(section.id) == 0) {
				hintStore().levels.put(section.id, 1);
				game.settings.save();
			}
			collapseTime = 0;
		}
		// `suppressed` is set only during `update`, which hides a training panel while a station
		// is active without changing its stored level.
		boolean visible = isHinted(section) && !suppressed;
		expanded = visible;
		// Opening takes about 1/6 s and closing about 1/7 s. For example, at 60 fps opening adds
		// 0.1 per frame, reaching 1 after 10 frames.
		expandAmount = visible ? Math.min(1f, expandAmount + dt * 6f) : Math.max(0f, expandAmount - dt * 7f);
		Canvas g2 = game.canvas;
		displayMode = section.layoutMode;
		List<Binding> rows = new ArrayList<>();
		for (Binding binding : section.bindings) {
			if (binding.isAvailable() && isVisibleRow(binding)) rows.add(binding);
		}
		panelHeight = 0f;
		// The panel keeps drawing while it fades out and stops once the amount drops to 0.01.
		if (visible || expandAmount > 0.01f) {
			if (fixedScale > 0f) {
				drawFlowLayout(g2, rows, anchorX, anchorY, fixedScale, hs, visible);
			} else {
				drawGridLayout(g2, rows, anchorX, anchorY, reservedBottom, hs, rightAligned, visible);
			}
		}
		// The tab fades in as the panel fades out. For a folded collapsible section it also fades
		// away as holdTime runs through the progress window starting at 10 s.
		float collapseProgress = visible ? 1f - expandAmount
				: (1f - expandAmount) * (section.collapsible ? 1f - KillFeed.progress(holdTime, 10f, 1.2f) : 1f);
		// Right after a fold the tab eases in over 0.6 s rather than popping in.
		if (!visible && collapseTime < 0.6f) collapseProgress *= KillFeed.easeOut(collapseTime / 0.6f);
		if (collapseProgress > 0.01f) {
			drawTab(g2, anchorX, anchorY, hs, rightAligned, collapseProgress);
			// The tab reserves up to 19 units of height, reaching full height once collapse
			// progress hits 0.5.
			panelHeight = Math.max(panelHeight, 19f * hs * Math.min(1f, collapseProgress * 2f));
		}
	}
	
	/**
	 * Draws the section in flow layout centred on `anchorX`, with lines wrapping at twice
	 * `columnWidth` (at least 1). It returns the height used, or 0 when neither panel nor tab is
	 * shown.
	 */
	float measureSection(Section section, float anchorX, float anchorTop, float columnWidth, float hs) {
		fixedScale = Math.max(1f, columnWidth);
		try {
			drawSectionLayout(section, anchorX, anchorTop, hs, false, 0);
		} finally {
			fixedScale = 0;
		}
		return panelHeight;
	}
	
	/**
	 * First measures every binding with painting off and packs them into lines, then draws a
	 * header and the lines centred on `centerX`, growing upward from `centerY`.
	 */
	private void drawFlowLayout(Canvas g2, List<Binding> rows, float centerX, float centerY, float rowWidth, float hs, boolean revealing) {
		float titleSize = 14f * hs, keySize = 22f * hs, rowHeight = 32f * hs, iconTextGap = 8f * hs, groupGap = 26f * hs;
		float maxLineWidth = 2f * rowWidth;
		float pad = 2f * hs;
		int count = rows.size();
		if (count == 0) return;
		float[] keyWidth = new float[count];
		float[] groupWidth = new float[count];
		List<int[]> lines = new ArrayList<>();
		List<Float> lineWidths = new ArrayList<>();
		int lineStart = 0;
		float lineWidth = 0;
		for (int i = 0; i < count; i++) {
			Binding binding = rows.get(i);
			// With `paint` false, `drawBinding` only measures, so this pass draws nothing.
			keyWidth[i] = drawBinding(g2, binding, 0, 0, keySize, 0, false);
			groupWidth[i] = keyWidth[i] + iconTextGap + g2.textWidth(binding.resolveLabel(), titleSize, 1, 0.03f);
			float gap = i > lineStart ? groupGap : 0;
			// The first group on a line is always placed, so one group wider than the limit still
			// gets a line. With a limit of 200, gap 26 and widths 80, 90, 60: 80, then 196, then
			// 282 overflows, giving lines [0,2) of width 196 and [2,3) of width 60.
			if (i > lineStart && lineWidth + (gap + groupWidth[i]) > maxLineWidth) {
				lines.add(new int[] { lineStart, i });
				lineWidths.add(lineWidth);
				lineStart = i;
				lineWidth = groupWidth[i];
			} else lineWidth += gap + groupWidth[i];
		}
		// The last open line is closed after the loop; each entry is a start index and an
		// exclusive end.
		lines.add(new int[] { lineStart, count });
		lineWidths.add(lineWidth);
		float headerHeight = 26f * hs, bodyHeight = lines.size() * rowHeight, totalHeight = bodyHeight + headerHeight;
		float top = centerY - bodyHeight - headerHeight;
		// Progress follows the 0.25 s open or 0.2 s close easing but is also capped by
		// `expandAmount * 1.2`, so it never runs ahead of the fade.
		float progress = Math.min(revealing ? KillFeed.easeOut(Math.min(1f, expandTime / 0.25f))
				: 1f - KillFeed.easeIn(Math.min(1f, collapseTime / 0.2f)), expandAmount * 1.2f);
		if (progress <= 0.01f) return;
		// The reported height grows with the fade, letting HUD elements stacked on it slide rather
		// than jump.
		panelHeight = totalHeight * Math.min(1f, expandAmount * 1.2f);
		float panelWidth = 0f;
		for (float w : lineWidths) panelWidth = Math.max(panelWidth, w);
		// Half the widest line plus 90 units becomes the width of each mirrored backdrop half. For
		// a widest line of 196 at scale 1 that is 188 per side.
		panelWidth = panelWidth / 2f + 90f * hs;
		float backdropY = top - 16f * hs;
		float backdropHeight = totalHeight + 26f * hs;
		// The two boxes fade toward their outer edges: the left one is clear at its left edge and
		// the right one at its right edge.
		if (displayMode == 0) drawRoundedBox(g2, centerX - panelWidth, backdropY, panelWidth, backdropHeight, true, 0.3f * progress, 20f * hs);
		if (displayMode == 0) drawRoundedBox(g2, centerX, backdropY, panelWidth, backdropHeight, false, 0.3f * progress, 20f * hs);
		String title = Localization.translate("ctl.title"), hide = Localization.translate("ctl.hide");
		int chipCode = KeyRenderer.resolveKeyCode(game.input, KeyBinding.CONTROLS);
		float labelSize = 11f * hs, chipSize = 16f * hs;
		float titleW = g2.textWidth(title, labelSize, 1, 0.35f);
		float chipW = KeyRenderer.getKeyWidth(g2, chipCode, chipSize), hideW = g2.textWidth(hide, 10f * hs, 1, 0.2f);
		float totalW = titleW + 14f * hs + chipW + 6f * hs + hideW;
		float headX = centerX - totalW / 2f;
		drawText(g2, title, headX, top, labelSize, 0xF2C060, progress, 0.35f);
		KeyRenderer.drawKeyCell(g2, chipCode, headX + titleW + 14f * hs, top + labelSize * 0.45f - chipSize / 2f, chipSize, progress * 0.85f);
		drawText(g2, hide, headX + titleW + 14f * hs + chipW + 6f * hs, top + 1f * hs, 10f * hs, 0xD8CCB4, progress * 0.8f, 0.2f);
		// The underline grows out from the centre after a 0.05 s delay and, while holding, shrinks
		// linearly to nothing over 7 s as a countdown.
		float lineHalf = totalW / 2f * KillFeed.easeOutExpo(KillFeed.progress(expandTime, 0.05f, 0.45f)) * (holding ? 1f - KillFeed.clamp(holdTime / 7f) : 1f);
		float lineY = top + labelSize + 6f * hs;
		g2.fillGradient(centerX - lineHalf, lineY, lineHalf, 1.5f * hs, 0xF2C060, 0.1f * progress, 0xF2C060, 0.9f * progress);
		g2.fillGradient(centerX, lineY, lineHalf, 1.5f * hs, 0xF2C060, 0.9f * progress, 0xF2C060, 0.1f * progress);
		float lineY2 = top + headerHeight;
		for (int l = 0; l < lines.size(); l++) {
			int start = lines.get(l)[0], end = lines.get(l)[1];
			float x = centerX - lineWidths.get(l) / 2f;
			for (int i = start; i < end; i++) {
				Binding binding = rows.get(i);
				// Each row starts 0.02 s after the previous one, giving a staggered reveal, and
				// closing rows skip the stagger.
				float reveal = progress * (revealing ? KillFeed.easeOut(KillFeed.progress(expandTime, 0.04f + i * 0.02f, 0.22f)) : 1f);
				if (reveal > 0.01f) {
					// Unrevealed rows sit lower by up to 8 units and rise into place as they
					// reveal.
					float lift = (1f - reveal) * 8f * hs;
					drawBinding(g2, binding, x, lineY2 + (rowHeight - keySize) / 2f - pad + lift, keySize, reveal, true);
					drawText(g2, binding.resolveLabel(), x + keyWidth[i] + iconTextGap, lineY2 + rowHeight / 2f - titleSize * 0.5f - pad + lift,
							titleSize, 0xFFFFFF, reveal, 0.03f);
				}
				x += groupWidth[i] + groupGap;
			}
			lineY2 += rowHeight;
		}
	}
	
	/**
	 * The collapsed tab shows the controls key chip and a translated tag, fading together with
	 * `progress`.
	 */
	private void drawTab(Canvas g2, float anchorX, float anchorY, float hs, boolean rightAligned, float progress) {
		float labelSize = 12f * hs, chipSize = 19f * hs;
		int chipCode = KeyRenderer.resolveKeyCode(game.input, KeyBinding.CONTROLS);
		String tag = Localization.translate("ctl.tag");
		float chipW = KeyRenderer.getKeyWidth(g2, chipCode, chipSize);
		// When the controls action resolves to no visible chip (width 0), the gap after it is
		// dropped too.
		float totalW = chipW + (chipW > 0 ? 8f * hs : 0f) + g2.textWidth(tag, labelSize, 1, 0.25f);
		// Flow layout centres the tab on the anchor; otherwise it ends at the anchor when
		// right-aligned or starts there.
		float originX = fixedScale > 0f ? anchorX - totalW / 2f : rightAligned ? anchorX - totalW : anchorX;
		float topY = anchorY - chipSize;
		KeyRenderer.drawKeyCell(g2, chipCode, originX, topY, chipSize, progress * 0.9f);
		float textX = originX + chipW + (chipW > 0 ? 8f * hs : 0f);
		drawText(g2, tag, textX, topY + chipSize / 2f - labelSize * 0.45f, labelSize, 0xF3EAD8, progress * 0.8f, 0.25f);
	}
	
	/**
	 * Central text helper so every label follows the section's display mode.
	 */
	private void drawText(Canvas g2, String s, float x, float y, float size, int color, float alpha, float shadow) {
		if (displayMode == 2) {
			// Mode 2 draws with no shadow. The gold accent becomes a fixed darker tone and every
			// other colour goes through `Canvas.darken`.
			g2.drawText(s, x, y, size, color == 0xF2C060 ? 0x8A5A14 : Canvas.darken(color),
					alpha, 1, shadow);
			return;
		}
		g2.drawTextShadow(s, x, y, size, alpha * 0.75f, 1, shadow);
		g2.drawText(s, x, y, size, color, alpha, 1, shadow);
	}
	
	/**
	 * Lays the rows out column-major under a header, fitting as many rows per column as the height
	 * between `anchorY` and `reservedBottom` allows.
	 */
	private void drawGridLayout(Canvas g2, List<Binding> rows, float anchorX, float anchorY, float reservedBottom, float hs, boolean rightAligned, boolean revealing) {
		float titleSize = 14f * hs, keySize = 22f * hs, cellHeight = 30f * hs, iconTextGap = 12f * hs;
		int count = rows.size();
		if (count == 0) return;
		// Budget is the whole number of rows that fit, at least 1. For example, anchorY 400,
		// reservedBottom 120 and hs 1 give (400-120-34)/30 = 8.2, so 8.
		int budget = Math.max(1, (int) ((anchorY - reservedBottom - 34f * hs) / cellHeight));
		// Ceiling division: 10 rows with budget 8 need 2 columns, and `perColumn` then spreads
		// them as (10+1)/2 = 5 each.
		int columns = (count + budget - 1) / budget;
		int perColumn = (count + columns - 1) / columns;
		float[] keyWidth = new float[count], labelWidth = new float[count], rowHeightOf = new float[count];
		float[] columnWidth = new float[columns], columnLabel = new float[columns], columnHeight = new float[columns];
		for (int i = 0; i < count; i++) {
			Binding binding = rows.get(i);
			keyWidth[i] = drawBinding(g2, binding, 0, 0, keySize, 0, false);
			labelWidth[i] = g2.textWidth(binding.resolveLabel(), titleSize, 1, 0.03f);
			// Movement clusters use two rows of small keys, so their cell is 6 units taller.
			rowHeightOf[i] = isMoveBinding(binding) ? cellHeight + 6f * hs : cellHeight;
			int column = i / perColumn;
			// Key widths are maxed per column so that keys can be right-aligned and every label in
			// the column starts at the same x.
			columnWidth[column] = Math.max(columnWidth[column], keyWidth[i]);
			columnLabel[column] = Math.max(columnLabel[column], labelWidth[i]);
			columnHeight[column] += rowHeightOf[i];
		}
		float columnBlockHeight = 0, bodyWidth = 0;
		for (int c = 0; c < columns; c++) {
			columnBlockHeight = Math.max(columnBlockHeight, columnHeight[c]);
			// Columns are separated by 34 units, with no trailing gap after the last.
			bodyWidth += columnWidth[c] + iconTextGap + columnLabel[c] + (c < columns - 1 ? 34f * hs : 0f);
		}
		float headerHeight = 30f * hs, totalHeight = columnBlockHeight + headerHeight;
		float top = anchorY - columnBlockHeight - headerHeight;
		float originX = rightAligned ? anchorX - bodyWidth : anchorX;
		float progress = Math.min(revealing ? KillFeed.easeOut(Math.min(1f, expandTime / 0.25f))
				: 1f - KillFeed.easeIn(Math.min(1f, collapseTime / 0.2f)), expandAmount * 1.2f);
		if (progress <= 0.01f) return;
		float panelWidth = bodyWidth + 140f * hs;
		// The backdrop extends 36 units past the anchor and is clamped to the screen: its right
		// edge is kept within `game.width`, or its left edge is kept at or above 0.
		float backdropX = rightAligned ? Math.min(game.width, anchorX + 36f * hs) - panelWidth : Math.max(0f, anchorX - 36f * hs);
		if (displayMode == 0) drawRoundedBox(g2, backdropX, top - 24f * hs, panelWidth, totalHeight + 44f * hs, rightAligned, 0.34f * progress, 26f * hs);
		String title = Localization.translate("ctl.title");
		float labelSize = 11f * hs;
		float titleW = g2.textWidth(title, labelSize, 1, 0.35f);
		drawText(g2, title, originX, top, labelSize, 0xF2C060, progress, 0.35f);
		int chipCode = KeyRenderer.resolveKeyCode(game.input, KeyBinding.CONTROLS);
		float chipSize = 16f * hs, titleEndX = originX + titleW + 14f * hs;
		float chipW = KeyRenderer.drawKeyCell(g2, chipCode, titleEndX, top + labelSize * 0.45f - chipSize / 2f, chipSize, progress * 0.85f);
		String hide = Localization.translate("ctl.hide");
		float hideEndX = titleEndX + chipW + 6f * hs;
		drawText(g2, hide, hideEndX, top + 1f * hs, 10f * hs, 0xD8CCB4, progress * 0.8f, 0.2f);
		float headerLineX = originX, headerLineY = top + labelSize + 7f * hs;
		float lineLength = Math.max(titleW, hideEndX + g2.textWidth(hide, 10f * hs, 1, 0.2f) - originX);
		float lineFade = holding ? 1f - KillFeed.clamp(holdTime / 7f) : 1f;
		float lineProgress = KillFeed.easeOutExpo(KillFeed.progress(expandTime, 0.05f, 0.45f));
		int accent = displayMode == 2 ? 0x8A5A14 : 0xF2C060;
		g2.fillGradient(headerLineX, headerLineY, lineLength * lineProgress * lineFade, 1.5f * hs, accent, 0.9f * progress, accent, 0.15f * progress);
		float columnX = originX;
		for (int c = 0; c < columns; c++) {
			float y = top + headerHeight;
			for (int i = c * perColumn; i < Math.min(count, (c + 1) * perColumn); i++) {
				Binding binding = rows.get(i);
				float reveal = progress * (revealing ? KillFeed.easeOut(KillFeed.progress(expandTime, 0.04f + i * 0.025f, 0.22f)) : 1f);
				if (reveal > 0.01f) {
					// Here the lift is negative and added to x, so unrevealed rows slide in from
					// the left rather than from below.
					float lift = (1f - reveal) * -12f * hs;
					float keyY = y + (rowHeightOf[i] - keySize) / 2f - 3f * hs;
					drawBinding(g2, binding, columnX + columnWidth[c] - keyWidth[i] + lift, keyY, keySize, reveal, true);
					float labelX = columnX + columnWidth[c] + iconTextGap + lift;
					float labelY = y + rowHeightOf[i] / 2f - titleSize * 0.5f - 3f * hs;
					drawText(g2, binding.resolveLabel(), labelX, labelY, titleSize, 0xFFFFFF, reveal, 0.03f);
				}
				y += rowHeightOf[i];
			}
			columnX += columnWidth[c] + iconTextGap + columnLabel[c] + 34f * hs;
		}
	}
	
	/**
	 * Builds soft rounded ends from 12 strips at each end whose alpha follows a smoothstep from
	 * the outer edge inward, plus one solid middle bar.
	 */
	private static void drawRoundedBox(Canvas g2, float x, float y, float width, float height, boolean fadeLeft, float progress, float radius) {
		final int n = 12;
		// The radius is capped at half the height so the two ends never overlap.
		float r = Math.min(radius, height / 2f), dh = r / n;
		for (int i = 0; i < n; i++) {
			float t = (i + 0.5f) / n, eased = t * t * (3f - 2f * t);
			// Strips are 0.5 units taller than their step so adjacent strips overlap and leave no
			// gap between them.
			drawFadeBar(g2, x, y + i * dh, width, dh + 0.5f, fadeLeft, progress * eased);
			drawFadeBar(g2, x, y + height - (i + 1) * dh - 0.5f, width, dh + 0.5f, fadeLeft, progress * eased);
		}
		drawFadeBar(g2, x, y + r, width, height - 2f * r, fadeLeft, progress);
	}
	
	/**
	 * With `fadeLeft`, alpha rises from 0 at the left edge to `alpha` at the right; otherwise it
	 * falls from left to right.
	 */
	private static void drawFadeBar(Canvas g2, float x, float y, float width, float height, boolean fadeLeft, float alpha) {
		if (fadeLeft) g2.fillGradient(x, y, width, height, 0x0C0704, 0, 0x0C0704, alpha);
		else g2.fillGradient(x, y, width, height, 0x0C0704, alpha, 0x0C0704, 0);
	}
	
	/**
	 * True only for movement rows that can be drawn as a four-key cluster; any other movement row
	 * is drawn as a plain key list.
	 */
	private boolean isMoveBinding(Binding binding) {
		return (binding.kind == Category.MOVE || binding.kind == Category.MOVE_KEYS) && wasdKeys(binding) != null;
	}
	
	/**
	 * Returns four codes in forward, left, back, right order, or null when the cluster should not
	 * be used.
	 */
	private int[] wasdKeys(Binding binding) {
		if (binding.kind == Category.MOVE_KEYS) return new int[] { 87, 65, 83, 68 };
		InputHandler input = game.input;
		KeyBinding[] order = { KeyBinding.FORWARD, KeyBinding.LEFT, KeyBinding.BACK, KeyBinding.RIGHT };
		// In clickable mode, a forward binding under the true lookup means movement is drawn from
		// that binding instead.
		if (input.clickable && input.keybinds.getCode(KeyBinding.FORWARD, true) != -1) return null;
		int[] keys = new int[4];
		for (int i = 0; i < 4; i++) {
			keys[i] = input.keybinds.getCode(order[i], false);
			// If any of the four is not a keyboard key, such as a mouse button, the cluster is
			// abandoned for the list form.
			if (!KeyBindings2.isKeyboardKey(keys[i])) return null;
		}
		return keys;
	}
	
	/**
	 * Resolves the codes drawn for a row, and also decides visibility, since any row other than
	 * look or fixed movement keys that yields an empty list is hidden.
	 */
	private List<Integer> keyCodes(Binding binding) {
		InputHandler input = game.input;
		List<Integer> keys = new ArrayList<>();
		switch (binding.kind) {
			case ACTIONS -> {
				// Explicit codes are listed only outside clickable mode and come before the action
				// codes.
				if (binding.codes != null) for (int code : binding.codes)
					if (!input.clickable) keys.add(code);
				for (KeyBinding option : binding.options) {
					// The grip row's SLOT1 is remapped to whichever slot holds the FORCE weapon.
					// `slotOf` is reduced by 1 before `fromSlot`.
					KeyBinding resolved = option == KeyBinding.SLOT1 && binding.label.equals("ctl.grip")
							? KeyBinding.fromSlot(Loadout.slotOf(Game.Weapon.FORCE) - 1) : option;
					int code = KeyRenderer.resolveKeyCode(input, resolved);
					// Duplicates are skipped, so two actions sharing a key show it once.
					if (code != -1 && !keys.contains(code)) keys.add(code);
				}
				// In clickable mode, action-only rows keep just gamepad codes; rows with explicit
				// codes are not filtered.
				if (input.clickable && binding.codes == null)
					keys.removeIf(integer -> !KeyBindings2.isGamepadCode(integer));
			}
			case KEYS, COMBO, RANGE -> {
				// In clickable mode the first alternate replaces all the primary codes unless it
				// is -1; otherwise every code other than -1 is shown.
				if (input.clickable && binding.altCodes != null && binding.altCodes[0] != -1) {
					keys.add(binding.altCodes[0]);
				} else {
					for (int code : binding.codes) {
						if (code != -1) keys.add(code);
					}
				}
			}
			case MOVE, MOVE_KEYS -> {
				// Only MOVE rows collapse to the single -101 entry, and only when forward is an
				// axis in clickable mode. MOVE_KEYS always lists the four resolved keys.
				if (binding.kind == Category.MOVE && input.clickable && KeyBindings2.isAxis(input.keybinds.getCode(KeyBinding.FORWARD, true)))
					keys.add(-101);
				else for (KeyBinding option : new KeyBinding[] { KeyBinding.FORWARD, KeyBinding.LEFT,
						KeyBinding.BACK, KeyBinding.RIGHT }) {
					int code = KeyRenderer.resolveKeyCode(input, option);
					if (code != -1) keys.add(code);
				}
			}
			// Look always gets exactly one code, chosen by input mode, which is why `isVisibleRow`
			// always keeps it.
			case LOOK -> keys.add(input.clickable ? -102 : -100);
			// Clickable mode shows previous and next weapon, with the pair collapsed when both are
			// the same code.
			case SLOTS -> {
				if (input.clickable) {
					int previous = input.keybinds.getCode(KeyBinding.PREV_WEAPON, true);
					int next = input.keybinds.getCode(KeyBinding.NEXT_WEAPON, true);
					if (previous != -1) keys.add(previous);
					if (next != -1 && next != previous) keys.add(next);
				}
				// Fallback shows slot 1, slot 5, then the next-weapon key, with a wheel binding
				// shown as -103. `drawBinding` joins them as "first-last/next".
				if (keys.isEmpty()) {
					int first = input.keybinds.getCode(KeyBinding.SLOT1, false);
					int last = input.keybinds.getCode(KeyBinding.SLOT5, false);
					if (first != -1) keys.add(first);
					if (last != -1) keys.add(last);
					int next = input.keybinds.getCode(KeyBinding.NEXT_WEAPON, false);
					if (KeyBindings2.isWheel(next)) keys.add(-103);
					else if (next != -1) keys.add(next);
				}
			}
		}
		return keys;
	}
	
	/**
	 * Look and fixed movement keys are always shown; every other kind needs at least one resolved
	 * code.
	 */
	private boolean isVisibleRow(Binding binding) {
		return binding.kind == Category.LOOK || binding.kind == Category.MOVE_KEYS || !keyCodes(binding).isEmpty();
	}
	
	/**
	 * Returns the drawn width and paints only when `paint` is set, so the same call serves for
	 * measuring and drawing and both agree on width.
	 */
	private float drawBinding(Canvas g2, Binding binding, float x, float y, float s, float a, boolean paint) {
		int[] wasd = wasdKeys(binding);
		// The cluster puts the first key centred above the second of the bottom three, and the
		// returned width covers only the bottom row.
		if (wasd != null && isMoveBinding(binding)) {
			float small = s * 0.72f, gap = Math.max(1f, s * 0.06f);
			float wide = KeyRenderer.getKeyWidth(g2, wasd[1], small), sideW = KeyRenderer.getKeyWidth(g2, wasd[2], small), fade = KeyRenderer.getKeyWidth(g2, wasd[3], small), up = KeyRenderer.getKeyWidth(g2, wasd[0], small);
			float width = wide + sideW + fade + 2f * gap;
			if (paint) {
				float topRow = y - small * 0.42f, sideRow = topRow + small + gap;
				KeyRenderer.drawKeyCell(g2, wasd[0], x + wide + gap + (sideW - up) / 2f, topRow, small, a);
				KeyRenderer.drawKeyCell(g2, wasd[1], x, sideRow, small, a);
				KeyRenderer.drawKeyCell(g2, wasd[2], x + wide + gap, sideRow, small, a);
				KeyRenderer.drawKeyCell(g2, wasd[3], x + wide + sideW + 2f * gap, sideRow, small, a);
			}
			return width;
		}
		List<Integer> keys = keyCodes(binding);
		// COMBO joins with "+" and RANGE with "-". SLOTS uses "-" for two or more keys outside
		// clickable mode; everything else uses "/".
		String separator = binding.kind == Category.COMBO ? "+"
				: binding.kind == Category.RANGE ? "-" : binding.kind == Category.SLOTS && keys.size() >= 2 && !game.input.clickable ? "-" : "/";
		float sepSize = s * 0.55f;
		float cursor = x;
		for (int i = 0; i < keys.size(); i++) {
			if (i > 0) {
				// For slot rows the third key always follows a "/", turning "1-5-wheel" into
				// "1-5/wheel".
				String used = binding.kind == Category.SLOTS && i == 2 ? "/" : separator;
				float w = g2.textWidth(used, sepSize, 1, 0) + s * 0.3f;
				if (paint) drawText(g2, used, cursor + s * 0.15f, y + s / 2f - sepSize * 0.45f, sepSize, 0xF3EAD8, a * 0.9f, 0);
				cursor += w;
			}
			int code = keys.get(i);
			cursor += paint ? KeyRenderer.drawKeyCell(g2, code, cursor, y, s, a) : KeyRenderer.getKeyWidth(g2, code, s);
		}
		return cursor - x;
	}

	/**
	 * Runs once per frame: returns early when play is not active or an overlay has focus,
	 * otherwise picks the mode's section, draws it, and reserves its height in the HUD layout.
	 */
	void update(float hs) {
		if (game.state != Game.GameState.PLAYING) return;
		if (game.player.health <= 0.0f) return;
		if (game.player.isDead()) return;
		if (game.chat.open) return;
		if (game.state == Game.GameState.PAUSED) return;
		if (game.menus.inSettings) return;
		if (game.menu.page == MenuScreen2.Page.CAMPAIGN) return;
		if (game.gameSession != null && game.gameSession.skills.inventory.open) return;
		if (game.sandbox.active && game.sandbox.zoneSpawner.paused) return;
		// Holding the scoreboard during training hides the hints, since training also binds an
		// overview row to that key.
		if (game.training.isActive() && game.input.isActionDown(KeyBinding.SCOREBOARD)) return;
		Section section;
		if (game.sandbox.active) section = sandbox;
		else if (game.training.isActive()) section = training;
		else section = play;
		// The creative override ignores mode and builds, once, a creative section whose fly and
		// selection conditions are always true.
		if ("creative".equals(showOverride)) {
			if (creativeSection == null) creativeSection = createCreativeSection(() -> true, () -> true);
			section = creativeSection;
		}
		// Leaving a station clears the manual lock, so the next station suppresses the panel again
		// until it is opened by hand.
		if (game.training.stationIndex < 0) trainingLocked = false;
		// Set only around the measure call below and cleared right after it, so
		// `drawSectionLayout` sees it only during this frame's draw.
		suppressed = section == training && game.training.stationIndex >= 0 && !trainingLocked;
		HudLayout layout = game.hud.layout;
		// The section is centred horizontally and starts at the smoothed offset of the
		// control-hints slot, with the side column width as the wrap unit.
		float wantedTop = measureSection(section, game.width / 2f, layout.smoothedOffset(HudLayout.HudElement.CONTROL_HINTS),
				layout.sideColumnWidth(), hs);
		// A height of 0, when nothing is drawn, reserves no space.
		if (wantedTop > 0) layout.addOffset(HudLayout.HudElement.CONTROL_HINTS, wantedTop);
		suppressed = false;
	}
	
	/**
	 * Read once at class load through `Boolean.getBoolean`; when true `drawSectionLayout` returns
	 * at once and nothing draws.
	 */
	static final boolean hiddenByDefault = Boolean.getBoolean("cragnarok.ctlHidden");
	private static final String showOverride = System.getProperty("cragnarok.ctlShow");
	private Section creativeSection;
	private static final String testScript = System.getProperty("cragnarok.ctlTest");
	
	private void applyTestScript() {
		if (testScript == null) return;
		String[] parts = testScript.split("@");
		// A non-numeric frame part makes `parseInt` throw on every call.
		int frame = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 30;
		if (game.frameCount != frame) return;
		String[] script = parts[0].split(",");
		// "open" sets level 2, "folded" sets 1, and anything else resets to 0, applied to every
		// known section id.
		int level = switch (script[0].trim()) { case "open" -> 2; case "folded" -> 1; default -> 0; };
		for (String id : new String[] { "play", "sandbox", "training", "photo", "spectator", "forge", "map", "creative" })
			hintStore().levels.put(id, level);
		// Clearing the active section makes the next draw treat its section as new, restarting
		// timers and holding under the new level.
		activeSection = null;
		for (String step : script) {
			if (step.trim().equals("rebind")) {
				game.input.keybinds.setCode(KeyBinding.JUMP, 0, 75);
				game.input.keybinds.setCode(KeyBinding.DASH, 0, 403);
				game.input.keybinds.setCode(KeyBinding.CONTROLS, 0, 292);
				System.out.println("ctlTest rebind: JUMP=" + KeyBindings2.keyName(game.input.keybinds.getCode(KeyBinding.JUMP, false))
						+ " DASH=" + KeyBindings2.keyName(game.input.keybinds.getCode(KeyBinding.DASH, false)));
			}
		}
	}

	// The forge's key pairs (the forge section): its cards are picked like the map's nodes, and it is left with back
	static final class ForgeControls {
		/**
		 * One forge row: a label key with its primary code and the alternate used in clickable
		 * mode.
		 */
		record Hint(String label, int key, int altKey) {}

		static List<Hint> hints() {
			return List.of(new Hint("ctl.map.pick", 400, 500), new Hint("ctl.back", 256, 501));
		}
	}
}
