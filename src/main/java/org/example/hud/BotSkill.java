/*
 * Defines four bot difficulty tiers as fixed tuning values, from EASY to EINHERJER, with lookups
 * by index or text and a localized label. Going up the tiers, reaction and aimError shrink while
 * every other value grows or stays the same.
 */
package org.example.hud;

import java.util.Locale;

import org.example.Localization;

enum BotSkill {
   EASY(0.62F, 5.2F, 3.2F, 5.0F, 110.0F, 0.1F, 0.25F, 0.15F, 0.4F, 0.45F, 0.0F, 2.0F),
   NORMAL(0.4F, 2.9F, 5.5F, 8.0F, 130.0F, 0.35F, 0.55F, 0.45F, 0.8F, 0.7F, 0.1F, 3.5F),
   HARD(0.26F, 1.7F, 8.5F, 12.0F, 150.0F, 0.65F, 0.85F, 0.75F, 1.0F, 0.88F, 0.3F, 5.0F),
   EINHERJER(0.17F, 0.95F, 12.0F, 17.0F, 170.0F, 0.9F, 1.0F, 1.0F, 1.0F, 0.97F, 0.55F, 7.0F);

   final float reaction;
   final float aimError;
   final float turnSpeed;
   final float tracking;
   final float fov;
   final float dodge;
   final float moves;
   final float charge;
   final float ult;
   final float lead;
   final float head;
   final float memory;

   private BotSkill(float reaction, float aimError, float turnSpeed, float tracking, float fov, float dodge, float moves, float charge, float ult, float lead, float head, float memory) {
      this.reaction = reaction;
      this.aimError = aimError;
      this.turnSpeed = turnSpeed;
      this.tracking = tracking;
      this.fov = fov;
      this.dodge = dodge;
      this.moves = moves;
      this.charge = charge;
      this.ult = ult;
      this.lead = lead;
      this.head = head;
      this.memory = memory;
   }

   String getLabel() {
      // Locale.ROOT keeps the key stable whatever the default locale, whose case rules could
      // otherwise change letters such as I.
      return Localization.translate("bots.skill." + this.name().toLowerCase(Locale.ROOT));
   }

   /**
    * Out-of-range indices clamp to the ends: 7 gives EINHERJER, -2 gives EASY.
    */
   static BotSkill fromIndex(int index) {
      return values()[Math.clamp(index, 0, values().length - 1)];
   }

   /**
    * Accepts the name in any case or the ordinal as digits, both trimmed: " hard " and "2" both
    * give HARD. Null or unmatched text returns fallback.
    */
   static BotSkill parse(String text, BotSkill fallback) {
      if (text == null) {
         return fallback;
      } else {
         BotSkill[] skills = values();

         for(BotSkill skill : skills) {
            if (skill.name().equalsIgnoreCase(text.trim()) || Integer.toString(skill.ordinal()).equals(text.trim())) {
               return skill;
            }
         }

         return fallback;
      }
   }
}
