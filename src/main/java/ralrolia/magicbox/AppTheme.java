/*
 * Switches the app between two visual themes by mapping a fixed set of string keys to Android
 * drawable resource ids in the Theme registry and by rewriting a list of localized strings. load
 * is the entry point: it records the chosen ThemeType in the static type field, fills the registry
 * from one of two icon tables, reloads the language, applies per-theme text overrides, and finally
 * assigns Theme.custom from a file named "Theme". The text step reads the static field, not a
 * parameter, so type must hold the new value before updateThemeTexts runs, and load assigns it
 * first. All members are static, so the whole app shares one active theme.
 */
package ralrolia.magicbox;

import fentenix.core.Theme;
import fentenix.locales.Localization;

public class AppTheme {

	/**
	 * Active theme, magic until load is called; setThemeString reads it on every call, so
	 * assigning it directly without calling load leaves the icon table and texts of the earlier
	 * load in place.
	 */
	public static ThemeType type = ThemeType.magic;

	/**
	 * The field is assigned before the switch and before updateThemeTexts because the text
	 * overrides pick their source key from this field rather than from the parameter.
	 */
	public static void load(ThemeType type){
		AppTheme.type = type;
		// Only magic gets the magic icon table; every other ThemeType constant falls to the
		// default branch and gets the conservative table.
		switch(AppTheme.type){
		case magic:
			loadMagicTheme();
			break;
		default:
			loadConservativeTheme();
			break;
		}
		// The language reload comes before the overrides, so the themed strings are written onto
		// the freshly loaded values instead of being written first and then reloaded over.
		Localization.reloadLanguage();
		updateThemeTexts();
		// Runs after the built-in icon table is filled, and its result replaces whatever
		// Theme.custom held before, on every call to load.
		Theme.custom = Theme.loadThemeFromFile("Theme");
	}

	/**
	 * Copies the current localized value of sourceKey into key whatever the theme; unlike the
	 * single-argument overload it never consults type.
	 */
	private static void setThemeString(String key, String sourceKey){
		Localization.setString(key,Localization.getString(sourceKey));
	}

	// The magic theme takes its text from the "_magic" variant of the key
	private static void setThemeString(String key){
		// For key "fonts_caption" under magic this reads "fonts_caption_magic" and stores that
		// text under "fonts_caption"; under any other theme the key is read and written back
		// unchanged, so the conservative theme keeps whatever the reload produced.
		Localization.setString(key,Localization.getString(key + (type==ThemeType.magic?"_magic":"")));
	}

	/**
	 * Each key here goes through the single-argument setThemeString, so under magic its text comes
	 * from its "_magic" counterpart; a new themed string needs both the plain key listed here and
	 * that counterpart in the language data, while keys not listed keep their reloaded text under
	 * both themes.
	 */
	private static void setDefaultTextCodes(){
		setThemeString("widget_name_key");
		setThemeString("widget_name_mouse");
		setThemeString("widget_name_joystick");
		setThemeString("widget_name_combo");
		setThemeString("genset_menu_mapper");
		setThemeString("genset_menu_fonts");
		setThemeString("genset_menu_cycles");
		setThemeString("genset_menu_speckeys");
		setThemeString("genset_menu_savestate");
		setThemeString("genset_menu_loadstate");
		setThemeString("widget_edit_combo_menu_mbtoggle");
		setThemeString("widget_edit_combo_mbt_icaption");
		setThemeString("widget_edit_combo_menu_special");
		setThemeString("widget_edit_combo_bm_icaption");
		setThemeString("widget_edit_combo_menu_gp");
		setThemeString("widget_edit_combo_menu_delay");
		setThemeString("widget_edit_combo_rest_icaption");
		setThemeString("fonts_caption");
		setThemeString("fonts_new_font");
	}
	/**
	 * Reapplies the text overrides alone, using whatever type currently holds; calling it twice
	 * under magic gives the same result, because each key is read from its "_magic" source rather
	 * than from its own already rewritten value.
	 */
	public static void updateThemeTexts(){
		setDefaultTextCodes();
	}

