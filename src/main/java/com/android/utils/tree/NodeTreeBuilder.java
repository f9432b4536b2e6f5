/*
 * Walks the tree under a root and enters each node once into an insertion-ordered map, so
 * iteration follows the walk order. Every node that getChild hands back is either kept as a key or
 * recycled right away, which keeps ownership in one place until release. The caller reads the live
 * map through getEntries and must call release to free the nodes; afterwards the map is empty.
 */
package com.android.utils.tree;

import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects the nodes under a root, in depth-first order. The builder owns the copies it keeps and
 * recycles them in {@link #release()}.
 */
public class NodeTreeBuilder {
    /**
     * Keys are matched with the nodes' equals, so two copies of the same node never both stay; a
     * LinkedHashMap keeps the depth-first order for iteration.
     */
    private final Map<AccessibilityNodeInfoCompat, NodeEntry> entries = new LinkedHashMap<>();

    /** Adds the root and its descendants; with recursive false only the root's children. */
    public void build(AccessibilityNodeInfoCompat root, boolean recursive) {
        if (root != null) {
            // The root itself is always entered first, whatever the recursive flag is.
            add(AccessibilityNodeInfoCompat.obtain(root), recursive);
        }
    }

    private void add(AccessibilityNodeInfoCompat node, boolean recursive) {
        // A node that is already present is dropped, and the stored copy stays; recycling the new
        // copy keeps the one-owner rule and also stops a repeated node from being walked a second
        // time.
        if (entries.containsKey(node)) {
            node.recycle();
            return;
        }
        entries.put(node, new NodeEntry(node));
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfoCompat child = node.getChild(i);
            if (child == null) {
                continue;
            }
            // In recursive mode each child runs through add; otherwise children are entered
            // directly and their own children are never read.
            if (recursive) {
                add(child, true);
            } else if (!entries.containsKey(child)) {
                entries.put(child, new NodeEntry(child));
            } else {
                // This duplicate child copy is not kept, so it is released here.
                child.recycle();
            }
        }
    }

    public Map<AccessibilityNodeInfoCompat, NodeEntry> getEntries() {
        // The live map, not a copy; it changes on later build calls and is emptied by release.
        return entries;
    }

    /**
     * Recycles each key; the map is then cleared, so a second call does nothing.
     */
    public void release() {
        for (AccessibilityNodeInfoCompat node : entries.keySet()) {
            node.recycle();
        }
        entries.clear();
    }
}
