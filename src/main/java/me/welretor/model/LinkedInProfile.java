/*
 * Plain data object for Gson. With no @SerializedName, each field name is its JSON key (firstName,
 * pictureUrl, positions), so renaming a field stops it being filled. Company names sit at
 * positions.values[].company.name, and any level is null when absent.
 */
package me.welretor.model;

import java.util.List;

/** A LinkedIn member profile as the v1 people API answers it (read with a plain Gson). */
public class LinkedInProfile {
    private String firstName;
    private String lastName;
    private String pictureUrl;
    private String publicProfileUrl;
    private String emailAddress;
    /**
     * Wrapper for the "values" array the profile JSON nests positions in.
     */
    private Position positions;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getPublicProfileUrl() {
        return publicProfileUrl;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public Position getPositions() {
        return positions;
    }

    public static class Position {
        private List<Value> values;

        public List<Value> getValues() {
            return values;
        }
    }

    /** One position, the current one first. */
    public static class Value {
        private String title;
        private Company company;

        public String getTitle() {
            return title;
        }

        public Company getCompany() {
            return company;
        }
    }

    public static class Company {
        private String name;

        public String getName() {
            return name;
        }
    }
}
