package fentenix.core;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import java.util.Date;

import fentenix.Global;
import fentenix.IO.AndroidFile;

/**
 * Reminder to back up the collection: Games/backup.xml holds whether to remind, the date of the
 * last change and after how many days the reminder is due.
 */
public class Backup {

    @Root(name = "backup", strict = false)
    static class Data {
        @Element(name = "remind", required = false)
        boolean remind = true;
        @Element(name = "dateChange", required = false)
        long dateChange = 0;
        @Element(name = "daysRemind", required = false)
        int daysRemind = 7;
    }

    private Data data = new Data();

    private AndroidFile file() {
        return new AndroidFile(Global.gamesRootPath, "backup.xml");
    }

    public boolean existBackupConfig() {
        return file().exists();
    }

    public boolean loadConfigFile() {
        try {
            data = Global.loadXml(Data.class, file());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean isRemindOn() {
        return data.remind;
    }

    /** Due when a change is recorded and daysRemind days have passed since it. */
    public boolean isExpired() {
        if (data.dateChange == 0) return false;
        long due = data.dateChange + data.daysRemind * 24L * 60 * 60 * 1000;
        return System.currentTimeMillis() >= due;
    }

    public void setDateChange(Date date) {
        data.dateChange = date.getTime();
    }

    public void clearDateChange() {
        data.dateChange = 0;
    }

    public void setDaysRemind(int days) {
        data.daysRemind = days;
    }

    public void setRemind(boolean remind) {
        data.remind = remind;
    }

    public void save() {
        try {
            Global.writeXml(data, file());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
