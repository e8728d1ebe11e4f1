/*
 * Models a rectangular control that is read from XML, placed from percentage geometry, edited in
 * design mode and drawn with OpenGL. Optional XML fields hold only values that differ from their
 * defaults, and initStoredValues turns them into the public is... flags that the rest of the class
 * reads; each setter updates both forms together. init places the widget and its text and bitmap
 * parts from the percentages for the current orientation. update pushes that geometry into the GL
 * background objects and raises dirty flags, and draw reloads colour and texture only while
 * invalidated, then paints the background, the base-class content, the bitmap, the text and the
 * children. A cursor over the inner elements lets move and resize calls act on the text or bitmap
 * instead of the widget itself.
 */
package fentenix.layout.widgets;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.content.res.Configuration;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import fentenix.Global;
import fentenix.IO.AndroidFile;
import fentenix.core.Align;
import fentenix.core.Direction;
import fentenix.core.EmuManager;
import fentenix.core.RectangleF;
import fentenix.core.Screen;
import fentenix.graphics.controls.BasicElement;
import fentenix.graphics.controls.BitmapControl;
import fentenix.graphics.controls.TextControl;
import fentenix.graphics.opengl.GLSquare;
import fentenix.graphics.opengl.GLTexture;
import fentenix.graphics.opengl.TexturesManager;
import fentenix.gui_modes.Mode;
import fentenix.gui_modes.ModeManager;
import fentenix.layout.Layer;
import fentenix.locales.Localization;
import fentenix.logging.Log;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="widget", strict=false)
public class Widget extends BasicElement {
	/**
	 * Each stored XML flag is kept null when it holds its default, so only deviations are written
	 * out. For most of them null means on; undetectable, bgrBitmapEnabled and passThrough count as
	 * on only when they are non-null.
	 */
	@Element(name = "undetectable", required = false)
	private Boolean undetectable;
	@Element(name = "onlyTappable", required = false)
	private Boolean onlyTappable;
	@Element(name = "backgroundColor", required = false)
	public int backgroundColor = Color.BLACK;
	@Element(name = "bgrBitmap", required = false)
	private String bgrBitmap;
	@Element(name = "bgrBitmapEnabled", required = false)
	public Boolean bgrBitmapEnabled;
	@Element(name = "bgrColorEnabled", required = false)
	private Boolean bgrColorEnabled;
	@Element(name = "bgrBitmapTransparency", required = false)
	private Integer bgrBitmapTransparency;
	@Element(name = "bitmapEnabled", required = false)
	public Boolean bitmapEnabled;
	@Element(name = "textEnabled", required = false)
	public Boolean textEnabled;
	@Element(name = "landscape", required = false)
	private Boolean landscape;
	@Element(name = "visible", required = false)
	private Boolean visible;
	@Element(name = "deactOnLeave", required = false)
	public Boolean deactOnLeave;
	@Element(name = "passThrough", required = false)
	private Boolean passThrough;
	@Element(name = "text", required = false)
	protected TextControl text;
	@Element(name = "bitmap", required = false)
	protected BitmapControl bitmap;
	@Element(name = "type", required = false)
	private WidgetType type = WidgetType.key;
	/**
	 * Unlike the other elements this one is required. In design mode bringToFront stamps it with
	 * the current time in milliseconds.
	 */
	@Element(name = "designIndex")
	private long designIndex = 0L;
	public boolean serializeToXml = true;
	public boolean isHidden = false;
	
	/**
	 * Bounds in raw coordinates, rebuilt by updateBackground from getRawLeft/getRawTop plus the
	 * current size; the private init first fills it from getLeft/getTop and the requested size.
	 */
	protected RectF rect = new RectF();
	
	/**
	 * Stamped with the current time by bringToFront when not in design mode.
	 */
	private long zIndex = 0;
	public Widget selectedChild;
	public List<Widget> selectedChildren;
	/**
	 * -1 when the background name starts with "user_", because such images are read from the game
	 * images folder rather than from packaged resources.
	 */
	private int backgroundResourceID = -1;
	private List<Widget> children;
	
	// inner
	protected int selectedInnerIndex = -1;
	
	/* visual */
	private static Paint painter = new Paint();
	
	/**
	 * Runtime flags derived from the nullable XML fields by initStoredValues and kept in step by
	 * the setters; the update and draw paths read only these.
	 */
	public boolean isVisible;
	public boolean isTextEnabled;
	public boolean isBackgroundColorEnabled;
	protected boolean backgroundColorChanged = true;
	public boolean isBitmapEnabled;
	public boolean isBackgroundBitmapEnabled;
	protected boolean backgroundBitmapChanged = true;
	public boolean isOnlyTappable;
	public boolean isUndetectable;
	public boolean isDeactivatedOnLeave;
	public boolean isPassThrough;
	public int backgroundBitmapTransparency;
	protected boolean backgroundBitmapTransparencyChanged = true;
	/**
	 * Millisecond time of the last resize that marked the background bitmap dirty; compared
	 * against the 1000 ms window in resize(vertical, grow, byUser, skipOnDoublePress, amount).
	 */
	private long lastResize = 0;
	private boolean skipResize = false;
	public boolean resizedByUser = false;
	protected List<BasicElement> innerElements = new ArrayList<BasicElement>();
	/**
	 * indicates whether the draw method should recalculate the background values
	 */
	protected boolean invalidated = true;
	/**
	 * A single list shared by every caller of getListHelper, created on first use.
	 */
	private static List<Widget> listHelper;
	
