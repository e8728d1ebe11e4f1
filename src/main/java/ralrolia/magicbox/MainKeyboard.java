/*
 * Builds the main on-screen keyboard for the emulator and turns its taps into key events, with one
 * key set for landscape and another for portrait. onRowsLoad first picks an English, French or
 * Russian layout, then fills the shared rows array through the add*Row builders. onModifierLoad
 * reads those same rows back to build the Shift label table, so the rows must be loaded first.
 * getKeyLabel turns each Android key code into the text drawn on a key for the current layout.
 * Negative key codes never reach the emulator: onKeyUp turns them into hiding the keyboard,
 * opening the options dialog or switching to the numpad, and show asks for a rebuild when the
 * layout has changed.
 */
package ralrolia.magicbox;

import android.view.KeyEvent;

import fentenix.CrossSettings;
import fentenix.core.EmuManager;
import fentenix.core.Screen;
import fentenix.graphics.EmuVideo;
import fentenix.keyboard.Keyboard;
import fentenix.keyboard.VirtualKeyboard;
import fentenix.keyboard.VirtualKeyboardKey;
import fentenix.keyboard.VirtualKeyboardModifier;
import fentenix.keyboard.VirtualKeyboardRow;
import fentenix.locales.Localization;

/**
 * Subclass of VirtualKeyboard that supplies the key set and the handlers; rows, rowsCount,
 * modifiers, globalModifiers, initRow and setRowKey come from the base class.
 */
public class MainKeyboard extends VirtualKeyboard {
	
	/**
	 * Negative key code for the system-row button that opens the numpad; -10 (hide) and -11
	 * (settings) are written inline. Any new local action also needs a negative code, because
	 * onKeyDown drops every negative code and onKeyUp intercepts only these three.
	 */
	private static final int KEYBOARD_NUMPAD_SHOW = -12;
	
	/**
	 * Read by every add*Row builder and by getKeyLabel, so it must be set before rows are built.
	 * It starts as English and is reassigned in both onRowsLoad and show.
	 */
	private LanguageLayout layout = LanguageLayout.english;
	

	/**
	 * Sends a press to the emulator only for real key codes. Local actions run on release, so
	 * their press is ignored; without the check, -10, -11 and -12 would be passed to
	 * Keyboard.sendEvent.
	 */
	@Override
	protected void onKeyDown(int keyCode) {
		
		if (keyCode < 0) return;
		
		Keyboard.sendEvent(keyCode, true, false, false, false);
		
	}


	/**
	 * Acts on release. The three negative action codes are handled here and send nothing; every
	 * other code gets a release event that pairs with the press sent by onKeyDown.
	 */
	@Override
	protected void onKeyUp(int keyCode) {
		
		// -10 hides the keyboard, -11 opens the settings
		if (keyCode == -10) {
			EmuManager.hideSystemKeyboard();
		}
		else if (keyCode == -11) {
			showSettings();
		}
		else if (keyCode == KEYBOARD_NUMPAD_SHOW) {
			switchToNumpadKeyboard();
		}
		else 
			Keyboard.sendEvent(keyCode, false, false, false, false);
		
	}


	/**
	 * Rebuilds the key rows for the current orientation and layout. The layout is chosen before
	 * any row is built because the row builders and getKeyLabel read it. The language check comes
	 * first, so a Russian UI language gives the russian layout even when the native keyboard
	 * layout is "fr".
	 */
	@Override
	protected void onRowsLoad() {
		
		super.onRowsLoad();

		// Same rule as in show(). If one copy changes without the other, show compares against a
		// layout this method did not pick.
		if (Localization.getCurrentLanguage().id.equals("ru"))
			layout = LanguageLayout.russian;
		else if (Keyboard.nativeKeyboardLayout.equals("fr"))
			layout = LanguageLayout.french;
		else
			layout = LanguageLayout.english;
		
		// The eight row objects are created only once and then reused on later loads. Each keys
		// array is sized to cover the largest key count that slot gets in either orientation; for
		// example slot 2 holds 14 keys for the landscape digit row and 10 in portrait.
		if (rows == null) {
			 rows = new VirtualKeyboardRow[8];
			 int [] keyCounts = {3, 12, 14, 13, 13, 13, 13, 9};
			 for (int i=0; i<8; i++) {
				 rows[i] = new VirtualKeyboardRow();
				 rows[i].keys = new VirtualKeyboardKey[keyCounts[i]];
			 }
		}
		
		// Landscape uses seven rows: system, function keys, digits, three letter rows and the
		// bottom row. Portrait uses eight, with the arrows and the settings key on their own last
		// row. rows[7] stays allocated in landscape but lies outside rowsCount.
		if (Screen.isEmuLandscape()) {
			rowsCount = 7;
			addSystemRow(rows[0]);
			addLandscapeRow1(rows[1]);
			addLandscapeRow2(rows[2]);
			addLandscapeRow3(rows[3]);
			addLandscapeRow4(rows[4]);
			addLandscapeRow5(rows[5]);
			addLandscapeRow6(rows[6]);
		}
		else {
			rowsCount = 8;
			addSystemRow(rows[0]);
			addPortraitRow1(rows[1]);
			addPortraitRow2(rows[2]);
			addPortraitRow3(rows[3]);
			addPortraitRow4(rows[4]);
			addPortraitRow5(rows[5]);
			addPortraitRow6(rows[6]);
			addPortraitRow7(rows[7]);
		}
		

	}


