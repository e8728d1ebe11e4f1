/*
 * Shows a dialog of six save-state slots and, depending on the SaveStateAction it was built with,
 * either saves the emulator state into the tapped slot or loads it from there. Each slot uses a
 * "Save<n>" folder under the current game root, holding "save_v2.sav" and a "screenshot.png"
 * written right after saving. The constructor fills the slot list and binds an adapter whose rows
 * show date, time, size and screenshot for occupied slots, in red text in save mode and light grey
 * in load mode. Deleting a slot asks for confirmation, then marks it empty and refreshes the list
 * in place.
 */
package ralrolia.magicbox;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import fentenix.Global;
import fentenix.IO.AndroidFile;
import fentenix.controls.Dialog;
import fentenix.dosbox.Input;
import fentenix.graphics.EmuVideo;
import fentenix.locales.Localization;

public class uiSaveState extends Dialog {
	public static ZipOutputStream zipOut;
	private SaveStateAction action;	
	public static byte[] buf=new byte[1024];	
	/**
	 * One entry per row; position p holds slot ID p+1, which the delete handler depends on when it
	 * maps a row back to its entry.
	 */
	public List<SaveStateSlot> list;
	
	public uiSaveState(Context context,SaveStateAction action) {
		super(context);
		list=new ArrayList<SaveStateSlot>();
		this.action=action;
		// The layout must be set before loadAdapter, which looks up the list view inside it.
		setContentView(R.layout.savestate);
		loadAdapter();
		if (action==SaveStateAction.save) {
			setCaption("genset_menu_savestate");
		} else {
			setCaption("genset_menu_loadstate");
		};		
	}

	/**
	 * Makes sure Save<slotNumber>/save_v2.sav exists under the game root and opens it with mode
	 * "rwt", returning the descriptor from getFD; creating or opening failures both yield -1. The
	 * Save folder itself is not created here.
	 */
	public static int createZip(int slotNumber) {	
		AndroidFile file=new AndroidFile(AppGlobal.currentGameRootPath,"Save"+slotNumber+"/save_v2.sav");

		if (!file.exists()) { 
			try {						
				file.createNewFile();				
			} catch (Exception e1) {
				return -1;
			}							
		};
		
		try {
			return file.getFD("rwt");			
		} catch (Exception e) {			
			e.printStackTrace();
			return -1;
		}	
		
	}
	
