/*
 * Lays out a vertical menu of labelled options, drawn through a LabelsAtlas with M3G transforms,
 * and reports choices to an IOptionsListListener. Options are added in order, and each one's row y
 * comes from its index; findOption uses the same spacing to map a pointer y back to an option.
 * show() and hide() start staggered timers that update(dt) advances and render reads for alpha,
 * vertical scale and highlight colour. Focus is a per-option flag moved by the pointer or by keys
 * 2 and 8, and fireEvent, reached by pointer release or key 5, ignores options that are still
 * animating.
 */
package com.norlania.speedx.menu;

import com.norlania.speedx.Debug;
import com.norlania.speedx.IFont;
import com.norlania.speedx.Utils;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

public class OptionsList {

	/**
	 * x anchors: option text is left-aligned at LEFT, and on/off or list values are right-aligned
	 * so their right edge sits at RIGHT.
	 */
	private static final float LEFT = 10;
	private static final float RIGHT = 230;
	/**
	 * Durations are in the units of update's dt; each animation runs an option's timer from 0 up
	 * to these values.
	 */
	private static final float APPEAR_TIME = 0.25f;
	private static final float DISAPPEAR_TIME = 0.25f;
	/**
	 * Stagger between rows: show and hide start option i at -i * 0.1, so with four options the
	 * last starts 0.3 after the first.
	 */
	private static final float DELAY_PER_OPTION = 0.1f;
	private static final float HIGHLIGHT_TIME = 0.3f;
	
	/**
	 * These colours have no alpha byte, because render ORs the animation alpha into the top byte.
	 */
	private static final int DEFAULT_COLOR = 0x00ffffff;
	private static final int SELECTED_COLOR = 0x00ca7c12;
	
	/**
	 * Gap between rows, added to the font height in both nextOptionY and findOption, which must
	 * stay in step.
	 */
	private static final float V_SPACING = 10;

	private Vector options;
	private LabelsAtlas atlas;
	private IFont font;
	private int top;
	private Transform transform;
	private IOptionsListListener listener;
	private String title;
	
	// == Counters and states =================================================

	private int lastFrameVisibleOptionsCount;
	
	// == Inner types =========================================================
	
	private class Option
	{
		public static final int TYPE_CLICKABLE = 0;
		public static final int TYPE_BOOLEAN = 1;
		public static final int TYPE_LIST = 2;
		
		/**
		 * Row top, fixed when the option is created by nextOptionY.
		 */
		public float y;
		public int optionId;
		public String textId;
		public int type;
		
		public boolean onOffState;
		
		/**
		 * Set by hide for the chosen option so it stays highlighted while the menu fades out,
		 * whatever the focus.
		 */
		public boolean forceHighlight;
		public String[] valuesIds;
		/**
		 * Index into valuesIds; render reads it directly, and fireEvent advances it modulo the
		 * array length.
		 */
		public int selectedValue;
		
		public boolean appear;
		public boolean disappear;
		/**
		 * Shared by the appear and disappear animations and negative during the stagger delay;
		 * disappear is never cleared by update, so after hide this keeps growing until the next
		 * show.
		 */
		public float timer;
		
		public boolean hasPointerFocus;
		/**
		 * Moves between 0 and HIGHLIGHT_TIME; color() turns it into a blend from the default
		 * colour to the selected colour.
		 */
		public float highlightTimer;
		
		public Option(int type, int optionId, String textId, float y)
		{
			this.type = type;
			this.y = y;
			this.optionId = optionId;
			this.textId = textId;
		}
	}

	// == Public interface ====================================================

	public OptionsList(LabelsAtlas atlas, IOptionsListListener listener, int top, IFont font)
	{
		this.atlas = atlas;
		this.listener = listener;
		this.options = new Vector();
		this.font = font;
		this.top = top;
		this.transform = new Transform();
	}
	
