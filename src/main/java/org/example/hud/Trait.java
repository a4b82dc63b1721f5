/*
 * Lists the trait kinds with their translated name and effect text, and counts how many trait
 * slots a level has unlocked.
 */
package org.example.hud;

import java.util.Locale;

import org.example.Localization;

enum Trait {

   SILVER,
   TIER,
   HEALTH,
   REROLL,
   WEAPON,
   GIFTS,
   ARMOR,
   ULT;

   static final Trait[] ALL = Trait.values();

   static final int[] SLOT_LEVEL = {4, 12, 20};

   String key() {
      return "oath." + name().toLowerCase(Locale.ROOT);
   }

   String displayName() {
      return Localization.translate(key() + ".name");
   }

   String effectText() {
      return Localization.translate(key() + ".fx");
   }

   /**
    * Counts the SLOT_LEVEL thresholds reached: level 12 gives 2, level 3 gives 0.
    */
   static int countReached(int level) {
      int unlocked = 0;
      for (int required : SLOT_LEVEL) {
         if (level >= required) unlocked++;
      }
      return unlocked;
   }
}