	/**
	 * Icon table for the magic theme; it registers the same keys in the same order as
	 * loadConservativeTheme, so a key added to one table needs a matching entry in the other to
	 * have an icon under both themes.
	 */
	private static void loadMagicTheme(){
		// Starts from Theme.clear() before adding, so each load rebuilds the table rather than
		// adding onto the entries of the previous theme.
		Theme.clear();

		// Several keys share one drawable here, for example edit and profile_edit both use
		// icon_edit, and profile_export and profile_import both use img_crate, so changing an
		// image for one action means editing each key that uses it.
		Theme.add("mouse_disabled",R.drawable.img_nomouse);
		Theme.add("mouse_absolute",R.drawable.icon_absolutemouse);
		Theme.add("mouse_relative",R.drawable.icon_relativemouse);
		Theme.add("settings",R.drawable.icon_settings);
		Theme.add("settings2",R.drawable.icon_settings_margined);
		Theme.add("sdcard",R.drawable.icon_sdcard);
		Theme.add("sdcard_disabled",R.drawable.icon_sdcard_red);
		Theme.add("sdcard_private",R.drawable.icon_sdcard_blue);
		Theme.add("sdcard_user",R.drawable.icon_sdcard_green);
		Theme.add("disabled",R.drawable.icon_disabled);
		Theme.add("enabled",R.drawable.img_confirm);
		Theme.add("arrow_up",R.drawable.img_arrow_up);
		Theme.add("arrow_down",R.drawable.img_arrow_down);
		Theme.add("arrow_left",R.drawable.img_arrow_left);
		Theme.add("arrow_right",R.drawable.img_arrow_right);
		Theme.add("cut",R.drawable.icon_cut);
		Theme.add("order",R.drawable.icon_sort);
		Theme.add("cancel",R.drawable.icon_cancel);
		Theme.add("edit",R.drawable.icon_edit);
		Theme.add("multi_edit",R.drawable.icon_multi_edit);
		Theme.add("empty",R.drawable.img_empty);
		Theme.add("cross",R.drawable.img_cross_02);
		Theme.add("zoom",R.drawable.img_telescope);
		Theme.add("key",R.drawable.icon_key);
		Theme.add("profiles_backup",R.drawable.icon_crate);
		Theme.add("global_settings",R.drawable.icon_global);
		Theme.add("profile_edit",R.drawable.icon_edit);
		Theme.add("profile_shortcut",R.drawable.img_boots_of_speed);
		Theme.add("profile_export",R.drawable.img_crate);
		Theme.add("profile_duplicate",R.drawable.icon_water_elemental);
		Theme.add("profile_delete",R.drawable.icon_disabled);
		Theme.add("profile_import",R.drawable.img_crate);
		Theme.add("profile_newgame",R.drawable.icon_cmd);
		Theme.add("profile_newfolder",R.drawable.icon_folder);
		Theme.add("mainmenu",R.drawable.icon_menu);
		Theme.add("mainmenu_config",R.drawable.icon_settings);
		Theme.add("mainmenu_add",R.drawable.icon_add);
		Theme.add("mainmenu_edit",R.drawable.icon_edit2);
		Theme.add("mainmenu_back",R.drawable.icon_back);
		Theme.add("mainmenu_cut",R.drawable.icon_cut);
		Theme.add("mainmenu_multiselect",R.drawable.icon_multiselect);
		Theme.add("welcome_setup",R.drawable.icon_settings_margined);
		Theme.add("dmode_start",R.drawable.icon_pause);
		Theme.add("dmode_end",R.drawable.icon_play);
		Theme.add("widget_import",R.drawable.icon_import);
		Theme.add("special_keys",R.drawable.icon_specialkeys);
		Theme.add("screen_adjust",R.drawable.icon_resize_size);
		Theme.add("graphic_filters",R.drawable.icon_smooth);
		Theme.add("cycles",R.drawable.img_potionofpower);
		Theme.add("frameskip",R.drawable.icon_frameskip);
		Theme.add("state_save",R.drawable.icon_timeportal);
		Theme.add("state_load",R.drawable.icon_timetravel);
		Theme.add("gestures",R.drawable.img_scratch);
		Theme.add("mouse",R.drawable.icon_mouse);
		Theme.add("screenshot",R.drawable.img_lightning);
		Theme.add("gallery",R.drawable.icon_gallery);
		Theme.add("adv_settings",R.drawable.img_flamesword);
		Theme.add("input_method",R.drawable.img_towngate);
		Theme.add("swap_image",R.drawable.icon_swapimage);
		Theme.add("mapper",R.drawable.icon_voodoo);
		Theme.add("pixel_trap",R.drawable.icon_pixel_trap);
		Theme.add("assign_players",R.drawable.icon_assignplayers);
		Theme.add("hide_widgets",R.drawable.img_shadow);
		Theme.add("widget_fonts",R.drawable.img_rune);
		// help points at icon_imgnone, the same drawable the conservative table uses for settings
		// and multi_edit.
		Theme.add("help",R.drawable.icon_imgnone);
		Theme.add("paste",R.drawable.icon_pin);
		Theme.add("navbar",R.drawable.icon_navbar);
		Theme.add("file",R.drawable.icon_spellbookpage);
		Theme.add("folder",R.drawable.icon_elemspellbook);
		Theme.add("widget_key",R.drawable.img_key);
		Theme.add("widget_mouse",R.drawable.img_claws);
		Theme.add("widget_mouse_nav",R.drawable.img_navigation);
		Theme.add("widget_dpad",R.drawable.img_masterofpuppets);
		Theme.add("widget_folder",R.drawable.img_bag);
		Theme.add("widget_journal",R.drawable.img_journal);
		Theme.add("widget_walkthrough",R.drawable.img_map);
		Theme.add("widget_combo",R.drawable.img_magicanvil);
		Theme.add("widget_pointclick",R.drawable.img_dummytarget);
		Theme.add("widget_zoom",R.drawable.img_telescope);
		Theme.add("widget_special",R.drawable.img_magic);
		Theme.add("widget_looper",R.drawable.icon_looper);
		Theme.add("widget_dungeon",R.drawable.icon_dm_large);

		// Combo-step keys reuse images from the widget keys above, such as combo_key and
		// widget_key both on img_key, and combo_execwidget and widget_combo both on
		// img_magicanvil.
		Theme.add("combo_key",R.drawable.img_key);
		Theme.add("combo_delay",R.drawable.img_campfire);
		Theme.add("combo_closebag",R.drawable.img_pouch);
		Theme.add("combo_folder",R.drawable.img_bag);
		Theme.add("combo_nonlayout",R.drawable.img_ghost);
		Theme.add("combo_execwidget",R.drawable.img_magicanvil);
		Theme.add("combo_mouse",R.drawable.img_claws);
		Theme.add("combo_special",R.drawable.img_magic);
		Theme.add("combo_target",R.drawable.img_dummytarget);
		Theme.add("combo_mouse_nav",R.drawable.img_navigation);
		Theme.add("combo_layers",R.drawable.icon_layers);
		Theme.add("combo_script",R.drawable.img_journal);

		// This mt_ block uses the same icon_c_trim and icon_c_mt drawables as the conservative
		// table, so these icons look alike under both themes.
		Theme.add("mt_level1",R.drawable.icon_c_trim_1);
		Theme.add("mt_level2",R.drawable.icon_c_trim_2);
		Theme.add("mt_widget_move",R.drawable.icon_c_trim_move_widget);
		Theme.add("mt_widget_resize",R.drawable.icon_c_trim_resize_widget);
		Theme.add("mt_inner_select",R.drawable.icon_c_trim_inner_select);
		Theme.add("mt_align_top",R.drawable.icon_c_trim_align_top);
		Theme.add("mt_align_left",R.drawable.icon_c_trim_align_left);
		Theme.add("mt_align_width",R.drawable.icon_c_trim_align_width);
		Theme.add("mt_align_height",R.drawable.icon_c_trim_align_height);
		Theme.add("mt_align_horizontal",R.drawable.icon_c_trim_align_horizontal);
		Theme.add("mt_align_vertical",R.drawable.icon_c_trim_align_vertical);
		Theme.add("mt_widget_duplicate",R.drawable.icon_c_trim_duplicate);
		Theme.add("mt_multiselect_enabled",R.drawable.icon_c_trim_multiselect);
		Theme.add("mt_multiselect_disabled",R.drawable.icon_c_trim_multiselect_disabled);
		Theme.add("mt_drag",R.drawable.icon_c_mt_drag);
		Theme.add("mt_bgr",R.drawable.icon_c_mt_bgr);
		Theme.add("mt_help",R.drawable.icon_c_trim_help);
		Theme.add("mt_arrow_up",R.drawable.icon_c_trim_arrow_up);
		Theme.add("mt_arrow_down",R.drawable.icon_c_trim_arrow_down);
		Theme.add("mt_arrow_left",R.drawable.icon_c_trim_arrow_left);
		Theme.add("mt_arrow_right",R.drawable.icon_c_trim_arrow_right);
		Theme.add("mt_edit",R.drawable.icon_c_trim_edit);
		Theme.add("mt_multi_edit",R.drawable.icon_c_trim_multiedit);
		Theme.add("mt_delete",R.drawable.icon_c_trim_delete);
		Theme.add("mt_back",R.drawable.icon_c_trim_back);
		Theme.add("mt_settings",R.drawable.icon_c_trim_settings);
		Theme.add("mt_refresh",R.drawable.icon_c_trim_refresh);

		// mapper_tilt shares the gamepad button drawable and mapper_2axis shares the left joystick
		// drawable, so each of those pairs shows the same image.
		Theme.add("mapper_gamepad_button",R.drawable.icon_gamepad_button);
		Theme.add("mapper_dpad",R.drawable.icon_dpad);
		Theme.add("mapper_lj",R.drawable.icon_leftjoy);
		Theme.add("mapper_rj",R.drawable.icon_rightjoy);
		Theme.add("mapper_l2r2",R.drawable.icon_l2r2);
		Theme.add("mapper_tilt",R.drawable.icon_gamepad_button);
		Theme.add("mapper_keypad",R.drawable.icon_key);
		Theme.add("mapper_2axis",R.drawable.icon_leftjoy);
		Theme.add("mapper_unmap",R.drawable.icon_disabled);
		Theme.add("mapper_mouse",R.drawable.icon_mouse2);
		Theme.add("mapper_key",R.drawable.img_key);
		Theme.add("mapper_lmouse",R.drawable.img_leftmouse);
		Theme.add("mapper_rmouse",R.drawable.img_rightmouse);
		Theme.add("mapper_keyboard",R.drawable.img_keyboard);
		Theme.add("mapper_widgets",R.drawable.icon_widgets);
		Theme.add("mapper_looper",R.drawable.icon_looper);

		Theme.add("gst_longpress",R.drawable.icon_longpress);
		Theme.add("gst_doubletap",R.drawable.icon_dbltap);
		Theme.add("gst_twopointtap",R.drawable.icon_twopointtap);
		Theme.add("gst_swipes",R.drawable.icon_swipes);
	}

