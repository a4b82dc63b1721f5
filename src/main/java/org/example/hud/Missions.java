package org.example.hud;

import org.example.terrain.LevelRegistry;

/** The campaign under the name most of its callers use: the realms and lookups are {@link Mission}'s. */
public final class Missions extends Mission {

    /** One mission: its realm ({@code campaign}), number within the realm and the level it plays. */
    public record Mission(int id, Realm campaign, int number, int site, int variant, long seed)
            implements Entry, MissionInstance {
        public Realm realm() { return campaign; }
        /** The realm the mission lies in. */
        public Realm world() { return campaign; }
        public Realm getTheme() { return campaign; }
        /** The realm, as the mission-win stat reports it. */
        public Realm kind() { return campaign; }
        /** Whether this is the realm's last mission: winning it clears the realm. */
        public boolean hasBonus() { return isFinale(); }
        public boolean isFinale() { return inRealm(campaign).getLast() == this; }
        @Override public int getId() { return id; }
        public int index() { return id; }
        /** "mission.", the realm's id and the number: "mission.midgard.1". */
        public String key() { return "mission." + campaign.id() + "." + number; }
        public String getKey() { return key(); }
        /** The level's display name. */
        public String name() { return LevelRegistry.levelName(site); }
        @Override public String getName() { return name(); }
        public String title() { return campaign.displayName() + " " + number + ": " + name(); }
        public String getTitle() { return title(); }
        /** Waves to survive to win the mission. */
        public int goal() { return goalOf(this); }
        /** The mission's code for the party's pick and the world (0 means no mission). */
        public int bonus() { return id + 1; }
        public MissionModifier modifier() { return modifierOf(this); }
        /** A crawl fights from lair to lair through a cavern; each band of five waves is one lair's fight. */
        public boolean isCrawl() { return campaign.isCavern(); }
        public int fightCount() { return goal() / 5; }
        /** A trial counts each wave twice for the best wave it submits. */
        public boolean doublesWaves() { return modifier() == MissionModifier.TRIAL; }

        // The mission as a node of the campaign map.

        /** The mission before it in its realm (null for the realm's first): the map's path comes from there. */
        public Mission prerequisite() { return number > 1 ? entry(campaign, number - 1) : null; }
        /** Waves to survive, as the map's tooltip counts them. */
        public int waveCount() { return goal(); }
        /** A round arena level. */
        public boolean isArena() {
            LevelRegistry level = LevelRegistry.findLevel(site);
            return level != null && level.isRoundArena();
        }
        /**
         * Where the node sits on the map (2560 x 1600 units): the realm's missions wind inward from its
         * rim to its centre, where the finale lies, a turn and a half round it.
         */
        public float mapX() { return campaign.x + mapRadius() * (float) Math.cos(mapAngle()); }
        public float mapY() { return campaign.y + mapRadius() * (float) Math.sin(mapAngle()); }
        private float mapShare() {
            int count = inRealm(campaign).size();
            return count > 1 ? (number - 1) / (float) (count - 1) : 1f;
        }
        private float mapAngle() { return (float) (-Math.PI / 2 + mapShare() * Math.PI * 3); }
        private float mapRadius() { return campaign.r * 0.72f * (1f - mapShare()); }
        /** The level the map's preview shows, its seed and its theme. */
        public int previewLevel() { return site; }
        public long previewSeed() { return seed; }
        public org.example.terrain.WorldPreset previewTheme() { return LevelRegistry.presetOf(site); }
        /** The landscape the mission is played in (its level's world preset); its name is biome().nameKey(). */
        public org.example.terrain.WorldPreset biome() { return LevelRegistry.presetOf(site); }
        /** The map's line about the mission: its landscape's blurb. */
        public String description() { return biome() != null ? biome().getBlurb() : ""; }
        /** The campaign's missions all lie on their realm's path (each opens the next): none is a side quest. */
        public boolean isSide() { return false; }
    }

    private Missions() {}
}