	/**
	 * Each addOption variant takes its y before appending, so rows stack in call order, and
	 * registers every label it may draw with the atlas.
	 */
	public void addOption(int optionId, String textId)
	{
		Option option = new Option(Option.TYPE_CLICKABLE, optionId, textId, nextOptionY());
		atlas.addLabel(textId, textId, font);
		options.addElement(option);
	}

	/**
	 * The shared "on" and "off" labels are registered here because render draws one of them beside
	 * boolean options.
	 */
	public void addOption(int optionId, String textId, boolean state)
	{
		Option option = new Option(Option.TYPE_BOOLEAN, optionId, textId, nextOptionY());
		option.onOffState = state;
		atlas.addLabel(textId, textId, font);
		atlas.addLabel("on", "on", font);
		atlas.addLabel("off", "off", font);
		options.addElement(option);
	}
	
	/**
	 * index must be a valid position in valuesTextIds, since render indexes valuesIds with it
	 * before any event.
	 */
	public void addOption(int optionId, String textId, String[] valuesTextIds, int index)
	{
		Option option = new Option(Option.TYPE_LIST, optionId, textId, nextOptionY());
		option.valuesIds = valuesTextIds;
		option.selectedValue = index;
		atlas.addLabel(textId, textId, font);
		for (int i = 0; i < valuesTextIds.length; i++)
			atlas.addLabel(valuesTextIds[i], valuesTextIds[i], font);
		options.addElement(option);
	}

	/**
	 * Sets the flag on every option with this id and does not notify the listener.
	 */
	public void setOptionState(int optionId, boolean state)
	{
		for (int i = 0; i < options.size(); i++)
		{
			Option option = (Option)options.elementAt(i);
			if (option.optionId == optionId)
			{
				option.onOffState = state;
			}
		}
	}

	public void setTitle(String title)
	{
		this.title = title;
		atlas.addLabel(title, title, font);
	}

	/**
	 * Restarts the appear animation for all rows. Focus and full highlight go to the first row, so
	 * key navigation has a starting point.
	 */
	public void show()
	{
		int size = options.size();
		
		lastFrameVisibleOptionsCount = 0;
		
		for (int i = 0; i < size; i++)
		{
			Option option = (Option)options.elementAt(i);
			option.hasPointerFocus = (i == 0);
			option.highlightTimer = (i == 0) ? HIGHLIGHT_TIME : 0;
			option.forceHighlight = false;
			option.appear = true;
			option.disappear = false;
			// Row 2 starts at -0.2, stays invisible for 0.2, then reaches full size 0.25 later.
			option.timer = -i * DELAY_PER_OPTION;
		}
	}

	
	/**
	 * Starts the disappear animation on every row with the same stagger as show and keeps the row
	 * with optionId highlighted; focus flags are left as they are.
	 */
	public void hide(int optionId)
	{
		int size = options.size();
		for (int i = 0; i < size; i++)
		{
			Option option = (Option)options.elementAt(i);
			option.appear = false;
			option.disappear = true;
			option.timer = -i * DELAY_PER_OPTION;
			if (option.optionId == optionId)
				option.forceHighlight = true;
		}
	}
	
	
	/**
	 * Advances the animation and highlight timers, then tells the listener when the whole menu has
	 * become visible or hidden.
	 */
	public void update(float dt)
	{
		int size = options.size();
		int invisibleCount = 0;
		
		for (int i = 0; i < size; i++)
		{
			Option option = (Option)options.elementAt(i);

			if (option.appear)
			{
				option.timer += dt;
				if (option.timer > APPEAR_TIME)
					option.appear = false;
			}
			
			if (option.disappear)
			{
				option.timer += dt;
				// Once past DISAPPEAR_TIME a row counts as invisible on every frame, so
				// onMenuHidden is called on each update from then until show; an empty list also
				// meets that test.
				if (option.timer > DISAPPEAR_TIME)
					invisibleCount += 1;
			}
				
			if (option.hasPointerFocus || option.forceHighlight)
			{
				option.highlightTimer += dt;
				option.highlightTimer = Math.min(HIGHLIGHT_TIME, option.highlightTimer);
			}
			else
			{
				option.highlightTimer -= dt;
				option.highlightTimer = Math.max(0, option.highlightTimer);				
			}
		}
		
		final int visibleCount = options.size() - invisibleCount;

		if (invisibleCount == options.size())
			listener.onMenuHidden();
		
		// show resets the previous count to 0, and rows that are still appearing are not counted
		// as invisible, so onMenuVisible is called on the first update after show.
		if (lastFrameVisibleOptionsCount != options.size() && visibleCount == options.size())
			listener.onMenuVisible();

		lastFrameVisibleOptionsCount = visibleCount;
	}
	
