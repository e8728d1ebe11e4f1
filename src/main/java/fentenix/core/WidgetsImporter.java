/*
 * Imports chosen widgets from another game's layout into the current game. The constructor loads
 * collection.xml once into a static config shared by every instance. show opens a browser over
 * that config; picking a game that has a layouts.xml loads its first layout, and showWidgetsPicker
 * lists its widgets for multi-selection. The confirmed items go to a full-screen popup whose
 * background task renames clashing widgets, copies referenced user images, fonts and journal
 * files, remaps combo and folder references, then adds and initializes the remaining widgets. When
 * the task ends, clear() drops the cached config so the next instance reloads it.
 */
package fentenix.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import fentenix.Global;
import fentenix.IO.AndroidFile;
import fentenix.IO.Files;
import fentenix.R;
import fentenix.collection.CollectionConfig;
import fentenix.collection.CollectionItem;
import fentenix.controls.ImageViewer;
import fentenix.controls.ImageViewerItem;
import fentenix.fonts.ExternalFontItem;
import fentenix.fonts.ExternalFonts;
import fentenix.fonts.ExternalFontsData;
import fentenix.graphics.EmuVideo;
import fentenix.gui_modes.ModeManager;
import fentenix.layout.Layer;
import fentenix.layout.Layout;
import fentenix.layout.widgets.Combo;
import fentenix.layout.widgets.ComboAction;
import fentenix.layout.widgets.Folder;
import fentenix.layout.widgets.FolderComboAction;
import fentenix.layout.widgets.FolderItemData;
import fentenix.layout.widgets.Journal;
import fentenix.layout.widgets.LayersComboAction;
import fentenix.layout.widgets.NonLayoutComboAction;
import fentenix.layout.widgets.VirtualDpad;
import fentenix.layout.widgets.Widget;
import fentenix.layout.widgets.WidgetExecComboAction;
import fentenix.layout.widgets.WidgetType;
import fentenix.locales.Localization;
import fentenix.logging.MessageInfo;

public class WidgetsImporter {
	/**
	 * Cached collection config shared across instances; null means the next constructor call reads
	 * collection.xml again.
	 */
	private static CollectionConfig config = null;
	
	public static void clear() {
		config = null;
	}
	
	/**
	 * Loads only when the cache is empty. If loading throws, the exception is swallowed and the
	 * cache keeps the empty CollectionConfig created just before, so the file is not read again
	 * until clear() runs.
	 */
	public WidgetsImporter() {
		if (config == null) {
			AndroidFile collectionPath = new AndroidFile(Global.gamesRootPath, "collection.xml");
			config = new CollectionConfig();
	        try {
				config = Global.loadXml(CollectionConfig.class, collectionPath);
			}
	        catch (Exception e) {}
		}
	}
	
	public void show(Context context) {
		CollectionBrowser dlg = new CollectionBrowser(context, config);
		// onPick returns false after showing msg_no_widgets when the picked game's data folder,
		// named by its ID, has no layouts.xml; otherwise it loads the widgets and returns true.
		dlg.setOnCollectionBrowserListener(new CollectionBrowserListener() {
			@Override
			public boolean onPick(CollectionItem item) {
				AndroidFile path = new AndroidFile(Global.gamesDataPath, item.getID() + "/layouts.xml");
				if (path.exists()) {
					loadWidgets(item, path);
				}
				else {
			        MessageInfo.info("msg_no_widgets");
			        return false;
				}
				return true;
			}
		});
		dlg.show();
	}