	/**
	 * Attaches a modifier key to one of three shared modifiers and, for Shift, records the shifted
	 * label of every key it affects. The three modifiers are created only on the first call and
	 * pushed into both modifiers and globalModifiers, so later loads reuse the same objects.
	 * key.modifier is used as the list index, so it has to be 0, 1 or 2.
	 */
	@Override
	protected void onModifierLoad(VirtualKeyboardKey key) {
		
		if (modifiers.size() == 0) for (int i=0; i<3; i++) {
			VirtualKeyboardModifier modifier = new VirtualKeyboardModifier();    	
			modifiers.push(modifier);
			globalModifiers.push(modifier);
		}
		VirtualKeyboardModifier modifier = modifiers.get(key.modifier);
		modifier.key = key;
		modifier.code = key.modifier;
		
		// Ctrl and Alt are given codes 0 and 1 by the row builders and need no label table; only
		// Shift, given 2, continues past this point.
		if (modifier.code < 2) return;
		
		int item = 0;
		
		// Landscape takes 13 keys of the digit row (not Delete), 12 of the Q row (not Tab), 11 of
		// the A row (not Ctrl or Enter) and 11 of the Z row: 13+12+11+11 = 47. French adds the
		// extra bottom-row key, for 48. The count passed to setItemsCount matches the number of
		// put calls below, so change both together.
		if (Screen.isEmuLandscape()) {
			if (layout == LanguageLayout.french) 
				modifier.setItemsCount(48);
			else
				modifier.setItemsCount(47);
			for (int i=0; i<13; i++) {
				VirtualKeyboardKey k = rows[2].keys[i];
				modifier.put(item++, getKeyLabel(k.keyCode, true), k);
			}
			for (int i=1; i<13; i++) {
				VirtualKeyboardKey k = rows[3].keys[i];
				modifier.put(item++, getKeyLabel(k.keyCode, true), k);
			}
			for (int i=1; i<12; i++) {
				VirtualKeyboardKey k = rows[4].keys[i];
				modifier.put(item++, getKeyLabel(k.keyCode, true), k);
			}
			// Takes Z through slash (indices 1 to 10) and then the backslash at 12. When i reaches
			// 10 it is bumped to 11, and the loop step moves it to 12, so the key at 11 gets no
			// shifted label.
			for (int i=1; i<13; i++) {
				VirtualKeyboardKey k = rows[5].keys[i];
				modifier.put(item++, getKeyLabel(k.keyCode, true), k);
				// skip the arrow key
				if (i==10) i++;
			}
			// In the French layout the bottom row has right Shift at index 4, labelled < and > by
			// getKeyLabel; it is the 48th item.
			if (layout == LanguageLayout.french) {
				VirtualKeyboardKey k = rows[6].keys[4];
				modifier.put(item++, getKeyLabel(k.keyCode, true), k);
			}
		}
		else {
			// Portrait takes keys 1 to 8 of the symbol row (not Escape or Delete), all ten digits,
			// all ten Q-row keys, all ten A-row keys including slash, and keys 1 to 9 of the Z row
			// (not Tab): 8+10+10+10+9 = 47.
			modifier.setItemsCount(47);
			for (int i=1; i<9; i++) {
				VirtualKeyboardKey k = rows[1].keys[i];
				modifier.put(item++, getKeyLabel(k.keyCode, true), k);
			}
			for (int i=0; i<10; i++) {
				VirtualKeyboardKey k = rows[2].keys[i];
				modifier.put(item++, getKeyLabel(k.keyCode, true), k);
			}
			for (int i=0; i<10; i++) {
				VirtualKeyboardKey k = rows[3].keys[i];
				modifier.put(item++, getKeyLabel(k.keyCode, true), k);
			}
			for (int i=0; i<10; i++) {
				VirtualKeyboardKey k = rows[4].keys[i];
				modifier.put(item++, getKeyLabel(k.keyCode, true), k);
			}
			for (int i=1; i<10; i++) {
				VirtualKeyboardKey k = rows[5].keys[i];
				modifier.put(item++, getKeyLabel(k.keyCode, true), k);
			}
		}


	}



	
	/**
	 * Top portrait row: Escape, eight punctuation keys and Delete, with Delete drawn as an image.
	 * proportional and keysCount are set before initRow is called, the order every row builder
	 * here follows.
	 */
	private void addPortraitRow1(VirtualKeyboardRow row) {
		
		row.proportional = true;
		row.keysCount = 10;
	    
		initRow(row);
		
		setRowKey(row.keys[0], KeyEvent.KEYCODE_ESCAPE, 	 		 		getKeyLabel(KeyEvent.KEYCODE_ESCAPE, false));
		setRowKey(row.keys[1], KeyEvent.KEYCODE_GRAVE,   		 		 	getKeyLabel(KeyEvent.KEYCODE_GRAVE, false));	
 		setRowKey(row.keys[2], KeyEvent.KEYCODE_MINUS,   		 		 	getKeyLabel(KeyEvent.KEYCODE_MINUS, false));
 		setRowKey(row.keys[3], KeyEvent.KEYCODE_EQUALS,   		 		 	getKeyLabel(KeyEvent.KEYCODE_EQUALS, false));
 		setRowKey(row.keys[4], KeyEvent.KEYCODE_BACKSLASH,   		 		getKeyLabel(KeyEvent.KEYCODE_BACKSLASH, false));
 		setRowKey(row.keys[5], KeyEvent.KEYCODE_LEFT_BRACKET,   		 	getKeyLabel(KeyEvent.KEYCODE_LEFT_BRACKET, false));
 		setRowKey(row.keys[6], KeyEvent.KEYCODE_RIGHT_BRACKET,   			getKeyLabel(KeyEvent.KEYCODE_RIGHT_BRACKET, false));
		setRowKey(row.keys[7], KeyEvent.KEYCODE_SEMICOLON,	 				getKeyLabel(KeyEvent.KEYCODE_SEMICOLON, false));
 		setRowKey(row.keys[8], KeyEvent.KEYCODE_APOSTROPHE,					getKeyLabel(KeyEvent.KEYCODE_APOSTROPHE, false));
 		setRowKey(row.keys[9], KeyEvent.KEYCODE_DEL, 						R.drawable.keyb_delete);
		
		// Only the symbol field is overwritten. keyCode is untouched, so the event sent for the
		// key is the same in every layout.
		if (layout == LanguageLayout.russian) {
			row.keys[1].symbol = "ё";
			row.keys[5].symbol = "х";
			row.keys[6].symbol = "ъ";
			row.keys[7].symbol = "ж";
			row.keys[8].symbol = "э";
		}

	}

	
	/**
	 * Digit row for portrait. In French, getKeyLabel gives the unshifted AZERTY symbols here; for
	 * example the 1 key shows & and its Shift label is 1.
	 */
	private void addPortraitRow2(VirtualKeyboardRow row) {
		
		row.proportional = true;
		row.keysCount = 10;
	    
		initRow(row);

		setRowKey(row.keys[0], KeyEvent.KEYCODE_1,			getKeyLabel(KeyEvent.KEYCODE_1, false));
		setRowKey(row.keys[1], KeyEvent.KEYCODE_2,   		getKeyLabel(KeyEvent.KEYCODE_2, false));
		setRowKey(row.keys[2], KeyEvent.KEYCODE_3,   		getKeyLabel(KeyEvent.KEYCODE_3, false));
		setRowKey(row.keys[3], KeyEvent.KEYCODE_4,   		getKeyLabel(KeyEvent.KEYCODE_4, false));
		setRowKey(row.keys[4], KeyEvent.KEYCODE_5,   		getKeyLabel(KeyEvent.KEYCODE_5, false));
		setRowKey(row.keys[5], KeyEvent.KEYCODE_6,   		getKeyLabel(KeyEvent.KEYCODE_6, false));
		setRowKey(row.keys[6], KeyEvent.KEYCODE_7,   		getKeyLabel(KeyEvent.KEYCODE_7, false));
		setRowKey(row.keys[7], KeyEvent.KEYCODE_8,	 		getKeyLabel(KeyEvent.KEYCODE_8, false));
		setRowKey(row.keys[8], KeyEvent.KEYCODE_9,			getKeyLabel(KeyEvent.KEYCODE_9, false));
		setRowKey(row.keys[9], KeyEvent.KEYCODE_0,		 	getKeyLabel(KeyEvent.KEYCODE_0, false));

	}


	
	/**
	 * Q row. In French, getKeyLabel shows the Q and W keys as a and z, while their key codes stay
	 * KEYCODE_Q and KEYCODE_W.
	 */
	private void addPortraitRow3(VirtualKeyboardRow row) {
		
		row.proportional = true;
		row.keysCount = 10;
	    
		initRow(row);

		setRowKey(row.keys[0], KeyEvent.KEYCODE_Q,   		getKeyLabel(KeyEvent.KEYCODE_Q, false));
		setRowKey(row.keys[1], KeyEvent.KEYCODE_W,			getKeyLabel(KeyEvent.KEYCODE_W, false));
		setRowKey(row.keys[2], KeyEvent.KEYCODE_E,   		getKeyLabel(KeyEvent.KEYCODE_E, false));
		setRowKey(row.keys[3], KeyEvent.KEYCODE_R,			getKeyLabel(KeyEvent.KEYCODE_R, false));
		setRowKey(row.keys[4], KeyEvent.KEYCODE_T,   		getKeyLabel(KeyEvent.KEYCODE_T, false));
		setRowKey(row.keys[5], KeyEvent.KEYCODE_Y,   		getKeyLabel(KeyEvent.KEYCODE_Y, false));
		setRowKey(row.keys[6], KeyEvent.KEYCODE_U,   		getKeyLabel(KeyEvent.KEYCODE_U, false));
		setRowKey(row.keys[7], KeyEvent.KEYCODE_I,	 		getKeyLabel(KeyEvent.KEYCODE_I, false));
		setRowKey(row.keys[8], KeyEvent.KEYCODE_O,			getKeyLabel(KeyEvent.KEYCODE_O, false));
		setRowKey(row.keys[9], KeyEvent.KEYCODE_P,		 	getKeyLabel(KeyEvent.KEYCODE_P, false));
		
		if (layout == LanguageLayout.russian) {
			row.keys[0].symbol = "й";
			row.keys[1].symbol = "ц";
			row.keys[2].symbol = "у";
			row.keys[3].symbol = "к";
			row.keys[4].symbol = "е";
			row.keys[5].symbol = "н";
			row.keys[6].symbol = "г";
			row.keys[7].symbol = "ш";
			row.keys[8].symbol = "щ";
			row.keys[9].symbol = "з";
		}

	}


	
	/**
	 * A row, ending in slash instead of semicolon. In French the A key shows q and slash shows !,
	 * with § as its Shift label. The Russian block leaves the slash key at index 9 unchanged.
	 */
	private void addPortraitRow4(VirtualKeyboardRow row) {
		
		row.proportional = true;
		row.keysCount = 10;
	    
		initRow(row);
		
		setRowKey(row.keys[0], KeyEvent.KEYCODE_A, 		getKeyLabel(KeyEvent.KEYCODE_A, false));
		setRowKey(row.keys[1], KeyEvent.KEYCODE_S, 		getKeyLabel(KeyEvent.KEYCODE_S, false));
		setRowKey(row.keys[2], KeyEvent.KEYCODE_D,   	getKeyLabel(KeyEvent.KEYCODE_D, false));
		setRowKey(row.keys[3], KeyEvent.KEYCODE_F,   	getKeyLabel(KeyEvent.KEYCODE_F, false));
		setRowKey(row.keys[4], KeyEvent.KEYCODE_G,   	getKeyLabel(KeyEvent.KEYCODE_G, false));
		setRowKey(row.keys[5], KeyEvent.KEYCODE_H,   	getKeyLabel(KeyEvent.KEYCODE_H, false));
		setRowKey(row.keys[6], KeyEvent.KEYCODE_J,   	getKeyLabel(KeyEvent.KEYCODE_J, false));
		setRowKey(row.keys[7], KeyEvent.KEYCODE_K,	 	getKeyLabel(KeyEvent.KEYCODE_K, false));
		setRowKey(row.keys[8], KeyEvent.KEYCODE_L,		getKeyLabel(KeyEvent.KEYCODE_L, false));
		setRowKey(row.keys[9], KeyEvent.KEYCODE_SLASH,	getKeyLabel(KeyEvent.KEYCODE_SLASH, false));
		
		if (layout == LanguageLayout.russian) {
			row.keys[0].symbol = "ф";
			row.keys[1].symbol = "ы";
			row.keys[2].symbol = "в";
			row.keys[3].symbol = "а";
			row.keys[4].symbol = "п";
			row.keys[5].symbol = "р";
			row.keys[6].symbol = "о";
			row.keys[7].symbol = "л";
			row.keys[8].symbol = "д";
		}
		
	}


	
	/**
	 * Z row with Tab at its left as an image key, which is why onModifierLoad starts at index 1
	 * here. In French the Z key shows w and the M key shows a comma.
	 */
	private void addPortraitRow5(VirtualKeyboardRow row) {
		
		row.proportional = true;
		row.keysCount = 10;
	    
		initRow(row);

		setRowKey(row.keys[0], KeyEvent.KEYCODE_TAB, 			R.drawable.keyb_tab);
		setRowKey(row.keys[1], KeyEvent.KEYCODE_Z,				getKeyLabel(KeyEvent.KEYCODE_Z, false));
		setRowKey(row.keys[2], KeyEvent.KEYCODE_X,   			getKeyLabel(KeyEvent.KEYCODE_X, false));
		setRowKey(row.keys[3], KeyEvent.KEYCODE_C,				getKeyLabel(KeyEvent.KEYCODE_C, false));
		setRowKey(row.keys[4], KeyEvent.KEYCODE_V,				getKeyLabel(KeyEvent.KEYCODE_V, false));
		setRowKey(row.keys[5], KeyEvent.KEYCODE_B,    			getKeyLabel(KeyEvent.KEYCODE_B, false));
		setRowKey(row.keys[6], KeyEvent.KEYCODE_N,   			getKeyLabel(KeyEvent.KEYCODE_N, false));
		setRowKey(row.keys[7], KeyEvent.KEYCODE_M,	 			getKeyLabel(KeyEvent.KEYCODE_M, false));
		setRowKey(row.keys[8], KeyEvent.KEYCODE_COMMA,			getKeyLabel(KeyEvent.KEYCODE_COMMA, false));
		setRowKey(row.keys[9], KeyEvent.KEYCODE_PERIOD,		 	getKeyLabel(KeyEvent.KEYCODE_PERIOD, false));
		
		if (layout == LanguageLayout.russian) {
			row.keys[1].symbol = "я";
			row.keys[2].symbol = "ч";
			row.keys[3].symbol = "с";
			row.keys[4].symbol = "м";
			row.keys[5].symbol = "и";
			row.keys[6].symbol = "т";
			row.keys[7].symbol = "ь";
			row.keys[8].symbol = "б";
			row.keys[9].symbol = "ю";
		}

	}

	
	
