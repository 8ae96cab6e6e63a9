/*
 * Holds the ten values of a start-up record: nine strings and an int user id, each stored through
 * its own setter and read through its getter. No checks are made, and nothing limits the order of
 * calls. toString turns the record into a flat JSON object by reading every getter into a Gson
 * JsonObject, so logging or concatenating the object yields JSON text. The JSON keys are string
 * literals that match the field names; renaming a field does not change its key.
 */
package org.cocos2dx.javascript.data;

import com.google.gson.JsonObject;

public class StartData {

    /**
     * A primitive int, so a record whose setUserid was never called has user id 0 and serialises
     * it as the number 0, not as null.
     */
    private int userid;
    private String token;
    private String country;
    private String province;
    private String city;
    private String device;
    private String deviceid;
    private String clientip;
    private String clientversion;
    private String clientchannel;

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public void setClientip(String clientip) {
        this.clientip = clientip;
    }

    public void setClientversion(String clientversion) {
        this.clientversion = clientversion;
    }

    public void setClientchannel(String clientchannel) {
        this.clientchannel = clientchannel;
    }

    public int getUserid() {
        return userid;
    }

    public String getToken() {
        return token;
    }

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDevice() {
        return device;
    }

    public String getDeviceid() {
        return deviceid;
    }

    public String getClientip() {
        return clientip;
    }

    public String getClientversion() {
        return clientversion;
    }

    public String getClientchannel() {
        return clientchannel;
    }

    @Override
    public String toString() {
        // Each value is read through its getter rather than its field, so the JSON holds whatever
        // the getters return. The keys are written in the order listed below.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("userid", getUserid());
        jsonObject.addProperty("token", getToken());
        jsonObject.addProperty("country", getCountry());
        jsonObject.addProperty("province", getProvince());
        jsonObject.addProperty("city", getCity());
        jsonObject.addProperty("device", getDevice());
        jsonObject.addProperty("deviceid", getDeviceid());
        jsonObject.addProperty("clientip", getClientip());
        jsonObject.addProperty("clientversion", getClientversion());
        jsonObject.addProperty("clientchannel", getClientchannel());

        // Gson writes a null String property as JSON null, and JsonObject.toString keeps null
        // members, so unset fields appear as null.
        return jsonObject.toString();
    }
}
