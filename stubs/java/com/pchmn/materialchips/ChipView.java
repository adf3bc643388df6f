// Stand-in for the MaterialChipsInput library's ChipView (com.pchmn.materialchips): only the
// members this app calls. The delete icon sits three parents below the chip
// (chip > content > deleteHolder > deleteIcon), as callers of getParent() expect.
package com.pchmn.materialchips;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ChipView extends LinearLayout {
    private final LinearLayout content;
    private final TextView labelView;
    private final FrameLayout deleteHolder;
    private final TextView deleteIcon;
    private final GradientDrawable background = new GradientDrawable();
    private String label = "";

    public ChipView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        int padding = Math.round(8 * density);

        content = new LinearLayout(context);
        content.setOrientation(HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPadding(Math.round(12 * density), Math.round(4 * density), padding, Math.round(4 * density));
        background.setCornerRadius(16 * density);
        background.setColor(0xFFE0E0E0);
        content.setBackground(background);

        labelView = new TextView(context);
        content.addView(labelView);

        deleteHolder = new FrameLayout(context);
        deleteHolder.setPadding(padding, 0, 0, 0);
        deleteIcon = new TextView(context);
        // The delete icon is a text "x" in this stub; the library uses an image button, which
        // setDeleteIconColor tints instead of recoloring text.
        deleteIcon.setText("x");
        deleteIcon.setClickable(true);
        deleteHolder.addView(deleteIcon);
        deleteHolder.setVisibility(GONE);
        content.addView(deleteHolder);

        addView(content);
    }

    public void setLabel(String label) {
        this.label = label == null ? "" : label;
        labelView.setText(this.label);
    }

    public String getLabel() {
        return label;
    }

    /** The delete icon is hidden unless the chip is deletable. */
    public void setDeletable(boolean deletable) {
        deleteHolder.setVisibility(deletable ? VISIBLE : GONE);
    }

    /** The listener receives the delete icon itself. */
    public void setOnDeleteClicked(View.OnClickListener listener) {
        deleteIcon.setOnClickListener(listener);
    }

    public void setChipBackgroundColor(int color) {
        background.setColor(color);
    }

    public void setLabelColor(int color) {
        labelView.setTextColor(color);
    }

    public void setDeleteIconColor(int color) {
        deleteIcon.setTextColor(color);
    }
}
