/*
 * A checkable chip tied to one of five fixed reactions, chosen by matching the view's id against
 * IDS at construction. It draws a rounded outline in the reaction's colour. When checked it is
 * filled with that colour and has white text; otherwise it is transparent with coloured text. It
 * shows the count after the name. A click votes or cancels through TagsManager, then refreshes all
 * five chips in the same parent from TagsManager's state.
 */
package com.elnovik.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.elnovik.R;
import com.elnovik.extras.TagsManager;
import com.elnovik.model.Tag;
import com.elnovik.utilities.CommonUtilities;

import java.util.List;

/**
 * A reaction chip: one of the 5 fixed tags, checked when the user voted it on the item, with the item's vote count.
 */
public class TagView extends CheckedTextView implements View.OnClickListener {

    private static final int[] IDS = {R.id.tag_view_0, R.id.tag_view_1, R.id.tag_view_2, R.id.tag_view_3, R.id.tag_view_4};
    private static final String[] NAMES = {"Funny", "Interesting", "Sad", "Angry", "Wow"};
    private static final int[] COLORS = {0xFF0000FF, 0xFF43A047, 0xFF546E7A, 0xFFE53935, 0xFFFB8C00};

    private final Tag tag;
    private final GradientDrawable background;
    private List<Long> itemsIds;
    private long clusterId;
    private long itemId;
    private int count;

    public static int getResIdByPosition(int position) {
        // Positions 0 to 4 map to the five ids; any other value throws
        // ArrayIndexOutOfBoundsException.
        return IDS[position];
    }

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int position = 0;
        // For example an id of tag_view_2 stops at index 2 and gives "Sad". An id not in IDS stops
        // at the last index, so that view becomes the fifth reaction.
        while (position < IDS.length - 1 && IDS[position] != getId()) {
            position++;
        }
        tag = new Tag(NAMES[position], COLORS[position]);
        background = new GradientDrawable();
        background.setCornerRadius(CommonUtilities.getSizeInDp(context, 16));
        background.setStroke(CommonUtilities.getSizeInDp(context, 1), tag.getColor());
        setBackgroundDrawable(background);
        setGravity(Gravity.CENTER);
        setOnClickListener(this);
        updateView();
    }

    public void setArticleId(List<Long> itemsIds, long clusterId, long itemId, boolean inItemView) {
        this.itemsIds = itemsIds;
        this.clusterId = clusterId;
        this.itemId = itemId;
    }

    public Tag getItemTag() {
        return tag;
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // The superclass constructor can call setChecked before tag is assigned, and updateView
        // needs both tag and background.
        if (tag != null) {
            updateView();
        }
    }

    public void setCount(int count) {
        this.count = count;
        updateView();
    }

    private void updateView() {
        // A count of 3 shows "Funny 3"; a count of zero or less shows only the name.
        setText(count > 0 ? tag.getName() + " " + count : tag.getName());
        background.setColor(isChecked() ? tag.getColor() : Color.TRANSPARENT);
        setTextColor(isChecked() ? Color.WHITE : tag.getColor());
    }

    @Override
    public void onClick(View v) {
        TagsManager tagsMgr = TagsManager.getInstance(getContext());
        if (isChecked()) {
            tagsMgr.cancelVote(tag, clusterId, itemId);
        } else {
            tagsMgr.vote(tag, clusterId, itemId);
        }
        // a vote replaces the item's other one: every chip shows what TagsManager now holds
        ViewGroup chips = (ViewGroup) getParent();
        // All five ids must resolve to TagViews in this parent. setArticleId must already have
        // run, so that itemsIds, clusterId and itemId are set.
        List<Tag> tags = tagsMgr.getItemsTags(itemsIds);
        for (int id : IDS) {
            TagView chip = (TagView) chips.findViewById(id);
            chip.setChecked(tagsMgr.isTagVoted(chip.tag, itemId));
            chip.setCount(TagsManager.countOfTag(tags, chip.tag));
        }
    }
}
