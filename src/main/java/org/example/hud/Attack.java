package org.example.hud;

import org.example.Localization;

/**
 * The moves and events the training ground's stations ask for and the hints learn from: a step of
 * a station is done when its flag was raised often enough ({@link AttackCategory#EVENT}), its
 * weapons were collected ({@link AttackCategory#WEAPONS}) or its spot was reached
 * ({@link AttackCategory#REACH}).
 */
final class Attack {

    /** One move or event; TrainingGround counts each by its ordinal. */
    enum AttackFlag {
        // Movement.
        JUMP, DOUBLE_JUMP, SUPER_JUMP, WALLJUMP, WALLRUN, MANTLE, DASH, AIR_DASH, ROLL, BACK_ROLL, SIDE_ROLL,
        SLIDE, LAUNCH, UPDRAFT, HOOK, HOOK_RING,
        // Combat.
        CHARGED, HEADSHOT, KILL, DUMMY_HIT, MELEE_HIT, PUSH, GRAB, TEAR, THROW_HIT, HURL_HIT, FOE_GRAB, FOE_HURL,
        RUNE, RUNE_HIT, ULT, ULT_HIT, GLORY, OUTLINE, REVIVE,
        // The boss and the forge.
        BOSS_STAGGER, BOSS_FINISH, FORGE_OPEN, BUY, FORGE_CLOSE
    }

    /** What completes a station's step. */
    enum AttackCategory { EVENT, WEAPONS, REACH }

    /**
     * One step of a station: an event raised count times (EVENT), the weapons to use (WEAPONS,
     * also the weapons an EVENT step of charged shots accepts) or a spot to reach (REACH: bounds
     * are plot-local x0, y0, z0, x1, y1, z1 above the floor, with an optional flag to raise there
     * and requirement 1 for sliding or crouching); the checkpoint (x, y, z, yaw) is where a fall
     * restarts it; the keys are the ones the panel shows.
     */
    record AttackStep(AttackCategory category, AttackFlag flag, int count, Game.Weapon[] weapons,
                      float[] bounds, int requirement, float[] checkpoint, KeyBinding... keys) {
        static AttackStep event(AttackFlag flag, int count, KeyBinding... keys) {
            return new AttackStep(AttackCategory.EVENT, flag, count, null, null, 0, null, keys);
        }

        static AttackStep charged(Game.Weapon... weapons) {
            return new AttackStep(AttackCategory.EVENT, AttackFlag.CHARGED, 1, weapons, null, 0, null, KeyBinding.FIRE);
        }

        static AttackStep use(Game.Weapon... weapons) {
            return new AttackStep(AttackCategory.WEAPONS, null, weapons.length, weapons, null, 0, null, KeyBinding.FIRE);
        }

        static AttackStep reach(float[] bounds, AttackFlag flag, int requirement, float[] checkpoint, KeyBinding... keys) {
            return new AttackStep(AttackCategory.REACH, flag, 1, null, bounds, requirement, checkpoint, keys);
        }
    }

    /** The station's number (0 is the first), its text key ("tr." id ".title", ".intro", ".tip", ".s1"...;
     *  the HUD reads it as key too) and colour. */
    final int index;
    final String id, key;
    private final int color;
    /** Finishing times (seconds) for gold and silver; any finish earns bronze. */
    final float goldTime, silverTime;
    /** The weapons the station hands out (null keeps the player's own) and the one its demo shows. */
    final Game.Weapon[] loadout, defaultWeapons;
    final AttackStep[] steps;
    /** The station's training dummies: rows of plot x, plot z and an armoured flag (above 0); null for none. */
    final float[][] spawns;

    private Attack(int index, String key, int color, float goldTime, float silverTime, Game.Weapon[] loadout, AttackStep... steps) {
        this.index = index;
        this.id = this.key = key;
        this.color = color;
        this.goldTime = goldTime;
        this.silverTime = silverTime;
        this.loadout = loadout;
        this.defaultWeapons = loadout;
        this.steps = steps;
        this.spawns = DUMMIES[index];
    }

    /**
     * The dummies per station (its plot is 40 x 44, the start at x 20, z 4): targets for the
     * headshots of the arsenal, the charged shots and outlines, the close combat, the glory kills, the
     * force's grabs and hurls, the ultimate's hits and the runes' hits.
     */
    private static final float[][][] DUMMIES = {
        null, null, null, null, null,
        {{14, 24, 0}, {20, 28, 1}, {26, 24, 0}},
        {{12, 26, 0}, {20, 32, 1}, {28, 26, 0}},
        {{16, 16, 0}, {24, 16, 0}, {20, 22, 1}},
        {{17, 20, 0}, {23, 20, 0}},
        {{20, 30, 0}, {26, 30, 0}},
        {{14, 26, 0}, {20, 30, 1}, {26, 26, 0}},
        {{16, 28, 0}, {20, 39, 0}, {24, 28, 0}},
        null, null, null
    };