	/**
	 * Non-proportional row, so each key gets an explicit width: 15*3 + 25 + 15 + 15 = 100. Shift,
	 * Ctrl and Alt get the trailing 2, 0 and 1 that onModifierLoad uses as modifier codes.
	 */
	private void addPortraitRow6(VirtualKeyboardRow row) {
		
		row.proportional = false;
		row.keysCount = 6;
	    
		initRow(row);
				 	
		setRowKey(row.keys[0], KeyEvent.KEYCODE_SHIFT_LEFT,R.drawable.keyb_shift, 15, 2);
		
		setRowKey(row.keys[1], KeyEvent.KEYCODE_CTRL_LEFT, 	getKeyLabel(KeyEvent.KEYCODE_CTRL_LEFT, false), 15, 0);
		setRowKey(row.keys[2], KeyEvent.KEYCODE_ALT_LEFT, 	getKeyLabel(KeyEvent.KEYCODE_ALT_LEFT, false), 15, 1);

		setRowKey(row.keys[3], KeyEvent.KEYCODE_SPACE, 		getKeyLabel(KeyEvent.KEYCODE_SPACE, false), 25);

		setRowKey(row.keys[4], KeyEvent.KEYCODE_FORWARD_DEL,getKeyLabel(KeyEvent.KEYCODE_FORWARD_DEL, false), 15);
		setRowKey(row.keys[5], KeyEvent.KEYCODE_ENTER,		R.drawable.keyb_enter, 15);

	}