	/**
	 * Set by onOrientationChange and cleared at the end of update, so only the first update after
	 * a rotation marks the background bitmap as changed.
	 */
	protected boolean orientationChanged = true;
	protected GLTexture glTextureBackground;
	protected GLSquare glColorBackground; 
	/**
	 * Decisions cached by drawBackground during the last invalidated pass and reused on every
	 * later frame until invalidated is set again.
	 */
	private boolean paintColoredBgr;
	private boolean paintTexturedBgr;
	
	/**
	 * Leaves every field at its declared default; the geometry and derived flags are filled in
	 * later by init.
	 */
	public Widget(){
	}
	
	public Widget(float left, float top, int width, int height, String text) {
		super(null);
		// Only ORIENTATION_LANDSCAPE counts as landscape. Percentages are flushed after init places
		// the widget, so they describe this initial geometry.
		setLandscape(Screen.emuOrientation == Configuration.ORIENTATION_LANDSCAPE);
		init(left, top, width, height, text);
		flushPercentage();
	}
	
	@Override
	public void copyTo(BasicElement copy, boolean performDeep) {
		super.copyTo(copy, performDeep);
		if(performDeep){
			Widget w = (Widget)copy;
			w.type = type;
			w.visible = visible;

			// text
			if(text == null)
				w.text = null;
			else{
				w.text = new TextControl(w);
				text.copyTo(w.text, true);
			}
			
			// clone bitmap
			if(bitmap == null)
				w.bitmap = null;
			else{
				w.bitmap = new BitmapControl(w);
				bitmap.copyTo(w.bitmap, performDeep);
			}				
			w.bgrBitmap = bgrBitmap;
			w.bgrBitmapEnabled = bgrBitmapEnabled;
			w.undetectable = undetectable;
			w.onlyTappable = onlyTappable;
			w.backgroundColor = backgroundColor;
			w.bitmapEnabled = bitmapEnabled;
			w.textEnabled = textEnabled;
			w.deactOnLeave = deactOnLeave;
			w.bgrColorEnabled = bgrColorEnabled;
			w.bgrBitmapTransparency = bgrBitmapTransparency;
			w.landscape = landscape;
			w.passThrough=passThrough;
			w.initialized=false;
		}
	}
	
	/**
	 * Only attaches the parent; position, flags and parts come from a later init.
	 */
	public Widget(Widget parent){
		super(parent);
	}
	
	public Widget(Widget parent, float left, float top, int width, int height, String text) {
		super(parent);
		setLandscape(Screen.emuOrientation == Configuration.ORIENTATION_LANDSCAPE);
		init(left, top, width, height, text);
		flushPercentage();
	}
	
	@Override
	public void init(){
		init(true);
	}
	
	/**
	 * First collapses stored values that equal their defaults to null (visible true, landscape
	 * true, onlyTappable true, undetectable false), then derives the flags from them. Example:
	 * visible absent gives isVisible true, and visible false gives isVisible false. A background
	 * bitmap turns the background colour off.
	 */
	protected void initStoredValues(){
		if(visible!=null && visible==true)
			visible=null;
		if(landscape!=null && landscape==true)
			landscape=null;
		if(onlyTappable!=null && onlyTappable==true)
			onlyTappable=null;
		if(undetectable!=null && undetectable==false)
			undetectable=null;
		
		isVisible = visible == null;
		isTextEnabled = textEnabled == null;
		isBitmapEnabled = bitmapEnabled == null;
		isBackgroundColorEnabled = bgrColorEnabled == null;
		isBackgroundBitmapEnabled = bgrBitmapEnabled != null;
		isPassThrough = passThrough!=null && passThrough == true;
		
		// if there is a background bitmap, no bgr color
		if(isBackgroundBitmapEnabled)
			isBackgroundColorEnabled = false;
		
		// additional values
		backgroundBitmapTransparency = (bgrBitmapTransparency == null? 255 : bgrBitmapTransparency);
		// isLandscape is the orientation used by flushPercentage for the inner parts and compared
		// in loadBackgroundTexture to decide whether the texture must be rotated.
		isLandscape = landscape == null;
		isOnlyTappable = onlyTappable == null;
		isUndetectable = undetectable != null;
		isDeactivatedOnLeave = deactOnLeave == null;
		
		// get resource ID
		String currentPath = (bgrBitmap == null? Global.defaultBackgroundImage : bgrBitmap);
		// When bgrBitmap is null, Global.defaultBackgroundImage is looked up through
		// Global.getImageID like any other packaged name.
		if(!currentPath.startsWith("user_"))
			backgroundResourceID = Global.getImageID(currentPath);
		else
			backgroundResourceID = -1;
	}
	