	public void render(Graphics3D g3d)
	{
		if (title != null)
		{
			// The title sits five thirds of a font height above the first row, unscaled and drawn
			// with -1, opaque white.
			drawLabel(g3d, -1, title, LEFT, top - font.height() * 5 / 3, 1, Graphics.LEFT);
		}
		
		int size = options.size();
		for (int i = 0; i < size; i++)
		{
			Option opt = (Option)options.elementAt(i);
			float progress = animationProgress(opt);
			float scale = scale(progress);
			// Progress 0.5 gives alpha 127, so the row is drawn at about half opacity in its
			// current highlight blend.
			final int drawColor = (alpha(progress)) << 24 | color(opt.highlightTimer);
			drawLabel(g3d, drawColor, opt.textId, LEFT, opt.y, scale, Graphics.LEFT);
			
			switch (opt.type)
			{
			case Option.TYPE_CLICKABLE:
				break;
			case Option.TYPE_BOOLEAN:
				drawLabel(g3d, drawColor, opt.onOffState ? "on" : "off", RIGHT, opt.y, scale, Graphics.RIGHT);
				break;
			case Option.TYPE_LIST:
				drawLabel(g3d, drawColor, opt.valuesIds[opt.selectedValue], RIGHT, opt.y, scale, Graphics.RIGHT);
				break;
			default:
				Debug.error("Invalid label type " + opt.type);
				break;
			}
		}
	}
	
	/**
	 * Press and drag only move focus; release also activates the row under the release point.
	 */
	public void onPointerPressed(int x, int y)
	{
		updatePointerFocusFlag(y);
	}

	public void onPointerDragged(int x, int y)
	{
		updatePointerFocusFlag(y);
	}

	public void onPointerReleased(int x, int y)
	{
		updatePointerFocusFlag(y);
		fireEvent(findOption(y));
	}

	public void onKeyReleased(int code)
	{
		int optionsNum = options.size();
		int selectedIndex = selectedOptionIndex();
		
		// With no focused row, for example before the first show, keys do nothing.
		if (selectedIndex == -1)
			return;
		
		if (code == Canvas.KEY_NUM2)
		{
			if (selectedIndex > 0)
			{
				// Key 2 moves focus up and key 8 moves it down, and neither wraps past the first
				// or last row.
				clearFocusFlag();
				((Option)options.elementAt(selectedIndex - 1)).hasPointerFocus = true;
			}
		}
		else if (code == Canvas.KEY_NUM8)
		{
			if (selectedIndex < optionsNum - 1)
			{
				clearFocusFlag();
				((Option)options.elementAt(selectedIndex + 1)).hasPointerFocus = true;
			}
		}
		else if (code == Canvas.KEY_NUM5)
		{
			fireEvent((Option)options.elementAt(selectedIndex));
		}
	}
	
	// == Private implementation ==============================================
	
	private int color(float timer)
	{
		// A timer of 0.15 gives a factor of 0.5, halfway from white to the selected colour.
		float factor = Math.max(Math.min(timer / HIGHLIGHT_TIME, 1), 0);
		return Utils.lerpARGB(DEFAULT_COLOR, SELECTED_COLOR, factor);
	}
	
	private int alpha(float animationProgress)
	{
		return (int)(255 * animationProgress);
	}
	