	/**
	 * Parses the picked game's layouts.xml and opens the picker only when its first layout holds
	 * at least one widget. Every failure path below returns without showing anything beyond a
	 * printed stack trace.
	 */
	private void loadWidgets(CollectionItem item, AndroidFile layoutsPath) {
	    CollectionItemLayouts layoutsCfg = null;
        try {
			layoutsCfg = Global.loadXml(CollectionItemLayouts.class, layoutsPath);
		}
        catch (Exception e) {
        	// Conversion is attempted only when the exception message contains "ralrolia.magicbox".
        	// Any other failure is printed and the import stops.
        	try {
				String msg = e.getMessage();
				if (msg != null && msg.contains("ralrolia.magicbox")) {
					// A successful conversion also returns here, so this pick shows no picker.
					if (EmuManager.convertLayout(layoutsPath.getAbsolutePath(), layoutsPath, msg)) {
				        return;
					}
					throw e;
				}
				else {
					throw e;
				}
			}
        	catch (Exception ex) { ex.printStackTrace(); return; }
		}
		// Only the first layout in the file is read; the list is taken to be non-empty.
		if (layoutsCfg != null && layoutsCfg.layouts != null) {
			int widgetsCount = 0;
			Layout layout = layoutsCfg.layouts.get(0);
			ExternalFonts.load(layoutsPath.getParent()); // the source game's fonts, or init drops the fonts the current game lacks
			layout.init();
			// The no-argument load runs right after init, so the source folder's fonts are loaded
			// only while the layout initializes.
			ExternalFonts.load();
			// The loop stops at the first layer that has widgets, because the count only has to
			// tell zero from non-zero.
			for (Layer layer : layout.layers) {
				widgetsCount += layer.widgets.size();
				if (widgetsCount > 0) {
					break;
				}
			}
			if (widgetsCount == 0) {
				return;
			}
			showWidgetsPicker(layoutsCfg.layouts.get(0), layoutsPath);
		}
	}
	