	/**
	 * Arrow row with the settings key (code -11, handled in onKeyUp) in the middle. Widths are
	 * 22*4 + 12 = 100.
	 */
	private void addPortraitRow7(VirtualKeyboardRow row) {
		
		row.proportional = false;
		row.keysCount = 5;
	    
		initRow(row);
			 

		setRowKey(row.keys[0], KeyEvent.KEYCODE_DPAD_UP,	getKeyLabel(KeyEvent.KEYCODE_DPAD_UP, false), 22);
		setRowKey(row.keys[1], KeyEvent.KEYCODE_DPAD_DOWN,	getKeyLabel(KeyEvent.KEYCODE_DPAD_DOWN, false), 22);

		setRowKey(row.keys[2], -11, 						R.drawable.keyb_settings, 12);
		
		setRowKey(row.keys[3], KeyEvent.KEYCODE_DPAD_LEFT,	getKeyLabel(KeyEvent.KEYCODE_DPAD_LEFT, false), 22);
		setRowKey(row.keys[4], KeyEvent.KEYCODE_DPAD_RIGHT,	getKeyLabel(KeyEvent.KEYCODE_DPAD_RIGHT, false), 22);
		
	}



	/**
	 * Row used in both orientations: the numpad button on the left, the hide button on the right,
	 * and an invisible spacer between them. Each button is one letter key wide: 100/12 ≈ 8.33 in
	 * landscape and 100/10 = 10 in portrait. That leaves 100 - 2*8.33 ≈ 83.33 or 80 for the
	 * spacer.
	 */
	private void addSystemRow(VirtualKeyboardRow row) {
		
		row.proportional = false;
		row.keysCount = 3;
	    
		initRow(row);

		float size = 100f / (Screen.isEmuLandscape()?12f:10f);
		
		VirtualKeyboardKey key = row.keys[0];
  	 	setRowKey(key, KEYBOARD_NUMPAD_SHOW,  R.drawable.keyb_numpad, size);
	 	key.drawBackground = false;
	 	// Only the numpad button clears releaseTempModifier; the other two keys keep the default.
	 	key.releaseTempModifier = false;

	 	// invisible spacer between the system buttons
	 	key = row.keys[1];
	 	// The spacer width is whatever the two buttons leave, so the three widths always sum to
	 	// 100.
	 	setRowKey(key, 0,  "-", 100 - size*2);
	 	key.drawBackground = false;
	 	key.visible = false;
	 	
		key = row.keys[2];
 	 	setRowKey(key, -10,  R.drawable.keyb_hide, size);
 	 	key.drawBackground = false;

	}
	
	


