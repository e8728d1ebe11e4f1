/*
 * Shows a dialog with a grid of image items, from which the user picks one item or checks several.
 * The list comes from one of three places: the load methods, which merge shared static item lists
 * (filled once) with "user_" image files from the current game images folder; a caller's list
 * passed to initAdapter; or a setter callback run in show. The static setImageSize fixes the cell
 * and text sizes that the constructor and the adapter read, so it must run before a viewer is
 * built. In single mode a click goes through the disabled and pick listeners and then closes the
 * dialog. In multi mode clicks toggle checks, and the take button hands over the checked items.
 * onStop empties the list unless the caller owns it.
 */
package fentenix.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import fentenix.Global;
import fentenix.IO.AndroidFile;
import fentenix.R;
import fentenix.core.Theme;
import fentenix.layout.widgets.Widget;
import fentenix.logging.MessageInfo;

public class ImageViewer extends Dialog {

    public interface ImageViewerEventListener{
        public boolean onPick(ImageViewerItem item);
    }

    public interface ImageViewerMultiEventListener{
        void onPick(List<ImageViewerItem> items);
    }

    public interface ImageViewerItemLongPressEventListener{
        void onPick(ImageViewerItem item, View view);
    }

    public enum ImageViewerItemStyle {
    	style1,
    	style2
    }

	/**
	 * Binds ImageViewerItem objects to grid cells, using the outer viewer's itemStyle,
	 * multiSelect, size and path settings. It reads the same list object it was given, so later
	 * changes to that list show after refresh or a new adapter.
	 */
	public class ImageViewerAdapter extends ArrayAdapter<ImageViewerItem> {

        private List<ImageViewerItem> items;

        public ImageViewerAdapter(Context context, int textViewResourceId, List<ImageViewerItem> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }
        
        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
	        View v = convertView;
	        
