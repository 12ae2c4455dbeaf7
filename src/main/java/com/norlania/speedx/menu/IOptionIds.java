/*
 * Integer ids that option lists report to their listeners; each group of related options takes its
 * own block of tens, keeping ids distinct across menus, with 0 as BACK.
 */
package com.norlania.speedx.menu;

public interface IOptionIds {
	static final int BACK = 0;
	
	static final int MM_NEW_GAME = 1;
	static final int MM_OPTIONS = 2;
	static final int MM_HELP = 3;
	static final int MM_ABOUT = 4;
	static final int MM_MORE_GAMES = 5;
	static final int MM_EXIT = 6;
	
	static final int DF_CASUAL = 10;
	static final int DF_EASY = 11;
	static final int DF_STANDARD = 12;
	static final int DF_EXTREME = 13;
	
	static final int OP_SOUNDS = 20;
	static final int OP_MUSIC = 21;
	static final int OP_VIBRATIONS = 22;
	static final int OP_INVERT = 23;
	static final int OP_CALIBRATE = 24;
	static final int OP_SENSITIVITY = 25;
	
	static final int SQ_SOUND_YES = 30;
	static final int SQ_SOUND_NO = 31;
	
	/**
	 * GameOverDialog adds these two, and PauseMenuDialog the pair below.
	 */
	static final int GO_RESTART = 40;
	static final int GO_TO_MENU = 41;
	
	static final int PA_CONTINUE = 50;
	static final int PA_TO_MENU = 51;
}