	public boolean initialized = false;
	/**
	 * The order of steps matters. The flags must be derived before the parts are placed, because
	 * isBitmapEnabled and isTextEnabled decide whether the parts are initialised. The widget's own
	 * size must be final before the parts are placed, because part percentages are relative to the
	 * widget's width and height.
	 */
	public void init(boolean usePercentages) {	
		super.init();
		
		// extract boolean values
		initStoredValues();
		
		if(text != null)			
			text.setParent(this);		
				
		if(bitmap != null)				
			bitmap.setParent(this);	
		
		int orientation = Screen.emuOrientation;
		double parentWidth, parentHeight;
		// A top-level widget is placed relative to the emulator screen, a nested one relative to
		// its parent's current size.
		if(getParent()==null){
			parentWidth=Screen.emuWidth;
			parentHeight=Screen.emuHeight;
		}else{
			parentWidth = getParent().getWidth();
			parentHeight = getParent().getHeight();	
		}
		// Portrait uses the portrait (P) percentages and any other value the landscape (L)
		// ones. Example: a parent 800 wide gives uw 8, so percentageLeftP 25 gives left 200.
		if(orientation==Configuration.ORIENTATION_PORTRAIT){
			if(usePercentages){
				double uw=parentWidth/100, uh=parentHeight/100;
				setPosition(percentageLeftP*uw, percentageTopP*uh, percentageWidthP*uw, percentageHeightP*uh);
			}
			
			// scale inner elements
			double w = getWidth() / 100F, h= getHeight() / 100F;
			
			// Part percentages are relative to this widget. Example: a widget 200 wide gives w 2,
			// so bitmap.percentageLeftP 10 places the bitmap at left 20.
			if(bitmap!=null){
				// reset bitmap to initial position and dimensions 
				bitmap.setPosition(w*bitmap.percentageLeftP, h*bitmap.percentageTopP, w*bitmap.percentageWidthP, h*bitmap.percentageHeightP);
				
				// cache again
				if(isBitmapEnabled)
					bitmap.init();
			}
			if(text!=null){
				text.setPosition(w*text.percentageLeftP, h*text.percentageTopP, w*text.percentageWidthP, h*text.percentageHeightP);
				if(isTextEnabled)
					text.init();
			}					
		}else{
			// Any orientation other than ORIENTATION_PORTRAIT, including an undefined value, takes
			// the landscape percentages.
			if(usePercentages){
				double uw=parentWidth/100, uh=parentHeight/100;
				setPosition(percentageLeftL*uw, percentageTopL*uh, percentageWidthL*uw, percentageHeightL*uh);
			}
			double w= getWidth()/100F, h=getHeight()/100F;
			if(bitmap!=null){
				// reset bitmap to initial position and dimensions 
				bitmap.setPosition(w*bitmap.percentageLeftL, h*bitmap.percentageTopL, w*bitmap.percentageWidthL, h*bitmap.percentageHeightL);				
				
				// cache again
				if(isBitmapEnabled)
					bitmap.init();
			}
			if(text!=null){			
				text.setPosition(w*text.percentageLeftL, h*text.percentageTopL, w*text.percentageWidthL, h*text.percentageHeightL);
				if(isTextEnabled)					
					text.init();
			}				
		}
		// init children
		if(children!=null && children.size()>0){
			// Children are re-initialised after this widget's size is settled, since they read
			// getParent().getWidth() and getHeight().
			for(Widget w : children){
				w.init();
			}
		}
		
		// set min size
		if(text!=null)
			setMinSize(text);
		
		// Rebuilds the inner-element list after the part flags are final and resets the cursor to
		// the widget itself. setNonLayout is applied from isUndetectable only on the first init,
		// or the first after a deep copy; later calls leave the current non-layout state as it is.
		resetInnerElementList();
		
		// set nonlayout to undetectable				
		if(!initialized)
			setNonLayout(isUndetectable());		
		
		initialize();
		initialized=true;
	}
	
	/**
	 * Localizes the label with Localization.getString; a null result creates no text control.
	 * Autosize is on only while update measures the label and center places it, and is then
	 * switched off. The widget's minimum size is raised to fit the label.
	 */
	private void init(float left, float top, float width, float height, String text) {
		String txt = Localization.getString(text);
		
		// init other values
		initStoredValues();
		
		// set position
		setPosition(left, top, width, height);
		rect.set(getLeft(), getTop(), getLeft()+width, getTop()+height);		
		
		// text label
		if(txt!=null){
			this.text=new TextControl(this);
			this.text.setText(txt);
			this.text.setSplitEnabled(true);
			this.text.setAutosize(true);
			this.text.setTextAlign(Align.middle);
			this.text.update();				
			this.text.center();
			this.text.setAutosize(false);			
			setMinSize(this.text); // the min size based on predefined text label
		}		
		
		resetInnerElementList();
		
		initialize();
		initialized=true;
	}
	
	/**
	 * do everything one time after cloning or loading a widget from xml
	 */
	public void initialize(){		
		// cache bitmap
		if(bitmap!=null)
			bitmap.cache();
	}
	
	/**
	 * Text splitting is enabled only while resizedByUser is true, which resize(vertical, grow,
	 * byUser, ...) sets for the length of that call only.
	 */
	protected void updateText(){
		if(isTextEnabled && text!=null){
			text.setSplitEnabled(resizedByUser);		
			text.update();
		}			
	}

	protected void updateBitmap(){
		if(isBitmapEnabled && bitmap!=null){
			bitmap.update();
		}
	}
	
	/**
	 * The GL objects are created lazily, and only for the background kinds that are enabled, then
	 * resized to the rect on every update. A rotation with a bitmap background marks the bitmap as
	 * changed, and any transparency or bitmap change sets invalidated so that the next draw
	 * reloads the GL state.
	 */
	protected void updateBackground(){
		setPosition(getLeft(), getTop());
		rect.set(getRawLeft(), getRawTop(), getRawLeft()+getWidth(), getRawTop()+getHeight());

		// TEXTURE
		if(isBackgroundBitmapEnabled){
			if(glTextureBackground==null)
				glTextureBackground=new GLTexture();
			glTextureBackground.set(rect.left, rect.top, getWidth(), getHeight());
		}						

		// COLOR
		if(isBackgroundColorEnabled){
			if(glColorBackground==null)
				glColorBackground=new GLSquare();
			glColorBackground.set(rect.left, rect.top, getWidth(), getHeight());
		}
		
		// GENERAL DIRTY FLAGS
		if(isBackgroundBitmapEnabled && orientationChanged)
			backgroundBitmapChanged=true;		
		if(transparencyChanged || backgroundBitmapChanged)
			invalidated=true;		
	}
	
	protected void updateChildren(){
		if(children!=null){
			for(Widget w : children)
				w.update();
		}
	}
	
