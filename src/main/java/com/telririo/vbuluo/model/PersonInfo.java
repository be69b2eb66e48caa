/*
 * Pairs a user's Profile with their Experience so both travel as one serializable value. Each is
 * null until its setter runs.
 */
package com.telririo.vbuluo.model;

import java.io.Serializable;

public class PersonInfo implements Serializable {

    private Profile profile;
    private Experience experience;

    public Experience getExperience() {
        return experience;
    }

    public void setExperience(Experience experience) {
        this.experience = experience;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

}