    int color() { return color; }

    String title() { return Localization.translate("tr." + key + ".title"); }

    /** 3 gold, 2 silver, 1 bronze for a finish in the given seconds. */
    int medalFor(float time) {
        return time <= goldTime ? 3 : time <= silverTime ? 2 : 1;
    }

    private static Game.Weapon[] weapons(Game.Weapon... weapons) {
        return weapons;
    }

    /**
     * The fifteen stations of the training ground in plot order. Their plots' special parts sit
     * in TrainingGround: the courses of 1, 3 and 4 restart at checkpoints on a fall, 9 refills its
     * rocks for the first three steps, 10 fills the ultimate,
     * 11 lays out runes, 12 and 14 open the forge at the anvil, 13 is the boss fight.
     */
    static Attack[] createAll() {
        Game.Weapon R = Game.Weapon.RIFLE, SH = Game.Weapon.SHOTGUN, RO = Game.Weapon.ROCKET, SN = Game.Weapon.SNIPER,
                G = Game.Weapon.GRAPPLE, F = Game.Weapon.FORCE, H = Game.Weapon.HORN, AX = Game.Weapon.GREATAXE,
                RM = Game.Weapon.RUNEMINE;
        return new Attack[] {
            new Attack(0, "move", 0x7FCF5A, 25f, 40f, null,
                // The plot's course: the hurdle at z 11, the beam to slide under at z 18 to 21, the block
                // (4.5 high) at z 32 to 40 climbed by a double jump, whose top ends the station.
                AttackStep.event(AttackFlag.JUMP, 3, KeyBinding.JUMP),
                AttackStep.event(AttackFlag.SLIDE, 2, KeyBinding.FORWARD, KeyBinding.CROUCH),
                AttackStep.event(AttackFlag.DOUBLE_JUMP, 2, KeyBinding.JUMP, KeyBinding.JUMP),
                AttackStep.reach(new float[] {14, 4, 32, 26, 8, 40}, null, 0, null, KeyBinding.JUMP, KeyBinding.JUMP)),
            new Attack(1, "dash", 0x9AB8D4, 35f, 55f, null,
                // The plot's course: the pit (6 deep, water at its floor) at z 12 to 26 crossed by a jump,
                // a dash in the air and a second jump, then the wall at z 32 broken by a dash.
                AttackStep.event(AttackFlag.DASH, 1, KeyBinding.DASH),
                AttackStep.reach(new float[] {1, 0, 26, 39, 4, 32}, AttackFlag.AIR_DASH, 0, null, KeyBinding.JUMP, KeyBinding.DASH, KeyBinding.JUMP),
                AttackStep.reach(new float[] {1, 0, 33, 39, 4, 44}, AttackFlag.DASH, 0, new float[] {20, 0, 27, 180}, KeyBinding.DASH)),
            new Attack(2, "roll", 0xE8C090, 25f, 40f, null,
                // The bot's rolls: forward, left, right, then twice backwards.
                AttackStep.event(AttackFlag.ROLL, 1, KeyBinding.ROLL),
                AttackStep.event(AttackFlag.SIDE_ROLL, 2, KeyBinding.LEFT, KeyBinding.ROLL),
                AttackStep.event(AttackFlag.BACK_ROLL, 2, KeyBinding.BACK, KeyBinding.ROLL)),
            new Attack(3, "wallrun", 0xCFE4F6, 35f, 55f, null,
                // The plot's course: the wall at x 7 to 8 run along over the pool, the corridor between the
                // walls at x 20 and 24.5 climbed by jumps off them, the block (3 high) at x 30 to 38, z 26 to
                // 34 mantled onto.
                AttackStep.event(AttackFlag.WALLRUN, 1, KeyBinding.FORWARD, KeyBinding.JUMP),
                AttackStep.event(AttackFlag.WALLJUMP, 2, KeyBinding.JUMP),
                AttackStep.reach(new float[] {30, 2.5f, 26, 38, 6, 34}, AttackFlag.MANTLE, 0, new float[] {34, 0, 22.2f, 180}, KeyBinding.JUMP)),
            new Attack(4, "hook", 0x80C080, 35f, 55f, weapons(G, R),
                // The plot's course: the ramp up to the block at z 16 to 24, a ride on its updraft (the bot's
                // run into it rises to about 14 beside the tower, 16 high at x 6 to 15; its next step starts
                // on the tower), the swing from the tower by the two hook rings to the block (8 high) at x 27
                // to 37, z 33 to 42 beyond the pool.
                AttackStep.reach(new float[] {17, 2, 10, 23, 7, 19}, null, 0, null, KeyBinding.FORWARD),
                AttackStep.event(AttackFlag.UPDRAFT, 1, KeyBinding.FORWARD),
                AttackStep.event(AttackFlag.HOOK_RING, 2, KeyBinding.FIRE),
                AttackStep.reach(new float[] {27, 8, 33, 37, 12, 42}, null, 0, new float[] {13, 16, 24.5f, 137}, KeyBinding.FIRE)),
            new Attack(5, "arsenal", 0xE0C060, 40f, 60f, weapons(R, SH, RO, SN),
                AttackStep.use(R, SH, RO, SN),
                AttackStep.event(AttackFlag.HEADSHOT, 3, KeyBinding.FIRE)),
            new Attack(6, "charge", 0x60A0E0, 35f, 55f, weapons(SN, H, RM, R),
                // The bot's weapon script holds the charge of the sniper (and the greataxe, the Bifrost) alone.
                AttackStep.charged(SN),
                AttackStep.use(H, RM)),
            new Attack(7, "melee", 0xC04030, 30f, 45f, weapons(AX, R),
                // The bot's weapon script (as for 5 and 6): every step names its weapons.
                AttackStep.use(AX),
                AttackStep.charged(AX)),
            new Attack(8, "glory", 0xD08040, 30f, 45f, weapons(AX, R),
                // The bot's script (castStage): held melee blows at a dummy, rifle shots (a dummy's first
                // hit staggers it), two melee taps (the lunge kill of the staggered dummy), a charged axe.
                AttackStep.event(AttackFlag.MELEE_HIT, 3, KeyBinding.MELEE),
                AttackStep.use(R),
                AttackStep.event(AttackFlag.GLORY, 1, KeyBinding.MELEE),
                AttackStep.charged(AX)),
            new Attack(9, "force", 0xA070E0, 60f, 90f, weapons(F, R),
                // The bot's script (forceStage): a rock aimed at (outlined), a stone torn out of it, the next
                // standing rock torn (a torn rock falls; its stone's throw from the start falls short of the
                // far dummy), the barrels grabbed and thrown at the dummies. Its foe part (grab a grunt of the
                // waves and hurl it) and push part are no steps: the force takes no foes and has no push.
                AttackStep.event(AttackFlag.OUTLINE, 1, KeyBinding.FIRE),
                AttackStep.event(AttackFlag.TEAR, 1, KeyBinding.FIRE),
                AttackStep.event(AttackFlag.TEAR, 1, KeyBinding.FIRE),
                AttackStep.event(AttackFlag.GRAB, 2, KeyBinding.FIRE),
                AttackStep.event(AttackFlag.THROW_HIT, 2, KeyBinding.ALT_FIRE)),
            new Attack(10, "ultimate", 0xF2CF7A, 20f, 35f, weapons(AX, R),
                AttackStep.event(AttackFlag.ULT, 1, KeyBinding.ULTIMATE),
                AttackStep.event(AttackFlag.ULT_HIT, 3, KeyBinding.FIRE)),
            new Attack(11, "runes", 0x40D0C0, 30f, 45f, null,
                AttackStep.event(AttackFlag.RUNE, 2, KeyBinding.FORWARD),
                AttackStep.event(AttackFlag.RUNE_HIT, 3, KeyBinding.FIRE)),
            new Attack(12, "forge", 0xFF8A3A, 30f, 50f, null,
                AttackStep.event(AttackFlag.FORGE_OPEN, 1, KeyBinding.INTERACT),
                AttackStep.event(AttackFlag.BUY, 2, KeyBinding.FIRE),
                AttackStep.event(AttackFlag.FORGE_CLOSE, 1, KeyBinding.PAUSE)),
            new Attack(13, "boss", 0x9AF0FF, 90f, 150f, weapons(AX, R, RO),
                AttackStep.event(AttackFlag.KILL, 6, KeyBinding.FIRE),
                AttackStep.event(AttackFlag.BOSS_STAGGER, 1, KeyBinding.FIRE),
                AttackStep.event(AttackFlag.BOSS_FINISH, 1, KeyBinding.MELEE)),
            new Attack(14, "revive", 0xF0D4E4, 30f, 50f, null,
                AttackStep.reach(new float[] {10, 0, 16, 30, 4, 30}, null, 0, null, KeyBinding.FORWARD),
                AttackStep.event(AttackFlag.FORGE_OPEN, 1, KeyBinding.INTERACT),
                AttackStep.event(AttackFlag.REVIVE, 1, KeyBinding.FIRE),
                AttackStep.event(AttackFlag.FORGE_CLOSE, 1, KeyBinding.PAUSE))
        };
    }
}
