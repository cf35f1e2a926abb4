/*
 * Declares the contract for a call history screen. It receives call log events and contact lookup
 * results through the two interfaces it extends. It exposes queries for the entry count, signal
 * level and roaming state, and lets message observers be added and removed. Its enums describe
 * lookup progress, roaming state and contact categories.
 */
package app.callcontrol;

import android.graphics.Bitmap;
import android.util.SparseIntArray;

import shared.MobileVoip.CallLog;

import java.util.Calendar;

public interface CallHistoryView extends CallLog.Listener, ContactBook.LookupCallback {
    class HistoryEntry {
        /**
         * A new entry starts as a single call. Its end is the same Calendar object as start, rank
         * is 1, and key 1 of counts holds type. Type must not be null, because it is unboxed to an
         * int.
         */
        HistoryEntry(String title, String subtitle, Calendar start, Integer type, Bitmap contactImage) {
            counts = new SparseIntArray();

            this.title = title;
            this.subtitle = subtitle;

            this.start = start;
            end = start;
            rank = 1;

            counts.put(1, type);

            icon = contactImage;
        }

        public String title;
        public String subtitle;
        public int rank;
        public SparseIntArray counts;
        public Calendar start;
        public Calendar end;
        public Bitmap icon;
    }

    void reset();

    void setActive(boolean active);

    int getCount();

    int getSignalLevel();

    RoamingState getRoamingState();

    void addObserver(Messaging.SmsMessage sipMessage);

    void removeObserver(Messaging.SmsMessage sipMessage);

    enum ResolveState {
        Idle,
        Resolving,
        Resolved
    }

    enum RoamingState {
        roaming,
        not_roaming,
        no_mobile_network,
        no_valid_Operator

    }

    enum ContactCategory {
        Favorites,
        Phone,
        Voip,
        All
    }
}
