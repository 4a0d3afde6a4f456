/*
 * Saves a RateTable to the app-private file "userPlace" with Java serialization and reads it back.
 * refreshPlace starts a new thread running PlaceRefreshTask, which loads through loadPlace,
 * updates the table and writes it back through savePlace. Failures are logged at INFO and
 * swallowed: savePlace then stores nothing new, and loadPlace returns null.
 */
package abbi.io.abbisdk;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.Calendar;

public class PlaceStore {

    final void savePlace(Context context, RateTable rateTable) {

        try {
            // MODE_PRIVATE truncates any existing file, so each save replaces the whole table.
            FileOutputStream fos = context.openFileOutput(
                    "userPlace", Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);

            // RateTable and every object it refers to must be Serializable; otherwise writeObject
            // throws and the catch only logs it.
            os.writeObject(rateTable);
            os.close();
            fos.close();
        } catch (Exception e) {
            SdkLog.logWithLevel("Failed to save place to file " + e.getLocalizedMessage(), getClass().getName(), LogLevel.INFO);
        }
    }

    final RateTable loadPlace(Context context) {

        FileInputStream fis = null;
        try {
            fis = context.openFileInput("userPlace");
            ObjectInputStream is = new ObjectInputStream(fis);

            // A file holding another type throws ClassCastException here, which the last catch
            // logs before null is returned.
            RateTable rTable = (RateTable) is.readObject();

            is.close();
            fis.close();

            return rTable;
        } catch (FileNotFoundException e) {
            SdkLog.logWithLevel("Failed to load place from file (File)" + e.getLocalizedMessage(), getClass().getName(), LogLevel.INFO);
        } catch (OptionalDataException e) {
            SdkLog.logWithLevel("Failed to load place from file (Optional Data) " + e.getLocalizedMessage(), getClass().getName(), LogLevel.INFO);
        } catch (StreamCorruptedException e) {
            SdkLog.logWithLevel("Failed to load place from file (Stream)" + e.getLocalizedMessage(), getClass().getName(), LogLevel.INFO);
        } catch (IOException e) {
            SdkLog.logWithLevel("Failed to load place from file (IO)" + e.getLocalizedMessage(), getClass().getName(), LogLevel.INFO);
        } catch (ClassNotFoundException e) {
            SdkLog.logWithLevel("Failed to load place from file (Class)" + e.getLocalizedMessage(), getClass().getName(), LogLevel.INFO);
        } catch (Exception e) {
            SdkLog.logWithLevel("Failed to load place from file (Class)" + e.getLocalizedMessage(), getClass().getName(), LogLevel.INFO);
        } finally {
            // Also closes the file when reading it failed; a second close does nothing.
            try {
                if (fis != null) fis.close();
            } catch (IOException e) {
            }
        }

        // Reached only after a logged failure, so callers must treat null as "no saved table".
        return null;
    }

    public void refreshPlace(Context context) {

        // Uses the day of month from the device's default calendar. For example, the 5th of March
        // and the 5th of April give the same value to PlaceRefreshTask.
        new Thread(new PlaceRefreshTask(this, context, Calendar.getInstance().get(Calendar.DAY_OF_MONTH))).start();
    }
}