	/**
	 * Function keys F1 to F12, in a proportional row without explicit widths. Their labels come
	 * from the F-key range in getKeyLabel.
	 */
	private void addLandscapeRow1(VirtualKeyboardRow row) {
		
		row.proportional = true;
		row.keysCount = 12;
	    
		initRow(row);
		
		setRowKey(row.keys[0], KeyEvent.KEYCODE_F1, 	 		 		getKeyLabel(KeyEvent.KEYCODE_F1, false));
		setRowKey(row.keys[1], KeyEvent.KEYCODE_F2, 	 		 		getKeyLabel(KeyEvent.KEYCODE_F2, false));
		setRowKey(row.keys[2], KeyEvent.KEYCODE_F3, 	 		 		getKeyLabel(KeyEvent.KEYCODE_F3, false));
		setRowKey(row.keys[3], KeyEvent.KEYCODE_F4, 	 		 		getKeyLabel(KeyEvent.KEYCODE_F4, false));
		setRowKey(row.keys[4], KeyEvent.KEYCODE_F5, 	 		 		getKeyLabel(KeyEvent.KEYCODE_F5, false));
		setRowKey(row.keys[5], KeyEvent.KEYCODE_F6, 	 		 		getKeyLabel(KeyEvent.KEYCODE_F6, false));
		setRowKey(row.keys[6], KeyEvent.KEYCODE_F7, 	 		 		getKeyLabel(KeyEvent.KEYCODE_F7, false));
		setRowKey(row.keys[7], KeyEvent.KEYCODE_F8, 	 		 		getKeyLabel(KeyEvent.KEYCODE_F8, false));
		setRowKey(row.keys[8], KeyEvent.KEYCODE_F9, 	 		 		getKeyLabel(KeyEvent.KEYCODE_F9, false));
		setRowKey(row.keys[9], KeyEvent.KEYCODE_F10, 	 		 		getKeyLabel(KeyEvent.KEYCODE_F10, false));
		setRowKey(row.keys[10], KeyEvent.KEYCODE_F11, 	 		 		getKeyLabel(KeyEvent.KEYCODE_F11, false));
		setRowKey(row.keys[11], KeyEvent.KEYCODE_F12, 	 		 		getKeyLabel(KeyEvent.KEYCODE_F12, false));
		
	}	


	
	/**
	 * Thirteen keys of width 7 plus Delete at 9: 13*7 + 9 = 100. onModifierLoad takes indices 0 to
	 * 12 from this row, so Delete must stay at index 13.
	 */
	private void addLandscapeRow2(VirtualKeyboardRow row) {
		
		row.proportional = false;
		row.keysCount = 14;
	    
		initRow(row);
		
		setRowKey(row.keys[0], KeyEvent.KEYCODE_GRAVE,   		getKeyLabel(KeyEvent.KEYCODE_GRAVE, false), 7);	
		setRowKey(row.keys[1], KeyEvent.KEYCODE_1,			 	getKeyLabel(KeyEvent.KEYCODE_1, false), 7);
		setRowKey(row.keys[2], KeyEvent.KEYCODE_2,   		 	getKeyLabel(KeyEvent.KEYCODE_2, false), 7);
		setRowKey(row.keys[3], KeyEvent.KEYCODE_3,   		 	getKeyLabel(KeyEvent.KEYCODE_3, false), 7);
		setRowKey(row.keys[4], KeyEvent.KEYCODE_4,   		 	getKeyLabel(KeyEvent.KEYCODE_4, false), 7);
		setRowKey(row.keys[5], KeyEvent.KEYCODE_5,   		 	getKeyLabel(KeyEvent.KEYCODE_5, false), 7);
		setRowKey(row.keys[6], KeyEvent.KEYCODE_6,   		 	getKeyLabel(KeyEvent.KEYCODE_6, false), 7);
		setRowKey(row.keys[7], KeyEvent.KEYCODE_7,	 		 	getKeyLabel(KeyEvent.KEYCODE_7, false), 7);
		setRowKey(row.keys[8], KeyEvent.KEYCODE_8,		 		getKeyLabel(KeyEvent.KEYCODE_8, false), 7);
		setRowKey(row.keys[9], KeyEvent.KEYCODE_9,		 		getKeyLabel(KeyEvent.KEYCODE_9, false), 7);
		setRowKey(row.keys[10], KeyEvent.KEYCODE_0,		 		getKeyLabel(KeyEvent.KEYCODE_0, false), 7);
		setRowKey(row.keys[11], KeyEvent.KEYCODE_MINUS,		 	getKeyLabel(KeyEvent.KEYCODE_MINUS, false), 7);
		setRowKey(row.keys[12], KeyEvent.KEYCODE_EQUALS,		getKeyLabel(KeyEvent.KEYCODE_EQUALS, false), 7);
		setRowKey(row.keys[13], KeyEvent.KEYCODE_DEL,		 	R.drawable.keyb_delete, 9);
		
		if (layout == LanguageLayout.russian) {
			row.keys[0].symbol = "ё";
		}
		
	}


	
	/**
	 * Tab at width 10 plus twelve keys of 7.5: 10 + 12*7.5 = 100. Tab at index 0 is left out of
	 * the Shift table.
	 */
	private void addLandscapeRow3(VirtualKeyboardRow row) {
		
		row.proportional = false;
		row.keysCount = 13;
	    
		initRow(row);

		setRowKey(row.keys[0], KeyEvent.KEYCODE_TAB,   		 	R.drawable.keyb_tab, 			10);
		setRowKey(row.keys[1], KeyEvent.KEYCODE_Q,				getKeyLabel(KeyEvent.KEYCODE_Q, false), 7.5f);
		setRowKey(row.keys[2], KeyEvent.KEYCODE_W,   			getKeyLabel(KeyEvent.KEYCODE_W, false), 7.5f);
		setRowKey(row.keys[3], KeyEvent.KEYCODE_E,				getKeyLabel(KeyEvent.KEYCODE_E, false), 7.5f);
		setRowKey(row.keys[4], KeyEvent.KEYCODE_R,				getKeyLabel(KeyEvent.KEYCODE_R, false), 7.5f);
		setRowKey(row.keys[5], KeyEvent.KEYCODE_T,    			getKeyLabel(KeyEvent.KEYCODE_T, false), 7.5f);
		setRowKey(row.keys[6], KeyEvent.KEYCODE_Y,   			getKeyLabel(KeyEvent.KEYCODE_Y, false), 7.5f);
		setRowKey(row.keys[7], KeyEvent.KEYCODE_U,	 			getKeyLabel(KeyEvent.KEYCODE_U, false), 7.5f);
		setRowKey(row.keys[8], KeyEvent.KEYCODE_I,				getKeyLabel(KeyEvent.KEYCODE_I, false), 7.5f);
		setRowKey(row.keys[9], KeyEvent.KEYCODE_O,				getKeyLabel(KeyEvent.KEYCODE_O, false), 7.5f);
		setRowKey(row.keys[10], KeyEvent.KEYCODE_P,				getKeyLabel(KeyEvent.KEYCODE_P, false), 7.5f);
		setRowKey(row.keys[11], KeyEvent.KEYCODE_LEFT_BRACKET,	getKeyLabel(KeyEvent.KEYCODE_LEFT_BRACKET, false), 7.5f);
		setRowKey(row.keys[12], KeyEvent.KEYCODE_RIGHT_BRACKET,	getKeyLabel(KeyEvent.KEYCODE_RIGHT_BRACKET, false), 7.5f);
		
		
		if (layout == LanguageLayout.russian) {
			row.keys[1].symbol = "й";
			row.keys[2].symbol = "ц";
			row.keys[3].symbol = "у";
			row.keys[4].symbol = "к";
			row.keys[5].symbol = "е";
			row.keys[6].symbol = "н";
			row.keys[7].symbol = "г";
			row.keys[8].symbol = "ш";
			row.keys[9].symbol = "щ";
			row.keys[10].symbol = "з";
			row.keys[11].symbol = "х";
			row.keys[12].symbol = "ъ";
		}

		
	}



	
	/**
	 * Ctrl (12), eleven keys of 6.9 and Enter (12): 12 + 75.9 + 12 = 99.9. Ctrl here carries
	 * modifier code 0; Alt is on the bottom row.
	 */
	private void addLandscapeRow4(VirtualKeyboardRow row) {
		
		row.proportional = false;
		row.keysCount = 13;
	    
		initRow(row);
	

		setRowKey(row.keys[0], KeyEvent.KEYCODE_CTRL_LEFT, 	getKeyLabel(KeyEvent.KEYCODE_CTRL_LEFT, false), 12, 0);

		setRowKey(row.keys[1], KeyEvent.KEYCODE_A, 		getKeyLabel(KeyEvent.KEYCODE_A, false), 6.9f);
		setRowKey(row.keys[2], KeyEvent.KEYCODE_S,   	getKeyLabel(KeyEvent.KEYCODE_S, false), 6.9f);
		setRowKey(row.keys[3], KeyEvent.KEYCODE_D,   	getKeyLabel(KeyEvent.KEYCODE_D, false), 6.9f);
		setRowKey(row.keys[4], KeyEvent.KEYCODE_F,   	getKeyLabel(KeyEvent.KEYCODE_F, false), 6.9f);
		setRowKey(row.keys[5], KeyEvent.KEYCODE_G,   	getKeyLabel(KeyEvent.KEYCODE_G, false), 6.9f);
		setRowKey(row.keys[6], KeyEvent.KEYCODE_H,   	getKeyLabel(KeyEvent.KEYCODE_H, false), 6.9f);
		setRowKey(row.keys[7], KeyEvent.KEYCODE_J,	 	getKeyLabel(KeyEvent.KEYCODE_J, false), 6.9f);
		setRowKey(row.keys[8], KeyEvent.KEYCODE_K,		getKeyLabel(KeyEvent.KEYCODE_K, false), 6.9f);
		setRowKey(row.keys[9], KeyEvent.KEYCODE_L,		getKeyLabel(KeyEvent.KEYCODE_L, false), 6.9f);
		setRowKey(row.keys[10], KeyEvent.KEYCODE_SEMICOLON,		getKeyLabel(KeyEvent.KEYCODE_SEMICOLON, false), 6.9f);
		setRowKey(row.keys[11], KeyEvent.KEYCODE_APOSTROPHE,	getKeyLabel(KeyEvent.KEYCODE_APOSTROPHE, false), 6.9f);

		setRowKey(row.keys[12], KeyEvent.KEYCODE_ENTER,	R.drawable.keyb_enter, 12);
		
		
		if (layout == LanguageLayout.russian) {
			row.keys[1].symbol = "ф";
			row.keys[2].symbol = "ы";
			row.keys[3].symbol = "в";
			row.keys[4].symbol = "а";
			row.keys[5].symbol = "п";
			row.keys[6].symbol = "р";
			row.keys[7].symbol = "о";
			row.keys[8].symbol = "л";
			row.keys[9].symbol = "д";
			row.keys[10].symbol = "ж";
			row.keys[11].symbol = "э";
		}
	

	}


	
	/**
	 * Shift (15) plus twelve keys of 7.08: 15 + 84.96 = 99.96. The up arrow sits at index 11,
	 * between slash and backslash, and onModifierLoad steps over that index.
	 */
	private void addLandscapeRow5(VirtualKeyboardRow row) {
		
		row.proportional = false;
		row.keysCount = 13;
	    
		initRow(row);
		
		setRowKey(row.keys[0], KeyEvent.KEYCODE_SHIFT_LEFT,   		 	R.drawable.keyb_shift, 15, 2);
		setRowKey(row.keys[1], KeyEvent.KEYCODE_Z,   				 	getKeyLabel(KeyEvent.KEYCODE_Z, false), 7.08f);
		setRowKey(row.keys[2], KeyEvent.KEYCODE_X,   			 		getKeyLabel(KeyEvent.KEYCODE_X, false), 7.08f);
		setRowKey(row.keys[3], KeyEvent.KEYCODE_C,   				 	getKeyLabel(KeyEvent.KEYCODE_C, false), 7.08f);
		setRowKey(row.keys[4], KeyEvent.KEYCODE_V,   					getKeyLabel(KeyEvent.KEYCODE_V, false), 7.08f);
		setRowKey(row.keys[5], KeyEvent.KEYCODE_B,    	 				getKeyLabel(KeyEvent.KEYCODE_B, false), 7.08f);
		setRowKey(row.keys[6], KeyEvent.KEYCODE_N,   					getKeyLabel(KeyEvent.KEYCODE_N, false), 7.08f);
		setRowKey(row.keys[7], KeyEvent.KEYCODE_M,	 		 			getKeyLabel(KeyEvent.KEYCODE_M, false), 7.08f);
		setRowKey(row.keys[8], KeyEvent.KEYCODE_COMMA,	 				getKeyLabel(KeyEvent.KEYCODE_COMMA, false), 7.08f);
		setRowKey(row.keys[9], KeyEvent.KEYCODE_PERIOD,					getKeyLabel(KeyEvent.KEYCODE_PERIOD, false), 7.08f);
		setRowKey(row.keys[10], KeyEvent.KEYCODE_SLASH,			 	 	getKeyLabel(KeyEvent.KEYCODE_SLASH, false), 7.08f);
		setRowKey(row.keys[11], KeyEvent.KEYCODE_DPAD_UP,			 	getKeyLabel(KeyEvent.KEYCODE_DPAD_UP, false), 7.08f);					
		setRowKey(row.keys[12], KeyEvent.KEYCODE_BACKSLASH,			 	getKeyLabel(KeyEvent.KEYCODE_BACKSLASH, false), 7.08f);					
		
		
		if (layout == LanguageLayout.russian) {
			row.keys[1].symbol = "я";
			row.keys[2].symbol = "ч";
			row.keys[3].symbol = "с";
			row.keys[4].symbol = "м";
			row.keys[5].symbol = "и";
			row.keys[6].symbol = "т";
			row.keys[7].symbol = "ь";
			row.keys[8].symbol = "б";
			row.keys[9].symbol = "ю";

		}


	}


	
	/**
	 * Bottom row. French gets ten keys instead of nine by adding right Shift, and Space shrinks by
	 * the same 7.9 (29.2 + 7.9 = 37.1). In both cases the widths add up to 99.94.
	 */
	private void addLandscapeRow6(VirtualKeyboardRow row) {		

		row.proportional = false;
		row.keysCount = layout == LanguageLayout.french?10:9;
	    
		initRow(row);

		setRowKey(row.keys[0], KeyEvent.KEYCODE_ESCAPE, 	getKeyLabel(KeyEvent.KEYCODE_ESCAPE, false), 10);
		setRowKey(row.keys[1], KeyEvent.KEYCODE_ALT_LEFT, 	getKeyLabel(KeyEvent.KEYCODE_ALT_LEFT, false), 7.9f, 1);
		// Windows key
		setRowKey(row.keys[2], 188, 						R.drawable.keyb_win, 7.9f);
		// onModifierLoad reads keys[4] for the French extra item, so right Shift must stay at
		// index 4 in this branch.
		if (layout == LanguageLayout.french) {
			setRowKey(row.keys[3], KeyEvent.KEYCODE_SPACE, 		getKeyLabel(KeyEvent.KEYCODE_SPACE, false), 29.2f);
			setRowKey(row.keys[4], KeyEvent.KEYCODE_SHIFT_RIGHT,getKeyLabel(KeyEvent.KEYCODE_SHIFT_RIGHT, false), 7.9f);
			setRowKey(row.keys[5], -11,							R.drawable.keyb_settings, 7.9f);
			setRowKey(row.keys[6], KeyEvent.KEYCODE_FORWARD_DEL,getKeyLabel(KeyEvent.KEYCODE_FORWARD_DEL, false), 7.9f);
			setRowKey(row.keys[7], KeyEvent.KEYCODE_DPAD_LEFT, 	getKeyLabel(KeyEvent.KEYCODE_DPAD_LEFT, false), 7.08f);
			setRowKey(row.keys[8], KeyEvent.KEYCODE_DPAD_DOWN,	getKeyLabel(KeyEvent.KEYCODE_DPAD_DOWN, false), 7.08f);
			setRowKey(row.keys[9], KeyEvent.KEYCODE_DPAD_RIGHT,	getKeyLabel(KeyEvent.KEYCODE_DPAD_RIGHT, false), 7.08f); 
		}
		else {
			setRowKey(row.keys[3], KeyEvent.KEYCODE_SPACE, 			getKeyLabel(KeyEvent.KEYCODE_SPACE, false), 37.1f);
			setRowKey(row.keys[4], -11,								R.drawable.keyb_settings, 7.9f);
			setRowKey(row.keys[5], KeyEvent.KEYCODE_FORWARD_DEL,	getKeyLabel(KeyEvent.KEYCODE_FORWARD_DEL, false), 7.9f);
			setRowKey(row.keys[6], KeyEvent.KEYCODE_DPAD_LEFT, 		getKeyLabel(KeyEvent.KEYCODE_DPAD_LEFT, false), 7.08f);
			setRowKey(row.keys[7], KeyEvent.KEYCODE_DPAD_DOWN,		getKeyLabel(KeyEvent.KEYCODE_DPAD_DOWN, false), 7.08f);
			setRowKey(row.keys[8], KeyEvent.KEYCODE_DPAD_RIGHT,		getKeyLabel(KeyEvent.KEYCODE_DPAD_RIGHT, false), 7.08f);
		}
		
	}