	/**
	 * The background geometry is refreshed first, then the text, the bitmap and the children.
	 * Selection visuals come next, and orientationChanged is cleared last so that updateBackground
	 * still sees it.
	 */
	public void update() {
		updateBackground();
		updateText();
		updateBitmap();		
		updateChildren();	
		
		// check if the element was selected
		if(isSelected)
			updateSelection();	
		
		orientationChanged=false;
	}
	
	/**
	 * Requires glTextureBackground to be non-null; drawBackground only calls this when
	 * paintTexturedBgr confirms it. TexturesManager maps image names to GL texture ids, with -1
	 * meaning the name is not loaded yet. A loaded name is reused through setTextureID. An
	 * unloaded name is decoded from packaged resources, or from the game images folder for "user_"
	 * names, falling back to Global.empty_image when the file is missing. The previous texture is
	 * disposed, the new bitmap is uploaded and recycled, and its id is registered so that other
	 * widgets using the same name reuse it.
	 */
	protected void loadBackgroundTexture(){
		String bgr = (bgrBitmap == null? Global.defaultBackgroundImage : bgrBitmap);
		int texture = TexturesManager.getTexture(bgr);		
		
		// is texture already loaded
		if(texture==-1 || glTextureBackground.getTextureID() != texture){
			// get resource id
			if(!bgr.startsWith("user_"))
				backgroundResourceID = Global.getImageID(bgr);
			else
				backgroundResourceID = -1;			
			
			// does texture exist?
			if(texture==-1){
				// decode new texture
				Bitmap image;
				if(backgroundResourceID!=-1)
					image = BitmapFactory.decodeResource(Global.context.getResources(), backgroundResourceID);
				else{
					AndroidFile file = new AndroidFile(Global.currentGameImagesPath, bgr);
					if(file.exists())
						image = Global.decodeFile(file);
					else 
						image = BitmapFactory.decodeResource(Global.context.getResources(), Global.empty_image);
				}
					
				// recycle old texture if needed
				if(!glTextureBackground.isEmpty())
					glTextureBackground.dispose();
							
				// create
				glTextureBackground.loadGLTexture(image);

				image.recycle();
				
				// add texture
				TexturesManager.addTexture(bgr, glTextureBackground.getTextureID());
			}else
				glTextureBackground.setTextureID(texture);			
		}			
		
		// set correct texture mapping
		if(Screen.emuOrientation == Configuration.ORIENTATION_LANDSCAPE != isLandscape){
			// Reached only when the widget's stored orientation differs from the current one,
			// since the test reads (emuOrientation == LANDSCAPE) != isLandscape. The texture is then
			// rotated by 90 degrees one way or the other.
			if(isLandscape)
				glTextureBackground.setTextureVertex(GLTexture.TEXTURE_MAPPING_ROTATED_PLUS_90);
			else
				glTextureBackground.setTextureVertex(GLTexture.TEXTURE_MAPPING_ROTATED_MINUS_90);
		}else
			glTextureBackground.setTextureVertex(GLTexture.TEXTURE_MAPPING_NORMAL);
		
		// set transparency
		if(backgroundBitmapTransparencyChanged){
			// Dividing by 256 rather than 255 means 255 gives about 0.996 and 128 gives 0.5. The
			// flag is cleared so the opacity is only recomputed after
			// setBackgroundBitmapTransparency changes it.
			glTextureBackground.setOpacity(getBackgroundBitmapTransparency() / 256F);
			backgroundBitmapTransparencyChanged=false;
		}
	}
	
	/**
	 * The widget transparency becomes the alpha, for example 64 gives 0.25. Both flags are cleared
	 * here, so a transparency change is applied to the colour square once.
	 */
	protected void loadBackgroundColor(){
		if(backgroundColorChanged || transparencyChanged){
			glColorBackground.setColor(backgroundColor, getTransparency() / 256F);
			backgroundColorChanged=false;
			transparencyChanged=false;
		}
	}
	
	/**
	 * The paint decisions are recomputed only while invalidated; otherwise the cached booleans are
	 * reused each frame. If draw runs before update has created the GL objects, both decisions
	 * come out false and stay false until something invalidates again. The colour is drawn before
	 * the texture, so a texture lies over the colour when both are enabled.
	 */
	protected void drawBackground(){
		// check if texture update is needed
		if(invalidated){
			paintColoredBgr = isBackgroundColorEnabled && glColorBackground!=null;
			paintTexturedBgr = isBackgroundBitmapEnabled && glTextureBackground!=null;
			
			if(paintColoredBgr)
				loadBackgroundColor();
			if(paintTexturedBgr)
				loadBackgroundTexture();
			
			invalidated=false;
		}
		
		// DRAW bgr
		if(paintColoredBgr)
			glColorBackground.draw();
		if(paintTexturedBgr)
			glTextureBackground.draw();			
	}
	
	protected void drawBitmap(){
		if(isBitmapEnabled && bitmap!=null)
			bitmap.draw();
	}
	
	protected void drawText(){
		if(isTextEnabled && text!=null)
			text.draw();
	}
	
	protected void drawChildren(){
		if(children!=null){
			for(Widget w : children)
				w.draw();
		}
	}
	
	@Override
	public boolean draw(){
		// hide widget in game mode
		if(!isVisible() || isNonLayout() || isHidden)
			if(EmuManager.mode==Mode.play || EmuManager.mode==Mode.zoom)
				return false;
		
		try{		
			// background
			drawBackground();
			
			// build in events
			super.draw();

			// bitmap
			drawBitmap();
			
			// text
			drawText();

			// children
			drawChildren();

			return true;
		}catch(Exception e){
			if(Log.DEBUG)
				Log.log("button draw error : " + e.getMessage());
			return false;
		}
	}
		
	@Override
	public boolean select() {
		if(super.select())
			return true;	
				
		return false;		
	}
	