	        // Cells are inflated and sized only when the grid offers no recycled view, so a later
	        // setImageSize does not resize cells that are reused.
	        if (v == null) {
	        	
	        	if (itemStyle==ImageViewerItemStyle.style1)
	        	{
	        		// Only the multi-select layout contains the checkbox that the binding step
	        		// below fills in.
	        		if (multiSelect)
	        			v = getLayoutInflater().inflate(R.layout.image_viewer_item_multi, null);
	        		else 
	        			v = getLayoutInflater().inflate(R.layout.image_viewer_item, null);
	        		
	        		android.widget.ImageView img = (android.widget.ImageView)v.findViewById(R.id.image_viewer_item_image);
	                TextView txt = (TextView)v.findViewById(R.id.image_viewer_item_text);
	                
	        		// The text box is as wide as the square image and uses the static
	        		// textViewHeight, so text does not widen a column beyond the grid's column
	        		// width.
	        		txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	        		txt.getLayoutParams().height = textViewHeight;
	        		txt.getLayoutParams().width = imageSizeInPx;
	                
	                img.getLayoutParams().height = imageSizeInPx;
	                img.getLayoutParams().width = imageSizeInPx;
	        		
	        	} else if (itemStyle==ImageViewerItemStyle.style2){
	        		
	        		v = getLayoutInflater().inflate(R.layout.image_viewer_item2, null);
	        		
	                TextView txt = (TextView)v.findViewById(R.id.image_viewer_item_text);
	        		txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	        		txt.getLayoutParams().height = imageSizeInPx;
	        		txt.getLayoutParams().width = imageSizeInPx;
	        	}
	        	
	        	
	        	
	        }
	        // Binding runs on every call, on new and recycled views alike, so each visible
	        // property must be set in every branch. A null item leaves the view as it was.
	        ImageViewerItem item = items.get(position);
	        if (item != null) {
	        	
	        	if (itemStyle==ImageViewerItemStyle.style1) {
	        		
	        		// This cast uses the package's own ImageView type, which provides
	        		// setThemeImage, rather than the platform one used at inflation.
	        		ImageView img = (ImageView)v.findViewById(R.id.image_viewer_item_image);
		            TextView txt = (TextView)v.findViewById(R.id.image_viewer_item_text);
		            if (txt != null) {
		            	txt.setText(item.getDescription());
		            	txt.setTextColor(item.getTextColor());
		            }
		            
		            if (img != null) {
		            	// There are three image sources. File items are decoded from
		            	// customImagesPath, or from the current game images path when that is
		            	// null, on every bind. Otherwise a resource ID of -1 selects the theme
		            	// image named by getThemeID, and any other ID is used directly as a
		            	// resource.
		            	if (!item.isFromFile()) {
		            		int imgID = item.getResourceID();
		            		if (imgID == -1)
		            			img.setThemeImage(item.getThemeID());
		            		else
		            			img.setImageResource(imgID);
		            	} else
		            		img.setImageBitmap(
		            				Global.decodeFile(new AndroidFile(customImagesPath != null ? customImagesPath : Global.currentGameImagesPath, item.getName())));
		            	
		            	// Grey or colour scale is applied only when a disabled listener is set.
		            	// Both branches run so that a recycled cell loses the scale it had for its
		            	// previous item.
		            	if (imageViewerDisabledEventListener != null)
		                	if (item.grayScale)
		                		Global.setGrayScale(img);
		                	else
		                		Global.setColorScale(img);
		            	
		            	// Backgrounds are drawn behind the image only when useItemBackground is
		            	// set, from either a resource ID or a decoded file taken from the same
		            	// folder as file images.
		            	if (useItemBackground) {
		            		if (!item.isBackgroundFromFile())
		            			img.setBackgroundResource(item.getBackgroundResourceID());
		            		else {
		            			Bitmap b = Global.decodeFile(new AndroidFile(customImagesPath != null ? customImagesPath : Global.currentGameImagesPath, item.bgrName));
		            			Drawable d = new BitmapDrawable(Global.context.getResources(), b);
		            			Global.setBackgroundDrawable(img, d);
		            		}
		            	}
		            }
		            
		            if (multiSelect) {
		            	// The checkbox mirrors item.isChecked, so checks survive scrolling even
		            	// though clicks change the view directly.
		            	CheckBox c = (CheckBox)v.findViewById(R.id.image_viewer_item_checked);
		            	c.setChecked(item.isChecked);
		            }
	        	} else if (itemStyle==ImageViewerItemStyle.style2) {
	        		TextView txt = (TextView)v.findViewById(R.id.image_viewer_item_text);
		            if (txt != null) {
		            	txt.setText(item.getDescription());
		            	txt.setTextColor(item.getTextColor());
		            	// In style2 the item's resource ID becomes the text view's background; no
		            	// image view is involved.
		            	txt.setBackgroundResource(item.getResourceID());
		            }
		            
	        	}
	        	
	            
	            
	        }
	        return v;
        }
		
		
    };

    /**
     * For predefined, all three values come from dimension resources. For the other sizes, the
     * image size comes from getInPixels and the text values depend on the size, e.g. small gives a 35
     * dp text height. Any other size hits the default branch and leaves textSize and
     * textViewHeight unchanged.
     */
    public static void setImageSize(ImageSize size) {
    	
    	// These values are static and shared by every viewer. Call this before constructing one,
    	// because the constructor reads imageSizeInPx for the column width; before any call it is
    	// 0.
    	imageSize = size;
    	if (imageSize == ImageSize.predefined) {
    			Resources r = Global.context.getResources();
    			imageSizeInPx = (int) r.getDimension(R.dimen.imgviewer_itemsize);
				textSize = (int) r.getDimension(R.dimen.imgviewer_textsize);
				textViewHeight = (int) r.getDimension(R.dimen.imgviewer_textviewheight);
    	} else {

    		imageSizeInPx = imageSize.getInPixels();
    		
			switch (imageSize) {
			case small:
				textSize = Global.context.getResources().getDimension(R.dimen.fb_font_small);
				textViewHeight = Global.DensityToPixels(35);
				break;
			case small_medium:
				textSize = Global.context.getResources().getDimension(R.dimen.fb_font_medium);
				textViewHeight = Global.DensityToPixels(45);
				break;
			case medium:
				textSize = Global.context.getResources().getDimension(R.dimen.fb_font_large);
				textViewHeight = Global.DensityToPixels(55);;
				break;
			default:
				break;
			}
    	}
    	
    }
    
    /**
     * Set only through setImageSize.
     */
    public static ImageSize imageSize;
    
    public static int imageSizeInPx;
    public static float textSize;
    public static int textViewHeight;
  	
  	/**
  	 * These lists are filled at most once, on the first load call, when still null, and kept for
  	 * the process. A viewer adds references to the same item objects, so a flag changed on an
  	 * item, such as isChecked, is seen wherever that item is listed.
  	 */
  	public static List<ImageViewerItem> systemImages;
  	public static List<ImageViewerItem> systemBackgrounds;
  	public static List<ImageViewerItem> systemCrosshairs;

    public ImageViewerItemStyle itemStyle = ImageViewerItemStyle.style1;
    /**
     * When true, the style1 binding also draws each item's background image.
     */
    public boolean useItemBackground = false;
    /**
     * When non-null, file-based images and backgrounds are read from this folder instead of
     * Global.currentGameImagesPath.
     */
    public String customImagesPath = null;
    
    private ImageViewerEventListener imageViewerEventListener = null;
    
    public interface ImageViewerItemsSetter{
    	boolean onSet(List<ImageViewerItem> items);
    }
    private ImageViewerItemsSetter imageViewerItemsSetter = null;
    
    public interface ImageViewerDisabledEventListener{
    	public void onPick(ImageViewerItem item);
    }
    private ImageViewerDisabledEventListener imageViewerDisabledEventListener = null;
    private ImageViewerMultiEventListener imageViewerMultiEventListener = null;
    private ImageViewerItemLongPressEventListener imageViewerItemLongPressEventListener = null;
    protected GridView grid;
    /**
     * Set by initAdapter. It tells onStop that the list belongs to the caller and must not be
     * cleared.
     */
    private boolean externList = false;
    private boolean multiSelect = false;
    
    public ImageViewer() {
    	this(Global.context);
    }
    
    public ImageViewer(Context context) {
        this(context, false);
    }
    
    /**
     * The multi flag fixes the layout for the dialog's lifetime. Only the multi layout has the
     * take button, which delivers the checked items.
     */
    public ImageViewer(Context context, boolean multiSelect) {
    	super(context);
    	this.multiSelect = multiSelect;
    	
    	if (multiSelect) {
    		setContentView(R.layout.image_viewer_multi);
    		findViewById(R.id.image_viewer_take).setOnClickListener(pickSelected());
    	} else
    		setContentView(R.layout.image_viewer);

        grid = (GridView)findViewById(R.id.image_viewer_gridview);
        
        // Equals the image cell width chosen in setImageSize, so each column fits one cell.
        grid.setColumnWidth(imageSizeInPx);
        
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Picks the item through the grid's adapter, so it is the same object held in the
                // bound list.
                ImageViewerItem picked = (ImageViewerItem)grid.getItemAtPosition(position);
                
                if (!multiSelect) {
                	// A disabled item goes only to the disabled listener, and the dialog stays
                	// open. Without that listener, disabled items are treated like any other.
                	if (imageViewerDisabledEventListener!=null) {
                		if (picked.isDisabled) {
                			imageViewerDisabledEventListener.onPick(picked);
                			return;
	                	}
	                }
	                
	                // The pick listener can return false to keep the dialog open; with no listener
	                // the dialog simply closes.
	                if (imageViewerEventListener!=null)
	                	if (!imageViewerEventListener.onPick(picked))
	                		return;
	                
	                ImageViewer.this.dismiss();	
                } else {
                	// Multi mode toggles the flag and updates the clicked cell's checkbox in place
                	// instead of re-binding the grid.
                	picked.isChecked = !picked.isChecked;
                	CheckBox c = (CheckBox)v.findViewById(R.id.image_viewer_item_checked);
                	c.setChecked(picked.isChecked);
                }
                
               
               
            }
        });
       
	}
    
    private View.OnClickListener pickSelected() {
    	return new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			// Collects checked items in list order. The result may be empty, and the dialog
    			// closes even when no multi listener is set.
    			List<ImageViewerItem> result = new ArrayList<ImageViewerItem>();
    			for (ImageViewerItem i : images) {
    				if (i.isChecked)
    					result.add(i);
    			}
    			
    			if (imageViewerMultiEventListener != null)
    				imageViewerMultiEventListener.onPick(result);
    			ImageViewer.this.dismiss();
    		}
    	};
    }
    
    public List<ImageViewerItem> images = new ArrayList<ImageViewerItem>();

	private ImageViewerAdapter adapter;
    
    /**
     * Adds one file item for each "user_"-prefixed file in the current game images folder, and
     * returns when listFiles gives null. The header read at the next step fills
     * Global.imageHeaderOptions, and only files whose width and height are both positive are
     * added.
     */
    private void addUserImages() {
    	AndroidFile dir = new AndroidFile(Global.currentGameImagesPath);
		AndroidFile[] list = dir.listFiles();
		
		if (list==null)
			return;
		
		for(AndroidFile f : list) {
			String name = f.getName();
			if (name.startsWith("user_")) {
				Global.getImageHeaderOptions(f);
				
				if (Global.imageHeaderOptions.outWidth > 0 &
					Global.imageHeaderOptions.outHeight > 0)
				
					this.images.add(new ImageViewerItem(null, f.getName(), "User", Color.GREEN, true));
			}
		}
    }
   
    public void loadBackgrounds() {
    	// The add hook runs only on the first call, when the shared list is still null. Each load
    	// appends to images without clearing it, so calling a load method twice before onStop
    	// lists every entry twice.
    	if (systemBackgrounds==null) {
    		systemBackgrounds = new ArrayList<ImageViewerItem>();
    		addBackgrounds();
    	}
    	
    	for (ImageViewerItem i : systemBackgrounds)
    		this.images.add(i);
    
    	addUserImages();
    	
    	// A new adapter is bound after the list is complete, so the grid shows system and user
    	// items together.
    	adapter = new ImageViewerAdapter(getContext(), android.R.layout.simple_list_item_1, images);
        grid.setAdapter(adapter);
    }
   
    public void addBackgrounds() {
    	
    }
    
    public void addCrosshairs() {
    	
    }
    
    public void loadCrosshairs() {
    	// Same flow as loadBackgrounds, using the crosshair list and the addCrosshairs hook.
    	if (systemCrosshairs==null) {
    		systemCrosshairs = new ArrayList<ImageViewerItem>();
    		addCrosshairs();
    	}
    	
    	for (ImageViewerItem i : systemCrosshairs)
    		this.images.add(i);
    	
    	addUserImages();
    	
    	adapter = new ImageViewerAdapter(getContext(), android.R.layout.simple_list_item_1, images);
        grid.setAdapter(adapter);
    }
    
    public void addImages() {
    	
    }
    
    public void loadImages() {
    	// Same flow as loadBackgrounds, using the image list and the addImages hook.
    	if (systemImages==null) {
    		systemImages = new ArrayList<ImageViewerItem>();
    		addImages();
    	}
    	
    	for (ImageViewerItem i : systemImages)
    		this.images.add(i);
    	
    	addUserImages();
    	
    	adapter = new ImageViewerAdapter(getContext(), android.R.layout.simple_list_item_1, images);
        grid.setAdapter(adapter);
    }
    
    public void refresh() {
    	// Re-binds visible cells so that changes made to items in place, such as flags or
    	// descriptions, appear without a new adapter.
    	grid.invalidateViews();
    }
    
    public void initAdapter(List<ImageViewerItem> images) {
    	// A null list is ignored and the current list stays bound.
    	if (images==null)
    		return;

    	externList = true;
    	
    	this.images = images;
    	adapter = new ImageViewerAdapter(getContext(), android.R.layout.simple_list_item_1, images);
        grid.setAdapter(adapter);
    }
    
    public void setOnImageViewerEventListener(ImageViewerEventListener listener) {
        this.imageViewerEventListener = listener;
    }
    
    public void setOnImageViewerMultiEventListener(ImageViewerMultiEventListener listener) {
        this.imageViewerMultiEventListener = listener;
    }

    
    @Override
    protected void onStop() {
    	// Clears only a list this viewer built itself; the shared static lists are separate lists
    	// and keep their entries.
    	if (!externList)
    		if (images!=null)
    			images.clear();
    	super.onStop();
    }
    
    @Override
    public void show() {
    	// The setter may fill or edit the list just before display. Returning false closes the
    	// dialog and skips showing it.
    	if (imageViewerItemsSetter != null) {
    		if (!imageViewerItemsSetter.onSet(this.images)) {
    			dismiss();
    			return;
    		}
    		
            // Rebinding picks up whatever the setter put into images.
            grid.setAdapter(new ImageViewerAdapter(getContext(), android.R.layout.simple_list_item_1, images));
    	}
    	
    	super.show();
    }
    
    public void setOnImageViewerItemsSetter(ImageViewerItemsSetter listener) {
    	this.imageViewerItemsSetter = listener;
    }
    
    public void setOnImageViewerDisabledEventListener(ImageViewerDisabledEventListener listener) {
    	this.imageViewerDisabledEventListener = listener;
    }
    
    public void setOnImageViewerItemLongPressEventListener(ImageViewerItemLongPressEventListener listener) {
    	// A null listener is ignored, so any listener already set stays in place.
    	if (listener == null)
    		return;
    	
    	this.imageViewerItemLongPressEventListener = listener;
    	
    	grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads from the viewer's current images list by position. Returning true consumes
				// the long press, so no click follows it.
				imageViewerItemLongPressEventListener.onPick(images.get(position), view);	
				return true;
			}
		});
    	
    }
    
    /**
     * Builds an item that mirrors a widget's foreground and background. imageCount counts how many
     * of the two are present. A name containing "user_" marks an image that is loaded from a file.
     */
    public static ImageViewerItem getImageViewerItemFromWidget(Widget w) {
    	ImageViewerItem item = new ImageViewerItem();
		
    	// A null widget gives an item with only default values, after a log message.
    	if (w == null)
    		{ MessageInfo.info("is null"); return item; }
    	
		item.setDescription(w.getText());
		
		int imageCount = 0;
		
		// The foreground is taken only when bitmapEnabled is null and a bitmap exists. A "user_"
		// name marks it as file based, with no theme ID.
		if (w.bitmapEnabled == null && w.getBitmap()!= null)
		{	
			if (w.getBitmap().getResourceName().contains("user_"))
    		{
				item.setThemeID(null);
				item.setFromFile(true);
    		}
    		else
    		{
    			int imgID = w.getBitmapID();
    			
    			// When the widget holds no bitmap ID (-1), the ID is looked up from the bitmap's
    			// resource name.
    			if (imgID == -1)
    				imgID = Global.getImageID(w.getBitmap().getResourceName());
    			
    			item.setResourceID(imgID);
    			item.setFromFile(false);	
    		}
			
			item.setName(w.getBitmap().getResourceName());
			imageCount++;
		}
		else
		{
			item.setThemeID("empty");
			item.setName("");
			item.setFromFile(false);
		}
		
		if (w.bgrBitmapEnabled != null)
		{
			// With a background enabled but none chosen, Global.defaultBackgroundImage is used, so
			// such an item still counts one image.
			String backgroundName = w.getBackgroundBitmap() == null
							   ? Global.defaultBackgroundImage
							   : w.getBackgroundBitmap();
			
			if (backgroundName.contains("user_"))
    		{
				item.setBackgroundResourceID(-1);
				item.setBackgroundFromFile(true);
    		}
    		else
    		{
    			item.setBackgroundResourceID(Global.getImageID(backgroundName));
    			item.setBackgroundFromFile(false);
    		}
			
			item.setBackgroundName(backgroundName);
			imageCount++;
		}
		else
		{	
			item.setBackgroundResourceID(Theme.get("empty"));
			item.setBackgroundName("");
			item.setBackgroundFromFile(false);
		}
		
		if (imageCount==0)
			item.setThemeID("empty");
		
		// The tag keeps the source widget, so whoever receives the item can find the widget again.
		item.setTag(w);
		
		return item;
		
    }

}
