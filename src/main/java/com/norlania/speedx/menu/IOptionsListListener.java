package com.norlania.speedx.menu;

/**
 * Options list listener.
 *
 */
public interface IOptionsListListener {
	/** Triggered when the user clicks an option. */
	void onOptionClicked(int optionId);
	
	/** Triggered when the user changes the state of a check box option. */
	void onOptionStateChanged(int optionId, boolean state);
	
    /** Triggered when the user changes the selected entry in a multiple choice option. */    
	void onOptionIndexChanged(int optionId, int index);   
	
	/** Triggered when menu slide in animation finishes. */     
	void onMenuVisible();
	
	/** Triggered when menu slide out animation finishes. */     
	void onMenuHidden();
}