	/**
	 * sourcePath is the folder holding layouts.xml. The Images, Fonts and Journals folders and
	 * fonts.xml are later read from it.
	 */
	private void showWidgetsPicker(Layout layout, File layoutsPath) {
		final File sourcePath = new AndroidFile(layoutsPath.getParent());
		final ImageViewer viewer = new ImageViewer(Global.context, true);
		
		View.OnClickListener buttonsClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The IDs -1000 and -1001 are the tool buttons registered below. The first checks
				// every item, the second flips each item's checked state, and any other ID only
				// refreshes the viewer.
				if (v.getId() == -1000) {
		    		for (ImageViewerItem it : viewer.images) {
		    			it.isChecked = true;
		    		}
				}
				else if (v.getId() == -1001) {
		    		for (ImageViewerItem it : viewer.images) {
		    			it.isChecked ^= true;
		    		}
				}
				viewer.refresh();
			}
		};
		viewer.addToolButton(-1000, R.drawable.icon_select, buttonsClickListener);
		viewer.addToolButton(-1001, R.drawable.icon_invert, buttonsClickListener);
		
		viewer.customImagesPath = new AndroidFile(sourcePath, "Images").getAbsolutePath();
		// A long press on a folder copies its checked state to every item whose tag equals one of
		// the folder's widgets, so a folder and its members are selected or cleared together. Long
		// presses on other widget types do nothing.
		viewer.setOnImageViewerItemLongPressEventListener(new ImageViewer.ImageViewerItemLongPressEventListener() {
			@Override
			public void onPick(ImageViewerItem item, View v) {
				Widget widget = (Widget) item.getTag();
				if (widget.getType() == WidgetType.folder) {
					Folder folder = (Folder) widget;
					List<Widget> folderWidgets = folder.getWidgets();
					for (Widget wdg : folderWidgets) {
						for (ImageViewerItem it : viewer.images) {
							if (it.getTag().equals(wdg)) {
								it.isChecked = item.isChecked;
							}
						}	
					}
					viewer.refresh();
				}
			}
		});
		viewer.setCaption("common_widgets");
		viewer.useItemBackground = true;
		// Fills the item list from the layout's mappings and returns false after a message when
		// none were added. It then colors folders and the members that follow them.
		viewer.setOnImageViewerItemsSetter(new ImageViewer.ImageViewerItemsSetter() {
			@Override
			public boolean onSet(List<ImageViewerItem> items) {
				Global.addAvailableMappings(layout, items, new WidgetType[0], true, null);
		        if (items.size() == 0) {
		            MessageInfo.info("msg_no_widgets");
		        	return false;
		        }
		        int folderColor = Color.parseColor("#EBB16C");
				int widgetColor = Color.parseColor("#A18E73");
		        boolean isFolder = false;
		        Widget folderItem = null;
		        // Items are expected to list a folder right before its members. Example: folder F
		        // holding [a, b] followed by items a, b, c gives F the folder color and a and b
		        // the widget color. Reaching b, the folder's last widget, ends the block, so c
		        // stays uncolored. An empty folder ends the block at once.
		        for (ImageViewerItem item : items) {
		        	Widget widget = (Widget) item.getTag();
		        	if (widget.getType() == WidgetType.folder) {
		        		isFolder = true;
		        		item.setTextColor(folderColor); 
		        		Folder folder = (Folder) widget;
		        		int size = folder.getWidgets().size();
		        		if (size == 0) {
		        			isFolder = false; // empty folders have no items to color
		        			continue;
		        		}
		        		folderItem = folder.getWidgets().get(size - 1); // the last item of the folder ends its block
		        	}
		        	else if (isFolder) {
		        		if (folderItem == null) {
		        			isFolder = false;
		        			continue;
		        		}
		        		if (widget.equals(folderItem)) {
		        			isFolder = false; //this is the last item of the folder
		        			folderItem = null;
		        		}
		        		item.setTextColor(widgetColor);
		        	}
		        }
				return true;
			}
		});
		// Confirming the selection shows a blocking popup, inflated from blocking_process, over
		// the activity's root view and starts the import. Global.context must be an Activity for
		// the cast to work.
		viewer.setOnImageViewerMultiEventListener(new ImageViewer.ImageViewerMultiEventListener() {
			@Override
			public void onPick(List<ImageViewerItem> items) {
	            LayoutInflater inflater = (LayoutInflater) Global.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            View layout = inflater.inflate(R.layout.blocking_process, null);
		        WidgetsImporterProcess popup = new WidgetsImporterProcess(layout);
		        View parent = ((Activity) Global.context).getWindow().getDecorView().getRootView();

		        popup.showAtLocation(parent, Gravity.CENTER, 0, 0);
		        popup.start(items, sourcePath);
			}
		});
		viewer.show();
	}
	
	/**
	 * Focusable popup that covers the whole window, owns the progress bar and runs the import
	 * task. It dismisses itself when the task completes.
	 */
	class WidgetsImporterProcess extends PopupWindow {
		private ProgressBar progressBar;
		
		public WidgetsImporterProcess(View v) {
			super(v, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		}

		/**
		 * The progress bar is looked up before the task starts because the first progress update
		 * already uses it.
		 */
		public void start(final List<ImageViewerItem> items, final File layoutsPath) {
			progressBar = (ProgressBar) getContentView().findViewById(R.id.progressbar);
			
	        (new WidgetsImporterAsync()).execute(items, layoutsPath);
		}
		
		class WidgetsImporterAsync extends AsyncTask<Object, Integer, String> {
			private boolean progressStarted = false;
			
			/**
			 * The first update sets the bar's maximum once from progress[1], the total step count.
			 * Every later update only moves the bar to progress[0].
			 */
			protected void onProgressUpdate(Integer... progress) {
				if (!progressStarted) {
					progressStarted = true;
					progressBar.setMax(progress[1]);
				}
				progressBar.setProgress(progress[0]);
			}
			
			/**
			 * Any exception from placeSelectedWidgets is printed and becomes "ERROR", which
			 * onPostExecute reports to the user.
			 */
			protected String doInBackground(Object... obj) {
	        	boolean success = false;
	        	try {
	        		placeSelectedWidgets((List<ImageViewerItem>) obj[0], (File) obj[1]);
	        		success = true;
	        	}
	        	catch (Exception e) { e.printStackTrace(); }

	        	return success ? "OK" : "ERROR";
			}
			
			/**
			 * Runs on the UI thread. On "OK" it redraws the video, on anything else it shows the
			 * failure message, and in both cases it clears the cached config.
			 */
			protected void onPostExecute(String result) {
				dismiss();
				if (!result.equals("OK")) {
	                MessageInfo.info(Localization.getString("gameprof_import_failed"));
				}
				else {
                    EmuVideo.redraw();
				}
				WidgetsImporter.clear();
			}
			
			/**
			 * steps is the widget count plus the five phases after the loop: images, fonts,
			 * combos, folders and adding widgets. Example: 3 selected widgets give 8 steps,
			 * published as 0 through 7.
			 */
			private void placeSelectedWidgets(List<ImageViewerItem> items, File layoutsPath) {
				List<Widget> widgets = new LinkedList<Widget>();
				for (ImageViewerItem item : items) {
					widgets.add((Widget) item.getTag());
				}
				int steps = widgets.size() + 5;
				int step = 0;
				
				AndroidFile imagesPath = new AndroidFile(layoutsPath, "Images");
				AndroidFile fontsPath = new AndroidFile(layoutsPath, "Fonts");
				AndroidFile journalsPath = new AndroidFile(layoutsPath, "Journals");
				// Maps each selected widget's original name to its name in the current game.
				// Combos use it to redirect their references, and journals use it to name the
				// copied text file.
				Map<String, String> widgetNamesMapping = new HashMap<String, String>();

				// imagesMapping maps a source file name to the target name it is copied under.
				// imagesUsed is the reverse map and keeps generated names from colliding within
				// one import.
				Map<String, String> imagesMapping = new HashMap<String, String>();
				HashMap<String, String> imagesUsed = new HashMap<String, String>();

				Map<String, String> fontMapping = new HashMap<String, String>();
				HashMap<String, String> fontsUsed = new HashMap<String, String>();
				
				boolean hasCombos = false, hasFonts = false;
				List<Folder> folders = null;
				boolean isJournalsDirCreated = false;
				
				for (Widget wdg : widgets) {
					if (wdg.getType() == WidgetType.combo) {
						hasCombos = true;
					}
					else if (wdg.getType() == WidgetType.folder) {
						if (folders == null) {
							folders = new LinkedList<Folder>();
						}
						folders.add((Folder) wdg);
					}
					String sourceName = wdg.getName();
					// A name already used in the current game is replaced by a generated one and
					// recorded as old to new. An unused name maps to itself.
					if (EmuManager.findWidgetByName(wdg.getName()) != null) {
						String oldName = wdg.getName();
						wdg.generateNewName();
						widgetNamesMapping.put(oldName, wdg.getName());
					}
					else {
						widgetNamesMapping.put(wdg.getName(), wdg.getName());
					}	
					
					// Only bitmaps named with the "user_" prefix are resolved against the source
					// Images folder. A null result leaves the reference as it is: either an
					// identical file is already in place or the path was rejected.
					if (wdg.getBitmapName().startsWith("user_")) {
						String bitmapName = fixCustomFileReference(imagesPath, new AndroidFile(Global.currentGameImagesPath), wdg.getBitmapName(), imagesMapping, imagesUsed);
						if (bitmapName != null) {
							wdg.getBitmap().setResourceName(bitmapName);
						}
					}
					if (wdg.getBackgroundBitmap() != null && wdg.getBackgroundBitmap().startsWith("user_")) {
						String bitmapName = fixCustomFileReference(imagesPath, new AndroidFile(Global.currentGameImagesPath), wdg.getBackgroundBitmap(), imagesMapping, imagesUsed);
						if (bitmapName != null) {
							wdg.setBackgroundBitmap(bitmapName);
						}
					}
					if (wdg.getType() == WidgetType.dpad) {
						VirtualDpad dpad = (VirtualDpad) wdg;
						if (dpad.getCrosshair().startsWith("user_")) {
							String bitmapName = fixCustomFileReference(imagesPath, new AndroidFile(Global.currentGameImagesPath), dpad.getCrosshair(), imagesMapping, imagesUsed);
							if (bitmapName != null) {
								dpad.setCrosshair(bitmapName);
							}
						}
					}
					
					// Fonts are resolved against the Fonts folder. hasFonts is set only when a
					// name comes back, so fonts.xml is read only in that case.
					String customFont = wdg.getTextData().getFont();
					if (customFont != null) {
						String customFontName = fixCustomFileReference(fontsPath, new AndroidFile(Global.currentGameFontsPath), customFont, fontMapping, fontsUsed);
						if (customFontName != null) {
							wdg.getTextData().setFont(customFontName);
							hasFonts = true;
						}
					}
					
					if (wdg.getType() == WidgetType.journal) {
						Journal journal = (Journal) wdg;
						if (!isJournalsDirCreated) {
							(new AndroidFile(Global.currentGameJournalsPath)).mkdirs();
							isJournalsDirCreated = true;
						}
						// The journal text is copied from the source name plus .txt to "#" plus
						// the widget's current name plus .txt, and only when both paths stay
						// inside their folders.
						String journalSourceName = sourceName + ".txt";
						String journalTargetName = "#" + widgetNamesMapping.get(sourceName) + ".txt";
						if (isInsideFolder(journalsPath, journalSourceName)
								&& isInsideFolder(new AndroidFile(Global.currentGameJournalsPath), journalTargetName)) {
							Files.fileCopy(new AndroidFile(journalsPath, journalSourceName), new AndroidFile(Global.currentGameJournalsPath, journalTargetName));
						}
						journal.setTemporary();
					}
					publishProgress(step++, steps);
				}

				(new AndroidFile(Global.currentGameImagesPath)).mkdirs(); // create the user dir first
				// Copies each mapped image once, under its target name, from the source Images
				// folder.
				for (String customImageName : imagesMapping.keySet()) {
					String customImageTargetName = imagesMapping.get(customImageName);
					Files.fileCopy(new AndroidFile(imagesPath, customImageName), new AndroidFile(Global.currentGameImagesPath, customImageTargetName));
				}
				publishProgress(step++, steps);
				
				if (hasFonts) {
					(new AndroidFile(Global.currentGameFontsPath)).mkdirs(); // create the user dir first
					
					AndroidFile fontsCfgPath = new AndroidFile(layoutsPath, "fonts.xml");
			    	ExternalFontsData fontsData = new ExternalFontsData(); // without a readable fonts.xml no font is listed, so none is copied
					try {
						fontsData = Global.loadXml(ExternalFontsData.class, fontsCfgPath);
					}
					catch (Exception e) { e.printStackTrace(); }
					
					// Indexes the fonts.xml entries by file name, so only listed fonts are copied.
					// A copied font is registered under its target name unless ExternalFonts
					// already has that name, and the list is saved afterwards.
					HashMap<String, ExternalFontItem> fontsMapping = new HashMap<String, ExternalFontItem>();
					for (ExternalFontItem fontItem : fontsData.fonts) {
						fontsMapping.put(fontItem.fileName, fontItem);
					}
					for (String customFontName : fontMapping.keySet()) {
						String customFontTargetName = fontMapping.get(customFontName);
						ExternalFontItem fontItem = fontsMapping.get(customFontName);
						if (fontItem != null) {
							Files.fileCopy(new AndroidFile(fontsPath, customFontName), new AndroidFile(Global.currentGameFontsPath, customFontTargetName));
							if (!ExternalFonts.hasFont(customFontTargetName)) {
								fontItem.fileName = customFontTargetName;
								ExternalFonts.addFont(fontItem);
							}
						}
					}
					ExternalFonts.save();
				}
				publishProgress(step++, steps);
				
				// Combo references are remapped only after the loop has given every widget its
				// final name, since a combo can point at widgets later in the list.
				if (hasCombos) {
					for (Widget wdg : widgets) {
						if (wdg.getType() == WidgetType.combo) {
							Combo combo = (Combo) wdg;
							fixComboWidgetReferences(combo, widgetNamesMapping);
						}
					}
				}
				publishProgress(step++, steps);

				// Each imported folder keeps only its members that were also selected, with their
				// per-item data kept aligned by index. Those members are removed from widgets so
				// the loops below skip them.
				if (folders != null) {
					for (Folder folder : folders) {
						int folderWidgetsCount = folder.getWidgets().size();
						if (folderWidgetsCount > 0) {
							List<Widget> folderWidgets = new ArrayList<Widget>();
							List<FolderItemData> folderWidgetsData = new ArrayList<FolderItemData>();
							List<Widget> oldFolderWidgets = folder.getWidgets();
							for (int i = 0, cnt = oldFolderWidgets.size(); i < cnt; i++) {
								Widget oldFolderWidget = oldFolderWidgets.get(i);
								if (widgets.contains(oldFolderWidget)) {
									folderWidgets.add(oldFolderWidget);
									folderWidgetsData.add(folder.getWidgetsData().get(i));
									widgets.remove(oldFolderWidget);
								}
							}
							folder.setWidgets(folderWidgets);
							folder.setWidgetsData(folderWidgetsData);
						}
					}
				}
				publishProgress(step++, steps);

				// The remaining widgets go to design mode's current layer. All of them are added
				// before any is initialized.
				for (Widget wdg : widgets) {
					Layer layer = ModeManager.getDesignMode().currentLayer;
					if (layer == null) layer = EmuManager.current.layers.get(0); // design mode not started yet: its default layer
					EmuManager.addWidget(layer, wdg);
				}
				for (Widget wdg : widgets) {
					wdg.init();
					wdg.update();
				}
				publishProgress(step++, steps);
			}
		}
	}

	/**
	 * Tries name(1).ext, name(2).ext and so on until a name is neither in the target folder nor
	 * already used. For example, user_a.png becomes user_a(1).png when that name is free.
	 */
	private String generateUniqueFileName(File targetFolder, String fileName, Map<String, String> imagesUsed) {
		// usedFileNames holds names already claimed in this import that may not exist on disk yet,
		// so both checks are needed.
		String extension = Files.getFileExtension(fileName);
		String nameWithoutExt = Files.getFileNameWithoutExtension(fileName);
		int num = 1;
		while (true) {
			String checkingName = nameWithoutExt + "(" + num + ")." + extension;
			if (!new AndroidFile(targetFolder, nameWithoutExt + "(" + num + ")." + extension).exists()
					&& imagesUsed.get(checkingName) == null) {
				break;
			}
			num++;
		}
		return nameWithoutExt + "(" + num + ")." + extension;
	}
	
	/**
	 * Both paths are resolved canonically, so ".." segments and links are followed before the
	 * comparison. The trailing separator keeps a sibling like Images2 from passing as inside
	 * Images. Example: folder /x/Images with name ../a.png resolves to /x/a.png, which fails the
	 * check. Any IOException counts as outside.
	 */
	private static boolean isInsideFolder(File folder, String name) {
		try {
			String base = folder.getCanonicalPath();
			String path = new File(folder, name).getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		}
		catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns the name the file is referenced by in the target folder and records new copies in
	 * mapping and usedFileNames. It returns null when the name leaves any of the three checked
	 * folders or when an identical file is already there. Example: a user_a.png that differs from
	 * the target's becomes user_a(1).png if that name is free.
	 */
	private String fixCustomFileReference(File sourceFolder, File targetFolder, String widgetCustomFile, Map<String, String> mapping, Map<String, String> usedFileNames) {
		if (!isInsideFolder(sourceFolder, widgetCustomFile)
				|| !isInsideFolder(targetFolder, widgetCustomFile)
				|| !isInsideFolder(new AndroidFile(Global.currentGameImagesPath), widgetCustomFile)) {
			return null;
		}
		AndroidFile targetFile = new AndroidFile(targetFolder, widgetCustomFile);
		// A byte-identical file already in place is reused: nothing is recorded and null is
		// returned. A different file of that name stays; the imported one gets a new name.
		if (targetFile.exists()) {
			if (!Files.filesEquals(targetFile, new AndroidFile(sourceFolder, widgetCustomFile))) {
				String mappingName = mapping.get(widgetCustomFile);
				if (mappingName == null) {
					if (usedFileNames.get(widgetCustomFile) != null) {
						mappingName = generateUniqueFileName(targetFolder, widgetCustomFile, usedFileNames);
					}
					else {
						mappingName = generateUniqueFileName(targetFolder, widgetCustomFile, usedFileNames);
					}
					mapping.put(widgetCustomFile, mappingName);
					usedFileNames.put(mappingName, widgetCustomFile);
					return mappingName;
				}
				else {
					return mappingName;
				}
			}
		}
		else {
			// A file not yet in the target keeps its name unless an earlier file in this import
			// already claimed it, in which case a numbered name is generated. A name seen before
			// returns its earlier mapping, so repeated references are copied only once.
			String mappingName = mapping.get(widgetCustomFile);
			if (mappingName == null) {
				if (usedFileNames.get(widgetCustomFile) != null) {
					mappingName = generateUniqueFileName(targetFolder, widgetCustomFile, usedFileNames);
				}
				else {
					mappingName = widgetCustomFile;
				}
				mapping.put(widgetCustomFile, mappingName);
				usedFileNames.put(mappingName, widgetCustomFile);
				return mappingName;
			}
			else {
				return mappingName;
			}
		}
		return null;
	}

	/**
	 * Rewrites each combo action so it points at imported widget names.
	 */
	private void fixComboWidgetReferences(Combo combo, Map<String, String> namesMapping) {
		for (ComboAction action : combo.actions) {
			switch (action.getType()) {
				case nonlayout:
					// A single widgetID is moved into the widgetsID list form. References to
					// widgets that were not imported are dropped here and in the list case.
					NonLayoutComboAction nonLayoutAction = (NonLayoutComboAction) action;
					if (nonLayoutAction.widgetID != null) {
						String referenceName = namesMapping.get(nonLayoutAction.widgetID);
						nonLayoutAction.widgetID = null;
						if (referenceName != null) {
							nonLayoutAction.widgetsID = new ArrayList<String>();
							nonLayoutAction.widgetsID.add(referenceName);	
						}
					}
					else {
						if (nonLayoutAction.widgetsID != null) {
							List<String> widgetsID = new ArrayList<String>();
							for (String widgetID : nonLayoutAction.widgetsID) {
								String referenceName = namesMapping.get(widgetID);
								if (referenceName != null) {
									widgetsID.add(referenceName);	
								}
							}
							nonLayoutAction.widgetsID = widgetsID;
						}
					}
					break;
				case folder:
					// The folder ID becomes its mapped name, which is null when that folder was
					// not among the selected widgets.
					FolderComboAction folderAction = (FolderComboAction) action;
					String folderReferenceName = namesMapping.get(folderAction.getWidgetID());
					folderAction.setWidgetID(folderReferenceName);
					break;
				case layers:
					// Layer IDs are emptied because this import carries no layers over from the
					// source layout.
					LayersComboAction layersAction = (LayersComboAction) action;
					if (layersAction.layersID != null) {
						layersAction.layersID.clear();
					}
					break;
				case execute_widget:
					// Same filtering as the nonlayout list: targets that were not imported are
					// dropped.
					WidgetExecComboAction execAction = (WidgetExecComboAction) action;
					List<String> widgetsID = new ArrayList<String>();
					for (String widgetID : execAction.widgetsID) {
						String referenceName = namesMapping.get(widgetID);
						if (referenceName != null) {
							widgetsID.add(referenceName);	
						}
					}
					execAction.widgetsID = widgetsID;
					break;
			}
		}
	}
}
