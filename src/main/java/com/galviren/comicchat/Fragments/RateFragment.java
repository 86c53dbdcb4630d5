/*
 * Shows a rating prompt as a dialog with three buttons and forwards the choice to the host
 * activity. onAttach requires the activity to implement OnRateDialogInteraction. onCreateDialog
 * maps yes, no and later to rateNow, rateNever and rateLater. onDetach drops the reference, so a
 * click after detach does nothing.
 */
package com.galviren.comicchat.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.galviren.comicchat.R;

public class RateFragment extends DialogFragment {
    public String TAG = "RateFragment";
    /**
     * Set in onAttach and cleared in onDetach; each button checks it before calling.
     */
    private OnRateDialogInteraction mListener;

    public static RateFragment newInstance() {
        RateFragment fragment = new RateFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.rate_heading);
        // Positive calls rateNow, negative calls rateNever and neutral calls rateLater; as
        // AlertDialog buttons do by default, each click also closes the dialog.
        builder.setMessage(R.string.rate_intro)
                .setPositiveButton(R.string.rate_button_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (mListener != null) {
                            mListener.rateNow();
                        }
                    }
                })
                .setNegativeButton(R.string.rate_button_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (mListener != null) {
                            mListener.rateNever();
                        }
                    }
                })
                 .setNeutralButton(R.string.rate_button_later, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                         if (mListener != null) {
                             mListener.rateLater();
                         }
                     }
                 });
        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the interface fails here with a clear message, not when a button is
            // clicked.
            mListener = (OnRateDialogInteraction) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnRateDialogInteraction");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this every button click is ignored.
        mListener = null;
    }

    /**
     * Each method matches one dialog button.
     */
    public interface OnRateDialogInteraction {
        void rateNow();
        void rateLater();
        void rateNever();
    }
}
