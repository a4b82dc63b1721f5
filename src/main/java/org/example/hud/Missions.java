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
        /** A trial counts each wave twice for the best wave it submits. */
        public boolean doublesWaves() { return modifier() == MissionModifier.TRIAL; }
    }

    private Missions() {}
}
