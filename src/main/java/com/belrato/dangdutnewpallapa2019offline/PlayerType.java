/*
 * Names the one way the player gets its audio: streaming.
 */
package com.belrato.dangdutnewpallapa2019offline;

/**
 * How the player gets its audio. Its ordinal travels as the PLAYER_TYPE intent extra.
 */
public enum PlayerType {
	STREAM
}