	/**
	 * Icon table for every theme other than magic; most entries point at icon_c_ drawables, while
	 * the sdcard entries, settings2, empty, cross and key use the same drawables as the magic
	 * table.
	 */
	private static void loadConservativeTheme(){
		Theme.clear();

		Theme.add("mouse_disabled",R.drawable.icon_c_mouse_disabled);
		Theme.add("mouse_absolute",R.drawable.icon_c_mouse_absolute);
		Theme.add("mouse_relative",R.drawable.icon_c_mouse_relative);
		// settings and multi_edit both map to icon_imgnone here, the drawable the magic table uses
		// for help.
		Theme.add("settings",R.drawable.icon_imgnone);
		Theme.add("settings2",R.drawable.icon_settings_margined);
		Theme.add("sdcard",R.drawable.icon_sdcard);
		Theme.add("sdcard_disabled",R.drawable.icon_sdcard_red);
		Theme.add("sdcard_private",R.drawable.icon_sdcard_blue);
		Theme.add("sdcard_user",R.drawable.icon_sdcard_green);
		Theme.add("disabled",R.drawable.icon_c_cancel);
		Theme.add("enabled",R.drawable.icon_c_play);
		Theme.add("arrow_up",R.drawable.icon_c_arrow_up);
		Theme.add("arrow_down",R.drawable.icon_c_arrow_down);
		Theme.add("arrow_left",R.drawable.icon_c_arrow_left);
		Theme.add("arrow_right",R.drawable.icon_c_arrow_right);
		Theme.add("cut",R.drawable.icon_c_cut);
		Theme.add("order",R.drawable.icon_c_sort);
		Theme.add("cancel",R.drawable.icon_c_cancel);
		Theme.add("edit",R.drawable.icon_c_edit);
		Theme.add("multi_edit",R.drawable.icon_imgnone);
		Theme.add("empty",R.drawable.img_empty);
		Theme.add("cross",R.drawable.img_cross_02);
		Theme.add("zoom",R.drawable.icon_c_telescope);
		Theme.add("key",R.drawable.icon_key);
		Theme.add("profiles_backup",R.drawable.icon_c_backup);
		Theme.add("global_settings",R.drawable.icon_c_global);
		Theme.add("profile_edit",R.drawable.icon_c_edit);
		Theme.add("profile_shortcut",R.drawable.icon_c_shortcut);
		Theme.add("profile_export",R.drawable.icon_c_export_mgc);
		Theme.add("profile_duplicate",R.drawable.icon_c_duplicate);
		Theme.add("profile_delete",R.drawable.icon_c_delete);
		Theme.add("profile_import",R.drawable.icon_c_import_mgc);
		Theme.add("profile_newgame",R.drawable.icon_c_command_line);
		Theme.add("profile_newfolder",R.drawable.icon_c_folder);
		Theme.add("mainmenu",R.drawable.icon_c_main_menu);
		Theme.add("mainmenu_config",R.drawable.icon_c_settings);
		Theme.add("mainmenu_add",R.drawable.icon_c_add);
		Theme.add("mainmenu_edit",R.drawable.icon_c_move);
		Theme.add("mainmenu_back",R.drawable.icon_c_back);
		Theme.add("mainmenu_cut",R.drawable.icon_c_cut);
		Theme.add("mainmenu_multiselect",R.drawable.icon_c_select);
		Theme.add("welcome_setup",R.drawable.icon_c_settings);
		Theme.add("dmode_start",R.drawable.icon_c_pause);
		Theme.add("dmode_end",R.drawable.icon_c_play);
		Theme.add("widget_import",R.drawable.icon_c_import_widgets);
		Theme.add("special_keys",R.drawable.icon_c_special_keys);
		Theme.add("screen_adjust",R.drawable.icon_c_adjust_screen);
		Theme.add("graphic_filters",R.drawable.icon_c_filters);
		Theme.add("cycles",R.drawable.icon_c_speedmeter);
		Theme.add("frameskip",R.drawable.icon_c_frameskip);
		Theme.add("state_save",R.drawable.icon_c_timeportal);
		Theme.add("state_load",R.drawable.icon_c_timetravel);
		Theme.add("gestures",R.drawable.icon_c_gestures);
		Theme.add("mouse",R.drawable.icon_c_mouse);
		Theme.add("screenshot",R.drawable.icon_c_screenshot);
		Theme.add("gallery",R.drawable.icon_c_gallery);
		Theme.add("adv_settings",R.drawable.icon_c_adv_settings);
		Theme.add("input_method",R.drawable.icon_c_keyboard);
		Theme.add("swap_image",R.drawable.icon_c_changecd);
		Theme.add("mapper",R.drawable.icon_c_gamepad);
		Theme.add("pixel_trap",R.drawable.icon_c_pixel_trap);
		Theme.add("assign_players",R.drawable.icon_c_two_players_refresh);
		Theme.add("hide_widgets",R.drawable.icon_c_hide_widgets);
		Theme.add("widget_fonts",R.drawable.icon_c_font);
		Theme.add("help",R.drawable.icon_c_help);
		Theme.add("paste",R.drawable.icon_c_pin);
		Theme.add("navbar",R.drawable.icon_c_navbar);
		Theme.add("file",R.drawable.icon_c_file);
		Theme.add("folder",R.drawable.icon_c_folder);
		Theme.add("widget_key",R.drawable.icon_c_key);
		Theme.add("widget_mouse",R.drawable.icon_c_mouse_button);
		Theme.add("widget_mouse_nav",R.drawable.icon_c_mouse_navigation);
		Theme.add("widget_dpad",R.drawable.icon_c_virtjoystick);
		Theme.add("widget_folder",R.drawable.icon_c_group);
		Theme.add("widget_journal",R.drawable.icon_c_notes);
		Theme.add("widget_walkthrough",R.drawable.icon_c_walkthrough);
		Theme.add("widget_combo",R.drawable.icon_c_combo);
		Theme.add("widget_pointclick",R.drawable.icon_c_mouse_target);
		Theme.add("widget_zoom",R.drawable.icon_c_telescope);
		Theme.add("widget_special",R.drawable.icon_c_special);
		Theme.add("widget_looper",R.drawable.icon_c_looper);
		Theme.add("widget_dungeon",R.drawable.icon_c_dm_large);
		// Combo keys again reuse widget drawables, for instance combo_nonlayout shares
		// icon_c_hide_widgets with hide_widgets, and combo_script shares icon_c_notes with
		// widget_journal.
		Theme.add("combo_key",R.drawable.icon_c_key);
		Theme.add("combo_delay",R.drawable.icon_c_delay);
		Theme.add("combo_closebag",R.drawable.icon_c_close_folder);
		Theme.add("combo_folder",R.drawable.icon_c_group);
		Theme.add("combo_nonlayout",R.drawable.icon_c_hide_widgets);
		Theme.add("combo_execwidget",R.drawable.icon_c_combo);
		Theme.add("combo_mouse",R.drawable.icon_c_mouse_button);
		Theme.add("combo_special",R.drawable.icon_c_special);
		Theme.add("combo_target",R.drawable.icon_c_mouse_target);
		Theme.add("combo_mouse_nav",R.drawable.icon_c_mouse_navigation);
		Theme.add("combo_layers",R.drawable.icon_c_layers);
		Theme.add("combo_script",R.drawable.icon_c_notes);

		// Identical to the mt_ block of the magic table, so an edit to one needs the same edit
		// here to keep both themes matching.
		Theme.add("mt_level1",R.drawable.icon_c_trim_1);
		Theme.add("mt_level2",R.drawable.icon_c_trim_2);
		Theme.add("mt_widget_move",R.drawable.icon_c_trim_move_widget);
		Theme.add("mt_widget_resize",R.drawable.icon_c_trim_resize_widget);
		Theme.add("mt_inner_select",R.drawable.icon_c_trim_inner_select);
		Theme.add("mt_align_top",R.drawable.icon_c_trim_align_top);
		Theme.add("mt_align_left",R.drawable.icon_c_trim_align_left);
		Theme.add("mt_align_width",R.drawable.icon_c_trim_align_width);
		Theme.add("mt_align_height",R.drawable.icon_c_trim_align_height);
		Theme.add("mt_align_horizontal",R.drawable.icon_c_trim_align_horizontal);
		Theme.add("mt_align_vertical",R.drawable.icon_c_trim_align_vertical);
		Theme.add("mt_widget_duplicate",R.drawable.icon_c_trim_duplicate);
		Theme.add("mt_multiselect_enabled",R.drawable.icon_c_trim_multiselect);
		Theme.add("mt_multiselect_disabled",R.drawable.icon_c_trim_multiselect_disabled);
		Theme.add("mt_drag",R.drawable.icon_c_mt_drag);
		Theme.add("mt_bgr",R.drawable.icon_c_mt_bgr);
		Theme.add("mt_help",R.drawable.icon_c_trim_help);
		Theme.add("mt_arrow_up",R.drawable.icon_c_trim_arrow_up);
		Theme.add("mt_arrow_down",R.drawable.icon_c_trim_arrow_down);
		Theme.add("mt_arrow_left",R.drawable.icon_c_trim_arrow_left);
		Theme.add("mt_arrow_right",R.drawable.icon_c_trim_arrow_right);
		Theme.add("mt_edit",R.drawable.icon_c_trim_edit);
		Theme.add("mt_multi_edit",R.drawable.icon_c_trim_multiedit);
		Theme.add("mt_delete",R.drawable.icon_c_trim_delete);
		Theme.add("mt_back",R.drawable.icon_c_trim_back);
		Theme.add("mt_settings",R.drawable.icon_c_trim_settings);
		Theme.add("mt_refresh",R.drawable.icon_c_trim_refresh);
		// mapper_tilt and mapper_gamepad_button both use icon_c_gamepad_button_a, mirroring the
		// sharing in the magic table.
		Theme.add("mapper_gamepad_button",R.drawable.icon_c_gamepad_button_a);
		Theme.add("mapper_dpad",R.drawable.icon_c_dpad);
		Theme.add("mapper_lj",R.drawable.icon_c_leftjoy);
		Theme.add("mapper_rj",R.drawable.icon_c_rightjoy);
		Theme.add("mapper_l2r2",R.drawable.icon_c_l2r2);
		Theme.add("mapper_tilt",R.drawable.icon_c_gamepad_button_a);
		Theme.add("mapper_keypad",R.drawable.icon_c_keypad);
		Theme.add("mapper_2axis",R.drawable.icon_c_leftjoy);
		Theme.add("mapper_unmap",R.drawable.icon_c_delete);
		Theme.add("mapper_mouse",R.drawable.icon_c_mouse);
		Theme.add("mapper_key",R.drawable.icon_c_key);
		Theme.add("mapper_lmouse",R.drawable.icon_c_lmouse);
		Theme.add("mapper_rmouse",R.drawable.icon_c_rmouse);
		Theme.add("mapper_keyboard",R.drawable.icon_c_keyboard);
		Theme.add("mapper_widgets",R.drawable.icon_c_widgets);
		Theme.add("mapper_looper",R.drawable.icon_c_looper);
		Theme.add("gst_longpress",R.drawable.icon_c_longpress);
		Theme.add("gst_doubletap",R.drawable.icon_c_doubletap);
		Theme.add("gst_twopointtap",R.drawable.icon_c_two_pointtap);
		Theme.add("gst_swipes",R.drawable.icon_c_swipes);
	}

}
