/*
 * Duplicates a game's data folder under Global.gamesDataPath into a new folder named by a random
 * UUID, inside a dialog that first asks for the new title and whether screenshots come along.
 * Pressing confirm swaps the input panel for a progress panel, builds the new CollectionItem and
 * starts CopyGameProfile with the data root, old ID and new ID. The task counts the files first
 * and then copies them recursively while publishing progress. When it finishes it shows a success
 * or failure message, hands the new item to the DuplicateEventListener on success, and dismisses
 * the dialog.
 */
package fentenix.collection;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import fentenix.Global;
import fentenix.IO.AndroidFile;
import fentenix.R;
import fentenix.controls.Dialog;
import fentenix.logging.MessageInfo;

class CollectionItemDuplicate extends Dialog {

    private CopyGameProfile worker;
    private LinearLayout initPanel;
    private LinearLayout progressPanel;
    private ProgressBar progressBar;
    private EditText title;
    private ImageButton confirm;
    private CollectionItem oldGame;
    private CollectionItem newGame;
    private CheckBox duplicateScreenshots;

    @Override
    public void onSetLocalizedLayout() {
        localize(R.id.game_profile_duplicate_new_title,"gameprof_duplicate_new_title");
        localize(R.id.game_profile_duplicate_copyscreenshots,"gameprof_duplicate_duplication_copyscr");
        localize(R.id.game_profile_duplicate_duplicating,"gameprof_duplicate_duplicating");
    }

    public CollectionItemDuplicate(Context context,CollectionItem game) {
        super(context);

        setContentView(R.layout.collection_item_duplicate);
        setCaption("common_duplicate");

        initPanel = (LinearLayout)findViewById(R.id.game_profile_duplicate_initpanel);
        progressPanel = (LinearLayout)findViewById(R.id.game_profile_duplicate_progresspanel);
        progressBar = (ProgressBar)findViewById(R.id.game_profile_duplicate_progressbar);
        title = (EditText)findViewById(R.id.game_profile_duplicate_newtitle);
        confirm = (ImageButton)findViewById(R.id.game_profile_duplicate_confirm);
        duplicateScreenshots = (CheckBox)findViewById(R.id.game_profile_duplicate_copyscreenshots);

        initPanel.setVisibility(View.VISIBLE);
        progressPanel.setVisibility(View.GONE);

        title.setText(game.getDescription());
        confirm.setOnClickListener(confirmEvent());

        // The source item is kept so that confirm can read its avatar and ID; the title field only
        // starts out as a copy of its description.
        this.oldGame = game;
    }