	/**
	 * Ignores the coordinates, selects this widget and returns it.
	 */
	public Widget select(float x, float y) {
		select();
		return this;
	}
	
	@Override
	public void unselect(){
		super.unselect();
		for(BasicElement e : innerElements)
			e.unselect();		
		selectedInnerIndex = -1;
	}
	
	@Override
	public boolean onDoubleTap(MotionEvent event) {
		// open the widget options dialogue
		ModeManager.getDesignMode().showWidgetOptions(this);
		return true;
	}
	
	/**
	 * event triggered while the button is moved by the user
	 * note : the move will only take place if the button is not locked
	 */
	@Override
	public void onMove(float distanceX, float distanceY, MotionEvent event) {
		// update runs after each accepted move so that the rect and the GL background follow the
		// new position.
		if(!isLocked()){
			super.onMove(distanceX, distanceY, event);
			update();
		}
	}
	
	/**
	 * Null is ignored. The text control is created lazily, and the minimum size is taken from it
	 * only when it is first created.
	 */
	public void setText(String text){
		if(text==null)
			return;		
		
		if(this.text==null){
			this.text = new TextControl(this);
			this.text.setTextAlign(Align.middle);
			setMinSize(this.text);
		}
		this.text.setText(text);
	}
	
	/**
	 * Returns an empty string rather than null when there is no label.
	 */
	public String getText(){
		if(text!=null) 
			return text.getText();
		return "";
	}	
	
	public TextControl getTextData(){
		return text;
	}
	
	/**
	 * Returns the same value as getType.
	 */
	public WidgetType getAction(){
		return type;
	}
	
	public void setType(WidgetType type){
		this.type=type;
	}

	/**
	 * set the transparency of the widget
	 * @param transparency in 2^8
	 */
	@Override
	public void setTransparency(int transparency) {
		super.setTransparency(transparency);
	}
	
	/**
	 * Null and empty names are ignored. On first creation autosize is on only while the bitmap is
	 * loaded and centred. Percentages are flushed for isLandscape so that later init and
	 * orientation changes restore this placement, and the minimum size only ever grows to fit.
	 */
	public void setBitmap(String resourceName){
		if(resourceName==null)
			return;
		
		if(resourceName.equals(""))
			return;

		if(bitmap==null){
			bitmap = new BitmapControl(this);
			bitmap.setAutosize(true);
			bitmap.setBitmap(resourceName);			
			bitmap.center();
			bitmap.setAutosize(false);
		}else
			bitmap.setBitmap(resourceName);			
		
		bitmap.flushPercentage(isLandscape);
		
		setMinSize(bitmap);
	}
	
	public String getBitmapName(){
		if(bitmap==null)
			return "";
		return bitmap.getResourceName();
	}
	
	public int getBitmapID(){
		if(bitmap==null)
			return -1;
		return bitmap.getResourceID();
	}

	public WidgetType getType() {
		return type;
	}
	
	public RectF getRect() {
		return rect;
	}
	
	public long getZIndex() {
		return zIndex;
	}

	public void setZIndex(long zIndex) {
		this.zIndex = zIndex;
	}
	
	public boolean isOnlyTappable(){
		return isOnlyTappable;
	}
	/**
	 * Stores null for true and false otherwise, matching the convention read by initStoredValues.
	 */
	public void setOnlyTappable(boolean status){
		this.isOnlyTappable = status;
		onlyTappable = status ? null:false;
	}
	
	public boolean isInFolder(){
		if(getParent()==null)
			return false;		
		return getParent() instanceof FolderDialog;
	}
	
	public BitmapControl getBitmap(){
		return bitmap;
	}
	
	public boolean hasSelectedChildren(){
		return selectedChildren!=null && selectedChildren.size()>0;
	}
	
	/**** START CHILDS ****/
	public List<Widget> getSelectedChildren(){
		return selectedChildren;
	}
	
	public Widget getSelectedChild(){
		return selectedChild;
	}
	
	/**
	 * remove the current selected family
	 */
	public void clearSelectedChildren(){
		// Keeps the list instance, only emptying it, and drops the primary child.
		if(selectedChildren == null)
			return;
		
		selectedChild = null;
		selectedChildren.clear();
	}
	
	/**
	 * add new child to the selection
	 */
	public void selectChild(Widget selectedWidget){	
		if(selectedWidget==null)
			return;
		
		// set child
		if(selectedChild==null)
			selectedChild=selectedWidget;
		
		if(selectedChildren==null)
			selectedChildren= new LinkedList<Widget>();
		
		if(!selectedChildren.contains(selectedWidget))
			selectedChildren.add(selectedWidget);
	}
	
	/**
	 * remove one child from the selection
	 */
	public void removeSelectedChild(Widget selectedWidget){
		if(selectedWidget==null)
			return;
		
		if(selectedChildren==null)
			return;
		
		if(selectedWidget == selectedChild)
			selectedChild=null;
		
		selectedChildren.remove(selectedWidget);
	}
	
	public boolean hasChildren(){
		return children!=null && children.size()>0;
	}	
	
	/**
	 * The parent is set before insertion. No duplicate check is made, and an index outside 0..size
	 * throws IndexOutOfBoundsException from List.add.
	 */
	public void addChild(int index, Widget w){
		if(children==null)
			children = new ArrayList<Widget>();		
		w.setParent(this);	
		children.add(index, w);
	}
	
	public void addChild(Widget w){
		if(children==null)
			children = new ArrayList<Widget>();		
		w.setParent(this);	
		children.add(w);
	}
	
