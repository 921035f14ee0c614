/*
 * Lists cursor rows with section header rows mixed in, and implements SectionIndexer for fast
 * scrolling. calculateSectionHeaders walks the cursor and records each header's list position in
 * sectionsIndexer and sectionsToPositions. getCount, getItemViewType, getItemId and getView then
 * convert list positions to cursor positions by subtracting the headers before them. Section names
 * are the first letter or full text of the group-by column, or for agenda lists the event's start
 * date. swapCursor recomputes the sections, and subclasses supply newView and bindView.
 */
package me.welretor.views;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.LayoutRes;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.welretor.R;
import me.welretor.model.ListSortOrder;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.DDLog;
import me.welretor.util.DateUtils;

import org.apache.commons.lang3.repacked.StringUtils;

public abstract class CursorSectionAdapter extends CursorAdapter implements SectionIndexer, AdapterConfig {
    private static final int TYPE_COUNT = 2;
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_HEADER = 1;


    /**
     * Entry n is the list position of section n's header.
     */
    final List<Integer> sectionsToPositions = new ArrayList<>();
    final List<Integer> positionsToSections = new ArrayList<>();
    private boolean isAgenda = false;
    private boolean isFavorite = false;

    private int mGroupColumn;
    private boolean mShouldColorHeader = true;
    @LayoutRes
    private int mHeaderLayout = R.layout.list_section_separator;
    /**
     * Maps header list positions to section names. Insertion order is ascending position, which
     * getPositionInAdaptor relies on to stop at the first header past the given position.
     */
    protected Map<Integer, String> sectionsIndexer = new LinkedHashMap<>();
    protected final LayoutInflater mLayoutInflater;
    private Context mContext;
    /**
     * For agenda lists, counts rows that have already ended plus the headers opened while such
     * rows were being read; reset on each recalculation.
     */
    private int timeScrollIndex;
    private boolean isSectionEnabled;
    /**
     * Keeps the constructor's choice. isSectionEnabled can be turned off for display-order lists,
     * but a later swap still recalculates because of this flag.
     */
    private final boolean isSectionRequested;
    private boolean isUser;
    private boolean isFullHeaderText;

    /**
     * Headers are calculated only for a non-empty cursor with sections enabled; otherwise the map
     * starts empty and every row is a normal row.
     */
    public CursorSectionAdapter(Context context, Cursor c, int groupByColumn, boolean isSectionEnabled) {
        super(context, c, 0);

        mGroupColumn = groupByColumn;
        mLayoutInflater = LayoutInflater.from(context);
        mContext = context;
        this.isSectionEnabled = isSectionEnabled;
        isSectionRequested = isSectionEnabled;

        if (null != c) {
            if (c.getCount() > 0 && isSectionEnabled) {
                calculateSectionHeaders(c);
            }
        }
    }


    /**
     * Hook for subclasses: a non-blank return value replaces the header text, and the default null
     * keeps the section name.
     */
    public String getGroupCustomFormat(Object input) {
        return null;
    }

    /*
    Get an adjusted position for the Adapter, to be applied when views are added/removed from the
    child views of the list view.
     */
    public int getPositionInAdaptor(int positionInListenerListView) {
        int runningTotalOfHeadersBeforeGivenPosition = 0;

        for (Integer index : sectionsIndexer.keySet())
            if (positionInListenerListView > index)
                runningTotalOfHeadersBeforeGivenPosition += 1;
            else
                break;

        return positionInListenerListView - runningTotalOfHeadersBeforeGivenPosition;
    }

    public int getGroupByColumn() {
        return mGroupColumn;
    }

    public void setGroupByColumn(int groupByColumn) {
        mGroupColumn = groupByColumn;
    }

    public void setColorHeader(boolean shouldColorHeader) {
        mShouldColorHeader = shouldColorHeader;
    }

    @Override
    public Object[] getSections() {
        return sectionsIndexer.values().toArray();
    }

    /**
     * A section with no recorded header is logged and mapped to position 0.
     */
    @Override
    public int getPositionForSection(int section) {
        int position = 0;
        try {
            position = sectionsToPositions.get(section);
        } catch (Exception e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
        }
        return position;
    }

