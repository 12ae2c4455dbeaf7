/*
 * Pause popup with a 128x32 header and continue and go-to-menu options; once the dialog has
 * animated away, continue resumes the game and the other option starts the menu.
 */
package com.norlania.speedx.game.dialogs;

import com.norlania.speedx.IFont;
import com.norlania.speedx.SpeedXMIDlet;
import com.norlania.speedx.menu.IOptionIds;
import com.norlania.speedx.menu.OptionsList;


/**
 * Popup menu dialog shown when the game is paused.
 *
 */
public class PauseMenuDialog extends AbstractDialog {
    public PauseMenuDialog(SpeedXMIDlet midlet) {
    	super(midlet);
    	
        IFont font = midlet.fontPool().getFont("options");
        int menuHeight = font.height()*6;
        int menuTop = (midlet.canvas().getHeight()-font.height()*3)/2;
        // Band height is seven font heights, sized the same way as in GameOverDialog.
        height = menuHeight + font.height();
        
        this.setHeader("pause_header", 128, 32);
        
        menu = new OptionsList(midlet.labelsAtlas(), this, menuTop, font);        
        menu.addOption(IOptionIds.PA_CONTINUE, "continue");
        menu.addOption(IOptionIds.PA_TO_MENU, "go to menu");        
    }
    
	protected void handleSelection(int optionId) {
		// Ids other than these two, such as the -1 that open stores, fall through without action.
		if(optionId == IOptionIds.PA_CONTINUE) {
			midlet.game()._continue();
		} else if(optionId == IOptionIds.PA_TO_MENU) {
			midlet.startMenu();
		}
	}
}
