/*
 * Carries the cards the server returns after a post, parsed by Gson.
 */
package me.welretor.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/** What the server confirms for a post: one card per message (e.g. points earned). */
public class Confirmation implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("Cards")
    private List<String> mCards;

    public List<String> getCards() {
        // Null when the answer has no Cards key; nothing replaces it with an empty list.
        return mCards;
    }
}