    /**
     * An unrecorded position is logged and mapped to section 0.
     */
    @Override
    public int getSectionForPosition(int position) {
        int section = 0;
        try {
            section = positionsToSections.get(position);
        } catch (Exception e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);

        }
        return section;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Headers are not selectable, which is also why areAllItemsEnabled returns false.
     */
    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != TYPE_HEADER;
    }

    @Override
    public int getItemViewType(int position) {
        return sectionsIndexer.containsKey(position) ? TYPE_HEADER : TYPE_NORMAL;
    }


    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    public int getCount() {
        // Each header adds one list row on top of the cursor rows.
        return super.getCount() + sectionsIndexer.size();
    }

    @Override
    public Object getItem(int position) {
        // Normal rows are converted to cursor positions; for a header row the list position is
        // passed through unchanged.
        if (getItemViewType(position) == TYPE_NORMAL) {
            return super.getItem(getPositionInAdaptor(position));
        } else {
            return super.getItem(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(getPositionInAdaptor(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = TYPE_NORMAL;
        View view = null;

        if (!isSectionEnabled) {
            type = TYPE_NORMAL;
        } else {
            type = getItemViewType(position);
        }

        if (type == TYPE_NORMAL) {
            final int cursorPosition = getPositionInAdaptor(position);

            view = super.getView(cursorPosition, convertView, parent);

        } else {
            view = mLayoutInflater.inflate(mHeaderLayout, null);

            TextView indexTextView = view.findViewById(R.id.list_section_separator_text);
            if (mShouldColorHeader) {
                int color = UIUtils.getPrimaryColor(mContext);
                indexTextView.setTextColor(color);
                view.findViewById(R.id.section_seperator).setBackgroundColor(color);
            }

            String headerTitle = sectionsIndexer.get(position);
            String customGroupFormat = getGroupCustomFormat(headerTitle);
            if (!StringUtils.isBlank(customGroupFormat)) {
                headerTitle = customGroupFormat;
            }
            indexTextView.setText(headerTitle);
        }

        return view;
    }

    public void setHeaderView(@LayoutRes int headerResourceId) {
        mHeaderLayout = headerResourceId;
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        Cursor oldCursor = super.swapCursor(newCursor);
        recalculateSectionHeaders();
        return oldCursor;
    }

    private void recalculateSectionHeaders() {
        Cursor c = getCursor();

        // An empty or missing cursor, or sections not requested at construction, leaves no
        // headers.
        if (c != null && c.getCount() > 0 && isSectionRequested) {
            calculateSectionHeaders(c);
        } else {
            sectionsIndexer.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getTimeScrollIndex() {
        return timeScrollIndex;
    }

    @Override
    public void setTimeScrollIndex(int timeScrollIndex) {
        this.timeScrollIndex = timeScrollIndex;
    }

    @Override
    public void setIsUser(boolean isUser) {
        this.isUser = isUser;
    }

    @Override
    public void setIsFullHeaderText(boolean isFullHeaderText) {
        this.isFullHeaderText = isFullHeaderText;
    }

    @Override
    public void setAgenda(boolean isEventList) {
        this.isAgenda = isEventList;
    }

    @Override
    public void setFavorite(boolean isFavorite) {
this.isFavorite = isFavorite;
    }

    public boolean isSectionEnabled() {
        return isSectionEnabled;
    }

    @Override
    public void calculateSectionHeaders(Cursor cursor) {
        int i = 0;
        int max = 0;
        String prev = "";
        String nextSectionName = "";
        isSectionEnabled = true;
        sectionsIndexer.clear();
        sectionsToPositions.clear();
        positionsToSections.clear();
        boolean isPast = false;

        // Rewinds so the first moveToNext lands on row 0; the cursor is left past its end.
        cursor.moveToPosition(-1);
         //resets timeScroll for each recalculation
        setTimeScrollIndex(0);
        boolean gotSort = false;
        ListSortOrder order = ListSortOrder.UNKNOWN;


        while (cursor.moveToNext()) {  // 'i' is the position in the data set/cursor

            // The sort order is read once, from the first row, and only when the cursor has a
            // list_id column; otherwise it stays UNKNOWN.
            if (!gotSort) {
                int columnIndex = cursor.getColumnIndex("list_id");
                if (columnIndex >= 0) {
                    String listId = cursor.getString(columnIndex);
                    order  = UtilCursor.getSortOrder(listId, mContext);
                    gotSort = true;
                }
            }
            nextSectionName = cursor.getString(getGroupByColumn());

            if (isAgenda && !isUser) {
                // Agenda rows read their start and end timestamps from columns 19 and 20. A zero
                // start groups the row under the more_sessions label; any other start is grouped
                // by its date in the locale's date format.
                long timeStampStart = cursor.getLong(19);
                if (timeStampStart == 0)
                    nextSectionName = mContext.getString(R.string.more_sessions);
                else {
                    Date startDate = new Date(timeStampStart);
                    java.text.DateFormat dateFormat = DateFormat.getDateFormat(mContext);
                    nextSectionName = dateFormat.format(startDate);

                }
                long timeStampEnd = cursor.getLong(20);
                Date endDate = new Date(timeStampEnd);
                if (DateUtils.isInPast(endDate)) {
                    isPast = true;
                    setTimeScrollIndex(timeScrollIndex + 1);
                } else {
                    isPast = false;
                }

            } else {

                // Display-order lists that are not favorites get no sections at all. The order is
                // fixed on the first row, so this returns before any header is recorded.
                if (order ==ListSortOrder.DISPLAYORDER  && !isFavorite) {
                    isSectionEnabled =false;
                    sectionsIndexer.clear();
                    return;
                } else {
                    if (nextSectionName != null && nextSectionName.length() > 0) {
                        // Only the first letter is kept, uppercased in the default locale, unless
                        // full header text was requested. A null or empty name becomes the empty
                        // section.
                        if (!isFullHeaderText) {
                            nextSectionName = nextSectionName.substring(0, 1).toUpperCase(Locale.getDefault());
                        }
                    } else {
                        nextSectionName = "";
                    }
                }
            }
            // We only create a new section is this section is different from the last one (new sections)
            if (!nextSectionName.equals(prev) || !sectionsIndexer.containsValue(nextSectionName)) {
                // Keyed by list position rather than cursor position, so later lookups see headers
                // in place.
                sectionsIndexer.put(max + i, nextSectionName);
                prev = nextSectionName;
                sectionsToPositions.add(max + i);
                max = max + 1;
                if (isPast)
                    setTimeScrollIndex(timeScrollIndex + 1);

                // This is tagging all the positions in the group with which group index it belongs to
                positionsToSections.add(sectionsToPositions.size() - 1);
            }
            // This is tagging all the positions in the group with which group index it belongs to
            positionsToSections.add(sectionsToPositions.size() - 1);
            // i advances once per cursor row; headers are counted only in max.
            i++;
        }


    }

    @Override
    public abstract void bindView(View view, Context context, Cursor cursor);

    @Override
    public abstract View newView(Context context, Cursor cursor, ViewGroup parent);
}