	/**
	 * Also drops the widget from the selection and from the primary slot. The return value tells
	 * whether it was in children; the removed widget's parent is not reset.
	 */
	public boolean removeChild(Widget w){
		if(children==null || children.size()==0)
			return false;
		
		boolean status = children.remove(w);
		if(hasSelectedChildren()){
			selectedChildren.remove(w);
			if(selectedChild!=null && selectedChild.equals(w))
				selectedChild=null;
		}
		return status;		
	}
	
	/**** END CHILDS ****/
	
	public Widget getTopMostParent(){
		if(getParent()==null)
			return this;
		else
			return ((Widget)getParent()).getTopMostParent();
	}
	
	public long getDesignIndex() {
		return designIndex;
	}

	public void setDesignIndex() {
		this.designIndex = System.currentTimeMillis();
	}
	
	/**
	 * The order is text first, then bitmap. A part that is absent or disabled is left out, so the
	 * cursor cannot reach it.
	 */
	public void resetInnerElementList() {	
		selectedInnerIndex = -1;
		innerElements.clear();   
		if(isTextEnabled && text!=null)
			innerElements.add(text);
		if(isBitmapEnabled && bitmap!=null)
			innerElements.add(bitmap);
	}

	public BasicElement getCurrentInnerElement() {
		// A cursor of -1 means the widget itself is the target, so null is returned.
		if(innerElements.size() == 0 || selectedInnerIndex == -1)
			return null;	
		return innerElements.get(selectedInnerIndex);
	}
	
	/**
	 * Advances the cursor and unselects the part it leaves. Example with both parts present:
	 * successive calls return text, then bitmap, then null with the cursor back at -1, then text
	 * again.
	 */
	public BasicElement getNextInnerElement(){
		if(innerElements.size() == 0)
			return null;
		
		if(selectedInnerIndex > -1)
			innerElements.get(selectedInnerIndex).unselect();
		
		++selectedInnerIndex;
		if(selectedInnerIndex > innerElements.size()-1){
			selectedInnerIndex = -1;
			return null;
		}
		
		return innerElements.get(selectedInnerIndex);		
	}
	
	/**
	 * When the cursor wraps to -1 nothing is selected, and the widget itself is the target of
	 * moves and resizes again.
	 */
	public void selectInnerElement(){
		BasicElement currentElement = getNextInnerElement();
		if(currentElement!=null)			
			currentElement.select();		
	}
	
	@Override
	public void moveToDirection(Direction direction){
		if(selectedInnerIndex==-1){
			super.moveToDirection(direction);
			flushPercentage();
		}else{
			innerElements.get(selectedInnerIndex).moveToDirection(direction);
			innerElements.get(selectedInnerIndex).flushPercentage(isLandscape);
		}	
		update();
	}
	
	/**
	 * Routed like moveToDirection; super.setPosition is called directly for the widget itself.
	 */
	public void setElementSize(float left, float top, float width, float height){
		if(selectedInnerIndex==-1){
			super.setPosition(left, top, width, height);
			flushPercentage();
		}else{
			innerElements.get(selectedInnerIndex).setPosition(left, top, width, height);
			innerElements.get(selectedInnerIndex).flushPercentage(isLandscape);
		}	
		update();
	}
	
	/**
	 * Returns a new object each time. For the widget it uses getLeft/getTop, for a part that
	 * part's own coordinates.
	 */
	public RectangleF getElementSize(){
		RectangleF r;
		int index = selectedInnerIndex;
		if(index==-1)
			r=new RectangleF(getLeft(), getTop(), getWidth(), getHeight());
		else{
			BasicElement e = innerElements.get(index);
			r=new RectangleF(e.getLeft(), e.getTop(), e.getWidth(), e.getHeight());							
		}	
		return r;
	}
	
	/**
	 * Example: two user presses 400 ms apart with skipOnDoublePress set. The second press still
	 * resizes, but skipResize is true, so it neither marks the background bitmap changed nor
	 * refreshes lastResize. resizedByUser is reset afterwards, so it is only true during this
	 * call.
	 */
	public void resize(boolean vertical, boolean grow, boolean byUser, boolean skipOnDoublePress, int amount){
		resizedByUser=byUser;
		skipResize=skipOnDoublePress && byUser && System.currentTimeMillis()-lastResize<1000;
		resize(vertical, grow, amount);		
		resizedByUser=false;
	}
	
	@Override
	public void resize(boolean vertical, boolean grow, int amount) {	
		if(selectedInnerIndex==-1){						
			super.resize(vertical, grow, amount);	
			flushPercentage();
			
			if(isBackgroundBitmapEnabled){
				if(resizedByUser){
					if(!skipResize){
						backgroundBitmapChanged = true;
						lastResize = System.currentTimeMillis();
					}
				}else{
					backgroundBitmapChanged = true;
					lastResize = System.currentTimeMillis();
				}
			}
				
			
		}else{
			innerElements.get(selectedInnerIndex).resize(vertical, grow, amount);
			innerElements.get(selectedInnerIndex).flushPercentage(isLandscape);
		}
		update();
	}
	
	/**
	 * Only parts currently in innerElements are flushed, so a disabled text or bitmap keeps its
	 * old percentages.
	 */
	public void flushPercentage(){
		super.flushPercentage(isLandscape);	
		for(BasicElement e : innerElements)
			e.flushPercentage(isLandscape);
	}
	
	/**
	 * Only raises the minimums, never lowers them.
	 */
	private void setMinSize(BasicElement e){
		if(getMinWidth()<e.getMinWidth())
			setMinWidth(e.getMinWidth());
		if(getMinHeight()<e.getMinHeight())
			setMinHeight(e.getMinHeight());
	}
	
	/**
	 * Never returns null; it creates the list so callers can add to it directly.
	 */
	public List<Widget> getChildren(){
		if(children==null)
			children = new ArrayList<Widget>();
		return children;
	}
	
