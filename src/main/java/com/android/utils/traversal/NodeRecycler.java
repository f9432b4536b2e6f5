package com.android.utils.traversal;

/**
 * Something that holds accessibility nodes and gives them back when done.
 */
public interface NodeRecycler {

    /** Recycles every node this object holds. */
    void recycle();
}