	/**
	 * Opens the options dialog seeded with the current opacity, background colour and background
	 * style. On confirm, the new values are written to CrossSettings and saved, then the system
	 * keyboard is invalidated and the video redrawn so the change shows.
	 */
	private void showSettings() {
	
		SystemKeyboardOptions options = new SystemKeyboardOptions(CrossSettings.dbxKeyboardOpacity, CrossSettings.dbxKeyboardBackgroundColor, CrossSettings.dbxKeyboardBackgroundStyle);
		options.setOnKeyboardOptionsEvent(new SystemKeyboardOptions.OnKeyboardOptionsEvent() {

			@Override
			public void onConfirm(int keyboardOpacity, int keyboardBackgroundColor, fentenix.keyboard.VirtualKeyboard.BackgroundType keyboardBackgroundStyle) {

				// The early return skips the save and the redraw when all three values come back
				// unchanged.
				if (keyboardOpacity == CrossSettings.dbxKeyboardOpacity 
						&& keyboardBackgroundColor == CrossSettings.dbxKeyboardBackgroundColor
						&& keyboardBackgroundStyle == CrossSettings.dbxKeyboardBackgroundStyle) {
					return;
				}
				
				// The fields are assigned before save() and the invalidate that follows, so both
				// see the new values.
				CrossSettings.dbxKeyboardOpacity = keyboardOpacity;
				CrossSettings.dbxKeyboardBackgroundColor = keyboardBackgroundColor;
				CrossSettings.dbxKeyboardBackgroundStyle = keyboardBackgroundStyle;
				CrossSettings.save();
				
				((SystemKeyboard)EmuManager.systemKeyboard).invalidate();
				
				EmuVideo.redraw();
				
			}

			
		});			
		
		options.show();
		
	}



