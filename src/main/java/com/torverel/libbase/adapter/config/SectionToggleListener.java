/*
 * Handles clicks on section header rows: it flips the section's expansion flag, swaps its icon
 * name, rebuilds the adapter's flat list and refreshes every row.
 */
package com.torverel.libbase.adapter.config;

import android.view.View;

import com.torverel.libbase.bean.config.SectionItem;

class SectionToggleListener implements View.OnClickListener {

    final ParamSectionListAdapter adapter;

    SectionToggleListener(ParamSectionListAdapter paramSectionListAdapter) {
        this.adapter = paramSectionListAdapter;
    }

    // Fast repeated clicks are filtered by a click aspect woven into this method at build time.
    @Override
    public void onClick(View view) {
        // The tag set by onBindViewHolder is read here; a tag that is not a SectionItem throws
        // ClassCastException.
        SectionItem section = (SectionItem) view.getTag();
        if (section.isSection()) {
            boolean expend = section.isExtend();
            section.setExtend(!expend);
            // Expanding sets the collapse icon, and collapsing sets the unfold icon.
            if (!expend) {
                section.setIcon("libblebase_icon_collapse_selector");
            } else {
                section.setIcon("libblebase_icon_unfold_selector");
            }
            this.adapter.reset();
            this.adapter.notifyDataSetChanged();
        }
    }
}