	/**
	 * Takes raw coordinates and converts them to this widget's local space before testing. Only
	 * direct children are checked, from the last to the first, so the child added last wins where
	 * children overlap.
	 */
	public Widget getChildAtCoordinate(float x, float y){
		if(children==null)
			return null;
		
		x = x-getRawLeft();
		y = y-getRawTop();
		
		Widget result = null;		
		
		// get the last element which is hit by the user - is the top most widget
		for(int s=children.size()-1;s>=0;s--){		
			Widget w = children.get(s);
			if(w.containsPoint(x, y)){
				result=w;
				break;
			}
		}
			
		return result;
	}
	
	public int getSelectedInnerIndex() {
		return selectedInnerIndex;
	}
	
	/**
	 * Repeats init's placement, but truncates the parent size to int before taking percentages (a
	 * parent 801.6 wide gives uw 8.01), and repositions the parts without re-initialising or
	 * re-caching them. Children recurse with the same orientation. orientationChanged is set
	 * before update so that updateBackground marks the bitmap background dirty.
	 */
	public void onOrientationChange(int orientation) {
		double parentWidth, parentHeight;
		if(getParent()==null){
			parentWidth=Screen.emuWidth;
			parentHeight=Screen.emuHeight;
		}else{
			parentWidth = (int) getParent().getWidth();
			parentHeight = (int) getParent().getHeight();	
		}
		if(orientation==Configuration.ORIENTATION_PORTRAIT){				
			double uw=parentWidth/100, uh=parentHeight/100;
			setPosition(percentageLeftP*uw, percentageTopP*uh, percentageWidthP*uw, percentageHeightP*uh);
			
			// scale inner elements
			double w = getWidth() / 100F, h= getHeight() / 100F;
			
			if(bitmap!=null){
				// reset bitmap to initial position and dimensions 
				bitmap.setPosition(w*bitmap.percentageLeftP, h*bitmap.percentageTopP, w*bitmap.percentageWidthP, h*bitmap.percentageHeightP);				
			}
			if(text!=null){
				text.setPosition(w*text.percentageLeftP, h*text.percentageTopP, w*text.percentageWidthP, h*text.percentageHeightP);				
			}					
		}else{			
			double uw=parentWidth/100, uh=parentHeight/100;
			setPosition(percentageLeftL*uw, percentageTopL*uh, percentageWidthL*uw, percentageHeightL*uh);
			double w= getWidth()/100F, h=getHeight()/100F;
			if(bitmap!=null){
				// reset bitmap to initial position and dimensions 
				bitmap.setPosition(w*bitmap.percentageLeftL, h*bitmap.percentageTopL, w*bitmap.percentageWidthL, h*bitmap.percentageHeightL);				
			}
			if(text!=null){			
				text.setPosition(w*text.percentageLeftL, h*text.percentageTopL, w*text.percentageWidthL, h*text.percentageHeightL);				
			}				
		}
		// children
		if(children!=null && children.size()>0){
			for(Widget w : children){
				w.onOrientationChange(orientation);
			}
		}		
		
		orientationChanged=true;
		
		update();
	}
	
	/**
	 * called after a widget was dropped onto me, passes the drop on to the dropped widget
	 * @param droppedWidget the widget which was dropped
	 */
	public void onDrop(Widget droppedWidget, float trueX, float trueY, float width, float height){
		// The roles swap: the dropped widget receives onDropAtMe with this widget as its argument.
		if(droppedWidget!=null)
			droppedWidget.onDropAtMe(this, trueX, trueY, width, height);
	}	
	
	/**
	 * called if another widget was dropped at his position
	 * @param droppedWidget the widget which was dropped
	 * @param trueX the x position where the widget was dropped
	 * @param trueY the y position where the widget was dropped
	 * @param width width of the new widget
	 * @param height height of the new widget
	 */
	public void onDropAtMe(Widget droppedWidget, float trueX, float trueY, float width, float height){
		return;
	}
	
	/**
	 * called after a another widget was dropped onto me
	 * @param droppedWidget the widget which was dropped
	 */
	public void onDropAnotherWidget(Widget droppedWidget){
		return;
	}
	
	/**
	 * is allowed if a widget is flushed into me
	 */
	@Override
	public boolean moveInside(int x, float actionX, float actionY){
		return true;
	}
	
	/**
	 * is allowed if a widget is flushed outside me
	 */
	public boolean moveOutside(int x, float actionX, float actionY){
		return true;
	}
	
	/**
	 * called if another widget was dragged onto me
	 * @param draggedWidget the widget which was dragged
	 */
	public void onDragAnotherWidget(Widget draggedWidget){
		return;
	}
	
	/**
	 * Only logs when Log.DEBUG is set.
	 */
	public void delete() {
		if(Log.DEBUG)
			Log.log(String.format("Widget[%s].delete", getName()));
	}
	
	/**
	 * dispose the resources of widget and its parts
	 */
	public void dispose(){
		// The widget is unregistered from EmuManager first, then its GL texture and its bitmap and
		// text parts are released.
		EmuManager.deleteWidget(this);
		if(glTextureBackground!=null)
			glTextureBackground.dispose();
		if(bitmap!=null)
			bitmap.dispose();
		if(text!=null)
			text.dispose();		
		
		if(Log.DEBUG)
			Log.log(String.format("Widget[%s].dispose", getName()));
	}
	
	public void onFirstSave(){
		if(Log.DEBUG)
			Log.log(String.format("Widget[%s].onFirstSave", getName()));
	}
	
	/**
	 * Example: with a raw left of 150, an input of 200 gives a local left of 50.
	 */
	public float rawToLocalLeft(float leftP){
		return leftP-getRawLeft();
	}
	public float rawToLocalTop(float topP){
		return topP-getRawTop();
	}
	
