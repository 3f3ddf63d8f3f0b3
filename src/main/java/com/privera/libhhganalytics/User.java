package com.privera.libhhganalytics;

import com.privera.helios.model.LedgerEventsItemEventParamsUser;

/**
 * A user record that doubles as the user parameter model. Changes take effect only after record().
 */
class User extends LedgerEventsItemEventParamsUser {

    // IDs for different systems.
    private static final String ID_SYSTEM_KOCHAVA = "Kochava";
    private static final String ID_SYSTEM_GOOGLE = "Google";
    private static final String ID_SYSTEM_FACEBOOK = "Facebook";
    private static final String ID_SYSTEM_EMAIL = "e-mail";

    private Helios creator;
    private String userId;
    /**
     * Stays true once set, even if an id is later set to "".
     */
    private boolean hasSystemIds = false;

    /**
     * Standard constructor, creates a new user object.
     *
     * @param userId    user id to store
     * @param creator   the Helios object that created the user
     */
    User(String userId, Helios creator) {

        this.userId = userId;
        this.creator = creator;
    }

    /**
     * Returns the stored user id. If no id was stored an empty string is returned.
     *
     * @return stored user id or empty string
     */
    public String getUserId() {

        // A null id is normalized to "" in place, so later equality checks in activateUser never
        // see null.
        if (null == this.userId) {

            this.userId = "";
        }

        return this.userId;
    }

    /**
     * Used by Helios class to access information from this object.
     *
     * @return new user object for use in events
     */
    LedgerEventsItemEventParamsUser getParentCopy() {

        // Copies only the four system ids. userId is sent through ApiGatewayConnection.setUserId
        // instead.
        LedgerEventsItemEventParamsUser newUser = new LedgerEventsItemEventParamsUser();
        newUser.setKochavaId(this.getKochavaId());
        newUser.setGoogleId(this.getGoogleId());
        newUser.setFacebookId(this.getFacebookId());
        newUser.setEmail(this.getEmail());

        return newUser;
    }

    /**
     * Used by Helios class to detect whether a user update message should be send.
     *
     * @return whether any system id was added to the user
     */
    boolean hasSystemIds() { return this.hasSystemIds; }

    /**
     * Adds an id for a specific id system to the user object.
     *
     * @param idSystem               system id system
     * @param userIdInformation      user id for the system
     * @return user object for chaining
     */
    public User addId(String idSystem, String userIdInformation)
    {
        try {

            // Null is stored as "", and that still marks hasSystemIds.
            if (null == userIdInformation) {

                userIdInformation = "";
            }

            // Currently only four services are supported
            if (User.ID_SYSTEM_KOCHAVA.equals(idSystem)) {

                this.setKochavaId(userIdInformation);
                this.hasSystemIds = true;
            } else if (User.ID_SYSTEM_GOOGLE.equals(idSystem)) {

                this.setGoogleId(userIdInformation);
                this.hasSystemIds = true;
            } else if (User.ID_SYSTEM_FACEBOOK.equals(idSystem)) {

                this.setFacebookId(userIdInformation);
                this.hasSystemIds = true;
            } else if (User.ID_SYSTEM_EMAIL.equals(idSystem)) {

                this.setEmail(userIdInformation);
                this.hasSystemIds = true;
            }
        } catch (Exception error) {

            // No recovery necessary
            error.printStackTrace();
        }

        return this;
    }

    /**
     * Activates this user as the current user of the creating Helios object.
     */
    public void record() {

        try {

            // A user is activated even when its id is unchanged, which triggers the update event
            // when ids are present.
            this.creator.activateUser(this);
        } catch (Exception error) {

            // No recovery necessary
            error.printStackTrace();
        }
    }
}
