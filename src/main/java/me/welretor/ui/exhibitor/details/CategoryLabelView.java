/*
 * Draws a tinted, single-line, width-capped label showing one category's name. A click notifies an
 * optional listener with the category and then records an analytics action. That action is skipped
 * unless setData has supplied a category and a non-blank item id. getWidthWithPadding depends on
 * LinearLayout.LayoutParams installed by setMargins and on a prior measure; CategoryLabelsLayout
 * uses it to pack labels into rows.
 */
package me.welretor.ui.exhibitor.details;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.ui.util.UIUtils;

import org.apache.commons.lang3.repacked.StringUtils;

public class CategoryLabelView extends AppCompatTextView {

    /**
     * Cap on label width in dp; init converts it to pixels for setMaxWidth, and longer names are
     * cut with an ellipsis.
     */
    private static final int MAX_WIDTH_DP = 160;
    private Context mContext;
    private ExhibitorDetailsViewModel.Category mCategory;
    private OnCategoryClickListener mListener; // Notified when this label is clicked.
    private String mItemId;

    public CategoryLabelView(Context context) {
        this(context, null);
    }

    public CategoryLabelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CategoryLabelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        init();
    }

    /**
     * Dereferences category directly, so a null category throws here; the item id is kept only for
     * the click metric.
     */
    public void setData(ExhibitorDetailsViewModel.Category category, String itemId) {
        mCategory = category;
        mItemId = itemId;
        setText(mCategory.categoryName);
    }

    /**
     * Sets this view's margins within a LinearLayout.
     *
     * @param left   Left margin
     * @param top    Top margin
     * @param right  Right margin
     * @param bottom Bottom margin
     */
    public void setMargins(int left, int top, int right, int bottom) {
        // Replaces any existing layout params with wrap-content LinearLayout params, which
        // getWidthWithPadding later casts back.
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams
                .WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llp.setMargins(left, top, right, bottom);
        setLayoutParams(llp);
    }

    /**
     * @return The entire width of this view; its measured width plus
     * its horizontal margins.
     */
    public int getWidthWithPadding() {
        // Throws ClassCastException unless the params are LinearLayout.LayoutParams, so setMargins
        // must run first. The measured width is 0 until measure has run; for example, a 120px
        // label with 0 left and 8 right margin reports 128.
        LinearLayout.LayoutParams lp = ((LinearLayout.LayoutParams) getLayoutParams());
        return getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
    }

    private void init() {
        int primaryColor = UIUtils.getDarkerPrimaryColor(mContext);
        int backgroundColor = UIUtils.getLighterPrimaryColorWithLAB(mContext);
        setMaxWidth(UIUtils.convertDPtoPX(MAX_WIDTH_DP, mContext)); // Limits the label width.
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.END); // Truncate overly long text.
        setTextColor(primaryColor);
        // Wrapping lets DrawableCompat.setTint apply the lighter primary color on all supported
        // API levels.
        Drawable drawable = DrawableCompat.wrap(mContext.getResources().getDrawable(R.drawable.rounded_corner_rectangle));
        DrawableCompat.setTint(drawable, backgroundColor);
        setBackground(drawable);
        int padding = (int) mContext.getResources().getDimension(R.dimen.label_view_padding);
        setPadding(padding, padding, padding, padding);
        // The listener runs first, and tracking runs whether or not a listener is set.
        setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onClick(mCategory);
            }
            trackFilterTapAction();
        });
    }

    void setOnCategoryClickListener(OnCategoryClickListener listener) {
        mListener = listener;
    }

    private void trackFilterTapAction() {
        // Both the category and a non-blank item id are required, because they are sent as the
        // metric's FilterId and ItemId.
        if (mCategory != null && StringUtils.isNotBlank(mItemId)) {
            MetricBuilder.create()
                    .setMetricType("action")
                    .setIdentifier("exhibitorProfileButton")
                    .addMetadata("ItemId", mItemId)
                    .addMetadata("Type", "filterWord")
                    .addMetadata("FilterId", mCategory.categoryId)
                    .track();
        }
    }

    public interface OnCategoryClickListener {
        void onClick(ExhibitorDetailsViewModel.Category category);
    }

}