	/**
	 * Design mode and the other modes each use their own stamp, the design index and the z index,
	 * each set to the current time.
	 */
	public void bringToFront(){
		if(EmuManager.mode==Mode.design)
			setDesignIndex();
		else
			setZIndex(System.currentTimeMillis());
	}
	
	@Override
	public void unLock(){
		// Design mode is told that a drag has started only after the base unlock has run.
		super.unLock();
		ModeManager.getDesignMode().onStartWidgetDrag(this);
	}
	
	@Override
	public void unLock(float x, float y){
		super.unLock(x, y);
		ModeManager.getDesignMode().onStartWidgetDrag(this);
	}
	
	/**
	 * An unchanged colour is ignored. A change only reaches the GL square at the next draw that
	 * runs while invalidated.
	 */
	public void setBackgroundColor(int color){
		if(backgroundColor==color)
			return;
		
		backgroundColor = color;
		backgroundColorChanged=true;
	}
	
	public boolean isBackgroundColorEnabled(){
		return isBackgroundColorEnabled;
	}
	
	public void setPassThrough(boolean status){
		if(isPassThrough==status)
			return;
		// Stores true or null, so false is never written.
		passThrough=status ? true : null;
		isPassThrough=status;
	}
	
	public boolean isTextEnabled() {
		return isTextEnabled;
	}

	/**
	 * innerElements is not rebuilt here; the change reaches the cursor only at the next
	 * resetInnerElementList.
	 */
	public void setTextEnabled(boolean textEnable) {
		this.isTextEnabled = textEnable;
		this.textEnabled = textEnable ? null : false;
	}
	
	public boolean isBitmapEnabled() {
		return isBitmapEnabled;
	}

	public void setBitmapEnabled(boolean bitmapEnable) {
		this.isBitmapEnabled = bitmapEnable;
		this.bitmapEnabled = bitmapEnable ? null : false;
	}	
	
	/**
	 * Stores null for enabled. The colour flag is raised so the square is recoloured on the next
	 * invalidated draw.
	 */
	public void setBgrColorEnabled(boolean enable) {
		if(isBackgroundColorEnabled==enable)
			return;
		
		isBackgroundColorEnabled=enable;
		backgroundColorChanged=true;
		bgrColorEnabled=enable ? null : false;
	}
	
	private void setLandscape(boolean value){
		isLandscape = value;
		landscape = value ? null : false;
	}
	
	public boolean isResizedByUser() {
		return resizedByUser;
	}
	
	public String getBackgroundBitmap() {
		return bgrBitmap == null? Global.defaultBackgroundImage : bgrBitmap;
	}
	
	/**
	 * Null, the empty string and the default image name are all stored as null. Example: passing
	 * Global.defaultBackgroundImage while bgrBitmap is null is a no-op. The bitmap is only marked
	 * as changed when the bitmap background is enabled.
	 */
	public void setBackgroundBitmap(String bitmap) {
		String source = bgrBitmap == null? "" : bgrBitmap;
		String target = bitmap == null? "" : bitmap;
		
		if(target.equals(Global.defaultBackgroundImage))
			target="";
		
		if(source.equals(target))
			return;
		
		// handle default value
		bgrBitmap = target.equals("") ? null : target;

		if(isBackgroundBitmapEnabled)
			backgroundBitmapChanged=true;
	}
	
	public boolean isBackgroundBitmapEnabled() {
		return isBackgroundBitmapEnabled;
	}
	
	public void setBackgroundBitmapEnabled(boolean enabled){
		if(isBackgroundBitmapEnabled==enabled)
			return;		
		isBackgroundBitmapEnabled=enabled;
		backgroundBitmapChanged=true;
		// Stores true or null, the opposite of the null-means-on convention used by most flags.
		bgrBitmapEnabled=enabled ? true : null;
	}	
	
	public int getBackgroundBitmapTransparency() {
		return backgroundBitmapTransparency;
	}
	
	public void setBackgroundBitmapTransparency(int transparency) {
		if(backgroundBitmapTransparency==transparency)
			return;		
		backgroundBitmapTransparency=transparency;
		backgroundBitmapTransparencyChanged=true;
		// handle default value
		bgrBitmapTransparency=transparency==255 ? null : transparency;
	}
	
	public boolean isVisible() {
		return isVisible;
	}	
	
	public void setVisible(boolean visible) {
		this.isVisible = visible;
		// Stores null for visible, so only hidden widgets write the element.
		this.visible = visible ? null : false;
	}
	
	public boolean isUndetectable() {
		return isUndetectable;
	}
	
	public void setUndetectable(boolean undetectable) {
		this.isUndetectable=undetectable;
		// Does not call setNonLayout; init applies isUndetectable to the non-layout state only on
		// its first run.
		this.undetectable = undetectable ? true : null;
	}
	
	public void setDeativateOnLeave(boolean value) {
		this.isDeactivatedOnLeave=value;
		deactOnLeave = value ? null : false;
	}
	
	public boolean isEditable()
	{
		return true;
	}
	
	/**
	 * Every call returns the same static list.
	 */
	public static List<Widget> getListHelper()
	{
		if(listHelper == null)
		{
			listHelper = new ArrayList<Widget>();
		}
		
		return listHelper;
	}
	
	public void invalidate(){
		// Forces the next draw to recompute its paint decisions and reload colour and texture.
		invalidated = true;
	}
			
	public Layer parentLayer;
	public void setParentLayer(Layer parentLayer){
		this.parentLayer=parentLayer;
	}
	
	/**
	 * Refreshed by initStoredValues and by loadBackgroundTexture whenever the texture is reloaded.
	 */
	public int getBackgroundResourceID(){
		return backgroundResourceID;
	}
}
