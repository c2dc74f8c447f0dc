/*
 * Reads and writes numbered records of one named record store as byte arrays. Each call opens the
 * store, creating it if it is absent, and closes it before returning, so nothing stays open
 * between calls.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A record store of the given name, opened for each read or write and closed again.
 */
public class SaveStore {

    private String name;

    public SaveStore(String name) {
        this.name = name;
    }

    /**
     * Returns the bytes of record id, or null when there is no such record.
     */
    public byte[] load(int id) {
        byte[] data = null;
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                // Only the missing-record case is caught here, so the store is still closed after
                // it and null is returned.
                data = store.getRecord(id);
            } catch (InvalidRecordIDException e) {
                // no such record: data stays null
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            System.out.println(name + " cannot be read!");
        }
        return data;
    }

    /**
     * Writes record id, adding records until it exists when the store holds fewer.
     */
    public void save(int id, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                // Overwriting needs the record to exist already; a missing id lands in the catch
                // below.
                store.setRecord(id, data, 0, data.length);
            } catch (InvalidRecordIDException e) {
                // addRecord returns the id it gave the new record, and the loop adds copies of
                // data until that id reaches id. For example, with records 1 and 2 present and id
                // 5, records 3, 4 and 5 are added and all three hold data.
                while (store.addRecord(data, 0, data.length) < id) {
                }
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            System.out.println(name + " cannot be written!");
        }
    }
}
