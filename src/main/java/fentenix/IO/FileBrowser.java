/*
 * Shows a dialog grid of a directory's subdirectories followed by its matching files, below a
 * fixed root on the filesystem or inside a disc image read with ISO9660FileSystem. refreshFileList
 * fills the items list that the adapter shares, so each navigation rewrites that list and resets
 * the grid; grid clicks on directories, the root button and the back button all go through it.
 * pathChoose mode turns the root button into a create-folder button, and the pick button then
 * returns the directory being viewed. setItemsSize must run before the first show, because show
 * and the adapter read its static sizes, which are otherwise zero.
 */
package fentenix.IO;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import fentenix.Global;
import fentenix.R;
import fentenix.controls.Dialog;
import fentenix.controls.ImageSize;
import fentenix.core.Theme;
import fentenix.logging.Log;
import fentenix.logging.MessageInfo;
import net.didion.loopy.iso9660.ISO9660FileEntry;
import net.didion.loopy.iso9660.ISO9660FileSystem;

public class FileBrowser extends Dialog {

	/**
	 * Same list instance the adapter wraps; refreshFileList clears and refills it in place.
	 */
	private List<FileBrowserItem> items;
	/**
	 * Non-null only when the root is a disc image that opened. In that case every listing is
	 * filtered from this list instead of read from the filesystem.
	 */
	private List<FileBrowserItem> isoEntries = null;
	private FileBrowserAdapter mAdapter = null;
	private ExtensionsFilter filter = null;

	private GridView gridView;
	private TextView pathView;
	private TextView noFilesView;

	private ImageButton rootButton;
	private ImageButton backButton; 
	private ImageButton takeButton;
	
	private boolean pathChoose = false;
	private String rootNode = null;
	/**
	 * currentNode is the directory shown. selectedNode is what the pick button returns: a file
	 * clicked in the grid or, in pathChoose mode, the current directory.
	 */
	private String currentNode = null;
	private String selectedNode = null;
	private boolean checkRestrictedStorages = true;
	private List<String> restrictedPaths;
	
	/**
	 * Static sizes shared by all browsers. setItemsSize writes them, and they are read when cells
	 * and columns are built.
	 */
	public static ImageSize itemsSize;
	private static int itemsSizeInPx;
	private static float textSize;
	private static int textViewHeight;
	
	private OnPickFileClickListener pickFileEvent = null;
	private OnFileValidationListener fileValidationEvent = null;

