package fentenix.collection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import fentenix.Global;
import fentenix.R;
import fentenix.locales.Localization;

/**
 * First screen on Android 11+ for an app that may ask for access to all files: the user can open
 * the system setting to allow it, then go on (with or without it).
 */
class StorageModePicker {

    public interface OnStorageModePickerEventListener {
        void onSkip();
    }

    public View view;
    private OnStorageModePickerEventListener event;

    /** Asked until the user went on once, unless the access is already allowed. */
    public static boolean needConfirmation(Context context) {
        return !"set".equals(Global.getSharedString("StorageMode")) && !Environment.isExternalStorageManager();
    }

    public StorageModePicker(final Activity activity) {
        view = activity.getLayoutInflater().inflate(R.layout.storage_mode_picker, null);
        ((TextView) view.findViewById(R.id.storage_mode_title)).setText(Localization.getString("storage_mode_title"));
        ((TextView) view.findViewById(R.id.storage_mode_message)).setText(Localization.getString("storage_mode_message"));

        Button allow = (Button) view.findViewById(R.id.storage_mode_allow);
        allow.setText(Localization.getString("storage_mode_allow"));
        allow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + activity.getPackageName())));
            }
        });

        Button skip = (Button) view.findViewById(R.id.storage_mode_skip);
        skip.setText(Localization.getString("storage_mode_continue"));
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (event != null) event.onSkip();
            }
        });
    }

    public void setOnStorageModePickerEventListener(OnStorageModePickerEventListener event) {
        this.event = event;
    }
}
