/*
 * Keeps settings and progress in the record store "MotoRiders" as six records in a fixed order:
 * language, Game.maxUnlocked, the Game.scores array, AudioPlayer.enabled, the totals array and
 * Game.vibrationOn. The constructor only counts records: an empty store gets the current values
 * written as new records, and otherwise load copies the stored values into the static fields. save
 * and load must keep the same order, because record IDs 1 to 6 are tied to it. Both methods close
 * the store when done.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SaveData
{

    /**
     * Opens with creation allowed just to count the records, then closes again, because save and
     * load each open and close the store themselves.
     */
    public SaveData()
    {
        rstore = null;
        try
        {
            rstore = RecordStore.openRecordStore("MotoRiders", true);
            int records = rstore.getNumRecords();
            rstore.closeRecordStore();
            if(records == 0)
                save();
            else
                load();
        }
        catch(Exception exception)
        {
            System.out.println("RMS constructor" + exception);
            exception.printStackTrace();
        }
    }

    /**
     * Writes each field into one byte buffer, hands the bytes to the store, then resets the buffer
     * so the next record starts empty.
     */
    public final void save()
    {
        try
        {
            // First tries to open without creating. If that throws, the null check below opens
            // with creation instead.
            rstore = RecordStore.openRecordStore("MotoRiders", false);
        }
        catch(Exception exception1)
        {
            System.out.println("rms write11111111   " + exception1);
        }
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try
        {
            if(rstore == null)
                rstore = RecordStore.openRecordStore("MotoRiders", true);
            // A new record store numbers records 1, 2, 3 and upward in the order they are added.
            // The six addRecord calls therefore create exactly the IDs that the else branch and
            // load use.
            if(rstore.getNumRecords() == 0)
            {
                dataoutputstream.writeInt(language);
                byte abyte0[] = bytearrayoutputstream.toByteArray();
                rstore.addRecord(abyte0, 0, abyte0.length);
                // Without this reset, each later record would also contain every field written
                // before it.
                bytearrayoutputstream.reset();
                dataoutputstream.flush();
                dataoutputstream.writeInt(Game.maxUnlocked);
                byte abyte1[] = bytearrayoutputstream.toByteArray();
                rstore.addRecord(abyte1, 0, abyte1.length);
                bytearrayoutputstream.reset();
                dataoutputstream.flush();
                // Scores are written as consecutive ints with no length prefix, so load depends on
                // Game.scores having the same length when it reads them back.
                for(int i = 0; i < Game.scores.length; i++)
                    dataoutputstream.writeInt(Game.scores[i]);

                byte abyte2[] = bytearrayoutputstream.toByteArray();
                rstore.addRecord(abyte2, 0, abyte2.length);
                bytearrayoutputstream.reset();
                dataoutputstream.flush();
                dataoutputstream.writeBoolean(AudioPlayer.enabled);
                byte abyte3[] = bytearrayoutputstream.toByteArray();
                rstore.addRecord(abyte3, 0, abyte3.length);
                bytearrayoutputstream.reset();
                dataoutputstream.flush();
                for(int j = 0; j < totals.length; j++)
                    dataoutputstream.writeInt(totals[j]);

                byte abyte4[] = bytearrayoutputstream.toByteArray();
                rstore.addRecord(abyte4, 0, abyte4.length);
                bytearrayoutputstream.reset();
                dataoutputstream.flush();
                dataoutputstream.writeBoolean(Game.vibrationOn);
                byte abyte5[] = bytearrayoutputstream.toByteArray();
                rstore.addRecord(abyte5, 0, abyte5.length);
                bytearrayoutputstream.reset();
                dataoutputstream.flush();
            }
            else
            {
                dataoutputstream.writeInt(language);
                byte abyte6[] = bytearrayoutputstream.toByteArray();
                // Updates overwrite records 1 to 6 by ID. A failure here skips the remaining
                // records and is caught below.
                rstore.setRecord(1, abyte6, 0, abyte6.length);
                bytearrayoutputstream.reset();
                dataoutputstream.flush();
                dataoutputstream.writeInt(Game.maxUnlocked);
                byte abyte7[] = bytearrayoutputstream.toByteArray();
                rstore.setRecord(2, abyte7, 0, abyte7.length);
                bytearrayoutputstream.reset();
                dataoutputstream.flush();
                for(int k = 0; k < Game.scores.length; k++)
                    dataoutputstream.writeInt(Game.scores[k]);

                byte abyte8[] = bytearrayoutputstream.toByteArray();
                rstore.setRecord(3, abyte8, 0, abyte8.length);
                bytearrayoutputstream.reset();
                dataoutputstream.flush();
                dataoutputstream.writeBoolean(AudioPlayer.enabled);
                byte abyte9[] = bytearrayoutputstream.toByteArray();
                rstore.setRecord(4, abyte9, 0, abyte9.length);
                bytearrayoutputstream.reset();
                dataoutputstream.flush();
                for(int l = 0; l < totals.length; l++)
                    dataoutputstream.writeInt(totals[l]);

                byte abyte10[] = bytearrayoutputstream.toByteArray();
                rstore.setRecord(5, abyte10, 0, abyte10.length);
                bytearrayoutputstream.reset();
                dataoutputstream.flush();
                dataoutputstream.writeBoolean(Game.vibrationOn);
                byte abyte11[] = bytearrayoutputstream.toByteArray();
                rstore.setRecord(6, abyte11, 0, abyte11.length);
                bytearrayoutputstream.reset();
                dataoutputstream.flush();
            }
        }
        catch(Exception exception)
        {
            System.out.println("rms write   " + exception);
        }
        finally
        {
            // Closing runs even after a failed write. If no store was ever opened, the close
            // failure is printed instead.
            try
            {
                rstore.closeRecordStore();
            }
            catch(Exception exception2)
            {
                System.out.println("close record   " + exception2);
            }
        }
    }

    /**
     * Each getRecord copies a record to the start of the 400-byte buffer, and reset rewinds the
     * stream to offset 0 so the next read starts on that record. A record longer than 400 bytes
     * makes getRecord throw. Any failure stops reading, which leaves fields already read updated
     * and the rest unchanged.
     */
    private void load()
    {
        byte abyte0[] = new byte[400];
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
        DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
        try
        {
            rstore = RecordStore.openRecordStore("MotoRiders", false);
            if(rstore.getNumRecords() > 0)
            {
                rstore.getRecord(1, abyte0, 0);
                language = datainputstream.readInt();
                bytearrayinputstream.reset();
                rstore.getRecord(2, abyte0, 0);
                Game.maxUnlocked = datainputstream.readInt();
                bytearrayinputstream.reset();
                rstore.getRecord(3, abyte0, 0);
                for(int i = 0; i < Game.scores.length; i++)
                    Game.scores[i] = datainputstream.readInt();
                // Career state is not stored; it is rebuilt from a positive first score.
                Game.careerStarted = Game.scores[0] > 0;

                bytearrayinputstream.reset();
                rstore.getRecord(4, abyte0, 0);
                AudioPlayer.enabled = datainputstream.readBoolean();
                bytearrayinputstream.reset();
                rstore.getRecord(5, abyte0, 0);
                for(int j = 0; j < totals.length; j++)
                    totals[j] = datainputstream.readInt();

                bytearrayinputstream.reset();
                rstore.getRecord(6, abyte0, 0);
                Game.vibrationOn = datainputstream.readBoolean();
                bytearrayinputstream.reset();
            }
            else
            {
                System.out.println("no records found........");
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            System.out.println("RMSSTORE rms read1111111");
        }
        finally
        {
            try
            {
                bytearrayinputstream.close();
                datainputstream.close();
                rstore.closeRecordStore();
            }
            catch(Exception exception1)
            {
                exception1.printStackTrace();
            }
        }
    }

    private RecordStore rstore;
    /**
     * Saved language choice. ImageFont loads table 0 for values 0 or 1, and table n - 1 for larger
     * n.
     */
    public static int language = 0;
    /**
     * Twenty-two totals. RaceScene adds each win to index 0 and to slot + 1, slot + 7 or slot + 13
     * by world.
     */
    public static int totals[] = new int[22];

}
