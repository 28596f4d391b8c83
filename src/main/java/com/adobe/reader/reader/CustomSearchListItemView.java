/*
 * A search-result list row that shows a page number and the surrounding text, with the matched
 * part highlighted. setResultItem stores the result, and refresh turns it into a page label plus a
 * SpannableStringBuilder that carries bold, white-on-blue spans over the match. A null result
 * clears both text views.
 */
package com.adobe.reader.reader;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adobe.reader.ReaderApp;

import no.quarivik.ebok.R;

public class CustomSearchListItemView extends LinearLayout
{
    private TextView mPageNumber;
    private TextView mSearchContent;
    private FindResultInterface mItem;

    public CustomSearchListItemView(Context context)
    {
        super(context);
        initialize(context);
    }

    public CustomSearchListItemView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        initialize(context);
    }

    private void initialize(Context context)
    {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflate the layout for this view
            View v = inflater.inflate(R.layout.search_list_row_view, this, true);
            mPageNumber = (TextView)v.findViewById(R.id.searchItemPageNumberTextView);
            mSearchContent = (TextView)v.findViewById(R.id.searchItemContentView);

            Typeface regularTypeface = ReaderApp.getReaderThemeTypefaceLight();

            mPageNumber.setTypeface(regularTypeface);
            mSearchContent.setTypeface(regularTypeface);
    }

    private void setPageName(String pageName)
    {
        // A null value shows an empty label rather than the text "null".
        if(pageName == null)
            pageName = "";
        mPageNumber.setText(pageName);
    }

    private void setFormattedContent(SpannableStringBuilder content)
    {
        // A missing result shows empty text, so a reused row does not keep the previous match.
        if(content == null)
            content = new SpannableStringBuilder("");
        mSearchContent.setText(content);
    }

    public void setResultItem(FindResultInterface result)
    {
        mItem = result;
        refresh();
    }

    private void refresh() {
        String pageName = null;
        SpannableStringBuilder formattedContent = null;
        if (mItem != null) {
            pageName = Integer.toString(mItem.getPageNumber());
            String content = mItem.getContent();

            final int StartResultIndex = mItem.getResultIndex();
            // The span ends at index plus length, capped at the content length. For example, with
            // 40 characters, index 35 and length 10, the end of 45 is capped to 40 and the span
            // covers 35 to 40.
            final int EndResultIndex = StartResultIndex + mItem.getResultLength();
            int startIndex = StartResultIndex;
            int endIndex = (EndResultIndex > content.length()) ? content.length() : EndResultIndex;

            StyleSpan bSpan = new StyleSpan(Typeface.BOLD);
            // White text on a blue background, on top of bold, marks the match.
            BackgroundColorSpan bgcspan = new BackgroundColorSpan(Color.rgb(0, 110, 186));
            ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.rgb(255, 255, 255));

            formattedContent = new SpannableStringBuilder(content);
            // All three spans cover the same range; inclusive flags mean text inserted at either
            // edge later would also take on the styling.
            formattedContent.setSpan(bSpan, startIndex, endIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            formattedContent.setSpan(bgcspan, startIndex, endIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            formattedContent.setSpan(fgcspan, startIndex, endIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        // With no item, both values are null, and the setters turn them into empty text.
        setPageName(pageName);
        setFormattedContent(formattedContent);
    }

}
