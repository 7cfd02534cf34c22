/*
 * Builds message info from a decoded map with two optional parts: CarSheet becomes a CarAd and
 * SendMessageRequest becomes a SendMessageContent. A missing key leaves that part null. The value
 * stored under each key must be a HashMap, or the cast throws ClassCastException.
 * SendMessageContent is a non-static inner class, so serializing it also serializes the enclosing
 * MessageInfo.
 */
package com.alnoro.caraffinity.entities;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the parsed info of a message: the car it refers to and
 * the message content, which is stored inside a nested class.
 */
public class MessageInfo implements Serializable {

    private CarAd carAd;
    private SendMessageContent messageContent;

    public MessageInfo(Map<String, Object> inputMap) {
        if (inputMap.containsKey("CarSheet")) {
            this.carAd = new CarAd((HashMap<String,Object>) inputMap.get("CarSheet"));
        }
        if (inputMap.containsKey("SendMessageRequest")) {
            this.messageContent = new SendMessageContent((HashMap<String,Object>) inputMap.get("SendMessageRequest"));
        }
    }

    public SendMessageContent getMessageContent() {
        return messageContent;
    }

    public CarAd getCarAd() {
        return carAd;
    }

    public class SendMessageContent implements Serializable{
        private Integer idCar;
        private String telephone;
        private String message;
        private String mobile;

        public SendMessageContent(HashMap<String,Object> map) {
            // Each field is set only when its key is present; IdCar must be an Integer and the
            // rest Strings, or the cast throws.
            if (map.containsKey("IdCar")) this.idCar = (Integer) map.get("IdCar");
            if (map.containsKey("Telephone")) this.telephone = (String) map.get("Telephone");
            if (map.containsKey("Message")) this.message = (String) map.get("Message");
            if (map.containsKey("Mobile")) this.mobile = (String) map.get("Mobile");
        }

        public Integer getIdCar() {
            return idCar;
        }

        public String getTelephone() {
            return telephone;
        }

        public String getMessage() {
            return message;
        }

        public String getMobile() {
            return mobile;
        }

    }
}
