/*
 * Groups a user's three car ad lists: owned, dream and next cars. The constructor and setters
 * store the given list references, so changes made through them show up here.
 */
package com.alnoro.caraffinity.entities;

import java.util.List;

public class Garage {
    private List<CarAd> myCars;
    private List<CarAd> dreamCars;
    private List<CarAd> nextCars;

    public Garage(List<CarAd> myCars, List<CarAd> dreamCars, List<CarAd> nextCars) {
        this.myCars = myCars;
        this.dreamCars = dreamCars;
        this.nextCars = nextCars;
    }

    public List<CarAd> getMyCars() {
        return myCars;
    }

    public void setMyCars(List<CarAd> myCars) {
        this.myCars = myCars;
    }

    public List<CarAd> getNextCars() {
        return nextCars;
    }

    public void setNextCars(List<CarAd> nextCars) {
        this.nextCars = nextCars;
    }

    public List<CarAd> getDreamCars() {
        return dreamCars;
    }

    public void setDreamCars(List<CarAd> dreamCars) {
        this.dreamCars = dreamCars;
    }
}
