/*
 * Pulls the #hashtags and @mentions out of the field's current text, in first-seen order and
 * without duplicates.
 */
package me.welretor.views;

import android.content.Context;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The text field of a status update; it knows the #hashtags and @mentions typed into it. */
public class SocialAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    /**
     * The lookbehind rejects a tag glued to a word character or to another # or @. So "a#b" and
     * "##x" yield nothing, while "x #y" yields "#y".
     */
    private static final Pattern TAG = Pattern.compile("(?<![\\w#@])[#@]\\w+");

    public SocialAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The hashtags and mentions of the text in order, each once (e.g. "#expo", "@ann"). */
    public List<String> getMetadataTags() {
        List<String> tags = new ArrayList<>();
        Matcher m = TAG.matcher(getText());
        while (m.find()) {
            // Matching is case-sensitive, so "#Expo" and "#expo" are both kept.
            if (!tags.contains(m.group())) {
                tags.add(m.group());
            }
        }
        return tags;
    }
}