    public View.OnClickListener confirmEvent(){

        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                setOnCloseDialogEventListener(new OnCloseDialogEventListener() {
                    @Override
                    public boolean onClose() {
                        return false;
                    }
                });

                // Disabling confirm keeps a second click from starting another copy task into
                // another new folder.
                confirm.setEnabled(false);
                setCancelable(false);
                worker = new CopyGameProfile();
                initPanel.setVisibility(View.GONE);
                progressPanel.setVisibility(View.VISIBLE);

                // The copy reuses the old avatar file name and takes the edited title. Its random
                // UUID is both its ID and the name of the destination folder.
                newGame = new CollectionItem(oldGame.getAvatar(),title.getText().toString(), UUID.randomUUID().toString());
                // A ticked checkbox means screenshots are copied, so the exclusion flag is its
                // negation.
                worker.excludeScreenshots = !duplicateScreenshots.isChecked();
                // The argument order (root path, source folder, destination folder) must match
                // strings[0], strings[1] and strings[2] in doInBackground.
                worker.execute(Global.gamesDataPath,oldGame.getID(),newGame.getID());
            }
        };
    }

    /**
     * Runs the copy off the UI thread. Progress values arrive as (current, max) pairs, and the
     * result is the status string "OK" or "ERROR".
     */
    class CopyGameProfile extends AsyncTask<String,Integer,String> {

        private int maxSteps = 0;
        private int currentStep = 0;
        private boolean progressStarted = false;
        public boolean excludeScreenshots = false;
        /**
         * Counts regular files recursively into maxSteps, skipping the same folders as folderCopy
         * so that the maximum matches the number of progress updates. For example, a root with 3
         * files and a Temp folder of 5 files gives 3. A plain file as the root counts as 1, and a
         * directory that cannot be listed adds nothing.
         */
        void countFiles(File file){

            if(!file.isDirectory()) {
                maxSteps++;
                return;
            }

            File[] files = file.listFiles();
            if(files==null)return;
            for (File f : files) {

                // Temp is always skipped, Screenshots only when excluded
                if(f.isDirectory()){
                    if(excludeScreenshots && f.getName().equals("Screenshots"))
                        continue;
                    if(f.getName().equals("Temp"))
                        continue;
                }

                countFiles(f);

            }

        }

        /**
         * Mirrors the src tree into dest. Files are streamed through a 1 KB buffer, and
         * directories are created before their children are copied into them. Temp folders are
         * always skipped, and Screenshots folders are skipped only when excludeScreenshots is set.
         */
        void folderCopy(AndroidFile src,AndroidFile dest) throws IOException{

            if(!src.isDirectory()) {

                InputStream in = src.openInputStream();
                OutputStream out = dest.openOutputStream();
                try {
                    // If either stream could not be opened, the copy fails with an IOException,
                    // and the finally block still closes whichever stream did open.
                    if (in == null || out == null) throw new IOException("Cannot copy " + src.getName());

                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = in.read(buffer)) > 0) {
                        out.write(buffer, 0, length);
                    }
                } finally {
                    if (in != null) in.close();
                    if (out != null) out.close();
                }

                // Because of the post-increment, the reported value is the count before this file.
                // With 3 files the bar receives 0, 1 and 2 against a maximum of 3.
                publishProgress(currentStep++,maxSteps);
                return;
            }
            if(!dest.exists())
                dest.mkdir();

            AndroidFile[] files = src.listFiles();
            // When a directory cannot be listed, its destination folder is still created but left
            // empty.
            if(files==null)return;
            for (AndroidFile f : files) {

                if(f.isDirectory()){
                    if(excludeScreenshots && f.getName().equals("Screenshots"))
                        continue;
                    if(f.getName().equals("Temp"))
                        continue;
                }

                folderCopy(f,new AndroidFile(dest,f.getName()));

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... integers) {

            // The maximum is taken from the second value on each update while progressStarted is
            // false.
            if(!progressStarted){
                progressBar.setMax(integers[1]);
            }

            progressBar.setProgress(integers[0]);

        }

        @Override
        protected void onPostExecute(String statusCode) {

            // "OK" means both counting and copying finished without an IOException.
            if(statusCode.equals("OK")) {

                // The success message is shown only when a listener is set. The failure message
                // does not depend on one.
                if(event!=null) {
                    event.onDuplicate(newGame);
                    MessageInfo.info("gameprof_duplicate_duplication_success");
                }
            }
            else {
                MessageInfo.info("gameprof_duplicate_duplication_failed");

            }
            // The dialog closes whether the copy succeeded or failed.
            dismiss();
        }

        @Override
        protected String doInBackground(String... strings) {

            // Source and destination are sibling folders under the same data root, named by the
            // old and the new ID.
            AndroidFile source = new AndroidFile(strings[0],strings[1]);
            AndroidFile dest = new AndroidFile(strings[0],strings[2]);
            String status = "OK";

            try{
                countFiles(source);
                folderCopy(source,dest);
            } catch(IOException ex){
                ex.printStackTrace();
                // The first IOException stops the copy at that file, and the task reports ERROR.
                status = "ERROR";
            }

            if(status.equals("ERROR")){

            }

            return status;

        }

    }

    private DuplicateEventListener event;

    public void setOnDuplicateGameProfileEventListener(DuplicateEventListener event){

        this.event = event;

    }

    /**
     * Called once, after a successful copy, with the new item whose ID names the copied folder.
     */
    public interface DuplicateEventListener {

        void onDuplicate(CollectionItem newCollectionItem);
    }
}
