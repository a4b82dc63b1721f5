package org.example.hud;

/** The moves a player can make whose first use tells the hints that the player knows them. */
enum AbilityType {
	TEAR, GRAB, HOOK_RING, ULT, WALLRUN, DASH, ROLL, SLIDE, RUNE, LAUNCH, GLORY, DOUBLE_JUMP, REVIVE
}