	/**
	 * The progress value itself is the vertical scale, so rows grow out of their centre line as
	 * they appear.
	 */
	private float scale(float animationProgress)
	{
		return animationProgress;
	}
	
	private float animationProgress(Option option)
	{
		float progress = 1;
		if (option.appear) 
			progress = option.timer / APPEAR_TIME;
		else if (option.disappear)
			progress = 1 - option.timer / DISAPPEAR_TIME;
		// A negative timer during the stagger delay clamps to 0, so later rows stay invisible
		// until their turn.
		if (progress < 0)
			progress = 0;
		else if (progress > 1)
			progress = 1;
		return progress;
	}
	
	private void drawLabel(Graphics3D g3d, int color, String labelId, float x, float y, float scaleY, int align)
	{
		float translateX = 0;
		// Graphics.RIGHT aligns the label's right edge to x
		if ((align & Graphics.RIGHT) != 0)
			translateX = atlas.labelWidth(labelId);
		
		// Moves to the row, shifts down by half the font height, scales y, then shifts back, so
		// the scale is centred on the label's middle line.
		transform.setIdentity();
		transform.postTranslate(x - translateX, y, 0);
		transform.postTranslate(0, font.height() / 2, 0);
		transform.postScale(1, scaleY, 1);
		transform.postTranslate(0, -font.height() / 2, 0);
			
		atlas.drawLabel(g3d, labelId, transform, color);

	}
	
	private void updatePointerFocusFlag(int y)
	{
		int selectedIndex = selectedOptionIndex();
		
		// The old focus index is read before clearing so that, when y misses every row, focus
		// returns to it and is not lost.
		clearFocusFlag();
		
		Option selected = findOption(y);
		if (selected != null)
			selected.hasPointerFocus = true;
		else if (selectedIndex != -1)
			((Option)options.elementAt(selectedIndex)).hasPointerFocus = true;
	}

	private void clearFocusFlag()
	{
		final int size = options.size();

		for (int i = 0; i < size; i++)
		{
			Option option = (Option)options.elementAt(i);
			option.hasPointerFocus = false;
		}
	}

	private Option findOption(int y)
	{
		// Row k covers h + V_SPACING from top - V_SPACING/2 + k * (h + V_SPACING): its drawn row
		// and half the gap on either side. With top 100 and h 20, y 160 gives 65 / 30, index 2.
		int index = (int)Math.floor((y - top + V_SPACING / 2) / (font.height() + V_SPACING));

		if (index >= 0 && index < options.size())
			return (Option)options.elementAt(index);
		else
			return null;
	}
	
	private int selectedOptionIndex()
	{
		int size = options.size();
		for (int i = 0; i < size; i++)
		{
			Option option = (Option)options.elementAt(i);
			if (option.hasPointerFocus)
				return i;
		}
		return -1;
	}
	
	private void fireEvent(Option opt)
	{
		if (opt == null)
			return;
		
		// After hide the disappear flag stays set, so no option fires again until show.
		if (opt.appear || opt.disappear)
			return;

		switch (opt.type)
		{
		case Option.TYPE_CLICKABLE:
			listener.onOptionClicked(opt.optionId);
			break;
		case Option.TYPE_BOOLEAN:
			opt.onOffState = !opt.onOffState;
			listener.onOptionStateChanged(opt.optionId, opt.onOffState);
			break;
		case Option.TYPE_LIST:
			// With three values, index 2 becomes 3 % 3 = 0, cycling back to the first value.
			opt.selectedValue++;
			opt.selectedValue %= opt.valuesIds.length;
			listener.onOptionIndexChanged(opt.optionId, opt.selectedValue);
			break;
		default:
			Debug.error("Invalid option type " + opt.type);
		}
	}
	
	private float nextOptionY()
	{
		int num = options.size();
		// Row num starts at top + num * (height + V_SPACING); with top 100 and height 20, row 2 is
		// at 160.
		float y = top + num * font.height();
		y += num * V_SPACING;
		return y;
	}
}