	public FileBrowser(Context context, String rootNodePath, String currentNodePath, String[] extensions, boolean pathChoose) {
		super(context);
		
		if (Log.DEBUG)
			Log.log("uiFileBrowser");
		
		items = new ArrayList<>();
		setContentView(R.layout.file_browser_main);
		
		this.pathChoose = pathChoose;
		
		// With no extensions the filter stays null, and filesystem listings then show directories
		// only, since files are added only when a filter accepts them.
		if (extensions != null) filter = new ExtensionsFilter(extensions);
		
		noFilesView = (TextView) findViewById(R.id.file_browser_no_files);
		pathView = (TextView) findViewById(R.id.file_browser_path);

		gridView = (GridView) findViewById(R.id.file_browser_gridview);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
				FileBrowserItem item = (FileBrowserItem) parent.getItemAtPosition(position);
				// A directory click navigates. A file click makes the file the selection and
				// closes the dialog, unless a pick listener returns false.
				if (item.isDirectory()) {
					refreshFileList(true, item.getAbsolutePath());
				} else {
					selectedNode = item.getAbsolutePath();
					if (pickFileEvent != null) {
						if (pickFileEvent.onPick(selectedNode)) {
							dismiss();
						} 
					} 
					else {
						dismiss();
					}
				}
			}
		});
		

		View.OnClickListener onButtonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.file_browser_root) {
					// Create new dir
					if (pathChoose) {
						FileBrowserMkDir mkdir = new FileBrowserMkDir(FileBrowser.this.getContext());
						mkdir.setCaption("fb_create_dir");
						mkdir.setOnMkDirClickListener(new FileBrowserMkDir.OnMkDirClickListener() {
							@Override
							public void onResult(String name) {
								createDirectory(name);
							}
						});
						mkdir.show();
					}
					else {
						// Current node is root - nohing to do
						if (rootNode.equals(currentNode)) {
							return;
						}
						refreshFileList(true, rootNode);
					}
				} else if (v.getId() == R.id.file_browser_back) {
					// Back works only while the current path is longer than the root, which keeps
					// navigation from climbing above the root.
					int rootPathLen = rootNode.length();
					if (currentNode.length() > rootPathLen) {
						AndroidFile file = new AndroidFile(currentNode);
						String parentDir = file.getParent();
						refreshFileList(true, parentDir);
					}
				} else {
					
					// Unlike a grid click, the pick button closes the dialog whatever onPick
					// returns. It does nothing while nothing is selected.
					if (selectedNode == null) return;
					
					if (pickFileEvent != null) pickFileEvent.onPick(selectedNode);
					dismiss();
				}
			}
		};

		rootButton = (ImageButton) findViewById(R.id.file_browser_root);
		backButton = (ImageButton) findViewById(R.id.file_browser_back);
		takeButton = (ImageButton) findViewById(R.id.file_browser_take);

		rootButton.setOnClickListener(onButtonClickListener);
		backButton.setOnClickListener(onButtonClickListener);
		takeButton.setOnClickListener(onButtonClickListener);
		
		if (pathChoose) {
			rootButton.setImageResource(R.drawable.icon_create_folder);
		} else {
			takeButton.setVisibility(View.GONE);
		}
		
		if (rootNodePath != null) {
			String rootPathLower = rootNodePath.toLowerCase();
			// These suffixes mark a disc image. Its entries are loaded once here and browsed with
			// "/" as the root.
			if (rootPathLower.endsWith(".bin") ||
				rootPathLower.endsWith(".cue") ||
				rootPathLower.endsWith(".iso") || 
				rootPathLower.endsWith(".gog") || 
				rootPathLower.endsWith(".ins") || 
				rootPathLower.endsWith(".inst") ||
				rootPathLower.endsWith(".dat") ) 
			{
				// We could pass iso/bin file as rootPath
				try {
					AndroidFile isoFile = new AndroidFile(rootNodePath);
					ISO9660FileSystem isoFs = new ISO9660FileSystem(isoFile, true);
					isoEntries = new ArrayList<>();

					try {
						Enumeration<ISO9660FileEntry> files = isoFs.getEntries();
						while (files.hasMoreElements()) {
							ISO9660FileEntry file = files.nextElement();
							// Skips the self and parent entries and keeps only directories and
							// .exe, .bat or .com files. Each path gets a leading "/" so it
							// compares with the "/"-based nodes used in refreshFileList.
							if (!file.getName().equals(".") && !file.getName().equals("..")) {
								String lowerName = file.getName().toLowerCase();
								if (file.isDirectory() || lowerName.endsWith(".exe") || lowerName.endsWith(".bat") || lowerName.endsWith(".com")) {
									isoEntries.add(new FileBrowserItem(file.getName(), file.isDirectory(), "/" + file.getPath()));
								}
							}
						}
					} finally {
						// Closed in finally so the image is closed even if enumeration throws.
						isoFs.close();
					}

					Collections.sort(isoEntries, new Comparator<FileBrowserItem>() {
						public int compare(FileBrowserItem s1, FileBrowserItem s2) {
							return s1.getName().toUpperCase().compareTo(s2.getName().toUpperCase());
						}
					});

				} catch (IOException e) {
					// If the image fails to open before isoEntries is created, isoEntries stays
					// null. With the root set to "/" below, the browser then lists the filesystem
					// from "/".
					e.printStackTrace();
				}
				
				this.rootNode = "/";
			}
			else {
				this.rootNode = rootNodePath;
				
				// The starting directory is kept only if it is non-blank, lies under the root by
				// string prefix and exists; otherwise display starts at the root.
				if (currentNodePath != null && !currentNodePath.trim().equals("") && currentNodePath.startsWith(this.rootNode) && new AndroidFile(currentNodePath).exists()) {
					this.currentNode = currentNodePath;
				}
			}
		} 
		
		if (pathChoose) setPickButtonVisibility();
	}

	@Override
	public void onSetLocalizedLayout() {
		localize(R.id.file_browser_root, "common_root");
		localize(R.id.file_browser_back, "common_back");
		localize(R.id.file_browser_no_files, "fb_directory_empty");
	}
	
	public static void setItemsSize(ImageSize size) {
		itemsSize = size;
		
		// predefined takes all three sizes from dimension resources. The other sizes compute their
		// pixel size themselves and pick a font size and text height per case.
		if (size == ImageSize.predefined) {
			Resources res = Global.context.getResources();
			itemsSizeInPx = (int) res.getDimension(R.dimen.fb_itemsize);
			textSize = (int) res.getDimension(R.dimen.fb_textsize);
			textViewHeight = (int) res.getDimension(R.dimen.fb_textviewheight);
		}
		else {
			itemsSizeInPx = size.getInPixels();
			
			// Sizes not listed in this switch keep the text size and height left by an earlier
			// call.
			switch (size) {
				case small:
					textSize = Global.context.getResources().getDimension(R.dimen.fb_font_small);
					textViewHeight = Global.DensityToPixels(45);
					break;
					
				case small_medium:
					textSize = Global.context.getResources().getDimension(R.dimen.fb_font_small_medium);
					textViewHeight = Global.DensityToPixels(55);
					break;
					
				case very_small:
					textSize = Global.context.getResources().getDimension(R.dimen.fb_font_very_small);
					textViewHeight = Global.DensityToPixels(35);
					break;
			}
		}
	}
	
	public FileBrowser(Context context, String startPath, String[] extensions) {
		this(context, startPath, null, extensions, false);
	}

	public FileBrowser(Context context, String[] extensions) {
		this(context, null, null, extensions, false);
	}

	private void createDirectory(String name) {
		File file = null;
		
		// New folders go under the directory being viewed, or under the root before any
		// navigation.
		if (currentNode != null)
			file = new AndroidFile(currentNode, name);
		else
			file = new AndroidFile(rootNode, name); 
		
		if (file.exists()) {
			MessageInfo.info("msg_directory_already_exist");
			return;
		}
		
		if (!file.mkdirs()) {
			MessageInfo.info("msg_directory_create_failed");
			return;
		}
		
		MessageInfo.info("msg_directory_create_success");
		// On success the browser moves into the new folder, which in pathChoose mode also makes it
		// the selection.
		refreshFileList(true, file.getAbsolutePath());
	}

	private void setPickButtonVisibility() {
		if (!checkRestrictedStorages) {
			takeButton.setVisibility(View.VISIBLE);
		}
		else {
			// When the check is on, the pick button is hidden on paths that Storages reports as
			// restricted.
			takeButton.setVisibility(Storages.isRestrictedPath(currentNode != null ? currentNode : rootNode) ? View.GONE : View.VISIBLE);
		}
	}
	
	@Override
	public void show() {
		if (mAdapter == null) {
			// The list is filled before the adapter exists, so updateAdapter is false here. The
			// adapter is built once and reused by later shows.
			refreshFileList(false, currentNode != null ? currentNode : rootNode);

			mAdapter = new FileBrowserAdapter(getContext(), android.R.layout.simple_list_item_1, items);

			gridView.setStretchMode(GridView.NO_STRETCH);
			// Columns are fixed at the item size from setItemsSize, without stretching.
			gridView.setColumnWidth(itemsSizeInPx);
			gridView.setAdapter(mAdapter);
		}
		super.show();
	}

	private void refreshFileList(boolean updateAdapter, String setCurrentNode) {
		
		try {
			if (isoEntries != null) {
				if (this.currentNode == null) this.currentNode = rootNode;
				if (setCurrentNode != null) this.currentNode = setCurrentNode;

				items.clear();

				// Trims a trailing slash so "/DATA/" matches entries whose parent is "/DATA", but
				// leaves "/" itself intact.
				if (setCurrentNode.endsWith("/") && setCurrentNode.length() > 1) {
					setCurrentNode = setCurrentNode.substring(0, setCurrentNode.length() - 1);
				}

				// Two passes put directories before files, and each group keeps the name order
				// sorted at load time.
				for (FileBrowserItem entry : isoEntries) {
					if (entry.isDirectory() && entry.getParentDirectory().equals(setCurrentNode)) {
						this.items.add(entry);
					}
				}
				for (FileBrowserItem entry : isoEntries) {
					if (!entry.isDirectory() && entry.getParentDirectory().equals(setCurrentNode)) {
						items.add(entry);
					}
				}
			}
			else {
				// Scan for root node
				if (rootNode == null) {
					// Without a root the browser starts at external storage, with a trailing slash
					// added.
					rootNode = Environment.getExternalStorageDirectory().toString();
					if (!rootNode.endsWith("/")) rootNode = rootNode + "/";
				}
				
				// Scan for current node
				if (this.currentNode == null) this.currentNode = rootNode;
				if (setCurrentNode != null) this.currentNode = setCurrentNode;
				
				if (pathChoose) {
					// In pathChoose mode the viewed directory is the selection, so the pick button
					// returns it.
					selectedNode = this.currentNode;
					setPickButtonVisibility();
				}
				
				// Scan for files and directies
				File f = new AndroidFile(this.currentNode);
				// listFiles gives null for unreadable or non-directory paths. That case leaves the
				// list empty and shows the empty-folder message.
				File[] files = f.listFiles();
				if (files != null) Arrays.sort(files, new Comparator<File>() {
					public int compare(File f1, File f2) {
						return f1.getName().toUpperCase().compareTo(f2.getName().toUpperCase());
					}
				});
	
				items.clear();
				
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						if (files[i].isDirectory()) {
							items.add(new FileBrowserItem(files[i]));
						}
					}
					
					for (int i = 0; i < files.length; i++) {
						if (!files[i].isDirectory()) {
							if (filter != null) {
								if (filter.accept(files[i])) {
	
									// A validation listener may replace the item or return null to
									// hide the file.
									if (fileValidationEvent == null) {
										items.add(new FileBrowserItem(files[i]));
									} else {
										FileBrowserItem validatedItem = fileValidationEvent.onValidation((AndroidFile) files[i]);
										if (validatedItem != null) {
											items.add(validatedItem);
										}
									}
								}
							}
						}
					}
				}
			}

			if (items.size() == 0) {
				noFilesView.setVisibility(View.VISIBLE);
				gridView.setVisibility(View.GONE);
			} 
			else {
				noFilesView.setVisibility(View.GONE);
				gridView.setVisibility(View.VISIBLE);
				// Resetting the adapter makes the grid redraw the in-place changes to items.
				if (updateAdapter) gridView.setAdapter(mAdapter);
			}

			pathView.setText(getCurrentPath());
		}
		catch (Exception e) {
			if (Log.DEBUG)
				Log.log(e.getMessage());
		}
	}
	
	public String getCurrentPath() {
		// The path is shown relative to the root, and an empty result is displayed as "/".
		String path = new AndroidFile(currentNode != null ? currentNode : rootNode).getRelativeHumanReadablePath(rootNode);
		return path.isEmpty() ? "/" : path;
	}
	
	public void setOnPickFileEvent(OnPickFileClickListener onPickFileEvent) {
		this.pickFileEvent = onPickFileEvent;
	}
	
	public void setOnFileValidationEvent(OnFileValidationListener onFileValidationListener) {
		this.fileValidationEvent = onFileValidationListener;
	}
	
	public void checkRestrictedStorages(boolean value) {
		this.checkRestrictedStorages = value;
	}

	private class FileBrowserAdapter extends ArrayAdapter<FileBrowserItem> {

		private List<FileBrowserItem> items;
		private Bitmap folderBitmap;
		private Bitmap fileBitmap;
		

		public FileBrowserAdapter(Context context, int textViewResourceId, List<FileBrowserItem> objects) {
			super(context, textViewResourceId, objects);

			this.items = objects;

			// Icons are decoded once per adapter and shared by all cells.
			folderBitmap = BitmapFactory.decodeResource(context.getResources(), Theme.get("folder"));
			fileBitmap = BitmapFactory.decodeResource(context.getResources(), Theme.get("file"));
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			TextView textView = null;
			ImageView imageView = null;

			// Sizing is applied only to newly inflated cells; recycled cells keep the sizes they
			// were inflated with.
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.file_browser_item, null);
				
				textView = (TextView) view.findViewById(R.id.collection_item_text);
				imageView = (ImageView) view.findViewById(R.id.collection_item_image);
				
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

				textView.getLayoutParams().height = textViewHeight;

				textView.getLayoutParams().width = itemsSizeInPx;
				imageView.getLayoutParams().height = itemsSizeInPx;
				imageView.getLayoutParams().width = itemsSizeInPx;
			}

			FileBrowserItem browserItem = items.get(position);

			if (browserItem != null) {

				if (textView == null)
					textView = (TextView) view.findViewById(R.id.collection_item_text);

				if (imageView == null) {
					imageView = (ImageView) view.findViewById(R.id.collection_item_image);
				}

				textView.setText(browserItem.getName());

				if (browserItem.isDirectory()) {
					imageView.setImageBitmap(folderBitmap);
				} else {
					// Picture files are decoded from disk each time their cell is bound.
					if (browserItem.isPictureFile) {
						try {
							AndroidFile pictureFile = new AndroidFile(browserItem.getAbsolutePath());
							imageView.setImageBitmap(Global.decodeFile(pictureFile));
						} catch (Exception e) {
							// A picture that fails to decode shows as a plain file, not as the
							// recycled cell's old picture.
							imageView.setImageBitmap(fileBitmap);
						}

					} else {
						imageView.setImageBitmap(fileBitmap);
					}
				}
			}

			return view;
		}
	}

	private class ExtensionsFilter implements FileFilter {

		/**
		 * Extensions as char arrays, stored in reverse of the given order. accept tries each one
		 * and stops at the first match.
		 */
		private char[][] extensions;

		private ExtensionsFilter(String[] extensionsList) {
			extensions = new char[extensionsList.length][];

			int index = extensionsList.length;
			for (String ext : extensionsList) {
				extensions[--index] = ext.toCharArray();
			}
		}

		@Override
		public boolean accept(File f) {

			char[] pathChars = f.getPath().toCharArray();

			for (char[] extension : extensions) {
				
				// An extension longer than the whole path cannot match and is skipped.
				if (extension.length <= pathChars.length) {
					int pathEnd = pathChars.length - 1;
					boolean isExtension = true;
					int extEnd = extension.length - 1;
	
					// Case-insensitive comparison of the path's tail with the extension
					for (int offset = 0; offset <= extEnd; offset++) {
						// OR-ing 0x20 folds ASCII upper case to lower. For extension "iso" and
						// path "/a/GAME.ISO", the tail characters 'O', 'S', 'I' become 'o', 's',
						// 'i' and match. The check walks backwards over the path's tail only.
						if (((pathChars[pathEnd - offset] | 0x20) != (extension[extEnd - offset] | 0x20))) {
							isExtension = false;
							break;
						}
					}
	
					if (isExtension) {
						return true;
					}
				}
			}

			return false;
		}
	}

	public interface OnFileValidationListener {
		/**
		 * Return an item to list the file, possibly altered, or null to leave it out.
		 */
		FileBrowserItem onValidation(AndroidFile file);
	}

	public interface OnPickFileClickListener {
		/**
		 * On a grid click, true closes the dialog and false keeps it open.
		 */
		boolean onPick(String path);
	}
	
	@Override
	protected void onStop() {
		if (items != null) items.clear();
		if (isoEntries != null) isoEntries.clear();
		// ArrayAdapter.clear also notifies the grid that the shared list is now empty.
		if (mAdapter != null) mAdapter.clear();
		
		super.onStop();
	}
	
}
