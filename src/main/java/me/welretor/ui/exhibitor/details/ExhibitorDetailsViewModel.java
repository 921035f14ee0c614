/*
 * Plain mutable holder: single values are null when the item row or its column is absent. The four
 * lists are final and created empty, and the loader fills them with add.
 */
package me.welretor.ui.exhibitor.details;

import java.util.ArrayList;
import java.util.List;

import me.welretor.model.User;

/** Everything the exhibitor details screen shows, as ExhibitorDetailsLoader reads it. */
public class ExhibitorDetailsViewModel {
    public String itemId;
    public String name;
    public String listId;
    /** The exhibitor's id in the exhibitor platform (the item's external id). */
    public String exhibitorUID;
    public String description;
    public String imageUrl;
    public String boothIdentifier;
    public String email;
    public String phone;
    public String website;
    public String address;
    /**
     * Filled from the filter table in case-insensitive name order.
     */
    public final List<Category> categories = new ArrayList<>();
    public final List<User> boothStaff = new ArrayList<>();
    public final List<Collateral> collateral = new ArrayList<>();
    public final List<Product> products = new ArrayList<>();

    public static class Category {
        /**
         * The filter id, used as the category's id.
         */
        public String categoryId;
        public String categoryName;
    }

    /** A file the exhibitor hands out. */
    public static class Collateral {
        public String name;
        public String url;
    }

    /** An item related to the exhibitor as its product. */
    public static class Product {
        /**
         * The related item's own id, not the exhibitor's.
         */
        public String itemId;
        public String name;
    }
}
