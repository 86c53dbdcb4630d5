/*
 * Decides, for one updated frame, whether the fragment reached through the callback should reload
 * its frames cursor, by comparing the update with the first row visible in that fragment's list.
 */
package com.galviren.comicchat.Fragments;

import android.database.sqlite.SQLiteCursor;

import com.galviren.comicchat.Model.ChatService.FrameResponse;
import com.galviren.comicchat.State.ComixDatabase;

class FrameRefreshRunnable implements Runnable {
    final FrameResponse frameResponse;
final FrameRefreshCallback callback;
FrameRefreshRunnable(FrameRefreshCallback frc, FrameResponse fr) {

        callback = frc;

        frameResponse = fr;
    }

    @Override
    public void run() {
        // Refresh unless the first visible frame is newer than the updated one
        int start = callback.fragment.gv.getFirstVisiblePosition();

        // A null row does nothing; a row that is not a cursor, or an empty cursor, always
        // refreshes.
        Object o = callback.fragment.gv.getItemAtPosition(start);
        if(o != null) {
            if (o.getClass().equals(SQLiteCursor.class)) {
                SQLiteCursor cursor = (SQLiteCursor) o;

                if (cursor.getCount() > 0) {

                    // Column 0 marks the row kind; only frame rows (0) are compared, and other
                    // kinds lead to no refresh.
                    switch (cursor.getInt(0)) {

                        case 0: {
                            FrameResponse currentFrame = ComixDatabase.populateFrameFromCursor(cursor);

                            // Example: first visible frame 41 and updated frame 42 refreshes;
                            // first visible frame 43 does not.
                            if (currentFrame.FrameId <= frameResponse.FrameId) {
                                // Newly loaded data from SQLite
                                callback.fragment.dataChanged();
                            }
                        }
                        break;
                    }
                } else {
                    callback.fragment.dataChanged();
                }
            }
        else
            callback.fragment.dataChanged();
    }}
}
