package com.galviren.comicchat.Fragments;

/**
 * Holds the comic fragment whose list a FrameRefreshRunnable refreshes.
 */
class FrameRefreshCallback {
    ComicFragment fragment;
}
