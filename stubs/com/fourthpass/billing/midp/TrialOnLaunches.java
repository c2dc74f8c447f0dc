/*
 * Stand-in for the billing library's launch trial (a billing service that no registry serves).
 * It knows no purchase, so it always answers unpaid: the first 5 launches of an install are
 * the trial, and from the 6th on the trial has expired. Launches are counted in a record store
 * of its own.
 */
package com.fourthpass.billing.midp;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class TrialOnLaunches {

    private static final int TRIAL_LAUNCHES = 5;
    private static boolean checkedExpiration;

    /**
     * Counts this launch and tells whether the trial's launches are used up.
     */
    public static boolean expirationOnLaunches(MIDlet midlet) {
        int launches = TRIAL_LAUNCHES + 1;
        try {
            RecordStore store = RecordStore.openRecordStore("TrialOnLaunches", true);
            if (store.getNumRecords() == 0) {
                launches = 1;
                store.addRecord(new byte[]{1}, 0, 1);
            } else {
                launches = (store.getRecord(1)[0] & 0xFF) + 1;
                if (launches <= TRIAL_LAUNCHES + 1) {
                    store.setRecord(1, new byte[]{(byte) launches}, 0, 1);
                }
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            // A count that cannot be read or written is taken as an expired trial.
        }
        return launches > TRIAL_LAUNCHES;
    }

    public static void setIsCheckedExpiration() {
        checkedExpiration = true;
    }
}
