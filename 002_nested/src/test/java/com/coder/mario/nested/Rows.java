/*
 * Test adapter of count blank 50 x 50 px items; fill() gives a list a LinearLayoutManager in the
 * given orientation and this adapter, and returns the same list so a call can be chained.
 */
package com.coder.mario.nested;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/** Test helper: a list of 50 x 50 px items with a LinearLayoutManager. */
public class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final int count;

    private Rows(int count) {
        this.count = count;
    }

    public static <T extends RecyclerView> T fill(T list, int count, int orientation) {
        list.setLayoutManager(new LinearLayoutManager(list.getContext(), orientation, false));
        list.setAdapter(new Rows(count));
        return list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = new View(parent.getContext());
        row.setLayoutParams(new RecyclerView.LayoutParams(50, 50));
        // An empty subclass, since RecyclerView.ViewHolder is abstract.
        return new RecyclerView.ViewHolder(row) {
        };
    }

    /**
     * Rows are blank, so there is nothing to bind.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return count;
    }
}