	private void loadAdapter() {
		// Slot IDs 1 to 6 are added in order, so list index equals slot ID minus one.
		list.add(new SaveStateSlot(1));
		list.add(new SaveStateSlot(2));
		list.add(new SaveStateSlot(3));
		list.add(new SaveStateSlot(4));
		list.add(new SaveStateSlot(5));
		list.add(new SaveStateSlot(6));	
		
		final ListView listView=(ListView)findViewById(R.id.savestate_listview);
		SaveStateAdapter adapter=new SaveStateAdapter(this.getContext(), android.R.layout.simple_list_item_1, list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
				SaveStateSlot slot=(SaveStateSlot)listView.getItemAtPosition(position);
				if (slot==null) return;		
				// Built for both actions; in save mode it may not exist yet.
				AndroidFile folder=new AndroidFile(AppGlobal.currentGameRootPath,"Save"+slot.getSlotID());			
				if (action==SaveStateAction.save) {										
					// The folder is created first so the screenshot written next has somewhere to
					// go; saveState itself is given only the slot ID.
					if (!folder.exists()) folder.mkdirs();					
					Input.saveState(slot.getSlotID());					
					EmuVideo.createScreenshot(new AndroidFile(folder,"screenshot.png"));
					dismiss();
				} else {				
					// Taps on empty slots do nothing in load mode and the dialog stays open.
					if (slot.isEmpty) return;
					AndroidFile file=new AndroidFile(folder,"save_v2.sav");	
					try {
						// Files reached through SAF are passed as a descriptor opened read-only;
						// otherwise -1 is passed and loadState gets only the slot ID. If opening
						// fails, the error is printed and the dialog still closes.
						Input.loadState(slot.getSlotID(), file.isSaf()?file.getFD("r"):-1);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					dismiss();
				}	
			}
		});
	}
	
	class SaveStateAdapter extends ArrayAdapter<SaveStateSlot> {
		private List<SaveStateSlot> items;
		private int whiteColor;

		
		public SaveStateAdapter(Context context, int textViewResourceId, List<SaveStateSlot> objects) {
			super(context, textViewResourceId, objects);
			this.items=objects;	
			whiteColor=Color.parseColor("#efefef");
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ContentHolder holder=null;			
			// A row and its holder are built only when no recycled view is given; a recycled view
			// brings its holder back through getTag below.
			if (convertView==null) {
				convertView=getLayoutInflater().inflate(R.layout.savestate_item,null);				
				TextView date=(TextView)convertView.findViewById(R.id.date);
				TextView time=(TextView)convertView.findViewById(R.id.time);
				TextView slot=(TextView)convertView.findViewById(R.id.slotnumber);
				TextView size=(TextView)convertView.findViewById(R.id.size);
				ImageView screenshot=(ImageView)convertView.findViewById(R.id.screenshot);
				ImageView delete=(ImageView)convertView.findViewById(R.id.delete);
				
				if (action==SaveStateAction.save) {
					date.setTextColor(Color.RED);
					time.setTextColor(Color.RED);	
				} else {
					date.setTextColor(whiteColor);
					time.setTextColor(whiteColor);
				};				
				if (action==SaveStateAction.save) {
					size.setTextColor(Color.RED);
				} else {
					size.setTextColor(whiteColor);
				};					

				holder=new ContentHolder(slot,screenshot,date,time,size,delete);				
				convertView.setTag(holder);
				// The delete icon carries the same holder, so its click handler can read the slot
				// number shown in that row.
				delete.setTag(holder);
				delete.setOnClickListener(onDelete);
			};
			
			SaveStateSlot slot=items.get(position);
			if (slot==null) return convertView;
			if (holder==null) holder=(ContentHolder)convertView.getTag();						
			holder.slot.setText(""+slot.getSlotID());
			// Empty slots clear the text, hide the delete icon and show a placeholder image.
			if (slot.isEmpty) {
				holder.date.setText("");
				holder.time.setText("");
				holder.size.setText("");
				holder.delete.setVisibility(View.GONE);
				holder.screenshot.setImageResource(R.drawable.img_empty);
			} else {
				holder.delete.setVisibility(View.VISIBLE);
				holder.date.setText(slot.date);
				holder.time.setText(slot.time);
				holder.size.setText(slot.size);
				holder.screenshot.setImageBitmap(Global.decodeFile(slot.screenshot));
			};				
			
			return convertView;
		}
		
		private View.OnClickListener onDelete=new View.OnClickListener() {			
			@Override
			public void onClick(View view) {			
				final Dialog dialog=new Dialog(Global.context);
				dialog.setContentView(R.layout.collection_item_delete);
				dialog.setCaption("common_delete");
				dialog.setSize(260,ViewGroup.LayoutParams.WRAP_CONTENT);
				((TextView)dialog.getView().findViewById(R.id.message)).setText(Localization.getString("msg_delete_savestate"));
				View.OnClickListener listener=new View.OnClickListener() {
					@Override
					public void onClick(View button) {
						if (button.getId()==R.id.confirm) {
							ContentHolder holder=(ContentHolder)view.getTag();								
							// The row text holds the slot ID, so slot 3 maps back to items index
							// 2.
							SaveStateSlot slot=items.get(Integer.parseInt(holder.slot.getText().toString())-1);
							slot.screenshot.delete();
							slot.saveFile.delete();		
							// Marking the slot empty makes the next getView clear its row once
							// notifyDataSetChanged runs.
							slot.isEmpty=true;
							slot.date=null;
							notifyDataSetChanged();
						};						
						dialog.dismiss();
					};
				};
				dialog.getView().findViewById(R.id.confirm).setOnClickListener(listener);
				dialog.getView().findViewById(R.id.close).setOnClickListener(listener);																		
				dialog.show();
			};
		};		
	};
	
	private class ContentHolder {
		public TextView slot;
		public ImageView screenshot;
		public TextView date;
		public TextView time;
		public TextView size;
		public ImageView delete;
		
		public ContentHolder(TextView slot,ImageView screenshot,TextView date,TextView time,TextView size,ImageView delete) {
			this.slot=slot;
			this.screenshot=screenshot;
			this.date=date;
			this.time=time;
			this.size=size;
			this.delete=delete;
		};
	};
};
