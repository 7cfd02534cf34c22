/*
 * Builds one car equipment entry from a decoded map: CodAll for the id, DesAll for the name, and
 * PowerKw and PowerCv for the power figures. Each init helper reads one key, and absent keys leave
 * the field at its default.
 */
package com.alnoro.caraffinity.entities;

import java.util.Map;

public class CarEquipment {
    private static final String TAG = "CarEquipment";
    private static final String CAST_E = "Problemi di cast: ";

    private long id;
    private String name;
    private Integer powerCv;
    private Integer powerKw;
    private long carFamilyId;

    public CarEquipment(Map<String ,Object> incomingMap) {
        initId(incomingMap);
        initName(incomingMap);
        initPowerKw(incomingMap);
        initPowerCv(incomingMap);
    }

    /**
     * Accepts CodAll as a Long or as an Integer widened to long; a missing key or any other number
     * type leaves id at 0.
     */
    private void initId (Map<String, Object> map) {
        // Attenzione, qui dobbiamo distinguere tra i due casi.
        if (map.get("CodAll") != null) {
            if (map.get("CodAll") instanceof Long) {
                this.id = (long)map.get("CodAll");
            } else if (map.get("CodAll") instanceof Integer) {
                this.id = (int)map.get("CodAll");
            }
        }
    }

    private void initName (Map<String, Object> incomingMap) {
        this.name = (String) incomingMap.get("DesAll");
    }

    /**
     * Both power values must arrive as Integer or null; a Long throws ClassCastException.
     */
    private void initPowerCv (Map<String, Object> incomingMap) {
        this.powerCv = (Integer) incomingMap.get("PowerCv");
    }

    private void initPowerKw (Map<String, Object> incomingMap) {
        this.powerKw = (Integer) incomingMap.get("PowerKw");
    }

    public Integer getPowerKw() {
        return powerKw;
    }

    public String getName() {
        return name;
    }

    public Integer getPowerCv() {
        return powerCv;
    }
    public long getId() {
        return id;
    }
}
