/*
 * Game-over popup with a 256x32 header over restart and go-to-menu options; after the closing
 * animation, restart reinitialises the game and the other option starts the menu.
 */
package com.norlania.speedx.game.dialogs;

import com.norlania.speedx.IFont;
import com.norlania.speedx.SpeedXMIDlet;
import com.norlania.speedx.menu.IOptionIds;
import com.norlania.speedx.menu.IOptionsListListener;
import com.norlania.speedx.menu.OptionsList;


public class GameOverDialog extends AbstractDialog implements IOptionsListListener {
    public GameOverDialog(SpeedXMIDlet midlet) {
    	super(midlet);
    	
        IFont font = midlet.fontPool().getFont("options");
        // With a font 20 high on a 320-pixel screen: menuHeight 120, menuTop 130 and band height
        // 140, one font height more than the menu.
        int menuHeight = font.height()*6;
        int menuTop = (midlet.canvas().getHeight()-font.height()*3)/2;
        height = menuHeight + font.height();
        
        this.setHeader("game_over_header", 256, 32);
        
        menu = new OptionsList(midlet.labelsAtlas(), this, menuTop, font);
        menu.addOption(IOptionIds.GO_RESTART, "restart");        
        menu.addOption(IOptionIds.GO_TO_MENU, "go to menu");
    }
      
	protected void handleSelection(int optionId) {
		if(optionId == IOptionIds.GO_RESTART) {
			midlet.game().init();
		} else if(optionId == IOptionIds.GO_TO_MENU) {
			midlet.startMenu();
		}
	}
}