	/**
	 * Passes false to SystemKeyboard.setCurrentKeyboard. The cast requires
	 * EmuManager.systemKeyboard to be a SystemKeyboard, otherwise Java throws ClassCastException.
	 */
	private void switchToNumpadKeyboard() {
		
		((SystemKeyboard)EmuManager.systemKeyboard).setCurrentKeyboard(false);
		
	}


	/**
	 * Returns the text drawn for a key code in the current layout. isUpperCase selects the Shift
	 * label and is true only from onModifierLoad; the row builders pass false. Codes not listed,
	 * such as Tab, Enter, left Shift or Delete, fall through to "??", and the builders give those
	 * keys images instead.
	 */
	private String getKeyLabel(int keyCode, boolean isUpperCase) {
		
		// Relies on F1 to F12 being consecutive Android key codes. F5 gives 135 - 131 + 1 = 5, so
		// the label is "F5". Function keys have no Shift variant.
		if (keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F12)
			return "F" + (keyCode - KeyEvent.KEYCODE_F1 + 1);
		
		switch (keyCode) {
		// In French the number row shows its symbol unshifted and the digit only with Shift, the
		// reverse of the English case.
		case KeyEvent.KEYCODE_0:
			if (layout == LanguageLayout.french)
				return isUpperCase? "0" : "à";
			else
				return isUpperCase? ")" : "0";

		case KeyEvent.KEYCODE_1:
			if (layout == LanguageLayout.french)
				return isUpperCase? "1" : "&";
			else
				return isUpperCase? "!" : "1";

		case KeyEvent.KEYCODE_2:
			if (layout == LanguageLayout.french)
				return isUpperCase? "2" : "é";
			else
				return isUpperCase? "@" : "2";

		case KeyEvent.KEYCODE_3:
			if (layout == LanguageLayout.french)
				return isUpperCase? "3" : "''";
			else
				return isUpperCase? "#" : "3";

		case KeyEvent.KEYCODE_4:
			if (layout == LanguageLayout.french)
				return isUpperCase? "4" : "'";
			else
				return isUpperCase? "$" : "4";

		case KeyEvent.KEYCODE_5:
			if (layout == LanguageLayout.french)
				return isUpperCase? "5" : "(";
			else
				return isUpperCase? "%" : "5";

		case KeyEvent.KEYCODE_6:
			if (layout == LanguageLayout.french)
				return isUpperCase? "6" : "-";
			else
				return isUpperCase? "^" : "6";

		case KeyEvent.KEYCODE_7:
			if (layout == LanguageLayout.french)
				return isUpperCase? "7" : "è";
			else
				return isUpperCase? "&" : "7";

		case KeyEvent.KEYCODE_8:
			if (layout == LanguageLayout.french)
				return isUpperCase? "8" : "_";
			else
				return isUpperCase? "*" : "8";

		case KeyEvent.KEYCODE_9:
			if (layout == LanguageLayout.french)
				return isUpperCase? "9" : "ç";
			else
				return isUpperCase? "(" : "9";

		// French shows A as q and Q as a, and below swaps W and Z the same way. Only the label
		// moves; the key code stays the same.
		case KeyEvent.KEYCODE_A:
			if (layout == LanguageLayout.french)
				return isUpperCase? "Q" : "q";
			else
				return isUpperCase? "A" : "a";

		case KeyEvent.KEYCODE_B:
			return isUpperCase? "B" : "b";

		case KeyEvent.KEYCODE_C:
			return isUpperCase? "C" : "c";

		case KeyEvent.KEYCODE_D:
			return isUpperCase? "D" : "d";

		case KeyEvent.KEYCODE_CTRL_LEFT:
			return "Ctrl";

		case KeyEvent.KEYCODE_E:
			return isUpperCase? "E" : "e";
			
		case KeyEvent.KEYCODE_F:
			return isUpperCase? "F" : "f";
			
		case KeyEvent.KEYCODE_G:
			return isUpperCase? "G" : "g";
			
		case KeyEvent.KEYCODE_H:
			return isUpperCase? "H" : "h";
			
		case KeyEvent.KEYCODE_I:
			return isUpperCase? "I" : "i";
			
		case KeyEvent.KEYCODE_J:
			return isUpperCase? "J" : "j";
			
		case KeyEvent.KEYCODE_K:
			return isUpperCase? "K" : "k";
			
		case KeyEvent.KEYCODE_L:
			return isUpperCase? "L" : "l";
			
		// In French the M key shows a comma and the semicolon key shows m, matching the AZERTY key
		// positions.
		case KeyEvent.KEYCODE_M:
			if (layout == LanguageLayout.french)
				return isUpperCase? "?" : ",";
			else
				return isUpperCase? "M" : "m";
						 
		case KeyEvent.KEYCODE_N:
			return isUpperCase? "N" : "n";
			
		case KeyEvent.KEYCODE_O:
			return isUpperCase? "O" : "o";
			
		case KeyEvent.KEYCODE_P:
			return isUpperCase? "P" : "p";
			
		case KeyEvent.KEYCODE_Q:
			if (layout == LanguageLayout.french)
				return isUpperCase? "A" : "a";
			else
				return isUpperCase? "Q" : "q";
			
		case KeyEvent.KEYCODE_R:
			return isUpperCase? "R" : "r";
			
		case KeyEvent.KEYCODE_T:
			return isUpperCase? "T" : "t";
			
		case KeyEvent.KEYCODE_U:
			return isUpperCase? "U" : "u";
			
		case KeyEvent.KEYCODE_V:
			return isUpperCase? "V" : "v";
			
		case KeyEvent.KEYCODE_W:
			if (layout == LanguageLayout.french)
				return isUpperCase? "Z" : "z";
			else
				return isUpperCase? "W" : "w";
			
		case KeyEvent.KEYCODE_S:
			return isUpperCase? "S" : "s";
			
		case KeyEvent.KEYCODE_X:
			return isUpperCase? "X" : "x";
			
		case KeyEvent.KEYCODE_Y:
			return isUpperCase? "Y" : "y";
			
		case KeyEvent.KEYCODE_Z:
			if (layout == LanguageLayout.french)
				return isUpperCase? "W" : "w";
			else
				return isUpperCase? "Z" : "z";

		case KeyEvent.KEYCODE_ALT_LEFT:
			return "Alt";
			
		case KeyEvent.KEYCODE_ESCAPE:
			return "Esc";
			
		case KeyEvent.KEYCODE_FORWARD_DEL:
			return "Del";

		case KeyEvent.KEYCODE_SPACE:
			return "Space";
			
		// Right Shift appears only on the French landscape bottom row, so the non-French labels
		// here are never requested by this class.
		case KeyEvent.KEYCODE_SHIFT_RIGHT:
			if (layout == LanguageLayout.french)
				return isUpperCase? ">" : "<";
			else
				return isUpperCase? "|" : "\\";
		
		case KeyEvent.KEYCODE_COMMA:
			if (layout == LanguageLayout.french)
				return isUpperCase? "." : ";";
			else
				return isUpperCase? "<" : ",";

		case KeyEvent.KEYCODE_PERIOD:
			if (layout == LanguageLayout.french)
				return isUpperCase? "/" : ":";
			else
				return isUpperCase? ">" : ".";

		case KeyEvent.KEYCODE_SEMICOLON:
			if (layout == LanguageLayout.french)
				return isUpperCase? "M" : "m";
			else
				return isUpperCase? ":" : ";";

		case KeyEvent.KEYCODE_APOSTROPHE:
			if (layout == LanguageLayout.french)
				return isUpperCase? "%" : "ù";
			else
				return isUpperCase? "''" : "'";

		case KeyEvent.KEYCODE_MINUS:
			if (layout == LanguageLayout.french)
				return isUpperCase? "°" : ")";
			else
				return isUpperCase? "_" : "-";

			
		case KeyEvent.KEYCODE_GRAVE:
			if (layout == LanguageLayout.french)
				return isUpperCase? "~" : "²";
			else
				return isUpperCase? "~" : "`";

			
		case KeyEvent.KEYCODE_EQUALS:
			return isUpperCase? "+" : "=";
		
		// In French the same label, ^, is returned with or without Shift.
		case KeyEvent.KEYCODE_LEFT_BRACKET:
			if (layout == LanguageLayout.french)
				return "^";
			else
				return isUpperCase? "{" : "[";
			
		case KeyEvent.KEYCODE_RIGHT_BRACKET: 
			if (layout == LanguageLayout.french)
				return isUpperCase? "£" : "$";
			else
				return isUpperCase? "}" : "]";
			
		case KeyEvent.KEYCODE_BACKSLASH:
			if (layout == LanguageLayout.french) 
				return isUpperCase? "µ" : "*";
			else
				return isUpperCase? "|" : "\\";
			
		case KeyEvent.KEYCODE_SLASH:
			if (layout == LanguageLayout.french) 
				return isUpperCase? "§" : "!";
			else
				return isUpperCase? "?" : "/";
			
		// Arrow keys use Unicode arrow characters and have no Shift variant.
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return "\u2193";
			
		case KeyEvent.KEYCODE_DPAD_UP:
			return "\u2191";
			
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return "\u2190";
			
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return "\u2192";

		}
		
		
		// Fallback for any code the switch does not list.
		return "??";
		
	}
	


	/**
	 * Picks the layout again with the same rule as onRowsLoad, so a change of UI language or
	 * native keyboard layout since the last load is noticed. invalidate() is called only when the
	 * layout differs, and before super.show(), so any rebuild request is made before the keyboard
	 * appears.
	 */
	@Override
	public void show() {
		
		LanguageLayout previousLayout = layout;
		
		if (Localization.getCurrentLanguage().id.equals("ru"))
			layout = LanguageLayout.russian;
		else if (Keyboard.nativeKeyboardLayout.equals("fr"))
			layout = LanguageLayout.french;
		else
			layout = LanguageLayout.english;
		
		if (previousLayout != layout)
			invalidate();
		
		super.show();
	}


	/**
	 * The three layouts that getKeyLabel and the row builders tell apart; english is used when
	 * neither the Russian nor the French check matches.
	 */
	enum LanguageLayout {
		english, french, russian
	}
	

}
