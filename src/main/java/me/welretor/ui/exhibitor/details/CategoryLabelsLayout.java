/*
 * Lays out category labels in wrapping rows: a vertical LinearLayout holding horizontal rows, each
 * filled with CategoryLabelViews until the next label would reach the container's width. That
 * width comes from the last onMeasure. If setData runs before the first measure, mLayoutWidth is 0
 * and every label after the first gets its own row. Each setData call rebuilds all rows from
 * scratch.
 */
package me.welretor.ui.exhibitor.details;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;

import me.welretor.R;
import me.welretor.ui.util.UIUtils;

public class CategoryLabelsLayout extends LinearLayout {

    private Context mContext;
    private List<ExhibitorDetailsViewModel.Category> mCategoryList;
    /**
     * Width from the most recent measure pass; it is the row-break threshold in updateViews.
     */
    private int mLayoutWidth;
    private String mItemId;

    public CategoryLabelsLayout(Context context) {
        this(context, null);
    }

    public CategoryLabelsLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CategoryLabelsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setData(List<ExhibitorDetailsViewModel.Category> categoryList, String itemId,
            CategoryLabelView.OnCategoryClickListener listener) {
        mCategoryList = categoryList;
        mItemId = itemId;
        updateViews(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mLayoutWidth = getMeasuredWidth();
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        mContext = context;
    }

    private void updateViews(CategoryLabelView.OnCategoryClickListener listener) {
        // Drops rows from any earlier setData call so labels are not duplicated.
        removeAllViews();
        int margin = UIUtils.convertDPtoPX(8, mContext);
        // This single params object, with its 8dp bottom gap, is shared by every completed row;
        // the last row, added after the loop, gets no such gap.
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams
                .WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llp.setMargins(0, 0, 0, margin);
        LinearLayout currentLayout = new LinearLayout(mContext);
        currentLayout.setOrientation(LinearLayout.HORIZONTAL);
        int currentWidth = 0;
        for (ExhibitorDetailsViewModel.Category category : mCategoryList) {
            CategoryLabelView labelView = createLabelTextView(category);
            labelView.setOnCategoryClickListener(listener);
            int labelWidth = labelView.getWidthWithPadding();
            // For example, with width 500 and labels of 200, 200 and 150: the first two make 400 <
            // 500, but 400 + 150 = 550 >= 500, so 150 starts a new row. Checking currentWidth != 0
            // ensures a label wider than the layout still lands in a row.
            if (currentWidth != 0 && currentWidth + labelWidth >= mLayoutWidth) {
                currentLayout.setLayoutParams(llp);
                addView(currentLayout);
                currentLayout = new LinearLayout(mContext);
                currentLayout.setOrientation(LinearLayout.HORIZONTAL);
                currentWidth = 0;
            }
            currentWidth += labelWidth;
            currentLayout.addView(labelView);
        }
        // Adds the final row even when it is empty, as it is for an empty category list.
        addView(currentLayout);
    }

    private CategoryLabelView createLabelTextView(ExhibitorDetailsViewModel.Category category) {
        CategoryLabelView labelView = new CategoryLabelView(mContext);
        labelView.setData(category, mItemId);
        int margin = (int) mContext.getResources().getDimension(R.dimen.padding_between_labels);
        labelView.setMargins(0, 0, margin, 0);
        // A 0 spec means MeasureSpec.UNSPECIFIED, so the width reflects the text, still bounded by
        // the label's max width.
        labelView.measure(0, 0); // Required so that we can measure the TextView's width.
        return labelView;
    }

}
