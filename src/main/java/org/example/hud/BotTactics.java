/*
 * Answers bot questions about the current game mode by reading the game's ModeController and
 * branching on its numeric currentMode. Modes 3 and 4 are read through OddballMode, mode 5 through
 * infectionMode and mode 7 through ctfMode. Most queries return a neutral default (null, false,
 * 1.0) unless gameplay is active. getTargetPoint and getRange test isModeRunning instead, and
 * isFinished tests neither.
 */
package org.example.hud;

import org.joml.Vector3f;

final class BotTactics {
   private final Game game;

   BotTactics(Game game) {
      super();
      this.game = game;
   }

   private ModeController controller() {
      return this.game.modes;
   }

   boolean isModeActive() {
      return this.controller().isGameplayActive();
   }

   /**
    * Never true for self or for a player with no target point. Outside gameplay only the team
    * check applies; during gameplay the active mode must also allow the pair.
    */
   boolean canPass(int from, int to) {
      if (to != from && BotManager.getTargetPoint(this.game, to) != null) {
         ModeController controller = this.controller();
         if (!controller.isGameplayActive()) {
            return !controller.isSameTeam(from, to);
         } else {
            return !controller.isSameTeam(from, to) && controller.activeMode().isAllowed(from, to);
         }
      } else {
         return false;
      }
   }

   Vector3f getTargetPos(int playerId) {
      return !this.isModeActive() ? null : this.controller().activeMode().getPositionFor(playerId);
   }

   /**
    * Modes 3 and 4: danger while nobody carries (carrier < 0) or this player is the carrier. Modes
    * 6, 7, 8 and 10 are always danger; every other mode never is.
    */
   boolean isDanger(int playerId) {
      if (!this.isModeActive()) {
         return false;
      } else {
         ModeController controller = this.controller();
         boolean danger;
         switch(controller.currentMode) {
         case 3:
         case 4:
            danger = ((OddballMode)controller.activeMode()).carrier < 0 || ((OddballMode)controller.activeMode()).isCarrier(playerId);
            break;
         case 5:
         case 9:
         default:
            danger = false;
            break;
         case 6:
         case 7:
         case 8:
         case 10:
            danger = true;
         }

         return danger;
      }
   }

   /**
    * Per-player weight: in modes 3 and 4 the carrier costs 3.0 and others 0.6; in mode 5 the
    * firstDraugr player costs 2.0; in mode 7 a player with teamFor >= 0 costs 2.5. Everything else
    * costs 1.0.
    */
   float getCost(int playerId) {
      if (!this.isModeActive()) {
         return 1.0F;
      } else {
         ModeController controller = this.controller();
         float cost;
         switch(controller.currentMode) {
         case 3:
         case 4:
            cost = ((OddballMode)controller.activeMode()).isCarrier(playerId) ? 3.0F : 0.6F;
            break;
         case 5:
            cost = playerId == controller.infectionMode.firstDraugr ? 2.0F : 1.0F;
            break;
         case 6:
         default:
            cost = 1.0F;
            break;
         case 7:
            cost = controller.ctfMode.teamFor(playerId) >= 0 ? 2.5F : 1.0F;
         }

         return cost;
      }
   }

   boolean canGroup() {
      return this.isModeActive() && this.controller().activeMode().isTeamBased();
   }

   boolean isSpecialMode() {
      return this.isModeActive() && this.controller().currentMode == 6;
   }

   boolean canSwap() {
      return this.isModeActive() && this.controller().activeMode().hasBonusRound();
   }

   Game.Weapon[] getRoute(int playerId) {
      return !this.isModeActive() ? null : this.controller().activeMode().getWeaponChoices(playerId);
   }

   /**
    * Not gated by isModeActive; reports canRespawnNormally directly.
    */
   boolean isFinished() {
      return this.controller().canRespawnNormally();
   }

   boolean isTarget(int playerId) {
      if (!this.isModeActive()) {
         return false;
      } else {
         ModeController controller = this.controller();
         return controller.currentMode == 5 && controller.infectionMode.isZombie(playerId) || (controller.currentMode == 3 || controller.currentMode == 4) && ((OddballMode)controller.activeMode()).isCarrier(playerId);
      }
   }

   boolean isPrimary(int playerId) {
      if (!this.isModeActive()) {
         return false;
      } else {
         ModeController controller = this.controller();
         return controller.currentMode == 7 && controller.ctfMode.teamFor(playerId) >= 0 || controller.currentMode == 5 && controller.infectionMode.isZombie(playerId);
      }
   }

   void applyTo(PlayerController player, int playerId) {
      // extraJumps is reset on every call, so the zombie's bonus jump lasts only while the rule
      // holds. moveScale is multiplied rather than set, so a zombie at 1.0 becomes 1.3.
      player.extraJumps = 0;
      if (this.isModeActive()) {
         ModeController controller = this.controller();
         switch(controller.currentMode) {
         case 3:
         case 4:
            if (((OddballMode)controller.activeMode()).isCarrier(playerId)) {
               player.moveScale *= 0.92F;
            }
            break;
         case 5:
            if (controller.infectionMode.isZombie(playerId)) {
               player.moveScale *= 1.3F;
               player.extraJumps = 1;
            } else if (playerId == controller.infectionMode.firstDraugr) {
               player.moveScale *= 1.1F;
            }
            break;
         case 6:
         default:
            break;
         case 7:
            // In mode 7 a player with teamFor >= 0 loses all dashes and dash charge.
            if (controller.ctfMode.teamFor(playerId) >= 0) {
               player.maxDashes = 0;
               player.dashCharges = 0.0F;
            }
         }

         // Primary players (see isPrimary) have their pull stopped while knocked back.
         if (this.isPrimary(playerId) && player.knockedBack) {
            player.stopPull();
         }

      }
   }

   void boostHeight(PlayerController player, int playerId) {
      if (this.isModeActive()) {
         if (this.controller().currentMode == 5) {
            // Only on the tick a jump starts (sinceJump exactly 0) with upward speed below 14: 10
            // becomes 13.5, and a speed of 14 or more is left alone.
            if (this.controller().infectionMode.isZombie(playerId) && player.sinceJump == 0.0F && player.velocity.y > 0.0F && player.velocity.y < 14.0F) {
               player.velocity.y *= 1.35F;
            }

         }
      }
   }

   Vector3f getTargetPoint(int playerId) {
      ModeController controller = this.controller();
      return !controller.isModeRunning() ? null : controller.findFocusPoint(playerId, false);
   }

   /**
    * 3.0 is the default range, passed to the mode's scaleValue for a per-player value.
    */
   float getRange(int playerId) {
      ModeController controller = this.controller();
      return !controller.isModeRunning() ? 3.0F : controller.activeMode().scaleValue(playerId, 3.0F);
   }
}
